/*
 * Stores strings under item keys in one named region of the platform cache, with entries kept
 * local to this node and expiring after a fixed time. The cache service is fetched lazily from the
 * service provider, which is cast to RRSActivator.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.team.jfs.app.cache.ICache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewResultsCache {
	private static Log logger = LogFactory.getLog(ViewResultsCache.class);

	public static String CACHE_KEY = "RDM_PUBLISHURI_CACHE";

	IInternalServiceProvider serviceProvider;
	ICache cache = null;
	
	/**
	 * Lifetime in milliseconds: 86,400,000 ms is 24 hours.
	 */
	long expiration = 86400000;

	public ViewResultsCache(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	private ICache getCache() {
		// The cache is resolved on first use only; the local-only affinity is set once, right
		// after the assignment.
		if (cache == null) {
			RRSActivator activator = (RRSActivator) serviceProvider;
			cache = activator.getCacheService();
			// keep the cache entries local to this node
			getCache().setCacheAffinity(CACHE_KEY, ICache.CacheAffinity.LOCAL_ONLY);
		}

		return cache;
	}

	public void addToCache(String itemKey, String item) {
		try {
			// The expiry is set relative to each call, so re-adding a key extends its life by a
			// full period.
			getCache().setWithExpiration(CACHE_KEY, itemKey, item, new Date(System.currentTimeMillis() + expiration));
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
	}

	public String getFromCache(String itemKey) {
		String entry = null;
		try {
			entry = (String) getCache().get(CACHE_KEY, itemKey);
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		
		// A miss or a timeout both return null; the caller must handle null.
		if (null == entry) {
			logger.debug("Unable to find the cache entry: " + itemKey);
		}
		return entry;
	}
}
