/*
 * Stand-in for IBM's com.ibm.mqtt client (wmqtt), which no registry serves.
 * Written over Eclipse Paho mqttv3; only the members MQTTService calls.
 */
package com.ibm.mqtt;

public class MqttException extends Exception {
    public MqttException(String message) { super(message); }
    public MqttException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }
}
