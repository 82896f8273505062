/*
 * Cache type for multi-fetch baseline entries keyed by "MULTI_FETCH_BASELINE_CACHE"; this check
 * never reports an entry as expired, and MultiFetchCacheService gives it the same configured
 * affinity as the multi-fetch cache.
 */
package com.ibm.rdm.fronting.server.cache.multifetch;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class MultiFetchBaselineCacheType implements ICacheType {
    private static String MULTI_FETCH_BASELINE_CACHE = "MULTI_FETCH_BASELINE_CACHE";
    
    public static MultiFetchBaselineCacheType INSTANCE = new MultiFetchBaselineCacheType();
    
	@Override
	public String getTypeKey() {
		return MULTI_FETCH_BASELINE_CACHE;
	}

	@Override
	public boolean hasExpired(ICacheEntry entry, IInternalHttpServiceExecutionContext context) throws Exception {
		return false;
	}


}
