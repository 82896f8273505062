package com.ibm.team.repository.service.internal.property;

/**
 * Keys for repository service settings. Every key starts with PREFIX, so renaming PREFIX renames
 * every setting at once.
 */
public interface IRepositoryServicePropertyConstants {

    // //////////////////////////////////////////////////////
    //
    // Repository Service Multi-Threaded Properties
    //
    // /////////////////////////////////////////////////////

    /** The prefix that is used by the Repository Service properties. */
    public static final String PREFIX = "com.ibm.team.repository.service.internal."; //$NON-NLS-1$

    /**
     * Property to specify values to not process in a collection of String ids when pre-processing a request. The values
     * are the IDs in the collection separated by whitespace.
     */
    public static final String BLACKLIST = PREFIX + "blacklist";

    /**
     * Property prefix for HTTP cache control. This prefix should be followed by a url specifier
     */
    public static final String CACHE_CONTROL_PREFIX = PREFIX + "cache-control.";

    /**
     * Property for the default HTTP cache control value.
     */
    public static final String CACHE_CONTROL_DEFAULT = CACHE_CONTROL_PREFIX + "default";


    /**
     * Used to indicate if service proxies for data types should be registered.
     */
    public static final String REGISTER_SERVICE_PROXIES = PREFIX + "registerServiceProxies";

    /**
     * Property for turning on or off 'immediate mode' in stub proxies.
     */
    public static final String IMMEDIATE_MODE = PREFIX + "immediateMode";

    /**
     * Property used to specify the cache expiration period in minutes.
     */
    public static final String PROXY_CACHING_MAXAGE_DEFAULT = PREFIX + "proxyCaching.maxage.default";

    /**
     * Property used to enable caching of all service responses (even those defined by a creator).
     */
    public static final String ENABLE_PROXY_CACHING = PREFIX + "enableProxyCaching";

    /**
     * Property used to register proxies for classes that implement Externalizable.
     */
    public static final String NON_SERVICE_PROXIES = PREFIX + "nonServiceProxies";

    /**
     * Flushes cache after a write to a data type (e.g. update, add, delete).
     */
    public static final String FLUSH_ON_WRITE = PREFIX + "flushOnWrite";

    /**
     * Used to turn collection of SQL Statements on and off
     */
    public static final String COLLECT_SQL_STATS = PREFIX + "collectSqlStats";

    /**
     * Sets the connection leak origin reporting to true or false
     */
    public static final String SHOW_LEAK_ORIGIN = PREFIX + "db.jdbc.showLeakOrigin";

    /**
     * Like the other keys here, this is only a name; how its value is read is decided by the code
     * that looks it up.
     */
    public static final String DB_SLOWDOWN = PREFIX + "db.slowdown";

    /**
     * The local optimized mode is half way between the local client and the client connection.
     */
    public static final String LOCAL_OPTIMIZED_ON = PREFIX + "local.optimized.on";

    /**
     * Property that indicates that the repository is being migrated. The value is the time the export occurred.
     */
    public static final String MIGRATING_REPOSITORY = PREFIX + "migratingRepository";

    /**
     * Property that indicates that the repository is updating schemas.
     */
    public static final String UPDATING_REPOSITORY_SCHEMAS = PREFIX + "updatingRepositorySchemas";

    /**
     * Property that indicates that the repository is adding tables during startup.
     */
    public static final String EXECUTING_ADD_TABLES = PREFIX + "executingAddTables";

    /**
     * Property that indicates that the repository is populating version tables during startup.
     */
    public static final String POPULATING_VERSION_TABLES = PREFIX + "populatingVersionTables";

    /**
     * Property that indicates that the repository tool is executing local operation manager commands that don't require
     * the server to start.
     */
    public static final String EXECUTING_LOCAL_REPOTOOLS_COMMAND = PREFIX + "executingLocalRepotoolsCommand";

    /**
     * Property that indicates that the server should not be started when version mismatch errors occur.
     */
    public static final String DO_NOT_START_SERVER_ON_VERSION_MISMATCH_ERRORS = PREFIX
            + "dontStartServerOnVersionMismatchErrors";

    /**
     * Property used internally by the -exportStartTime option. The value is the time.
     */
    public static final String EXPORT_START_TIME = PREFIX + "migration.exportStartTime";

    /**
     * Property used internally by the -overlapInterval option.
     */
    public static final String OVERLAP_INTERVAL = PREFIX + "migration.overlapInterval";

    /**
     * Property used to denote tolerant mode. The value is a String that specifies the representation strategy to use for
     * hidden links.
     */
    public static final String TOLERANT_MODE_PROPERTY = PREFIX + "adoptions.tolerantMode";

    /**
     * Property used to turn on optimized commitRollbacks
     */
    public static final String OPTIMIZE_TX_OPS = PREFIX + "optimize.commitRollbacks"; //$NON-NLS-1$ 

    /**
     * Property to control whether items fetched from cache are copies or the item in the cache.
     */
    public static final String MAKE_COPIES_OF_CACHE_ITEMS = PREFIX + "performance.copyItemOnCacheFetch"; //$NON-NLS-1$ 
    
    
    /**
    * Property to control whether redaction is active.
    * The value is a String. If the value is "true", redaction is active; if it is any other value, redaction is not active.
    */
   public static final String REDACTION_ACTIVE = PREFIX + "redaction.active"; //$NON-NLS-1$ 

   /**
    * Property to control whether the host header should be processed manually, in which case the TEAM context is
    * created manually by the repository.
    */
   public static final String MANUALLY_PROCESS_HOST_HEADER = PREFIX + "manuallyProcessHostHeader"; //$NON-NLS-1$ 


    /**
     * This JVM option controls whether changes to the InMemoryMap stored there are persisted such that the map can be
     * serialized and deserialized.
     */
    public static final String USE_SERIALIZED_IN_MEMORY_MAP = PREFIX + "useSerializedInMemoryMap";

    /**
     * This JVM option alters whether the database information checker skips checking whether the locking feature is
     * properly set up on the database schema.
     */
    public static final String DB_SCHEMA_LOCK_SKIP = PREFIX + "db.repoLockId.skipCheck";

    /**
     * This JVM option allows the JTS component to continue running when the server state is 'no jts'.
     */
    public static final String VALID_JTS_STATE = PREFIX + "valid.jts.state";

    /**
     * This JVM option prevents the repository from creating a polling thread for server renames.
     */
    public static final String DISABLE_SERVER_RENAME_POLLING_THREAD = PREFIX + "disableServerRenamePollingThread";


    /**
     * This JVM option can be false (all repos disabled), true (all repos enabled) or the name of specific (or
     * collections of) repository to enable it on.  '*' at the end is a valid wildcard value
     * 
     * The search IS case-sensitive
     */
    public static final String SP_deferredItemInsertsMode = PREFIX + "deferredItemInsertsMode";

    /**
     * This JVM option is a comma separated list of repositories (or wildcarded groups of repositories) that it  will allow to potentially have concurrent access.
     * 
     * The search IS case-sensitive
     * 
     * This property allows finer grained control of what repository can potentially be accessed concurrently.
     */
    public static final String SP_db_allowConcurrentAccess = PREFIX + "db.allowConcurrentAccess";

}
