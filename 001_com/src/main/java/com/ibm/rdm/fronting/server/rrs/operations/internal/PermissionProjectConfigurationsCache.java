/*
 * Caches, per project URI, the collection of configurations returned by
 * IConfigurationCacheService, using a single Guava LoadingCache held by a singleton. On a miss the
 * loader fetches and stores the collection; entries expire a fixed number of seconds after
 * loading, with that number read once from IConfig and clamped to between 30 and 600. Because the
 * singleton is built when the class initialises, the IConfig service must be registered before the
 * class is first used.
 */
package com.ibm.rdm.fronting.server.rrs.operations.internal;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermissionProjectConfigurationsCache {

    private static Log log = LogFactory.getLog(PermissionProjectConfigurationsCache.class);

    /**
     * Created eagerly at class initialisation, so the constructor's IConfig lookup runs the first
     * time any code touches this class.
     */
    private static PermissionProjectConfigurationsCache INSTANCE = new PermissionProjectConfigurationsCache();

    private final LoadingCache<String, Collection<String>> projectConfigurations;
    private static final long MAXIMUM_CACHE_EXPIRATION = 600;
    private static final long MINIMUM_CACHE_EXPIRATION = 30;

    /**
     * Protected rather than private, so subclasses can build their own caches; getInstance still
     * hands out only this shared one.
     */
    protected PermissionProjectConfigurationsCache() {
        IConfig config = (IConfig) Activator.getInstance()
                .getService(IConfig.class);
        // Clamps the configured value into [30, 600] seconds: 5 becomes max(min(5, 600), 30) = 30,
        // 1000 becomes 600, and 120 stays 120.
        long cacheExpiration = Math.min(
                config.getRDMPermissionProjectConfigurationsCacheExpiration(), MAXIMUM_CACHE_EXPIRATION);
        cacheExpiration = Math.max(cacheExpiration, MINIMUM_CACHE_EXPIRATION);

        log.debug("CRRRS4120I Creating Permission ProjectConfigurations Cache (expiration set at " + String.valueOf(cacheExpiration) + " seconds)"); //$NON-NLS-1$ //$NON-NLS-2$

        // expireAfterWrite refetches an entry once its age since loading passes the limit, whether
        // or not it was read; the cache has no size bound.
        this.projectConfigurations = CacheBuilder.newBuilder()
                .expireAfterWrite(cacheExpiration, TimeUnit.SECONDS)
                .build(getCacheLoader());
    }

    public static PermissionProjectConfigurationsCache getInstance() {
        return INSTANCE;
    }

    private CacheLoader<String, Collection<String>> getCacheLoader() {
        return new CacheLoader<String, Collection<String>>() {

            @Override
            public Collection<String> load(String projectUri) {
            	
            	IConfigurationCacheService configurationCacheService =
    				 (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
            	
            	// The loaded collection object is stored and returned to every caller until it
            	// expires, so callers share it. Guava rejects a null returned from load with
            	// InvalidCacheLoadException.
            	Collection<String> configList = configurationCacheService.findConfigurationsForProject_ComponentAware(
            			projectUri, true, false, false);
            	
            	// The guard skips building the message string when debug logging is off.
            	if (log.isDebugEnabled()) { 
            		log.debug("CRRRS4120I Loaded Permission ProjectConfigurations Cache for project " + projectUri + " cached configurations " + configList.size()); //$NON-NLS-1$ //$NON-NLS-2$
            	}
            	
            	return configList;
            }
        };
    }

    public Collection<String> getConfigurationsForProject(String projectUri) {
    	if (log.isDebugEnabled()) {
    		log.debug("CRRRS4120I Get Permission ProjectConfigurations for project " + projectUri); //$NON-NLS-1$
    	}
    	try {
    		return this.projectConfigurations.get(projectUri);
    	} catch (ExecutionException eex) {
    		// ExecutionException carries a checked exception thrown by the loader;
    		// Throwables.propagate wraps it in a RuntimeException. Unchecked loader failures come
    		// out of get as UncheckedExecutionException and bypass this catch.
    		throw Throwables.propagate(eex);
    	}       
    }
}
