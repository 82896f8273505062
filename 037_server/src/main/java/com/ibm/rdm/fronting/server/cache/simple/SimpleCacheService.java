/*
 * Wraps a shared ICache that is obtained lazily from the service provider, and stores each entry
 * under a cache type's key and the SHA-1 hash of its URL. Reads hash the URL and fetch the entry,
 * discard it if its stored URL differs from the one requested, and remove it from the cache when
 * the type reports it expired. Writes first look up the key, then either update or insert, both
 * with a five-minute expiration. Cache timeouts are logged and treated as a miss or a skipped
 * write rather than thrown.
 */
package com.ibm.rdm.fronting.server.cache.simple;

import com.ibm.rdm.fronting.server.cache.CacheCounterUtil;
import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.ICacheWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.team.jfs.app.cache.ICache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleCacheService implements ICacheWrapperService {
	
	private ICache cache;
	
	private static Log logger = LogFactory.getLog(SimpleCacheService.class);
	protected IInternalServiceProvider serviceProvider;
	
	public SimpleCacheService(IInternalServiceProvider serviceProvider)
	{
			this.serviceProvider = serviceProvider;
	}
	
	/**
	 * The cache is built on first use and kept for later calls; subclasses change how it is built
	 * by overriding makeCache.
	 */
	protected ICache getCache()
	{
		if (cache == null)
		{
			cache = makeCache();
		}
		return cache;
	}
	
	protected ICache makeCache()
	{
		// Requires the service provider to be an RRSActivator; any other implementation fails here
		// with a ClassCastException.
		return ((RRSActivator) serviceProvider).getCacheService();
	}
	
	protected Date getExpirationDate(){
		// entries expire five minutes after they are written
		return new Date(System.currentTimeMillis() + 5 * 60 * 1000);
	}
	
	public void removeResourceContent(ICacheType type, String primaryUrl) {
		String key = SimpleCacheEntry.hash(primaryUrl);

		try {
			SimpleCacheEntry entry = (SimpleCacheEntry) getCache().get(type.getTypeKey(), key);
			// A stored entry with a different URL means two URLs hashed to the same key, so that
			// entry is left in place.
			if (entry != null && !primaryUrl.equals(entry.getUrl()))
				return;

			if (entry != null)
				getCache().remove(type.getTypeKey(), key);
		} catch (TimeoutException e) {
			logger.error(e);
		}

	}
	
	public Object getResourceContent(ICacheType type, final String primaryUrl, IInternalHttpServiceExecutionContext context) throws Exception
	{
		Boolean expired = false;
		SimpleCacheEntry entry = getEntry(type, primaryUrl, context, expired);
		Object resourceContents = null;
		if (entry == null){
			logger.debug("Cache Miss: " + primaryUrl);
		}
		else{
			logger.debug("Cache Hit: " + primaryUrl);
			resourceContents = entry.getContents();
		}
		
		// check and update cache counters
		CacheCounterUtil.updateCacheCounter(context, type.getTypeKey(), (resourceContents != null), expired);
		
		return resourceContents;
	}
	
	
	/**
	 * Gets the cache entry for the primary url and returns it. If the entry is
	 * not in the cache or if it is expired, then null value is returned.
	 * 
	 * @param primaryUrl
	 *            - this is the primary url for the object
	 * @return - The cache entry
	 * @throws Exception
	 */
	public SimpleCacheEntry getEntry(ICacheType type, String primaryUrl, IInternalHttpServiceExecutionContext context, Boolean expired)
			throws Exception {
		SimpleCacheEntry entry = null;
		String key = SimpleCacheEntry.hash(primaryUrl);
		
		try {
			entry = (SimpleCacheEntry) getCache().get(type.getTypeKey(), key);
			// Same URL check as on removal: an entry stored for another URL counts as a miss.
			if (entry != null && !primaryUrl.equals(entry.getUrl()))
				entry = null;

		} catch (TimeoutException e) {
			logger.error(e);
		}

		if (entry != null) {
			// An expired entry is removed from the cache and the method returns null; a timeout
			// during removal is logged and the result is still null.
			if(type.hasExpired(entry, context)) {
				try {
					getCache().remove(type.getTypeKey(), key);
				} catch (TimeoutException e) {
					logger.error(e);
				}
				entry = null;
				expired = true;
			}
			else
				return entry;
		}
		return null;
	}

	public void setCacheAffinity(String type, ICache.CacheAffinity affinity) {
		getCache().setCacheAffinity(type, affinity);
	}
	
	@Override
	public void updateResourceContent(ICacheType type, ICacheEntry entry) {
		if (entry == null)
			return;

		ICacheEntry currentEntry = null;
		// see if the entry already existed
		try {
			currentEntry = (ICacheEntry) getCache().get(type.getTypeKey(), entry.getKey());
		} catch (TimeoutException e) {
			logger.error(e);
		}
	
		// Example: if the lookup times out, currentEntry stays null and the entry is written with
		// setWithExpiration instead of updated.
		if (currentEntry != null) {
			// do the update
			try {
				getCache().updateWithExpiration(type.getTypeKey(), entry.getKey(), entry, getExpirationDate());
			} catch (TimeoutException e) {
				logger.error(e);
			}
		} else {
			try {
				getCache().setWithExpiration(type.getTypeKey(), entry.getKey(), entry, getExpirationDate());
			} catch (TimeoutException e) {
				logger.error(e);
			}
		}
	}

}
