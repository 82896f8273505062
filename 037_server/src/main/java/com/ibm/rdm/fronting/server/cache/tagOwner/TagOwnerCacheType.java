/*
 * Reuses the simple type's never-expiring behaviour but groups its entries under a separate key in
 * the shared cache.
 */
package com.ibm.rdm.fronting.server.cache.tagOwner;

import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;

public class TagOwnerCacheType extends SimpleCacheType {

    public static String TAG_OWNER_KEY = "RDM_TAG_OWNER_CACHE";
    public static TagOwnerCacheType INSTANCE = new TagOwnerCacheType();

	@Override
	public String getTypeKey() {
		return TAG_OWNER_KEY;
	}
	
}
