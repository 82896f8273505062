/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): publishing of retained MQTT
 * messages (the broker keeps the last one of a topic for later subscribers).
 */
package com.ibm.team.jfs.app.distributed;

import java.io.IOException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

public interface IRetainedMqttService {

	void sendRetainedMessage(String topic, byte[] message) throws IOException;

	void sendRetainedMessageWithQoS(String topic, byte[] message, int qos) throws IOException;

	void publishRetainedMessageWithQoS(String topic, byte[] message, IMqttActionListener listener, int qos) throws IOException;
}
