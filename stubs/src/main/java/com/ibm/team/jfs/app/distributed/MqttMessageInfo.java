/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a received MQTT message kept for
 * diagnosis.
 */
package com.ibm.team.jfs.app.distributed;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttMessageInfo {

	private final String topic;
	private final MqttMessage message;
	private final long receivedTime;

	public MqttMessageInfo(String topic, MqttMessage message, long receivedTime) {
		this.topic = topic;
		this.message = message;
		this.receivedTime = receivedTime;
	}

	@Override
	public String toString() {
		return receivedTime + " " + topic + " (" + message.getPayload().length + " bytes)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
