/*
 * Holds the server-side caches for versioned configurations and components and coordinates how
 * they are read and invalidated. A lookup resolves a string id to a handle through an id cache,
 * then resolves the handle's UUID to the item through an item cache. An unknown id yields null,
 * while a handle with no cached configuration raises TeamRepositoryException. Configuration
 * changes are not applied at once: they are queued to run after the outermost transaction succeeds
 * with writes, so a failed or read-only transaction leaves those caches as they were. All caches
 * report statistics under one shared counter group name.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EObject;

public class VVCCacheManager  {

	/**
	 * Caches work in pairs. An id cache maps a public id string to a handle, and an item cache
	 * maps the handle's UUID string to the loaded item.
	 */
	private final ComponentIdCache componentIdCache;
	private final ComponentCache componentCache;
	private ConfigurationIdCache configIdCache;

	/**
	 * Holds one ConceptToVersionCache per configuration, keyed by configuration id.
	 * getConceptToVersionCache reads it, and handleRemoveConfiguration evicts from it.
	 */
	private ConfigurationToConceptVersionCache configToConceptVersionCache;

	/**
	 * Maps a storage key back to its concept id, fed from configuration updates once they commit.
	 */
	private StorageConceptCache storageConceptCache;

	/**
	 * A single handler that createConceptToVersionCache passes to every ConceptToVersionCache it
	 * builds, so all of them count under the one ConceptToVersionCache name.
	 */
	private CacheCounterHandler handlerForConceptToVersionCache;
	private OldConceptToConfigurationVersionCache conceptToConfigVersionCache;
	private ConfigurationCache configCache;
    
    Logger LOGGER = Logger.getLogger(VVCCacheManager.class);
    
    private static final String CACHE_SUMMARY_GROUP_NAME = "VVC Cache Statistics";
	private IServerQueryService queryService;
    private IInternalTransactionService transactionService;
    
	/**
	 * Reads the repository service property on each call and falls back to false when it is not
	 * set.
	 */
	public boolean isMigrationInProgress() {
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty(
                "com.ibm.team.repository.service.internal.migratingRepository", false);
	}
	
	public static class Services {
		public IRepositoryItemService itemService;
		public IServerQueryService queryService;
		
		public Services(IRepositoryItemService itemService, IServerQueryService queryService) {
			this.itemService = itemService;
			this.queryService = queryService;
		}
		
	}
	
	private ICounterService counterService;

	/**
	 * Creation order matters here. configCache must be assigned before
	 * conceptToConfigVersionCache, which receives it. configToConceptVersionCache is built last
	 * and is handed this manager after every other cache field is set.
	 */
	public VVCCacheManager(IRepositoryItemService itemService, IServerQueryService serverQueryService, IInternalTransactionService internalTransactionService, ICounterService iCounterService) {
		queryService = serverQueryService;
		transactionService = internalTransactionService;
        counterService = iCounterService;

		componentIdCache = new ComponentIdCache(iCounterService, serverQueryService, CACHE_SUMMARY_GROUP_NAME);
		componentCache = new ComponentCache(iCounterService, itemService, CACHE_SUMMARY_GROUP_NAME);
		
		handlerForConceptToVersionCache = new CacheCounterHandler(counterService, CACHE_SUMMARY_GROUP_NAME, "ConceptToVersionCache");
		configIdCache = new ConfigurationIdCache(counterService, serverQueryService, CACHE_SUMMARY_GROUP_NAME);
		configCache = new ConfigurationCache(counterService, itemService, CACHE_SUMMARY_GROUP_NAME);
		storageConceptCache = new StorageConceptCache(counterService, serverQueryService, CACHE_SUMMARY_GROUP_NAME);
		conceptToConfigVersionCache = new OldConceptToConfigurationVersionCache(configCache, counterService, queryService, CACHE_SUMMARY_GROUP_NAME);
		configToConceptVersionCache = new ConfigurationToConceptVersionCache(this, CACHE_SUMMARY_GROUP_NAME);
	}
	
	protected IServerQueryService getServerQueryService() {
		return queryService;
	}

	protected ICounterService getCounterService() {
		return counterService;
	}

	protected ConfigurationCache getConfigurationCache() {
		return configCache;
	}

	protected static String getCacheGroupName() {
		return CACHE_SUMMARY_GROUP_NAME;
	}
	
	private IInternalTransactionService getInternalTransactionService() {
    	return transactionService;
    }

	
	/**
	 * Throws for a null id or an id naming no configuration. Otherwise it returns true only when
	 * the type literal equals the snapshot type constant.
	 */
	protected boolean isConfigurationBaseline(String configurationId) throws TeamRepositoryException {
		String configType = getConfigurationType(configurationId);
        return configType.equals(IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
	}

	private String getConfigurationType(String configurationId) throws TeamRepositoryException {
		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null");
		// getConfiguration returns null for an id the id cache does not know, and that null is
		// turned into an exception here.
		Configuration configuration = getConfiguration(configurationId);
		if (configuration == null)
			throw new TeamRepositoryException("Configuration not found in repository: " + configurationId );
		return configuration.getType().getLiteral();
	}

	/**
	 * Returns null for an id the id cache reports as not found, but throws if the resulting handle
	 * maps to no cached configuration.
	 */
	public Configuration getConfiguration(String configurationId) throws TeamRepositoryException {
		return getConfiguration(getConfigurationHandleFromCache( configurationId ));
	}

	public Configuration getConfiguration(ConfigurationHandle configHandle) throws TeamRepositoryException {
		if ( configHandle == null ) return null;
    	Configuration config = configCache.get(configHandle.getItemId().getUuidValue());
    	if (config == null)
    		throw new TeamRepositoryException("Configration not found: " + configHandle );
    	return config;
	}

	/**
	 * Only ItemNotFoundException becomes null. Any other TeamRepositoryException from the id cache
	 * still propagates.
	 */
	private ConfigurationHandle getConfigurationHandleFromCache(String configurationId) throws TeamRepositoryException  {
		try {
			return configIdCache.get(configurationId);
		} catch (ItemNotFoundException e) {
			return null;
		}
	}

	/**
	 * A null id and an unknown id both give null. A found handle is resolved through the handle
	 * overload below by its UUID.
	 */
	public Component getComponentFromCache(String componentId) throws TeamRepositoryException {
		if ( componentId == null ) return null;
		ComponentHandle handle = null;
		try {
			handle =  componentIdCache.get(componentId);
		} catch (ItemNotFoundException e) {
			return null;
		}
		return getComponentFromCache(handle);
	}

	public Component getComponentFromCache(IComponentHandle componentHandle) throws TeamRepositoryException {
		if ( componentHandle != null )
			return componentCache.get(componentHandle.getItemId().getUuidValue());
		else
			return null;
	}

	/**
	 * Evicts immediately, unlike the configuration handlers below that wait for the transaction.
	 * The handle must not be null, because its item id is read directly.
	 */
	public void invalidateComponent(IComponentHandle componentHandle) {
		componentCache.remove(componentHandle.getItemId().getUuidValue());
	}
	
	/**
	 * Turns one configuration's pending concept updates into three cache batches and applies them
	 * only after a successful writing transaction. It then queues a task that creates change
	 * events from the update object.
	 */
	public void handleConfigurationUpdates( final UnReferencedVersionsToConsider update,
			final ConcurrentHashMap<String, IVVCConfigurationCacheService.VersionAndStorage> localUpdatesInConfig, final ConceptToVersionCache conceptToVersionCache ) {
		final Map<String, String> storageCacheUpdates = new ConcurrentHashMap<String, String>();
		final Map<String, OldConfigToVersionInfos> conceptConfigCacheUpdates = new ConcurrentHashMap<String, OldConfigToVersionInfos>();
		// For example, the input {c1 -> (v1, s1), c2 -> DELETED_MARKER} gives storageCacheUpdates
		// {s1 -> c1}. conceptConfigCacheUpdates gets fresh entries for both c1 and c2.
		for (Map.Entry<String, IVVCConfigurationCacheService.VersionAndStorage> updateEntry : localUpdatesInConfig.entrySet()) {
			// Deleted entries have no storage to map back to their concept
			if (updateEntry.getValue() != VVCConfigurationCacheService.DELETED_MARKER) {
				// Inverts the entry so the storage key points back to its concept. If two concepts
				// share a storage key, the one met later in iteration wins.
				storageCacheUpdates.put(updateEntry.getValue().storage, updateEntry.getKey());
			}
			// Every concept, deleted ones included, gets a new empty OldConfigToVersionInfos, so
			// all changed concepts reach conceptToConfigVersionCache.addAndReplace.
			conceptConfigCacheUpdates.put(updateEntry.getKey(), new OldConfigToVersionInfos());
		}

		// Cache writes wait for the end of the outermost transaction and are skipped on failure or
		// a read-only outcome. The three batches are applied in this order: storage map,
		// concept-to-version map, concept-to-configuration map.
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(
				new IPostOutermostTransactionSyncExecutor() {
					@Override
					public void transactionFailed() {}
					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						if ( !wasReadOnly ) {
							storageConceptCache.addAndReplace(storageCacheUpdates);
							conceptToVersionCache.addAndReplace(localUpdatesInConfig);
							conceptToConfigVersionCache.addAndReplace(conceptConfigCacheUpdates);
						}
					}
				}
		);
		// Queued after the cache executor as a post-transaction task, with the update object as
		// its only argument.
		getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc",
				"CreateChangeEventForConfigUpdatesAsyncTask", new EObject[] { update });
	}


	/**
	 * After a successful writing transaction, this evicts the configuration from the item cache by
	 * UUID, from the id cache by id, and drops its ConceptToVersionCache by id.
	 */
	public void handleRemoveConfiguration(final Configuration config) {
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(
				new IPostOutermostTransactionSyncExecutor() {
					@Override
					public void transactionFailed() {}
					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						if ( !wasReadOnly ) {
							configCache.remove(config.getItemId().getUuidValue());
							configIdCache.remove(config.getId());
							configToConceptVersionCache.remove(config.getId());
						}
					}
				}
		);
	}
	
	/**
	 * After a successful writing transaction, this stores the new configuration and its handle, so
	 * later lookups by UUID or id return the updated item. The configuration's
	 * ConceptToVersionCache entry is left as it is.
	 */
	public void handleReplaceConfiguration( final Configuration updatedConfig ) {
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(
				new IPostOutermostTransactionSyncExecutor() {
					@Override
					public void transactionFailed() {}
					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						if ( !wasReadOnly ) {
							configCache.put(updatedConfig.getItemId().getUuidValue(), updatedConfig);
							configIdCache.put(updatedConfig.getId(), (ConfigurationHandle)updatedConfig.getItemHandle());
						}
					}
				}
		);
	}

	/**
	 * Delegates to configToConceptVersionCache, keyed by the configuration's id. The configuration
	 * must not be null.
	 */
	public ConceptToVersionCache getConceptToVersionCache(Configuration configuration) throws TeamRepositoryException {
		return configToConceptVersionCache.get(configuration.getId());
	}

	public StorageConceptCache getStorageConceptCache() {
		return storageConceptCache;
	}

	public OldConceptToConfigurationVersionCache getConceptToConfigVersionCache() {
		return conceptToConfigVersionCache;
	}

	/**
	 * Throws for an unknown id. The new cache is tied to the configuration, its snapshot flag,
	 * this manager and the shared counter handler, and this method does not store it anywhere.
	 */
	public ConceptToVersionCache createConceptToVersionCache(String configurationId) throws TeamRepositoryException {
	    Configuration configuration = getConfiguration(configurationId);
        if (configuration == null)
            throw new TeamRepositoryException("Configuration not found in repository: " + configurationId );
        return new ConceptToVersionCache(configuration, isConfigurationBaseline(configurationId), this, handlerForConceptToVersionCache);
	    
	}
	
	/**
	 * Rejects null or empty input with IllegalArgumentException and returns one
	 * ConceptToVersionCache per configuration.
	 */
	public Map<Configuration, ConceptToVersionCache> getCaches(Set<Configuration> configIds) 
            throws TeamRepositoryException {
        if (configIds == null)
        {
            throw new IllegalArgumentException("configIds must not be null");
        }
        if (configIds.isEmpty())
        {
            throw new IllegalArgumentException("configIds must not be empty");
        }
        
        
        // A LinkedHashMap keeps results in the set's iteration order. The initial capacity of 1
        // just grows as entries are added.
        Map<Configuration, ConceptToVersionCache> results = new LinkedHashMap<Configuration, ConceptToVersionCache>(1);
        for (Configuration configId : configIds) {
            if (results.containsKey(configId))
                continue;
            
            // Each entry comes from configToConceptVersionCache under the configuration's id, the
            // same path that getConceptToVersionCache takes.
            ConceptToVersionCache value = getConceptToVersionCache(configId);
            results.put(configId, value);
        }

        return results;
    }	

}
