package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.IDistributedOperationService;

import java.util.LinkedList;

/**
 * LRU Cache implementation using a distributed hash and an in-memory linked list
 * 
 * 
 */
public class LRUCache<K> {


	private static final JazzLog jlog = JazzLog.getLog(LRUCache.class.getName());
	private static final int DEFAULT_CACHE_SIZE=50;

	/**
	 * Values live in the distributed map, but the recency order lives only in this node's lru
	 * list. Both are null when the cache is disabled at construction, and then they can never be
	 * enabled later.
	 */
	private final IDistributedOperationService.IDistributedMap<K, CachedQueryResult> cache;
	private final LinkedList<K> lru;
	/**
	 * isCacheDisabled() tests only this field, so updateLRUSize(0) also disables a cache whose
	 * list still exists.
	 */
	private int lruCapacity=0; //0 is not size it's disabled
	
	/**
	 * 
	 * @param cacheSize capacity of the cache, 0 disables it, negative uses the default
	 * @param service distributed operation service providing the map
	 * @param mapName basename of map
	 * @param serializer serializers the key
	 * @throws TeamRepositoryException
	 */
	public LRUCache(int cacheSize, IDistributedOperationService service, String mapName, IDistributedMap.Serializer<K, String> serializer) throws TeamRepositoryException {
		// A negative size selects the default, so -1 gives a capacity of 50.
		if(cacheSize < 0) {
			cacheSize = DEFAULT_CACHE_SIZE;
		}
		if(cacheSize == 0) { //cache disabled
			cache = null;
			lru = null;
			lruCapacity = 0;
		}else {
			ClassLoader classLoader = getClass().getClassLoader();
			cache = service.getMapWithOverride(false, mapName, serializer, new SerializeableSerializer<CachedQueryResult>(classLoader));
			lruCapacity = cacheSize;
			lru=new LinkedList<K>();
		}
		jlog.debug("LRU capacity is {0}",lruCapacity);
	}
	
	public boolean isResultCached(K cacheKey) throws TeamRepositoryException{
		if(isCacheDisabled()) {
			return false;
		}
		boolean isCached = cache.get(cacheKey)!=null;
        jlog.debug("Key {0} is cached={1}",cacheKey, isCached);
        return isCached;
	}
	
	/**
	 * 
	 * @param cacheKey key
	 * @return results or null, if {@link CachedQueryResult#getActualResults()} was null, results were most likely interrupted
	 * when cached
	 * @throws TeamRepositoryException
	 */
	public CachedQueryResult getResultsFromCache(K cacheKey) throws TeamRepositoryException{
		if(isCacheDisabled()) {
			return null;
		}
		// Touching moves the key to the tail of the list, the most recently used end. A key absent
		// from this node's list is also deleted from the distributed map, even if it is present
		// there.
		boolean touched=touchEntry(cacheKey);
		if(touched) {
			CachedQueryResult r = cache.get(cacheKey);
	
			synchronized(lru) {
				jlog.debug("Get cached returns value, (true/false) = {0}, value in LRU, (true/false)={1}",r!=null,lru.contains(cacheKey));
				// A null value for a listed key is treated as corrupt and is dropped from the
				// list.
				if(r == null) { //if results where corrupted, we'll get null back
					lru.remove(cacheKey);
				}
			}
			return r;
		}else {//not in the local LRU
			jlog.debug("Key {0} not found in LRU, deleting from DCM",cacheKey);
			removeFromDistributedCache(cacheKey);
			return null;
		}
	}

    /**
     * Touch entry, returns true if touched, false if not found
     */
    private boolean touchEntry(K key) {
    	if(lru == null) {
			return true; //cache disabled
    	}
		synchronized(lru) {
    		if(!lru.remove(key)) {
        		jlog.debug("Key {0} not found, not touched, LRU size={1}",key,lru.size());
    			return false;
    		}
    		lru.add(key);
    		jlog.debug("Key {0} touched, LRU size={1}",key,lru.size());
    		return true;
		}
    }

    /**
     * Adds key to the LRU. Returns key to evict if needed
     */
    private K addLRUEntry(K newKey) {
    	if(lru == null) {
			return null; //cache disabled
    	}
    	else{
    		K removedEntry=null;
    		synchronized (lru) {
	    		// The head of the list is the least recently used entry. With a capacity of 50 and
	    		// 50 keys, the head is removed and the new key is added, so the size stays 50.
	    		if(lru.size()>= lruCapacity) {//over limit, evict entry
	    			removedEntry = lru.remove(0);
	    			jlog.debug("Cache size {0} over limit {1}, entry to evict {2}",lru.size()+1, lruCapacity,removedEntry);
	    		}
	    		lru.add(newKey);
    		}
    		return removedEntry;
    	}
    	
    }
	/**
	 * 
	 * @param cacheKey key
	 * @param data data to be cached
	 * @param queryString query the data belongs to, used for logging
	 * @throws TeamRepositoryException
	 */
	public CachedQueryResult cacheResult(K cacheKey, CachedQueryResult data, String queryString) throws TeamRepositoryException{
		if(isCacheDisabled()) {
			return null;
		}
		jlog.debug("Entry to cache: \"{0}\", LRU size={1}, for query={2}", cacheKey, lru.size(),queryString);
		
		CachedQueryResult r = cache.get(cacheKey);
		if(r != null) {
			// The replace succeeds only while the stored value is still r. If it has changed
			// meanwhile, the new data is dropped. The touch does not add a key that is missing
			// from the local list.
			boolean result=cache.replace(cacheKey, r, data);
			jlog.debug("Entry {0} already cached, replaced in cache: {1}",cacheKey,result );
			touchEntry(cacheKey);
			return null;
		}else {	
			// putIfAbsent keeps a value that was stored meanwhile, yet the key still enters the
			// list. For a moment the map can hold one entry more than the capacity.
			putIntoDistributedCache(cacheKey,data);
			//at this point we can have more cache entries than specified
			K removedkey=addLRUEntry(cacheKey);
			if(removedkey!=null) {
				return removeFromDistributedCache(removedkey);
			}else {
				jlog.debug("No key to evict. Key {0} cached, LRU size={1}",cacheKey,lru.size());
			}
			return null;
		}
	}

	private CachedQueryResult putIntoDistributedCache(K cacheKey, CachedQueryResult data) throws TeamRepositoryException {
		CachedQueryResult r;
		r = cache.putIfAbsent(cacheKey, data);
		return r;
	}
	private CachedQueryResult removeFromDistributedCache(K removedkey) throws TeamRepositoryException {
		CachedQueryResult evicted = cache.remove(removedkey);
		jlog.debug("Key to evict {0}, evicted={1}",removedkey,evicted!=null);
		return evicted;
	}

    
	public boolean isCacheDisabled() {
		if(lruCapacity == 0) return true;
		return false;
	}

	/**
	 * Shrinking trims the oldest keys by the difference: going from 50 to 30 removes 20, and going
	 * to 0 removes them all. Growing removes nothing. A removal that fails is logged, but its key
	 * has already left the list.
	 */
	void updateLRUSize(Integer newLruCapacity) {
		if(lru == null) {
			return;
		}
		synchronized (lru) {
			if(newLruCapacity < 0) {
				newLruCapacity=DEFAULT_CACHE_SIZE;
			}
			int sizeOfRemoval = lruCapacity - newLruCapacity;
			jlog.debug("LRU capacity changed to {0}, trimming by {1}",newLruCapacity, sizeOfRemoval);
			while(sizeOfRemoval-->0 && !lru.isEmpty()) {
				K keyToRemove;
				try {
					keyToRemove = lru.removeFirst();
					removeFromDistributedCache(keyToRemove);
				} catch (TeamRepositoryException e) {
					jlog.error("Failed to remove extra element from distributed cache",e);
				}
			}
			lruCapacity = newLruCapacity;
		}
	}

}
