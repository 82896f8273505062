/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): an MQTT topic as sent to the
 * broker, "<cluster>/<topic>", so that clusters sharing a broker don't see each other's messages.
 */
package com.ibm.team.jfs.app.distributed;

public class JazzMqttTopic {

	private static final char SEPARATOR = '/';

	private final String cluster;
	private final String topic;

	public JazzMqttTopic(String cluster, String topic) {
		this.cluster = cluster;
		this.topic = topic;
	}

	/**
	 * Reads a topic as received from the broker: the first level is the cluster; a topic of one
	 * level has no cluster.
	 */
	public JazzMqttTopic(String fullTopic) {
		int index = fullTopic.indexOf(SEPARATOR);
		if (index < 0) {
			this.cluster = null;
			this.topic = fullTopic;
		} else {
			this.cluster = fullTopic.substring(0, index);
			this.topic = fullTopic.substring(index + 1);
		}
	}

	public String getCluster() {
		return cluster;
	}

	/** The topic without the cluster. */
	public String getTopicString() {
		return topic;
	}

	@Override
	public String toString() {
		return cluster == null ? topic : cluster + SEPARATOR + topic;
	}
}
