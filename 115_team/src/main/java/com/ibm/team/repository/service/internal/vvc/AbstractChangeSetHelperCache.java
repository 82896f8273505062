package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.service.internal.counters.ICounterService;

/**
 * Helper class that maintains cached resources for a given repository.
 */
public abstract class AbstractChangeSetHelperCache<K,V,S> extends AbstractHelperCache<K,V,S> {

    protected static final String NUM_OF_CHANGESETS_TO_CACHE = "com.ibm.team.repository.service.internal.vvc.noOfChangeSetsToCache";
    
    /**
     * Holds the cache size, at least 50.
     */
    protected static Integer noOfChangeSetsToCache; // default if not set via the System property: MIN=50
    
    // read the cache size from the System property, enforcing the minimum
    static {
        // Read once, when the class is loaded; later changes to the property have no effect.
        final String noOfChangeSetsToCacheStr = System.getProperty(NUM_OF_CHANGESETS_TO_CACHE, "50");
        // A value that is not a number throws NumberFormatException during class initialisation
        // and makes the class unusable.
        final int inputNoOfChangeSetsToCache = Integer.valueOf(noOfChangeSetsToCacheStr);
        
        // Values under 50, including zero and negatives, are raised to 50.
        noOfChangeSetsToCache = (inputNoOfChangeSetsToCache >= 50) ? inputNoOfChangeSetsToCache : 50;
        
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("AbstractComponentHelperCache/" + NUM_OF_CHANGESETS_TO_CACHE + " = " + noOfChangeSetsToCache);
        }
    }
    
    
    public AbstractChangeSetHelperCache(ICounterService counterService, S service, boolean useLRU, int lruMaxLimit, boolean enableMemoryOpt, String summaryGroupName) {
        super(counterService, service, useLRU, lruMaxLimit, enableMemoryOpt, summaryGroupName);
    }
}
