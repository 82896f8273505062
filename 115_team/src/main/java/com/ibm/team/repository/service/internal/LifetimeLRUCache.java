package com.ibm.team.repository.service.internal;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements a String-based Lifetime LRU cache, a convenience class for caching objects
 * by String identifier with an object expire time and a maximum cache size.
 */
public class LifetimeLRUCache
{
    private Hashtable cache = null;
    private Hashtable birthTimes = null;
    private Vector lru = null;

    private Object lock = new Object();

    /** Clear the cache and reinitialize it with the specified size. */
    public void resetCache(String cacheSizeString)
    {
        // Synchronize
        synchronized (lock)
        {
            try
            {
                // Parse the cache size.  If there's an exception, set the cache as disabled.
                int cacheSize = Integer.valueOf(cacheSizeString).intValue();
                initializeCache(cacheSize);
            }
            catch (NumberFormatException e)
            {
                initializeCache(0);
            }
        }
    }

    /** Return true if there's a valid result for the specified cacheKey. */
    public boolean isResultCachedAndValid(String cacheKey, long lifespan)
    {
        // Check to see if the cache is disabled.
        if (isCacheDisabled())
        {
            return false;
        }

        // Synchronize
        synchronized (lock)
        {
            // Is the result cached?  If not, return false;
            Object result = cache.get(cacheKey);
            if (result == null)
            {
                return false;
            }

            // See if the result is expired.
            long birthTime = ((Long) birthTimes.get(cacheKey)).longValue();
            // An entry is valid while younger than lifespan milliseconds; an expired one is
            // evicted here, so later lookups miss.
            if ((birthTime + lifespan) > System.currentTimeMillis())
            {
                // Result is cached and not expired.
                return true;
            }
            else
            {
                // Remove the cache entries.
                cache.remove(cacheKey);
                birthTimes.remove(cacheKey);
                lru.remove(cacheKey);
                return false;
            }
        }
    }

    /** Return the results cached for the specified cacheKey. */
    public Object[] getResultsFromCache(String cacheKey)
    {
        // Check to see if the cache is disabled.
        if (isCacheDisabled())
        {
            return null;
        }

        // Synchronize
        synchronized (lock)
        {
            // Get the cached result.
            Object result = cache.get(cacheKey);
            if (result == null)
            {
                return null;
            }

            // Update the LRU for this search.
            lru.remove(cacheKey);
            lru.add(lru.size(), cacheKey);

            // Return the results.
            return (Object[]) result;
        }
    }

    /** Cache the specified results using the specified cacheKey. */
    public void cacheResult(String cacheKey, Object[] data)
    {
        // Check to see if the cache is disabled.
        if (isCacheDisabled())
        {
            return;
        }

        // Synchronize
        synchronized (lock)
        {
            // Get the current time in millis.
            Long now = Long.valueOf(System.currentTimeMillis());

            // Let's see if we have a cached result already.
            Object result = cache.get(cacheKey);
            if (result != null)
            {
                // Update the data and the birth time.
                cache.put(cacheKey, data);
                birthTimes.put(cacheKey, now);
                return;
            }

            // OK, no cached result.  Check for cache size...
            // Cache is full, so remove the LRU element
            if (cache.size() == lru.capacity())
            {
                String toBeRemoved = (String) lru.get(0);
                lru.remove(toBeRemoved);
                cache.remove(toBeRemoved);
                birthTimes.remove(toBeRemoved);
            }
            lru.add(lru.size(), cacheKey);
            cache.put(cacheKey, data);
            birthTimes.put(cacheKey, now);
        }
    }

    /**
     * Initialize the cache with the specified size.
     * @param newCacheSize
     */
    private void initializeCache(int newCacheSize)
    {
        if (newCacheSize == 0)
        {
            cache = null;
            birthTimes = null;
            lru = null;
        }
        else
        {
            // Sized to about size/0.75, e.g. 300 gives 401, so the table stays under Hashtable's
            // default 0.75 load factor and does not rehash.
            int hashtableCacheSize = ((newCacheSize * 4) / 3) + 1;
            cache = new Hashtable(hashtableCacheSize);
            birthTimes = new Hashtable(hashtableCacheSize);
            lru = new Vector(newCacheSize);
        }
    }

    /** Return true if the cache is disabled, false if not. */
    private boolean isCacheDisabled()
    {
        if (cache == null || lru == null || birthTimes == null)
        {
            return true;
        }
        return false;
    }
}
