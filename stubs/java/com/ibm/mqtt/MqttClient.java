/*
 * Stand-in for IBM's com.ibm.mqtt client (wmqtt), which no registry serves.
 * Written over Eclipse Paho mqttv3; only the members MQTTService calls.
 */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient implements IMqttClient, MqttCallback {
    private static final long TIMEOUT_MS = 30000;

    private final String serverUri;
    private MqttSimpleCallback handler;
    private MqttAsyncClient client;

    private MqttClient(String serverUri) {
        this.serverUri = serverUri;
    }

    /** connSpec has the form tcp://host@port. */
    public static IMqttClient createMqttClient(String connSpec, MqttPersistence persistence) throws MqttException {
        int at = connSpec.lastIndexOf('@');
        if (!connSpec.startsWith("tcp://") || at < 0)
            throw new MqttException("bad connection spec: " + connSpec);
        // The persistence argument is ignored: each connect keeps messages in a Paho
        // MemoryPersistence only, whereas IBM's client stores messages through the MqttPersistence
        // it is given when that is not null.
        return new MqttClient(connSpec.substring(0, at) + ":" + connSpec.substring(at + 1));
    }

    @Override
    public void registerSimpleHandler(MqttSimpleCallback handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void connect(String clientId, boolean cleanStart, short keepAliveSeconds) throws MqttException {
        try {
            if (client != null) client.close();
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(cleanStart);
            options.setKeepAliveInterval(keepAliveSeconds);
            client.connect(options).waitForCompletion(TIMEOUT_MS);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public void subscribe(String[] topics, int[] qos) throws MqttException {
        try {
            connected().subscribe(topics, qos).waitForCompletion(TIMEOUT_MS);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public void publish(String topic, byte[] message, int qos, boolean retained) throws MqttException {
        try {
            IMqttDeliveryToken token = connected().publish(topic, message, qos, retained);
            token.waitForCompletion(TIMEOUT_MS);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public void ping() throws MqttException {
        try {
            IMqttToken token = connected().checkPing(null, null);
            if (token != null) token.waitForCompletion(TIMEOUT_MS);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return client != null && client.isConnected();
    }

    @Override
    public synchronized void disconnect() throws MqttPersistenceException {
        if (client == null) return;
        try {
            if (client.isConnected()) client.disconnect().waitForCompletion(TIMEOUT_MS);
            client.close();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttPersistenceException(e);
        } finally {
            client = null;
        }
    }

    private synchronized MqttAsyncClient connected() throws MqttNotConnectedException {
        if (!isConnected()) throw new MqttNotConnectedException();
        return client;
    }

    @Override
    public void connectionLost(Throwable cause) {
        try {
            if (handler != null) handler.connectionLost();
        } catch (Exception e) {
            // the handler reconnects by itself
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        if (handler != null)
            handler.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
