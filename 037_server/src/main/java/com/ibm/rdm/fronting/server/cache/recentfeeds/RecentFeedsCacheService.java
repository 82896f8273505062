/*
 * Caches recent feed entries in a shared cache that is fetched lazily, keyed by a hash of each
 * feed URL and grouped by cache type key. A read hashes the URL and drops an entry whose stored
 * URL differs. It then asks the cache type whether the entry has expired and evicts it if so. A
 * write stores the entry with a five-minute expiry, updating an existing key or setting a new one.
 * Cache timeouts are only printed, so a failed read behaves as a miss.
 */
package com.ibm.rdm.fronting.server.cache.recentfeeds;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.cache.ICache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecentFeedsCacheService implements IRecentFeedsCacheService {

    ICache cache;
    private static Log logger = LogFactory.getLog(RecentFeedsCacheService.class);
	IInternalServiceProvider serviceProvider;

	public RecentFeedsCacheService(IInternalServiceProvider context) {
		this.serviceProvider = context;
	}

	/**
	 * The field is assigned before the affinity loop, so the getCache call inside setCacheAffinity
	 * returns this cache instead of recursing. Any configured affinity only switches the loop on:
	 * the types in ALL_RECENT_CACHE_TYPES are then set to LOCAL_ONLY.
	 */
	private ICache getCache () {
		if (cache==null) {
			cache =  ((RRSActivator)serviceProvider).getCacheService();
			ICache.CacheAffinity cacheAffinity = Config.getInstance().getRDMCacheAffinity();
			if (cacheAffinity!=null) {
			    for (RecentFeedsCacheType type : RecentFeedsCacheType.ALL_RECENT_CACHE_TYPES) {
			    	setCacheAffinity(type.getTypeKey(), ICache.CacheAffinity.LOCAL_ONLY);
			    }
			}
		}
		return cache;
	}

	/**
	 * Returns the contents of the entry from getResourceEntry, or null on a miss, a URL mismatch,
	 * a timeout or an expired entry.
	 */
	public Object getResourceContent(ICacheType type, String primaryUrl,
			IInternalHttpServiceExecutionContext context) throws Exception {
		Object recentFeedResource = null;
		IRecentFeedsCacheEntry entry = getResourceEntry(type, primaryUrl, context);
		if (entry!=null) {
			recentFeedResource = entry.getContents();
		}
		return recentFeedResource;
	}

	/**
	 * Helper method for getting a recent feeds cache entry
	 * @param type Type of object to get from the cache
	 * @param primaryUrl Primary key with which the object is stored in the cache
	 * @param context Context used to check whether the entry has expired
	 * @return The cache entry if it exists in the cache and has not expired, null otherwise
	 * @throws Exception
	 */
	private IRecentFeedsCacheEntry getResourceEntry(ICacheType type,
			String primaryUrl,
			IInternalHttpServiceExecutionContext context) throws Exception {
		IRecentFeedsCacheEntry entry = null;
		// hash throws IllegalArgumentException for a null or empty URL before the cache is
		// touched.
		String key = RecentFeedsCacheEntry.hash(primaryUrl);
		try {
			entry = (IRecentFeedsCacheEntry) getCache()
					.get(type.getTypeKey(), key);
			// Different URLs can share a key, so the stored URL is compared to confirm the entry
			// belongs to this URL.
			if (entry != null && !primaryUrl.equals(entry.getUrl())) //guards against hash collisions
			{
				entry = null;
			}
		} catch (TimeoutException e) {
			logger.debug("Exception occurred while getting the cache entry for url: " +  primaryUrl);
			e.printStackTrace();
		}
		// The cache type decides expiry. For RecentFeedsCacheType this makes a HEAD request, so a
		// hit can cost a round trip. An expired entry is removed so later reads miss at once, and
		// null is returned even if the removal times out.
		if (entry != null && type.hasExpired(entry, context)) {
			//invalidate
			try {
				getCache()
						.remove(type.getTypeKey(), key);
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
			entry = null;
		}
        if (entry == null  ){
                      logger.debug("Cache Miss: " + primaryUrl) ;
		 } else {
                      logger.debug("Cache Hit: " + primaryUrl);
		 }
		return entry;
	}

/**
 * Stores the entry for five minutes: 5 * 60 * 1000 = 300000 ms added to the current time. A null
 * entry is ignored.
 */
public void updateResourceContent(ICacheType type, ICacheEntry entry) {
                                  if (entry == null) {
                                                    return; // cannot update a non-existent object
                                  }
                                  // If this lookup times out, currentEntry stays null and the
                                  // entry is written with setWithExpiration instead of
                                  // updateWithExpiration.
                                  IRecentFeedsCacheEntry currentEntry = null;
                                  try {
                                                    currentEntry  = (IRecentFeedsCacheEntry) getCache().get(type.getTypeKey(),
                                                                                      entry.getKey());
                                  } catch (TimeoutException e) {
                                                    e.printStackTrace();
                                  }
                              if( currentEntry != null) {
    		try {
    			getCache().updateWithExpiration(type.getTypeKey(), entry.getKey(), entry,
    					new Date(System.currentTimeMillis() + (5 * 60 * 1000)));
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		}
                                  } else {
                                                    try {
                                                                      getCache().setWithExpiration(type.getTypeKey(), entry.getKey(), entry,
                                                    						      new Date (System.currentTimeMillis()+(5*60*1000)));
                                                    } catch (TimeoutException e) {
                                                                      e.printStackTrace();
                                                    }
                                  }
                  }

/**
 * Applies the affinity to the type key on the shared cache, initializing the cache through
 * getCache first if needed.
 */
public void setCacheAffinity(String type, ICache.CacheAffinity affinity) {
    getCache().setCacheAffinity(type, affinity);
	    }
}
