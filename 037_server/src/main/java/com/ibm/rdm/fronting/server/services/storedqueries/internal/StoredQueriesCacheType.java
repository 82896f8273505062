/*
 * Names a simple cache type whose key is the LICENSE_KEY string and offers one shared INSTANCE;
 * getTypeKey returns that key.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal;

import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;

public class StoredQueriesCacheType extends SimpleCacheType {

	public static String LICENSE_KEY = "RDM_STORED_QUERY_LIST";
	
	public static StoredQueriesCacheType INSTANCE = new StoredQueriesCacheType();
	
	@Override
	public String getTypeKey() {
		return LICENSE_KEY;
	}
}
