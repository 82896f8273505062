package com.ibm.team.repository.service.mqtt;

/**
 * Constants used for the MQTT servers.
 *
 */
public interface IMqttServiceConstants {
    // the default QOS level to use
    public final static int DEFAULT_QOS_LEVEL = 1;
    
    /**
     * The MqTT broker address.
     */
    public static final String CONFIG_PROPERTY_MQTT_BROKER_ADDRESS = "mqtt.broker.address"; //$NON-NLS-1$;

    /**
     * The MqTT client persistence location.
     */
    public static final String CONFIG_PROPERTY_MQTT_PERSISTENCE_LOCATION = "mqtt.client.persistence"; //$NON-NLS-1$;
    
    /**
     * Whether file persistence should be used for the MqTT client
     */
    public static final String CONFIG_PROPERTY_MQTT_FILE_PERSISTENCE = "mqtt.client.enable.persistence"; //$NON-NLS-1$;

    /**
     * The MqTT client message logging.
     */
    public static final String CONFIG_PROPERTY_MQTT_LOG_MESSAGES = "mqtt.client.log.messages"; //$NON-NLS-1$;
    
    /**
     * The MqTT client message log size.
     */
    public static final String CONFIG_PROPERTY_MQTT_MESSAGE_LOG_SIZE = "mqtt.client.message.log.size"; //$NON-NLS-1$;
    
    /**
     * The system property for obtaining the cluster name
     */
    public static final String CLUSTER_NAME_PROPERTY = "unique.cluster.name";

    /**
     * Configuration property for the minimum number of threads to use when receiving
     * MQTT messages
     */
    public static final String CONFIG_PROPERTY_MIN_CALLBACK_THREADS = "callback.min.threads";
    
    /**
     * Configuration property for the maximum number of threads to use when receiving
     * MQTT messages
     */
    public static final String CONFIG_PROPERTY_MAX_CALLBACK_THREADS = "callback.max.threads";

    /**
     * Configuration property for the maximum queue size for the thread pool that is used
     * when receiving MQTT messages
     */
    public static final String CONFIG_PROPERTY_CALLBACK_QSIZE = "callback.queue.size";
    
    /**
     * Configuration property indicating whether to block in case of no mqtt broker
     */
    public static final String CONFIG_PROPERTY_BLOCK_ON_NO_MQTT_BRKR = "block.on.no.mqtt.broker"; //$NON-NLS-1$
    
    /**
     * The node id setup at configuration time
     */
    public static final String CONFIG_PROPERTY_NODE_ID = "com.ibm.team.repository.cluster.nodeId";
    
    /**
     * Configuration property indicating the maximum message size to send via MQTT
     */
    public static final String CONFIG_PROPERTY_MAX_MSG_SIZE_IN_KB = "max.allowed.msg.size.kb";

    /**
     * Configuration property indicating the client pool size.
     */
    public static final String D_PROPERTY_CLIENT_POOL_SIZE = "client.pool.size";
    
    
    /**
     * Constant indicating whether the connection to the MQTT broker is up or not.
     */
    public static final String IS_BROKER_AVAILABLE = "isBrokerAvailable";

    // SSL configuration properties
    public static final String SSL_PROTOCOL = "com.ibm.ssl.protocol";
    /**
     * The com.ibm.ssl.* names are the keys the MQTT client reads for SSL settings, while the
     * mqtt.ssl.* names below are the matching configuration properties, one for one in the same
     * order.
     */
    public static final String SSL_TRUSTSTORE = "com.ibm.ssl.trustStore";
    /**
     * This key carries a password value, so whatever is stored under it should be kept out of
     * logs.
     */
    public static final String SSL_TRUSTSTORE_PASSWD = "com.ibm.ssl.trustStorePassword";
    public static final String SSL_TRUSTSTORE_TYPE = "com.ibm.ssl.trustStoreType";
    public static final String SSL_TRUSTSTORE_PROVIDER = "com.ibm.ssl.trustStoreProvider";
    public static final String SSL_TRUSTSTORE_MANAGER = "com.ibm.ssl.trustManager";
    
    /**
     * Each mqtt.ssl.* property lines up with the com.ibm.ssl.* key above it, so adding or renaming
     * one means keeping both lists in step.
     */
    public static final String MQTT_SSL_PROTOCOL = "mqtt.ssl.protocol";
    public static final String MQTT_SSL_TRUSTSTORE = "mqtt.ssl.trustStore";
    public static final String MQTT_SSL_TRUSTSTORE_PASSWD = "mqtt.ssl.trustStorePassword";
    public static final String MQTT_SSL_TRUSTSTORE_TYPE = "mqtt.ssl.trustStoreType";
    public static final String MQTT_SSL_TRUSTSTORE_PROVIDER = "mqtt.ssl.trustStoreProvider";
    public static final String MQTT_SSL_TRUSTSTORE_MANAGER = "mqtt.ssl.trustManager";
}
