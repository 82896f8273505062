package com.ibm.rdm.fronting.server.cache.aggregate;

import com.ibm.rdm.fronting.server.cache.CacheCounterUtil;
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

/**
 * 
 * <p>
 * Aggregate Cache Service is a service that provides the basic ability to persist and retrieve
 * cached aggregate resources.
 * 
 * <p>
 * This service requires that instances implement {@link ICacheType} that conform to the caching service's
 * expectations of resource cache behavior (namely regional isolation and expiration policies)
 * 
 */
public class AggregateCacheService implements IAggregateCacheService
{

	/** A handle to the cache through which resources will be persisted */
	protected ICache cache;
	protected Log logger = LogFactory.getLog(AggregateCacheService.class);
	protected IInternalServiceProvider serviceProvider;

	public AggregateCacheService(IInternalServiceProvider serviceProvider)
	{
		this.serviceProvider = serviceProvider;
	}

	/**
	 * The cache is fetched on first use, and the configured affinity is applied then to every
	 * aggregate region.
	 */
	protected ICache getCache()
	{
		if (cache == null)
		{
			cache = ((RRSActivator) serviceProvider).getCacheService();
			
			ICache.CacheAffinity cacheAffinity = Config.getInstance().getRDMCacheAffinity();
			if (cacheAffinity != null) {
				for (AggregateCacheType type: AggregateCacheType.AGGREGATE_CACHE_TYPES) {
					// Calls back into getCache(); the field is already set, so this does not
					// recurse.
					setCacheAffinity(type.getTypeKey(), cacheAffinity);
				}
			}
		}
		return cache;
	}

	public Object getResourceContent(ICacheType type, String primaryUrl, IInternalHttpServiceExecutionContext context) throws Exception
	{
		Object aggregateResource = null;

		// Hashing also rejects a null or empty URL with IllegalArgumentException before any cache
		// access.
		String key = AggregateCacheEntry.hash(primaryUrl);
		IAggregateCacheEntry entry = getCacheEntry(type, primaryUrl, context);
		boolean expired = false;
		if (entry != null)
		{
			// An expired entry is evicted so later lookups do not return it again.
			if (type.hasExpired(entry, context))
			{
				try
				{
					// Remove the expired entry
					getCache().remove(type.getTypeKey(), key);
				}
				catch (TimeoutException e)
				{
					// A failed removal is only logged; the lookup still reports an expired miss.
					e.printStackTrace();
				}
				entry = null;
				expired = true;
			}
			else
			{
				aggregateResource = entry.getContents();
			}
		}
		// A live entry whose contents are null is counted as a miss but not as expired.
		if (aggregateResource == null)
		{
			logger.debug("Cache Miss: " + primaryUrl);
		}
		else
		{
			logger.debug("Cache Hit: " + primaryUrl);
		}
		
		// Counted on every call, including misses caused by a failed cache read.
		CacheCounterUtil.updateCacheCounter(context, type.getTypeKey(), aggregateResource != null, expired);
		
		return aggregateResource;
	}

	public IAggregateCacheEntry getCacheEntry(ICacheType type, String primaryUrl, IInternalHttpServiceExecutionContext context)
	{
		IAggregateCacheEntry entry = null;
		String key = AggregateCacheEntry.hash(primaryUrl);
		try
		{
			// A read timeout is logged and treated as a miss.
			entry = (IAggregateCacheEntry) getCache().get(type.getTypeKey(), key);
			// Two URLs can hash to the same key, so the stored URL must match exactly before the
			// entry is used.
			if (entry != null && !primaryUrl.equals(entry.getUrl()))
			{
				// This might be a case of a cache 'hit', but to an old or different resource
				entry = null;
			}
		}
		catch (TimeoutException e)
		{
			e.printStackTrace();
		}
		return entry;
	}

	public void updateResourceContent(ICacheType type, ICacheEntry entry)
	{
		// A null entry is ignored without touching the cache.
		if(entry == null)
		{
			return;
		}
		IAggregateCacheEntry currentEntry = null;
		try
		{
			// Only decides between update and set; any entry present under the key, even for
			// another URL, is overwritten.
			currentEntry = (IAggregateCacheEntry) getCache().get(type.getTypeKey(), entry.getKey());
		}
		catch (TimeoutException e)
		{
			e.printStackTrace();
		}
		if (currentEntry != null)
		{
			try
			{
				// update the cache with the new content
				getCache().updateWithExpiration(type.getTypeKey(), entry.getKey(), entry, new Date(System.currentTimeMillis() + 300000L));
			}
			catch (TimeoutException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				// Add the new content into the cache
				getCache().setWithExpiration(type.getTypeKey(), entry.getKey(), entry, new Date(System.currentTimeMillis() + 300000L));
			}
			catch (TimeoutException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void setCacheAffinity(String region, ICache.CacheAffinity cacheAffinity)
	{
		getCache().setCacheAffinity(region, cacheAffinity);
	}

}
