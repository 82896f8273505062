package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalComponentParticipantRegistry;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalComponentParticipant;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

@Service(requiredServices = { ICounterService.class, IInternalVVCConfigurationCacheService.class,
		IVVCConfigurationCacheService.class, IRepositoryItemService.class, IServerQueryService.class,
		ITransactionService.class, IInternalTransactionService.class, IContributorService.class,
		IServerDescriptionService.class, IItemCleanupService.class, IJPIMappingService.class,
		IConfigurationManagementService.class, IComponentMetadataProviderManagerService.class,
		IInternalRepositoryItemService.class }, configProperties = {
				@ConfigProperty(name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false", required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description") })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

	private static final Messages MESSAGES = Messages.getMessages(ConfigurationManagementService.class);

	private LocalConfigMgmtCacheManager cacheManager;

	// Kinds of configuration expected by cache lookups; createChangeSet requires the parent to be
	// of kind Stream.
	static enum Type {
		Stream,
		Baseline,
		ChangeSetMutable,
		ChangeSetImmutable,
		StreamOrBaseline,
		ChangeSet,
		StreamOrChangeSetMutable
	}

	@Override
	public ComponentConfigurationPair createComponentAndRootStream(final String title, final String description, final UUID associatedContext,
			final Map<String, Object> customAppProperties) throws TeamRepositoryException {
		// Every public entry point starts a counter and reports it in finally, so the timing is
		// recorded even when validation throws.
		final long start = startCounter();
		try {
			return createComponentWithOptionalRootStream(title, description, associatedContext, true, customAppProperties);
		} finally {
			updateExternalCounter("createComponentAndRootStream", start);
		}
	}

	@Override
	public String createComponent(final String title, final String description, final UUID associatedContext) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			// An empty property map is passed so the participant callback never receives null
			// custom properties from this path.
			return createComponentWithOptionalRootStream(title, description, associatedContext, false, new HashMap<String, Object>()).component.getId();
		} finally {
			updateExternalCounter("createComponent", start);
		}
	}

	// Shared by createComponentAndRootStream and createComponent; the boolean decides whether a
	// root stream is created in the same transaction as the component.
	private ComponentConfigurationPair createComponentWithOptionalRootStream(final String componentTitle,
			final String componentDescription, final UUID associatedContext, final boolean createRootStream,
			final Map<String, Object> customAppProperties) throws TeamRepositoryException {
		// Runs with the same leading arguments 5, true, false on every call; unlike the other
		// create methods the second argument here is true.
		ComponentConfigurationPair pair = runInTransaction(5, true, false, new ITransactionRunnable<ComponentConfigurationPair>() {

			@Override
			public ComponentConfigurationPair run() throws TeamRepositoryException {


				// The literal "{itemId}" placeholder is passed as is to
				// createComponentWithCustomProperties, unlike streams and baselines, whose URI is
				// built here from the item UUID.
				String componentId = getPublicRepositoryURL() + "cm/component/{itemId}";   //$NON-NLS-1$
				IComponent newComponent = getConfigurationManagementService().createComponentWithCustomProperties(componentId, componentTitle, componentDescription, associatedContext, customAppProperties);

				// Hands the root stream over to the post-transaction executor
				final Vector<IConfiguration> rootStreamHandoff = new Vector<IConfiguration>(1);
				IConfiguration rootStream = null;

				if (createRootStream) {
					Configuration unsavedRootStream = (Configuration) IConfiguration.ITEM_TYPE.createItem();
					// The id is set before the save so the stream URI is derived from this item's
					// own UUID, for example a public URL ending in "cm/stream/<uuid>".
					unsavedRootStream.setId(makeStreamUri(unsavedRootStream));

					// The root stream gets the component's description
					String configDescription = componentDescription;
					String rootStreamName = MESSAGES.getClientString("FoundationVVCConfigurationManager.InitialStreamNameForComponentX", componentTitle); //$NON-NLS-1$
					rootStream = internalCreateConfigurationForParentOrComponent(unsavedRootStream, null, newComponent, CONFIG_TYPE_STREAM, rootStreamName, configDescription);
					rootStreamHandoff.add(rootStream);
				}

				// The executor is queued inside the transaction but runs only after the outermost
				// transaction ends, so cache invalidation and participant callbacks never see a
				// component that was rolled back; transactionFailed does nothing.
				getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {

					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						// A read-only outcome means nothing was written, so there is no cache to
						// invalidate and no participant to notify.
						if (wasReadOnly)
							return;

						// The component changed and possibly a stream was added
						// so handle context cache invalidation.

						if (associatedContext != null) {
							cacheManager.invalidateContextCache(associatedContext);
						}

						IConfiguration rootStreamCopy = rootStreamHandoff.isEmpty()
								? null
								: rootStreamHandoff.get(0);

						LocalComponentParticipantRegistry registry = LocalComponentParticipantRegistry.INSTANCE;
						TeamRepositoryException lastException = null;
						// Every participant is called even if an earlier one throws; only the last
						// TeamRepositoryException is kept, and it is rethrown unchecked after the
						// loop, so earlier failures are lost.
						for (ILocalComponentParticipant participant : registry.getParticipants()) {
							try {
								participant.componentWasCreatedPostOutermostTransaction(newComponent, rootStreamCopy, customAppProperties);
							} catch (TeamRepositoryException ex) {
								lastException = ex;
							}
						}
						if (lastException != null) {
							// Wrapped in RuntimeException because transactionSucceeded declares no
							// checked exception; by this point the transaction has already
							// committed, so the component and root stream stay saved.
							throw new RuntimeException(lastException);
						}
					}

					/**
					 * The transaction failed and rolled back
					 */
					@Override
					public void transactionFailed() {
					}
				});

				// rootStream is null when createRootStream is false, so callers of createComponent
				// read only the component.
				return new ComponentConfigurationPair(newComponent, rootStream);
			}

		});
		return pair;
	}

	@Override
	public String createBaseline(final String streamId, final String title, final String description)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (streamId == null)
				throw new TeamRepositoryException("streamId is null");
			if (title == null)
				throw new TeamRepositoryException("title is null");

			// Resolving the component first rejects a stream id that has no component before any
			// item is saved.
			String parentcomponentId = getComponent(streamId);
			if (parentcomponentId == null)
				throw new TeamRepositoryException("streamId is not associated with a valid component");

			debug("Creating baseline using parent stream : %s, title: %s, description: %s", //$NON-NLS-1$
					streamId, title, description);

			// The baseline item and its URI are made outside the transaction, so a retried run
			// reuses the same id and returns the same baselineId.
			final Configuration baseline = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String baselineId = getPublicRepositoryURL() + "cm/baseline/" + baseline.getItemId().getUuidValue(); //$NON-NLS-1$
			baseline.setId(baselineId);

			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(baseline, streamId, null, CONFIG_TYPE_BASELINE, title, description);
					return null;
				}

			});

			return baselineId;
		} finally {
			updateExternalCounter("createBaseline", start);
		}
	}

	@Override
	public String createHistoricalBaseline(final String parentStreamId, final String title, final String description, final Timestamp creationTime,
	                                 final IContributorHandle creator, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			// Historical creation is allowed only while migration is in progress, so back-dated
			// creation times and creators cannot be set on a live server.
			if (!isMigrationInProgress())
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (parentStreamId == null)
				throw new TeamRepositoryException("parentStreamId is null");
			if (creationTime == null)
				throw new TeamRepositoryException("creation time is null");
			if (creator == null)
				throw new TeamRepositoryException("creator is null");

			final String componentId = getComponent(parentStreamId);
			if (componentId == null)
				throw new TeamRepositoryException("parentStreamId is not associated with a valid component");
			// Baseline titles must be unique within the component, checked before the transaction;
			// the non-historical createBaseline makes no such check.
			if (!isBaselineNameUnique(title, componentId))
				throw new TeamRepositoryException("Baseline with name already exists: " + title);

			debug("Creating baseline using parent stream : %s, title: %s, description: %s", parentStreamId, title, description);

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String baselineId = getPublicRepositoryURL() + "cm/baseline/" + configuration.getItemId().getUuidValue(); //$NON-NLS-1$
			configuration.setId(baselineId);
			// Archived state, creation time and creator are set on the item before
			// internalCreateConfiguration so the saved baseline carries the migrated values.
			configuration.setArchived(isArchived);
			configuration.setCreationTime(creationTime);
			configuration.setCreator(creator);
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

	@Override
	public String createRootStream(final String componentId, final String title, final String description)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (componentId == null)
				throw new TeamRepositoryException("componentId is null");

			debug("Creating root stream using parent component : %s, title: %s, description: %s", componentId, title, description); //$NON-NLS-1$

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String streamUri = makeStreamUri(configuration);
			configuration.setId(streamUri);

			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					// A null parent id with a component id makes this a root stream attached
					// directly to the component.
					internalCreateConfiguration(configuration, null, componentId, CONFIG_TYPE_STREAM, title, description);
					return null;
				}

			});

			return streamUri;
		} finally {
			updateExternalCounter("createRootStream", start);
		}
	}

	/**
	 * Create a stream URL from the item Id of a configuration
	 * 
	 * @param configuration the configuration to refer to
	 * @return the URL of the stream.
	 */
	private String makeStreamUri(IConfiguration configuration) {
		// The URI is the public repository URL plus "cm/stream/" plus the item UUID; callers set
		// it as the configuration id before saving.
		String streamUri = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue(); //$NON-NLS-1$
		return streamUri;
	}

	@Override
	public String createHistoricalRootStream(final String parentComponentId,
			final String title,
			final String description,
			final IContributorHandle creator,
			final Timestamp creationTime)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (!isMigrationInProgress())
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");

			if (title == null)
				throw new TeamRepositoryException("Title is null");
			if (parentComponentId == null)
				throw new TeamRepositoryException("parentComponentId is null");
			// Stream titles must be unique within the parent component; only the historical paths
			// check this.
			if (!isStreamNameUnique(title, parentComponentId))
				throw new TeamRepositoryException("Stream with name already exists: " + title);
			debug("Creating root stream using parent component : %s, title: %s, description: %s", parentComponentId, title, description); //$NON-NLS-1$

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			final String stream = makeStreamUri(configuration);
			configuration.setId(stream);
			// creator and creationTime are not null-checked here, unlike the historical baseline
			// and change set paths.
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

	@Override
	public String createHistoricalStreamFromBaseline(final String parentBaselineId, final String title,
													 final String description, final Timestamp creationTime,
													 final IContributorHandle creator,
													 final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (!isMigrationInProgress())
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");

			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (parentBaselineId == null)
				throw new TeamRepositoryException("parentBaselineId is null");
			
			// The component is looked up from the parent baseline so the uniqueness check covers
			// streams of the same component.
			String componentId = getComponent(parentBaselineId);
			if (componentId == null)
				throw new TeamRepositoryException("Parent baseline is not associated with a valid component");
			
			if (!isStreamNameUnique(title, componentId))
				throw new TeamRepositoryException("Stream with name already exists: " + title);
			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			final String stream = makeStreamUri(configuration);
			configuration.setId(stream);
			configuration.setArchived(isArchived);
			configuration.setCreationTime(creationTime);
			configuration.setCreator(creator);
			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					// Passing the baseline as parent id makes the new stream start from that
					// baseline.
					internalCreateConfiguration(configuration, parentBaselineId, null, CONFIG_TYPE_STREAM, title, description);
					return null;
				}

			});

			return stream;
		} finally {
			updateExternalCounter("createHistoricalStreamFromBaseline", start);
		}
	}

	@Override
	public String createStreamFromBaseline(final String baselineId, final String title,
			final String description) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (baselineId == null)
				throw new TeamRepositoryException("baselineId is null");

			String componentId = getComponent(baselineId);
			if (componentId == null)
				throw new TeamRepositoryException("Parent baseline is not associated with a valid component");

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			final String stream = makeStreamUri(configuration);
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

	@Override
	public String createChangeSet(String streamId, String title,
			String description) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			ChangeSet changeSet = internalCreateChangeSet(streamId, title, description, null, null);
			return changeSet.getId();
		} finally {
			updateExternalCounter("createChangeSet", start);
		}
	}

	// Creates both a configuration of the change-set type and a separate ChangeSet item sharing
	// the same id, in one transaction, and starts it OPEN.
	@Override
	public ChangeSet internalCreateChangeSet(String streamId, String title,
			String description, final Timestamp creationTime, final IContributorHandle changesetCreator) throws TeamRepositoryException {
		if (title == null)
			throw new TeamRepositoryException("title is null");
		if (streamId == null)
			throw new TeamRepositoryException("streamId is null");

		final Configuration changeSetConfiguration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		String changeSetId = getPublicRepositoryURL() + "cm/changeset/" + changeSetConfiguration.getItemId().getUuidValue();  //$NON-NLS-1$
		changeSetConfiguration.setId(changeSetId);

		return runInTransaction(5, false, false, new ITransactionRunnable<ChangeSet>() {

			@Override
			public ChangeSet run() throws TeamRepositoryException {
				internalCreateConfiguration(changeSetConfiguration, streamId, null, CONFIG_TYPE_CHANGE_SET, title, description);
				// The parent stream is read from the cache after the change-set configuration is
				// created, because the ChangeSet item is populated from that stream.
				final Configuration stream = getConfigurationFromCache(streamId, "stream", true, false, Type.Stream); //$NON-NLS-1$

				ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
				changeSet.setId(changeSetConfiguration.getId());
				// Creation time and creator are only overridden when given; createChangeSet passes
				// null for both so the defaults stay.
				if (creationTime != null) {
					changeSet.setCreationTime(creationTime);
				}
				if (changesetCreator != null) {
					changeSet.setCreator(changesetCreator);
				}

				internalPopulateAndSaveChangeSet(changeSet, stream, title, true, ChangeSetState.OPEN_LITERAL);
				return changeSet;
			}

		});

	}
    
	@Override
	public String createHistoricalChangeSet(final String parentStreamId, final String title, final String description, final Timestamp creationTime, 
										  final IContributorHandle creator, final boolean isArchived)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (!isMigrationInProgress())
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			if (creationTime == null)
				throw new TeamRepositoryException("creation time is null");
			if (creator == null)
				throw new TeamRepositoryException("Creator is null");
			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (parentStreamId == null)
				throw new TeamRepositoryException("parentStreamId cannot be null");

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			final String changeSet = getPublicRepositoryURL() + "cm/changeset/" + configuration.getItemId().getUuidValue();  //$NON-NLS-1$
			configuration.setId(changeSet);
			configuration.setCreator(creator);
			configuration.setCreationTime(creationTime);
			configuration.setArchived(isArchived);
			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_CHANGE_SET, title, description);
					// Looked up after internalCreateConfiguration; a missing parent throws inside
					// the transaction so the new configuration is rolled back with it.
					Configuration targetConfiguration = cacheManager.getConfigurationFromCache(parentStreamId);
					if (targetConfiguration == null) {
						throw new TeamRepositoryException("Parent stream does not exist: " + parentStreamId);
					}
					ChangeSet changeset = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
					changeset.setId(configuration.getId());
					// The ChangeSet item gets the same migrated creation time and creator as its
					// configuration so both records agree.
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

}
