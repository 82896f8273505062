/*
 * Simple cache type whose key is "RDM_User", used through the shared static INSTANCE rather than
 * new objects.
 */
package com.ibm.rdm.fronting.server.cache.member;

import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;

public class UserCacheType extends SimpleCacheType {
	
	public static String LICENSE_KEY = "RDM_User";
	public static UserCacheType INSTANCE = new UserCacheType();
	
	@Override
	public String getTypeKey() {	
		return LICENSE_KEY;
	}

}
