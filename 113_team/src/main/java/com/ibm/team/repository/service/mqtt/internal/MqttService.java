package com.ibm.team.repository.service.mqtt.internal;

import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.distributed.IMqttCallback;
import com.ibm.team.jfs.app.distributed.IMqttService;
import com.ibm.team.jfs.app.distributed.IRetainedMqttService;
import com.ibm.team.jfs.app.distributed.JazzMqttTopic;
import com.ibm.team.jfs.app.distributed.MqttMessageInfo;
import com.ibm.team.jfs.app.distributed.NodeIdUtil;
import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.mqtt.IMqttServiceConstants;
import com.ibm.team.repository.service.mqtt.nls.Messages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.MDC;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MqttService extends AbstractService
		implements IMqttService, IRetainedMqttService, IDebugMqttService, IMqttServiceConstants {

	private static final String SVC_COMM_ERROR = "svc.comm.error"; //$NON-NLS-1$

	private static final String SCENARIO_INSTANCE_ID = "scenarioInstanceID";
	private static final String SCENARIO_NAME = "scenarioName";
	private static final int MAX_QUEUED_MESSAGES = 1000;
	private static final MqttMessage RESET = new MqttMessage(getResetPayload());

	// Counters
	private static final String MQTTSERVICE_GROUP = "MqttService";
	private static final String MQTTSERVICE_STATS_GROUP = MQTTSERVICE_GROUP + " Stats";
	private static final String MESSAGES_RECEIVED = "Messages received";
	private static final String MESSAGES_SENT = "Messages sent";
	private static final String SUCCESS_RATE = "Send Success rate";
	private static final String ARRIVED_MESSAGES_PROCESSING = "Arrived Messages Processing";

	// The byte which prefixes the node id and separates it from the message
	private static final byte MESSAGE_DELIMITER = 0x00;

	// Length of the delimiter in bytes
	private static final byte MESSAGE_DELIMITER_LEN = 1;

	// Don't start MQTT client when the asset manager is running.
	private static final boolean isRepotoolsRunning = System
			.getProperty("com.ibm.team.repository.provision.context.path") != null; //$NON-NLS-1$

	/**
	 * Logger used by this service.
	 */
	private final JazzLog jlog = JazzLog.getLog(MqttService.class.getName());

	/**
	 * Latest message received for a topic.
	 * Messages expected to be infrequent, so no purging will be attempted.
	 */
	private ConcurrentHashMap<String, MqttMessageInfo> latestMessages = new ConcurrentHashMap<>();
	private SizedQueue<MqttMessageInfo> messageHistory = new SizedQueue<>(0);

	/**
	 * List of messages already logged. Used to avoid flooding logs.
	 */
	private ConcurrentHashMap<Integer, Long> loggedMessages = new ConcurrentHashMap<>();

	/**
	 * Returns the payload of the reset message.
	 */
	private static byte[] getResetPayload() {
		return new StringBuilder("RESET").append(MqttService.class.getName()).toString() //$NON-NLS-1$
				.getBytes(Charset.forName("UTF-8")); //$NON-NLS-1$
	}

	class MqttCallbackRunnable implements Runnable {
		private String originalTopic;
		private MqttMessage mqttMessage;
		private JazzMqttTopic topic;

		public MqttCallbackRunnable(String ot, MqttMessage mt, JazzMqttTopic t) {
			this.originalTopic = ot;
			this.mqttMessage = mt;
			this.topic = t;
		}

		@Override
		public void run() {
			long timeBefore = System.currentTimeMillis();
			String myTopic = topic.getTopicString();
			Thread.currentThread().setName("MQTT Callback Handler : " + myTopic); //$NON-NLS-1$
			processMessage();
			Thread.currentThread().setName(DEFAULT_THREAD_NAME);
			// Update time elapsed to process message
			updateMessageProcessTimeCounter(myTopic, timeBefore);
		}

		private void updateMessageProcessTimeCounter(String myTopic, long timeBefore) {
			getCounterService().updateCounter(getMessageProcessTimeCounter(myTopic),
					((double) (System.currentTimeMillis() - timeBefore) / 1000.0));
		}

		void processMessage() {
			List<IMqttCallback> foundCallbacks = findCallback(topic.getTopicString());
			if (foundCallbacks.isEmpty()) {
				jlog.debug("Could not find any callbacks for {0}", topic.getTopicString()); //$NON-NLS-1$
				return;
			}
			byte[] receivedMessage = mqttMessage.getPayload();

			byte[] localNodeId = getLocalNodeId();
			int receivedNodeIdLength = findReceivedNodeLength(receivedMessage);
			// Check that we got something that was well formed
			if (receivedNodeIdLength == -1) {
				// This is likely a misconfiguration - someone is using TOPIC_PATTERN directly in
				// their client
				// or something is published directly to our broker
				// We don't do further processing with it
				log(false, true, null, "Received message does not contain nodeID prefix topic={0}", topic.toString()); //$NON-NLS-1$
				return;
			}
			// -1 since we still need to make space for the Message Delimiter
			int messageLength = receivedMessage.length - receivedNodeIdLength - 1;
			// A payload that is only a node id and delimiter carries no body, so no callback is
			// invoked and no received counter moves.
			if (messageLength <= 0) {
				// Nothing to deliver
				return;
			}

			// Callbacks run as the admin contributor in a fresh background context with its own
			// scenario, so work they do is attributed to the MQTT callback scenario rather than
			// whatever context this pool thread last held.
			TeamServiceContext tsc = TeamServiceContext.duplicateContextForBackground();
			tsc.clear();
			tsc.setUserid("ADMIN"); //$NON-NLS-1$
			tsc.setContributorUUID(Contributor.ADMIN_UUID);
			tsc.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
			tsc.setContributorIdentities(new com.ibm.team.repository.common.UUID[] { Contributor.ADMIN_UUID });
			tsc.setImpersonatingUser(true);
			tsc.setRepositoryURL(getRepoUrl());
			IScenarioTeamServiceContext.Scenario sc = new IScenarioTeamServiceContext.Scenario("MQTT Callback", //$NON-NLS-1$
					originalTopic);
			tsc.setScenario(sc);
			MDC.put(SCENARIO_INSTANCE_ID, sc.getId());
			MDC.put(SCENARIO_NAME, sc.getName());
			// The previous context is kept so the finally block can restore it; pool threads are
			// reused, so leaving this context installed would leak admin identity into the next
			// task.
			TeamServiceContext savedContext = TeamServiceContext.setCurrent(tsc);

			// Decided once per message: a message is "own" when its node id prefix equals this
			// node's id byte for byte.
			boolean messageFromSameNode = equals(receivedMessage, localNodeId, receivedNodeIdLength);
			// The received counters count each message once, even when several wildcard callbacks
			// take it.
			boolean counterUpdated = false; // Update the counter just once
			try {
				// One buffer is shared across all callbacks and refilled before each call, so a
				// callback that changes the array does not affect the next one; a callback that
				// keeps the array after returning will see it overwritten.
				byte[] message = new byte[messageLength];
				for (IMqttCallback callback : foundCallbacks) {
					// This check has to be here and not above findCallback
					// since messages need to be consumed even if we are
					// generating them
					if (callback.shouldGetOwnMessages() || !messageFromSameNode) {
						if (!counterUpdated) {
							getCounterService().incrementCounter(getMessageReceivedCounter(), 1);
							updateMessageReceivedFrequencyCounter();
							counterUpdated = true;
						}
						System.arraycopy(receivedMessage, receivedNodeIdLength + 1, message, 0, messageLength);
						try {
							// The reset marker is recognised by exact payload match after the node
							// id is stripped, so an ordinary message whose body equals that text
							// is also delivered as a reset.
							if (Arrays.equals(message, RESET.getPayload())) {
								getCounterService().incrementCounter(getMessageReceivedResetCounter(), 1);
								callback.receiveResetMessage(topic.getTopicString());
							} else {
								callback.receiveMessage(topic.getTopicString(), message);
							}
						} catch (Exception t) {
							String remoteNodeId;
							try {
								remoteNodeId = new String(extractRemoteNodeId(receivedMessage, receivedNodeIdLength),
										"UTF-8"); //$NON-NLS-1$
							} catch (UnsupportedEncodingException e) {
								// Shouldn't happen since this should have thrown earlier
								remoteNodeId = "UNKNOWN"; //$NON-NLS-1$
							}
							jlog.error("MQTT callback had thrown an exception, topic: {0}, from nodeID: {1}", t, //$NON-NLS-1$
									originalTopic, remoteNodeId);
						}
					}
				}
			} finally {
				// Runs even when a callback throws, so the scenario MDC keys and the thread's
				// context are always put back.
				tsc.clear();
				TeamServiceContext.setCurrent(savedContext);
				MDC.remove(SCENARIO_INSTANCE_ID);
				MDC.remove(SCENARIO_NAME);
			}
		}

		private List<IMqttCallback> findCallback(String receivedTopic) {
			ArrayList<IMqttCallback> found = new ArrayList<>();
			// An exact subscription wins outright; wildcard subscriptions are only scanned when no
			// exact key exists, so an exact and a wildcard match are never both called.
			IMqttCallback callback = callbacks.get(receivedTopic);
			if (callback == null) {
				// No exact match, try wildcard subscriptions level by level
				String[] r = receivedTopic.split("\\/"); //$NON-NLS-1$
				for (Map.Entry<String, IMqttCallback> entry : callbacks.entrySet()) {
					String subscribed = entry.getKey();
					// Both the subscription and the topic are split on '/', so "a/+/c" yields
					// ["a","+","c"].
					if (callbackMatch(subscribed.split("\\/"), r, subscribed.endsWith("/#"))) { //$NON-NLS-1$ //$NON-NLS-2$
						found.add(entry.getValue());
					}
				}
			} else {
				found.add(callback);
			}

			if (found.size() > 1) {
				jlog.debug("Found {0} callbacks for {1}", found.size(), receivedTopic); //$NON-NLS-1$
			}
			return found;
		}

		/**
		 * Return whether a callback matches a topic.
		 * According to MQTT spec, # is only valid as the last character.
		 *
		 * @param s             - Tokens we are trying to match into - callback
		 * @param r             - Tokens of topic name
		 * @param endsWithPound - Does {@code s} ends with '/#'
		 * @return {@code true} if there is a match
		 */
		private boolean callbackMatch(String[] s, String[] r, boolean endsWithPound) {
			// Tokens are compared position by position; the loop runs over the subscription, so a
			// topic shorter than the subscription runs off its end and is caught below.
			boolean sameLen = s.length == r.length;
			try {
				for (int i = 0; i < s.length; i++) {
					boolean match = s[i].equals(r[i]);
					if (!match) {
						if (s[i].equals("+")) { //$NON-NLS-1$
							// With equal level counts '+' stands in for exactly one level, e.g.
							// "a/+/c" matches "a/b/c".
							if (sameLen) {
								continue;
							}
							// A '+' in the last place of a "/#" subscription means the '#' was
							// already consumed; this branch returns no match.
							if (endsWithPound && i == s.length - 1) {
								return false;
							}
							continue;
						} else if (s[i].equals("#")) { //$NON-NLS-1$
							// '#' matches the remainder only when it is the final token, e.g.
							// "a/#" matches "a/b/c"; a '#' anywhere else never matches.
							if (i == s.length - 1) {
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// The topic has fewer levels than the subscription
				return false;
			}

			// Without a trailing '#', the level counts must be equal; "a/b" does not match topic
			// "a/b/c".
			return sameLen;
		}

		/**
		 * Returns the index of the first zero byte, which equals the node id length, or -1 when no
		 * delimiter exists. A node id holding a zero byte would be cut short here.
		 */
		private int findReceivedNodeLength(byte[] receivedMessage) {
			// This largely assumes that we are using UTF-8 - since it is compatible with
			// ASCII
			for (int i = 0; i < receivedMessage.length; i++) {
				if (receivedMessage[i] == MESSAGE_DELIMITER) {
					return i;
				}
			}
			return -1;
		}

		boolean equals(byte[] receivedMessage, byte[] localNodeId, int receivedNodeIdLength) {
			return Arrays.equals(extractRemoteNodeId(receivedMessage, receivedNodeIdLength), localNodeId);
		}

		private byte[] extractRemoteNodeId(byte[] receivedMessage, int receivedNodeIdLength) {
			return Arrays.copyOfRange(receivedMessage, 0, receivedNodeIdLength);
		}
	}

	class RepoMqttCallback implements MqttCallback {

		@Override
		public void messageArrived(String originalTopic, MqttMessage mqttMessage) throws Exception {
			JazzMqttTopic topic = new JazzMqttTopic(originalTopic);
			String cn = getClusterName();
			String topicStr = topic.toString();
			// A topic from another cluster is logged but still processed; only the log call is
			// conditional.
			if (topic.getCluster() == null || !topic.getCluster().equals(cn)) {
				log(true, true, null,
						"Received topic {0} does not contain correct cluster node prefix {1}. This indicates a misconfigured cluster.", //$NON-NLS-1$
						topicStr, cn);
			}
			// Message recording happens on the client callback thread before dispatch, so it
			// reflects arrival order rather than processing order.
			if (logMessages) {
				MqttMessageInfo info = new MqttMessageInfo(originalTopic, mqttMessage, System.currentTimeMillis());
				latestMessages.put(originalTopic, info);
				// The history queue is guarded by its own monitor in every reader and writer in
				// this class; keep that lock when touching it.
				synchronized (messageHistory) {
					messageHistory.add(info);
				}
			}
			// Create body of task to be done in a thread
			MqttCallbackRunnable mcr = new MqttCallbackRunnable(originalTopic, mqttMessage, topic);
			if (callbackHandler != null) {
				try {
					// The pool is built over an unbounded LinkedBlockingQueue, so execute only
					// rejects once the pool is shut down.
					callbackHandler.execute(mcr);
				} catch (RejectedExecutionException ree) {

					// Pool is saturated: grow it and handle this message on its own thread

					callbackHandler.setMaximumPoolSize(callbackHandler.getMaximumPoolSize() + 2);
					runInThread(mcr, topicStr);
					getCounterService().incrementCounter(getQueueExhaustedCounter(), 1);
					rejectedExecutionExceptionCounter.incrementAndGet();
				}
			} else {
				jlog.debug("Message {0} was received while MQTT service was deactivated", topicStr); //$NON-NLS-1$
				// With no pool, the message is handed to the daemon thread factory if one exists,
				// otherwise it runs on the MQTT client's own callback thread and blocks further
				// delivery until it returns.
				updateMsgProcessedOnMainThreadCounter();
				runInThread(mcr, topicStr);
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		// We've lost connection to broker, we attempt to reestablish connection
		@Override
		public void connectionLost(Throwable cause) {
			// Disconnecting first makes getClient see a client that is not connected, which drives
			// the reconnect path in connect.
			jlog.debug("Connection lost reported in RepoMqttCallback, will attempt to reconnect and re-send", cause); //$NON-NLS-1$
			try {
				disconnect();
			} catch (IOException e) {
				jlog.debug("Soft disconnect had failed. Will attempt to reconnect now", e); //$NON-NLS-1$
			}
			try {
				getClient();
			} catch (IOException e) {
				log(true, false, e, Messages.getServerString(SVC_COMM_ERROR), "N/A", "connectionLost,connect"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	@Override
	public boolean isBrokerAvailable() {

		// Once the first connection attempt has failed, availability stays false until disconnect
		// clears the flag; no new attempt is made here.
		if (failedToConnectOnce.get()) {
			// Don't bother checking broker availability if we know already it's unavailable
			return false;
		}

		try {
			// connect returns null when no broker is configured or repotools is running, which is
			// reported as unavailable.
			if (connect() != null) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
	}

	private void updateMsgProcessedOnMainThreadCounter() {
		getMsgProcessedOnMainThreadCounter().increment(1);
	}

	private IScalarCounter messageProcessedOnMainThread;

	private IScalarCounter getMsgProcessedOnMainThreadCounter() {
		if (messageProcessedOnMainThread == null) {
			messageProcessedOnMainThread = getCounterService().createScalarCounter(MQTTSERVICE_STATS_GROUP,
					"Message Handling - No Bkg Thread", SUCCESS_RATE);
		}
		return messageProcessedOnMainThread;
	}

	/**
	 * Synchronised on the service, so callbacks that fall back to running inline are serialised
	 * with each other and with other synchronized methods of this service.
	 */
	public synchronized void runInThread(MqttCallbackRunnable mcr, String topicStr) {
		if (callbackThreadFactory != null) {
				callbackThreadFactory.newThread(mcr).start();
		} else {
			jlog.info("Message {0} will be processed in the main thread", topicStr); //$NON-NLS-1$
			mcr.processMessage();
		}

	}

	private static final String DEFAULT_THREAD_NAME = "MQTT Callback Handler"; //$NON-NLS-1$

	static class DeamonThreadFactory implements ThreadFactory {
		ThreadGroup tg = new ThreadGroup("MQTT Callback Handlers"); //$NON-NLS-1$

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(tg, r, DEFAULT_THREAD_NAME);
			t.setDaemon(true);
			return t;
		}
	}

	DeamonThreadFactory callbackThreadFactory = null;

	ThreadPoolExecutor callbackHandler = null;
	byte[] nodeId;
	ConcurrentHashMap<String, ConcurrentLinkedQueue<MqttMessage>> queues;

	ScheduledExecutorService snapshotThreadHandler = null;

	AtomicInteger rejectedExecutionExceptionCounter = new AtomicInteger(0);

	private String repoUrl;

	
	/**
	 * Keeps track of the scalar counter denoting number of published messages that broker has confirmed it has received.
	 */
	private IScalarCounter messageSentSuccessCounter;
	
	/**
	 * Keeps track of the scalar counter denoting number of published messages that broker has confirmed it has refused.
	 */
	private IScalarCounter messageSentFailureCounter;

	/**
	 * Keeps track of the scalar counter denoting number of published messages lost after all retries
	 * to publish them failed. These are permanently lost.
	 */
	private IScalarCounter messageLostCounter;

	/**
	 * Wraps a publish action listener and updates the send counters.
	 */
	class RepoMqttActionListener implements IMqttActionListener {

		IMqttActionListener listener;

		RepoMqttActionListener(IMqttActionListener l) {
			listener = l;
		}

		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
			getCounterService().incrementCounter(getMessageSentCounter(), 1L);
			updateMessageSentResultCounter(true);
			if (listener != null) {
				listener.onSuccess(asyncActionToken);
				// The map is keyed by the user listener, which this wrapper holds, so a success
				// removes its entry.
				asyncActionListeners.remove(listener);
			}
		}

		private void reportFailure(IMqttToken asyncActionToken, Throwable exception) {

			updateMessageSentResultCounter(false);

			String topics = Arrays.toString(asyncActionToken.getTopics());

			log(true, false, exception, exception.getMessage() + topics, null);
		}

		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
			reportFailure(asyncActionToken, exception);

			if (listener != null) {
				listener.onFailure(asyncActionToken, exception);
			}

			MqttMessage msg = (listener == null) ? null : asyncActionListeners.get(listener);
			// Only QoS 0 entries are dropped on failure; entries for higher QoS remain in the map
			// after a failure.
			if (msg != null && msg.getQos() == 0) {
				// With QoS 0 there is nothing more to track for this message
				asyncActionListeners.remove(listener);
			}
		}
	}

	ConcurrentHashMap<IMqttActionListener, MqttMessage> asyncActionListeners = new ConcurrentHashMap<IMqttActionListener, MqttMessage>();
	Thread thread;

	private ICounterService counterService;
	private IScalarCounter messageSentCounter;
	private IScalarCounter messageSentQueuedCounter;
	private IScalarCounter messageSentResetCounter;
	private IRangeCounter messageSentFrequencyCounter;

	private IScalarCounter messageQueueExhaustedCounter;

	private IScalarCounter queueSizeCounter;

	private IScalarCounter threadpoolSizeCounter;

	private long messageSentCurrentSecond = -1;
	private int messageSentCountInLastSecond = 0;

	private IScalarCounter messageReceivedCounter;
	private IScalarCounter messageReceivedResetCounter;
	private IRangeCounter messageReceivedFrequencyCounter;

	private long messageReceivedCurrentSecond = -1;
	private int messageReceivedCountInLastSecond = 0;

	private MqttAsyncClient client;
	private final AtomicBoolean failedToConnectOnce = new AtomicBoolean(false);
	private Object clientSyncObj = new Object();
	private final Map<String, IMqttCallback> callbacks = new ConcurrentHashMap<String, IMqttCallback>();
	private String clusterName = null;

	private boolean disclaimerDisplayed = false;
	private boolean logMessages = false;
	private int messageSize = 0;
	private MqttClientPersistence persistence = null;

	/**
	 * Time period from an incoming notification until the message is processed by
	 * the correct callback (callback.receiveMessage or callback.receiveResetMessage
	 */
	private IRangeCounter getMessageProcessTimeCounter(String forTopic) {
		return getCounterService().createRangeCounter(MQTTSERVICE_STATS_GROUP, "Topic: " + forTopic, //$NON-NLS-1$
				"Elapsed time in seconds"); //$NON-NLS-1$
	}

	@Override
	public void subscribeTopicWithQoS(String topic, IMqttCallback callback, int maxQoS) throws IOException {
		// The callback is registered before subscribing so messages arriving right after the
		// subscribe completes find it; the finally block removes it again if anything below did
		// not complete.
		boolean failed = true;
		try {
			MqttAsyncClient mqttClient = getClient();
			// With no broker configured, getClient returns null, nothing is registered and the
			// call returns without error.
			if (mqttClient != null) {
				callbacks.put(topic, callback);
				jlog.debug("Subscribe: Client {0} subscribed for topic {1}", //$NON-NLS-1$
						callback.getClass().toString(), topic);
				// Blocks until the broker acknowledges, so the subscription is active when this
				// method returns.
				mqttClient.subscribe(new JazzMqttTopic(getClusterName(), topic).toString(), maxQoS).waitForCompletion();
				failed = false;
			}
		} catch (MqttException e) {
			log(true, true, e, Messages.getServerString(SVC_COMM_ERROR), topic, "subscribeTopicWithQoS:" + maxQoS); //$NON-NLS-1$
			// Convert
			throw new IOException(e);
		} finally {
			if (failed) {
				callbacks.remove(topic);
			}
		}
	}

	public void subscribeTopic(String topic, IMqttCallback callback) throws IOException {
		subscribeTopicWithQoS(topic, callback, 1);
	}

	@Override
	public void unsubscribeTopic(String topic) throws IOException {
		// Forwards the call to MQTT client so that broker knows one fewer client is
		// listening
		IMqttCallback c = callbacks.remove(topic);
		if (c != null) {
			jlog.debug("Unsubscribe: Client {0} unsubscribed from topic {1}", c.getClass().getName(), topic); //$NON-NLS-1$
		} else {
			log(false, true, null, "Unsubscribe: No client found for topic {0}", topic); //$NON-NLS-1$
		}
		MqttAsyncClient mqttClient = getClient();
		try {
			if (mqttClient != null) {
				String prefixedTopic = new JazzMqttTopic(getClusterName(), topic).toString();
				mqttClient.unsubscribe(prefixedTopic);
			}
		} catch (MqttException e) {
			log(true, true, e, Messages.getServerString(SVC_COMM_ERROR), topic, "unsubscribeTopic"); //$NON-NLS-1$
			// Convert
			throw new IOException(e);
		}
	}

	public void sendMessage(String topic, byte[] message) throws IOException {
		// QOS 1 - "at least once" - or duplicates
		publishMessageWithQoS(topic, message, null, 1);
	}

	public void sendRetainedMessage(String topic, byte[] message) throws IOException {
		// QOS 1 - "at least once" - or duplicates
		publishRetainedMessageWithQoS(topic, message, null, 1);
	}

	public void sendRetainedMessageWithQoS(String topic, byte[] message, int messageQoS) throws IOException {
		publishRetainedMessageWithQoS(topic, message, null, messageQoS);
	}

	public void sendMessageWithQoS(String topic, byte[] message, int messageQoS) throws IOException {
		publishMessageWithQoS(topic, message, null, messageQoS);
	}

	public void publishRetainedMessageWithQoS(String topic, byte[] message, IMqttActionListener userContent,
			int messageQoS) throws IOException {
		internalPublish(topic, message, userContent, messageQoS, true);
	}

	@Override
	public void publishMessageWithQoS(String topic, byte[] message, IMqttActionListener userContent, int messageQoS)
			throws IOException {
		internalPublish(topic, message, userContent, messageQoS, false);
	}

	private void internalPublish(String topic, byte[] message, IMqttActionListener userContent, int messageQoS,
			boolean retained) throws IOException {
		MqttAsyncClient mqttClient = getClient();
		// Messages are prefixed with this node's id before sending; see createMessage for the
		// layout receivers expect.
		if (mqttClient == null)
			return; // If broker is not configured, quietly discard the message
		MqttMessage mqttMessage = createMessage(message, messageQoS, retained);
		try {
			if (userContent == null) {
				// Without a caller listener a plain wrapper is used as the map key and token
				// context, so every publish has an entry in the pending map.
				userContent = new RepoMqttActionListener(null);
			}
			// Create my wrapper on the user's action listener - put it in map
			asyncActionListeners.put(userContent, mqttMessage);
			RepoMqttActionListener actListener = new RepoMqttActionListener(userContent);
			// Use async publish()
			mqttClient.publish(new JazzMqttTopic(getClusterName(), topic).toString(), mqttMessage, userContent,
					actListener);
			// The sent counter is bumped when the publish is handed to the client and again in the
			// listener's onSuccess, so one delivered message can count twice.
			getCounterService().incrementCounter(getMessageSentCounter(), 1);
			updateMessageSentFrequencyCounter();
		} catch (MqttPersistenceException e) {
			log(true, true, e, Messages.getServerString(SVC_COMM_ERROR), topic,
					"publishMessageWithQoS,persistence:" + messageQoS); //$NON-NLS-1$
			// Convert
			throw new IOException(e);
		} catch (MqttException e) {
			switch (e.getReasonCode()) {
			// No message ids available
			// Client Not Connected - Packet was queued for sending, but we're not even
			// connected
			// Connection Lost - Packet was queued for sending, but connection went down
			// prior to it being sent
			// Max In Flight
			case MqttException.REASON_CODE_NO_MESSAGE_IDS_AVAILABLE:
			case MqttException.REASON_CODE_CLIENT_NOT_CONNECTED:
			case MqttException.REASON_CODE_CONNECTION_LOST:
			case MqttException.REASON_CODE_MAX_INFLIGHT:
				// Connection lost or accidental disconnect,will attempt reset in thread and
				// eventually force a reload somewhere
				this.queueMessage(topic, mqttMessage, e);
				getCounterService().incrementCounter(getMessageSentQueuedCounter(), 1);
				break;
			default:
				log(true, true, e, Messages.getServerString(SVC_COMM_ERROR), topic,
						"publishMessageWithQoS:" + messageQoS); //$NON-NLS-1$
				throw new IOException(e);
			}
		}
	}

	private MqttMessage createMessage(byte[] message, int messageQoS, boolean retained) {
		byte[] localNodeId = getLocalNodeId();
		int nodeIdLength = localNodeId.length;
		int messageLength = message.length;
		// Buffer size is node id + delimiter + body; an 8-byte node id and 3-byte body give 12
		// bytes with the zero at index 8.
		byte[] toSend = new byte[nodeIdLength + messageLength + MESSAGE_DELIMITER_LEN];
		System.arraycopy(localNodeId, 0, toSend, 0, nodeIdLength);
		toSend[nodeIdLength] = MESSAGE_DELIMITER;
		System.arraycopy(message, 0, toSend, nodeIdLength + MESSAGE_DELIMITER_LEN, messageLength);
		MqttMessage mqttMessage = new MqttMessage(toSend);
		mqttMessage.setQos(messageQoS);
		mqttMessage.setRetained(retained);
		return mqttMessage;
	}

	/**
	 * Retries recursively, decrementing retry each time; at 0 the message is counted as lost and
	 * an IOException is thrown. The queue drainer starts at 10, so up to 11 attempts are made.
	 */
	private void publish(String topic, MqttMessage mqttMessage, int retry) throws IOException {
		jlog.debug("Retrying publish for {0}, , retry# , thread=", topic, Integer.valueOf(retry), //$NON-NLS-1$
				Thread.currentThread().getName());
		MqttAsyncClient mqttClient = getClient();
		if (mqttClient == null)
			return; // Again - if broker is not configured, quietly discard the message
		try {
			mqttClient.publish(new JazzMqttTopic(getClusterName(), topic).toString(), mqttMessage);
			jlog.debug("Retry publish succeeded for {0}, retry# {1}, thread={2}", topic, Integer.valueOf(retry), //$NON-NLS-1$
					Thread.currentThread().getName());
			getCounterService().incrementCounter(getMessageSentCounter(), 1);
			updateMessageSentFrequencyCounter();
		} catch (MqttPersistenceException e) {
			log(true, true, e, Messages.getServerString(SVC_COMM_ERROR), e, topic, "publish,persistence"); //$NON-NLS-1$
			throw new IOException(e);
		} catch (MqttException e) {
			jlog.debug("Failed retry publish for {0}, , retry# , thread=", topic, Integer.valueOf(retry), //$NON-NLS-1$
					Thread.currentThread().getName());
			if (retry <= 0) {
				log(true, true, e, Messages.getServerString(SVC_COMM_ERROR), e, topic, "publish"); //$NON-NLS-1$
				updateMessageLostCounter();
				throw new IOException(e);
			}

			switch (e.getReasonCode()) {
			case MqttException.REASON_CODE_CLIENT_NOT_CONNECTED:
			case MqttException.REASON_CODE_CONNECTION_LOST:
				// Connection lost or accidental disconnect,
				// will attempt reset in thread and eventually force a reload somewhere
				disconnect();
				break;
			case MqttException.REASON_CODE_MAX_INFLIGHT:
				// Out of connections, wait for a while and attempt reset
				wait100ms();
				break;
			}
			// Codes other than the three handled above retry immediately with no pause.
			publish(topic, mqttMessage, retry - 1);
		}
	}

	private void updateMessageLostCounter() {
		getCounterService().incrementCounter(getMessageLostCounter(), 1L);
	}

	private IScalarCounter getMessageLostCounter() {
		if (messageLostCounter == null) {
			this.messageLostCounter = getCounterService().createScalarCounter(MQTTSERVICE_STATS_GROUP,
					"Published Messages - Lost", SUCCESS_RATE);
		}
		return messageLostCounter;
	}

	/**
	 * Waits on this service's monitor with a timeout; nothing in this class notifies it, so it
	 * always sleeps about 100 ms unless interrupted, and interruption is swallowed.
	 */
	private synchronized void wait100ms() {
		try {
			wait(100);
		} catch (InterruptedException e) {
		}
	}

	private void queueMessage(String topic, MqttMessage message, Throwable e) {
		jlog.debug("Queueing message to topic={0}", e, topic); //$NON-NLS-1$
		ConcurrentHashMap<String, ConcurrentLinkedQueue<MqttMessage>> messageQueues = null;
		// The queue map reference is read under the same lock that startExtraMessageQueue and the
		// drainer use to publish it.
		synchronized (this) {
			messageQueues = queues;
		}
		if (messageQueues == null) {
			messageQueues = startExtraMessageQueue();
		}
		ConcurrentLinkedQueue<MqttMessage> queue = messageQueues.get(topic);
		if (queue == null) {
			// putIfAbsent resolves two threads creating the same topic queue at once; the loser
			// adopts the winner's queue.
			ConcurrentLinkedQueue<MqttMessage> previousQueue = messageQueues.putIfAbsent(topic,
					queue = new ConcurrentLinkedQueue<MqttMessage>());
			if (previousQueue != null) {
				queue = previousQueue;
			}
		}
		// When more than 1000 messages are pending for a topic they are all dropped and replaced
		// by a single reset marker, telling receivers to resynchronise instead of replaying
		// history.
		if (queue.size() > MAX_QUEUED_MESSAGES) {
			queue.clear();
			queue.add(RESET);
			getCounterService().incrementCounter(getMessageSentResetCounter(), 1);
			jlog.debug("Message lost, reset event queued : {0}", topic); //$NON-NLS-1$
		} else {
			queue.add(message);
			jlog.debug("Message queued: {0}", topic); //$NON-NLS-1$
		}
	}

	private MqttAsyncClient connect() throws IOException {
		synchronized (clientSyncObj) {
			MqttAsyncClient mqttClient = this.client;
			if (mqttClient != null) {
				// A connected client is reused; this is the fast path for every publish.
				if (mqttClient.isConnected()) {
					return mqttClient;
				}
				// Try to reconnect
				jlog.info("Attempting to reconnect to MQTT broker"); //$NON-NLS-1$
				try {
					MqttConnectOptions connOpts = new MqttConnectOptions();
					connOpts.setAutomaticReconnect(true);
					connOpts.setMaxInflight(getMaxInflightMessages());
					// Clean session is off so the broker keeps subscriptions and queued QoS 1 and
					// 2 messages across reconnects.
					connOpts.setCleanSession(false);
					mqttClient.connect(connOpts).waitForCompletion();
					return mqttClient;
				} catch (MqttException e) {
					jlog.debug("Could not connect from thread: " + Thread.currentThread().getName()); //$NON-NLS-1$
					log(true, true, e, Messages.getServerString("svc.invalid.connection.error"), //$NON-NLS-1$
							getBrokerAddress(), e.getMessage());
					throw new IOException(e);
				}
			} else {
				// No client connection to broker
				final String brokerAddress = getBrokerAddress();
				// No broker address means messaging is off: callers get null and discard messages
				// quietly.
				if (brokerAddress == null) {
					// Broker is not specified in properties file
					// Messaging is DISABLED (fails silently)
					return null;
				}
				if (isRepotoolsRunning) {
					// Messaging is disabled while repotools is running
					return null;
				}
				// Trying to connect for the first time, check feature is enabled
				try {
					// Check feature is enabled - if not, block server from starting
					checkFeatureEnablement();
				} catch (TeamRepositoryException e1) {
					jlog.fatal(e1.getMessage());
					throw new RuntimeException(e1.getMessage());
				}
				// Now try to connect
				// Connect to broker: create connection, connect
				String persistenceLocation = getPersistenceLocation();
				try {
					// Any earlier persistence store is closed before a new one is opened so file
					// locks in the same directory are released.
					if (persistence != null) {
						persistence.close();
					}
				} catch (MqttPersistenceException ex) {
					// Nothing to do, closing persistence object
				}
				persistence = (persistenceLocation == null) ? new MemoryPersistence()
						: new MqttDefaultFilePersistence(persistenceLocation);
				try {
					// Create an MQTT client to send messages
					mqttClient = new MqttAsyncClient(brokerAddress, getClientId(), persistence);
					MqttConnectOptions connOpts = new MqttConnectOptions();
					String cleanSession = System.getProperty("mqttCleanSession"); //$NON-NLS-1$
					if (cleanSession != null) {
						jlog.info("\"mqttCleanSession\" property is obsolete. Using \"false\"."); //$NON-NLS-1$
					}
					connOpts.setCleanSession(false);
					connOpts.setAutomaticReconnect(true);
					connOpts.setMaxInflight(getMaxInflightMessages());
					mqttClient.setCallback(new RepoMqttCallback());
					// Connect the client - block until it connects
					mqttClient.connect(connOpts).waitForCompletion();
					client = mqttClient;
					return mqttClient;
				} catch (MqttException e) {
					log(true, true, e, Messages.getServerString("svc.invalid.connection.error"), getBrokerAddress(), //$NON-NLS-1$
							e.getMessage());
					// After the first failed initial connect, getClient stops trying until
					// disconnect clears the flag.
					failedToConnectOnce.set(true);
					throw new IOException(e);
				}
			}
		}
	}

	/**
	 * Get the maximum number of in-flight messages, overridable with the
	 * MQTT.MaxInflight.Messages system property.
	 *
	 * @return max in-flight messages
	 */
	private int getMaxInflightMessages() {
		// Defaults to 1000 when the system property is absent or not an integer.
		return Integer.getInteger("MQTT.MaxInflight.Messages", 1000);
	}

	private void displayDisclaimer() {
		disclaimerDisplayed = true;
		StringBuilder sb = new StringBuilder();
		sb.append(System.lineSeparator());
		sb.append("*************** CLUSTERING ENABLED ********************"); //$NON-NLS-1$
		sb.append(System.lineSeparator());

		if (isTechPreviewMode()) {
			sb.append("** This is tech preview and not for production use   **"); //$NON-NLS-1$
			sb.append(System.lineSeparator());
			sb.append("** This configuration is not supported               **"); //$NON-NLS-1$
			sb.append(System.lineSeparator());
			sb.append("*******************************************************"); //$NON-NLS-1$
			sb.append(System.lineSeparator());
		}
		jlog.warn(sb.toString());
	}

	/**
	 * Lazily starts one daemon drainer thread; synchronized so concurrent callers share a single
	 * map and thread.
	 */
	private synchronized ConcurrentHashMap<String, ConcurrentLinkedQueue<MqttMessage>> startExtraMessageQueue() {
		if (queues != null) {
			return queues;
		}
		queues = new ConcurrentHashMap<>();
		thread = new Thread(getClass().getName() + ':' + System.currentTimeMillis()) {
			@Override
			public void run() {
				jlog.debug("Extra thread starting {0}", Thread.currentThread().getName()); //$NON-NLS-1$
				ConcurrentHashMap<String, ConcurrentLinkedQueue<MqttMessage>> messages = queues;
				// The loop stops once queues is set to null; it is never cleared on normal exit,
				// so the drainer runs for the life of the JVM once started.
				while (messages != null) {
					for (Map.Entry<String, ConcurrentLinkedQueue<MqttMessage>> entry : messages.entrySet()) {
						String topic = entry.getKey();
						// Takes at most one message per topic per pass, so topics are drained
						// round-robin with a 100 ms pause between passes.
						MqttMessage message = entry.getValue().poll();
						if (message != null) {
							try {
								publish(topic, message, 10);
							} catch (IOException e) {
								log(true, true, e, Messages.getServerString(SVC_COMM_ERROR), e, topic,
										"startExtraMessageQueue"); //$NON-NLS-1$
								// Something went totally wrong, exit
								queues = null;
								return;
							}
						}
					}
					wait100ms();
					messages = queues;
				}
				thread = null;
				jlog.debug("Extra thread exiting {0}", Thread.currentThread().getName()); //$NON-NLS-1$
			}
		};
		thread.setDaemon(true);
		thread.start();
		return queues;
	}

	/**
	 * Disconnect from the MQTT broker
	 *
	 * @throws IOException if there is an issue
	 */
	private void disconnect() throws IOException {
		synchronized (clientSyncObj) {
			// Clearing the flag lets the next getClient attempt a first-time connection again.
			failedToConnectOnce.set(false);
			if (client == null) {
				return;
			}
			if (!client.isConnected()) {
				return;
			}
			// Client is connected, let's disconnect from it
			try {
				// This will be disconnected on the client side - no messages will
				// be sent or received but will be possible to reconnect
				client.disconnect().waitForCompletion();
			} catch (MqttException e) {
				// An already disconnected client needs no forced disconnect
				if (e.getReasonCode() != MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED) {
					jlog.debug(Messages.getServerString(SVC_COMM_ERROR), e, "<N/A>", "disconnect"); //$NON-NLS-1$ //$NON-NLS-2$
					try {
						client.disconnectForcibly();
					} catch (MqttException e1) {
						log(true, true, e1, Messages.getServerString(SVC_COMM_ERROR), e, "<N/A>", //$NON-NLS-1$
								"disconnectForcibly"); //$NON-NLS-1$
						throw new IOException(e);
					}
				}
			}
		}
	}

	/**
	 * Get an open client for the broker for a service
	 *
	 * @return the connected client, or null if messaging is not configured
	 *
	 * @throws IOException if reconnecting fails
	 */
	private MqttAsyncClient getClient() throws IOException {
		synchronized (clientSyncObj) {
			MqttAsyncClient mqttClient = this.client;
			// Reconnects when there is no client and no earlier failure, or when a client exists
			// but is disconnected; otherwise returns the current client or null.
			if ((mqttClient == null && !failedToConnectOnce.get()) || (mqttClient != null && !mqttClient.isConnected())) {				
				mqttClient = connect();
			}
			return mqttClient;
		}
	}


	private String getPersistenceLocation() {
		// Do we want file or memory persistence?
		if (!getBooleanConfigProperty("mqtt.client.enable.persistence")) { //$NON-NLS-1$
			jlog.info(Messages.getServerString("svc.memory.persistence")); //$NON-NLS-1$
			return null;
		}
		// Might very well be correct but do some basic checking here
		String location = getStringConfigProperty("mqtt.client.persistence"); //$NON-NLS-1$
		MqttServiceValidator v = new MqttServiceValidator();
		Map<String, IStatus> status = new HashMap<String, IStatus>();
		location = v.checkLocationValue(status, location);
		// The validator reports problems by adding entries to the status map; an empty map means
		// the location passed.
		if (status.isEmpty()) {
			// Path is good
			return location;
		} else {
			// Some issue with the location
			log(true, false, null, Messages.getServerString("svc.bad.persistence.loc"), location); //$NON-NLS-1$
			return null;
		}
	}

	private String getBrokerAddress() {
		return getStringConfigProperty("mqtt.broker.address");
	}

	private String getClientId() {
		return getClass().getName() + getLocalNodeIdString();
	}

	private String getLocalNodeIdString() {
		return humanReadableNodeId();
	}

	@Override
	public String humanReadableNodeId() {
		return NodeIdUtil.getHumanReadableNodeId();
	}

	private String getClusterName() {
		if (clusterName == null) {
			clusterName = getStringConfigProperty("unique.cluster.name"); //$NON-NLS-1$
			if (clusterName == null) {
				String ba = getBrokerAddress();
				if (ba == null) {
					// Not cached when no broker is set, so a later configuration with a broker is
					// picked up.
					return null;
				}
				// Determine cluster name from broker port
				try {
					URI url = new URI(ba);
					clusterName = Integer.toString(url.getPort());
				} catch (URISyntaxException e) {
					// clusterName stays null
					log(false, false, e,
							"Unable to determine a unique cluster name. This can be ignored if there is only one cluster and one application utilizing message broker"); //$NON-NLS-1$
				}
			}
		}
		return clusterName;
	}

	private byte[] getLocalNodeId() {
		// Only needs to be done once
		if (nodeId != null) {
			return nodeId;
		}
		String localNodeIdString = getLocalNodeIdString();
		try {
			nodeId = localNodeIdString.getBytes("UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return nodeId;
	}

	private ICounterService getCounterService() {
		if (counterService == null) {
			return counterService = getService(ICounterService.class);
		} else {
			return counterService;
		}
	}

	private IScalarCounter getMessageSentCounter() {
		if (messageSentCounter == null) {
			return messageSentCounter = getCounterService().createScalarCounter(MQTTSERVICE_GROUP, MESSAGES_SENT,
					"Count");
		} else {
			return messageSentCounter;
		}
	}

	private IScalarCounter getMessageSentQueuedCounter() {
		if (messageSentQueuedCounter == null) {
			return messageSentQueuedCounter = getCounterService().createScalarCounter(MQTTSERVICE_GROUP,
					MESSAGES_SENT, "Queued");
		} else {
			return messageSentQueuedCounter;
		}
	}

	private IScalarCounter getMessageSentResetCounter() {
		if (messageSentResetCounter == null) {
			return messageSentResetCounter = getCounterService().createScalarCounter(MQTTSERVICE_GROUP, MESSAGES_SENT,
					"Reset");
		} else {
			return messageSentResetCounter;
		}
	}

	private IScalarCounter getThreadpoolSizeCounter() {
		if (threadpoolSizeCounter == null) {
			return threadpoolSizeCounter = getCounterService().createScalarCounter(MQTTSERVICE_STATS_GROUP,
					"Message Handling - Threadpool Size", ARRIVED_MESSAGES_PROCESSING);
		} else {
			return threadpoolSizeCounter;
		}
	}

	private IScalarCounter getQueueSizeCounter() {
		if (queueSizeCounter == null) {
			return queueSizeCounter = getCounterService().createScalarCounter(MQTTSERVICE_STATS_GROUP,
					"Message Handling - Queue Size", ARRIVED_MESSAGES_PROCESSING);
		} else {
			return queueSizeCounter;
		}
	}

	private IRangeCounter getMessageSentFrequencyCounter() {
		if (messageSentFrequencyCounter == null) {
			return messageSentFrequencyCounter = getCounterService().createRangeCounter(MQTTSERVICE_GROUP, MESSAGES_SENT,
					"Frequency (msg/s)");
		} else {
			return messageSentFrequencyCounter;
		}
	}

	private synchronized void updateMessageSentFrequencyCounter() {
		// Let's update message sending frequency
		long currentSecond = System.currentTimeMillis() / 1000;
		// Check if we already started sending messages in this second
		if (messageSentCurrentSecond == -1) {
			// If this is the first messages, let's capture information for the first second
			messageSentCurrentSecond = currentSecond;
			messageSentCountInLastSecond = 1;
		} else if (messageSentCurrentSecond == currentSecond) {
			// Increment messages counter
			messageSentCountInLastSecond++;

		} else {
			// This is a subsequent second, dump information from previous second into
			// frequency counter
			getCounterService().updateCounter(getMessageSentFrequencyCounter(), messageSentCountInLastSecond);
			// and update second and message count
			messageSentCurrentSecond = currentSecond;
			messageSentCountInLastSecond = 1;
		}
	}

	private IScalarCounter getMessageReceivedCounter() {
		if (messageReceivedCounter == null) {
			return messageReceivedCounter = getCounterService().createScalarCounter(MQTTSERVICE_GROUP, MESSAGES_RECEIVED,
					"Count");
		} else {
			return messageReceivedCounter;
		}
	}

	private IScalarCounter getQueueExhaustedCounter() {
		if (messageQueueExhaustedCounter == null) {
			this.messageQueueExhaustedCounter = getCounterService().createScalarCounter(MQTTSERVICE_GROUP,
					MESSAGES_SENT, "Queue Exhausted");
		}
		return messageQueueExhaustedCounter;
	}

	private IScalarCounter getMessageReceivedResetCounter() {
		if (messageReceivedResetCounter == null) {
			return messageReceivedResetCounter = getCounterService().createScalarCounter(MQTTSERVICE_GROUP,
					MESSAGES_RECEIVED, "Reset");
		} else {
			return messageReceivedResetCounter;
		}
	}

	private IRangeCounter getMessageReceivedFrequencyCounter() {
		if (messageReceivedFrequencyCounter == null) {
			return messageReceivedFrequencyCounter = getCounterService().createRangeCounter(MQTTSERVICE_GROUP,
					MESSAGES_RECEIVED, "Frequency (msg/s)");
		} else {
			return messageReceivedFrequencyCounter;
		}
	}

	private synchronized void updateMessageReceivedFrequencyCounter() {
		// Let's update message receiving frequency
		long currentSecond = System.currentTimeMillis() / 1000;
		// Check if we already started received messages in this second
		if (messageReceivedCurrentSecond == -1) {
			// If this is the first messages, let's capture information for the first second
			messageReceivedCurrentSecond = currentSecond;
			messageReceivedCountInLastSecond = 1;
		} else if (messageReceivedCurrentSecond == currentSecond) {
			// Increment messages counter
			messageReceivedCountInLastSecond++;
		} else {
			// This is a subsequent second, dump information from previous second and dump
			// it into frequency counter
			getCounterService().updateCounter(getMessageReceivedFrequencyCounter(), messageReceivedCountInLastSecond);
			// then update second and message count
			messageReceivedCurrentSecond = currentSecond;
			messageReceivedCountInLastSecond = 1;
		}
	}

	@Override
	protected void deactivate() {
		// Disconnect and close happen under the client lock so no caller can reconnect halfway
		// through shutdown.
		synchronized (clientSyncObj) {
			if (client != null) {
				try {
					disconnect();
				} catch (IOException e) {
					log(true, true, e, Messages.getServerString(SVC_COMM_ERROR), "N/A", "deactivate,disconnect"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				try {
					client.close();
				} catch (MqttException e) {
					log(true, true, e, Messages.getServerString(SVC_COMM_ERROR), "N/A", "deactivate,close"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				client = null;
			}
		}
		if (callbackHandler != null) {
			callbackHandler.shutdown();
			try {
				// Waits up to 30 seconds for in-flight callbacks; queued tasks still run, new ones
				// are rejected.
				callbackHandler.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				jlog.debug("Failed to terminate thread pool properly");
			}
		}
		if (snapshotThreadHandler != null) {
			snapshotThreadHandler.shutdown();
			try {
				snapshotThreadHandler.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				jlog.debug("Failed to terminate snapshot taker properly");
			}
		}
		snapshotThreadHandler = null;
		clusterName = null;
		disclaimerDisplayed = false;
		// If the queue length does not match the configured queue size, the
		// thread pool is recreated
		if (callbackHandler != null && callbackHandler.getQueue().size() != getIntegerConfigProperty("callback.queue.size")) { //$NON-NLS-1$
			callbackHandler = null;
		}
		loggedMessages.clear();
		super.deactivate();
	}

	@Override
	protected void activate() {
		super.activate();
		// Pool setup and the message size limit depend on a cluster name, which exists only when a
		// broker or explicit name is configured.
		if (getClusterName() != null) {
			initThreadPool();
			// Configured in kilobytes, stored in bytes: 64 becomes 65536.
			maxMessageSizeInBytes.set(getIntegerConfigProperty("max.allowed.msg.size.kb") * 1024);
		}
		updateLoggingConfigProperties();
		repoUrl = getService(IConfigurationPropertiesService.class).getString("com.ibm.team.repository.server.webapp.url"); //$NON-NLS-1$
		if (repoUrl != null && !repoUrl.endsWith(("/"))) { //$NON-NLS-1$
			repoUrl += '/';
		}
	}

	private static final String featureName = "ClusterSupport"; //$NON-NLS-1$
	private static final String featureNotEnabled = "***** Clustering is not enabled. Server startup aborted. *****"; //$NON-NLS-1$

	private void checkFeatureEnablement() throws TeamRepositoryException {
		String value = System.getProperty("activation.code." + featureName); //$NON-NLS-1$
		if (value == null) {
			throw new TeamRepositoryException(featureNotEnabled);
		}
		try {
			// The accepted activation code is the name-based UUID of the feature name, compared in
			// canonical UUID form.
			UUID featureUUID = UUID.nameUUIDFromBytes(featureName.getBytes("UTF-8")); //$NON-NLS-1$
			UUID valueUUID = UUID.fromString(value);

			if (!(featureUUID.equals(valueUUID))) {
				throw new TeamRepositoryException(featureNotEnabled);
			}
		} catch (IllegalArgumentException ae) {
			throw new TeamRepositoryException(featureNotEnabled);
		} catch (UnsupportedEncodingException ae) {
			throw new TeamRepositoryException("Unsupported encodnig:\n" + featureNotEnabled); //$NON-NLS-1$
		}

		if (!disclaimerDisplayed) {
			displayDisclaimer();
		}
	}
	
	private void updateThreadpoolSizeCounter() {
		updateArrivedMessageStats(getThreadpoolSizeCounter(), callbackHandler.getActiveCount());
	}

	private void updateQueueSizeCounter() {
		updateArrivedMessageStats(getQueueSizeCounter(), callbackHandler.getQueue().size());
	}

	private void updateArrivedMessageStats(IScalarCounter cnt, long newVal) {
		// Moves the scalar counter by the difference so it ends at newVal; e.g. from 7 to 4 it is
		// decremented by 3.
		long previousQueueSize = newVal - cnt.getValue();
		if (previousQueueSize < 0) {
			getCounterService().decrementCounter(cnt, Math.abs(previousQueueSize));
		} else {
			getCounterService().incrementCounter(cnt, previousQueueSize);
		}
	}
	
	public void updateMessageSentResultCounter(boolean isSuccess) {
		getCounterService().incrementCounter(getMessageSentResultCounter(isSuccess), 1L);
	}

	private IScalarCounter getMessageSentResultCounter(boolean isSuccess) {
		if (isSuccess) {
			if (messageSentSuccessCounter == null) {
				this.messageSentSuccessCounter = getCounterService().createScalarCounter(MQTTSERVICE_STATS_GROUP, "Published Messages - Success",
						SUCCESS_RATE);
			}
			return messageSentSuccessCounter;

		} else {
			// failure counter
			if (messageSentFailureCounter == null) {
				this.messageSentFailureCounter = getCounterService().createScalarCounter(MQTTSERVICE_STATS_GROUP, "Published Messages - Failure",
						SUCCESS_RATE);
			}
			return messageSentFailureCounter;
		}
	}

	private AtomicInteger maxMessageSizeInBytes = new AtomicInteger(-1);

	@Override
	public long getMaxMessageSizeInBytes() {
		return maxMessageSizeInBytes.get();
	}

	@Override
	protected void configurationChanged() {
		updateLoggingConfigProperties();
		updateThreadPool();
		maxMessageSizeInBytes.set(getIntegerConfigProperty("max.allowed.msg.size.kb") * 1024);
		loggedMessages.clear();
	}

	private void updateThreadPool() {
		if (callbackHandler == null) {
			return;
		}
		int value = getIntegerConfigProperty("callback.min.threads");
		// Pool sizes are applied only when they differ, so a configuration refresh does not reset
		// anything unchanged.
		if (callbackHandler.getCorePoolSize() != value) {
			callbackHandler.setCorePoolSize(value);
		}
		value = getIntegerConfigProperty("callback.max.threads");
		if (value != callbackHandler.getMaximumPoolSize()) {
			callbackHandler.setMaximumPoolSize(value);
		}
	}

	private void updateLoggingConfigProperties() {
		Boolean logMessagesConfig = getBooleanConfigProperty("mqtt.client.log.messages");
		logMessages = (logMessagesConfig == null) ? false : logMessagesConfig.booleanValue();
		Integer messageLogSizeConfig = getIntegerConfigProperty("mqtt.client.message.log.size");
		synchronized (messageHistory) {
			messageSize = (messageLogSizeConfig == null) ? 0 : messageLogSizeConfig.intValue();
			messageHistory.setMax(messageSize);
		}

	}

	private synchronized void initThreadPool() {
		snapshotThreadHandler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Stats Snapshot taker"); //$NON-NLS-1$
				t.setDaemon(true);
				return t;
			}
		});
		// Statistics are sampled every 5 minutes after an initial 5 minute delay.
		snapshotThreadHandler.scheduleWithFixedDelay(new SnapshotTaker(), 5, 5, TimeUnit.MINUTES);

		if (callbackHandler == null) {
			if (callbackThreadFactory == null) {
				callbackThreadFactory = new DeamonThreadFactory();
			}
			callbackHandler = new ThreadPoolExecutor(getIntegerConfigProperty("callback.min.threads"),
					getIntegerConfigProperty("callback.max.threads"), 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
					callbackThreadFactory);
			// One core thread is started at once so the first message does not pay thread start-up
			// cost.
			callbackHandler.prestartCoreThread();
		}

	}

	public class SnapshotTaker implements Runnable {

		long received = 0;
		long sent = 0;
		long queued = 0;
		long success = 0;
		long failure = 0;

		long lost = 0;

		@Override
		public void run() {
			updateQueueSizeCounter();
			updateThreadpoolSizeCounter();
			// The fields hold running differences, so the logged values are the change since the
			// previous snapshot.
			if (jlog.isDebugEnabled()) {
				received = getMessageReceivedCounter().getValue() - received;
				sent = getMessageSentCounter().getValue() - sent;
				queued = getMessageSentQueuedCounter().getValue() - queued;
				success = getMessageSentResultCounter(true).getValue() - success;
				failure = getMessageSentResultCounter(false).getValue() - failure;
				lost = getMessageLostCounter().getValue() - lost;
				jlog.debug("Received={0}, sent={1}, queued={2}, success={3}, failed={4}, pub. lost={5}", //$NON-NLS-1$
						received, sent, queued, success, failure, lost);
			}
		}
	}

	@Override
	public ConcurrentHashMap<String, MqttMessageInfo> getLatestMessages() {
		return latestMessages;
	}

	@Override
	public Queue<MqttMessageInfo> getMessageHistory() {
		return messageHistory;
	}

	@Override
	public void clearLoggedMessages() {
		latestMessages.clear();
		synchronized (messageHistory) {
			messageHistory.clear();
		}
	}

	@Override
	public TreeMap<String, String> getConfigurationProperties() {
		Properties props = new Properties();
		props.setProperty("mqtt.broker.address",
				getStringConfigProperty("mqtt.broker.address") != null ? getStringConfigProperty("mqtt.broker.address")
						: "");
		props.setProperty("mqtt.client.persistence",
				(getStringConfigProperty("mqtt.client.persistence") != null)
						? getStringConfigProperty("mqtt.client.persistence")
						: "");
		props.setProperty("unique.cluster.name", (getClusterName() != null) ? getClusterName() : "");
		props.setProperty("com.ibm.team.repository.cluster.nodeId",
				(humanReadableNodeId() != null) ? humanReadableNodeId() : "");
		props.setProperty("callback.min.threads", getIntegerConfigProperty("callback.min.threads").toString());
		props.setProperty("callback.max.threads", getIntegerConfigProperty("callback.max.threads").toString());
		props.setProperty("callback.queue.size", getIntegerConfigProperty("callback.queue.size").toString());
		props.setProperty("mqtt.client.enable.persistence",
				getBooleanConfigProperty("mqtt.client.enable.persistence").toString());
		props.setProperty("mqtt.client.log.messages", getBooleanConfigProperty("mqtt.client.log.messages").toString());
		props.setProperty("mqtt.client.message.log.size",
				(getIntegerConfigProperty("mqtt.client.message.log.size") != null)
						? getIntegerConfigProperty("mqtt.client.message.log.size").toString()
						: "");
		props.setProperty("isBrokerAvailable", Boolean.toString(isBrokerAvailable()));
		String cluserActivCode = System.getProperty("activation.code." + featureName);

		if (cluserActivCode == null) {
			props.setProperty("CLUSTER_ACTIVATION_CODE", "MISSING");
		}
		return new TreeMap<String, String>((Map) props);
	}

	private String getRepoUrl() {
		return repoUrl;
	}

	@Override
	public Map<String, Number> getCallbackHandlerStats() {
		Map<String, Number> rv = new HashMap<>(6);
		rv.put("CALLBACK_QUEUE_SIZE", getIntegerConfigProperty("callback.queue.size")); //$NON-NLS-1$ //$NON-NLS-2$
		rv.put("MAX_QUEUE_SIZE", getQueueSizeCounter().getMax()); //$NON-NLS-1$
		rv.put("CURRENT_QUEUE_SIZE", getQueueSizeCounter().getValue()); //$NON-NLS-1$
		rv.put("CORE_POOL_SIZE", callbackHandler.getCorePoolSize()); //$NON-NLS-1$
		rv.put("MAX_POOL_SIZE", callbackHandler.getMaximumPoolSize()); //$NON-NLS-1$
		rv.put("LARGEST_POOL_SIZE", callbackHandler.getLargestPoolSize()); //$NON-NLS-1$
		rv.put("REJECTED_EXECUTION_EXCEP_COUNT", rejectedExecutionExceptionCounter.get()); //$NON-NLS-1$
		return rv;
	}

	@Override
	public boolean isConnectedToBroker() {
		try {
			// Note getClient can return null in certain circumstances!
			return (getClient() != null) ? getClient().isConnected() : false;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public IStatus getMonitoringCounters() {
		int cnfTpSize = getIntegerConfigProperty("callback.max.threads");
		int cnfQueSize = getIntegerConfigProperty("callback.queue.size");

		long tpSizeCnt = getThreadpoolSizeCounter().getMax();
		long quSizeCnt = getQueueSizeCounter().getMax();

		int tpSizeNow = callbackHandler.getActiveCount();
		int quSizeNow = callbackHandler.getQueue().size();

		String msg = String.format(Messages.getClientString("ClusterDiagnostic.Slow"), tpSizeNow, tpSizeCnt, //$NON-NLS-1$
				cnfTpSize, quSizeNow, quSizeCnt, cnfQueSize);

		// ERROR when active threads or queued tasks currently reach their configured limits;
		// WARNING for past exhaustion or 75% thread use, e.g. 15 of 20 threads.
		boolean isExhaustedNow = (tpSizeNow >= cnfTpSize || quSizeNow >= cnfQueSize);
		boolean wasExhaustedEver = (tpSizeCnt >= cnfTpSize || quSizeCnt >= cnfQueSize);

		// warning for 75% exhaustion
		boolean isExhaustedNow75 = (tpSizeNow >= 0.75 * cnfTpSize);
		boolean wasExhaustedEver75 = (tpSizeCnt >= 0.75 * cnfTpSize);

		int severity = IStatus.OK;

		if (isExhaustedNow) {
			severity = IStatus.ERROR;
		} else if ((wasExhaustedEver) || (isExhaustedNow75) || (wasExhaustedEver75)) {
			severity = IStatus.WARNING;
		}

		return new Status(severity, getClass().getPackage().getName(), msg);
	}

	/**
	 * Logs message. A message already logged is repeated only when debug logging
	 * is enabled.
	 *
	 * @param isError         type of displayed message
	 * @param useFineFilter   use the bound message and exception text as the
	 *                        duplicate key
	 * @param exception       exception that occurred
	 * @param messageProvided the message received
	 * @param args            arguments to be tied to variables
	 */
	private void log(boolean isError, boolean useFineFilter, Throwable exception, String messageProvided,
			Object... args) {
		String key;
		if (useFineFilter) {
			key = NLS.bind(messageProvided, args);
			if (exception != null) {
				key += exception.getMessage();
			}
		} else {
			key = messageProvided;
		}

		// Keys are stored by hash, so two different texts with the same hash suppress each other.
		// The timestamp is not consulted.
		boolean isNewMessage = loggedMessages.put(key.hashCode(), System.currentTimeMillis()) == null;

		if (isNewMessage || jlog.isDebugEnabled()) {
			if (isError) {
				jlog.error(messageProvided, exception, args);
			} else {
				jlog.warn(messageProvided, exception, args);
			}
		}
		trimLoggedMessagesCache();
	}

	private synchronized void trimLoggedMessagesCache() {
		// Evicts whatever key iteration yields first, not the oldest entry, until at most 1000
		// remain.
		while (loggedMessages.size() > 1000) {
			loggedMessages.remove(loggedMessages.keys().nextElement());
		}
	}

	private boolean isTechPreviewMode() {
		return false;
	}
}
