package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.repository.service.internal.counters.ICounterService;

/**
 * Helper class that maintains cached resources for a given repository.
 */
public abstract class AbstractConfigurationHelperCache<K,V,S> extends AbstractHelperCache<K,V,S> {

    protected static final String NUM_OF_CONFIGS_TO_CACHE = "com.ibm.team.repository.service.internal.vvc.noOfConfigsToCache";
    protected static final String NUM_OF_VERSIONS_TO_CACHE_IN_A_CONFIG = "com.ibm.team.repository.service.internal.vvc.noOfVersionsToCacheInEachConfig";
    
    protected static Integer noOfConfigsToCache; // default if not set via the configuration property: MIN=50
    protected static Integer noOfVersionsToCacheInAConfig; // default if not set via the configuration property: MIN=1000
    protected static final String NUM_OF_CONFIGS_TO_PRELOAD = "com.ibm.team.repository.service.internal.vvc.noOfConfigsToPreload";

    /**
     * How many configurations (the newest) the caches are filled with at start-up: the configured
     * value, by default the number of configurations cached.
     */
    public static Integer noOfConfigsToPreload;

    /**
     * The configuration properties service must be available when the class is loaded, because the
     * static block calls this.
     */
    private static String getProperty(String propName, String defaultValue) {
        String propValue = ConfigUtil.getConfigurationPropertiesService().getString(propName);
        return (propValue != null) ? propValue : defaultValue; 
    }
    
    
    // read the cache sizes from the configuration properties, enforcing the minimums
    static {
        // Both values are read once, at class load; a value that is not a number throws
        // NumberFormatException and makes the class unusable.
        final String noOfConfigsToCacheStr = getProperty(NUM_OF_CONFIGS_TO_CACHE, "50");
        final int inputNoOfConfigsToCache = Integer.valueOf(noOfConfigsToCacheStr);
        
        
        final String noOfVersionsToCacheInAConfigStr = getProperty(NUM_OF_VERSIONS_TO_CACHE_IN_A_CONFIG, "1000");
        final int inputNoOfVersionsToCacheInAConfig = Integer.valueOf(noOfVersionsToCacheInAConfigStr);
        
        // Values under 50 are raised to 50, so setting 10 still caches 50 configurations.
        noOfConfigsToCache = (inputNoOfConfigsToCache >= 50) ? inputNoOfConfigsToCache : 50;
        // Values under 1000 are raised to 1000, so setting 500 still caches 1000 versions per
        // configuration.
        noOfVersionsToCacheInAConfig = (inputNoOfVersionsToCacheInAConfig >= 1000) ? inputNoOfVersionsToCacheInAConfig : 1000;
        noOfConfigsToPreload = Integer.valueOf(getProperty(NUM_OF_CONFIGS_TO_PRELOAD, String.valueOf(noOfConfigsToCache)));
        
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("AbstractConfigurationHelperCache/" + NUM_OF_CONFIGS_TO_CACHE + " = " + noOfConfigsToCache);
            LOGGER.info("AbstractConfigurationHelperCache/" + NUM_OF_VERSIONS_TO_CACHE_IN_A_CONFIG + " = " + noOfVersionsToCacheInAConfig);
        }
    }
    
    
    public AbstractConfigurationHelperCache(ICounterService counterService, S service, boolean useLRU, int lruMaxLimit,  boolean enableMemoryOpt, String summaryGroupName) {
        super(counterService, service, useLRU, lruMaxLimit, enableMemoryOpt, summaryGroupName);
    }
}
