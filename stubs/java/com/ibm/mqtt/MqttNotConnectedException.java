/*
 * Stand-in for IBM's com.ibm.mqtt client (wmqtt), which no registry serves.
 * Written over Eclipse Paho mqttv3; only the members MQTTService calls.
 */
package com.ibm.mqtt;

public class MqttNotConnectedException extends MqttException {
    public MqttNotConnectedException() { super("not connected"); }
}
