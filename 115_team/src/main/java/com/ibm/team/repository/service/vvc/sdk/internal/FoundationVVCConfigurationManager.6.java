package com.ibm.team.repository.service.vvc.sdk.internal;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.VersionQueryModelImpl;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;

/**
 * Local configuration service backed by LocalConfigMgmtCacheManager. Every mutating method saves
 * through the repository item service inside a transaction and then pushes the saved item into the
 * cache, so reads through the cache see the new state.
 */
public class FoundationVVCConfigurationManager extends AbstractService  implements
        IInternalConfigurationManagementService, ILocalConfigurationManagementService 
{
    public static enum UnReferencedActionScope {
        /**
         * All versions are unreferenced.
         */
        allVersions,
        
        /**
         * The currently selected versions are unreferenced.
         */
        currentVersions,
        
        /**
         * All non-current versions in the configuration are unreferenced.
         */
        nonCurrentVersions,
        
        /**
         * The list of specified versions in the configuration are unreferenced.
         */
        specifiedVersions
    }
    
    /**
     * Prefixes for counter names passed to updateCounter, so public and internal operations are
     * timed under separate keys.
     */
    public final static String PUBLIC_CLASS_NAME = ILocalConfigurationManagementService.class.getName() + ".";
    public final static String PRIVATE_CLASS_NAME = IInternalConfigurationManagementService.class.getName() + ".";

    /**
     * Used to build a Version handle from an item id alone in handlePreviousVersion.
     */
    private final static EClass VERSION_ECLASS = ItemUtil.getEClass("Version",
            "com.ibm.team.vvc");

    Logger LOGGER = Logger.getLogger(FoundationVVCConfigurationManager.class);
    private LocalConfigMgmtCacheManager cacheManager;

    
    /**
     * Chooses the executor source in getQueryFilterExecutor: true uses the local cache manager,
     * false uses the internal cache service.
     */
    private boolean useLocalVersioning = true;
    
    /**
     * Sets isCurrent to false on the current version of the concept if it
     * belongs to currentConfigurationItemId, and chains newVersion to its predecessor.
     * 
     * @param currentVersionForConcept the version to look for prior Versions of
     * @param currentConfigurationItemId the configuration that is being searched in
     * @param oldestTime the old oldest time on a previous Version
     * @param newVersion the version that we are chaining the previous version to
     * @param isCurrentConfigAChangeSet if the current configuration is a changeset then we don't want to chain to the previous
     * version
     * @return the oldest time of all previous Versions
     */
    private Timestamp handlePreviousVersion(
            final VersionInfoInternal currentVersionForConcept,
            UUID currentConfigurationItemId,
            Timestamp oldestTime,
            Version newVersion,
            boolean isCurrentConfigAChangeSet) throws TeamRepositoryException {
        
        // With no current version for the concept there is nothing to chain or retire, and the
        // caller's oldest time comes back unchanged.
        if (currentVersionForConcept == null) return oldestTime;
        
        Timestamp resultOldestTime = oldestTime;
        
        Version oldVersion = null;
        boolean retryForStaleData = false;
        VersionHandle version = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionForConcept.itemId, null);
        // Loops only while the single stale-data retry is pending; each pass re-fetches the
        // version so the save works on fresh state. A second StaleDataException is rethrown, so
        // there are at most two attempts.
        do {
            oldVersion = (Version) getRepositoryItemService().fetchItem(version, IRepositoryItemService.COMPLETE);
            if (oldVersion != null) {
                UUID previousVersionConfigItemId = oldVersion.getConfiguration().getItemId();
                // A version that is already non-current, or that belongs to another configuration,
                // is only linked as the predecessor and is left untouched. Only the current
                // version of this same configuration is retired below.
                if (!oldVersion.isCurrent() || !previousVersionConfigItemId.equals(currentConfigurationItemId)) {
                    newVersion.setPreviousVersion(oldVersion);
                } else {
                    // The oldest time only moves earlier. A null creation time is ignored, so
                    // resultOldestTime never becomes null when oldestTime was not null.
                    Timestamp oldVersionTimestamp = oldVersion.getCreationTime();
                    if (oldVersionTimestamp != null && oldVersionTimestamp.before(resultOldestTime)) {
                        resultOldestTime = oldVersionTimestamp;
                    }
                    // The fetched item can't be changed in place; the flag is set on a working
                    // copy, and the saved handle from that copy is what the new version links to.
                    oldVersion = (Version) oldVersion.getWorkingCopy();
                    try {
                        // Mark the previous version as no longer current.
                        oldVersion.setCurrent(false);
                        VersionHandle newHandle = (VersionHandle)getRepositoryItemService().saveItemInTxn(oldVersion);
                        // In a change set the new version points to the predecessor of the
                        // replaced version; otherwise it points to the replaced version.
                        if (isCurrentConfigAChangeSet) {
                            newVersion.setPreviousVersion(oldVersion.getPreviousVersion());
                        } else {
                            newVersion.setPreviousVersion(newHandle);
                        }
                       
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Saved version state: " + oldVersion);
                        }
                        // Clearing the flag after a successful save ends the loop even if this
                        // pass was the retry.
                        retryForStaleData = false;
                    } catch (StaleDataException e) {
                        // Retry once; a second stale data failure is rethrown.
                        if (retryForStaleData) {
                            throw e;
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Save attempt failed for version state: " + oldVersion);
                            }
                            retryForStaleData = true;
                        }
                    }
                }
            } 
        } while (retryForStaleData);
        return resultOldestTime;
    }

    @Override
    public IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds) throws TeamRepositoryException {
        // The counter is updated only on normal return; if the call throws, no timing is recorded.
        long start = startCounter();
        IQueryFilterExecutor result = null;
        if (useLocalVersioning) {
            result = cacheManager.getQueryFilterExecutor(configIds);
        } else {
            result = getInternalCacheService().getQueryFilterExecutor(configIds, null);
        }
        updateCounter(PRIVATE_CLASS_NAME + "getQueryFilterExecutor", start);
        return result;
    }
    
    @Override
    public void addDependency(final String streamUri, final String dependencyUri) throws TeamRepositoryException {
        long start = startCounter();
        
        if (streamUri == null) {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        
        if (dependencyUri == null) {
            throw new IllegalArgumentException("dependencies must not be null");
        }
        
        // The null checks run before the transaction starts, so bad arguments fail without opening
        // one.
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException {
                Configuration configuration = getConfiguration(streamUri);
                if (configuration == null)
                    throw new TeamRepositoryException("Configuration not found in repository: " + streamUri);

                Configuration dependency = getConfiguration(dependencyUri);
                if (dependency == null)
                    throw new TeamRepositoryException("Dependency not found in repository: " + dependencyUri);
                
                // Archived and immutable configurations are rejected before any working copy is
                // made, so nothing is saved for them.
                if (configuration.isArchived())
                    throw new TeamRepositoryException("Cannot add dependencies to an archived configuration");
                
                if (isImmutable(configuration))
                    throw new TeamRepositoryException("Cannot add dependencies to an immutable configuration");

                Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
                // The dependency is appended without checking for an existing entry, so adding the
                // same dependency twice stores it twice. removeDependency clears every copy.
                configWorkingCopy.getDependents().add(dependency);
                
                Configuration updatedConfig = getRepositoryItemService().saveItem(configWorkingCopy);
                
                // The saved item, not the working copy, replaces the cached configuration, so the
                // cache holds the state the repository returned.
                cacheManager.handleReplaceConfiguration(updatedConfig);
                return null;
            }
        });
        updateCounter(PUBLIC_CLASS_NAME + "addDependency", start);

    }

    @Override
    public void removeDependency(final String streamUri, final String dependencyUri) throws TeamRepositoryException {
        long start = startCounter();
        if (streamUri == null) {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        
        if (dependencyUri == null) {
            throw new IllegalArgumentException("dependencies must not be null");
        }
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            
            @Override
            public Void run() throws TeamRepositoryException {
                Configuration configuration = getConfiguration(streamUri);
                if (configuration == null)
                    throw new TeamRepositoryException("Configuration not found in repository: " + streamUri);
                
                Configuration dependency = getConfiguration(dependencyUri);
                if (dependency == null)
                    throw new TeamRepositoryException("Dependency not found in repository: " + dependencyUri);
                
                if (configuration.isArchived())
                    throw new TeamRepositoryException("Cannot remove dependencies to an archived configuration");
                
                if (isImmutable(configuration))
                    throw new TeamRepositoryException("Cannot remove dependencies from an immutable configuration");

                Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
                List<ConfigurationHandle> currentDependents = configWorkingCopy.getDependents();
                
                // Remove every dependent that refers to the dependency's item.
                for(Iterator iter = currentDependents.iterator(); iter.hasNext();) {
                    ConfigurationHandle dependent = (ConfigurationHandle) iter.next();
                    if (dependent.getItemId().equals(dependency.getItemId())) iter.remove();
                }
                Configuration updatedConfig = getRepositoryItemService().saveItem(configWorkingCopy);
                cacheManager.handleReplaceConfiguration(updatedConfig);
                return null;
            }
        });

        updateCounter(PUBLIC_CLASS_NAME + "removeDependency", start);
    }

    @Override
    public Configuration getConfiguration(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        if (configurationId == null) {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        
        IConfigurationHandle handle = null;
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Lookup is by the string id, not the item UUID; exactly one match is expected.
        query.filter(model.id()._eq(query.newStringArg()));
        IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] {configurationId});
        try {
            if (queryResult.hasNext()) {
                handle = (IConfigurationHandle)queryResult.nextHandle();
            }
            // A second hit means the id is ambiguous. That is an error rather than a silent pick
            // of the first match, and the result is closed even when it throws.
            if (queryResult.hasNext()) {
                throw new TeamRepositoryException("Too many configurations found for " + configurationId);
            }
        } finally {
            queryResult.close();
        }
        Configuration result = null;
        // With no match the method returns null instead of throwing, and callers check for that.
        if (handle != null) {
            result = getConfigurationByHandle(handle);
        }
        updateCounter(PRIVATE_CLASS_NAME + "getConfiguration", start);
        return result;
    }

    @Override
    public Configuration getConfigurationByHandle(IConfigurationHandle configHandle)
            throws TeamRepositoryException {
        long start = startCounter();
        Configuration config = null;
        // A null handle gives null without touching the cache.
        if (configHandle != null) {
            config = cacheManager.getConfigurationFromCache(configHandle);
        }
        updateCounter(PRIVATE_CLASS_NAME + "getConfigurationByHandle", start);
        return config;
    }
    
    @Override
    public boolean canCommitChangeSet(final String changeSetId) throws TeamRepositoryException {
       // An unknown id, or a configuration that is not a change set of either type, returns false
       // rather than throwing.
       Configuration config = cacheManager.getConfigurationFromCache(changeSetId);
       if (config == null) {
            	return false;
        }
        
        ConfigurationType type = config.getType();
        if (!ConfigurationType.CHANGE_SET_LITERAL.equals(type) && !ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.equals(type)) {
            return false;
        }

        // The change set can be committed only if it holds a current version that is not internal
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate filter = model.configuration()._eq(query.newItemHandleArg());
        filter = filter._and(model.current()._isTrue());
        filter = filter._and(model.internal()._isFalse());
        query.filter(filter);
        query.distinct();
        // One matching row is enough to answer, so the limit of 1 keeps the query cheap.
        query.setResultLimit(1);
        IItemQueryResult result = getServerQueryService().queryItems(query, new Object[] {config});
        try {
            return result.hasNext();
        } finally {
            result.close();
        }
    }
    
    @Override
    public Map<String, VersionInfoInternal> getVersions(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException { 
        long start = startCounter();
        if(configurationId == null) {
            throw new TeamRepositoryException("Configuration must not be null");
        }
        
        // An empty concept list is rejected like null, so the cache lookup always gets at least
        // one URI.
        if(conceptUris == null || conceptUris.size() <= 0) {
            throw new TeamRepositoryException("Concept list must not be null or empty");
        }
        
        Map<String, VersionInfoInternal> internalResult = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, true);
        updateCounter(PRIVATE_CLASS_NAME + "getVersions", start);       
        return internalResult;
    }
    
    @Override
    public void deleteConfiguration(String configurationId) throws TeamRepositoryException {
        deleteConfiguration(configurationId, null);
    }
    /**
     * Deletes the specified configuration.
     * 
     * @param configurationId the id of the configuration to be deleted.
     * @param conceptsToRemoveFromChangeSet the id's of concepts to be removed from a change set.
     * 
     * @throws TeamRepositoryException
     */
    private void deleteConfiguration(final String configurationId, final Collection<String> conceptsToRemoveFromChangeSet) throws TeamRepositoryException {
        long start = startCounter();
        if (configurationId == null) {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        
        // The lookup and the change-set type check run outside the transaction. Only change sets,
        // mutable or immutable, may be deleted.
        final Configuration configuration = getConfiguration(configurationId);
        if (configuration == null) {
            throw new ItemNotFoundException("Configuration does not exist in repository: " + configurationId);
        }

        if (!isChangeSet(configuration)) {
            throw new TeamRepositoryException("Invalid configuration type. Cannot delete configurations other than changeset or immutable changeset: "
                            + configurationId);
        }
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException {
                IRepositoryItemService repositoryItemService = getRepositoryItemService();
                // Deleting the configuration, marking its versions unreferenced and dropping it
                // from the cache all happen in one transaction, so a failure in any step rolls
                // back the delete.
                repositoryItemService.deleteItem(configuration);
                
                // The scope covers every version of the configuration. The concept list is null
                // when called through the public deleteConfiguration.
                setUnReferencedFlag(
                        configuration, 
                        UnReferencedActionScope.allVersions, 
                        false /*isReferenceable*/, 
                        null /*VersionsToBeSet*/,
                        conceptsToRemoveFromChangeSet);
                
                cacheManager.handleRemoveConfiguration(configuration);
                return null;
            }
        });
        
        updateCounter(PRIVATE_CLASS_NAME + "deleteConfiguration", start);
    }
    
    @Override
    public void deleteOrphanedMappingsForConfiguration(final UUID configuration) throws TeamRepositoryException {
        // Mappings count as orphaned only when no configuration with this item id remains. Finding
        // one row is enough to return early without deleting anything.
        BaseConfigurationQueryModel.ConfigurationQueryModel configurationQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(configurationQueryModel);
        query.filter(configurationQueryModel.itemId()._eq(query.newUUIDArg()));
        query.distinct();
        query.setResultLimit(1);
        IItemQueryResult queryItems = getServerQueryService().queryItems(query, new Object[] { configuration });
        try {
            // The configuration still exists, so its mappings are not orphaned.
            if(queryItems.hasNext())return;
        }
        finally {
            queryItems.close();
        }
        // Deletions go through deleteItemInTxn inside one transaction, so either all mappings of
        // the configuration are removed or none are.
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
                Set<IItemHandle> mappingsForConfiguration = getMappingsForConfiguration(configuration);
                IRepositoryItemService repositoryItemService = getRepositoryItemService();
                for(IItemHandle handle : mappingsForConfiguration) {
                    repositoryItemService.deleteItemInTxn(handle);
                }
                return null;
            }
        });
    }
    
    @Override
    public Set<IItemHandle> getMappingsForConfiguration(UUID configurationItemId) throws TeamRepositoryException {
        BaseVersionQueryModel.VersionQueryModel model = VersionQueryModelImpl.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        // Every version of the configuration is returned, current or not and internal or not.
        IPredicate versionPredicate = model.configuration()._eq(query.newItemHandleArg());

        query.filter(versionPredicate);
        query.distinct();
        Set<IItemHandle> internalVersionHandles = new HashSet<IItemHandle>();
        IItemQueryResult results = getServerQueryService().queryItems(query, new Object[] { configurationItemId });
        try {
            while (results.hasNext()) {
                // Handles are fetched in batches of 2048. The set drops any duplicate handles
                // across batches.
                IItemHandle[] versionHandles = results.nextHandles(2048);
                internalVersionHandles.addAll(Arrays.asList(versionHandles));
            }
        } finally {
            results.close();
        }
        return internalVersionHandles;
    }

    @Override
    public void completeChangeSet(final String changeSetId) throws TeamRepositoryException {
        
        long start = startCounter();
        if (changeSetId == null) {
            throw new TeamRepositoryException("changeSetId is null");
        }
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException {
                ChangeSet changeSet = getInternalChangeSet(changeSetId);
                if (changeSet == null) {
                    throw new ItemNotFoundException("changeSetId not found: " + changeSetId);
                }
                
                // Only an OPEN change set can be completed; completing twice fails here.
                if (changeSet.getState() != ChangeSetState.OPEN_LITERAL) {
                    throw new TeamRepositoryException("Only open changesets can be completed: " + changeSetId);
                }
                changeSet = (ChangeSet)changeSet.getWorkingCopy();
                // Completing takes two saves: the change set state becomes COMPLETED, then its
                // configuration becomes CHANGE_SET_IMMUTABLE. Both run in the same transaction, so
                // a missing configuration rolls back the state change too.
                changeSet.setState(ChangeSetState.COMPLETED_LITERAL);
                changeSet = getRepositoryItemService().saveItem(changeSet);
                cacheManager.handleReplaceChangeSet(changeSet);
                
                Configuration configuration = cacheManager.getConfigurationFromCache(changeSetId);
                if (configuration == null) {
                    throw new ItemNotFoundException("change set configuration resource not found: " + changeSetId);
                }
                
                configuration = (Configuration)configuration.getWorkingCopy();
                configuration.setType(ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);
                configuration = getRepositoryItemService().saveItem(configuration);
                cacheManager.handleReplaceConfiguration(configuration);
                
                return null;
            }
            
        });
        
        updateCounter(PUBLIC_CLASS_NAME + "completeChangeSet", start);
    }

    @Override
    public void discardChangeSet(final String changeSetId) throws TeamRepositoryException {
        long start = startCounter();
        if (changeSetId == null) {
            throw new TeamRepositoryException("changeSetId is null");
        }
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
                ChangeSet changeSet = getInternalChangeSet(changeSetId);
                if( changeSet == null) {
                    throw new ItemNotFoundException("changeSetId not found: " + changeSetId);
                }
                // Any state other than COMMITTED may be discarded, including COMPLETED.
                if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
                    throw new TeamRepositoryException("Committed changesets cannot be discarded: " + changeSetId);
                }
                
                // The change set item goes first, then its configuration of the same id through
                // deleteConfiguration. That call starts its own transaction from inside this one.
                getRepositoryItemService().deleteItem(changeSet);
                cacheManager.handleRemoveChangeSet(changeSet);
                  
                deleteConfiguration(changeSetId);
                return null;
            }
        });
        updateCounter(PUBLIC_CLASS_NAME + "discardChangeSet", start);
    }
}
