/*
 * Keeps in-memory caches for local configuration management: configurations, components and change
 * sets (each looked up by string id through an id-to-handle cache, then by item UUID through a
 * handle-to-item cache), storage-URL-to-concept mappings, and per-configuration concept-to-version
 * caches. At activation it can pre-load up to 2048 configurations, newest first. The handle*
 * methods queue executors on the transaction service, so cache changes happen only after an
 * outermost transaction succeeds and was not read-only. Version lookups collect the relevant
 * configurations (the requested one, its dependents, its parents) in order and take the first
 * version found for each concept. The inner query filter uses the same caches to decide whether
 * storage URLs fall inside a configuration scope.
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
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Manages the caches used by local configuration management.
 */
public class LocalConfigMgmtCacheManager {
    
    /**
     * Component id string to component handle; built over the query service, while componentCache
     * below is built over the item service and maps item UUID strings to full components.
     */
    private final ComponentIdCache componentIdCache;
    private final ComponentCache componentCache;
    private final ChangeSetIdCache changeSetIdCache;
    private final ChangeSetCache changeSetCache;
    /**
     * Keyed by context UUID; getComponentsFromCache casts its values to a collection of component
     * id strings.
     */
    private final ContextToComponentIdCache contextToComponentIdCache;
    /**
     * Keyed by configuration id (getId), with a ConceptToVersionInfoCache per configuration as the
     * value; it is the only cache constructed with a reference back to this manager.
     */
    private final ConfigToConceptVersionInfoCache configToConceptVersionInfoCache;
    /**
     * Configuration id string to ConfigurationHandle; filled at activation with putIfAbsent and
     * overwritten by handleReplaceConfiguration.
     */
    private final ConfigurationIdCache configIdCache;
    /**
     * Keyed by the configuration's item UUID string, not by its id; every lookup here and at
     * activation uses getItemId().getUuidValue().
     */
    private final ConfigurationCache configCache;
    /**
     * Storage URL to concept URI, used by handleCacheUpdates and by the query filter's single-URL
     * check.
     */
    private final StorageConceptCache storageConceptCache;
    private final ConceptToConfigurationVersionCache conceptToConfigVersionCache;
    private final IRepositoryItemService itemService;
    private final IServerQueryService queryService;
    private final IInternalTransactionService transactionService;
    private final IJPIMappingService jpiService;
    private final ICounterService counterService;
    /**
     * Passed to every cache as its counter group, so the statistics of all caches made here are
     * reported together.
     */
    private static final String CACHE_SUMMARY_GROUP_NAME = "Local Configuration Management Cache Statistics"; //$NON-NLS-1$
    
    /**
     * Shared sentinel version info for a concept deleted in a configuration; handleCacheUpdates
     * tests for this exact instance with !=, while version resolution uses equals.
     */
    public static final VersionInfoInternal DELETED_MARKER = new VersionInfoInternal("<deleted>", "<deleted>"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final VersionInfoInternal VERSION_NOT_FOUND_MARKER = new VersionInfoInternal("<notfound>", "<notfound>"); //$NON-NLS-1$ //$NON-NLS-2$
    
    Logger LOGGER = Logger.getLogger(LocalConfigMgmtCacheManager.class);
    
    /**
     * Keeps the services for later use and builds every cache from them.
     */
    public LocalConfigMgmtCacheManager(IRepositoryItemService iService, IServerQueryService sService,
            IInternalTransactionService iTService, ICounterService iCService, IJPIMappingService jpiService) {
        itemService = iService;
        queryService = sService;
        transactionService = iTService;
        this.jpiService = jpiService;
        counterService = iCService;
        componentIdCache = new ComponentIdCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
        componentCache = new ComponentCache(iCService, iService, CACHE_SUMMARY_GROUP_NAME);
        changeSetIdCache = new ChangeSetIdCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
        changeSetCache = new ChangeSetCache(iCService, iService, CACHE_SUMMARY_GROUP_NAME);
        contextToComponentIdCache = new ContextToComponentIdCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
        
        configIdCache = new ConfigurationIdCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
        configCache = new ConfigurationCache(iCService, iService, CACHE_SUMMARY_GROUP_NAME);
        storageConceptCache = new StorageConceptCache(iCService, sService, CACHE_SUMMARY_GROUP_NAME);
        
        // Must follow the creation of configCache because it receives that instance; moving it
        // earlier would pass a null field.
        conceptToConfigVersionCache = new ConceptToConfigurationVersionCache(configCache, iCService, sService, CACHE_SUMMARY_GROUP_NAME);
        // Receives this manager while the constructor is still running, so it is created last,
        // after every other cache field is set.
        configToConceptVersionInfoCache = new ConfigToConceptVersionInfoCache(iCService, sService, this, CACHE_SUMMARY_GROUP_NAME);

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
     * Pre-population runs only when AbstractHelperCache.isCachePrePopulate() is true; a
     * TeamRepositoryException at any stage is logged and swallowed, so activation completes and
     * the caches hold whatever was loaded before the failure.
     */
    public void handleActivation() {
        // Empty default so that when the query returns nothing the length check below skips all
        // three population steps.
        IItem[] allConfigurations = new IItem[0];
        try {
            
            if (AbstractHelperCache.isCachePrePopulate()) {
                LOGGER.debug("Fetching All configurations"); //$NON-NLS-1$
                long startTime, endTime;
                startTime = System.currentTimeMillis();
                // Fetch all configurations to populate the config cache
                IItemQueryResult qres = getServerQueryService().queryItems(getItemQueryAllConfigurations(), new Object[0]);
                if (qres.hasNext()) {
                    // Limit the caching over No. of config
                    int no_of_handles_to_fetch = AbstractConfigurationHelperCache.noOfConfigsToCache > 2048 ? 2048
                            : AbstractConfigurationHelperCache.noOfConfigsToCache;
                    // COMPLETE fetches full items, which the populate methods below cast to
                    // Configuration.
                    allConfigurations = getRepositoryItemService().fetchItems(qres.nextHandles(no_of_handles_to_fetch),
                            IRepositoryItemService.COMPLETE);
                }
                endTime = System.currentTimeMillis();
                LOGGER.debug("Retrieved all confgurations " + (endTime - startTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ 
                
                if (allConfigurations.length > 0) {
                    LOGGER.debug("Populating configuration Id cache"); //$NON-NLS-1$
                    startTime = System.currentTimeMillis();
                    // Each stage is timed separately and logged at debug level; the three stages
                    // run in this fixed sequence over the same item array.
                    populateConfigIdCache(allConfigurations);
                    endTime = System.currentTimeMillis();
                    LOGGER.debug("Populated configuration Id cache in " + (endTime - startTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ 
                    
                    LOGGER.debug("Populating configuration cache"); //$NON-NLS-1$
                    startTime = System.currentTimeMillis();
                    populateConfigCache(allConfigurations);
                    endTime = System.currentTimeMillis();
                    LOGGER.debug("Populated configuration cache in " + (endTime - startTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ 
                    
                    LOGGER.debug("Populating configuration concept cache"); //$NON-NLS-1$
                    startTime = System.currentTimeMillis();
                    populateVersionAndStorageCaches(allConfigurations);
                    endTime = System.currentTimeMillis();
                    LOGGER.debug("Populated configuration concept cache in " + (endTime - startTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ 
                }
            }
        } catch (TeamRepositoryException e) {
            LOGGER.error("Failed to pre-populate a helper cache", e); //$NON-NLS-1$
        }
    }
    
    /**
     * Queries every configuration ordered by creation time descending, so the capped fetch in
     * handleActivation keeps the newest configurations.
     */
    private IItemQuery getItemQueryAllConfigurations() {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.orderByDsc(model.creationTime());
        return query;
    }

    /**
     * putIfAbsent keeps any entry already present, so pre-population never overwrites a
     * configuration cached by other code while activation was running.
     */
    private void populateConfigCache(IItem[] allConfigurations) {
        for (IItem configurationItem : allConfigurations) {
            Configuration configuration = (Configuration) configurationItem;
            configCache.putIfAbsent(configuration.getItemHandle().getItemId().getUuidValue(), configuration);
        }
        LOGGER.debug("Populated " + allConfigurations.length + " configurations"); //$NON-NLS-1$ //$NON-NLS-2$ 
    }
    
    private void populateConfigIdCache(IItem[] allConfigurations) {
        for (IItem configurationItem : allConfigurations) {
            Configuration configuration = (Configuration) configurationItem;
            // Configurations without an id are skipped because the id is the cache key; they still
            // enter the UUID-keyed configuration cache.
            if (configuration.getId() != null) {
                configIdCache.putIfAbsent(configuration.getId(),
                      (ConfigurationHandle) configuration.getItemHandle());
            }
        }
        LOGGER.debug("Populated " + allConfigurations.length + " configuration ids"); //$NON-NLS-1$ //$NON-NLS-2$ 
    }

    /**
     * For each configuration, builds its concept-to-version cache, pre-loads it together with the
     * shared storage-to-concept cache, adds the count returned to the version total, and registers
     * it under the configuration id with putIfAbsent.
     */
    private void populateVersionAndStorageCaches(IItem[] allConfigurations) throws TeamRepositoryException {
        long totalVersions = 0;
        long startTime = System.currentTimeMillis();
        for (IItem configurationItem : allConfigurations) {
            // A failure for one configuration throws out of the loop, so configurations after it
            // get no version cache; handleActivation catches and logs the exception.
            ConceptToVersionInfoCache conceptToVersionCache = configToConceptVersionInfoCache
                .createConceptToVersionCache((Configuration)configurationItem,queryService);
            // Populate vvc cache for the configuration item
            totalVersions = totalVersions
                    + conceptToVersionCache.prePopulateCacheIncludingStorageConceptCache(storageConceptCache, queryService);
            //populate configToConceptVersionInfoCache
            configToConceptVersionInfoCache.putIfAbsent(((Configuration)configurationItem).getId(), conceptToVersionCache);
        }
        long endTime = System.currentTimeMillis();
        LOGGER.debug("Populated version and storage caches in " + (endTime - startTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ 
        LOGGER.debug("Populated " + allConfigurations.length + " configuration concept urls with " + totalVersions + " versions."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
    }

    
    /**
     * Gets a configuration from the local configuration management cache by configuration ID.
     * 
     * @param configurationId a string representing the configuration id
     * @return a configuration item, or null if none is found
     * @throws TeamRepositoryException 
     */
    public Configuration getConfigurationFromCache(String configurationId) throws TeamRepositoryException {
        // A null id returns null without touching the caches.
        if (configurationId == null)
            return null;
        
        // check from id to handle
        ConfigurationHandle handle = null;
        try {
            // A miss surfaces as ItemNotFoundException and becomes null; any other
            // TeamRepositoryException propagates to the caller.
            handle = configIdCache.get(configurationId);
        } catch (ItemNotFoundException e) {
            return null;
        }
        // Second stage: the handle overload turns the handle into the full configuration through
        // the UUID-keyed cache.
        return getConfigurationFromCache(handle);
    }

    /**
     * Invalidates a context in the ContextToComponentIdCache.
     * 
     * @param associatedContext
     */
    public void invalidateContextCache(UUID associatedContext) {
        // Dropping the entry means the next getComponentsFromCache for this context gets its
        // answer from the cache's own get rather than from the removed entry.
        contextToComponentIdCache.remove(associatedContext);
    }
    
    public Configuration getConfigurationFromCache(IConfigurationHandle configHandle) throws TeamRepositoryException {
        // Null handles give null, so callers can pass an optional parent handle straight in, as
        // getAllParents does.
        if (configHandle == null)
            return null;
        
        return configCache.get(configHandle.getItemId().getUuidValue());
    }
    
    /**
     * Same two-stage lookup as for configurations: id to handle through componentIdCache, then
     * handle to component through componentCache.
     */
    public Component getComponentFromCache(String componentId) throws TeamRepositoryException {        
        if (componentId == null)
            return null;
        
        // check from id to handle
        ComponentHandle handle = null;
        try {
            handle = componentIdCache.get(componentId);
        } catch (ItemNotFoundException e) {
            return null;
        }
        
        return getComponentFromCache(handle);
    }

    public Component getComponentFromCache(IComponentHandle componentHandle)
            throws TeamRepositoryException {
    
        if (componentHandle != null) {
            return componentCache.get(componentHandle.getItemId().getUuidValue());
        }
        return null;
    
    }
    
    /**
     * Same two-stage lookup for change sets; a missing id returns null instead of throwing.
     */
    public ChangeSet getChangeSetFromCache(String changeSetId) throws TeamRepositoryException {
        if (changeSetId == null)
            return null;
        // check from id to handle
        ChangeSetHandle handle = null;
        try {
            handle = changeSetIdCache.get(changeSetId);
        } catch (ItemNotFoundException e) {
            return null;
        }
        
        return getChangeSetFromCache(handle);
    }

    public ChangeSet getChangeSetFromCache(IChangeSetHandle changeSetHandle)
            throws TeamRepositoryException {
        if (changeSetHandle != null) {
            return (ChangeSet) changeSetCache.get(changeSetHandle.getItemId().getUuidValue());
        }
        return null;
    }

    public Collection<String> getComponentsFromCache(UUID associatedContext) throws TeamRepositoryException {
        
        if (associatedContext != null) {
            // A null context yields null rather than an empty collection, so callers must check
            // for null.
            return (Collection<String>) contextToComponentIdCache.get(associatedContext);
        }
        
        return null;
    }

    /**
     * Builds the derived updates now and applies them only after the outermost transaction commits
     * a write, so a rolled-back transaction leaves every cache as it was. localUpdatesInConfig is
     * captured by reference and read when the transaction succeeds, so entries added to it before
     * then are applied as well.
     */
    public void handleCacheUpdates(final Configuration configuration, final ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig) 
            throws TeamRepositoryException {
        // Collect the updates and apply them to the caches once the transaction succeeds.
        
        final Map<String, String> storageCacheUpdates = new ConcurrentHashMap<String, String>();
        final Map<String, ConfigToVersionInfos> conceptConfigCacheUpdates = new ConcurrentHashMap<String, ConfigToVersionInfos>();
        for (Map.Entry<String, VersionInfoInternal> updateEntry : localUpdatesInConfig.entrySet()) {
            // Identity comparison: only the shared DELETED_MARKER instance is excluded, because a
            // deleted concept has no storage URL to map back to it.
            if (updateEntry.getValue() != DELETED_MARKER) {
                // Inverts the entry: concept "c1" whose version has storage "s1" becomes "s1" ->
                // "c1" in the storage-to-concept cache.
                storageCacheUpdates.put(updateEntry.getValue().getStorage(), updateEntry.getKey());
            }
            
            // Every updated concept, deleted ones included, gets a fresh empty
            // ConfigToVersionInfos for the concept-to-configuration-version cache.
            conceptConfigCacheUpdates.put(updateEntry.getKey(), new ConfigToVersionInfos());
        }
        // Looked up before the commit; if this configuration has no cached concept-to-version map
        // it is null and only the other two caches are updated.
        final ConceptToVersionInfoCache conceptToVersionCache = getConceptToVersionCache(configuration);
                
        getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {
	        // Nothing has been applied yet, so a failed transaction needs no undo.
	        public void transactionFailed() {
	        }
	
	        public void transactionSucceeded(boolean wasReadOnly) {
	            // A read-only transaction wrote nothing, so the caches keep their current entries.
	            if (!wasReadOnly) {
	                storageConceptCache.addAndReplace(storageCacheUpdates);
	                if (conceptToVersionCache != null) {
	                    conceptToVersionCache.addAndReplace(localUpdatesInConfig);
	                }
	                conceptToConfigVersionCache.addAndReplace(conceptConfigCacheUpdates);
	            }
	        }
        });
    }
    
    /**
     * After a committed write, removes the configuration from the UUID-keyed cache and from the
     * two id-keyed caches, in that sequence.
     */
    public void handleRemoveConfiguration(final Configuration config) {
        getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {
	        public void transactionFailed() {
	        }
	
	        public void transactionSucceeded(boolean wasReadOnly) {
	            if (!wasReadOnly) {
	                configCache.remove(config.getItemId().getUuidValue());
	                configIdCache.remove(config.getId());
	                configToConceptVersionInfoCache.remove(config.getId());
	            }
	        }
        });
    }
    
    /**
     * After a committed write, removes the change set from the UUID-keyed and the id-keyed caches.
     */
    public void handleRemoveChangeSet(final ChangeSet changeSet) {
        getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {
            public void transactionFailed() {
            }
	
	        public void transactionSucceeded(boolean wasReadOnly) {
	            if (!wasReadOnly) {
                    changeSetCache.remove(changeSet.getItemId().getUuidValue());
	                changeSetIdCache.remove(changeSet.getId());
	            }
	        }
        });

    }
    

    /**
     * Uses put rather than putIfAbsent, so the committed change set replaces any cached copy and
     * its id is mapped to its handle again.
     */
    public void handleReplaceChangeSet(final ChangeSet changeSet) {
        getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {
	        public void transactionFailed() {
	        }
	
	        public void transactionSucceeded(boolean wasReadOnly) {
	            if (!wasReadOnly) {
                    changeSetCache.put(changeSet.getItemId().getUuidValue(), changeSet);
	                changeSetIdCache.put(changeSet.getId(), (ChangeSetHandle) changeSet.getItemHandle());
	            }
	        }
        });

	}
    
    /**
     * Like handleReplaceChangeSet: after a committed write the configuration overwrites both its
     * UUID entry and its id-to-handle entry.
     */
    public void handleReplaceConfiguration(final Configuration updatedConfig) {
        getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {
	        public void transactionFailed() {
	        }
	
	        public void transactionSucceeded(boolean wasReadOnly) {
	            if (!wasReadOnly) {
                    configCache.put(updatedConfig.getItemId().getUuidValue(), updatedConfig);
	                configIdCache.put(updatedConfig.getId(), (ConfigurationHandle) updatedConfig.getItemHandle());
	            }
	        }
        });

	}
    
    /**
     * Single-concept form of the internal lookup with parents included, dependents excluded and
     * deleted versions returned, so a deleted concept comes back as DELETED_MARKER and an unknown
     * one as null.
     */
    public VersionInfoInternal getCurrentVersionForConcept(String configurationId, String conceptUri) throws TeamRepositoryException {
        
        if (configurationId == null)
            throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
        if (conceptUri == null)
            throw new IllegalArgumentException("conceptUris must not be null"); //$NON-NLS-1$

        ArrayList<String> concepts = new ArrayList<String>(1);
        concepts.add(conceptUri);
        
        Map<String, VersionInfoInternal> version =
            getInternalCurrentVersionsForConcepts(configurationId, concepts, true, false, true);

        return version.get(conceptUri);
        
    }
    
    /**
     * Shares updateCurrentVersionsForConcepts with the internal variant through a raw Map; the
     * values stored are VersionInfoInternal objects or null.
     */
    public Map<String, IVersionInfo> getExternalCurrentVersionsForConcepts(String configurationId, Collection<String> conceptUris, boolean includeParentConfigurations, boolean includeDependents, boolean returnDeletedVersions)
    throws TeamRepositoryException {
        
        Map<String,IVersionInfo> result = new HashMap<String,IVersionInfo>(1);

        updateCurrentVersionsForConcepts(configurationId, conceptUris, includeParentConfigurations, includeDependents,
                returnDeletedVersions, result);

        return result;
    }
    
    public Map<String, VersionInfoInternal> getInternalCurrentVersionsForConcepts(String configurationId, Collection<String> conceptUris, boolean includeParentConfigurations, boolean includeDependents, boolean returnDeletedVersions)
    throws TeamRepositoryException {
        
        Map<String,VersionInfoInternal> result = new HashMap<String,VersionInfoInternal>(1);

        updateCurrentVersionsForConcepts(configurationId, conceptUris, includeParentConfigurations, includeDependents,
                returnDeletedVersions, result);

        return result;
    }
    
    /**
     * Resolves each requested concept against the relevant configurations in order; the first
     * configuration that yields an entry for a concept decides it, and on return every requested
     * concept is a key of result, with null for those not found.
     */
    private void updateCurrentVersionsForConcepts(String configurationId, Collection<String> conceptUris, boolean includeParentConfigurations, boolean includeDependents, boolean returnDeletedVersions, Map result)
            throws TeamRepositoryException {
        
        if (configurationId == null)
            throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
        if (conceptUris == null || conceptUris.isEmpty())
            throw new IllegalArgumentException("conceptUris must not be null and "
                    + "should not be empty"); //$NON-NLS-1$

        // getAllRelevantConfigurations takes a collection, so the single id is wrapped in a
        // one-element list.
        ArrayList<String> configIds = new ArrayList<String>(1);
        configIds.add(configurationId);

        Set<Configuration> relevantConfigs =
            getAllRelevantConfigurations(configIds, includeParentConfigurations, includeDependents);
        
        // The returned LinkedHashMap follows relevantConfigs' order: the requested configuration,
        // then dependents, then parents, which sets the lookup precedence.
        Map<Configuration, ConceptToVersionInfoCache> configToVersionStorageMap =
            getCaches(relevantConfigs);

        Collection<String> urlsNotFound = new ArrayList<String>(1);
        final ArrayList<String> urlsToIterate = new ArrayList<String>(1);
        urlsToIterate.addAll(conceptUris);
        // The scan stops at the first configuration whose type value is 2 or 3; isChangeSet then
        // holds for the whole resolution.
        boolean isChangeSet = false;
        for (Configuration config : relevantConfigs) {
            // type values 2 and 3 are the change set configuration types
            switch (config.getType().getValue()) {
            case 2:
            case 3:
                isChangeSet = true;
                break;
            }

            if (isChangeSet) {
                break;
            }
        }
            
        for (Map.Entry<Configuration, ConceptToVersionInfoCache> entry : configToVersionStorageMap.entrySet()) {

            ConceptToVersionInfoCache cache = entry.getValue();
            // Configurations without a cached concept-to-version map are skipped and contribute
            // nothing.
            if (cache == null) {
                continue;
            }

            // Remove the urls we already found
            urlsToIterate.removeAll(result.keySet());

            ConfigurationType configType = entry.getKey().getType();

            // Only concepts with no result key yet are queried, so an entry found in an earlier
            // configuration is never replaced by a later one.
            Map<String, VersionInfoInternal> foundVersionInfoMap =
                cache.get(urlsToIterate);

            for (Map.Entry<String, VersionInfoInternal> foundVersionInfoEntry : foundVersionInfoMap.entrySet()) {
                
                VersionInfoInternal foundVersionInfo = foundVersionInfoEntry.getValue();
                
                if (foundVersionInfo != null) {
                    // When a change-set configuration is in scope, internal version infos are
                    // accepted only from change-set configurations; from any other type the
                    // continue skips to the next entry, leaving the concept for later
                    // configurations.
                    if (isChangeSet
                      && foundVersionInfo.internal) {
                        switch (configType.getValue()) {
                        case 2:
                        case 3:
                            break;
                        default:
                            continue;
                        }
                    }
                    
                    String concept = foundVersionInfoEntry.getKey();
                    // A deleted concept still gets a result key, null when deleted versions are
                    // not wanted, so later configurations cannot supply an older version for it.
                    if (DELETED_MARKER.equals(foundVersionInfo)) {
                        if (returnDeletedVersions) {
                            result.put(concept, foundVersionInfo);
                        } else {
                            // There was a deleted version info, meaning that it's not in the result.
                            result.put(concept, null);
                        }
                    } else {
                        result.put(concept, foundVersionInfo);
                    }
                }
            }

            // Stops once every requested concept has a key; if conceptUris holds duplicates the
            // counts never match and every cache is visited.
            if (result.size() == conceptUris.size()) {
                break;
            }
        }

        // Concepts not found in any cache map to null
        urlsNotFound.addAll(conceptUris);
        // Concepts no configuration resolved are added with a null value, so callers can rely on
        // every requested concept being a key.
        urlsNotFound.removeAll(result.keySet());
        
        for (String concept : urlsNotFound) {
            result.put(concept, null);
        }

    }

    /**
     * Maps a storage URL to its concept URI through the shared storage-to-concept cache.
     */
    public String getConceptFromCache(String storageURL) throws TeamRepositoryException {
        return storageConceptCache.get(storageURL);
    }
    
    public ConceptToConfigurationVersionCache getConceptToConfigVersionCache() {
        return conceptToConfigVersionCache;
    }

    /**
     * Keyed by configuration id, so the configuration must be non-null; the result is null when no
     * map is cached for it.
     */
    public ConceptToVersionInfoCache getConceptToVersionCache(Configuration configuration) throws TeamRepositoryException {
        
        // fetch the corresponding concept_version_storage cache from config_concept cache.
        return (ConceptToVersionInfoCache) configToConceptVersionInfoCache.get(configuration.getId());
    }

    /**
     * Returns a LinkedHashMap in the set's iteration order; a value is null when a configuration
     * has no concept-to-version cache, which updateCurrentVersionsForConcepts skips.
     */
    public Map<Configuration, ConceptToVersionInfoCache> getCaches(Set<Configuration> configIds)
            throws TeamRepositoryException {
        if (configIds == null) {
            throw new IllegalArgumentException("configIds must not be null"); //$NON-NLS-1$
        }

        if (configIds.isEmpty()) {
            throw new IllegalArgumentException("configIds must not be empty"); //$NON-NLS-1$
        }

        Map<Configuration, ConceptToVersionInfoCache> results = new LinkedHashMap<Configuration, ConceptToVersionInfoCache>(1);

        for (Configuration configId : configIds) {
            if (results.containsKey(configId)) {
                continue;
            }

            ConceptToVersionInfoCache value =
                (ConceptToVersionInfoCache) getConceptToVersionCache(configId);

            results.put(configId, value);
        }

        return results;
    }

    /**
     * A baseline adds no parents and only collects its own dependents when asked; any other type
     * adds its full parent, and change-set types also add the grandparent; a parent missing from
     * the cache ends the walk.
     */
    private void getAllParents(Configuration configId, String configType, boolean includeDependents, Set<Configuration> configurations) throws TeamRepositoryException {

        if (!configType.equals(ILocalConfigurationManagementService.CONFIG_TYPE_BASELINE)) {
            Configuration parent = getConfigurationFromCache(configId.getFullParent());
            if (parent == null)
                return;
            
            configurations.add(parent);

            if (includeDependents) {
                // The parent's dependents are collected before the grandparent is added, so they
                // come earlier in the ordered set.
                getAllDependents(parent, parent.getType().getLiteral(), configurations);
            }

            if (configType.equals(ILocalConfigurationManagementService.CONFIG_TYPE_CHANGE_SET_IMMUTABLE) || 
                configType.equals(ILocalConfigurationManagementService.CONFIG_TYPE_CHANGE_SET)) {
                Configuration grandParent = getConfigurationFromCache(parent.getFullParent());
                if (grandParent == null)
                    return;
                configurations.add(grandParent);

                if (includeDependents) {
                    getAllDependents(grandParent, grandParent.getType().getLiteral(), configurations);
                }
            }
        } else {
            if (includeDependents)
                getAllDependents(configId, configId.getType().getLiteral(), configurations);
        }

    }
    
    /**
     * @param configId
     * @param configType
     * @param configurations
     * @throws TeamRepositoryException
     */
    public void getAllDependents(Configuration configId, String configType, Set<Configuration> configurations) throws TeamRepositoryException {
        // When a non-baseline configuration has no dependents of its own, it borrows its parent's,
        // and falls back to the grandparent's when the parent has null dependents or has an empty
        // list while the configuration is not a stream.
        List<Configuration> dependents = configId.getDependents();
        
        if (dependents == null || dependents.isEmpty()) {
            if (configType.equals(ILocalConfigurationManagementService.CONFIG_TYPE_BASELINE))
                return;
            // get the dependents of parent
            Configuration parent = getConfigurationFromCache(configId.getFullParent());
            if (parent != null) {
                dependents = parent.getDependents();
                // Grouping: null parent dependents always fall back; an empty list falls back only
                // when the configuration type is not stream.
                if (dependents == null || (dependents.isEmpty()
                        && !configType.equals(ILocalConfigurationManagementService.CONFIG_TYPE_STREAM))) {
                    // fall back to the dependents of the grandparent
                    Configuration grandParentStream = getConfigurationFromCache(parent.getFullParent());
                    if (grandParentStream != null) {
                        dependents = grandParentStream.getDependents();
                    }
                }
            }
        }
        
        if (dependents != null && !dependents.isEmpty()) {
            for (ConfigurationHandle dependent : dependents) {
                Configuration config = getConfigurationFromCache(dependent);
                // Set.add returns false for a configuration already collected, so each one is
                // expanded once and cyclic dependents end the recursion.
                if (config != null && configurations.add(config)) {
                    getAllDependents(config, config.getType().getLiteral(), configurations);
                }
            }
        }
    }
    
    /**
     * Ids missing from the cache are skipped; for each found configuration the set gets the
     * configuration, then its dependents, then its parents. Example: a change set whose parent is
     * stream S and grandparent G, with parents and no dependents, gives change set, S, G in that
     * sequence.
     */
    public Set<Configuration>  getAllRelevantConfigurations(Collection<String> configIds, boolean includeParentConfigurations, boolean includeDependents) 
        throws TeamRepositoryException {
        if (configIds == null) {
            throw new IllegalArgumentException("configIds must not be null"); //$NON-NLS-1$
        }

        if (configIds.isEmpty()) {
            throw new IllegalArgumentException("configIds must not be empty"); //$NON-NLS-1$
        }

        // Preserve the order of the configuration ids.
        Set<Configuration> resultConfigs = new LinkedHashSet<Configuration>(1);
        for (String configId : configIds) {
            Configuration configuration = getConfigurationFromCache(configId);
            if (configuration == null)
                continue;
            
            String configType = configuration.getType().getLiteral();
            resultConfigs.add(configuration);

            if (includeDependents) {
                getAllDependents(configuration, configType, resultConfigs);
            }
            // The full-parent check keeps getAllParents from being called for top-level
            // configurations.
            if (includeParentConfigurations && configuration.getFullParent() != null) {
                getAllParents(configuration, configType, includeDependents, resultConfigs);
            }
        }
        return resultConfigs;
    }
    
    /**
     * The executor keeps only the id collection; configurations are resolved on its first scope
     * check.
     */
    public IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds) {
        return new QueryFilterExecutor(configIds); 
    }
    
    /**
     * Resolves the relevant configurations with parents and dependents once and reuses them for
     * every later check on the same executor, so configuration changes after the first check are
     * not seen by it.
     */
    private class QueryFilterExecutor implements IQueryFilterExecutor {
        private Set<Configuration> relevantConfigs=null;
        private final Collection<String> configIds;
        private ConceptToConfigurationVersionCacheForBulk bulkConceptToConfigVersionCache=null;
        private StorageConceptCacheForBulk bulkStorageToConceptCache=null;
        
        public QueryFilterExecutor(Collection<String> configIds) {
            this.configIds = configIds;
        }

        public boolean checkQueryScopeFor(String storageURL) throws TeamRepositoryException {
            // An absent or empty scope treats every storage URL as in scope.
            if (configIds == null || configIds.isEmpty()) {
                return true;
            }
            
            if (relevantConfigs == null) {
                relevantConfigs = LocalConfigMgmtCacheManager.this.getAllRelevantConfigurations(configIds, true, true);
            }
            // When a mapping service is present the incoming value is converted with jpiToUrl
            // before the storage-to-concept lookup.
            if(LocalConfigMgmtCacheManager.this.jpiService != null) {
                storageURL = LocalConfigMgmtCacheManager.this.jpiService.jpiToUrl(storageURL);
            }
            String conceptURL = LocalConfigMgmtCacheManager.this.getConceptFromCache(storageURL);
            if (conceptURL == null)
                return false;
            
            // The URL is in scope only if its concept has a version recorded for this storage URL
            // among the relevant configurations.
            String versionURL = LocalConfigMgmtCacheManager.this.getConceptToConfigVersionCache().getVersion(conceptURL, storageURL, relevantConfigs);
    
            if (versionURL != null)
                return true;
            return false;
        }

        /**
         * Fresh bulk caches are made for each call and replace those of any earlier call;
         * storage-to-concept mappings are bulk-loaded for all elements, then versions for the
         * concepts found, and elements are kept in input order when a version exists in the scope.
         */
        public List<IQueryFilterExecutorBulkElement> checkQueryScopeFor(List<IQueryFilterExecutorBulkElement> storageURIs) throws TeamRepositoryException {
            List<IQueryFilterExecutorBulkElement> results = new ArrayList<IQueryFilterExecutorBulkElement>();
            this.bulkConceptToConfigVersionCache = new ConceptToConfigurationVersionCacheForBulk(
                    LocalConfigMgmtCacheManager.this.configCache, LocalConfigMgmtCacheManager.this.counterService,
                    LocalConfigMgmtCacheManager.this.getServerQueryService(), CACHE_SUMMARY_GROUP_NAME);
            this.bulkStorageToConceptCache = new StorageConceptCacheForBulk(
                    LocalConfigMgmtCacheManager.this.counterService,
                    LocalConfigMgmtCacheManager.this.getServerQueryService(), CACHE_SUMMARY_GROUP_NAME);
            
            // With no scope the caller's own list is returned, not a copy.
            if (configIds == null || configIds.isEmpty()) {
                // return the list as is.
                return storageURIs;
            }
            
            if (relevantConfigs == null) {
                relevantConfigs = LocalConfigMgmtCacheManager.this.getAllRelevantConfigurations(configIds, true, true);
            }
            List<String> concepts = bulkStorageToConceptCache.bulkLoadCache(storageURIs, LocalConfigMgmtCacheManager.this.getServerQueryService(), null);
            bulkConceptToConfigVersionCache.bulkLoadCache(concepts, LocalConfigMgmtCacheManager.this.getServerQueryService());
            for (IQueryFilterExecutorBulkElement element : storageURIs) {
                String uri = element.getStorageURI();
                // Elements whose storage URI has no concept in the bulk cache are dropped from the
                // results.
                String conceptURL = bulkStorageToConceptCache.get(uri);
                if (conceptURL != null) {
                    String versionURL =
                        bulkConceptToConfigVersionCache.getVersion(conceptURL, uri, relevantConfigs);
                    if (versionURL != null) {
                        results.add(element);
                    }
                }
            }
    
            return results;
        }
        
    }
}
