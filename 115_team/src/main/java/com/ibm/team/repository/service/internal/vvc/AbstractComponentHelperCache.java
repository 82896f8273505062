package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.service.internal.counters.ICounterService;

/**
 * Helper class that maintains cached resources for a given repository.
 */
public abstract class AbstractComponentHelperCache<K,V,S> extends AbstractHelperCache<K,V,S> {

    protected static final String NUM_OF_COMPONENTS_TO_CACHE = "com.ibm.team.repository.service.internal.vvc.noOfComponentsToCache";
    
    /**
     * Holds the cache size, at least 50.
     */
    protected static Integer noOfComponentsToCache; // default if not set via the System property: MIN=50  
    
    // read the cache size from the System property, enforcing the minimum
    static {
        // Read once, when the class is loaded; later changes to the property have no effect.
        final String noOfComponentsToCacheStr = System.getProperty(NUM_OF_COMPONENTS_TO_CACHE, "50");
        // A value that is not a number throws NumberFormatException during class initialisation
        // and makes the class unusable.
        final int inputNoOfComponentsToCache = Integer.valueOf(noOfComponentsToCacheStr);
        
        // Values under 50, including zero and negatives, are raised to 50.
        noOfComponentsToCache = (inputNoOfComponentsToCache >= 50) ? inputNoOfComponentsToCache : 50;
        
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("AbstractComponentHelperCache/" + NUM_OF_COMPONENTS_TO_CACHE + " = " + noOfComponentsToCache);
        }
    }
    
    public AbstractComponentHelperCache(ICounterService counterService, S service, boolean useLRU, int lruMaxLimit, boolean enableMemoryOpt, String summaryGroupName) {
        super(counterService, service, useLRU, lruMaxLimit, enableMemoryOpt, summaryGroupName);
    }
}
