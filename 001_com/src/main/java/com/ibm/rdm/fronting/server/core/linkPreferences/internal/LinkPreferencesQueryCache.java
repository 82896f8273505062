package com.ibm.rdm.fronting.server.core.linkPreferences.internal;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.linkPreferences.isrs.RetrieveLinkPreferencesRequestJAF;
import com.ibm.rdm.fronting.server.services.vvc.JAFLocalConfigurationService;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Two-level cache: the outer key is the configuration URI, the inner key is the artifact type or,
 * when none is given, the project context, so one configuration can be dropped as a whole.
 */
public class LinkPreferencesQueryCache {

	private static Cache<String, Cache<String, IServiceResponse>> linkPreferencesCache = CacheBuilder.newBuilder()
			.maximumSize(JAFLocalConfigurationService.getTypeCacheSize())
			.recordStats()
			.build();
	
	static {
		RRSConcurrency.registerLoadingCache(linkPreferencesCache, "Link Preferences Cache");
	}
	
	/**
	 * Returns the cached or freshly queried response; an ExecutionException from either loader
	 * yields null rather than an exception.
	 */
	public static IServiceResponse get(final LinkPreferencesParams params) {
		try {
			String outerCacheKey = params.getConfigurationUri();
			// Get the cache instance associated with the configuration of the request.
			// If the cache is not populated, populate it with an empty cache.
			Cache<String, IServiceResponse> innerCache = linkPreferencesCache.get(outerCacheKey, new Callable<Cache<String, IServiceResponse>>(){
				public Cache<String, IServiceResponse> call() throws Exception {
					return CacheBuilder.newBuilder()
							.maximumSize(JAFLocalConfigurationService.getTypeCacheSize())
							.build();
				}
			});
			
			// Artifact type and project context share one key space, so a type URI and a context
			// URI that are equal map to the same entry.
			String innerCacheKey = params.getArtifactType() != null ? params.getArtifactType() : params.getProjectContext();
			// Get the response associated with the request query parameters.
			// If the cache is not populated, populate it by running the query.
			return innerCache.get(innerCacheKey, new Callable<IServiceResponse>(){
				public IServiceResponse call() throws Exception {
					return RetrieveLinkPreferencesRequestJAF.queryLinkPreferences(params);
				}
			});
			
		} catch (ExecutionException e) {
			
		}
		return null;
	
	}

	/**
	 * Drops every cached query for the configuration; each create, update and delete calls this
	 * after its storage request.
	 */
	public static void invalidateCacheForConfiguration(String configurationUri) {
		linkPreferencesCache.invalidate(configurationUri);
	}

}
