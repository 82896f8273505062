/*
 * Simple cache type whose key is "RDM_MEMBER", used through the shared static INSTANCE rather than
 * new objects.
 */
package com.ibm.rdm.fronting.server.cache.member;

import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;

public class MemberCacheType extends SimpleCacheType {
	
	public static String LICENSE_KEY = "RDM_MEMBER";
	public static MemberCacheType INSTANCE = new MemberCacheType();
	
	@Override
	public String getTypeKey() {
		return LICENSE_KEY;
	}
}
