package com.ibm.team.workitem.service.internal.oslc.util;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A shared map holds the serialized values, while a local insertion-ordered map tracks expiry
 * times and eviction order.
 */
public class LRUCache<K,V> {
	private static final int DEFAULT_CACHE_SIZE = 50;
	
	private Timer timer;
	private long cacheExpiration = -1;
	private final IDistributedOperationService.IDistributedMap<K, String> cache;	
	/**
	 * A touched key is removed and put back, so the first key is always the least recently used.
	 */
	private final LinkedHashMap<K, Long> lru;//keeps the expiration time for each key.
	private final int lruCapacity;

	private ILRUCacheValueSerializer<V,String> objectToStringSerializer;
	
	public LRUCache(int cacheSize, long expirationCheckInterval, long cacheExpirationInterval,
			IDistributedOperationService service, String baseName, IDistributedMap.Serializer<K, String> keySerializer,
			ILRUCacheValueSerializer<V, String> valueSerializer) throws TeamRepositoryException {
		objectToStringSerializer = valueSerializer;
		
		// Negative sizes fall back to 50; zero turns the whole cache off.
		if(cacheSize<0) {
			cacheSize = DEFAULT_CACHE_SIZE;
		}
		if(cacheSize==0) {
			//disabled cache
			this.cache = null;
			this.lru = null;
			this.lruCapacity = 0;
		} else {
			this.cache = service.getMap(baseName, keySerializer,  new StringValueSerializer());
			lruCapacity = cacheSize;
			lru = new LinkedHashMap<K, Long>();
			cacheExpiration = cacheExpirationInterval;
			// Cleanup only runs when both intervals are positive; otherwise entries stay until
			// evicted by size.
			if(expirationCheckInterval>0 && cacheExpiration>0) {
					
				//start a timer so that we can do periodic cleanup on the cache
				timer = new Timer(true);
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						synchronized (lru) {
							//clear expired values
							for (Iterator<K> iterator = lru.keySet().iterator(); iterator.hasNext();) {
								K key = iterator.next();
								Long value = lru.get(key);
								// The value holds an absolute expiry time in milliseconds, so it
								// is compared with the current time directly.
								if (System.currentTimeMillis() > value) {
									try {
										cache.remove(key);
									} catch (TeamRepositoryException e) {
										// ignore - failing to clear a key from the cache is acceptable
									}
									// Removing through the iterator keeps the loop valid; removing
									// from the map itself would throw a concurrent modification
									// error.
									iterator.remove();
								}
							}
						}
					}
				}, expirationCheckInterval, expirationCheckInterval);
			}
		}
	}

	public boolean isResultCached(K cacheKey) throws TeamRepositoryException {
		if (isCacheDisabled()) {
			return false;
		} else {
			String result = cache.get(cacheKey);
			if (result == null) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	public V getResultsFromCache(K cacheKey) throws TeamRepositoryException {
		if (isCacheDisabled()) {
			return null;
		}
		
		//if the results are in the cache, update the touch-date so that we don't remove the key
		//then go dig up the results and return them
		boolean updated = touchEntry(cacheKey);		
		if (updated) {
			String result = cache.get(cacheKey);
			return objectToStringSerializer.deserialize(result);
		} else {
			//it wasn't in the cache
			return null;
		}
	}
	
	/**
	 * Returns false when the key is not tracked locally. The caller then reports a miss, even if
	 * the shared map still holds the value.
	 */
	private boolean touchEntry(K key) {
		if (lru == null) {
			//yes, we're always going to have it
			return true;
		}
		
		synchronized (lru) {
			Long value = lru.remove(key);
			if (value == null) {
				//we didn't find anything for this in the map, so return false
				return false;
			} else {
				//we were able to get a previous value
				lru.put(key,  System.currentTimeMillis() + cacheExpiration);
				return true;
			}
		}
	}
	
	private K addLRUEntry(K newKey) {
		if (lru == null) {
			return null;
		}
		
		K removedEntry = null;
		
		synchronized (lru) {
			// When full, the oldest key is evicted before the new one goes in, so the size never
			// exceeds the capacity.
			if (lru.size() >= lruCapacity) {
				//take the first value which represents the least recently used
				removedEntry = lru.keySet().iterator().next();
				lru.remove(removedEntry);
			}
			
			//put our new entry into the map
			lru.put(newKey, System.currentTimeMillis() + cacheExpiration);
		}
		
		//if we got something removed, return it, otherwise return null
		return removedEntry;
	}
	
	/**
	 * Returns the value evicted to make room, if there was one; otherwise null.
	 */
	public V cacheResult(K cacheKey, V data) throws TeamRepositoryException {
		V removedEntry = null;
		
		if (isCacheDisabled()) {
			return removedEntry;
		}
		
		String serializedData = objectToStringSerializer.serialize(data);
		
		String result = cache.get(cacheKey);
		if (result != null) {
			//if we find something in the cache, update the values
			cache.replace(cacheKey, result, serializedData);
			
			//and update the lru with a new timestamp value -- note that we're reusing the key values which
			//we know are the same if we found an existing value
			if (touchEntry(cacheKey)) {
				return null;
			}
			//not tracked locally yet, so start tracking it below
		} else {
			//when we don't find anything in the cache, add the data then update the lru
			cache.putIfAbsent(cacheKey, serializedData);
		}
		
		//now we update our least recently used
		K removedkey = addLRUEntry(cacheKey);
		// The evicted key is removed from the shared map too, so the two maps stay in step.
		if (removedkey != null) {
			//we have to clear out something
			String removed = cache.remove(removedkey);
			//and return it
			return objectToStringSerializer.deserialize(removed);
		}
		
		return null;
	}

	public boolean isCacheDisabled() {
		//if the size is zero, then we don't actually have anything
		if (lruCapacity == 0) {
			return true;
		} else {
			return false;
		}
	}
}
