package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.service.internal.counters.ICounterService;

/**
 * Keeps the statistics of a family of caches under one cache name, for caches that do not count
 * for themselves (one cache per configuration, all counted together).
 */
public class CacheCounterHandler extends AbstractCacheCounters {

    private final String cacheName;

    /**
     * The cache name is shared by the whole family; a null name stops every counter of the family
     * from being published.
     */
    public CacheCounterHandler(ICounterService counterService, String summaryGroupName, String cacheName) {
        super(counterService, summaryGroupName);
        this.cacheName = cacheName;
    }

    @Override
    public String getCacheName() {
        return cacheName;
    }
}
