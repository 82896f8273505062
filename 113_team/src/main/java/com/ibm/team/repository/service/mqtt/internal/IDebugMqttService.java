package com.ibm.team.repository.service.mqtt.internal;

import com.ibm.team.jfs.app.distributed.MqttMessageInfo;

import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IStatus;

/**
 * Diagnostic view of the MQTT service: what it received, how it is configured and whether it keeps
 * up with the messages.
 */
public interface IDebugMqttService {

	/** The latest message received per topic (kept when message logging is on). */
	ConcurrentHashMap<String, MqttMessageInfo> getLatestMessages();

	/** The most recent messages received, oldest first (kept when message logging is on). */
	Queue<MqttMessageInfo> getMessageHistory();

	/** Forgets the logged messages. */
	void clearLoggedMessages();

	/** The MQTT configuration of this node, by property name. */
	TreeMap<String, String> getConfigurationProperties();

	/** Sizes of the callback thread pool and its queue. */
	Map<String, Number> getCallbackHandlerStats();

	/** Whether the client is connected to the broker now. */
	boolean isConnectedToBroker();

	/** OK, or a warning/error when message processing falls behind the configured limits. */
	IStatus getMonitoringCounters();
}
