package com.ibm.team.repository.service.internal.counters;

/**
 * The counters of the repository's caches, kept apart from the other counters.
 */
public interface IStateCacheCounterService extends ICounterService {
}
