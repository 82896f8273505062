/*
 * Contract for a cache service: fetch content by cache type and URL, store or refresh an entry
 * under its type, and set a region's affinity.
 */
package com.ibm.rdm.fronting.server.cache;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.team.jfs.app.cache.ICache;

public interface ICacheWrapperService {

	public abstract Object getResourceContent(ICacheType type, String url, IInternalHttpServiceExecutionContext context) throws Exception ;
	
	public abstract void updateResourceContent(ICacheType type, ICacheEntry rootCacheEntry);
	
	public void setCacheAffinity(String region, ICache.CacheAffinity cacheAffinity);

}
