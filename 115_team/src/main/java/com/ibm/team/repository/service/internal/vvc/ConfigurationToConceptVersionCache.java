package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Keeps the concept-to-version cache of each configuration (by the configuration's id) for the VVC
 * cache manager, which makes a configuration's cache when it is first asked for.
 */
public class ConfigurationToConceptVersionCache extends AbstractConfigurationHelperCache<String, ConceptToVersionCache, VVCCacheManager> {

    private static final String CACHE_NAME = "ConfigurationToConceptVersionCache"; //$NON-NLS-1$

    public ConfigurationToConceptVersionCache(VVCCacheManager cacheManager, String summaryGroupName) {
        // This uses the same size setting as the configuration cache, one entry per configuration
        // id.
        super(cacheManager.getCounterService(), cacheManager, true, noOfConfigsToCache.intValue(), false, summaryGroupName);
    }

    @Override
    protected ConceptToVersionCache computeValueForKey(String configurationId, VVCCacheManager cacheManager) throws TeamRepositoryException {
        // Called when the configuration has no cache here; the manager builds it, and it is then
        // kept as the value for that id.
        return cacheManager.createConceptToVersionCache(configurationId);
    }

    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }
}
