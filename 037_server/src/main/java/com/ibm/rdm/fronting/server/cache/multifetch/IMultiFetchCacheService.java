package com.ibm.rdm.fronting.server.cache.multifetch;

import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.team.jfs.app.cache.ICache;

/**
 * This cache service provides an API for operating with MutliFetch entries, where the cache entry can have different elements
 * depending on which properties and attributes were asked in which pages.
 */
public interface IMultiFetchCacheService extends IAggregateCacheService {

	/**
	 * Returns content for a cached URL; this implementation always returns null.
	 */
	public Object getResourceContent(ICacheType cacheType, String url, IInternalHttpServiceExecutionContext context);
	
	public void setCacheAffinity(String cacheId, ICache.CacheAffinity cacheAffinity);

	/**
	 * Returns the cached entry only if every element of checkEntry still matches the cached one,
	 * otherwise null.
	 */
	public IAggregateCacheEntry getCacheEntry(ICacheType cacheType,
			IAggregateCacheEntry checkEntry,
			IInternalHttpServiceExecutionContext context);
	

}
