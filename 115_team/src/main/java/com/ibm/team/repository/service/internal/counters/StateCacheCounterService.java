package com.ibm.team.repository.service.internal.counters;

/**
 * The counter service of the repository's caches, over {@link CounterManager#CACHE_INSTANCE}.
 */
public class StateCacheCounterService extends CounterService implements IStateCacheCounterService {

    /**
     * Every CounterService method goes through getManager, so the cache counters stay in their own
     * manager.
     */
    @Override
    protected CounterManager getManager() {
        return CounterManager.CACHE_INSTANCE;
    }
}
