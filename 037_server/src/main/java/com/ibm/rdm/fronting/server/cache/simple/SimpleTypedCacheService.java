/*
 * Narrows SimpleCacheService to one cache type fixed at construction, so callers pass only the
 * URL. Results are cast to the entry type E and the content type O. When the cache is first built,
 * it also sets that type's affinity from configuration.
 */
package com.ibm.rdm.fronting.server.cache.simple;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.cache.ICache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class SimpleTypedCacheService<E extends SimpleCacheEntry,O,T extends ICacheType> extends SimpleCacheService {

	private final static Log log = LogFactory.getLog(SimpleTypedCacheService.class);

	private final T cacheType;

	public SimpleTypedCacheService(IInternalServiceProvider serviceProvider, T cacheType) {
		super(serviceProvider);
		this.cacheType = cacheType;
	}

	@Override
	protected ICache makeCache() {
		ICache cache = super.makeCache();
		IConfig configServices = serviceProvider.getService(IConfig.class);
		ICache.CacheAffinity rdmCacheAffinity = configServices.getRDMCacheAffinity();
		// Affinity is looked up by the cache type's class, so all instances of one class share a
		// single setting.
		ICache.CacheAffinity cacheAffinity = configServices.getCacheAffinity(cacheType.getClass());
		if (cacheAffinity == null) {
			/*
			 * This means there was no configuration for this cache type in the
			 * config. In this case, warn and revert to the default
			 * rdm_fronting cacheAffinity setting
			 */
			cacheAffinity = rdmCacheAffinity;
			log.warn(NLS.bind(ServerMessages.Configuration_No_Cache_Affinity_For_Type, cacheType.getClass().getSimpleName()));
		}
		// The affinity is applied under the type's key, which is the same key used for every read
		// and write below.
		cache.setCacheAffinity(cacheType.getTypeKey(), cacheAffinity);
		return cache;
	}

	@SuppressWarnings("unchecked")
	public E getEntry(String primaryUrl, IInternalHttpServiceExecutionContext context, Boolean expired)
			throws Exception {
		SimpleCacheEntry simpleCacheEntry = super.getEntry(cacheType, primaryUrl, context, expired);
		// The cast is unchecked, so an entry of another SimpleCacheEntry subclass fails with a
		// ClassCastException only where the caller uses it as E.
		return (E) simpleCacheEntry;
	}

	@SuppressWarnings("unchecked")
	public O getResourceContent(String primaryUrl, IInternalHttpServiceExecutionContext context)
			throws Exception {
		Object resourceContent = super.getResourceContent(cacheType, primaryUrl, context);
		// This cast is also unchecked; a null result from a cache miss passes through unchanged.
		return (O) resourceContent;
	}

	public void updateResourceContent(ICacheEntry entry) {
		super.updateResourceContent(cacheType, entry);
	}

	public void removeResourceContent(String primaryUrl) {
		super.removeResourceContent(cacheType, primaryUrl);
	}	
}
