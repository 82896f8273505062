package com.ibm.team.repository.service.internal.vvc;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.counters.ICounterService;

/**
 * A concept-to-configuration version cache for one scoped query: filled at once with the versions
 * of all the concepts of the query's hits, then asked for each hit.
 */
public class ConceptToConfigurationVersionCacheForBulk extends ConceptToConfigurationVersionCache {

    private static final String CACHE_NAME = "ConceptToConfigurationVersionCacheForBulk"; //$NON-NLS-1$

    public ConceptToConfigurationVersionCacheForBulk(ConfigurationCache configurationCache, ICounterService counterService,
            IServerQueryService queryService, IComponentMetadataProviderManagerService providerManagerService, String summaryGroupName) {
        super(configurationCache, counterService, queryService, providerManagerService, summaryGroupName);
    }

    /**
     * Reads the versions of the concepts, a batch of concepts per query.
     */
    public void bulkLoadCache(List<String> concepts, IServerQueryService queryService) throws TeamRepositoryException {
        // Filling the cache before the hits are asked for replaces a query per hit with a query
        // per batch of concepts.
        loadConcepts(concepts, queryService);
    }

    /**
     * This name differs from that of the cache it extends, so anything keyed by cache name keeps
     * the two apart.
     */
    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }
}
