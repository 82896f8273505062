package com.ibm.rdm.fronting.server.cache.aggregate;

import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.ICacheWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * A specialized ICacheWrapperService which knows how to create and consume
 * specific aggregate cache entries.
 *
 */
public interface IAggregateCacheService extends ICacheWrapperService {

	/**
	 * Retrieve the cache entry associated with the cache type and aggregate key
	 */
	public IAggregateCacheEntry getCacheEntry(ICacheType type, String aggregateKey, IInternalHttpServiceExecutionContext serviceContext);
}
