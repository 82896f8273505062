package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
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
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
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
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Comment("A service to maintain configuration information for the domain resources.")
@Service(configProperties = {
            @ConfigProperty(name = "repairHistoricVersionMode423843", required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, type = "BOOLEAN", defaultValue = "false", 
            		displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", 
            		description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"), 
            }, 
		requiredServices = { 
							ICounterService.class,
							IRepositoryItemService.class,					
						    IServerQueryService.class,
						    ITransactionService.class,
						    IInternalTransactionService.class,
						    IContributorService.class,
						    IServerDescriptionService.class,
						    IItemCleanupService.class,
						    IJPIMappingService.class,	
						    IConfigurationManagementService.class,
						    IComponentMetadataProviderManagerService.class,
						    IDeliveredChangeService.class,
                            IInternalRepositoryItemService.class
	}
)

@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. "
		+ "See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService,
		ILocalConfigurationManagementService {


	private LocalConfigMgmtCacheManager cacheManager;


	  enum Type {
			Stream, Baseline, ChangeSetMutable, ChangeSetImmutable, StreamOrBaseline, ChangeSet, StreamOrChangeSetMutable
		}

	  public enum UnReferencedActionScope {
			allVersions, currentVersions, nonCurrentVersions, specifiedVersions
		}
	

	  // Validates a configuration against an expected archived state and kind. A null
	  // archivedState or a null type skips that check; name is used only in error messages.
	  private void checkConfiguration(Configuration configuration, String name, Boolean archivedState, Type type) throws TeamRepositoryException {
			if (archivedState != null) {
				if (archivedState) {
					if (!configuration.isArchived())
						throw new TeamRepositoryException(name + " is not archived: " + configuration);
				} else {
					
			        // An archived configuration is still accepted while a migration is running, so
			        // migration code can reach archived items.
			        if (configuration.isArchived() && !isMigrationInProgress())
						throw new TeamRepositoryException(name + " is archived: " + configuration);
				}
			}
			if (type != null) {
				switch (type) {
				case ChangeSetMutable:
					if (!configuration.isChangeSet())
						throw new TeamRepositoryException(name + " is not a change set: " + configuration);
					if (isImmutable(configuration))
						throw new TeamRepositoryException(name + " is immutable: " + configuration);
					break;
				case ChangeSetImmutable:
					if (!configuration.isChangeSet())
						throw new TeamRepositoryException(name + " is not a change set: " + configuration);
					if (!isImmutable(configuration))
						throw new TeamRepositoryException(name + " is mutable: " + configuration);
					break;
				case Stream:
					if (!configuration.isStream())
						throw new TeamRepositoryException(name + " is not a stream: " + configuration);
					break;
				case Baseline:
					if (!configuration.isBaseline())
						throw new TeamRepositoryException(name + " is not a baseline: " + configuration);
					break;
				case ChangeSet:
					if (!configuration.isChangeSet())
						throw new TeamRepositoryException(name + " is not a change set: " + configuration);
					break;
				case StreamOrBaseline:
					if (!(configuration.isStream() || configuration.isBaseline()))
						throw new TeamRepositoryException(name + " is not a stream or a baseline: " + configuration);
					break;
				case StreamOrChangeSetMutable:
					// Unlike the other cases this one throws ImmutableConfigurationException,
					// letting callers tell a closed configuration apart from a general failure.
					if (!(configuration.isStream() || isOpenChangeSet(configuration)) )
						throw new ImmutableConfigurationException(name + " is not a stream or an open change set: " + configuration);
					break;
			}}
		}

	@Override
	public Configuration getConfiguration(String configurationId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {

		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null");
		IConfigurationHandle configHandle = null;
        BaseConfigurationQueryModel.ConfigurationQueryModel configurationQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(configurationQueryModel); 
        query.filter(configurationQueryModel.id()._eq(query.newStringArg()));
        IItemQueryResult result= getServerQueryService().queryItems(query, new String[] {configurationId});
        try {
            if (result.hasNext())
                configHandle = (IConfigurationHandle) result.nextHandle();
            // A second match means the id is not unique; the query result is still closed by the
            // finally block.
            if (result.hasNext())
                throw new TeamRepositoryException("Too many configurations found for " + configurationId);
        } finally {
                result.close();
        }
		Configuration configuration = null;
		if (configHandle != null) 
			configuration = getConfigurationByHandle(configHandle);
		return configuration;
		} finally {
			updateInternalCounter("getConfiguration", startTime);
		}
	}

	@Override
	public Configuration getConfigurationByHandle(IConfigurationHandle configHandle) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			Configuration configuration = null;
			if (configHandle != null)
				configuration = cacheManager.getConfigurationFromCache(configHandle);
			return configuration;
		} finally {
			updateInternalCounter("getConfigurationByHandle", startTime);
		}
	}

	@Override
	public Component getComponentFromCache(IComponentHandle componentHandle, String name, boolean mustExist,
				Boolean archivedState) throws TeamRepositoryException {
		if (componentHandle == null) 
			throw new IllegalArgumentException(name + " must not be null");
		Component component = cacheManager.getComponentFromCache(componentHandle);
		checkComponent(component, componentHandle, name, mustExist, archivedState);
		return component;
	}

	@Override
	public Component getComponentFromCacheByUri(String componentId, String name, boolean mustExist, Boolean archivedState)
			throws TeamRepositoryException {
		if (componentId == null) 
			throw new IllegalArgumentException(name + " must not be null");
		

		Component component = cacheManager.getComponentFromCache(componentId);
		checkComponent(component, componentId, name, mustExist, archivedState);
		return component;
	}

	// A missing component throws only when mustExist is true; otherwise null passes through
	// without the archived check.
	private void checkComponent(Component component, Object componentIdentifier, String name, boolean mustExist,
			Boolean archivedState) throws ItemNotFoundException, TeamRepositoryException {
		if (component == null) {
			if (mustExist)
				throw new ItemNotFoundException(name + " does not exist: " + componentIdentifier);
		} else {
			if (archivedState != null) {
				if (archivedState) {
					if (!component.isArchived())
						throw new TeamRepositoryException(name + " is not archived: " + component);
				} else {
					
                    // As with configurations, archived components are tolerated while a migration
                    // is in progress.
                    if (component.isArchived() && !isMigrationInProgress())
						throw new TeamRepositoryException(name + " is archived: " + component);
				}
			}
		}
	}

	// True only when the id names a change set (mutable or immutable) that has at least one
	// current, non-internal version. An unknown id returns false; a null id throws.
	public boolean canCommitChangeSet(String changeSetId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			if (changeSetId == null)
				throw new TeamRepositoryException("changeSetId is null");
			final Configuration configuration = cacheManager.getConfigurationFromCache(changeSetId);
			if (configuration == null)
				return false;
			ConfigurationType type = configuration.getType();
			if (!ConfigurationType.CHANGE_SET_LITERAL.equals(type) && !ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.equals(type))
				return false;
	        BaseVersionQueryModel.VersionQueryModel versionModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
	        
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(versionModel); 
			IPredicate typePredicate = versionModel.configuration()._eq(query.newItemHandleArg());
			typePredicate = typePredicate._and(versionModel.current()._isTrue());
	    	typePredicate = typePredicate._and(versionModel.internal()._isFalse());
	    	query.filter(typePredicate);
	    	query.distinct();
	    	// Existence is all that matters, so one row is enough.
	    	query.setResultLimit(1);
	    	IItemQueryResult result = getServerQueryService().queryItems(query, new Object[] { configuration });
	    	
			try {
				return result.hasNext();
			} finally {
				result.close();
			}
		} finally {
			updateExternalCounter("canCommitChangeSet", startTime);
		}
	}

	@Override
	public Map<String, VersionInfoInternal> getVersions(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
		long startTime = startCounter();
		try {

		if (configurationId == null)
			throw new TeamRepositoryException("Configuration must not be null");
		// An empty concept list is rejected just like null.
		if (conceptUris == null || conceptUris.size() <= 0)
			throw new TeamRepositoryException("Concept list must not be null or empty");
		Map<String, VersionInfoInternal> internalResult = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, true);
		return internalResult;
		} finally {
			updateInternalCounter("getVersions", startTime);
		}
	}
	
	@Override
	public void deleteConfiguration(String configurationId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			deleteConfiguration(configurationId, null);
		} finally {
			updateInternalCounter("deleteConfiguration", startTime);
		}
	}
	
	private void deleteConfiguration(String configurationId, Collection<String> conceptsToRemoveFromChangeSet) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null");
		final Configuration configuration = getConfiguration(configurationId);
		if (configuration == null)
			throw new ItemNotFoundException("Configuration does not exist in repository: " + configurationId);
		// Only change sets, mutable or immutable, may be deleted; streams and baselines are
		// refused.
		if (!configuration.isChangeSet())
			throw new TeamRepositoryException("Invalid configuration type. Cannot delete configurations other than changeset or immutable changeset: " + configurationId);

		// The item deletion, the unreferenced-flag update on every version and the cache removal
		// all run in one transaction, so the cache is only changed when the repository delete also
		// goes through.
		runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
					IRepositoryItemService repositoryItemService = getRepositoryItemService();
					repositoryItemService.deleteItem(configuration);
					Configuration beforeConfig = configuration;
					// Passes null concepts from the public delete; the scope allVersions marks
					// every version of the deleted configuration.
					setUnReferencedFlag(beforeConfig, UnReferencedActionScope.allVersions, false, null, conceptsToRemoveFromChangeSet);
					cacheManager.handleRemoveConfiguration(configuration);
					return null;
				}
		});

		} finally {
			updatePrivateCounter("deleteConfiguration", startTime);
		}

	}
	@Override
	public void deleteOrphanedMappingsForConfiguration(final UUID configuration) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
	        BaseConfigurationQueryModel.ConfigurationQueryModel configurationQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(configurationQueryModel); 
			query.filter(configurationQueryModel.itemId()._eq(query.newUUIDArg()));
			query.distinct();
			query.setResultLimit(1);
			IItemQueryResult queryItems = getServerQueryService().queryItems(query, new Object[] { configuration });
			// mappings are only orphaned when the configuration item itself no longer exists
			try {
				if (queryItems.hasNext()) {
					return;
				}
			} finally {
				queryItems.close();
			}
			
			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException {
					// The mapping lookup runs inside the transaction so the handles deleted are
					// the ones current at deletion time.
					Set<IItemHandle> mappingsForConfiguration = getMappingsForConfiguration(configuration);
					IRepositoryItemService repositoryItemService = getRepositoryItemService();
					for (IItemHandle iItemHandle : mappingsForConfiguration) {
						repositoryItemService.deleteItemInTxn(iItemHandle);
					}
					return null;
				}
			});
		} finally {
			updateInternalCounter("deleteOrphanedMappingsForConfiguration", startTime);
		}
	}
	
    @Override
    public Set<IItemHandle> getMappingsForConfiguration(final UUID configurationItemId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
	
			BaseVersionQueryModel.VersionQueryModel versionQueryModel = VersionQueryModelImpl.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(versionQueryModel);
			IPredicate versionPredicate = versionQueryModel.configuration()._eq(query.newItemHandleArg());
			query.filter(versionPredicate);
			query.distinct();
			Set<IItemHandle> internalVersionHandles = new HashSet<IItemHandle>();
			IItemQueryResult results = getServerQueryService().queryItems(query, new Object[] { configurationItemId });
			try {
				while (results.hasNext()) {
					// Handles are fetched in batches of 2048; the set removes any duplicates
					// across batches.
					IItemHandle[] versionHandles = results.nextHandles(2048);
					internalVersionHandles.addAll(Arrays.asList(versionHandles));
				}
				return internalVersionHandles;
			} finally {
				results.close();
			}
		} finally {
			updateInternalCounter("getMappingsForConfiguration", startTime);
		}
	}
	

	// Marks an open change set as completed and makes its configuration an immutable change set.
	public void completeChangeSet(final String changeSetId) throws TeamRepositoryException {

		long startTime = startCounter();
		try {
			if (changeSetId == null)
				throw new TeamRepositoryException("changeSetId is null");

			// Runs in a transaction so the change set state and the configuration type are saved
			// together; if either save throws, neither change should persist. The change set is
			// fetched inside the transaction so the open-state check sees the value being updated.
			runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException {
						ChangeSet changeSet = getInternalChangeSet(changeSetId);
						if (changeSet == null)
							throw new ItemNotFoundException("Change set does not exist: " + changeSetId);
						// Only an open change set can be completed; calling this again on a
						// completed one fails here instead of silently succeeding.
						if (changeSet.getState() != ChangeSetState.OPEN_LITERAL)
							throw new TeamRepositoryException("Change set is not open: " + changeSet);
						changeSet = (ChangeSet) changeSet.getWorkingCopy();
						changeSet.setState(ChangeSetState.COMPLETED_LITERAL);
						changeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSet);
						// The cache is refreshed with the saved item, not the working copy, so
						// later cache reads see the stored state.
						cacheManager.handleReplaceChangeSet(changeSet);
						// The configuration must still be a mutable change set at this point; an
						// already immutable one makes this call throw, which aborts the state
						// change saved just above.
						Configuration configuration = getConfigurationFromCache(changeSetId,
								"change set configuration", true, false, Type.ChangeSetMutable);
						configuration = (Configuration) configuration.getWorkingCopy();
						// Switching the type to the immutable literal is what later makes
						// checkConfiguration reject this configuration for ChangeSetMutable and
						// accept it for ChangeSetImmutable.
						configuration.setType(ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);
						configuration = (Configuration) getRepositoryItemService().saveItem(configuration);
						cacheManager.handleReplaceConfiguration(configuration);
						return null;
					}
			});

		} finally {
			updateExternalCounter("completeChangeSet", startTime);
		}
	}

	
	// Deletes a change set that has not been committed, together with its configuration.
	public void discardChangeSet(final String changeSetId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			if (changeSetId == null)
				throw new TeamRepositoryException("changeSetId is null");

			runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException {
						ChangeSet changeSet = getInternalChangeSet(changeSetId); 

						if (changeSet == null)
							throw new ItemNotFoundException("changeSetId not found: " + changeSetId);

						// Open and completed change sets may be discarded; only committed ones are
						// refused.
						if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL)
							throw new TeamRepositoryException("Committed changesets cannot be discarded: "
									+ changeSetId);

						// The change set item is removed first, then its configuration, so both
						// deletions happen in the same transaction.
						getRepositoryItemService().deleteItem(changeSet);
						cacheManager.handleRemoveChangeSet(changeSet);
						// The public overload is used, so the configuration must exist and be a
						// change set type or the whole discard fails.
						deleteConfiguration(changeSetId);
						return null;
					}
			});

		} finally {
			updateExternalCounter("discardChangeSet", startTime);
		}
	}

}
