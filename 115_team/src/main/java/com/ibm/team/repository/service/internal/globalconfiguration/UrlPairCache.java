/*
 * Caches complete UriPair items keyed by their handles, fetching from the repository item service
 * on a miss. Its capacity comes from the same system property as GlobalConfigurationCache, with
 * the same 10000 floor, but each class reads that property on its own. The owning service evicts
 * entries as pairs are deleted.
 */
package com.ibm.team.repository.service.internal.globalconfiguration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPair;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPairHandle;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.UriPair;
import com.ibm.team.repository.service.internal.vvc.AbstractHelperCache;

public class UrlPairCache extends AbstractHelperCache<IUriPairHandle, IUriPair, IRepositoryItemService> {

    private static final String NUM_OF_CONFIGS_TO_CACHE = "com.ibm.team.repository.service.internal.globalconfiguration.noOfConfigsToCache";
    private static Integer noOfConfigsToCache;
    private static final String CACHE_NAME = "URLPairsCache"; //$NON-NLS-1$
    
    static {
        // A non-numeric value makes class initialization fail. For example, 2000 becomes 10000 and
        // 50000 stays 50000.
        int configValue = Integer.valueOf(System.getProperty(
                NUM_OF_CONFIGS_TO_CACHE, "10000")); //$NON-NLS-1$
        if (configValue < 10000)
            noOfConfigsToCache = 10000;
        else
            noOfConfigsToCache = configValue;
    }
    
    protected UrlPairCache(ICounterService counterService, IRepositoryItemService itemService) {
        super(counterService, itemService, true, noOfConfigsToCache, false, "Global configuration cache Statistics");
    }

    @Override
    protected IUriPair computeValueForKey(IUriPairHandle key, IRepositoryItemService service) throws TeamRepositoryException {
        // A complete fetch makes the URIs and the child handles available to the tree walks
        // without further fetches.
        return (UriPair) service.fetchItem(key, IRepositoryItemService.COMPLETE);
    }

    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }

}
