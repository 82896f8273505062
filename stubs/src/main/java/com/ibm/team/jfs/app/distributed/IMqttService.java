/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): the MQTT service that publishes
 * messages to the other nodes of a cluster.
 */
package com.ibm.team.jfs.app.distributed;

import java.io.IOException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

public interface IMqttService extends IBaseMqttService {

	/**
	 * Publishes a message on the topic.
	 * @param listener told when the broker confirms or refuses the message; may be null
	 * @param qos the MQTT quality of service
	 */
	void publishMessageWithQoS(String topic, byte[] message, IMqttActionListener listener, int qos) throws IOException;
}
