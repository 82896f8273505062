/*
 * Keeps in-memory caches for versioning items (components, change sets, configurations,
 * context-to-component ids, storage-to-concept and concept-to-configuration-version) and answers
 * lookups through them. A lookup by id goes through an id cache to a handle, then through an item
 * cache keyed by the handle's UUID value. Writes to the caches are queued as
 * post-outermost-transaction executors and applied only when that transaction succeeds and was not
 * read-only. Activation may start a background thread that preloads configurations in chunks, and
 * getConceptToConfigVersionCache stops and joins that thread before handing out the version cache.
 * Version queries expand a configuration id into the set of relevant configurations (parents,
 * dependents) and ask the version cache for each concept's version within that set.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutorBulkElement;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Each of the nine long-lived caches is built once in the constructor, and every one is given the
 * same counter service and CACHE_SUMMARY_GROUP_NAME.
 */
public class LocalConfigMgmtCacheManager {
	
    /**
     * Maps a component id string to its ComponentHandle; componentCache below maps that handle's
     * UUID value to the Component.
     */
    private final ComponentIdCache componentIdCache;
    private final ComponentCache componentCache;
    /**
     * Keyed by a context UUID and returns the collection of component id strings for that context.
     */
    private final ContextToComponentIdCache contextToComponentIdCache;
    
    /**
     * Maps a configuration's getId() string to its ConfigurationHandle; configCache maps the
     * handle's UUID value to the full Configuration.
     */
    private final ConfigurationIdCache configIdCache;
    private final ConfigurationCache configCache;
        
    /**
     * Maps a storage URL to its concept URI, as filled by handleCacheUpdates and read by
     * getConceptFromCache.
     */
    private final StorageConceptCache storageConceptCache;
    /**
     * Built with configCache and storageConceptCache. Other code reaches it through
     * getConceptToConfigVersionCache so that any running preload is stopped first; the preload
     * thread itself uses the field directly.
     */
    private final ConceptToConfigurationVersionCache conceptToConfigVersionCache;
    
	private final IRepositoryItemService itemService;
	private final IServerQueryService queryService;
	private final IInternalTransactionService transactionService;
	private final IJPIMappingService jpiService;
	private final ICounterService counterService;
	private final IComponentMetadataProviderManagerService providerManagerService;
	
	// The below Thread is started from "handleActivation".  Please note that this will be null
	//  if the thread is not started.
	private volatile Thread cachePrePopulatingThread = null ;
	/**
	 * Set by getConceptToConfigVersionCache and read by the preload thread before each chunk, so a
	 * stop request takes effect only between chunks and never part-way through one.
	 */
	private boolean stopCachePrePopulatingThread = false ;
	
	private static final String NO_OF_CONFIGS_TO_BATCH_PROCESS_DURING_PRELOAD =
			      "com.ibm.team.repository.service.internal.vvc.noOfConfigsToBatchProcessDuringPreload";
	
	/**
	 * Read once when the class loads, from a system property with default 10, and used as the
	 * chunk size for the preload. A value that is not an integer makes Integer.parseInt throw
	 * during class initialization.
	 */
	private static final int noOfConfigsToBatchProcessDuringPreload =
			         Integer.parseInt(System.getProperty(NO_OF_CONFIGS_TO_BATCH_PROCESS_DURING_PRELOAD, "10"));
	
	public static final String CACHE_SUMMARY_GROUP_NAME = "local config mgmt cache statistics";
	
    /**
     * Sentinels compared by identity: handleCacheUpdates uses != against DELETED_MARKER, so only
     * this exact instance marks a deletion, not an equal copy.
     */
    public static final VersionInfoInternal DELETED_MARKER = new VersionInfoInternal("<deleted>", "<deleted>");
    public static final VersionInfoInternal VERSION_NOT_FOUND_MARKER = new VersionInfoInternal("<notfound>", "<notfound>");
	
	 // set up the logger
    Logger LOGGER = Logger.getLogger(LocalConfigMgmtCacheManager.class);
	
	/**
	 * The services are stored first and the caches built after. conceptToConfigVersionCache is
	 * built last because it takes configCache and storageConceptCache as arguments. The change set
	 * caches are declared further down but, being final, must still be assigned here.
	 */
	public LocalConfigMgmtCacheManager(
			IRepositoryItemService iService, 
			IServerQueryService sService, 
			IInternalTransactionService iTService, 
			ICounterService iCService,
			IJPIMappingService jpiService,
			IComponentMetadataProviderManagerService providerManagerService) {
		this.itemService = iService;
		this.queryService = sService;
		this.transactionService = iTService;
		this.jpiService = jpiService;
		this.counterService = iCService;
		this.providerManagerService = providerManagerService;
		
		componentIdCache = new ComponentIdCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
		componentCache = new ComponentCache(iCService, iService, CACHE_SUMMARY_GROUP_NAME);
		changeSetIdCache = new ChangeSetIdCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
		changeSetCache = new ChangeSetCache(iCService, iService, CACHE_SUMMARY_GROUP_NAME);
		contextToComponentIdCache = new ContextToComponentIdCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
		
		configIdCache = new ConfigurationIdCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
		configCache = new ConfigurationCache(iCService, iService, CACHE_SUMMARY_GROUP_NAME);
		
		storageConceptCache = new StorageConceptCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
		conceptToConfigVersionCache = new ConceptToConfigurationVersionCache(
				configCache, storageConceptCache, iCService, sService, providerManagerService, CACHE_SUMMARY_GROUP_NAME);
	}
	
	/**
	 * Covers the nine caches held in fields; the bulk caches that QueryFilterExecutor creates for
	 * each call are not included.
	 */
	public void updateCacheHitRatioForAllCaches() {
		componentIdCache.updateCacheHitRatio();
		componentCache.updateCacheHitRatio();
		changeSetIdCache.updateCacheHitRatio();
		changeSetCache.updateCacheHitRatio();
		contextToComponentIdCache.updateCacheHitRatio();
		configIdCache.updateCacheHitRatio();
		configCache.updateCacheHitRatio();
		storageConceptCache.updateCacheHitRatio();
		conceptToConfigVersionCache.updateCacheHitRatio();
	}
	
	private IRepositoryItemService getRepositoryItemService() {
		return itemService;
	}
	
	private IServerQueryService getServerQueryService() {
		return queryService;
	}
	
	private IInternalTransactionService getInternalTransactionService() {
		return transactionService;
	}

	/**
	 * Returns without starting any thread when the repository is being migrated or when the cache
	 * policy is not pre-populate; in both cases cachePrePopulatingThread stays null and
	 * getConceptToConfigVersionCache skips the join.
	 */
	public void handleActivation() {
		
		boolean migratingRepository = RepositoryServiceProperties.INSTANCE.getBooleanProperty(
		           "com.ibm.team.repository.service.internal.migratingRepository", 
		           false);
		
		if (migratingRepository) {
         return;
		}
		
		// If the cache pre population is not set to pre-populate it will not do anything
		if ( !AbstractHelperCache.isCachePrePopulate() ) {
			return ;
		}
		
		// The purpose of the below Thread is to populate the Local Caches at activation time
		// in the background.
		this.cachePrePopulatingThread = new Thread (
				new Runnable () {
					@Override
					public void run() {
						 handlePrePopulationOfCaches();
						}
					} 
				, "Populating the local versioning caches since the policy was set to pre_populate"
				);
		LOGGER.debug("Populating the local versioning caches thread started");
		cachePrePopulatingThread.start();
	}
	
	/**
	 * Fetches the configurations to preload and populates the configuration id, configuration
	 * and version caches chunk by chunk.
	 */
	private void handlePrePopulationOfCaches() {
		
		IItem[] allConfigurations = new IItem[0];			
		try {
			LOGGER.debug("Fetching the configurations to preload");
			long startTime = System.currentTimeMillis() ;
			// The query orders configurations by creation time, newest first, so the capped fetch
			// below keeps the most recently created ones.
			IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryAllConfigurations(), new Object[]{});
			if(queryResult.hasNext()){
				// Only one batch of handles is taken, so the preload size is the smaller of the
				// configured preload count and 2048. For example, a count of 5000 loads 2048
				// configurations and a count of 300 loads 300; any further query results are not
				// read.
				int no_of_handles_to_fetch = Math.min(AbstractConfigurationHelperCache.noOfConfigsToPreload.intValue(), 2048);
				allConfigurations = getRepositoryItemService().fetchItems(queryResult.nextHandles(no_of_handles_to_fetch), IRepositoryItemService.COMPLETE);
			}		
			long endTime = System.currentTimeMillis() ;
			LOGGER.debug("Retrieved all confgurations " + (endTime - startTime) + " ms") ;
			
			// nothing to populate so return
			if ( allConfigurations.length == 0 ) {
				return ;
			}
			
			// With 25 configurations and a chunk size of 10 this gives chunks of 10, 10 and 5,
			// each processed fully before the stop flag is checked again.
			List<List<IItem>> partitions = calculateChunks(Arrays.asList(allConfigurations), noOfConfigsToBatchProcessDuringPreload);

			LOGGER.debug("Populating total configurations = " + allConfigurations.length);
			LOGGER.debug("Chunk size for breaking down total configurations = " + noOfConfigsToBatchProcessDuringPreload);
			
			for( List<IItem> configs : partitions ) {
				
				IItem[] partitionConfigurations = new IItem[configs.size()];
				partitionConfigurations = configs.toArray(partitionConfigurations);
				LOGGER.debug("*************************************************************************");
				LOGGER.debug("Populating configuration chunk size of " + partitionConfigurations.length);
					
				// Stop early when another thread needs the version cache (see getConceptToConfigVersionCache).
				if ( stopCachePrePopulatingThread ) {
					LOGGER.debug("Populating the local versioning caches thread got interrupted");
					return ;
				}
			
				LOGGER.debug("Populating configuration Id cache");
	            startTime = System.currentTimeMillis() ;
		        // For each chunk the id cache is filled first, then the configuration cache, then
		        // the version and storage caches.
		        this.populateConfigIdCache(partitionConfigurations);
		        endTime = System.currentTimeMillis() ;
		        LOGGER.debug("Populated configuration Id cache in " + (endTime - startTime) + " ms");
		    	
				LOGGER.debug("Populating configuration cache");
	            startTime = System.currentTimeMillis() ;
		        this.populateConfigCache(partitionConfigurations);
		        endTime = System.currentTimeMillis() ;
		        LOGGER.debug("Populated configuration cache in " + (endTime - startTime) + " ms");
				
				LOGGER.debug("Populating version cache");
	            startTime = System.currentTimeMillis() ;
		        populateVersionAndStorageCaches(partitionConfigurations);
		        endTime = System.currentTimeMillis() ;
		        LOGGER.debug("Populated version cache in " + (endTime - startTime) + " ms");
				
		    }
			
		} catch (TeamRepositoryException e) {
			LOGGER.error("Failed to pre-populate a helper cache", e);
			return ;
		}
	}
	
	private IItemQuery getItemQueryAllConfigurations() {
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// Descending creation time is what makes the size cap in handlePrePopulationOfCaches keep
		// the newest configurations.
		query.orderByDsc(model.creationTime());
		return query ;
	}
	
	/*
	 * Creates the Configuration Cache : {ConfigurationUUID --> Configuration}  
	 */
	private void populateConfigCache(IItem[] allConfigurations) {

        for (IItem configurationItem : allConfigurations) {
        	Configuration configuration = (Configuration)configurationItem ;
            // putIfAbsent keeps an entry already in the cache, for example one written by
            // handleReplaceConfiguration while the preload runs, instead of overwriting it with
            // the preloaded copy.
            configCache.putIfAbsent(configuration.getItemHandle().getItemId().getUuidValue(), configuration);
        }
        
        LOGGER.debug("Populated " + allConfigurations.length + " configurations");
	}
	
	private void populateConfigIdCache(IItem[] allConfigurations) {
		
        for (IItem configurationItem : allConfigurations) {
        	Configuration configuration = (Configuration)configurationItem ;
        	// The id string is the cache key, so configurations without an id are skipped here but
        	// still go into the configuration cache.
        	if (configuration.getId() != null) {
                configIdCache.putIfAbsent(configuration.getId(), (ConfigurationHandle) configuration.getItemHandle());
        	}
        }
        LOGGER.debug("Populated " + allConfigurations.length + " configuration ids");
	}

	/**
	 * Populate the ConceptToConfigurationVersionCache and StorageConceptCache at the same time
	 *
	 * @param allConfigurations
	 * @throws TeamRepositoryException
	 */
	private void populateVersionAndStorageCaches(IItem[] allConfigurations) throws TeamRepositoryException {

		// Counts the versions added to the ConceptToConfigurationVersionCache.
		long totalVersions = 0L;
		long startTime = System.currentTimeMillis();
        ArrayList<Configuration> list = new ArrayList<Configuration>(1);
        for (IItem configurationItem : allConfigurations) {
        	list.add((Configuration)configurationItem);
        }
        // The returned count is only used in the log line below.
        totalVersions = conceptToConfigVersionCache.populateCacheForConfigurations(list);
        long endTime = System.currentTimeMillis();
        LOGGER.debug("Populated version and storage caches in " + (endTime - startTime) + " ms");
        LOGGER.debug("Populated " + allConfigurations.length + " configurations with " + totalVersions + " versions.");
	}

	/**
	 * Looks up the handle for the given id in the configIdCache and then the
	 * Configuration for that handle in the configCache.
	 * Return null if it is not found. 
	 * 
	 * @param configurationId
	 * ( the getId() attribute of IConfigurationHandle ) 
	 * 
	 * that the caller is looking for.
	 * 
	 * @return Configuration 
	 * @throws TeamRepositoryException
	 */
	public Configuration getConfigurationFromCache(String configurationId) throws TeamRepositoryException {
		
		if ( configurationId == null ) {
			return null ;
		}
		
		ConfigurationHandle configurationHandle = null ;

		try {
			configurationHandle = configIdCache.get(configurationId);
		} catch (ItemNotFoundException e) {
			return null ;
		}
		
		return getConfigurationFromCache(configurationHandle);
	}
	
	public void invalidateContextCache(UUID associatedContext) {
		contextToComponentIdCache.remove(associatedContext);
	}
	
	/**
	 * Goes through getConceptToConfigVersionCache so that any running preload is stopped before
	 * the concept is removed. It removes the one concept from the version cache and the one
	 * storage key from the storage-to-concept cache.
	 */
	public void invalidateCachesForConceptAndStorage(String concept, String storage) {
		ConceptToConfigurationVersionCache cache = getConceptToConfigVersionCache();
		cache.removeConceptsFromCache(Arrays.asList(new String[]{concept}));
		storageConceptCache.remove(storage);
	}

	/**
	 * This API will take out the Configuration from the Configuration Cache mapped to an IConfigurationHandle
	 *
	 * @param configHandle - IConfigurationHandle
	 * @return Configuration
	 * @throws TeamRepositoryException
	 */
	public Configuration getConfigurationFromCache(IConfigurationHandle configHandle) 
			throws TeamRepositoryException {

		if ( configHandle == null ) {
			return null ;
		}

		return configCache.get(configHandle.getItemId().getUuidValue());
	}
	
	/**
	 * Same two-step resolution as configurations: a null id or an ItemNotFoundException from the
	 * id cache gives null.
	 */
	public Component getComponentFromCache(String componentId) throws TeamRepositoryException {
		if ( componentId == null ) {
			return null ;
		}
		ComponentHandle componentHandle = null ;
		try {
			componentHandle = componentIdCache.get(componentId);
		} catch (ItemNotFoundException e) {
			return null ;
		}
		return getComponentFromCache(componentHandle);
	}

	public Component getComponentFromCache(IComponentHandle componentHandle) throws TeamRepositoryException {
		if (componentHandle != null) {
			return componentCache.get(componentHandle.getItemId().getUuidValue());
		}
		return null;
	}
	
	/**
	 * Only the item cache entry is dropped. The id-to-handle entry stays, so a later lookup by id
	 * still finds the handle and asks componentCache for it again.
	 */
	public void invalidateComponent(IComponentHandle componentHandle) {
		componentCache.remove(componentHandle.getItemId().getUuidValue());
	}

	/**
	 * Declared here but assigned in the constructor together with the other caches.
	 */
	private final ChangeSetIdCache changeSetIdCache;
	private final ChangeSetCache changeSetCache;

	/**
	 * Same pattern as components and configurations: id to ChangeSetHandle, then UUID value to
	 * ChangeSet, with null for a null id or a missing id.
	 */
	public ChangeSet getChangeSetFromCache(String changeSetId) throws TeamRepositoryException {
		if ( changeSetId == null ) {
			return null ;
		}
		ChangeSetHandle changeSetHandle = null ;
		try {
			changeSetHandle = changeSetIdCache.get(changeSetId);
		} catch (ItemNotFoundException e) {
			return null ;
		}
		return getChangeSetFromCache(changeSetHandle);
	}

	public ChangeSet getChangeSetFromCache(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		if (changeSetHandle != null) {
			return changeSetCache.get(changeSetHandle.getItemId().getUuidValue());
		}
		return null;
	}
	
	/*
	 * Return the list of components based on context from the cache.
	 */
	public Collection<String> getComponentsFromCache(UUID associatedContext) throws TeamRepositoryException {
		
		if ( associatedContext != null ) {
			return contextToComponentIdCache.get(associatedContext);
		}
		
		return null;
	}
			
	/**
	 * Turns the per-concept updates of one configuration into two maps, storage URL to concept and
	 * concept to a ConfigToVersionInfos holding one entry for this configuration. Both maps are
	 * applied to the shared caches only after the outermost transaction commits as a write.
	 */
	public void handleCacheUpdates(final Configuration configuration, ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig) 
	{
		final Map<String, String> storageCacheUpdates = new ConcurrentHashMap<String, String>();
		final Map<String, ConfigToVersionInfos> conceptConfigCacheUpdates = new ConcurrentHashMap<String, ConfigToVersionInfos>();
		
		Iterator<Entry<String, VersionInfoInternal>> updatesItr = localUpdatesInConfig.entrySet().iterator();
		while ( updatesItr.hasNext() ) {
			Entry<String, VersionInfoInternal> updateEntry = updatesItr.next();
			VersionInfoInternal value = updateEntry.getValue();
			// Identity test: deleted concepts are left out of the storage-to-concept map but still
			// go into the version map below, so the version cache records the deletion.
			if (value != DELETED_MARKER) {
				// Do not store deleted mappings for storage/concept look up
				// That concept uri will no longer be resolved to any storage url
				storageCacheUpdates.put(value.getStorage(), updateEntry.getKey()) ;
			}
			ConfigToVersionInfos info = new ConfigToVersionInfos();
			info.add(configuration.getItemId(), 
					 new VersionInfoInternal(value.version, value.storage, value.creationTime, value.itemId, value.internal, value.ignored, true)) ;
			conceptConfigCacheUpdates.put(updateEntry.getKey(), info) ;
			
		}
	
		// Add the storage associated with the concept to the look up cache
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor( 
				new IPostOutermostTransactionSyncExecutor() {
					
					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						if ( !wasReadOnly ) {
							storageConceptCache.addAndReplace(storageCacheUpdates) ;
							// Goes through the getter, so if a preload is still running, this
							// callback waits for it to stop before replacing entries.
							getConceptToConfigVersionCache().addAndReplace(conceptConfigCacheUpdates) ;
						}
					}
					
					@Override
					public void transactionFailed() {
						// Nothing to do since the transaction has been rolled back
					}
				}) ;
	}

	/**
	 * Both entries are removed after commit: the configuration by its UUID value and the
	 * id-to-handle mapping by getId().
	 */
	public void handleRemoveConfiguration(Configuration config) {
		final Configuration configuration = config;
		
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor( 
				new IPostOutermostTransactionSyncExecutor() {
					
					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						if ( !wasReadOnly ) {
							configCache.remove(configuration.getItemId().getUuidValue());
							configIdCache.remove(configuration.getId()) ;
						}
					}
					
					@Override
					public void transactionFailed() {
						// Nothing to do since the transaction has been rolled back
					}
				}) ;
	}

	/**
	 * Mirrors handleRemoveConfiguration for change sets, removing the UUID-keyed item and the
	 * id-keyed handle only after a successful write transaction.
	 */
	public void handleRemoveChangeSet(ChangeSet changeSet) {
		final ChangeSet _changeSet = changeSet;
		
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor( 
				new IPostOutermostTransactionSyncExecutor() {
					
					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						if ( !wasReadOnly ) {
							changeSetCache.remove(_changeSet.getItemId().getUuidValue());
							changeSetIdCache.remove(_changeSet.getId()) ;
						}
					}
					
					@Override
					public void transactionFailed() {
						// Nothing to do since the transaction has been rolled back
					}
				}) ;
	}

	/**
	 * Uses put, not putIfAbsent, so the committed change set replaces any cached copy under both
	 * its UUID value and its id.
	 */
	public void handleReplaceChangeSet(ChangeSet changeSet) {
		final ChangeSet _changeSet = changeSet;
		
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor( 
				new IPostOutermostTransactionSyncExecutor() {
					
					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						if ( !wasReadOnly ) {
							changeSetCache.put(_changeSet.getItemId().getUuidValue(), _changeSet);
							changeSetIdCache.put(_changeSet.getId(), (ChangeSetHandle) _changeSet.getItemHandle()) ;
						}
					}
					
					@Override
					public void transactionFailed() {
						// Nothing to do since the transaction has been rolled back
					}
				}) ;
	}

	/**
	 * Uses put, not putIfAbsent, so the committed configuration overwrites the cached copy and the
	 * id mapping points at its current handle.
	 */
	public void handleReplaceConfiguration(Configuration updatedConfig) {
		final Configuration configuration = updatedConfig;
		
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor( 
				new IPostOutermostTransactionSyncExecutor() {
					
					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						if ( !wasReadOnly ) {
							configCache.put(configuration.getItemId().getUuidValue(), configuration);
							configIdCache.put(configuration.getId(), (ConfigurationHandle) configuration.getItemHandle()) ;
						}
					}
					
					@Override
					public void transactionFailed() {
						// Nothing to do since the transaction has been rolled back
					}
				}) ;		
	}

	/**
	 * @param configurationId	the getId() attribute of IConfigurationHandle
	 * @param conceptUri
	 * @return the current version of the concept in the configuration, or null
	 * @throws TeamRepositoryException 
	 */
	public VersionInfoInternal getCurrentVersionForConcept(String configurationId, String conceptUri) throws TeamRepositoryException {
		
		if ( configurationId == null ) {
			throw new IllegalArgumentException("configurationId must not be null") ;
		}
		
		if ( conceptUri == null ) {
			throw new IllegalArgumentException("conceptUris must not be null") ;
		}
		
		ArrayList<String> concepts = new ArrayList<String>(1) ;
		concepts.add(conceptUri) ;
		
		Map<String, VersionInfoInternal> version = getInternalCurrentVersionsForConcepts(configurationId, concepts, true, false, true);
		
		return version.get(conceptUri) ;
	}
	
	/**
	 * @param configurationId			the getId() attribute of IConfigurationHandle
     * @param conceptUris
     * @param includeParentConfigurations
     * @param includeDependents
	 * @param returnDeletedVersions
     * @return a map from concept URI to version
	 * @throws TeamRepositoryException
     */
	public Map<String, IVersionInfo> getExternalCurrentVersionsForConcepts(
			String configurationId, Collection<String> conceptUris,
			boolean includeParentConfigurations, boolean includeDependents, boolean returnDeletedVersions)
					throws TeamRepositoryException {
		
		Map<String, IVersionInfo> result = new HashMap<String, IVersionInfo>(1) ;
		
		updateCurrentVersionsForConcepts(configurationId, conceptUris,
				includeParentConfigurations, includeDependents, returnDeletedVersions, result);
		
		return result;
	}
	
	/**
     * @param configurationId			the getId() attribute of IConfigurationHandle
     * @param conceptUris
     * @param includeParentConfigurations
     * @param includeDependents
     * @param returnDeletedVersions
     * @return a map from concept URI to internal version
	 * @throws TeamRepositoryException
     */
	public Map<String, VersionInfoInternal> getInternalCurrentVersionsForConcepts(
			String configurationId, Collection<String> conceptUris, 
			boolean includeParentConfigurations, boolean includeDependents, boolean returnDeletedVersions)
					throws TeamRepositoryException {		
		
		Map<String, VersionInfoInternal> result = new HashMap<String, VersionInfoInternal>(1) ;
		
		updateCurrentVersionsForConcepts(configurationId, conceptUris,
				includeParentConfigurations, includeDependents, returnDeletedVersions, result);
		
		return result;
	}

	/**
	 * Takes a raw Map so that both public variants can share it. It expands the single
	 * configuration id into its relevant configurations and then asks the version cache for all
	 * concepts against that set at once.
	 */
	private void updateCurrentVersionsForConcepts(
			String configurationId, Collection<String> conceptUris,
			boolean includeParentConfigurations, boolean includeDependents,
			boolean returnDeletedVersions, Map result)
			throws TeamRepositoryException {
		if ( configurationId == null ) {
			throw new IllegalArgumentException("configurationId must not be null") ;
		}
		
		// An empty concept collection is rejected here, while a null configuration id is rejected
		// just above.
		if ( conceptUris == null || conceptUris.isEmpty() ) {
			throw new IllegalArgumentException("conceptUris must not be null and should not be empty") ;
		}
		
		ArrayList<String> configIds = new ArrayList<String>(1) ;
		configIds.add(configurationId) ;
		
		// Get all the relevant configurations from cache
		Set<Configuration> relevantConfigs = getAllRelevantConfigurations(configIds, includeParentConfigurations, includeDependents);
		
		Map<String, VersionInfoInternal> output = getConceptToConfigVersionCache().
				getVersions(conceptUris, relevantConfigs, returnDeletedVersions);
		
		result.putAll(output);
	}
	
	public String getConceptFromCache(String storageURL) throws TeamRepositoryException {
	    
	    return storageConceptCache.get(storageURL);
	}
	
	/**
	 * While a preload thread reference is set, this sets the stop flag and joins, so the caller
	 * waits until the current chunk finishes and the thread exits. The finally block clears the
	 * reference, so later calls skip the join; after an InterruptedException the reference is
	 * cleared even though the join did not complete.
	 */
	public ConceptToConfigurationVersionCache getConceptToConfigVersionCache() {
		
		Thread prePopulatingThread = cachePrePopulatingThread;
		if ( prePopulatingThread != null ) {
        try { 
				LOGGER.debug("Populating the local versioning caches thread is going to be stopped");
				stopCachePrePopulatingThread = true;
				prePopulatingThread.join();
				
			} catch (InterruptedException e) {
				LOGGER.error("Populating the local versioning caches thread got interrupted", e);
			}
			finally {
				LOGGER.debug("Populating the local versioning caches is completed");
				cachePrePopulatingThread = null ;
			}	
		}
		
		return conceptToConfigVersionCache;
	}

	/**
	 * For a change set configuration C with stream parent S and baseline grandparent B, this adds
	 * S and then B, each followed by its dependents when includeDependents is set. A missing
	 * parent or grandparent ends the walk early.
	 */
	private void getAllParents(
			Configuration configId, 
			String configType, 
            boolean includeDependents, 
            Set<Configuration> configurations) throws TeamRepositoryException {

		/*
		 * If the configType is Baseline then it has no parents
		 * If the configType is one of Stream, Change Set Immutable or Change Set Mutable then it has one parent
		 * For Change Set Immutable or Change Set Mutable its parent can have another parent.
		 * If the configType is Stream then its parent is not followed further.
		 * 
		 * So populate configurations collection accordingly. 
		 */
		if ( !configType.equals(ILocalConfigurationManagementService.CONFIG_TYPE_BASELINE) ) {
			
			// getConfigurationFromCache returns null for a null handle, so a configuration without
			// a full parent ends the walk here.
			Configuration parent = getConfigurationFromCache(configId.getFullParent());
			
			if ( parent == null ) {
				return ;
			}
			
			configurations.add(parent) ;
			if ( includeDependents ) { 
				addAllDependents(parent, configurations);
			}
			
			if ( !configType.equals(ILocalConfigurationManagementService.CONFIG_TYPE_CHANGE_SET_IMMUTABLE) && 
			     !configType.equals(ILocalConfigurationManagementService.CONFIG_TYPE_CHANGE_SET) ) {
				return ;
			}
			
			//Change set parent has one more parent
			Configuration grandParent = getConfigurationFromCache(parent.getFullParent());
			
			if ( grandParent == null ) {
				return ;
			}
			
			configurations.add(grandParent) ;
			if ( includeDependents ) { 
				addAllDependents(grandParent, configurations);
			}
			
			return ;
			
		} else {
			if ( includeDependents ) {
				addAllDependents(configId, configurations);
			}
			return ;
		}
		
	}
		
	/**
	 * The recursive form collects into a LinkedHashSet, which drops duplicates and keeps discovery
	 * order. The direct form returns the list from getDirectDependents as is.
	 */
	public Collection<Configuration> getDependents(Configuration configuration, boolean recursive)
	        throws TeamRepositoryException
	{
        if (recursive)
        {
            Set<Configuration> allDependents = new LinkedHashSet<Configuration>();
            addAllDependents(configuration, allDependents);
            return allDependents;
        }
        else
        {
            return getDirectDependents(configuration);
        }
	}
	
	/**
	 * Falls back through the hierarchy when a configuration has no dependents of its own. A
	 * baseline gets an empty list. Otherwise the parent's dependents are used, and if those are
	 * also empty and the configuration is not a stream, the grandparent's.
	 */
	private Collection<Configuration> getDirectDependents(Configuration configuration)
	        throws TeamRepositoryException
	{
	    List<IConfigurationHandle> handles = configuration.getDependents();
	    if (handles == null || handles.isEmpty())
	    {
	        // no dependents of its own, so fall back to the dependents of the parent and grandparent.
	        if (configuration.isBaseline())
	        {
	            return Collections.emptyList();
	        }
	        Configuration parent = getConfigurationFromCache(configuration.getFullParent());
	        if (parent != null)
	        {
	            handles = parent.getDependents();
	            if ((handles == null || handles.isEmpty()) && configuration.isStream() == false)
	            {
	                Configuration grandParent = getConfigurationFromCache(parent.getFullParent());
	                if (grandParent != null)
	                {
	                    // Checked only when assertions are enabled; otherwise the grandparent's
	                    // dependents are used whatever its type.
	                    assert grandParent.isBaseline();
	                    handles = grandParent.getDependents();
	                }
	            }
	        }
	        
	        if (handles == null || handles.isEmpty())
	        {
	            return Collections.emptyList();
	        }
	    }
	    // Each dependent handle is resolved through configCache, so the list holds the cached
	    // Configuration objects in handle order.
	    List<Configuration> configurations = new ArrayList<Configuration>(handles.size());
	    for (IConfigurationHandle dependent : handles)
	    {
	        configurations.add(getConfigurationFromCache(dependent));
	    }
	    return configurations;
	}
	
    /**
     * Walks dependents depth first. Set.add returning false stops the recursion at any
     * configuration already collected, so shared dependents are visited once and cycles terminate.
     */
    private void addAllDependents(Configuration configuration, Set<Configuration> configurations)
            throws TeamRepositoryException
    {
        Collection<Configuration> dependents = getDirectDependents(configuration);
        
        if ( dependents == null || dependents.isEmpty() ) {
            return;
        }
		
		for (ConfigurationHandle dependent : dependents) {
		
		    // Each dependent is looked up again by handle, and only a non-null cached
		    // configuration is added and recursed into.
		    Configuration config = getConfigurationFromCache(dependent);
		    
		    if ( config != null && configurations.add(config) ) {
		    	addAllDependents(config, configurations);
		    }
		}
    }

	/**
     * @param configIds 
     * 			The IDs to search
     * @param includeParentConfigurations
	 *			Also search parent configurations
     * @param includeDependents
	 *			Also search dependent configurations
	 * 
     * @return a set of configurations that should be searched
     * 
     * @throws TeamRepositoryException
     */
	public Set<Configuration> getAllRelevantConfigurations(Collection<String> configIds, 
			boolean includeParentConfigurations,
			boolean includeDependents) throws TeamRepositoryException {
		
		if ( configIds == null ) {
			throw new IllegalArgumentException("configIds must not be null") ;
		}
		
		if ( configIds.isEmpty() ) {
			throw new IllegalArgumentException("configIds must not be empty") ;
		}
		
	    
	    Set<Configuration> resultConfigs = new LinkedHashSet<Configuration>(1);
	    
		Iterator<String> configIdsItr = configIds.iterator();
		while ( configIdsItr.hasNext() ) {
			
			String configId = configIdsItr.next();
			// Ids with no cached configuration are skipped silently, so the result can be empty
			// when none of the ids resolve.
			Configuration configuration = getConfigurationFromCache(configId);
			
			if ( configuration == null ) {
				continue ;
			}
	    
	    String configType = configuration.getType().getLiteral();
	    // Insertion order in the result is the configuration itself, then its dependents, then its
	    // parents and their dependents.
	    resultConfigs.add(configuration);
	    
	    if (includeDependents) 
	    {   
	      // add the dependent configs to resultConfigs (if not already added)
	        addAllDependents(configuration, resultConfigs);
	    }
	    
		
		// Parents are walked only on request and only when a full parent handle exists.
		// getAllParents also adds dependents of a baseline itself when includeDependents is set,
		// which may repeat entries already present; the set ignores those.
		if ( includeParentConfigurations && configuration.getFullParent() != null ) {
			// Add parent
			getAllParents(configuration, configType, includeDependents, resultConfigs) ;
			}
		}
	    
	    return resultConfigs;
	}
	
	/**
	 * Breaks down a list of IItems in a smaller chunk as required
	 * 
	 * @param originalList
	 * @param transactionSize 
	 * @return List<List<IItem>> 
	 */
	private List<List<IItem>> calculateChunks(List<IItem> originalList, int transactionSize) {
	    List<List<IItem>> chunks = new LinkedList<List<IItem>>();
	    for (int i = 0; i < originalList.size(); i += transactionSize) {
	        chunks.add(originalList.subList(i, i + Math.min(transactionSize, originalList.size() - i)));
	    }
	    return chunks;
	}

	/**
	 * Each call returns a new executor, whose relevant configurations and components are computed
	 * on first use and kept for the executor's lifetime.
	 */
	public IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds) {
		return new QueryFilterExecutor(configIds);
	}
	
	private class QueryFilterExecutor implements IQueryFilterExecutor {
		/**
		 * Filled together with relevantComponents on the first scope check by either method and
		 * reused for all later checks on this executor, with parents and dependents both included.
		 */
		private Set<Configuration> relevantConfigs = null;
		private Set<String> relevantComponents = null;
		private final Collection<String> configIds;
		/**
		 * Replaced on each bulk check, so entries loaded for one call are not reused by the next.
		 */
		private ConceptToConfigurationVersionCacheForBulk bulkConceptToConfigVersionCache = null;
		private StorageConceptCacheForBulk bulkStorageToConceptCache = null;
		
		public QueryFilterExecutor(Collection<String> queryConfigIds) {
			this.configIds = queryConfigIds;
		}

		@Override
		public boolean checkQueryScopeFor(String storageURI, String componentURI) throws TeamRepositoryException {
			if (configIds == null || configIds.isEmpty()) {
				return true; // unscoped query is in scope
			}
			
			if (relevantConfigs == null) {
				relevantConfigs = getAllRelevantConfigurations(configIds, true, true);
				relevantComponents = getComponentIds(relevantConfigs);
			}
			
			// When a mapping service is present, both URIs are converted with jpiToUrl before any
			// lookup. A null component URI stays null and skips the component filter below.
			if (jpiService != null) {
				String relative;
				relative = jpiService.jpiToUrl(storageURI);
				storageURI = relative;
				relative = componentURI == null? null : jpiService.jpiToUrl(componentURI);
				componentURI = relative;
			}
		
			if (componentURI != null && !relevantComponents.contains(componentURI)) {
				return false;
			}
			
			String conceptURL = getConceptFromCache(storageURI);
			if (conceptURL == null) {
				return false;
			}
			// Goes through the getter, so a scope check also waits for any running preload to
			// stop.
			String versionURL = getConceptToConfigVersionCache().getVersion(conceptURL, storageURI, relevantConfigs);
			if (versionURL == null) {
				return false;
			}
			return true; // version is there
		}
		
		@Override
		public List<IQueryFilterExecutorBulkElement> checkQueryScopeFor(
				List<IQueryFilterExecutorBulkElement> storageURIsAcrossAllComponents) throws TeamRepositoryException {
			if (configIds == null || configIds.isEmpty()) {
				return storageURIsAcrossAllComponents; // unscoped query is in scope
			}

			// filter out for the elements that only correspond to the relevant components
			if (relevantConfigs == null) {
				relevantConfigs = getAllRelevantConfigurations(configIds, true, true);
				relevantComponents = getComponentIds(relevantConfigs);
			}
			List<IQueryFilterExecutorBulkElement> storageURIs = new ArrayList<IQueryFilterExecutorBulkElement>();
			for (IQueryFilterExecutorBulkElement hit : storageURIsAcrossAllComponents) {
				if (hit.getComponentURI() == null || relevantComponents.contains(hit.getComponentURI())) {
					// keep those storage hits that do not have a component URI or
					// belong to one of the considered components
					storageURIs.add(hit);
				}
			}
			
			
			// prepopulate the cache with the whole list of storageURIs
			List<IQueryFilterExecutorBulkElement> results = new ArrayList<IQueryFilterExecutorBulkElement>();
			
			// Fresh bulk caches are built for every call and loaded up front with all remaining
			// storage URIs and their concepts, so the per-element loop below reads from these
			// caches instead of the shared ones.
			bulkConceptToConfigVersionCache = new ConceptToConfigurationVersionCacheForBulk(
				configCache, counterService, getServerQueryService(), providerManagerService, CACHE_SUMMARY_GROUP_NAME);
			
			bulkStorageToConceptCache = new StorageConceptCacheForBulk(counterService, getServerQueryService(), CACHE_SUMMARY_GROUP_NAME);
			
			// The concept list returned for the storage URIs is what the version cache loads next,
			// so the storage load must come first.
			List<String> concepts = bulkStorageToConceptCache.bulkLoadCache(storageURIs, getServerQueryService(), null);
			
			bulkConceptToConfigVersionCache.bulkLoadCache(concepts, getServerQueryService());
			
			// check whether the corresponding version information can be found for each of the remaining storage hits
			for (IQueryFilterExecutorBulkElement element : storageURIs) {
				String uri = element.getStorageURI();
				String conceptURL = bulkStorageToConceptCache.get(uri);
				if (conceptURL != null) {
					String versionURL = bulkConceptToConfigVersionCache.getVersion(conceptURL, uri, relevantConfigs);
					if (versionURL != null) {
						results.add(element); // if there is no version information, it should be out of scope
					}
				}
			}
			
			return results;
		}

		/**
		 * Resolves each configuration's component handle through componentCache and collects the
		 * component ids in configuration order, with duplicates collapsed by the set.
		 */
		private Set<String> getComponentIds(Set<Configuration> configs) throws TeamRepositoryException {
			Set<String> components = new LinkedHashSet<String>(configs.size());
			for (Configuration config : configs) {
				Component component = getComponentFromCache(config.getComponent());
				// if component has no id, it can't be in the collection
				// of allowed component ids => omit it.
				if (component != null && component.getId() != null) { 
					components.add(component.getId());
				}
			}
			return components;
		}
		
	}
}
