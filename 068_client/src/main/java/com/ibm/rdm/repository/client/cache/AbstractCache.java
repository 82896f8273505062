package com.ibm.rdm.repository.client.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches data for a certain amount of time
 *
 */
public abstract class AbstractCache<KeyType, ValueEntryType,  ValueType> {
	
	public interface ValueCondition {
		boolean acceptValue(Object value);
	}
	
	public interface KeyCondition {
		boolean acceptKey(Object key);
	}	
	
	/**
	 * Maximum data size
	 */
	private int maxSize;
	/**
	 * Access order is on (third constructor argument true), so every get() moves its key to the
	 * tail; iteration therefore runs from least to most recently read.
	 */
	private LinkedHashMap<KeyType, ValueEntryType> cacheMap;
	private Object lock = new Object();
	
	private final int mapSize = 673;
	
	/**
	 * C'tor
	 * @param maxSize  maximum number of entries stored in the cache
	 */
	protected AbstractCache(int maxSize) {
		this.maxSize = maxSize;
		// The initial capacity is fixed and independent of maxSize; the map grows past it as
		// usual.
		this.cacheMap = new LinkedHashMap<KeyType, ValueEntryType>(mapSize, 0.75f, true);
	}

	/**
	 *
	 * @param key
	 * @return the cache entry or null if no entry can be found or it is already expired
	 */
	public ValueType get(KeyType key) {
		ValueEntryType cacheEntry = null;
		
		synchronized (lock) {
			
			// This read counts as an access and refreshes the entry's position even if it is about
			// to be dropped as expired.
			cacheEntry = cacheMap.get(key);
			
			// check if it is too old
			if (cacheEntry != null) {
				// Expired entries are removed under the lock, so a concurrent get() cannot return
				// them; the hit and miss callbacks run after the lock is released.
				if (isExpired(cacheEntry)) {
					invalidateEntry(key);
					expiredEntryRemoved(key);
					cacheEntry = null;
				}
			}
		}
		
		if (cacheEntry != null) {
			cacheHit(key);
			return getValue(cacheEntry);
		}
		
		cacheMissed(key);
		return null;
	}
	
	/**
	 * Returns the raw stored entry with no expiry check and no hit or miss callback.
	 */
	protected ValueEntryType primGet(KeyType key) {
		synchronized (lock) {
			return cacheMap.get(key);
		}
	}
	
	/**
	 * Returns the live view without taking the lock; callers iterating it must not race with
	 * writers.
	 */
	public Set<KeyType> keySet() {
		return cacheMap.keySet();
	}
	
	public Collection<ValueEntryType> values() {
		return cacheMap.values();
	}
	
	public void clear() {
		synchronized (lock) {
			cacheMap.clear();
		}
	}
	
	/**
	 * Gets all cache entries belonging to the given arrays of keys (optimized to just lock once and reduce numberOfKeys()-1 locks). 
	 * Does not support negative caching!
	 * @param keys
	 * @param values
	 * @return number of cache hits
	 */
	public int get(KeyType[] keys, ValueType[] values) {
		return get(keys, values, false);
	}
	
	/**
	 * Gets all cache entries belonging to the given arrays of keys (optimized to just lock once and reduce numberOfKeys()-1 locks). 
	 * Does not support negative caching!
	 * @param keys
	 * @param values
	 * @param suppressCacheStats if valid values should be written to "values" even if they are expired
	 * @return number of cache hits
	 */
	public int get(KeyType[] keys, ValueType[] values, boolean suppressCacheStats) {
		
		int numHits = 0;
		
		synchronized (lock) {

			// Entries are matched to keys by index, so values must be at least as long as keys, or
			// values[i] throws.
			List<ValueEntryType> cachedEntries = new ArrayList<ValueEntryType>(values.length);
			for (KeyType key : keys) {
				cachedEntries.add(cacheMap.get(key));
			}
			// With suppressCacheStats no expiry is computed and every stored entry counts as a
			// hit, expired or not.
			boolean[] expired = suppressCacheStats ? null : isExpired(cachedEntries);
			
			int i = 0;
			for (ValueEntryType cacheEntry : cachedEntries) {
				// check if it is too old
				if (cacheEntry == null) {
					cacheMissed(keys[i]);
				} else {
					if (suppressCacheStats || !expired[i]) {
						cacheHit(keys[i]);
						values[i] = getValue(cacheEntry);
						numHits++;
					} else {
						// Removing during this loop is fine because it walks the copied list, not
						// the map; values[i] keeps whatever the caller put there.
						invalidateEntry(keys[i]);
						expiredEntryRemoved(keys[i]);
						cacheEntry = null;
					}
				}
				i++;
			}
		}

		return numHits;
	}

	/**
	 * Adds data to the cache
	 * @param key
	 * @param value
	 * @return value
	 */
	public ValueType put(KeyType key, ValueType value) {
		synchronized (lock) {
			// Eviction only triggers at exactly maxSize; it removes maxSize/5 least recently read
			// entries, e.g. 100 gives 20. With maxSize below 5 nothing is removed and the map
			// simply grows.
			if (cacheMap.size() == maxSize) {
				cacheFull(key);
				// remove the oldest 20% from the cache
				Iterator<Map.Entry<KeyType, ValueEntryType>> iter = cacheMap.entrySet().iterator();
				for (int i = 0; i < (maxSize / 5); i++) {
					destroyEntry(iter.next());
					iter.remove();
				}
			}
			// Replacing an existing key while full still evicts first.
			cacheMap.put(key, createEntry(value));
		}

		return value;
	}
	
	/**
	 * Hook called for each entry evicted by put(), before it leaves the map.
	 */
	protected void destroyEntry(Map.Entry<KeyType, ValueEntryType> entry) {
	}
	
	/**
	 * Invalidates a cache entry
	 * 
	 * @param key
	 */
	public void invalidateEntry(KeyType key) {
		synchronized (lock) {
			cacheMap.remove(key);
		}
	}
	
	/**
	 * @return true if the cache entry is considered old
	 */
	protected abstract boolean isExpired(ValueEntryType cacheEntry);
	
	/**
	 * @param cacheEntries
	 * @return expiration mapping for cache entries (manual synchronization needed, e.g. use the synchronization block if no locks are necessary -&gt; eliminates a copy of the cache values)
	 */
	protected boolean[] isExpired(List<ValueEntryType> cacheEntries) {
		boolean[] result = new boolean[cacheEntries.size()];
		int i = 0;
		for (ValueEntryType cacheEntry : cacheEntries) {
			// Null entries (misses) are reported as not expired.
			result[i++] = cacheEntry == null ? false : isExpired(cacheEntry);
		}
		return result;
	}
	
	/**
	 * Creates an entry to be put into the cache.
	 * @param value
	 * @return the cache entry
	 */
	protected abstract ValueEntryType createEntry(ValueType value);
	
	/**
	 * Reverts createEntry(). 	
	 * @param cacheEntry
	 * @return If caching null values is not supported, then it might happen that we get null back without a "negative hit" having been delivered!
	 */
	protected abstract ValueType getValue(ValueEntryType cacheEntry);
	
	/**
	 * Callback when a cache entry is evicted due to being expired.
	 * @param key
	 */
	protected void expiredEntryRemoved(KeyType key) {
	}
	
	/**
	 * Callback when a cache hit occured.
	 * @param key
	 */
	protected void cacheHit(KeyType key) {
	}
	
	/**
	 * Callback when a cache miss occured.
	 * @param key
	 */
	protected void cacheMissed(KeyType key) {
	}
	
	/**
	 * Callback when the cache is full. Should not happen, since the cache should deflate itself before.
	 * @param key
	 */
	protected void cacheFull(KeyType key) {
	}
	
	/**
	 * Simply removes an entry (leaving a negative hit results!)
	 * @param key
	 */
	public void removeEntry(KeyType key) {
		// Like invalidateEntry(), this runs under the lock.
		synchronized (lock) {
			cacheMap.remove(key);
		}
	}
	
	/**
	 * Removes entries depending on a condition.
	 * @param condition
	 */
	public void removeEntries(KeyCondition condition) {
		synchronized (lock) {
		
			Iterator<KeyType> iter = cacheMap.keySet().iterator();
			while (iter.hasNext()) {
				if (condition.acceptKey(iter.next()))
					iter.remove();
			}
		}
	}
	
	/**
	 * Removes entries depending on a condition.
	 * @param condition
	 */
	public void removeEntries(ValueCondition condition) {
		synchronized (lock) {
					
			Iterator<ValueEntryType> iter = cacheMap.values().iterator();
			while (iter.hasNext()) {
				ValueEntryType nextVal = iter.next();
				// Null entries are skipped, so the condition never sees a null value from them.
				if (nextVal != null && condition.acceptValue(getValue(nextVal)))
					iter.remove();
			}
		}
	}
	
	/**
	 * @return current cache size
	 */
	public int size() {
		// Read without the lock; the value may be stale under concurrent writes.
		return cacheMap.size();
	}
}
