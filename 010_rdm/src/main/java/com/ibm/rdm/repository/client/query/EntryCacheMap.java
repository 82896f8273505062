/*
 * Bounded cache of EntryCache objects keyed by string; each value is stored as its own cache
 * entry, and an entry counts as expired only when it is null.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.repository.client.cache.AbstractCache;

public class EntryCacheMap extends AbstractCache<String, EntryCache, EntryCache> {
	
	/**
	 * The capacity is read once, at class load, and defaults to 10.
	 */
	private static int MAX_CACHE_MAP_SIZE = Integer.parseInt(System.getProperty("rrc.fetchproperties.cache.map.size","10"));
	
	public EntryCacheMap() {
		super(MAX_CACHE_MAP_SIZE);
	}
	
	@Override
	protected EntryCache createEntry(EntryCache value) {
		return value;
	}

	@Override
	protected EntryCache getValue(EntryCache cacheEntry) {
		return cacheEntry;
	}

	@Override
	protected boolean isExpired(EntryCache cacheEntry) {
		if(cacheEntry == null)
			return true;
		return false;
	}

}
