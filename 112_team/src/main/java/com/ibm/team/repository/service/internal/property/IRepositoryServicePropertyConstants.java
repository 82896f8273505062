package com.ibm.team.repository.service.internal.property;

/**
 * Names of properties that are accessible to internal and
 * non-service code within the repository.
 */
public interface IRepositoryServicePropertyConstants {
    
    /**
     * Ends with a dot, so every key below reads as this prefix followed by its suffix, e.g.
     * BLACKLIST becomes "com.ibm.team.repository.service.internal.blacklist".
     */
    public static final String PREFIX = "com.ibm.team.repository.service.internal.";
    
    public static final String BLACKLIST = PREFIX + "blacklist";

    /**
     * Also ends with a dot, so cache-control keys are built by appending a name, as in
     * CACHE_CONTROL_DEFAULT, which becomes "...internal.cache-control.default".
     */
    public static final String CACHE_CONTROL_PREFIX = PREFIX + "cache-control.";
    
    /**
     * Default value for cache control values
     */
    public static final String CACHE_CONTROL_DEFAULT = CACHE_CONTROL_PREFIX + "default";
    
    /**
     * Whether or not to collect SQL statistics
     */
    public static final String COLLECT_SQL_STATS = PREFIX + "collectSqlStats";

    /**
     * A value used to slow down database operations.
     */
    public static final String DB_SLOWDOWN = PREFIX + "db.slowdown";

    /**
     * Full key: "com.ibm.team.repository.service.internal.disable.permissions".
     */
    public static final String DISABLE_PERMISSIONS = PREFIX + "disable.permissions";
    
    /**
     * This key sits under "db.jdbc.", giving "...internal.db.jdbc.showLeakOrigin".
     */
    public static final String SHOW_LEAK_ORIGIN = PREFIX + "db.jdbc.showLeakOrigin";

    /**
     * Enable caching of server responses in the HTTP proxy client.
     */
    public static final String ENABLE_PROXY_CACHING = PREFIX + "enableProxyCaching";

    /**
     * Flushes the DB session after each write when in session transaction mode.
     */
    public static final String FLUSH_ON_WRITE = PREFIX + "flushOnWrite";
    
    /**
     * Whether to run in immediate mode.
     */
    public static final String IMMEDIATE_MODE = PREFIX + "immediateMode";
    
    /**
     * Whether local optimization is turned on.
     */
    public static final String LOCAL_OPTIMIZED_ON = PREFIX + "local.optimized.on";
    
    /**
     * Generate proxies for non-service "interfaces".
     */
    public static final String NON_SERVICE_PROXIES = PREFIX + "nonServiceProxies";
    
    /**
     * The default value for the max age of data retrieved from the server when not
     * otherwise specified on the service method or interface.
     */
    public static final String PROXY_CACHING_MAXAGE_DEFAULT = PREFIX + "proxyCaching.maxage.default";
    
    /**
     * Controls whether HTTPServiceProxy implementations are registered for
     * service interfaces' implementations.
     */
    public static final String REGISTER_SERVICE_PROXIES = PREFIX + "registerServiceProxies";
    
    /**
     * Set during repository migration.
     */
    public static final String MIGRATING_REPOSITORY = PREFIX + "migratingRepository";
    
    /**
     * Set during repository migration while repository tables are being added to an existing schema.
     */
    public static final String ADDING_REPOSITORY_TABLES = PREFIX + "addingRepositoryTables";
    
    /**
     * Internal only setting. If true, the server won't start if database
     * schema version mismatches are detected.
     */
    public static final String DO_NOT_START_SERVER_ON_VERSION_MISMATCH_ERRORS = PREFIX + "dontStartServerOnVersionMismatchErrors";
    
    /**
     * Export start time used during migration.
     */
    public static final String EXPORT_START_TIME = PREFIX + "migration.exportStartTime";
    
    /**
     * Overlap interval used during migration.
     */
    public static final String OVERLAP_INTERVAL = PREFIX + "migration.overlapInterval";
    
    /**
     * Internal only setting to make adoptions during migration tolerant of errors.
     */
    public static final String TOLERANT_MODE_PROPERTY = PREFIX + "adoptions.tolerantMode";
    
    /**
     * Controls optimization of commit and rollback operations.
     */
    public static final String OPTIMIZE_TX_OPS = PREFIX + "optimize.commitRollbacks";
    
    /**
     * Controls "defensive copying" of items fetched from caches.
     */
    public static final String MAKE_COPIES_OF_CACHE_ITEMS = PREFIX + "performance.copyItemOnCacheFetch";
    
    /**
     * Whether the host request header is processed manually rather than by the servlet container.
     */
    public static final String MANUALLY_PROCESS_HOST_HEADER = PREFIX + "manuallyProcessHostHeader";
    
    /**
     * Whether items in the in-memory map are serialized.
     */
    public static final String USE_SERIALIZED_IN_MEMORY_MAP  = PREFIX + "useSerializedInMemoryMap";

    /** Whether the repository should skip the check of the schema "repoLockId". */
    public static final String DB_SCHEMA_LOCK_SKIP = PREFIX + "db.repoLockId.skipCheck";
    
    /**
     * Whether the JTS state is valid.
     */
    public static final String VALID_JTS_STATE = PREFIX + "valid.jts.state";

}
