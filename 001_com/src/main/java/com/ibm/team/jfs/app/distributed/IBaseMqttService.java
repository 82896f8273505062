package com.ibm.team.jfs.app.distributed;

import java.io.IOException;

/**
 * MQTT service used by JFS for subscribing to and unsubscribing from topics.
 */
public interface IBaseMqttService {

    /**
     * Returns TRUE if the broker is accessible, FALSE otherwise.
     * 
     * @return TRUE if the broker is accessible, FALSE otherwise.
     */
    public boolean isBrokerAvailable();
    
    /**
     * Maximum size of MQTT messages for the service
     * 
     * @return Max message size of the underlying service.
     */
    public long getMaxMessageSizeInBytes();

    /**
     * Human-readable node ID
     * @return The human readable ID of the current node which is running.
     */
    public String humanReadableNodeId();

    /**
     * Subscribe to an MQTT topic for JFS.
     * 
     * @param topic
     *            The full name of the MQTT topic which is being subscribed to.
     * @param callback
     *            a callback which will be invoked when a message is received
     *            on the topic.
     * @param qos
     *            the quality of service for the subscription
     * @throws IOException
     *             If an error was encountered while establishing the MQTT
     *             subscription.
     */
    public void subscribeTopicWithQoS(String topic, IMqttCallback callback, int qos)
            throws IOException;

    /**
     * Subscribe to an MQTT topic for JFS.
     * 
     * @deprecated Use {@link #subscribeTopicWithQoS(String, IMqttCallback, int)} instead.
     *             
     * @param topic
     *            The full name of the MQTT topic which is being subscribed to.
     * @param callback
     *            a callback which will be invoked when a message is received
     *            on the topic.
     * @throws IOException
     *             If an error was encountered while establishing the MQTT
     *             subscription.
     */
    @Deprecated
    public void subscribeTopic(String topic, IMqttCallback callback) throws IOException;

    /**
     * Unsubscribe from an MQTT topic for JFS.
     * 
     * @param topic
     *            The full name of the MQTT topic which is being unsubscribed
     *            from.
     * @throws IOException
     *             If an error was encountered while removing the MQTT
     *             subscription.
     */
    public void unsubscribeTopic(String topic) throws IOException;

}
