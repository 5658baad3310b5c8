/*
 * Stand-in for IBM's com.ibm.mqtt client (wmqtt), which no registry serves.
 * Written over Eclipse Paho mqttv3; only the members MQTTService calls.
 */
package com.ibm.mqtt;

/** Message store of the client; null means messages are kept in memory only. */
public interface MqttPersistence {
}
