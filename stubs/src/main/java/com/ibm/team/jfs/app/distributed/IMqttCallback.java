/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): receiver of the messages of a
 * subscribed MQTT topic.
 */
package com.ibm.team.jfs.app.distributed;

public interface IMqttCallback {

	/** Whether messages this node published on the topic are delivered to it too. */
	boolean shouldGetOwnMessages();

	/** A message arrived on the topic (the topic without its cluster prefix). */
	void receiveMessage(String topic, byte[] message);

	/** Another node asked all receivers of the topic to drop what they hold. */
	void receiveResetMessage(String topic);
}
