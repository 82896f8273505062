package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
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
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import java.sql.Timestamp;
import java.util.Collection;

@Service(requiredServices = { 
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
        }, 
        configProperties = @ConfigProperty(name = "repairHistoricVersionMode423843", 
        type = "BOOLEAN", defaultValue = "false", required = false,
        accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
        displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
        description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description")
        )
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")

public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    public enum UnReferencedActionScope {allVersions, currentVersions, nonCurrentVersions, specifiedVersions}
    private LocalConfigMgmtCacheManager cacheManager;

    // StreamOrBaseline, ChangeSet and StreamOrChangeSetMutable are combined selectors spanning
    // several of the concrete kinds listed before them.
    enum Type {
        Stream,
        Baseline,
        ChangeSetMutable,
        ChangeSetImmutable,         // Immutable changeset
        StreamOrBaseline,           // Stream or Baseline,  not including mutable ChangeSet
        ChangeSet,                  // Immutable ChangeSet or Mutable ChangeSet
        StreamOrChangeSetMutable;   // Stream or Mutable Changeset
    }

	// Migration-only; the baseline name must be unique within the component of the parent stream,
	// and the returned id is the public repository URL followed by cm/baseline/ and the new item's
	// UUID.
	public String createHistoricalBaseline(final String parentStreamId, final String title, final String description, final Timestamp creationTime, final IContributorHandle creator, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (parentStreamId == null) {
				throw new TeamRepositoryException("parentStreamId is null");
			}
			if (creationTime == null) {
				throw new TeamRepositoryException("creation time is null");
			}
			if(creator == null) {
				throw new TeamRepositoryException("creator is null");
			}

	    	String componentId = getComponent(parentStreamId);
	    	if (componentId == null) {
				throw new TeamRepositoryException("parentStreamId is not associated with a valid component");
			}

	    	if (!isBaselineNameUnique(title, componentId)) {
				throw new TeamRepositoryException("Baseline with name already exists: " + title);
			}

			debug("Creating baseline using parent stream : %s, title: %s, description: %s", parentStreamId, title, description);

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();

			// The id is computed before the transaction so that it can be returned after the
			// runnable, which itself returns nothing.
			String baselineId = getPublicRepositoryURL() + "cm/baseline/" + configuration.getItemId().getUuidValue();
			configuration.setId(baselineId);
			configuration.setArchived(isArchived);
			configuration.setCreationTime(creationTime);
			configuration.setCreator(creator);

			// The arguments 5, false, false are passed unchanged by every creation path in this
			// class.
			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_BASELINE, title, description);
					return null;
				}
			});
			return baselineId;
        } finally {
        	updateExternalCounter("createHistoricalBaseline", start);
        }
	}

	// Unlike createHistoricalRootStream, this path does not check that the stream name is unique
	// before creating the stream.
	public String createRootStream(final String componentId, final String title, final String description) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (componentId == null) {
				throw new TeamRepositoryException("componentId is null");
			}

			debug("Creating root stream using parent component : %s, title: %s, description: %s", componentId, title, description);

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();

			String streamUri = makeStreamUri(configuration);
			configuration.setId(streamUri);

			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, null, componentId, CONFIG_TYPE_STREAM, title, description);
					return null;
				}
			});
			return streamUri;
        } finally {
        	updateExternalCounter("createRootStream", start);
        }
	}

	// Stream ids have the form public repository URL + "cm/stream/" + item UUID, so the id is
	// fixed as soon as the item exists and before it is saved.
	private String makeStreamUri(IConfiguration configuration) {
		return getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
	}

	// Migration-only; unlike the other historical methods, a null creator or creationTime is not
	// rejected here and is stored as given.
	public String createHistoricalRootStream(final String parentComponentId, final String title, final String description, final IContributorHandle creator, final Timestamp creationTime) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			if (title == null) {
				throw new TeamRepositoryException("Title is null");
			}
			if (parentComponentId == null) {
				throw new TeamRepositoryException("parentComponentId is null");
			}
	    	if (!isStreamNameUnique(title, parentComponentId)) {
				throw new TeamRepositoryException("Stream with name already exists: " + title);
			}

			debug("Creating root stream using parent component : %s, title: %s, description: %s", parentComponentId, title, description);

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String stream = makeStreamUri(configuration);
			configuration.setId(stream);
			configuration.setCreator(creator);
			configuration.setCreationTime(creationTime);

			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, null, parentComponentId, CONFIG_TYPE_STREAM, title, description);				
					return null;
				}
			});
			return stream;
        } finally {
        	updateExternalCounter("createHistoricalRootStream", start);
        }
	}

	// Migration-only; the stream name must be unique within the component that owns the parent
	// baseline.
	public String createHistoricalStreamFromBaseline(final String parentBaselineId, final String title, final String description, final Timestamp creationTime, final IContributorHandle creator, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (parentBaselineId == null) {
				throw new TeamRepositoryException("parentBaselineId is null");
			}

			String componentId = getComponent(parentBaselineId);
			if (componentId == null) {
				throw new TeamRepositoryException("Parent baseline is not associated with a valid component");
			}

			if (!isStreamNameUnique(title, componentId)) {
				throw new TeamRepositoryException("Stream with name already exists: " + title);
			}

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String stream = makeStreamUri(configuration);
			configuration.setId(stream);
			configuration.setArchived(isArchived);
			configuration.setCreationTime(creationTime);
			configuration.setCreator(creator);

			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, parentBaselineId, null, CONFIG_TYPE_STREAM, title, description);				
					return null;
				}
			});
			return stream;
        } finally {
        	updateExternalCounter("createHistoricalStreamFromBaseline", start);
        }
    }

	// The component lookup rejects a baseline that has no component before any item is created; no
	// name uniqueness check is made here.
	public String createStreamFromBaseline(final String baselineId, final String title, final String description) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (baselineId == null) {
				throw new TeamRepositoryException("baselineId is null");
			}

			String componentId = getComponent(baselineId);
			if (componentId == null) {
				throw new TeamRepositoryException("Parent baseline is not associated with a valid component");
			}

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String stream = makeStreamUri(configuration);
			configuration.setId(stream);

			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, baselineId, null, CONFIG_TYPE_STREAM, title, description);
					return null;
				}
			});
			return stream;
        } finally {
        	updateExternalCounter("createStreamFromBaseline", start);
        }
	}

	public String createChangeSet(final String streamId, String title, String description) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			final ChangeSet changeSet = internalCreateChangeSet(streamId, title, description, null, null);
			return changeSet.getId();
        } finally {
        	updateExternalCounter("createChangeSet", start);
        }
	}

	@Override
	public ChangeSet internalCreateChangeSet(final String streamId, final String title, final String description, final Timestamp creationTime, final IContributorHandle changesetCreator) throws TeamRepositoryException {
		if (title == null) {
			throw new TeamRepositoryException("title is null");
		}
		if (streamId == null) {
			throw new TeamRepositoryException("streamId is null");
		}

		Configuration configuration = (Configuration)
				IConfiguration.ITEM_TYPE.createItem();
		
		// The ChangeSet item reuses this configuration's id, so a change set's configuration and
		// its ChangeSet record share one URI built from the configuration's UUID.
		final Configuration changeSetConfiguration = configuration;
		String changeSetId = getPublicRepositoryURL() + "cm/changeset/" + configuration.getItemId().getUuidValue();
		changeSetConfiguration.setId(changeSetId);

		// The configuration and the ChangeSet item are created in one transaction, so a failure
		// while saving the ChangeSet also discards the configuration created just before it.
		return runInTransaction(5, false, false, new ITransactionRunnable<ChangeSet>() {
			@Override
			public ChangeSet run() throws TeamRepositoryException {
				internalCreateConfiguration(changeSetConfiguration, streamId, null, CONFIG_TYPE_CHANGE_SET, title, description);
				// The parent stream is read only after internalCreateConfiguration has run, so an
				// invalid streamId may be rejected by either call.
				Configuration stream = getConfigurationFromCache(streamId, "stream", true, Boolean.valueOf(false), Type.Stream);
				
				ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
				changeSet.setId(changeSetConfiguration.getId());
				if(creationTime != null) {
					changeSet.setCreationTime(creationTime);
				}
				if(changesetCreator != null) {
					changeSet.setCreator(changesetCreator);
				}
				internalPopulateAndSaveChangeSet(changeSet, stream, title, true, ChangeSetState.OPEN_LITERAL);
				
				return changeSet;
			}
		});
	}

	// Migration-only variant that keeps the supplied creation time and creator, both required to
	// be non-null, on the configuration and on the ChangeSet item.
	public String createHistoricalChangeSet(final String parentStreamId, final String title, final String description, final Timestamp creationTime, final IContributorHandle creator, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			if (creationTime == null) {
				throw new TeamRepositoryException("creation time is null");
			}
			if (creator == null) {
				throw new TeamRepositoryException("Creator is null");
			}
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (parentStreamId == null) {
				throw new TeamRepositoryException("parentStreamId cannot be null");
			}

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();

			final String changeSet = getPublicRepositoryURL() + "cm/changeset/" + configuration.getItemId().getUuidValue();
			configuration.setId(changeSet);
			configuration.setCreator(creator);
			configuration.setCreationTime(creationTime);
			configuration.setArchived(isArchived);

			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_CHANGE_SET, title, description);					

					// The parent is looked up after the configuration has been created; if it is
					// missing, the exception rolls back the whole transaction, including that
					// configuration.
					Configuration targetConfiguration = cacheManager.getConfigurationFromCache(parentStreamId);
					if (targetConfiguration == null) {
						throw new TeamRepositoryException("Parent stream does not exist: " + parentStreamId);
					}

					ChangeSet changeset = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
					changeset.setId(configuration.getId());

					changeset.setCreationTime(creationTime);
					changeset.setCreator(creator);
					internalPopulateAndSaveChangeSet(changeset, targetConfiguration, title, true, ChangeSetState.OPEN_LITERAL);
					return null;
				}
			});
			return changeSet;
        } finally {
        	updateExternalCounter("createHistoricalChangeSet", start);
        }
	}



    // Fills the fields shared by all change set creation paths and saves the item in the current
    // transaction. Creation time and creator set by the caller are kept; only when they are null
    // are the next server timestamp and the authenticated contributor used.
    private IChangeSetHandle internalPopulateAndSaveChangeSet(
            ChangeSet workingCopy,
			Configuration targetConfiguration,
            String title,
            boolean userCreated,
            ChangeSetState state) throws TeamRepositoryException {

        workingCopy.setName(title);
        workingCopy.setContextId(IContext.PUBLIC);
        workingCopy.setParentStream(targetConfiguration);
        workingCopy.setUserCreated(userCreated);

        if (workingCopy.getCreationTime() == null) {
            workingCopy.setCreationTime(getNextTimestamp());
        }
        if (workingCopy.getCreator() == null) {
            workingCopy.setCreator(getAuthenticatedContributor());
        }
        // Every newly saved change set starts with dependencies marked as not computed.
        workingCopy.setDependenciesComputed(false);
        workingCopy.setState(state);

        return (IChangeSetHandle) getRepositoryItemService().saveItemInTxn(workingCopy);
    }

    // Compares the raw type value 2; the same numbering is used by isImmutableChangeSet (3) and
    // isImmutable (1 or 3), so all three must change together if the type values change.
    private final boolean isOpenChangeSet(Configuration configuration) {
        if (configuration.getType().getValue() == 2) {
            return true;
        }
        return false;
    }
    
    private final boolean isImmutableChangeSet(Configuration configuration) {
        if (configuration.getType().getValue() == 3) {
            return true;
        }
        return false;
    }
    
    // Treats type values 1 and 3 as immutable, while 2, the value isOpenChangeSet checks, is not.
    private final boolean isImmutable(Configuration configuration) {
    	int type = configuration.getType().getValue();
    	if (type == 1 || type == 3) {
    		return true;
    	}
    	return false;
    }

    // Sets or clears the unreferenced flag on the versions of a configuration chosen by scope, and
    // detaches versions of the given concepts from their change set. Saves use saveItemInTxn, so
    // the caller must already be inside a transaction.
    private void setUnReferencedFlag(Configuration configId,
                                     UnReferencedActionScope scope,
                                     boolean isReferenceable,
                                     Collection<String> versionsToBeSet,
                                     Collection<String> conceptsToDeleteFromChangeSet) throws TeamRepositoryException {
    	IItemQueryResult queryResult = null;

    	// specifiedVersions reads the same full set as allVersions; the narrowing to the requested
    	// versions happens in the loop through versionsToBeSet.
    	if (scope == UnReferencedActionScope.allVersions || scope == UnReferencedActionScope.specifiedVersions) {
    		queryResult = getServerQueryService().queryItems(getItemQueryAllVersionsByConfiguration(), new Object[]{configId});
    	}
    	else if (scope == UnReferencedActionScope.nonCurrentVersions) {
    		queryResult = getServerQueryService().queryItems(getItemQueryNonCurrentVersionsByConfiguration(), new Object[]{configId});
    	}
    	else if (scope == UnReferencedActionScope.currentVersions) {
    		queryResult = getServerQueryService().queryItems(getItemQueryCurrentVersionsByConfiguration(), new Object[]{configId});
    	}

    	// Every scope other than the three query branches, currently only a null scope, falls
    	// through here and leaves all versions unchanged.
    	if (queryResult == null) {
    		return;
    	}
    	
    	boolean checkVersionsCollection = (versionsToBeSet != null && !versionsToBeSet.isEmpty());
    	
    	boolean hasDeleteConcepts = conceptsToDeleteFromChangeSet != null && !conceptsToDeleteFromChangeSet.isEmpty();
    		
    	try {
    		
    		while (queryResult.hasNext()) {
    			// Handles are drained in pages of at most 2048 so that each fetchItems call loads
    			// a bounded number of full Version items rather than the whole result at once.
    			IItemHandle[] versionHandles = queryResult.nextHandles(2048);
    			Version next;

    			for (IItem version : getRepositoryItemService().fetchItems(versionHandles, IRepositoryItemService.COMPLETE)) {
    				next = (Version) version;
    				// A null or empty versionsToBeSet means no filtering, so every version
    				// returned by the query is considered; a non-empty collection limits the work
    				// to versions whose version value it contains.
    				if (checkVersionsCollection && !versionsToBeSet.contains(next.getVersion())) {
                        continue;
					}
    				// The XOR is true when the stored flag differs from the requested state: with
    				// isReferenceable true, a version already referenced (isUnreferenced false)
    				// gives true ^ true = false, so it is left alone; a version marked
    				// unreferenced gives true ^ false = true and is rewritten.
    				boolean changeReferenceFlag = ((isReferenceable) ^ (!next.isUnreferenced()));
    				// Clearing the change set is independent of the reference flag, so a version
    				// may be saved for either reason or both, but it is saved at most once per
    				// pass.
    				boolean delete = hasDeleteConcepts && conceptsToDeleteFromChangeSet.contains(next.getConcept());
					if (changeReferenceFlag || delete) {
						// Stored items are modified only through a working copy; the fetched
						// instance is replaced so that the setters and the save below act on the
						// copy.
						next = (Version) next.getWorkingCopy();
					    if(delete){
					        next.setChangeSet(null);	
					    }
					    if(changeReferenceFlag){
					        next.setUnreferenced(!isReferenceable);
					    }
						
						getRepositoryItemService().saveItemInTxn(next);
					}
    			}
    		}
    	}
    	finally {
    		// Closing in finally releases the query result even when a fetch or save throws part
    		// way through, in which case earlier saves may already have been made in the caller's
    		// transaction.
    		queryResult.close();
    	}
    }

    /**
     * Return query for all versions by configuration
     */
    private IItemQuery getItemQueryAllVersionsByConfiguration() {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        query.filter(model.configuration()._eq(query.newItemHandleArg()));

        return query;
    }
    
    /**
     * Return query for all current versions by configuration
     */
    private IItemQuery getItemQueryCurrentVersionsByConfiguration() {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isTrue()));

        return query;
    }

    /**
     * Return query for all non-current versions by configuration
     */
    private IItemQuery getItemQueryNonCurrentVersionsByConfiguration() {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isFalse()));

        return query;
    }
}
