/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the host's shared cache,
 * split in regions. Each region is kept in this process (LOCAL_ONLY) or in the distributed cache
 * (REMOTE_ONLY).
 */
package com.ibm.team.jfs.app.cache;

import java.util.Date;
import java.util.concurrent.TimeoutException;

public interface ICache {

	enum CacheAffinity {
		LOCAL_ONLY, REMOTE_ONLY
	}

	/** The value under the key, or null when there is none or it has expired. */
	Object get(String region, String key) throws TimeoutException;

	/** Removes the value under the key; returns it, or null when there was none. */
	Object remove(String region, String key) throws TimeoutException;

	/** Stores the value under the key until the expiration (null: the cache's default lifetime). */
	void setWithExpiration(String region, String key, Object value, Date expiration) throws TimeoutException;

	/** Replaces the value under the key, if there is one, until the expiration. */
	void updateWithExpiration(String region, String key, Object value, Date expiration) throws TimeoutException;

	void setCacheAffinity(String region, CacheAffinity cacheAffinity);
}
