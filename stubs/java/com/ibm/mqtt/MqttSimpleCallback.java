/*
 * Stand-in for IBM's com.ibm.mqtt client (wmqtt), which no registry serves.
 * Written over Eclipse Paho mqttv3; only the members MQTTService calls.
 */
package com.ibm.mqtt;

public interface MqttSimpleCallback {
    void connectionLost() throws Exception;
    void publishArrived(String topicName, byte[] payload, int qos, boolean retained) throws Exception;
}
