/*
 * Holds one EntryCache per key string, capacity read from the system property
 * rrc.fetchproperties.cache.map.size (default 10). Caches are stored as given, and a non-null
 * cache never counts as expired.
 */
package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.repository.client.cache.AbstractCache;

public class EntryCacheMap extends AbstractCache<String, EntryCache, EntryCache> 
{	
	/**
	 * A non-numeric property value makes parseInt throw when the class is initialized.
	 */
	private static int MAX_CACHE_MAP_SIZE = Integer.parseInt(System.getProperty("rrc.fetchproperties.cache.map.size", "10")); //$NON-NLS-1$ //$NON-NLS-2$

	
	public EntryCacheMap() {
		super(MAX_CACHE_MAP_SIZE);
	}

	@Override
	protected EntryCache createEntry(EntryCache value) {
		return value;
	}

	@Override
	protected EntryCache getValue(EntryCache entry) {
		return entry;
	}
	
	@Override
	protected boolean isExpired(EntryCache entry) {
		if (entry == null)
			return true;
		return false;
	}
	
}
