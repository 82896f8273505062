/*
 * Implements the cache provider interface without storing anything: every read and removal returns
 * null, size and the default timeout return zero, and every write, update and purge returns
 * without effect.
 */
package com.ibm.rdm.fronting.server.cache;

import com.ibm.team.jfs.app.cache.ICacheProvider;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

public class DiskCacheProvider implements ICacheProvider {

	public Object get(String key) throws TimeoutException {
		return null;
	}

	public byte[] getBytes(String key) throws TimeoutException {
		return null;
	}

	public long getDefaultTimeoutMillis() {
		return 0;
	}

	public void purgeAllItems() {
	}

	public void purgeExpiredItems() {
	}

	public Object remove(String key) throws TimeoutException {
		return null;
	}

	public byte[] removeBytes(String key) throws TimeoutException {
		return null;
	}

	public void set(String key, Object item, Date expiration) throws TimeoutException {
	}

	public void setBytes(String key, byte[] item, Date expiration) throws TimeoutException {
	}

	/**
	 * Reports zero because nothing is ever held.
	 */
	public int size() {
		return 0;
	}

	public void update(String key, Object item, Date expiration) throws TimeoutException {
	}

	public void updateBytes(String key, byte[] item, Date expiration) throws TimeoutException {
	}

}
