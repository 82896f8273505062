/*
 * Looks up multi-fetch aggregate entries in the shared cache, keyed by the hash of the primary
 * URL, and decides whether a cached entry still matches a freshly built check entry. The cache is
 * obtained lazily; on that first access the configured affinity, if there is one, is applied to
 * both the multi-fetch and baseline cache types. The check-entry lookup compares element URLs and
 * equality, returns the cached entry only when every checked element matches, and records a hit,
 * miss or expiry in the request's cache counters.
 */
package com.ibm.rdm.fronting.server.cache.multifetch;

import com.ibm.rdm.fronting.server.cache.CacheCounterUtil;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheService;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.cache.ICache;

import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.LogFactory;

/**
 * This cache service provides an API for operating with MutliFetch entries, where the cache entry can have different
 * elements depending on which properties and attributes were asked in which pages.
 * 
 */
public class MultiFetchCacheService extends AggregateCacheService implements IMultiFetchCacheService {

    public MultiFetchCacheService(IInternalServiceProvider serviceProvider)
    {
	super(serviceProvider);
	logger = LogFactory.getLog(MultiFetchCacheService.class);
    }

    @Override
    protected ICache getCache()
    {
	if (cache == null) {
	    // Assigned before setCacheAffinity below, which calls back into getCache; with cache still
	    // null that call would recurse without end.
	    cache = ((RRSActivator) serviceProvider).getCacheService();
	    ICache.CacheAffinity cacheAffinity = Config.getInstance().getRDMCacheAffinity();
	    // Without a configured affinity both types keep the cache's default.
	    if (cacheAffinity != null) {
	    	setCacheAffinity(MultiFetchCacheType.INSTANCE.getTypeKey(), cacheAffinity);
	    	// Default to the same settings for the baseline cache
	    	setCacheAffinity(MultiFetchBaselineCacheType.INSTANCE.getTypeKey(), cacheAffinity);
	    }
	}
	return cache;
    }

    /**
     * Get a Multifetch cache entry for a particular primary URL.
     */
    @Override
    public IAggregateCacheEntry getCacheEntry(ICacheType cacheType, String url, IInternalHttpServiceExecutionContext context)
    {
	IAggregateCacheEntry entry = null;
	// Keys are the hash of the URL, so a stored entry is found only if it was stored under the
	// same hash.
	String entryURL = AggregateCacheEntry.hash(url);
	try {
	    // A timeout is printed and returns null, the same as a miss; no counter is updated by this
	    // overload.
	    entry = (IAggregateCacheEntry) getCache().get(cacheType.getTypeKey(), entryURL);
	} catch (TimeoutException e) {
	    e.printStackTrace();
	}

	return entry;
    }

    @Override
    public Object getResourceContent(ICacheType cacheType, String url, IInternalHttpServiceExecutionContext context)
    {
	return null;
    }

    @Override
    public void setCacheAffinity(String cacheId, ICache.CacheAffinity cacheAffinity)
    {
	getCache().setCacheAffinity(cacheId, cacheAffinity);
    }

	@Override
	public IAggregateCacheEntry getCacheEntry(ICacheType cacheType,
			IAggregateCacheEntry checkEntry,
			IInternalHttpServiceExecutionContext context) {
        IAggregateCacheEntry entry = null;
        boolean expired = false;

            entry = getCacheEntry(cacheType, checkEntry.getUrl(), context);
            if (entry != null)
            {
                // Verify the fragement urls all match checking the etag for each
                int validCount = 0;
				// A check entry with more elements than the cached one can't be fully matched, so
				// validCount stays 0 and the entry is rejected below.
				if (checkEntry.getAggregateElements().size() <= entry
						.getAggregateElements().size()) {
                	for( IAggregateCacheEntry.AggregateElement checkAggregateElement : checkEntry.getAggregateElements() ) {
                		for( IAggregateCacheEntry.AggregateElement cachedAggregateElement : entry.getAggregateElements() ) {
                			// For each checked element, cached elements with the same URL are
                			// compared; an unequal one stops the scan for that element without
                			// counting it.
                			if( checkAggregateElement.getUrl().equals(cachedAggregateElement.getUrl()) ) {
                				if( checkAggregateElement.equals(cachedAggregateElement) ) {
                					validCount++;                					
                				} else {
            						break;
            					}
                			}
                		}
                	}
                }

                // Example: check elements A and B against cached A, B and C where B differs gives
                // validCount 1, not 2, so the entry is dropped and counted as expired.
                if( validCount != checkEntry.getAggregateElements().size() ){
                	String mfEntryURL = AggregateCacheEntry.hash(checkEntry.getUrl());

                	entry = null;
                    expired = true;
                }
            }
        

        // A plain miss records hit false and expired false; a rejected entry records a miss with
        // expired true.
        CacheCounterUtil.updateCacheCounter(context, cacheType.getTypeKey(), entry != null, expired);

		return entry;
	}

}
