/*
 * Groups type-cache entries under their own key. The expiry check always returns false, so entries
 * leave only when removed or when the expiration set at write time passes.
 */
package com.ibm.rdm.fronting.server.cache.type;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class TypeCacheType implements ICacheType {

    public static final String TYPE_CACHE_KEY = "RDM_TYPE_CACHE";

    public String getTypeKey()
    {
        return TYPE_CACHE_KEY;
    }

    public boolean hasExpired(ICacheEntry entry, IInternalHttpServiceExecutionContext context) throws Exception
    {
    	return false;
    }
	
}
