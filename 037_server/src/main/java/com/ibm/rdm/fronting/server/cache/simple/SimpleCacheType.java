/*
 * Supplies the key that groups simple entries in the shared cache, plus a singleton INSTANCE. Its
 * expiry check always returns false, so entries leave the cache only when removed or when the
 * expiration date set at write time passes.
 */
package com.ibm.rdm.fronting.server.cache.simple;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class SimpleCacheType implements ICacheType {

    public static final String SIMPLE_CACHE_KEY = "RDM_SIMPLE_CACHE";
    public static final SimpleCacheType INSTANCE = new SimpleCacheType();

    public String getTypeKey() {
        return SIMPLE_CACHE_KEY;
    }

    public boolean hasExpired(ICacheEntry entry, IInternalHttpServiceExecutionContext context) {
    	/* By default entries never expire */
    	return false;
    }
	
}
