/*
 * Keeps query results in a distributed map, paired with a distributed list of their keys in use
 * order that is capped at a capacity; adding a key to a full list drops the oldest key and removes
 * and returns its result. The list is changed optimistically: each update copies the current list,
 * edits the copy and retries compareAndSet until no other writer got in first. A capacity of zero
 * disables caching and a negative one falls back to 50 entries.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.util.SerializeableSerializer;

public class LRUCache<K> {
	
	private static final int DEFAULT_CACHE_SIZE = 50;

	private final IDistributedOperationService.IDistributedMap<K, CachedQueryResult> cache;

	private final int lruCapacity;

	/**
	 * Keys in use order, least recent at index 0 and most recent at the end.
	 */
	private final IDistributedOperationService.IDistributedValue<ArrayListWithIdentity<K>> lru;
	
	/**
	 * A negative capacity becomes 50, and zero leaves all three fields unset, which
	 * isCacheDisabled detects. Prefix q names the map q.cache and the list q.lru, and
	 * compareAndSet(null, ...) seeds an empty list only when none exists yet, so instances with
	 * the same prefix share one list.
	 */
	public LRUCache(int requestedCapacity, IDistributedOperationService distService,  String mapNamePrefix, IDistributedMap.Serializer<K,String> s)throws TeamRepositoryException {

		int configuredCapacity = requestedCapacity;
		if (configuredCapacity < 0) {
			configuredCapacity = DEFAULT_CACHE_SIZE;
		}
		if (configuredCapacity == 0) {
			this.cache = null;
			this.lru = null;
			this.lruCapacity = 0;
		} else {
			ClassLoader classLoader = getClass().getClassLoader();
			IDistributedOperationService.IDistributedMap<K, CachedQueryResult> cache0 = distService.getMap(mapNamePrefix + ".cache", s, new SerializeableSerializer<CachedQueryResult>(classLoader));
			this.cache = cache0;
			this.lruCapacity = configuredCapacity;
			IDistributedOperationService.IDistributedValue<ArrayListWithIdentity<K>> lru0 = distService.getValueHolder(mapNamePrefix + ".lru", new SerializeableSerializer<ArrayListWithIdentity<K>>(classLoader));
			lru0.compareAndSet(null, new ArrayListWithIdentity<K>(lruCapacity));
			this.lru = lru0;
		}
	
	}

	/**
	 * Checks only the map and does not move the key in the use order.
	 */
	public boolean isResultCached(K cacheKey) throws TeamRepositoryException {
		if (this.isCacheDisabled()) {
			return false;
		}
		CachedQueryResult result = cache.get(cacheKey);
		if (result == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * A result is returned only if touchEntry found the key in the use list and moved it to the
	 * end; otherwise null comes back even if the map still holds the key.
	 */
	public CachedQueryResult getResultsFromCache(K cacheKey) throws TeamRepositoryException {
		// Are we doing this?
		if (this.isCacheDisabled()) {
			return null;
		}

		// Exists?
		boolean updated = touchEntry(cacheKey);
		if (updated) {
			// Yes, the entry has been moved to the most recent end of the LRU list.
			// Return it.
			return cache.get(cacheKey);
		}
		return null;
	}
	
	/**
	 * Moves the key to the end of a copy and retries when another writer changed the list first;
	 * [a, b, c] touched with a becomes [b, c, a]. Returns false without writing when the key is
	 * absent.
	 */
	private boolean touchEntry(K key) throws TeamRepositoryException {
		while (true) {
			ArrayListWithIdentity<K> oldLRU = lru.get();
			ArrayListWithIdentity<K> newLRU = new ArrayListWithIdentity<K>(oldLRU);
			boolean entryPresent = newLRU.remove(key);
			if (!entryPresent) {
				return false;
			}
			newLRU.add(key);
			if (lru.compareAndSet(oldLRU, newLRU)) {
				// Success
				break;
			}
		}
		return true;
	}

	/**
	 * When the list already holds lruCapacity keys, the oldest at index 0 is dropped and returned:
	 * with capacity 2, [a, b] plus c gives [b, c] and returns a.
	 */
	private K addLRUEntry(K newKey) throws TeamRepositoryException {
		K removedEntry;
		while (true) {
			removedEntry = null;
			ArrayListWithIdentity<K> oldLRU = lru.get();
			ArrayListWithIdentity<K> newLRU = new ArrayListWithIdentity<K>(oldLRU);
			if (oldLRU.size() == lruCapacity) {
				removedEntry = newLRU.remove(0);
			}
			newLRU.add(newKey);
			if (lru.compareAndSet(oldLRU, newLRU)) {
				// Success
				break;
			}
		}
		return removedEntry;
	}

	public CachedQueryResult cacheResult(K cacheKey, CachedQueryResult data) throws TeamRepositoryException {
		// Are we doing this?
		if (this.isCacheDisabled()) {
			return null;
		}

		// Exists?
		CachedQueryResult result = cache.get(cacheKey);
		// An existing key's value is replaced only if it still equals the value just read; its
		// place in the use order stays unchanged.
		if (result != null) {
			// Yes, replace the content
			cache.replace(cacheKey, result, data);
			return null;
		}

		// content not found in cache. Create it.
		cache.putIfAbsent(cacheKey, data);
		// If adding the key evicts the oldest one, that key's result is removed from the map and
		// returned to the caller.
		K removedkey = addLRUEntry(cacheKey);
		if (removedkey != null) {
			return cache.remove(removedkey);
		} else {
			return null;
		}

	}

	public boolean isCacheDisabled() {
		if (this.lruCapacity == 0) {
			return true;
		} else {
			return false;
		}
	}

}
