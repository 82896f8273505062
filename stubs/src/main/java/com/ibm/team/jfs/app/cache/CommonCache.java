/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the shared cache over a
 * local provider and, optionally, a distributed one. A region with REMOTE_ONLY affinity is kept in
 * the distributed provider when there is one; every other region, in the local provider (until
 * one is set, a store of 10000 items kept two minutes each). Keys are stored as "region:key".
 */
package com.ibm.team.jfs.app.cache;

import com.ibm.team.jfs.app.cache.provider.local.LocalMemcacheProvider;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

public class CommonCache implements ICache {

	private volatile ICacheProvider localCacheProvider = new LocalMemcacheProvider(10000, 120000);
	private volatile ICacheProvider distributedCacheProvider;
	private final Map<String, CacheAffinity> affinities = new ConcurrentHashMap<String, CacheAffinity>();

	public void setLocalCacheProvider(ICacheProvider provider) {
		this.localCacheProvider = provider;
	}

	public void setDistributedCacheProvider(ICacheProvider provider) {
		this.distributedCacheProvider = provider;
	}

	public void setCacheAffinity(String region, CacheAffinity cacheAffinity) {
		if (cacheAffinity == null) {
			affinities.remove(region);
		} else {
			affinities.put(region, cacheAffinity);
		}
	}

	private ICacheProvider provider(String region) {
		ICacheProvider remote = distributedCacheProvider;
		if (remote != null && affinities.get(region) == CacheAffinity.REMOTE_ONLY) {
			return remote;
		}
		return localCacheProvider;
	}

	private static java.sql.Date sqlDate(Date date) {
		if (date == null || date instanceof java.sql.Date) {
			return (java.sql.Date) date;
		}
		return new java.sql.Date(date.getTime());
	}

	private static String key(String region, String key) {
		return region + ":" + key;
	}

	public Object get(String region, String key) throws TimeoutException {
		return provider(region).get(key(region, key));
	}

	public Object remove(String region, String key) throws TimeoutException {
		return provider(region).remove(key(region, key));
	}

	public void setWithExpiration(String region, String key, Object value, Date expiration) throws TimeoutException {
		provider(region).set(key(region, key), value, sqlDate(expiration));
	}

	public void updateWithExpiration(String region, String key, Object value, Date expiration) throws TimeoutException {
		provider(region).update(key(region, key), value, sqlDate(expiration));
	}
}
