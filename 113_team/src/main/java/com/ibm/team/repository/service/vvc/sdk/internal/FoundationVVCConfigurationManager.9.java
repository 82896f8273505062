package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.VersionQueryModelImpl;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Service(requiredServices = {ICounterService.class, IInternalVVCConfigurationCacheService.class,
        IVVCConfigurationCacheService.class, IRepositoryItemService.class, IServerQueryService.class,
        ITransactionService.class, IInternalTransactionService.class, IContributorService.class,
        IServerDescriptionService.class, IItemCleanupService.class, IJPIMappingService.class,
        IConfigurationManagementService.class, IComponentMetadataProviderManagerService.class,
        IInternalRepositoryItemService.class}, configProperties = @ConfigProperty(name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false", required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"))
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

	  private LocalConfigMgmtCacheManager cacheManager;

    enum Type {
        Stream,
        Baseline,
        ChangeSetMutable,
        ChangeSetImmutable,
        StreamOrBaseline,
        ChangeSet,
        StreamOrChangeSetMutable
    }

    public enum UnReferencedActionScope {
        allVersions,
        currentVersions,
        nonCurrentVersions,
        specifiedVersions
    }

    /**
     * @return the configuration with the given id, or null if there is none
     * @throws TeamRepositoryException if more than one configuration has the
     *             given id
     */
    @Override
    public Configuration getConfiguration(final String configurationId) throws TeamRepositoryException {
      long start = startCounter();
      try {
        if (configurationId == null)
            throw new IllegalArgumentException("configurationId must not be null");

        IConfigurationHandle handle = null;
          
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.id()._eq(query.newStringArg()));
        IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] { configurationId });
        try {
          if (queryResult.hasNext()) {
            handle = (IConfigurationHandle) queryResult.nextHandle();
          }
          // Ids are expected to be unique, so a second match is treated as corruption and reported
          // as an error instead of picking one.
          if (queryResult.hasNext()) {
            throw new TeamRepositoryException("Too many configurations found for " + configurationId);
          }
        }
        finally {
          // The result cursor is closed even when the duplicate check throws.
          queryResult.close();
        }
        Configuration result = null ;
        // A missing id yields null rather than ItemNotFoundException; callers that need the item
        // must check for it.
        if (handle != null) {
          result = this.getConfigurationByHandle(handle);
        }
        return result ;
      }
      finally {
        updateInternalCounter("getConfiguration", start);
      }
    }

    @Override
    public Configuration getConfigurationByHandle(
      IConfigurationHandle configHandle)
      throws TeamRepositoryException
    {
      long start = startCounter();
      
      try {
        Configuration config = null;
        if (configHandle != null) {
          config = cacheManager.getConfigurationFromCache(configHandle);
        }
        return config;
      }
      finally {
        updateInternalCounter("getConfigurationByHandle", start);
      }
    }

    @Override
    public Component getComponentFromCache(IComponentHandle componentHandle, String name, boolean mustExist,
                                           Boolean archivedState)
                                                   throws TeamRepositoryException
    {
        if (componentHandle == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        Component component = cacheManager.getComponentFromCache(componentHandle);
        checkComponent(component, componentHandle, name, mustExist, archivedState);
        return component;
    }

    @Override
    public Component getComponentFromCacheByUri(String componentId, String name, boolean mustExist,
                                           Boolean archivedState)
                                                   throws TeamRepositoryException
    {
        if (componentId == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        Component component = cacheManager.getComponentFromCache(componentId);
        checkComponent(component, componentId, name, mustExist, archivedState);
        return component;
    }
    
    private void checkComponent(Component component, Object componentIdentifier, String name, boolean mustExist,
                                Boolean archivedState)
                                        throws ItemNotFoundException, TeamRepositoryException
    {
        // With mustExist false a missing component passes silently and the caller gets null.
        if (component == null) {
            if (mustExist) {
                throw new ItemNotFoundException(name + " does not exist: " + componentIdentifier);
            }
        } else {
            // A null archivedState skips the archive check; TRUE requires an archived component
            // and FALSE requires an unarchived one.
            if (archivedState != null) {
                if (archivedState) {
                    if (!component.isArchived()) {
                        throw new TeamRepositoryException(name + " is not archived: "
                            + component.toString());
                    }
                } else {
                    // While a migration is in progress, archived components are accepted even when
                    // unarchived ones are asked for.
                    if (component.isArchived()
                        && !isMigrationInProgress()) {
                        throw new TeamRepositoryException(name + " is archived: " + component.toString());
                    }
                }
            }
        }
    }

    @Override
    public boolean canCommitChangeSet(String changeSetId) throws TeamRepositoryException {
        long start = startCounter();

        try {
            if (changeSetId == null) {
                throw new TeamRepositoryException("changeSetId is null");
            }
            Configuration configuration = cacheManager.getConfigurationFromCache(changeSetId);
            // An unknown id or a stream or baseline cannot be committed; this returns false rather
            // than throwing.
            if (configuration == null) {
                return false;
            }
            ConfigurationType type = configuration.getType();
            if (!ConfigurationType.CHANGE_SET_LITERAL.equals(type) && !ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.equals(type)) {
                return false;
            }
            
            BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            // A change set is committable only if it holds at least one current, non-internal
            // version; a limit of one is enough to answer that.
            IPredicate filter = model.configuration()._eq(query.newItemHandleArg());
            filter = filter._and(model.current()._isTrue());
            filter = filter._and(model.internal()._isFalse());
            query.filter(filter);
            query.distinct();

            query.setResultLimit(1);
            IItemQueryResult result =
                getServerQueryService().queryItems(query, new Object[] { configuration });
            try {
                return result.hasNext();
            } finally {
                result.close();
            }
        } finally {
            updateExternalCounter("canCommitChangeSet", start);
        }
    }

    @Override
    public Map<String, VersionInfoInternal> getVersions(final String configurationId,
                                                final Collection<String> conceptUris) throws TeamRepositoryException {
      long start = startCounter() ;
      
      try {
        if (configurationId == null)
            throw new TeamRepositoryException("Configuration must not be null");
        // An empty concept list is rejected rather than returning an empty map.
        if (conceptUris == null || conceptUris.size() <= 0)
            throw new TeamRepositoryException("Concept list must not be null or empty");
        Map<String, VersionInfoInternal> internalResult = 
          cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, true);
        return internalResult;
      }
      finally {
        updateInternalCounter("getVersions", start);
      }
    }

    @Override
    public void deleteConfiguration(final String configurationId) throws TeamRepositoryException {
      long start = startCounter();
      
      try {
          // Passing null means no concepts are singled out for removal from the change set.
          deleteConfiguration(configurationId, null);
      } finally {
        updateInternalCounter("deleteConfiguration", start);
      }
    }

    private void deleteConfiguration(final String configurationId,
                                    final Collection<String> conceptsToRemoveFromChangeSet)
                    throws TeamRepositoryException
    {
        long start = startCounter();

        try {
            if (configurationId == null) {
                throw new IllegalArgumentException("configurationId must not be null");
            }
            final Configuration configuration = getConfiguration(configurationId);
            if (configuration == null) {
                throw new ItemNotFoundException("Configuration does not exist in repository: " + configurationId);
            }
            // Only mutable or immutable change set configurations may be deleted; streams and
            // baselines are refused.
            if (!configuration.isChangeSet()) {
                throw new TeamRepositoryException("Invalid configuration type. Cannot delete configurations other than changeset or immutable changeset: " + configurationId);
            }
            runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    IRepositoryItemService repositoryItemService = getRepositoryItemService();
                    // Deleting the item, marking its versions unreferenced and dropping it from
                    // the cache happen in one transaction, so the cache is only updated when the
                    // delete itself succeeded.
                    repositoryItemService.deleteItem(configuration);
                    // Mark all versions of the configuration as unreferenced
                    setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null,
                        conceptsToRemoveFromChangeSet);
                    cacheManager.handleRemoveConfiguration(configuration);
                    return null;
                }
            });
        } finally {
            updatePrivateCounter("deleteConfiguration", start);
        }
    }

    @Override
    public void deleteOrphanedMappingsForConfiguration(final UUID configuration)
                    throws TeamRepositoryException
    {
        long start = startCounter();

        try {
            BaseConfigurationQueryModel.ConfigurationQueryModel configurationQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(configurationQueryModel);
            // Mappings count as orphaned only when no configuration with this item id is left.
            query.filter(configurationQueryModel.itemId()._eq(query.newUUIDArg()));
            query.distinct();
            query.setResultLimit(1);
            IItemQueryResult queryItems =getServerQueryService().queryItems(query, new Object[]{configuration});
            try {
                // The configuration still exists, so its mappings are not orphaned.
                if(queryItems.hasNext()){
                    return;
                }
            } finally {
                queryItems.close();
            }
            
            runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException
                {
                    // Mappings are gathered inside the transaction so that those deleted match
                    // what exists when the transaction runs.
                    final Set<IItemHandle> mappingsForConfiguration = getMappingsForConfiguration(configuration);
                    IRepositoryItemService repositoryItemService = getRepositoryItemService();
                    for (IItemHandle handle : mappingsForConfiguration) {
                        repositoryItemService.deleteItemInTxn(handle);
                    }
                    return null;
                }
            });
        } finally {
            updateInternalCounter("deleteOrphanedMappingsForConfiguration", start);
        }
    }

    @Override
    public Set<IItemHandle> getMappingsForConfiguration(UUID configurationItemId) throws TeamRepositoryException {
      long start = startCounter();

      try {
        BaseVersionQueryModel.VersionQueryModel model = VersionQueryModelImpl.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate versionPredicate = model.configuration()._eq(query.newItemHandleArg());
        query.filter(versionPredicate);
        query.distinct();

        Set<IItemHandle> internalVersionHandles = new HashSet<IItemHandle>(); 
        IItemQueryResult results = getServerQueryService().queryItems(query, new Object[] { configurationItemId });
        try {
            while (results.hasNext()) {
                // Handles are read in batches of 2048 to bound each fetch; the set drops any
                // duplicates across batches.
                IItemHandle[] versionHandles = results.nextHandles(2048);
                internalVersionHandles.addAll(Arrays.asList(versionHandles));
            }
        } finally {
            results.close();
        }
        return internalVersionHandles;
      }
      finally {
          updateInternalCounter("getMappingsForConfiguration", start);
      }
    }

    @Override
    public void completeChangeSet(final String changeSetId) throws TeamRepositoryException {
        long start = startCounter();
        
        try {
            if (changeSetId == null) {
                throw new TeamRepositoryException("changeSetId is null");
            }
            runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    ChangeSet changeSet = getInternalChangeSet(changeSetId);
                    if (changeSet == null) {
                        throw new ItemNotFoundException("Change set does not exist: " + changeSetId);
                    }
                    if (changeSet.getState() != ChangeSetState.OPEN_LITERAL) {
                        // A change set can only be completed from OPEN; completed, committed or
                        // any other state is rejected, so a second call fails rather than silently
                        // succeeding.
                        throw new TeamRepositoryException("Change set is not open: "
                            + changeSet.toString());
                    }
                    // Saved items are not modified in place; the change set state is changed on a
                    // working copy and the saved result replaces the cached entry.
                    changeSet = (ChangeSet) changeSet.getWorkingCopy();
                    changeSet.setState(ChangeSetState.COMPLETED_LITERAL);
                    changeSet = getRepositoryItemService().saveItem(changeSet);
                    cacheManager.handleReplaceChangeSet(changeSet);
                    // The configuration is looked up after the change set is saved but in the same
                    // transaction, so a failure here rolls back the state change as well.
                    Configuration configuration =
                                    getConfigurationFromCache(changeSetId, "change set configuration", true,
                                                                   false, Type.ChangeSetMutable);
                    configuration = (Configuration) configuration.getWorkingCopy();
                    // Completing turns the mutable change set configuration into an immutable one;
                    // canCommitChangeSet accepts either type, so completion does not block a later
                    // commit.
                    configuration.setType(ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);
                    configuration = getRepositoryItemService().saveItem(configuration);
                    cacheManager.handleReplaceConfiguration(configuration);
                    return null;
                }
            });
        } finally {
            updateExternalCounter("completeChangeSet", start);
        }
    }

    @Override
    public void discardChangeSet(final String changeSetId) throws TeamRepositoryException {
      long start = startCounter();
      try {
        if (changeSetId == null) {
          throw new TeamRepositoryException("changeSetId is null");
        }
        runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
          @Override
          public Void run() throws TeamRepositoryException {
            ChangeSet changeSet = getInternalChangeSet(changeSetId);
            if (changeSet == null) {
              throw new ItemNotFoundException("changeSetId not found: " + changeSetId);
            }
            // Open and completed change sets may be discarded; only committed ones are kept.
            if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
              throw new TeamRepositoryException("Committed changesets cannot be discarded: " + changeSetId);
            }
            // The change set item and its configuration are both removed in this one transaction,
            // so neither is left behind without the other if a step fails.
            getRepositoryItemService().deleteItem(changeSet);
            cacheManager.handleRemoveChangeSet(changeSet);
            // deleteConfiguration runs its own transaction block here, nested inside the outer
            // one, and also marks every version of the configuration as unreferenced.
            deleteConfiguration(changeSetId);
            return null;
          }
        });
      } finally {
        updateExternalCounter("discardChangeSet", start);
      }
    }
    
    // Computes and stores the dependencies of the given committed change sets.
    @Override
    public void computeChangeSetDependencies(Collection<String> changeSetIds) throws TeamRepositoryException
    {
        long start = startCounter();

        try {

            // Null is an error, while an empty collection is treated as nothing to do.
            if (changeSetIds == null) {
                throw new TeamRepositoryException("changeSetIds cannot be null or empty");
            }
            if (changeSetIds.isEmpty()) {
                return;
            }

            // Only ids that resolve to change sets in the repository give handles; unknown ids are
            // dropped here without an error.
            List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, false);

            if (changeSetHandles.isEmpty()) {
                return;
            }

            for (final IChangeSetHandle changeSetHandle : changeSetHandles) {

                // Dependencies are calculated before the change set is fetched, so this work is
                // done even for change sets that are skipped below because their dependencies are
                // already computed.
                Set<IChangeSetHandle> dependencyHandles = calculateDependencies(changeSetHandle);

                // This fetches the changeset.
                final ChangeSet changeSet = (ChangeSet) getRepositoryItemService().fetchItem(changeSetHandle,
                                                                                             IRepositoryItemService.COMPLETE);

                if (changeSet == null) {
                    // The handle is known to be a changeset in the repository, but it could not be fetched.
                    error("Changeset does not exist. Cannot update the dependencies: %s",
                          changeSetHandle);
                    continue;
                }

                // Avoid recomputing the dependencies if possible.
                if (changeSet.isDependenciesComputed()) {
                    continue;
                }
                
                // get a working copy to modify
                final ChangeSet changeSetWorkingCopy = (ChangeSet) changeSet.getWorkingCopy();

                // The new handles are added to the existing dependents; the flag set next stops
                // the same handles being added a second time on a later call.
                changeSetWorkingCopy.getDependents().addAll(dependencyHandles);
                // set the dependencies Computed to true.
                changeSetWorkingCopy.setDependenciesComputed(true);
                
                // Each change set is saved in its own transaction, so a failure on one keeps the
                // saves already done for earlier change sets.
                try {
                    runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
                        @Override
                        public Void run() throws TeamRepositoryException {
                            // Save the updated change set and refresh the cache.
                            ChangeSet updatedChangeSet =
                                getRepositoryItemService().saveItem(changeSetWorkingCopy);

                            cacheManager.handleReplaceChangeSet(updatedChangeSet);

                            return null;
                        }
                    });
                } catch (StaleDataException t) {
                    // Another operation updated the change set first; no action is taken.
                    debug(t, "I lost the race saving dependencies for change set %s", changeSetWorkingCopy);
                }  catch (TeamRepositoryException t) {
                    error(t, "Changeset dependencies could not be saved for change set %s",
                          changeSetWorkingCopy);
                    // Any other save failure stops the loop; change sets after this one are left
                    // without computed dependencies until a later call.
                    throw t;
                }
            }            
        } finally {
            updateInternalCounter("computeChangeSetDependencies", start);
        }
    }
    
}
