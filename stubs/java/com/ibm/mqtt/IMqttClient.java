/*
 * Stand-in for IBM's com.ibm.mqtt client (wmqtt), which no registry serves.
 * Written over Eclipse Paho mqttv3; only the members MQTTService calls.
 */
package com.ibm.mqtt;

public interface IMqttClient {
    void registerSimpleHandler(MqttSimpleCallback handler);
    void connect(String clientId, boolean cleanStart, short keepAliveSeconds) throws MqttException;
    void subscribe(String[] topics, int[] qos) throws MqttException;
    void publish(String topic, byte[] message, int qos, boolean retained) throws MqttException;
    void ping() throws MqttException;
    boolean isConnected();
    void disconnect() throws MqttPersistenceException;
}
