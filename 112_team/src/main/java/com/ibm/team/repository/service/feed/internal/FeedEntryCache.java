/*
 * Keeps recently used feed entries in memory by UUID, evicting the least recently used one once
 * full. resetCache must be called first: until then, and after a reset to 0, every lookup misses
 * and cacheResult stores nothing. All map access goes through one lock object, and each reset
 * replaces the whole map, dropping every cached entry.
 */
package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.feed.IFeedEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small LRU cache of feed entries keyed by UUID. A size of 0 disables it.
 */
class FeedEntryCache {
	
    private static final int DEFAULT_CACHE_SIZE = 0x001000; /* 4K entries */

    private Map<UUID, IFeedEntry> lruCache = null;
    private int cacheSize;
    private final Object lock = new Object();

    public FeedEntryCache() {
    }
    
    /**
     * A negative size selects DEFAULT_CACHE_SIZE (4096 entries), 0 disables the cache, and any
     * other value becomes the maximum entry count.
     */
    public void resetCache(int cacheSize) {
        synchronized(lock) {
            try {
                if (cacheSize < 0)
                    initializeCache(DEFAULT_CACHE_SIZE);
                else
                    initializeCache(cacheSize);
            } catch (NumberFormatException e) {
                initializeCache(DEFAULT_CACHE_SIZE);
            }
        }
    }
    
    public boolean isResultCached(UUID cacheKey) {
        if (isCacheDisabled())
            return false;
        
        synchronized(lock) {
            return lruCache.containsKey(cacheKey);
        }
    }

	public IFeedEntry getResultsFromCache(UUID cacheKey) {
        if (isCacheDisabled())
            return null;
        synchronized(lock) {
            return lruCache.get(cacheKey);
        }
	}

	public void cacheResult(UUID cacheKey, IFeedEntry data) {
		if (isCacheDisabled())
			return;
		
		synchronized(lock){
			lruCache.put(cacheKey, data);
		}
	}

    private void initializeCache(int newCacheSize) {
        cacheSize = newCacheSize;
        if ((newCacheSize) == 0) {
            lruCache = null;
        } else {
            // An initial capacity of n*4/3+1 keeps n entries under the 0.75 load factor; for 4096
            // this is 16384/3 = 5461, plus 1, giving 5462.
            int hashtableCacheSize = ((newCacheSize) * 4) / 3 + 1;
            // access-ordered map that evicts the least recently used entry once full
            lruCache = new LinkedHashMap<UUID, IFeedEntry>(hashtableCacheSize, (float) 0.75, true) {
            	private static final long serialVersionUID = 1L;

            	// Runs after each put. With access order, get moves an entry to the end, so the
            	// entry dropped once size exceeds cacheSize is the one least recently read or
            	// written.
            	protected boolean removeEldestEntry(Map.Entry<UUID, IFeedEntry> eldest) {
            		if (size() > cacheSize)
            			return true;
            		return false;
            	}
            };
        }
    }
    
    private boolean isCacheDisabled() {
        if (lruCache == null)
            return true;
        return false;
    }
		
}
