/*
 * Manages configurations (streams, baselines, their aggregate forms and change-set
 * configurations), components and change sets for configuration-aware storage, and tracks which
 * project areas have configuration management enabled. Most entry points first check server
 * capabilities and arguments, then save items through the repository item service. Operations that
 * touch versioned rows open a VersionTable on the transaction's JDBC connection inside a
 * runInTransaction block. After row changes, the code switches the current TeamServiceContext
 * configuration so invalidateCachedItem targets the right configuration, then restores it in a
 * finally block. The lock manager and the PLE enablement cache are set up in activate and released
 * in deactivate.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditable;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditableHandle;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.utils.PLEEnablementStateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ConfigurationQueryType;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.cm.internal.ChangeSetDependencyTaskInput;
import com.ibm.team.repository.service.cm.internal.IInternalChangeSetService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.VersionTable;
import com.ibm.team.repository.service.internal.dataaccess.VersionTable.ItemConfigTuple;
import com.ibm.team.repository.service.internal.dataaccess.VersionTable.RowData;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.internal.vvc.ConfigurationUpdateLockManager.ConceptConfigTuple;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseImplicitArchiveQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BasePLEEnabledProjectAreaIdQueryModel;
import com.ibm.team.repository.service.vvc.ChangeSetsNotSupportedException;
import com.ibm.team.repository.service.vvc.IChangeSetService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IDefaultConfigurationProvider;
import com.ibm.team.repository.service.vvc.IPLEEnablementCacheProvider;
import com.ibm.team.repository.service.vvc.MultipleStreamsPerComponentNotSupportedException;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import net.galbenia.ajax.internal.util.MultiValueMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;

/**
 * Each service this class reaches through getService is declared in this list, so the service
 * framework has them available before any method runs.
 */
@Service (
		requiredServices = {
				IBaseServerDescriptionService.class,
				IComponentService.class,
				IComponentMetadataProviderManagerService.class,
				IConfigurationAwareRepositoryItemService.class,
				ICounterService.class,
				IInternalTransactionService.class,
				IRepositoryItemService.class,
				IServerQueryService.class,
				ITransactionService.class,
				IPLEEnablementCacheProvider.class,
				IMappingService.class
		}
)
@ServiceName ("Configuration Management Service")
@ServiceDescription ("Provides <link>repository:com.ibm.team.repository.service.vvc.IConfigurationManagementService</link>, API to maintain configuration information. Also provides <link>repository:com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService</link>. These APIs perform CRUD operations on Configurations, Components, Streams, Baselines and ChangeSets. This service is intended for use by components that use the configuration-aware item-based storage model for persistence.")
@ServiceMotivation ("Provides APIs for the applications to interact with configuration management.")
@Visibility ("public")
@Comment ("A service to maintain configuration information. This service is intended for use by components that use the configuration-aware item-based storage model for persistence.")
public class ConfigurationManagementService extends AbstractService implements IConfigurationManagementService, IInternalConfigurationManagementService, IChangeSetService, IInternalChangeSetService {

	private static final JazzLog logger = JazzLog.getLog(ConfigurationManagementService.class);

	private static final UUID DUMMY_UUID = UUID.valueOf("______________________A");
	private static final Messages MESSAGES = Messages.getMessages(ConfigurationManagementService.class);
	// Resolved once when the class loads, from the ImplicitArchive class name in the
	// "com.ibm.team.vvc" namespace. archiveComponent uses it to create the record of
	// configurations that were archived along with a component.
	public static final IItemType IMPLICIT_ARCHIVE_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getImplicitArchive().getName(), "com.ibm.team.vvc");

	// Created in activate and set back to null in deactivate. copyToStream and
	// repairMultipleVersionsMarkedAsCurrent take a lock per (item id, configuration id) pair
	// through it, so those methods need the service to be active.
	private ConfigurationUpdateLockManager lockManager = null;

	// SQLSTATE class "23" is the SQL standard's integrity constraint violation class.
	// isConstraintViolation compares by prefix, so any subclass, for example "23505", counts as a
	// match.
	private static final String SQLSTATE_CONSTRAINT_VIOLATION_CLASS = "23";

	@Override
	protected void activate() {
		// The default configuration provider registry is started before the enablement cache is
		// filled. The lock manager is created last.
		super.activate();
		DefaultConfigurationProviderRegistry.INSTANCE.start();
		initializePLEEnablementCache();
		lockManager = new ConfigurationUpdateLockManager();
	}

	@Override
	protected void deactivate() {
		// Stops the registry and drops the lock manager before the superclass deactivates, which
		// is the reverse of the order in activate.
		DefaultConfigurationProviderRegistry.INSTANCE.stop();
		lockManager = null;
		super.deactivate();
	}

	// Entry points that need a configuration-aware server call this first. It throws an unchecked
	// IllegalStateException, not a TeamRepositoryException.
	private void insistServerIsConfigurationAware() {
		if (!SimpleServerDescription.INSTANCE.isConfigurationAware()) {
			throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");
		}
	}

	// The configuration may be null when the check is not tied to one configuration, for example
	// child stream creation. The name goes into the message, so a baseline call produces "Cannot
	// create baseline on a server, ...".
	private final void insistMultipleConfigurationsEnabled(IConfigurationHandle configuration, String name) {
		if (!SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled(configuration)) {
			throw new IllegalStateException(new StringBuilder("Cannot create ").append(name).append(" on a server, or in a configuration, that is not configuration-aware or enabled for multiple configurations").toString());
		}
	}

	// Keyed on the handle's item id, so repeated calls for the same item return distinct
	// timestamps from the UniqueTimestampProvider.
	private Timestamp nextTimestamp(IItemHandle handle) {
		return UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(handle.getItemId());
	}

	// Returns the handle itself when it already carries full state, which saves a fetch; otherwise
	// it fetches the complete item. The cast is unchecked, so the caller's expected type must
	// match the stored item.
	@SuppressWarnings("unchecked")
	private <T extends IItem> T getFullState(IItemHandle handle) throws TeamRepositoryException {
		return (T) (handle.hasFullState() ? handle : fetchItem(handle));
	}

	@SuppressWarnings("unchecked")
	private <T extends IItem> T fetchItem(IItemHandle handle) throws TeamRepositoryException {
		return (T) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	// Creates a top-level stream, one with no parent baseline, for a component. A new, unsaved
	// component records this stream as its first root stream and is saved first. An existing
	// component is checked against the multiple-streams rule. The stream then gets its component,
	// stream type and a creation timestamp and is saved. Its id is added to the cache's disabled
	// set when configuration management is off for the component's project area.
	@Override
	public IConfiguration createRootStream(final IConfiguration streamWorkingCopy, IComponentHandle componentHandle) throws TeamRepositoryException {
		insistServerIsConfigurationAware();

		if (streamWorkingCopy == null) {
			throw new IllegalArgumentException("streamWorkingCopy must not be null");
		}
		if (componentHandle == null) {
			throw new IllegalArgumentException("component must not be null");
		}
		// Only aggregate configurations may carry subconfigurations. A null list and an empty list
		// are both accepted.
		if ((streamWorkingCopy.getSubconfigurations() != null) && (streamWorkingCopy.getSubconfigurations().size() > 0)) {
			throw new IllegalArgumentException("Non-aggregate configurations may not have any subconfigurations.");
		}

		IRepositoryItemService repoItemService = getRepositoryItemService();

		IComponent fullComponent = (IComponent) componentHandle.getFullState();
		// getFullState on a bare handle can be null. In that case the component is treated as
		// existing and is fetched below.
		boolean isNewComponent = (fullComponent != null) && fullComponent.isNewItem();

		// A new component has no streams yet, so the multiple-streams check is skipped. The
		// working copy records the new stream as its first root stream and is saved before the
		// stream itself.
		if (isNewComponent) {
			// One less Read
			((Component) fullComponent).setFirstRootStream(streamWorkingCopy);
			repoItemService.saveItem(fullComponent);
		}
		else {
			Component component = (Component) repoItemService.fetchItem(componentHandle, IRepositoryItemService.COMPLETE);

			IConfigurationHandle firstRootStream = component.getFirstRootStream();
			// If the component predates the firstRootStream attribute, the oldest existing stream
			// is looked up and written back. Later calls then read it without a query.
			if (firstRootStream == null) {
				// Without a recorded firstRootStream, fall back to the oldest stream
				// of the component and record it on the component.
				firstRootStream = queryFirstStreamForComponent(component);
				if (firstRootStream != null) {
					component = (Component) component.getWorkingCopy();
					component.setFirstRootStream(firstRootStream);
					repoItemService.saveItem(component);
				}
			}

			// Any existing stream counts as a first stream. Example: a component that already has
			// stream S1, in a project area whose state does not allow multiple streams, throws
			// here. A component with no streams passes.
			if ((firstRootStream != null) && !areMultipleStreamsPerComponentSupported(component)) {
				throw new MultipleStreamsPerComponentNotSupportedException(component);
			}
		}

		Configuration internalCopy = (Configuration) streamWorkingCopy;

		internalCopy.setComponent(componentHandle);
		internalCopy.setType(ConfigurationType.STREAM_LITERAL);
		// The timestamp key is the new stream's own item id, which the working copy already has
		// before it is saved.
		internalCopy.setCreationTime(nextTimestamp(streamWorkingCopy));

		IConfiguration newStream = getRepositoryItemService().saveItem(internalCopy);

		// This check runs after the save, on the saved stream. A component without a project area
		// also counts as not enabled, so its streams are recorded as disabled.
		if (!isConfigurationManagementEnabledForConfiguration(newStream)) {
			getPLEEnablementCache().addDisabledConfiguration(newStream);
		}

		return newStream;
	}

	// Fetches the configuration's component. The project area's state is then read from the
	// enablement cache; a component without a project area gives false.
	private boolean isConfigurationManagementEnabledForConfiguration(IConfiguration config) throws TeamRepositoryException {
		IComponentHandle componentHandle = config.getComponent();
		Component component = (Component) getRepositoryItemService().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);

		UUID projectAreaId = component.getProjectAreaId();
		if (projectAreaId == null) {
			return false;
		}

		return PLEEnablementStateUtils.isConfigurationManagementEnabled(getPLEEnablementStateForProjectAreaItemId(projectAreaId));
	}

	// This helper and the one below follow the same pattern as the previous one: no project area
	// id means false, otherwise PLEEnablementStateUtils decides from the cached state of that
	// project area.
	private boolean areMultipleStreamsPerComponentSupported(Component component) {
		UUID projectAreaId = component.getProjectAreaId();
		if (projectAreaId == null) {
			return false;
		}

		return PLEEnablementStateUtils.areMultipleStreamsPerComponentSupported(getPLEEnablementStateForProjectAreaItemId(projectAreaId));
	}

	private boolean areChangeSetsSupported(Component component) {
		UUID projectAreaId = component.getProjectAreaId();
		if (projectAreaId == null) {
			return false;
		}

		return PLEEnablementStateUtils.areChangeSetsSupported(getPLEEnablementStateForProjectAreaItemId(projectAreaId));
	}

	/**
	 * Returns the oldest stream associated with the given component,
	 * as an optimization to quickly check whether we are trying to add a second
	 * stream. Returns {@code null} if there are no streams.
	 * @param componentHandle handle to quickly narrow query
	 * @return oldest stream handle
	 * @throws TeamRepositoryException indicates failure
	 */
	private IConfigurationHandle queryFirstStreamForComponent(IComponentHandle componentHandle) throws TeamRepositoryException {
		// Filters on the component and a type value of 0, sorts by creation time ascending and
		// limits the result to one row. The finally block closes the result on both the empty and
		// the found path.
		BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);

		IPredicate componentPredicate = queryModel.component()._eq(componentHandle);
		IPredicate streamPredicate = queryModel.type()._eq(0);
		query.filter(componentPredicate._and(streamPredicate));
		query.orderByAsc(queryModel.creationTime());
		query.setResultLimit(1);

		IItemQueryResult queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		try {
			if (!queryResult.hasNext()) {
				return null;
			}
			return (IConfigurationHandle) queryResult.nextHandle();
		} finally {
			queryResult.close();
		}
	}

	// Same as createStreamExcludingTypes with no excluded types and no progress monitor.
	@Override
	public IConfiguration createStream(final IConfiguration streamWorkingCopy, final IConfigurationHandle parentBaseline) throws TeamRepositoryException {
		return createStreamExcludingTypes(streamWorkingCopy, parentBaseline, null, null);
	}

	// Creates a child stream from a baseline. The type names in typesToExclude are passed to each
	// metadata provider, which leaves their version tables out of the row copy. The timestamp is
	// drawn before doCreateStream, keyed on the new stream's item id.
	@Override
	public IConfiguration createStreamExcludingTypes(final IConfiguration streamWorkingCopy, final IConfigurationHandle parentBaseline, final List<String> typesToExclude,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// A null configuration is passed because the new stream does not exist yet.
		insistMultipleConfigurationsEnabled(null, "child stream");

		if (streamWorkingCopy == null) {
			throw new IllegalArgumentException("streamWorkingCopy must not be null");
		}
		if (parentBaseline == null) {
			throw new IllegalArgumentException("parentBaseline must not be null.  Use createRootStream() to create a stream with no parent.");
		}

		getInternalTransactionService().checkValidTransaction(1);
		if ((streamWorkingCopy.getSubconfigurations() != null) && (streamWorkingCopy.getSubconfigurations().size() > 0)) {
			throw new IllegalArgumentException("Non-aggregate configurations may not have any subconfigurations.");
		}
		final Timestamp streamTimestamp = nextTimestamp(streamWorkingCopy);

		return doCreateStream(streamWorkingCopy, parentBaseline, typesToExclude, streamTimestamp, monitor);
	}

	// Shared by createStreamExcludingTypes and by createAggregateStream, which calls it once per
	// sub-baseline with one common timestamp and null exclusions. The parent must be a
	// non-archived baseline, and the component must allow multiple streams. The version rows and
	// the configuration item are then written in one runnable.
	private IConfiguration doCreateStream(final IConfiguration streamWorkingCopy, final IConfigurationHandle parentBaseline, List<String> typesToExclude,
			final Timestamp streamTimestamp, IProgressMonitor monitor) throws TeamRepositoryException {
		Configuration fullParent = (Configuration) getFullState(parentBaseline);

		if (!fullParent.isBaseline()) {
			throw new IllegalArgumentException("Streams can only inherit from baselines");
		}
		if (fullParent.isArchived()) {
			throw new IllegalArgumentException("Cannot create a new configuration with an archived parent");
		}

		// The baseline is fetched again with the COMPLETE profile to read its component, which
		// decides the multiple-streams check.
		IConfiguration baseline = (IConfiguration) getRepositoryItemService().fetchItem(parentBaseline, IRepositoryItemService.COMPLETE);

		Component component = (Component) getRepositoryItemService().fetchItem(baseline.getComponent(), IRepositoryItemService.COMPLETE);

		if (!areMultipleStreamsPerComponentSupported(component)) {
			throw new MultipleStreamsPerComponentNotSupportedException(component);
		}

		final Configuration finalFullParent = fullParent;
		final List<String> finaltypesToExclude = typesToExclude;
		IRepositoryRunnable<IConfiguration> createStreamBlock = new IRepositoryRunnable<IConfiguration>() {
			public IConfiguration run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
				IDbProvider p = ((IRdbRepositoryDataMediator) txMediator).getProvider();

				Configuration internalCopy = (Configuration) streamWorkingCopy;
				internalCopy.setParent(parentBaseline);
				// A creator that the caller already set is kept. The authenticated contributor is
				// used only when the creator is null or unset.
				if (internalCopy.getCreator() == null || !internalCopy.isSetCreator()) {
					internalCopy.setCreator(getAuthenticatedContributor());
				}
				internalCopy.setType(ConfigurationType.STREAM_LITERAL);
				internalCopy.setCreationTime(streamTimestamp);
				internalCopy.setComponent(finalFullParent.getComponent());

				// Covers the version tables of every component package except the excluded types.
				// The counter service is passed because row duplication writes new rows.
				VersionTable vt = new VersionTable(c, p, getAllVersionTables(finaltypesToExclude), getCounterService());
				// Copies into the new stream the rows of the stream the baseline was taken from,
				// as of the baseline's creation time. Example: baseline B of stream S created at
				// T=100 gives the new stream S's versions as they stood at T=100. The rows are
				// written before the stream item is saved.
				vt.duplicateRowsForStream(finalFullParent.getCreationTime(), internalCopy.getItemId(), finalFullParent.getParent().getItemId(), monitor);

				return getRepositoryItemService().saveItem(internalCopy);
			}
		};

		IInternalTransactionService its = getInternalTransactionService();

		// Passes false, like the other runnables in this class that write rows. The read-only
		// checks pass true.
		return its.runInTransaction(false, createStreamBlock);
	}

	// Creates a baseline of a stream. The common configuration cannot be baselined, and the call
	// is refused when this transaction has already saved or deleted anything. The timestamp is
	// drawn before doCreateBaseline is called.
	@Override
	public IConfiguration createBaseline(final IConfiguration baselineWorkingCopy, final IConfigurationHandle parentStream) throws TeamRepositoryException {
		insistMultipleConfigurationsEnabled(parentStream, "baseline");

		if (baselineWorkingCopy == null) {
			throw new IllegalArgumentException("streamWorkingCopy must not be null");
		}
		if (parentStream == null) {
			throw new IllegalArgumentException("parentStream must not be null");
		}
		if (TeamServiceContext.COMMON_CONFIG_ID.equals(parentStream.getItemId())) {
			throw new IllegalArgumentException("Creating a baseline of the common configuration is not permitted");
		}
		if ((baselineWorkingCopy.getSubconfigurations() != null) && (baselineWorkingCopy.getSubconfigurations().size() > 0)) {
			throw new IllegalArgumentException("Non-aggregate configurations may not have any subconfigurations.");
		}
		// refuse while this transaction has pending saves or deletes
		if (anyPendingStatesInTxn()) {
			throw new IllegalStateException("Must not create a baseline while there are pending states within this transaction");
		}

		// Keyed on the parent stream's id rather than the baseline's, so every baseline of the
		// same stream draws from one timestamp sequence.
		final Timestamp baselineTimestamp = nextTimestamp(parentStream);

		return doCreateBaseline(baselineWorkingCopy, parentStream, baselineTimestamp);
	}

	// Only the configuration item is saved; no version rows are copied. The creation-time code
	// elsewhere reads a baseline's content as its parent stream's rows at this creation time (see
	// doCreateStream and copyToStream). createAggregateBaseline also calls this, once per
	// substream, with a shared timestamp.
	private IConfiguration doCreateBaseline(final IConfiguration baselineWorkingCopy, final IConfigurationHandle parentStream, final Timestamp baselineTimestamp)
			throws TeamRepositoryException {
		Configuration fullParent = (Configuration) getFullState(parentStream);

		if (!fullParent.isStream()) {
			throw new IllegalArgumentException("Baselines can only inherit from streams");
		}
		if (fullParent.isArchived()) {
			throw new IllegalArgumentException("Cannot create a new configuration with an archived parent");
		}
		Configuration internalCopy = (Configuration) baselineWorkingCopy;
		internalCopy.setParent(parentStream);
		if (internalCopy.getCreator() == null || !internalCopy.isSetCreator()) {
			internalCopy.setCreator(getAuthenticatedContributor());
		}
		internalCopy.setType(ConfigurationType.BASELINE_LITERAL);
		internalCopy.setCreationTime(baselineTimestamp);
		internalCopy.setComponent(fullParent.getComponent());

		return getRepositoryItemService().saveItem(internalCopy);
	}

	// Passes null as the first argument and collects the items saved and deleted in this
	// transaction. It returns true as soon as either list is non-empty.
	private boolean anyPendingStatesInTxn() throws TeamRepositoryException {
		List<IItemHandle> itemsSaved = new LinkedList<IItemHandle>();
		List<IItemHandle> itemsDeleted = new LinkedList<IItemHandle>();
		getRepositoryItemService().itemsModifiedInTxn(null, itemsSaved, itemsDeleted);
		if ((itemsSaved.size() <= 0) && (itemsDeleted.size() <= 0)) {
			return false;
		}
		return true;
	}

	// Creates an aggregate stream with no parent. It requires fine-grained components but does not
	// call insistMultipleConfigurationsEnabled. Each listed subconfiguration is fetched and must
	// be a stream, then the whole set goes through the stream version-skew check. When the list is
	// null, both checks are skipped.
	@Override
	public IConfiguration createRootAggregateStream(final IConfiguration aggregateStreamWorkingCopy, IComponentHandle component) throws TeamRepositoryException {
		if (!SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
			throw new IllegalStateException("Attempt to create an aggregate stream on server that is not enabled for fine grained components");
		}

		if (aggregateStreamWorkingCopy == null) {
			throw new IllegalArgumentException("aggregateStreamWorkingCopy must not be null");
		}
		if (component == null) {
			throw new IllegalArgumentException("component must not be null");
		}
		if (aggregateStreamWorkingCopy.getSubconfigurations() != null) {
			for (IConfigurationHandle componentConfigurationHandle : aggregateStreamWorkingCopy.getSubconfigurations()) {
				Configuration componentConfiguration = (Configuration) getRepositoryItemService().fetchItem(componentConfigurationHandle, IRepositoryItemService.COMPLETE);
				if (!componentConfiguration.isStream()) {
					// safeGetConfigurationName puts "<unnamed>" in the message when a
					// configuration has no name.
					throw new TeamRepositoryException("Aggregate stream " + safeGetConfigurationName(aggregateStreamWorkingCopy) + " includes a configuration "
							+ safeGetConfigurationName(componentConfiguration) + " that is not a stream");
				}
			}
			checkForVersionSkewStreams(aggregateStreamWorkingCopy);
		}
		Configuration internalCopy = (Configuration) aggregateStreamWorkingCopy;
		internalCopy.setType(ConfigurationType.AGGREGATE_STREAM_LITERAL);
		internalCopy.setComponent(component);
		internalCopy.setCreationTime(nextTimestamp(aggregateStreamWorkingCopy));

		return getRepositoryItemService().saveItem(internalCopy);
	}

	// Creates an aggregate baseline with no parent. Besides the server checks, it only proceeds
	// when the JVM system property named below is set to "true", which is what Boolean.getBoolean
	// tests. Each subconfiguration must be a baseline, and the full set is checked for version
	// skew.
	@Override
	public IConfiguration createRootAggregateBaseline(final IConfiguration aggregateBaselineWorkingCopy, IComponentHandle component) throws TeamRepositoryException {
		insistMultipleConfigurationsEnabled(null, "aggregate baseline");

		if (!SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
			throw new IllegalStateException("Attempt to create an aggregate baseline on server that is not enabled for fine grained components");
		}

		if (aggregateBaselineWorkingCopy == null) {
			throw new IllegalArgumentException("aggregateBaselineWorkingCopy must not be null");
		}
		if (component == null) {
			throw new IllegalArgumentException("component must not be null");
		}
		if (!Boolean.getBoolean("com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService.testBaselinesWithVariedTimestamps")) {
			throw new IllegalStateException("Composing baselines not yet supported.");
		}

		if (aggregateBaselineWorkingCopy.getSubconfigurations() != null) {
			List<IConfiguration> subBaselines = new LinkedList<IConfiguration>();
			for (IConfigurationHandle componentConfigurationHandle : aggregateBaselineWorkingCopy.getSubconfigurations()) {
				// Each subconfiguration is added to the list before its type is checked. The first
				// one that is not a baseline aborts the call, so the skew check only ever sees
				// baselines.
				Configuration componentConfiguration = (Configuration) getRepositoryItemService().fetchItem(componentConfigurationHandle, IRepositoryItemService.COMPLETE);
				subBaselines.add(componentConfiguration);
				if (!componentConfiguration.isBaseline()) {
					throw new TeamRepositoryException("Aggregate baseline " + safeGetConfigurationName(aggregateBaselineWorkingCopy) + " includes a configuration "
							+ safeGetConfigurationName(componentConfiguration) + " that is not a baseline");
				}
			}

			checkForVersionSkewBaselines(subBaselines);
		}

		Configuration internalCopy = (Configuration) aggregateBaselineWorkingCopy;
		internalCopy.setType(ConfigurationType.AGGREGATE_BASELINE_LITERAL);
		internalCopy.setComponent(component);
		internalCopy.setCreationTime(nextTimestamp(aggregateBaselineWorkingCopy));

		return getRepositoryItemService().saveItem(internalCopy);
	}

	// Derives a new aggregate stream from an aggregate baseline. One substream is created per
	// sub-baseline, all with the same timestamp, and then the aggregate itself is saved. The
	// working copy must start with no subconfigurations, so afterwards it lists exactly the new
	// substreams.
	@Override
	public IConfiguration createAggregateStream(final IConfiguration aggregateStreamWorkingCopy, final IConfigurationHandle parentBaseline) throws TeamRepositoryException {
		insistMultipleConfigurationsEnabled(null, "aggregate stream");

		if (!SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
			throw new IllegalStateException("Attempt to create a aggregate stream on server that is not enabled for fine grained components");
		}

		if (aggregateStreamWorkingCopy == null) {
			throw new IllegalArgumentException("aggregateStreamWorkingCopy must not be null");
		}
		if (!aggregateStreamWorkingCopy.isAggregateStream()) {
			throw new IllegalArgumentException("aggregateStreamWorkingCopy must be an aggregate stream");
		}
		if (aggregateStreamWorkingCopy.getSubconfigurations() != null && !aggregateStreamWorkingCopy.getSubconfigurations().isEmpty()) {
			throw new IllegalArgumentException("aggregateStreamWorkingCopy must not contain any subcomponents before calling this API.");
		}
		getInternalTransactionService().checkValidTransaction(1);
		if (parentBaseline == null) {
			throw new IllegalArgumentException("parentBaseline must not be null");
		}
		final Configuration fullParentBaseline = (Configuration) getFullState(parentBaseline);
		if (!fullParentBaseline.isAggregateBaseline()) {
			throw new IllegalArgumentException("aggregateStreams can only inherit from aggregateBaselines");
		}
		if (fullParentBaseline.isArchived()) {
			throw new IllegalArgumentException("Cannot create a new configuration with an archived parent");
		}

		ITransactionRunnable<IConfiguration> txnBlock = new ITransactionRunnable<IConfiguration>() {
			public IConfiguration run() throws TeamRepositoryException {
				// One timestamp, keyed on the parent aggregate baseline, is shared by every
				// substream and by the aggregate. This keeps their creation times equal.
				final Timestamp streamTimestamp = nextTimestamp(fullParentBaseline);
				// Each new substream copies the aggregate's name, description and context id, and
				// the substreams are appended in the parent's order. Example: a parent with three
				// sub-baselines yields three new streams and a three-entry subconfiguration list.
				for (IConfigurationHandle subBaselineHandle : ((IConfiguration) fullParentBaseline).getSubconfigurations()) {
					IConfiguration newSubstream = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
					newSubstream.setName(aggregateStreamWorkingCopy.getName());
					newSubstream.setDescription(aggregateStreamWorkingCopy.getDescription());
					newSubstream.setContextId(aggregateStreamWorkingCopy.getContextId());
					// doCreateStream checks each sub-baseline again (baseline, not archived,
					// multiple streams allowed) and runs its own internal transaction inside this
					// outer one.
					newSubstream = doCreateStream(newSubstream, subBaselineHandle, null, streamTimestamp, null);
					aggregateStreamWorkingCopy.getSubconfigurations().add(newSubstream);
				}

				Configuration internalCopy = (Configuration) aggregateStreamWorkingCopy;
				internalCopy.setParent(parentBaseline);
				internalCopy.setType(ConfigurationType.AGGREGATE_STREAM_LITERAL);
				internalCopy.setCreationTime(streamTimestamp);
				internalCopy.setComponent(fullParentBaseline.getComponent());

				return getRepositoryItemService().saveItem(aggregateStreamWorkingCopy);
			}
		};

		ITransactionService txnService = getTransactionService();

		return txnService.runInTransaction(false, txnBlock);
	}

	// Derives a new aggregate baseline from an aggregate stream by creating one baseline per
	// substream, all with one timestamp, and then saving the aggregate. The same rules apply as in
	// createAggregateStream: the working copy must start with no subconfigurations, and the parent
	// must be a non-archived aggregate stream.
	@Override
	public IConfiguration createAggregateBaseline(final IConfiguration aggregateBaselineWorkingCopy, final IConfigurationHandle parentStream) throws TeamRepositoryException {
		insistMultipleConfigurationsEnabled(parentStream, "aggregate baseline");

		if (!SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
			throw new IllegalStateException("Attempt to create a aggregate baseline on server that is not enabled for fine grained components");
		}

		if (aggregateBaselineWorkingCopy == null) {
			throw new IllegalArgumentException("aggregateBaselineWorkingCopy must not be null");
		}
		if (aggregateBaselineWorkingCopy.getSubconfigurations() != null && !aggregateBaselineWorkingCopy.getSubconfigurations().isEmpty()) {
			throw new IllegalArgumentException("aggregateBaselineWorkingCopy must not contain any subcomponents before calling this API.");
		}
		final Configuration fullParentStream = (Configuration) getFullState(parentStream);
		if (!fullParentStream.isAggregateStream()) {
			throw new IllegalArgumentException("aggregate baselines can only inherit from aggregate streams");
		}
		if (fullParentStream.isArchived()) {
			throw new IllegalArgumentException("Cannot create a new configuration with an archived parent");
		}

		ITransactionRunnable<IConfiguration> txnBlock = new ITransactionRunnable<IConfiguration>() {
			public IConfiguration run() throws TeamRepositoryException {
				// getAggregateBaselineTimestamp finds a single timestamp that the aggregate's key
				// and every substream's key can all take, so every part of the aggregate baseline
				// records the same creation time.
				final Timestamp baselineTimestamp = getAggregateBaselineTimestamp(parentStream, aggregateBaselineWorkingCopy);
				for (IConfigurationHandle substreamHandle : ((IConfiguration) fullParentStream).getSubconfigurations()) {
					IConfiguration newSubBaseline = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
					newSubBaseline.setName(aggregateBaselineWorkingCopy.getName());
					newSubBaseline.setDescription(aggregateBaselineWorkingCopy.getDescription());
					newSubBaseline.setContextId(aggregateBaselineWorkingCopy.getContextId());
					newSubBaseline = doCreateBaseline(newSubBaseline, substreamHandle, baselineTimestamp);
					aggregateBaselineWorkingCopy.getSubconfigurations().add(newSubBaseline);
				}

				Configuration internalCopy = (Configuration) aggregateBaselineWorkingCopy;
				internalCopy.setParent(parentStream);
				internalCopy.setType(ConfigurationType.AGGREGATE_BASELINE_LITERAL);
				internalCopy.setCreationTime(baselineTimestamp);
				internalCopy.setComponent(fullParentStream.getComponent());

				return getRepositoryItemService().saveItem(aggregateBaselineWorkingCopy);
			}

		};

		ITransactionService txnService = getTransactionService();

		return txnService.runInTransaction(false, txnBlock);
	}

	// Searches for a timestamp that the aggregate baseline's key and each substream key of the
	// parent all return as their next value. Example: at clock 1000 the candidate is 1005 and the
	// lower bound is 1004. If the aggregate's key and every substream key each yield 1005, the
	// method returns 1005. Otherwise it tries at least 1010, then the next step, and so on.
	private Timestamp getAggregateBaselineTimestamp(IConfigurationHandle parentStream, IConfiguration aggregateBaseline) throws TeamRepositoryException {
		long candidateMs = System.currentTimeMillis() + 5l;

		Timestamp candidateTimestamp = new Timestamp(candidateMs);
		Timestamp gtTimestamp = new Timestamp(candidateMs - 1l);

		// The parent is fetched with a null profile. Only its subconfiguration list is read here.
		IConfiguration parent = (IConfiguration) getRepositoryItemService().fetchItem(parentStream, null);
		while (true) {
			boolean success = true;
			// Moves every key's next timestamp past the lower bound, one millisecond below the
			// candidate. A key can then only match by returning exactly the candidate.
			UniqueTimestampProvider.INSTANCE.ensureAllTimestampsAreGreaterThan(gtTimestamp);
			Timestamp thisAggTimestamp = nextTimestamp(aggregateBaseline);
			if (thisAggTimestamp.equals(candidateTimestamp)) {
				// Every substream key consumes one timestamp per attempt. The first mismatch ends
				// the attempt, and the remaining keys keep their earlier values.
				for (IConfigurationHandle psc : parent.getSubconfigurations()) {
					Timestamp thisBaselineTimestamp = nextTimestamp(psc);
					if (!thisBaselineTimestamp.equals(candidateTimestamp)) {
						success = false;
						break;
					}
				}
				if (success) {
					return candidateTimestamp;
				}
			}
			// The next candidate is 5 ms beyond the previous one, or 5 ms beyond the current clock
			// if the clock has moved further. Candidates therefore never repeat and never fall
			// behind real time.
			candidateMs = Math.max(candidateMs + 5l, System.currentTimeMillis() + 5l);
			candidateTimestamp = new Timestamp(candidateMs);
			gtTimestamp = new Timestamp(candidateMs - 1l);
		}
	}

	// Used only to build error messages, so a configuration without a name still gives readable
	// text.
	private String safeGetConfigurationName(IConfiguration configuration) {
		String rawName = configuration.getName();
		if (rawName == null) {
			return "<unnamed>";
		}
		return rawName;
	}

	// Runs a read-only internal transaction that checks the aggregate's subconfiguration streams
	// for version skew, across all version tables. No counter service is passed because the check
	// only reads.
	private void checkForVersionSkewStreams(final IConfiguration aggregateConfiguration) throws TeamRepositoryException {
		IRepositoryRunnable<Void> checkForVersionSkewBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
				IDbProvider p = ((IRdbRepositoryDataMediator) txMediator).getProvider();
				VersionTable vt = new VersionTable(c, p, getAllVersionTables(null), null);
				vt.checkForVersionSkewStreams(aggregateConfiguration.getSubconfigurations());
				return null;
			}
		};

		IInternalTransactionService its = getInternalTransactionService();

		its.runInTransaction(true, checkForVersionSkewBlock);
	}

	// Same as the stream check, but for an already fetched list of baselines. The VersionTable
	// check raises the error itself; this method returns nothing.
	private void checkForVersionSkewBaselines(final List<IConfiguration> baselines) throws TeamRepositoryException {
		IRepositoryRunnable<Void> checkForVersionSkewBlock = new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
				IDbProvider p = ((IRdbRepositoryDataMediator) txMediator).getProvider();
				VersionTable vt = new VersionTable(c, p, getAllVersionTables(null), null);
				vt.checkForVersionSkewBaselines(baselines);

				return null;
			}
		};

		IInternalTransactionService its = getInternalTransactionService();

		its.runInTransaction(true, checkForVersionSkewBlock);
	}

	// Saves an edited configuration. For aggregates, the version-skew check runs only when the
	// working copy lists a subconfiguration that the stored copy does not have. Non-aggregates
	// must have no subconfigurations at all.
	@Override
	public IConfiguration updateConfiguration(IConfiguration workingCopy) throws TeamRepositoryException {
		insistServerIsConfigurationAware();

		if (workingCopy == null) {
			throw new IllegalArgumentException("workingCopy must not be null");
		}
		if (workingCopy.isAggregateBaseline() || workingCopy.isAggregateStream()) {
			if (workingCopyContainsNewSubconfigurations(workingCopy)) {
				// Aggregate baselines need full items, so each subconfiguration is loaded through
				// getFullState. Aggregate streams hand the working copy itself to the stream
				// check.
				if (!workingCopy.isAggregateStream()) {
					List<IConfiguration> fullSubconfigurations = new LinkedList<IConfiguration>();
					for (IConfigurationHandle subconfiguration : workingCopy.getSubconfigurations()) {
						fullSubconfigurations.add((IConfiguration) getFullState(subconfiguration));
					}
					checkForVersionSkewBaselines(fullSubconfigurations);
				} else {
					checkForVersionSkewStreams(workingCopy);
				}
			}
		} else {
			if ((workingCopy.getSubconfigurations() != null) && (workingCopy.getSubconfigurations().size() > 0)) {
				throw new IllegalArgumentException("Non-aggregate configurations may not have any subconfigurations.");
			}
		}

		return getRepositoryItemService().saveItem(workingCopy);
	}

	// Compares against the stored state fetched by the working copy's handle. Only additions
	// count. Example: stored [A, B] and working [A, C] gives true; stored [A, B] and working [A]
	// gives false.
	private boolean workingCopyContainsNewSubconfigurations(IConfiguration workingCopy) throws TeamRepositoryException {
		IConfigurationHandle handle = (IConfigurationHandle) workingCopy.getItemHandle();
		IConfiguration currentState = (IConfiguration) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);

		for (IConfigurationHandle subConfigHandle : workingCopy.getSubconfigurations()) {
			if (!currentState.getSubconfigurations().contains(subConfigHandle)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void deleteConfiguration(IConfigurationHandle configurationHandle) throws TeamRepositoryException {
		insistServerIsConfigurationAware();

		if (configurationHandle == null) {
			throw new IllegalArgumentException("configurationHandle must not be null");
		}

		throw new RuntimeException("Not yet implemented");
	}

	// Deletes a change-set configuration and its version rows. The asserts run only when JVM
	// assertions are enabled. The configuration item is deleted first. Then, for each concrete
	// versioned type, rows with this configuration id are removed, and the affected cached items
	// are invalidated under the deleted configuration. Called from commitChangeSet and
	// deleteChangeSet.
	private void doDeleteConfiguration(final IConfigurationHandle configurationHandle) throws TeamRepositoryException {
		final IConfiguration configuration = (IConfiguration) getFullState(configurationHandle);

		// NOTE: This is an internal method so preconditions can be asserted.
		assert configuration.isChangeSet();
		assert ((IChangeSet) fetchItem(getChangeSet(configurationHandle))).getState() == ChangeSetState.COMMITTED_LITERAL;

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<Void>() {
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				Connection c = mediator.getTxConnection();
				IDbProvider p = mediator.getProvider();

				getRepositoryItemService().deleteItem(configurationHandle);

				List<ItemTableMap> tableMaps = getAllTableMapsWithVersionTables();
				EClass itemClass;
				for (ItemTableMap tableMap : tableMaps) {
					itemClass = tableMap.getItemClass(); // eClass of specific versioned item
					// Rows belong to concrete item classes only, so table maps for abstract
					// classes are skipped.
					if (itemClass.isAbstract()) {
						continue;
					}
					VersionTable vt = new VersionTable(c, p, Collections.singletonList(tableMap.getVersionTable()), null);
					List<IConfigurationAwareItemHandle> itemHandles = vt.deleteRowsForConfiguration(configurationHandle.getItemId().getUuidValue(), itemClass);
					if (!itemHandles.isEmpty()) { // invalidate the cached items whose rows were deleted
						IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
						// Invalidation depends on the current context configuration. It is
						// switched to the configuration whose rows were just removed and restored
						// in finally, even if invalidation throws.
						TeamServiceContext.getCurrent().setConfiguration(configuration);
						try {
							for (IItemHandle itemHandle : itemHandles) {
								mediator.invalidateCachedItem(itemHandle);
							}
						} finally {
							TeamServiceContext.getCurrent().setConfiguration(originalConfig);
						}
					}
				}

				return null;
			}
		});
	}

	// Archives a configuration inside a transaction. It refuses a configuration that is already
	// archived, a change-set configuration, and one that still has unarchived child configurations
	// or unarchived configurations listing it as a dependent. Only then does it save a working
	// copy with archived set.
	@Override
	public IConfiguration archiveConfiguration(IConfiguration configuration) throws TeamRepositoryException {
		if (configuration == null) {
			throw new IllegalArgumentException("configuration must not be null");
		}

		final Configuration finalConfiguration = (Configuration) configuration;

		return getTransactionService().runInTransaction(false, new ITransactionRunnable<IConfiguration>() {
			public IConfiguration run() throws TeamRepositoryException {
				if (finalConfiguration.isArchived()) {
					throw new TeamRepositoryException("Configuration is already archived: " + finalConfiguration);
				}
				if (finalConfiguration.isChangeSet()) {
					throw new TeamRepositoryException("Configuration must not be a change set configuration: " + finalConfiguration);
				}
				// Children are configurations whose parent is this one. A single unarchived child
				// is enough to refuse, and the user-facing message names the configuration.
				if (hasUnarchivedChildren(finalConfiguration)) {
					throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
							MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedChildren", finalConfiguration.getName())).setExplanation(
									MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedChildren$explanation")).setUserAction(
											MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedChildren$useraction"));
				}
				if (hasUnarchivedDependents(finalConfiguration)) {
					throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
							MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedDependents", finalConfiguration.getName())).setExplanation(
									MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedDependents$explanation", finalConfiguration.getName()))
											.setUserAction(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedDependents$useraction"));
				}
				// The passed configuration may be an immutable state, so the flag is set on a
				// working copy.
				Configuration workingCopy = (Configuration) finalConfiguration.getWorkingCopy();
				workingCopy.setArchived(true);
				return getRepositoryItemService().saveItem(workingCopy);
			}
		});
	}

	// A pure existence check. The query is limited to one row, and the result is closed in finally
	// whether or not a row was found.
	private boolean hasUnarchivedChildren(Configuration configuration) throws TeamRepositoryException {
		IItemQueryResult queryResult = getServerQueryService().queryItems(queryConfigurationHasUnarchivedChildren(), new Object[] { configuration.getItemHandle() });
		try {
			return queryResult.hasNext();
		} finally {
			queryResult.close();
		}
	}

	private boolean hasUnarchivedDependents(Configuration configuration) throws TeamRepositoryException {
		IItemQueryResult queryResult = getServerQueryService().queryItems(queryConfigurationHasUnarchivedDependents(), new Object[] { configuration.getItemHandle() });
		try {
			return queryResult.hasNext();
		} finally {
			queryResult.close();
		}
	}

	// Reverses archiveConfiguration. It refuses a configuration that is not archived, a change-set
	// configuration, one whose parent is archived, and one whose own dependents include an
	// archived configuration.
	@Override
	public IConfiguration unarchiveConfiguration(IConfiguration configuration) throws TeamRepositoryException {
		if (configuration == null) {
			throw new IllegalArgumentException("configuration must not be null");
		}

		final Configuration finalConfiguration = (Configuration) configuration;

		return getTransactionService().runInTransaction(false, new ITransactionRunnable<IConfiguration>() {
			public IConfiguration run() throws TeamRepositoryException {
				if (!finalConfiguration.isArchived()) {
					throw new TeamRepositoryException("Configuration is already unarchived: " + finalConfiguration);
				}
				if (finalConfiguration.isChangeSet()) {
					throw new TeamRepositoryException("Configuration must not be a change set configuration: " + finalConfiguration);
				}
				// A root configuration has no parent, so isParentArchived returns false and it
				// passes this check.
				if (isParentArchived(finalConfiguration)) {
					throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
							MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedParent", finalConfiguration.getName())).setExplanation(
									MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedParent$explanation")).setUserAction(
											MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedParent$useraction"));
				}
				if (hasArchivedDependencies(finalConfiguration)) {
					throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
							MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedDependencies", finalConfiguration.getName())).setExplanation(
									MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedDependencies$explanation", finalConfiguration.getName()))
											.setUserAction(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedDependencies$useraction"));
				}
				Configuration workingCopy = (Configuration) finalConfiguration.getWorkingCopy();
				workingCopy.setArchived(false);
				return getRepositoryItemService().saveItem(workingCopy);
			}
		});
	}

	// Fetches the parent with the COMPLETE profile only when one is set; a configuration without a
	// parent reports false.
	private boolean isParentArchived(IConfiguration configuration) throws TeamRepositoryException {
		if (configuration.getParent() != null) {
			Configuration parent = (Configuration) getRepositoryItemService().fetchItem(configuration.getParent(), IRepositoryItemService.COMPLETE);
			return parent.isArchived();
		}
		return false;
	}

	private boolean hasArchivedDependencies(Configuration configuration) throws TeamRepositoryException {
		IItemQueryResult queryResult = getServerQueryService().queryItems(queryConfigurationHasArchivedDependencies(), new Object[] { configuration.getItemHandle() });
		try {
			return queryResult.hasNext();
		} finally {
			queryResult.close();
		}
	}

	// Returns null when no default configuration provider is registered. Otherwise the item handle
	// is passed on unchanged. The configuration-aware guard throws an unchecked exception, even
	// though the declared exception is TeamServiceRegistryException.
	@Override
	public IConfiguration getDefaultConfiguration(IItemHandle itemHandle) throws TeamServiceRegistryException {
		insistServerIsConfigurationAware();
		IDefaultConfigurationProvider providerDescriptor = DefaultConfigurationProviderRegistry.INSTANCE.getProvider();
		if (providerDescriptor == null) {
			return null;
		}
		// Pass in the item handle itself instead of the handle's state identifier
		return providerDescriptor.getDefaultConfiguration(itemHandle);
	}

	// Copies one item's version row from a baseline into a stream or an open change set. It is
	// rejected outright on servers with fine-grained components. The item must be
	// configuration-aware, the source a baseline or aggregate baseline, and the target a plain
	// stream or a mutable change-set configuration.
	@Override
	public void copyToStream(final IConfigurationHandle sourceBaseline, final IConfigurationHandle targetConfiguration, IItemHandle uncastItemHandle) throws TeamRepositoryException {
		if (SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
			throw new IllegalStateException("copyToStream is not yet implemented for fine grained components");
		}
		insistServerIsConfigurationAware();

		if (sourceBaseline == null) {
			throw new IllegalArgumentException("sourceBaseline must not be null");
		}
		if (targetConfiguration == null) {
			throw new IllegalArgumentException("targetConfiguration must not be null");
		}
		if (!(uncastItemHandle instanceof IConfigurationAwareItemHandle)) {
			throw new IllegalArgumentException("handle must be a IConfigurationAwareItemHandle");
		}
		final IConfigurationAwareItemHandle itemHandle = (IConfigurationAwareItemHandle) uncastItemHandle;

		Configuration fullSourceBaseline = (Configuration) getFullState(sourceBaseline);
		if (!fullSourceBaseline.isBaselineOrAggregateBaseline()) {
			throw new IllegalArgumentException("sourceBaseline must be a baseline and not a stream");
		}
		Configuration fullTargetConfiguration = (Configuration) getFullState(targetConfiguration);
		if (!fullTargetConfiguration.isStream() && !fullTargetConfiguration.isMutableChangeSet()) {
			throw new IllegalArgumentException("targetConfiguration must be a non-aggregate stream or a mutable change set configuration.");
		}

		final Configuration finalfullSourceBaseline = fullSourceBaseline;
		final Configuration finalfullTargetConfiguration = fullTargetConfiguration;

		// The lock key pairs the item id with the target configuration id. Concurrent copies of
		// different items, or into different targets, do not block each other. The key is released
		// in finally, whatever the transaction's outcome.
		ConceptConfigTuple key = lockManager.acquireLock(itemHandle.getItemId().getUuidValue(), targetConfiguration.getItemId().getUuidValue());
		try {
			IRepositoryRunnable<Object> block = new IRepositoryRunnable<Object>() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
					IDbProvider p = ((IRdbRepositoryDataMediator) txMediator).getProvider();

					// Only the version table of this item's type is opened, looked up from the
					// handle's item type.
					List<Table> vTables = Collections.singletonList(getVersionTable(itemHandle));

					VersionTable vt = new VersionTable(c, p, vTables, getCounterService());
					// The source baseline is resolved as its parent stream's rows at its creation
					// time. The subconfigurations table is passed as well;
					// getSubconfigurationsTable returns null unless fine-grained components are
					// enabled.
					vt.copyRowFromBaselineToStreamOrChangeSet(itemHandle, finalfullSourceBaseline.getCreationTime(), finalfullSourceBaseline.getParent().getItemId(),
							finalfullTargetConfiguration.getItemId(), finalfullSourceBaseline.getItemId(), getSubconfigurationsTable());

					IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
					// The cached item is invalidated under the target configuration, where its
					// version just changed. The previous context configuration is restored in
					// finally.
					TeamServiceContext.getCurrent().setConfiguration(finalfullTargetConfiguration);
					try {
						((RdbRepositoryDataMediator) txMediator).invalidateCachedItem(itemHandle);
					} finally {
						TeamServiceContext.getCurrent().setConfiguration(originalConfig);
					}

					return null;
				}
			};

			IInternalTransactionService its = getInternalTransactionService();

			its.runInTransaction(false, block);
		} finally {
			if (key != null) {
				lockManager.releaseLock(key);
			}
		}
	}

	// Saves an edited component. Participant pre-callbacks and the name uniqueness check run
	// before the transaction. Inside the transaction come the save and then the post-callbacks, so
	// an exception from a post-callback escapes from within the transaction.
	@Override
	public IComponent updateComponent(final IComponent componentWorkingCopy) throws TeamRepositoryException {
		// Check for nulls
		if (componentWorkingCopy == null) {
			throw new IllegalArgumentException("componentWorkingCopy must not be null");
		}

		//Validate the name and description
		final LocalComponentParticipantCallbacks updateCallbacks = LocalComponentParticipantCallbacks.forComponentUpdate();
		// Pre-callbacks run before the uniqueness check, so they see the name the caller
		// submitted.
		updateCallbacks.preActionCallbacks(componentWorkingCopy);

		// Check to make sure the component name is unique
		if (!isComponentNameUnique(componentWorkingCopy.getName(), componentWorkingCopy.getProjectAreaId(), componentWorkingCopy.getItemId())) {
			// The uniqueness query excludes this component's own id, so saving a component under
			// its current name passes.
			throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
					MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX", componentWorkingCopy.getName())).setExplanation(
							MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX$explanation")).setUserAction(
									MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX$useraction"));
		}

		ITransactionRunnable<IComponent> transactionRunnable = new ITransactionRunnable<IComponent>() {

			public IComponent run() throws TeamRepositoryException {
				// We have already validated the name and description so save and return the component.
				// Saving the concept to allow validation and persist the data
				IComponent updatedComponent = getRepositoryItemService().saveItem(componentWorkingCopy);

				// Give participants a chance to validate, veto and persist data if necessary
				updateCallbacks.postActionCallbacks(updatedComponent);

				return updatedComponent;
			}
		};
		return getService(ITransactionService.class).runInTransaction(false, transactionRunnable);
	}

	// Delegates with an empty map of custom properties.
	@Override
	public IComponent createComponent(String componentId, String title, String description, UUID projectAreaId) throws TeamRepositoryException {
		Map<String, Object> emptyCustomProperties = new HashMap<String, Object>();
		return createComponentWithCustomProperties(componentId, title, description, projectAreaId, emptyCustomProperties);
	}

	// Builds and saves a new public component. The title is required, and it must be unique within
	// the project area when one is given. Custom properties go only to the participant callbacks.
	// Pre-callbacks run on the unsaved item; post-callbacks run inside the save transaction.
	@Override
	public IComponent createComponentWithCustomProperties(String componentId, String title, String description, UUID projectAreaId, Map<String, Object> customAppProperties)
			throws TeamRepositoryException {
		final IComponent component;

		if (title == null) {
			throw new TeamRepositoryException("title is null");
		}
		logger.debug("Creating configuration with title: {0}, description: {1}", new Object[] { title, description });

		// Check to make sure the component name is unique
		if (!isComponentNameUnique(title, projectAreaId, null)) {
			throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
					MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX", title)).setExplanation(
							MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX$explanation")).setUserAction(
									MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX$useraction"));
		}

		component = (IComponent) IComponent.ITEM_TYPE.createItem();
		// The "{itemId}" placeholder becomes the new item's UUID. Example: "comp/{itemId}" becomes
		// "comp/" followed by the component's UUID value. An id without the placeholder is used
		// unchanged.
		componentId = componentId.replace("{itemId}", component.getItemId().getUuidValue());

		// Set the component attributes
		component.setContextId(IContext.PUBLIC);
		component.setId(componentId);
		component.setName(title);
		if (description != null) {
			component.setDescription(description);
		}
		// Without a project area, isComponentNameUnique skipped the name check, and the component
		// is saved with no project area id.
		if (projectAreaId != null) {
			((Component) component).setProjectAreaId(projectAreaId);
		}
		final LocalComponentParticipantCallbacks createCallbacks = LocalComponentParticipantCallbacks.forCreateComponent(customAppProperties);
		createCallbacks.preActionCallbacks(component);

		ITransactionRunnable<IComponent> transactionRunnable = new ITransactionRunnable<IComponent>() {

			public IComponent run() throws TeamRepositoryException {
				// Saving the concept to allow validation and persist the data
				IComponent createdComponent = getRepositoryItemService().saveItem(component);

				// Give participants a chance to validate, veto and persist data if necessary
				createCallbacks.postActionCallbacks(createdComponent);

				return createdComponent;
			}
		};
		return getService(ITransactionService.class).runInTransaction(false, transactionRunnable);
	}

	// Archives a component and every configuration of it that is still unarchived, in one
	// transaction. The force flag only reaches the participant callbacks. An ImplicitArchive item
	// records which configurations were archived as a side effect, so unarchiveComponent can
	// restore exactly those.
	@Override
	public IComponent archiveComponent(final IComponent component, final boolean force) throws TeamRepositoryException {
		if (component == null) {
			throw new IllegalArgumentException("component must not be null");
		}
		if (component.isArchived()) {
			throw new TeamRepositoryException("component is already archived");
		}

		final LocalComponentParticipantCallbacks archiveAction = LocalComponentParticipantCallbacks.forComponentArchive(force);
		// Pre-callbacks run before the transaction starts, so a veto throws before anything is
		// saved.
		archiveAction.preActionCallbacks(component);

		return getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<IComponent>() {

			public IComponent run() throws TeamRepositoryException {
				Component componentWorkingCopy = (Component) component.getWorkingCopy();
				componentWorkingCopy.setArchived(true);
				IRepositoryItemService repositoryItemService = getRepositoryItemService();
				// saveItemInTxn is used for every write in this block, so the component, the
				// configurations and the ImplicitArchive record are all saved in the one
				// transaction.
				repositoryItemService.saveItemInTxn(componentWorkingCopy);

				// Modify the state of all the unarchived configurations within the component to archived
				IItemHandle[] unarchivedConfigurations = queryUnarchivedConfigurationsInComponent(componentWorkingCopy);
				// The record is only written when at least one configuration was archived here. A
				// component with no unarchived configurations therefore leaves no ImplicitArchive,
				// and unarchiving it restores none.
				if (unarchivedConfigurations.length > 0) {
					IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repositoryItemService, unarchivedConfigurations, IRepositoryItemService.COMPLETE);
					while (iterator.hasNext()) {
						Configuration unarchivedConfiguration = (Configuration)iterator.next().getWorkingCopy();
						unarchivedConfiguration.setArchived(true);
						repositoryItemService.saveItemInTxn(unarchivedConfiguration);
					}
					// Remember what configurations were archived implicitly
					ImplicitArchive implicitArchive = (ImplicitArchive)IMPLICIT_ARCHIVE_ITEM_TYPE.createItem();
					implicitArchive.setContextId(IContext.PUBLIC);
					implicitArchive.setArchivedItem(componentWorkingCopy);
					Collections.addAll(implicitArchive.getImplicitlyArchivedItems(), unarchivedConfigurations);
					repositoryItemService.saveItemInTxn(implicitArchive);
				}
				// Fetched again after the saves so the post-callbacks receive the stored
				// component, not the working copy.
				IComponent updatedComponent = (IComponent) repositoryItemService.fetchItem(componentWorkingCopy, IRepositoryItemService.COMPLETE);
				archiveAction.postActionCallbacks(updatedComponent);
				return updatedComponent;
			}
		});
	}

	// Matches this component's configurations whose archived flag is false and returns all their
	// handles. The result is read in full with toHandleArray.
	private IItemHandle[] queryUnarchivedConfigurationsInComponent(IComponentHandle componentHandle) throws TeamRepositoryException {
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.component()._eq(query.newItemHandleArg())._and(model.archived()._isFalse()));

		Object[] queryParameters = new Object[] { componentHandle };
		IItemQueryResult queryResult = getServerQueryService().queryItems(query, queryParameters);
		return queryResult.toHandleArray();
	}

	// Unarchives a component and restores the configurations recorded in its ImplicitArchive, then
	// deletes that record. Configurations archived separately, and not listed in the record, stay
	// archived.
	@Override
	public IComponent unarchiveComponent(final IComponent component) throws TeamRepositoryException {
		if (component == null) {
			throw new IllegalArgumentException("component must not be null");
		}
		if (!component.isArchived()) {
			throw new TeamRepositoryException("component is already unarchived");
		}

		final LocalComponentParticipantCallbacks unarchiveCallbacks = LocalComponentParticipantCallbacks.forComponentUnarchive();
		unarchiveCallbacks.preActionCallbacks(component);

		return getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<IComponent>() {

			public IComponent run() throws TeamRepositoryException {
				Component componentWorkingCopy = (Component) component.getWorkingCopy();
				componentWorkingCopy.setArchived(false);
				IRepositoryItemService repositoryItemService = getRepositoryItemService();
				repositoryItemService.saveItemInTxn(componentWorkingCopy);

				ImplicitArchive implicitArchive = queryImplicitArchiveFor(componentWorkingCopy);
				if (implicitArchive != null) {
					// Remove the archived state from all the configurations that were implicitly archived by archiving the component
					IItemHandle[] archivedConfigurationHandles = ItemUtil.cast(implicitArchive.getImplicitlyArchivedItems(), IItemHandle[].class);
					IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repositoryItemService, archivedConfigurationHandles, IRepositoryItemService.COMPLETE);
					while (iterator.hasNext()) {
						Configuration archivedConfiguration = null;
						try {
							// A recorded configuration may no longer exist. Catching
							// ItemNotFoundException per element keeps the loop going, and the null
							// check below skips that entry.
							archivedConfiguration = (Configuration)iterator.next();
						} catch (ItemNotFoundException e){
							// Catching this exception so as to not skip configurations if some are not found.
							// The exception is handled by checking if the configuration is null.
						}
						// Only configurations still archived are changed. One that was already
						// unarchived is left alone, which avoids saving an unchanged item.
						if (archivedConfiguration != null && archivedConfiguration.isArchived()) { // It's possible that one of the implicitly archived configurations was re-archived after an archive component
							archivedConfiguration = (Configuration)archivedConfiguration.getWorkingCopy();
							archivedConfiguration.setArchived(false);
							repositoryItemService.saveItemInTxn(archivedConfiguration);
						}
					}
					// Now get rid of the implicit archive since it is no longer required
					repositoryItemService.deleteItemInTxn(implicitArchive);
				}

				IComponent updatedComponent = (IComponent) repositoryItemService.fetchItem(componentWorkingCopy, IRepositoryItemService.COMPLETE);
				// If there are no errors pass the updated component to the participants
				unarchiveCallbacks.postActionCallbacks(updatedComponent);
				return updatedComponent;
			}
		});
	}

	// Returns the ImplicitArchive whose archived item is the given handle, or null if there is
	// none. When several exist, the first returned by the query is used and a warning is logged.
	// The result is closed in finally.
	private ImplicitArchive queryImplicitArchiveFor(IItemHandle archivedItemHandle) throws TeamRepositoryException {
		BaseImplicitArchiveQueryModel.ImplicitArchiveQueryModel model = BaseImplicitArchiveQueryModel.ImplicitArchiveQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.archivedItem()._eq(query.newItemHandleArg()));

		IItemHandle[] queryParams = new IItemHandle[] {archivedItemHandle};
		IItemQueryResult queryResult = getServerQueryService().queryItems(query, queryParams);
		try {
			if (!queryResult.hasNext()) {
				return null;
			}
			IItemHandle implicitArchiveHandle = queryResult.nextHandle();
			if (queryResult.hasNext() && logger.isWarnEnabled()) {
				logger.warn("Found multiple implicit archive handles for archived item handle: " + archivedItemHandle);
			}
			return (ImplicitArchive)getRepositoryItemService().fetchItem(implicitArchiveHandle, IRepositoryItemService.COMPLETE);
		}
		finally {
			queryResult.close();
		}
	}

	// Returns an empty array, never null, when the component has no ImplicitArchive record.
	@Override
	public IConfigurationHandle[] getImplicitlyArchivedConfigurations(IComponentHandle componentHandle) throws TeamRepositoryException {
		if (componentHandle == null) {
			throw new IllegalArgumentException("componentHandle must not be null");
		}
		ImplicitArchive implicitArchive = queryImplicitArchiveFor(componentHandle);
		return (implicitArchive == null) ? new IConfigurationHandle[0]
				: ItemUtil.cast(implicitArchive.getImplicitlyArchivedItems(), IConfigurationHandle[].class);
	}

	// Replaces the component's name with its item id string, clears its description, saves it, and
	// then deletes its history. The returned component is the result of deleteHistory. Callers may
	// pass either a working copy or a stored state.
	@Override
	public IComponent redactComponent(final IComponent component) throws TeamRepositoryException {
		ITransactionRunnable<IComponent> transactionRunnable = new ITransactionRunnable<IComponent>() {

			public IComponent run() throws TeamRepositoryException {
				Component componentWorkingCopy = (Component) component;
				if (!componentWorkingCopy.isWorkingCopy()) {
					componentWorkingCopy = (Component) componentWorkingCopy.getWorkingCopy();
				}
				componentWorkingCopy.setName(component.getItemId().toString());
				componentWorkingCopy.setDescription(null);
				IRepositoryItemService repoItemService = getRepositoryItemService();
				IComponent redactedComponent = repoItemService.saveItem(componentWorkingCopy);
				return (IComponent) repoItemService.deleteHistory(redactedComponent);
			}

		};
		return getService(ITransactionService.class).runInTransaction(false, transactionRunnable);
	}

	// Returns true when no other component in the same project area has the given name. When there
	// is no project area, no check is made and true is returned. The id to exclude lets an update
	// keep its own name; for new components DUMMY_UUID takes its place.
	private boolean isComponentNameUnique(String title, UUID projectArea, UUID componentUUID) throws TeamRepositoryException {
		if (projectArea == null) {
			return true;
		}
		if (componentUUID == null) {
			// use a placeholder id that excludes no existing component
			componentUUID = DUMMY_UUID;
		}

		BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;

		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		// The filter is projectAreaId = arg1 AND name = arg2 AND NOT (itemId = arg3). Example:
		// renaming component X to "Core" while Y in the same area is named "Core" matches Y, so
		// the method returns false.
		IPredicate filter = model.projectAreaId()._eq(query.newUUIDArg())._and(model.name()._eq(query.newStringArg()))._and(model.itemId()._eq(query.newUUIDArg())._not());
		Object[] parameters = { projectArea, title, componentUUID };
		query.filter(filter);
		query.select(new ISelectionElement[] { model.id() });
		query.setResultLimit(1);

		IDataQueryResult queryResult = getServerQueryService().queryData(query, parameters);
		try {
			return !queryResult.hasNext();
		} finally {
			queryResult.close();
		}
	}

	// Counts, in a read-only internal transaction, the versions visible in the configuration
	// across every version table.
	@Override
	public int getTotalVersionsInConfiguration(final IConfigurationHandle configurationHandle) throws TeamRepositoryException {
		final IConfiguration configuration = (IConfiguration) getFullState(configurationHandle);
		IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>() {
			public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
				IDbProvider p = ((IRdbRepositoryDataMediator) txMediator).getProvider();
				VersionTable vt = new VersionTable(c, p, getAllVersionTables(null), getCounterService());
				return vt.getTotalVersionsInConfiguration(configuration);
			}
		};

		IInternalTransactionService its = getInternalTransactionService();

		return its.runInTransaction(true, block).intValue();
	}

	// Gathers version tables from the metadata provider of every component package. A null
	// exclusion list becomes an empty list, so each provider always receives a non-null list.
	@SuppressWarnings("unchecked")
	private List<Table> getAllVersionTables(List<String> typesToExclude) throws MappingException {
		if (typesToExclude == null) {
			typesToExclude = Collections.emptyList();
		}
		List<Table> buildAllVersionTables = new LinkedList<Table>();
		Collection<EPackage> packages = getComponentService().getComponentPackages();
		for (EPackage aPackage : packages) {
			IComponentMetadataProvider provider = getComponentMetadataProviderManagerService().getProviderForPackage(aPackage.getNsURI());
			buildAllVersionTables.addAll(provider.getAllVersionTables(typesToExclude));
		}
		return buildAllVersionTables;
	}

	// Same traversal as getAllVersionTables, but returns the item table maps. Callers need each
	// map's item class as well as its version table.
	private List<ItemTableMap> getAllTableMapsWithVersionTables() throws MappingException {
		List<ItemTableMap> itemTableMaps = new LinkedList<ItemTableMap>();
		Collection<EPackage> packages = getComponentService().getComponentPackages();
		for (EPackage aPackage : packages) {
			IComponentMetadataProvider provider = getComponentMetadataProviderManagerService().getProviderForPackage(aPackage.getNsURI());
			itemTableMaps.addAll(provider.getAllTableMapsWithVersionTables());
		}
		return itemTableMaps;
	}

	// Returns null unless fine-grained components are enabled. Otherwise it returns the
	// "Configuration.subconfigurations" table from the "com.ibm.team.vvc" schema.
	private Table getSubconfigurationsTable() throws MappingException {
		if (SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
			IComponentMetadataProvider vvcMetadataProvider = getComponentMetadataProviderManagerService().getProviderForPackage("com.ibm.team.vvc");
			return vvcMetadataProvider.getSchemaMap().getSchema().getTable("Configuration.subconfigurations");
		}
		return null;
	}

	// Finds the item's EClass from its item type, and from that the table map and version table in
	// the schema of the type's namespace.
	private Table getVersionTable(IItemHandle itemHandle) throws MappingException {
		IComponentMetadataProvider provider = getComponentMetadataProviderManagerService().getProviderForPackage(itemHandle.getItemType().getNamespaceURI());
		EClass eClass = ItemUtil.getItemEClass((ItemType) itemHandle.getItemType());
		ItemTableMap map = provider.getSchemaMap().getTableMap(eClass);
		return map.getVersionTable();
	}

	// Validates a new change set against an open, non-archived stream, then creates it. The
	// working copy must have a non-empty name and no dependents or mergedFroms. The stream's
	// component must support change sets, judged by its project area's enablement state.
	@Override
	public IChangeSetHandle createChangeSet(final IChangeSet changeSetWorkingCopy, final IConfigurationHandle targetStreamHandle) throws TeamRepositoryException {
		insistMultipleConfigurationsEnabled(targetStreamHandle, "change set");

		if (changeSetWorkingCopy == null) {
			throw new IllegalArgumentException("changeSetWorkingCopy must not be null");
		}
		if (!changeSetWorkingCopy.isWorkingCopy()) {
			throw new IllegalArgumentException("changeSetWorkingCopy must be a working copy");
		}
		if (changeSetWorkingCopy.getName() == null || changeSetWorkingCopy.getName().length() == 0) {
			throw new IllegalArgumentException("changeSetWorkingCopy name must not be null or empty");
		}
		if (!changeSetWorkingCopy.getDependents().isEmpty()) {
			throw new IllegalArgumentException("changeSetWorkingCopy must have no dependents");
		}

		if (!changeSetWorkingCopy.getMergedFrom().isEmpty()) {
			throw new IllegalArgumentException("changeSetWorkingCopy must have no mergedFroms");
		}
		if (targetStreamHandle == null) {
			throw new IllegalArgumentException("targetStreamHandle must not be null");
		}
		Configuration stream = (Configuration) getRepositoryItemService().fetchItem(targetStreamHandle, IRepositoryItemService.COMPLETE);
		if (!stream.isStream()) {
			throw new IllegalArgumentException("targetStreamHandle must refer to a stream");
		}
		if (stream.isArchived()) {
			throw new IllegalArgumentException("targetStreamHandle must not refer to an archived stream");
		}

		Component component = (Component) getRepositoryItemService().fetchItem(stream.getComponent(), IRepositoryItemService.COMPLETE);

		if (!areChangeSetsSupported(component)) {
			throw new ChangeSetsNotSupportedException(stream);
		}

		return doCreateChangeSet((ChangeSet) changeSetWorkingCopy, stream);
	}

	// Creates the change set and its private change-set configuration, linked both ways, and saves
	// both in one internal transaction, configuration first. The asserts repeat the caller's
	// preconditions and are checked only when JVM assertions are enabled.
	private IChangeSetHandle doCreateChangeSet(final ChangeSet changeSetWorkingCopy, final Configuration targetStream) throws TeamRepositoryException {
		assert SimpleServerDescription.INSTANCE.isConfigurationAware();
		assert changeSetWorkingCopy != null;
		assert changeSetWorkingCopy.isWorkingCopy();
		assert changeSetWorkingCopy.getName() != null && changeSetWorkingCopy.getName().length() != 0;

		assert changeSetWorkingCopy.getDependents().isEmpty();
		assert changeSetWorkingCopy.getMergedFrom().isEmpty();
		assert !changeSetWorkingCopy.isDependenciesComputed();

		assert targetStream != null && targetStream.isStream();
		// && binds tighter than ||. The assertion therefore holds when all four stream and
		// working-copy conditions are true, or whenever a migration is in progress, regardless of
		// those four.
		assert !targetStream.isArchived()
				&& changeSetWorkingCopy.getCreationTime() == null
				&& changeSetWorkingCopy.getCreator() == null
				&& changeSetWorkingCopy.getState().getValue() == 0
				|| isMigrationInProgress();

		final Configuration configurationWorkingCopy = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		changeSetWorkingCopy.setParentStream(targetStream);
		changeSetWorkingCopy.setContextId(IContext.PUBLIC);
		// Without an id, the id becomes the public repository URL plus "cm/changeset/" plus the
		// change set's UUID. With an id, any "{itemId}" placeholder in it is replaced by that
		// UUID.
		changeSetWorkingCopy.setId(changeSetWorkingCopy.getId() == null ? getPublicRepositoryURL() + "cm/changeset/" + changeSetWorkingCopy.getItemId().getUuidValue()
				: changeSetWorkingCopy.getId().replace("{itemId}", changeSetWorkingCopy.getItemId().getUuidValue()));
		changeSetWorkingCopy.setConfiguration(configurationWorkingCopy);
		// A preset creation time or creator is kept; this happens during migration, which the
		// assertion above allows. Otherwise a timestamp keyed on the change set's id, and the
		// authenticated contributor, are used.
		if (changeSetWorkingCopy.getCreationTime() == null) {
			changeSetWorkingCopy.setCreationTime(nextTimestamp(changeSetWorkingCopy));
		}
		if (changeSetWorkingCopy.getCreator() == null) {
			changeSetWorkingCopy.setCreator(getAuthenticatedContributor());
		}

		// The configuration takes its parent, component and context from the target stream. Its
		// name, id, creation time and creator are copied from the change set.
		configurationWorkingCopy.setType(ConfigurationType.CHANGE_SET_LITERAL);
		configurationWorkingCopy.setParent(targetStream);
		configurationWorkingCopy.setName(changeSetWorkingCopy.getName());
		configurationWorkingCopy.setId(changeSetWorkingCopy.getId());
		configurationWorkingCopy.setChangeSet(changeSetWorkingCopy);
		configurationWorkingCopy.setCreationTime(changeSetWorkingCopy.getCreationTime());
		configurationWorkingCopy.setCreator(changeSetWorkingCopy.getCreator());
		configurationWorkingCopy.setComponent(targetStream.getComponent());
		configurationWorkingCopy.setContextId(targetStream.getContextId());
		configurationWorkingCopy.setArchived(targetStream.isArchived());

		return getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<IChangeSetHandle>() {
			public IChangeSetHandle run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				getRepositoryItemService().saveItemInTxn(configurationWorkingCopy);
				return (IChangeSetHandle) getRepositoryItemService().saveItemInTxn(changeSetWorkingCopy);
			}
		});
	}

	// Requires a change-set configuration that has an id, and returns the change set handle stored
	// on it.
	@Override
	public IChangeSetHandle getChangeSet(IConfigurationHandle configurationHandle) throws TeamRepositoryException {
		if (configurationHandle == null) {
			throw new IllegalArgumentException("configurationHandle must not be null");
		}
		final Configuration configuration = (Configuration) getFullState(configurationHandle);
		if (!configuration.isChangeSet()) {
			throw new IllegalArgumentException("configurationHandle must refer to a change set configuration");
		}
		if (configuration.getId() == null) {
			throw new IllegalArgumentException("changeSetConfiguration must have an ID (URL)");
		}

		return configuration.getChangeSet();
	}

	// Reads the configuration link from the change set's full state. After commit that link is set
	// to null, so a committed change set yields null here.
	@Override
	public IConfigurationHandle getChangeSetConfiguration(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		if (changeSetHandle == null) {
			throw new IllegalArgumentException("changeSetHandle must not be null");
		}

		final ChangeSet changeSet = (ChangeSet) getFullState(changeSetHandle);
		return changeSet.getConfiguration();
	}

	// Commits a change set. Its row states are pushed into the target stream, the change set is
	// marked committed and unlinked from its configuration, and the change-set configuration and
	// its rows are deleted. Dependency computation is queued to run after the outermost
	// transaction. A change set that is already committed, or whose target stream is archived, is
	// rejected.
	@Override
	public IChangeSetHandle commitChangeSet(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		if (changeSetHandle == null) {
			throw new IllegalArgumentException("changeSetHandle must not be null");
		}
		final IChangeSet changeSet = (IChangeSet) fetchItem(changeSetHandle);
		if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
			throw new TeamRepositoryException("Change set is already committed: " + changeSet);
		}
		final IConfiguration changeSetConfiguration = (IConfiguration) fetchItem(changeSet.getConfiguration());
		assert changeSetConfiguration.isChangeSet();
		assert !changeSetConfiguration.isArchived(); // Change sets are never archived.

		final IConfiguration targetStream = (IConfiguration) fetchItem(changeSet.getParentStream());
		assert targetStream.isStream();
		if (targetStream.isArchived()) {
			throw new TeamRepositoryException("Change set target stream is archived: " + targetStream);
		}

		// One global timestamp, drawn before the transaction, stamps every row pushed into the
		// stream for this commit.
		final Timestamp now = getNextTimestamp();
		return getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<IChangeSetHandle>() {
			public IChangeSetHandle run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				final RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				Connection connection = mediator.getTxConnection();
				IDbProvider provider = mediator.getProvider();
				List<ItemTableMap> tableMaps = getAllTableMapsWithVersionTables();
				EClass itemClass;
				for (ItemTableMap tableMap : tableMaps) {
					itemClass = tableMap.getItemClass(); // eClass of specific versioned item
					if (itemClass.isAbstract()) {
						continue;
					}
					VersionTable versionTable = new VersionTable(connection, provider, Collections.singletonList(tableMap.getVersionTable()), null);
					// For each concrete versioned type, the change set's rows become the stream's
					// current rows as of the timestamp. The pushed handles are returned so that
					// their cached copies in the stream can be invalidated.
					List<IConfigurationAwareItemHandle> itemHandles = versionTable.pushChangeSetStatesToStream(changeSetConfiguration.getItemId(), targetStream.getItemId(), now,
							itemClass);
					if (!itemHandles.isEmpty()) { // invalidate the cached items that were pushed to the stream
						IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
						TeamServiceContext.getCurrent().setConfiguration(targetStream);
						try {
							for (IItemHandle itemHandle : itemHandles) {
								mediator.invalidateCachedItem(itemHandle);
							}
						} finally {
							TeamServiceContext.getCurrent().setConfiguration(originalConfig);
						}
					}
				}

				// The committed state is saved before doDeleteConfiguration. That method's
				// assertion fetches the change set and expects it to be COMMITTED.
				ChangeSet changeSetWorkingCopy = (ChangeSet) changeSet.getWorkingCopy();
				changeSetWorkingCopy.setState(ChangeSetState.COMMITTED_LITERAL);
				changeSetWorkingCopy.setConfiguration(null); // disassociate change set from its change set configuration

				IChangeSetHandle updatedChangeSetHandle = (IChangeSetHandle) getRepositoryItemService().saveItemInTxn(changeSetWorkingCopy);

				// Deleting the configuration also removes the change set's own rows; their states
				// now live in the stream.
				doDeleteConfiguration(changeSetConfiguration);

				ChangeSetDependencyTaskInput taskInput = new ChangeSetDependencyTaskInput(updatedChangeSetHandle);
				// Queued to run after the outermost transaction ends. The task receives the
				// updated change set handle and presumably ends in computeChangeSetDependencies.
				getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "ChangeSetDependencyTask", new EObject[] { taskInput });

				return updatedChangeSetHandle;
			}
		});
	}

	// Computes and stores dependencies for each committed change set whose dependencies are not
	// yet computed. A null or empty array does nothing. Any failure for one handle (fetch, state
	// check, computation or save) is logged, and the loop moves on to the next. Each save runs in
	// its own transaction.
	@Override
	public void computeChangeSetDependencies(IChangeSetHandle[] changeSetHandles) {
		if (changeSetHandles == null || changeSetHandles.length <= 0) {
			return;
		}

		for (IChangeSetHandle changeSetHandle : changeSetHandles) {
			IChangeSet changeSet;
			try {
				changeSet = (IChangeSet) fetchItem(changeSetHandle);
			} catch (TeamRepositoryException exception) {
				logger.error("Could not fetch change set " + changeSetHandle, exception);
				continue;
			}
			if (changeSet.getState() != ChangeSetState.COMMITTED_LITERAL) {
				logger.error("Change set is not committed: " + changeSet);
				continue;
			}
			if (changeSet.isDependenciesComputed()) {
				logger.error("Change set dependencies are already computed: " + changeSet);
				continue;
			}
			Set<IChangeSetHandle> dependencies;
			try {
				dependencies = computeDependencies(changeSet);
			} catch (TeamRepositoryException e) {
				logger.error("Could not compute dependencies for change set " + changeSet, e);
				continue;
			}

			final ChangeSet changeSetWorkingCopy = (ChangeSet) changeSet.getWorkingCopy();

			assert changeSetWorkingCopy.getDependents().isEmpty();
			// The dependency set is added to the working copy's dependents list, and the computed
			// flag is set. A later call then skips this change set.
			changeSetWorkingCopy.getDependents().addAll(dependencies);
			changeSetWorkingCopy.setDependenciesComputed(true);

			try {
				getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
					public Void run() throws TeamRepositoryException {
						getRepositoryItemService().saveItem(changeSetWorkingCopy);
						return null;
					}
				});
			} catch (TeamRepositoryException e) {
				logger.error("Could not save dependencies for change set " + changeSet, e);
			}
		}
	}

	// Walks backwards through the version history of every state the change set touched. The walk
	// goes through predecessors and merge predecessors until it reaches states of another change
	// set, and those change sets are collected. It runs with the change set's parent stream as the
	// active configuration.
	private Set<IChangeSetHandle> computeDependencies(final IChangeSet changeSet) throws TeamRepositoryException {
		assert changeSet != null;
		assert changeSet.getState() == ChangeSetState.COMMITTED_LITERAL;
		assert !changeSet.isDependenciesComputed();

		IConfiguration stream = (IConfiguration) fetchItem(changeSet.getParentStream());
		if (!stream.isStream()) {
			throw new InternalRepositoryException("Change set's parent is not a stream: " + stream);
		}

		return runWithActiveConfiguration(new Callable<Set<IChangeSetHandle>>() {
			public Set<IChangeSetHandle> call() throws Exception {
				IConfigurationAwareItemHandle[] stateHandlesInChangeSet = getConfigurationAwareRepositoryItemService().fetchStateHandlesInChangeSet(changeSet);
				// Returns an empty set when the change set has no states, or no auditable states.
				if (stateHandlesInChangeSet.length == 0) {
					return Collections.emptySet();
				}

				IMappingService mappingService = getService(IMappingService.class);
				MultiValueMap<ItemTableMap, ConfigurationAwareAuditableHandle, ArrayList<ConfigurationAwareAuditableHandle>> stateHandleLists =
						new MultiValueMap<ItemTableMap, ConfigurationAwareAuditableHandle, ArrayList<ConfigurationAwareAuditableHandle>>();
				int stateHandleCount = 0;
				// States are grouped by table map so each group can be fetched in one fetchStates
				// call. Non-auditable handles are skipped.
				for (IConfigurationAwareItemHandle stateHandle : stateHandlesInChangeSet) {
					if (stateHandle instanceof ConfigurationAwareAuditableHandle) {
						ItemTableMap tableMap = mappingService.getTableMapFor(stateHandle.getItemType());
						stateHandleLists.addValue(tableMap, (ConfigurationAwareAuditableHandle) stateHandle);
						++stateHandleCount;
					}
				}
				if (stateHandleCount == 0) {
					return Collections.emptySet();
				}
				List<ConfigurationAwareAuditable> auditables = new ArrayList<ConfigurationAwareAuditable>(stateHandleCount);
				IRepositoryItemService repositoryItemService = getRepositoryItemService();
				for (List<ConfigurationAwareAuditableHandle> handleList : stateHandleLists.values()) {
					IAuditable[] items = repositoryItemService.fetchStates(handleList.toArray(new ConfigurationAwareAuditableHandle[handleList.size()]), IRepositoryItemService.COMPLETE);
					int i = 0;
					for (IAuditable item : items) {
						// fetchStates returns null for a missing state. The index i tracks the
						// position, so the warning can name the handle that was asked for.
						if (item == null) {
							logger.warn("Item state unexpectedly does not exist: " + handleList.get(i));
						} else {
							auditables.add((ConfigurationAwareAuditable) item);
						}
						++i;
					}
				}
				if (auditables.isEmpty()) {
					return Collections.emptySet();
				}

				Set<IChangeSetHandle> dependencies = new ItemHandleSet<IChangeSetHandle>();

				// Each round replaces the frontier with the predecessors of the current states.
				// The grouping map is cleared at the start of each round so handles from the
				// previous round are not fetched again. The loop ends when no state in the
				// frontier has any predecessor.
				while (!auditables.isEmpty()) {
					stateHandleLists.getMap().clear();
					stateHandleCount = 0;
					for (ConfigurationAwareAuditable auditable : auditables) {
						ConfigurationAwareAuditableHandle predecessor = (ConfigurationAwareAuditableHandle) auditable.getPredecessorState();
						ConfigurationAwareAuditableHandle mergePredecessor = (ConfigurationAwareAuditableHandle) auditable.getMergePredecessorState();
						if (predecessor == null && mergePredecessor == null) {
							continue;
						}
						ItemTableMap tableMap = mappingService.getTableMapFor(auditable.getItemType());
						if (predecessor != null) {
							stateHandleLists.addValue(tableMap, predecessor);
							++stateHandleCount;
						}
						if (mergePredecessor != null) {
							stateHandleLists.addValue(tableMap, mergePredecessor);
							++stateHandleCount;
						}
					}
					if (stateHandleCount == 0) {
						return dependencies;
					}

					auditables.clear();
					for (List<ConfigurationAwareAuditableHandle> handleList : stateHandleLists.values()) {
						IItem[] items = repositoryItemService.fetchStates(handleList.toArray(new ConfigurationAwareAuditableHandle[handleList.size()]), IRepositoryItemService.COMPLETE);
						for (IItem item : items) {
							if (item == null) {
								continue;
							}
							ConfigurationAwareAuditable auditable = (ConfigurationAwareAuditable) item;
							// Internal states are skipped outright, so the walk does not continue
							// through them.
							if (auditable.isInternal()) {
								continue;
							}
							if (auditable.isIgnored()) {
								// ignored states are walked through like states of this change set
								auditables.add(auditable);
								continue;
							}
							// A state without a change set id is logged and walked through like a
							// state of this change set.
							if (auditable.getChangeSetId() == null) {
								logger.warn("Item unexpectedly has no change set id: " + auditable);
								auditables.add(auditable);
								continue;
							}
							if (auditable.getChangeSetId().equals(changeSet.getItemId())) {
								auditables.add(auditable);
								continue;
							}
							// A state from another change set ends this path of the walk. Only a
							// handle built from that change set id is recorded. Example: if this
							// change set's state has predecessor P, and P has change set id C2,
							// then C2 is added and P's own predecessors are not followed.
							dependencies.add((IChangeSetHandle) ChangeSet.ITEM_TYPE.createItemHandle(auditable.getChangeSetId(), null));
						}
					}
				}

				return dependencies;
			}
		}, stream);
	}

	// Deletes an uncommitted change set and its configuration in one transaction. A change set
	// that no longer exists is treated as already deleted, and the method returns without error.
	@Override
	public void deleteChangeSet(final IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		ChangeSet changeSet;
		try {
			changeSet = (ChangeSet) fetchItem(changeSetHandle);
		} catch (ItemNotFoundException e) {
			return; // change set has already been deleted
		}
		// State values 0 and 1 proceed. Value 2 is rejected with the "must not be committed"
		// message, and any other value counts as unexpected.
		switch (changeSet.getState().getValue()) {
		case 0:
		case 1:
			// proceed
			break;
		case 2:
			throw new TeamRepositoryException("Change set must not be committed: " + changeSet);
		default:
			throw new InternalRepositoryException("Change set is in an unexpected state: " + changeSet);
		}

		final ChangeSet finalChangeSet = changeSet;
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				getRepositoryItemService().deleteItem(changeSetHandle);
				doDeleteConfiguration(finalChangeSet.getConfiguration());
				return null;
			}
		});
	}

	// Uses the provider's global key, so the timestamp is unique across all items rather than
	// within one item's sequence.
	private Timestamp getNextTimestamp() {
		return UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(UniqueTimestampProvider.GLOBAL_KEY);
	}

	// Older name kept as a delegate to enableConfigurationManagementForProjectArea.
	@Override
	public void enableConfigurationManagementForProjectId(IItemHandle projectAreaHandle) throws TeamRepositoryException {
		enableConfigurationManagementForProjectArea(projectAreaHandle);
	}

	// Always moves the project area to OPT_IN_FULL_LITERAL, through the same transition check as
	// any other state change.
	@Override
	public void enableConfigurationManagementForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException {
		// If called use the basic form of CM enablement
		setPLEEnablementStateForProjectArea(projectAreaHandle, PLEEnablementState.OPT_IN_FULL_LITERAL);
	}

	// Changes a project area's PLE enablement state. Setting the current state again returns
	// without doing anything; other transitions must pass isValidNextState. The
	// PLEEnabledProjectAreaId record is updated or created, and then the cache is told about the
	// project area and every configuration in it. Inside a transaction, the cache changes are
	// staged and a post-outermost executor settles them.
	@Override
	public void setPLEEnablementStateForProjectArea(IItemHandle projectAreaHandle, PLEEnablementState state) throws TeamRepositoryException {
		if (projectAreaHandle == null) {
			throw new IllegalArgumentException("projectAreaHandle must not be null");
		}
		if (state == null) {
			throw new IllegalArgumentException("state must not be null");
		}

		PLEEnablementState existingState = getPLEEnablementStateForProjectArea(projectAreaHandle);

		if (existingState.equals(state)) {
			// Nothing to do
			return;
		}

		// The allowed state changes are checked by the isValidNextState() method
		if (!PLEEnablementStateUtils.isValidNextState(existingState, state)) {
			throw new IllegalStateException("Invalid configuration management state transition");
		}

		UUID projectAreaId = projectAreaHandle.getItemId();

		// Persist new state
		if (PLEEnablementStateUtils.isConfigurationManagementEnabled(existingState)) {
			// Get existing opt in instances and update them
			PLEEnabledProjectAreaId pleEnabledProjectAreaId = queryPLEEnabledProjectAreaIdForProjectArea(projectAreaId);
			if (pleEnabledProjectAreaId == null) {
				throw new IllegalStateException("Missing PLEEnabledProjectAreaId for project " + projectAreaHandle);
			}
			pleEnabledProjectAreaId = (PLEEnabledProjectAreaId) pleEnabledProjectAreaId.getWorkingCopy();
			pleEnabledProjectAreaId.setEnablementState(state);
			getRepositoryItemService().saveItem(pleEnabledProjectAreaId);
		} else {
			// Create a new opt in instance and persist it
			IItemType type = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getPLEEnabledProjectAreaId().getName(), "com.ibm.team.vvc");
			PLEEnabledProjectAreaId newItem = (PLEEnabledProjectAreaId) type.createItem();
			newItem.setProjectAreaId(projectAreaId);
			newItem.setEnablementState(state);
			newItem.setContextId(IContext.PUBLIC);
			// A save that fails with a SQLSTATE class "23" cause is ignored, and processing
			// continues to the cache updates. Every other failure is rethrown.
			try {
				getRepositoryItemService().saveItem(newItem);
			} catch (TeamRepositoryException e) {
				if (!isConstraintViolation(e)) {
					throw e;
				}
			}
		}

		// Any transaction type other than 1 counts as an open transaction. In that case the
		// cache's "InTxn" variants are used, and the post-outermost task is queued in the finally
		// block.
		boolean inTransaction = getInternalTransactionService().currentTransactionType() != 1;
		try {
			// Record the opted in project area in the cache
			if (inTransaction) {
				getPLEEnablementCache().addOptedInProjectAreaInTxn(projectAreaId, state);
			} else {
				getPLEEnablementCache().addOptedInProjectArea(projectAreaId, state);
			}

			// Enable every configuration whose component belongs to the project area
			BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
			// The filter follows each configuration's component to its project area id. Every
			// configuration under the project area, whatever its type or archived flag, is enabled
			// in the cache.
			query.filter(queryModel.component().projectAreaId()._eq(query.newUUIDArg()));

			IItemQueryResult result = getServerQueryService().queryItems(query, new Object[] { projectAreaId });
			try {
				while (result.hasNext()) {
					ConfigurationHandle confHandle = (ConfigurationHandle) result.nextHandle();
					if (inTransaction) {
						getPLEEnablementCache().enableConfigurationInTxn(confHandle);
					} else {
						getPLEEnablementCache().enableConfiguration(confHandle);
					}
				}
			} finally {
				result.close();
			}
		} finally {
			// Let the cache commit or discard its changes when the outermost transaction ends
			if (inTransaction) {
				// Queued in finally, so the cache is told the outcome even when the query or a
				// cache call above threw.
				addPostOutermostTask();
			}
		}
	}

	// Returns the first PLEEnabledProjectAreaId for the project area, fully fetched, or null if
	// there is none. The result is closed in finally.
	private PLEEnabledProjectAreaId queryPLEEnabledProjectAreaIdForProjectArea(UUID projectAreaId) throws TeamRepositoryException {
		BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel queryModel = BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		query.filter(queryModel.projectAreaId()._eq(projectAreaId));

		IItemQueryResult queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		try {
			if (!queryResult.hasNext()) {
				return null;
			}

			return (PLEEnabledProjectAreaId) getRepositoryItemService().fetchItem(queryResult.nextHandle(), IRepositoryItemService.COMPLETE);
		} finally {
			queryResult.close();
		}
	}

	// Walks the cause chain starting at the exception's cause; the exception itself is not tested.
	// The first SQLException whose SQL state starts with "23" returns true, and a SQLException
	// with a null state is skipped.
	private boolean isConstraintViolation(TeamRepositoryException e) {
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof SQLException) {
				String sqlState = ((SQLException) cause).getSQLState();
				if (sqlState != null && sqlState.startsWith(SQLSTATE_CONSTRAINT_VIOLATION_CLASS)) {
					return true;
				}
			}
		}
		return false;
	}

	// Calls the cache's currentTransactionFailed or currentTransactionSucceeded when the outermost
	// transaction ends, so changes staged with the "InTxn" calls are settled either way. The
	// read-only flag is ignored.
	private void addPostOutermostTask() {
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(
				new IPostOutermostTransactionSyncExecutor() {
					public void transactionFailed() {
						getPLEEnablementCache().currentTransactionFailed();
					}
					public void transactionSucceeded(boolean wasReadOnly) {
						getPLEEnablementCache().currentTransactionSucceeded();
					}
				});
	}

	@Override
	public boolean isConfigurationManagementEnabledForProjectId(IItemHandle projectAreaHandle) throws TeamRepositoryException {
		return isConfigurationManagementEnabledForProjectArea(projectAreaHandle);
	}

	// A null state from the cache counts as not enabled.
	@Override
	public boolean isConfigurationManagementEnabledForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException {
		PLEEnablementState pleEnablementState = getPLEEnablementStateForProjectArea(projectAreaHandle);

		return pleEnablementState == null ? false : PLEEnablementStateUtils.isConfigurationManagementEnabled(pleEnablementState);
	}

	@Override
	public PLEEnablementState getPLEEnablementStateForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException {
		if (projectAreaHandle == null) {
			throw new IllegalArgumentException("projectAreaHandle must not be null");
		}
		return getPLEEnablementStateForProjectAreaItemId(projectAreaHandle.getItemId());
	}

	// Reads only the cache, never the database. Project areas absent from the cache get whatever
	// default the cache returns.
	private PLEEnablementState getPLEEnablementStateForProjectAreaItemId(UUID projectAreaItemId) {
		return getPLEEnablementCache().getPLEEEnablementStateForProject(projectAreaItemId);
	}

	// For each state handle, reports whether any of the given configurations contains it. A null
	// entry in states yields false. A handle without a state id, or one that is not
	// configuration-aware, throws. Null entries in configurations are skipped. Example: a state
	// held in stream S, with configurations [null, S], gives true.
	@Override
	public boolean[] isInConfigurations(IItemHandle[] states, IConfigurationHandle[] configurations) throws TeamRepositoryException {
		insistServerIsConfigurationAware();

		if (states == null) {
			throw new IllegalArgumentException("states must not be null");
		}
		if (configurations == null) {
			throw new IllegalArgumentException("configurations must not be null");
		}

		boolean[] returnValues = new boolean[states.length];

		for (int i = 0; i < states.length; i++) {
			returnValues[i] = false; // initial value
			final IItemHandle state = states[i];
			if (state == null) {
				continue;
			}
			if (!state.hasStateId()) {
				throw new IllegalArgumentException("Item handles must include full state.  " + state);
			}
			if (!(state instanceof IConfigurationAwareItemHandle)) {
				throw new IllegalArgumentException("Item handles must be instances of IConfigurationAwareItemHandle.  " + state);
			}
			IConfigurationAwareItemHandle configAwareState = (IConfigurationAwareItemHandle) state;

			// Only stream, change-set and baseline configurations are considered as containers of
			// the state.
			List<IConfigurationHandle> configsContainingState = getConfigurationAwareRepositoryItemService().getConfigurationsForConfigurationTypesContainingState(configAwareState,
					new HashSet<ConfigurationQueryType>(Arrays.asList(ConfigurationQueryType.STREAM, ConfigurationQueryType.CHANGE_SET, ConfigurationQueryType.BASELINE)));

			// The labelled break stops both loops at the first match, since one match settles the
			// answer for this state.
			outfor: for (IConfigurationHandle configContainingState : configsContainingState) {
				for (IConfigurationHandle configuration : configurations) {
					if ((configuration != null) && configuration.sameItemId(configContainingState)) {
						returnValues[i] = true;
						break outfor;
					}
				}
			}
		}

		return returnValues;
	}

	// Finds each handle's original state through its type's version table, then checks those
	// states with isInConfigurations in the same read-only transaction. A null handle leaves a
	// null entry, which isInConfigurations reports as false.
	@Override
	public boolean[] isPrimordialStateInConfigurations(final IItemHandle[] handles, final IConfigurationHandle[] configurations) throws TeamRepositoryException {
		insistServerIsConfigurationAware();

		if (handles == null) {
			throw new IllegalArgumentException("handles must not be null");
		}
		if (configurations == null) {
			throw new IllegalArgumentException("configurations must not be null");
		}

		IRepositoryRunnable<boolean[]> block = new IRepositoryRunnable<boolean[]>() {
			public boolean[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
				IDbProvider p = ((IRdbRepositoryDataMediator) txMediator).getProvider();

				IItemHandle[] primordialStates = new IItemHandle[handles.length];

				for (int i = 0; i < handles.length; i++) {
					final IItemHandle handle = handles[i];
					if (handle == null) {
						continue;
					}
					if (!(handle instanceof IConfigurationAwareItemHandle)) {
						throw new IllegalArgumentException("Item handles must be instances of IConfigurationAwareItemHandle.  " + handle);
					}
					List<Table> vTables = new ArrayList<Table>(1);
					vTables.add(getVersionTable(handle));

					VersionTable vt = new VersionTable(c, p, vTables, getCounterService());

					primordialStates[i] = vt.getOriginalState((IConfigurationAwareItemHandle) handle);
				}

				return isInConfigurations(primordialStates, configurations);
			}
		};

		return getInternalTransactionService().runInTransaction(true, block);
	}

	// Collects handles of versions that no item state table references, modified within [since,
	// until] in milliseconds. The scan covers every concrete versioned type in a read-only
	// transaction. Negative bounds, or since greater than until, are rejected. Equal bounds are
	// allowed.
	@Override
	public List<IItemHandle> getUnreferencedHandlesByModifiedSince(final long sinceTimestamp, final long untilTimestamp) throws TeamRepositoryException {
		insistServerIsConfigurationAware();

		if (sinceTimestamp < 0 || untilTimestamp < 0) {
			throw new IllegalArgumentException("timestamps must be positive");
		}

		if (sinceTimestamp > untilTimestamp) {
			throw new IllegalArgumentException("sinceTimestamp must come before untilTimestamp");
		}

		IRepositoryRunnable<List<IItemHandle>> block = new IRepositoryRunnable<List<IItemHandle>>() {
			@SuppressWarnings("unchecked")
			public List<IItemHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
				IDbProvider p = ((IRdbRepositoryDataMediator) txMediator).getProvider();
				List<IItemHandle> unreferencedHandles = new LinkedList<IItemHandle>();
				VersionTable vt = null;
				Table itemStatesTable = getItemStatesTable();
				List<ItemTableMap> tableMaps = getAllTableMapsWithVersionTables();
				for (ItemTableMap tableMap : tableMaps) {
					EClass itemClass = tableMap.getItemClass(); // eClass of specific versioned item
					if (itemClass.isAbstract()) {
						continue;
					}
					// The numeric type id from ItemTypesToDBIDs is passed with each table so the
					// query can match rows of this item class.
					int dbid = ItemTypesToDBIDs.INSTANCE.getDBID(itemClass);
					Table versionTable = tableMap.getVersionTable();
					Table queryableTable = tableMap.getTable();
					// A single VersionTable object serves every type. Each call passes its own
					// version and queryable tables explicitly, so the table used to construct it
					// does not decide which table is queried.
					if (vt == null) {
						List<Table> versionTableList = new ArrayList<Table>(1);
						versionTableList.add(versionTable); // arbitrarily using the version table of the first type
						vt = new VersionTable(c, p, versionTableList, null);
					}
					unreferencedHandles.addAll(vt.getUnreferencedVersions(versionTable, queryableTable, itemStatesTable, dbid, new Timestamp(sinceTimestamp), new Timestamp(untilTimestamp),
							itemClass));
				}
				return unreferencedHandles;
			}
		};

		IInternalTransactionService its = getInternalTransactionService();

		return its.runInTransaction(true, block);
	}

	// Both helpers read a named table from the "com.ibm.team.repository" schema. ITEM_STATES is
	// used by the unreferenced-version scan, and ITEM_TYPES by the multiple-current check.
	private Table getItemStatesTable() throws MappingException {
		IComponentMetadataProvider repoMetadataProvider = getComponentMetadataProviderManagerService().getProviderForPackage("com.ibm.team.repository");
		return repoMetadataProvider.getSchemaMap().getSchema().getTable("ITEM_STATES");
	}

	private Table getItemTypesTable() throws MappingException {
		IComponentMetadataProvider repoMetadataProvider = getComponentMetadataProviderManagerService().getProviderForPackage("com.ibm.team.repository");
		return repoMetadataProvider.getSchemaMap().getSchema().getTable("ITEM_TYPES");
	}

	// Fills the PLE enablement cache at activation in two queries. The first finds every
	// configuration whose component's project area has no PLEEnabledProjectAreaId and marks it
	// disabled. The second loads every opted-in project area together with its enablement state.
	// Elapsed time is logged at debug level.
	@Override
	public void initializePLEEnablementCache() {
		long startTime = System.currentTimeMillis();
		try {
			// Configurations whose component's project area has not opted in are disabled
			BaseConfigurationQueryModel.ConfigurationQueryModel configModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel optInModel = BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel.ROOT;

			IItemQuery configQuery = IItemQuery.FACTORY.newInstance(configModel);
			// _exists joins the component's projectAreaId to
			// PLEEnabledProjectAreaId.projectAreaId, and _not keeps only the configurations with
			// no such record.
			configQuery.filter(configModel._exists(optInModel, configModel.component().projectAreaId(), optInModel.projectAreaId(), null)._not());

			IItemQueryResult configResult = getServerQueryService().queryItems(configQuery, IServerQueryService.EMPTY_PARAMETERS);
			try {
				while (configResult.hasNext()) {
					IConfigurationHandle handle = (IConfigurationHandle) configResult.nextHandle();

					getPLEEnablementCache().addDisabledConfiguration(handle);
				}
			} finally {
				configResult.close();
			}

			// Now get all Opt in project area
			IDataQuery projectAreaIdQuery = IDataQuery.FACTORY.newInstance(optInModel);
			projectAreaIdQuery.select(optInModel.projectAreaId());
			projectAreaIdQuery.select(optInModel.enablementState());
			IDataQueryResult projectAreaIdResult = getServerQueryService().queryData(projectAreaIdQuery, IServerQueryService.EMPTY_PARAMETERS);
			try {
				while (projectAreaIdResult.hasNext()) {
					IDataRow row = projectAreaIdResult.nextDataRow();

					UUID projectAreaId = row.getUUID(0);
					// The second selected column holds the integer state, which
					// PLEEnablementState.get turns back into the enum literal.
					PLEEnablementState enablementState = PLEEnablementState.get(row.getInt(1));
					getPLEEnablementCache().addOptedInProjectArea(projectAreaId, enablementState);
				}
			} finally {
				projectAreaIdResult.close();
			}
		} catch (TeamRepositoryException e) {
			// During schema updates or migration the query failures are swallowed and the cache
			// stays partly filled. Otherwise they surface as a RuntimeException out of activate.
			if (!isMigrationInProgress()) {
				throw new RuntimeException(e);
			}
		}

		long elapsedTime = System.currentTimeMillis() - startTime;
		logger.debug("Completed initialization of PLE Enablement Cache in {0} ms", new Object[] { Long.valueOf(elapsedTime) });
	}

	/*
	 * Repair the version data for configurations that have multiple versions as CURRENT.
	 */
	@Override
	public Integer repairMultipleVersionsMarkedAsCurrent() throws TeamRepositoryException {
		// First fetch the configurations with multiple rows marked as CURRENT in VVC tables,
		// in a non paged manner.
		Map<ItemTableMap, List<ItemConfigTuple>> versionTables = fetchConfigsWithMultipleCurrents(false);
		// Returns how many versioned types had at least one configuration repaired. Example: three
		// version tables, with fixes made in two of them, returns 2.
		// fetchConfigsWithMultipleCurrents puts an entry in its map for every table map it
		// examines, even one with an empty list. This early return therefore happens only when
		// there are no versioned tables.
		if (versionTables.isEmpty()) { // there is nothing to fix
			return 0;
		}

		// Now fix each table and each configuration.
		int versionCounter = 0;
		for (Entry<ItemTableMap, List<ItemConfigTuple>> entry : versionTables.entrySet()) {
			ItemTableMap table = entry.getKey();
			List<ItemConfigTuple> itemConfigTuples = entry.getValue();
			int configCounter = 0;

			for (final ItemConfigTuple itemConfigTuple : itemConfigTuples) {
				ItemHandle itemHandle = itemConfigTuple.itemHandle;
				// The tuple carries the configuration id as a string, which is turned back into a
				// UUID and a configuration handle.
				UUID configId = UUID.valueOf(itemConfigTuple.configId);
				IConfigurationHandle configurationHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(configId, null);

				IConfiguration configuration = null;
				try {
					// The common configuration is not fetched; the in-memory
					// UnpersistedConfiguration.COMMON_CONFIGURATION is used in its place. A
					// configuration that fails to load is logged, and its tuple is skipped.
					if (configId.equals(TeamServiceContext.COMMON_CONFIG_ID)) {
						configuration = UnpersistedConfiguration.COMMON_CONFIGURATION;
					} else {
						configuration = (IConfiguration) getRepositoryItemService().fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);
					}
				} catch (TeamRepositoryException te) {
					logger.error(String.format("configuration %s not found: %s", configId, te.getMessage()));
					// continue the processing even after exception
				}
				if (configuration != null) {
					final IConfiguration tmpconfig = configuration;

					// The current rows are read again in a separate transaction, so the repair
					// works from the present rows rather than from the earlier scan.
					List<RowData> rows = fetchCurrentVersions(table.getVersionTable(), itemHandle.getItemId(), configId);

					if (rows != null && !rows.isEmpty()) {
						List<RowData> rowsToUpdate;
						if (configId.equals(TeamServiceContext.COMMON_CONFIG_ID)) {
							logger.debug(String.format("COMMON CONFIG - itemId: %s", itemHandle.getItemId()));
							rowsToUpdate = new ArrayList<RowData>();
							// For the common configuration, the first row returned stays current,
							// and every other row goes to the update list without any history
							// check.
							rows.remove(0); // keep the first row as current and unmark the rest
							rowsToUpdate.addAll(rows);
						} else {
							rowsToUpdate = processVersionsData(itemHandle, rows);
						}

						final List<RowData> rowsToUpdate1 = rowsToUpdate;
						// The lock for this item and configuration is held across the repair
						// transaction. It is the same lock copyToStream takes, so a copy into this
						// configuration cannot interleave with the repair.
						final ConceptConfigTuple key = lockManager.acquireLock(itemConfigTuple.itemHandle.getItemId().getUuidValue(), itemConfigTuple.configId);

						// Now unmark CURRENTs as needed.
						try {
							IRepositoryRunnable<Boolean> repairVersionsBlock = new IRepositoryRunnable<Boolean>() {
								public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
									RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
									// Each repair opens a VersionTable on just this type's version
									// table, in a transaction of its own.
									VersionTable versionTable = new VersionTable(mediator.getTxConnection(), mediator.getProvider(), Arrays.asList(table.getVersionTable()), null);

									List<IItemHandle> itemHandles;
									itemHandles = versionTable.repairVersions(rowsToUpdate1);
									if (!itemHandles.isEmpty()) { // invalidate the cached items whose rows were repaired
										IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();

										try {
											TeamServiceContext.getCurrent().setConfiguration(tmpconfig);
											for (IItemHandle handle : itemHandles) {
												mediator.invalidateCachedItem(handle);
											}
										}
										finally {
											TeamServiceContext.getCurrent().setConfiguration(originalConfig);
										}
									}

									if (itemHandles.size() > 0) {
										return true;
									}
									return false;
								}
							};

							// A configuration counts as repaired only when repairVersions returned
							// at least one item handle.
							Boolean versionsUpdated = getInternalTransactionService().runInTransaction(false, repairVersionsBlock);
							if (versionsUpdated) {
								// Count of repaired configurations for this versioned type
								configCounter++;
							}
						}
						finally {
							if (key != null) {
								lockManager.releaseLock(key);
							}
						}
					}
				}
			}
			// Count of versioned types with at least one repaired configuration
			if (configCounter > 0) {
				versionCounter++;
			}
		}
		return versionCounter;
	}

	/*
	 * Returns a map of ItemTableMap vs the ItemConfigTuple list correspondingly.
	 */
	private Map<ItemTableMap, List<ItemConfigTuple>> fetchConfigsWithMultipleCurrents(boolean fastCheck) throws TeamRepositoryException {

		// Runs one read-only transaction per table map. Every table map examined gets an entry,
		// even with an empty list.
		final Map<ItemTableMap, List<ItemConfigTuple>> itemConfigsMap = new HashMap<ItemTableMap, List<ItemConfigTuple>>();
		final List<ItemTableMap> itemTablesMap = getAllTableMapsWithVersionTables();

		for (final ItemTableMap itemTableMap : itemTablesMap) {

			IRepositoryRunnable<List<ItemConfigTuple>> versionTablesBlock = new IRepositoryRunnable<List<ItemConfigTuple>>() {
				public List<ItemConfigTuple> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					Connection connection = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
					IDbProvider provider = ((RdbRepositoryDataMediator) txMediator).getProvider();

					Table vtable = itemTableMap.getVersionTable();
					VersionTable versionTable = new VersionTable(connection, provider, Arrays.asList(vtable), null);
					return versionTable.getConfigsWithMultipleVersionsAsCurrent(getItemTypesTable());
				}
			};

			List<ItemConfigTuple> itemConfigs = getInternalTransactionService().runInTransaction(true, versionTablesBlock);
			itemConfigsMap.put(itemTableMap, itemConfigs);


			// With fastCheck set, only the first table map is examined, so the map holds at most
			// one entry.
			if (fastCheck) {  // stop after the first table.
				break;
			}
		}
		return itemConfigsMap;

	}

	// Reads the rows marked current for one item in one configuration, in a single-table
	// VersionTable, inside an internal transaction.
	private List<RowData> fetchCurrentVersions(final Table table, final UUID itemId, final UUID configId) throws TeamRepositoryException {
		IRepositoryRunnable<List<RowData>> fetchVersionsBlock = new IRepositoryRunnable<List<RowData>>() {
			public List<RowData> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				VersionTable versionTable = new VersionTable(mediator.getTxConnection(), mediator.getProvider(), Arrays.asList(table), null);
				return versionTable.getCurrentVersions(itemId, configId);
			}
		};
		return getInternalTransactionService().runInTransaction(false, fetchVersionsBlock);
	}

	/*
	 * Keeps one row as current and returns the rows that should no longer be marked current.
	 */
	private List<RowData> processVersionsData(ItemHandle handle, List<RowData> rows) throws TeamRepositoryException {
		// Picks which current rows to unmark. When the first row has a prevConfigId, that row is
		// removed from the caller's list, and the rest of the list is returned to be unmarked.
		// Otherwise each row's state is fetched, and one surviving row is chosen by history and
		// modification time. Rows whose state cannot be fetched are neither kept nor returned.
		// When the handle is not auditable, the result is empty.
		List<RowData> rowsToUpdate = new ArrayList<RowData>();
		if (rows != null && !rows.isEmpty()) {
			RowData rowData = rows.get(0);
			if (rowData.prevConfigId != null) {
				rows.remove(0);
				return rows;
			}
		}

		VersionTable.RowData currentRow = null;
		IAuditable currentItem = null;

		for (RowData row : rows) {
			if (rowsToUpdate.contains(row)) {
				continue;
			}

			if (!handle.isAuditable()) {
				continue;
			}

			// The caller's handle is changed in place to point at each row's state before that
			// state is fetched.
			handle.setStateId(UUID.valueOf(row.stateId));
			IAuditable itemState = fetchState((IAuditableHandle) handle);

			if (itemState == null) {
				continue;
			}

			// The first state fetched becomes the current candidate, and each later row is
			// compared against it.
			if (currentItem == null) {
				currentItem = itemState;
				currentRow = row;
				continue;
			}

			// A row with no predecessor is unmarked. A row whose predecessor is the candidate, or
			// one modified later than the candidate, replaces the candidate, and the old
			// candidate's row is unmarked. Any other row is unmarked. Example: rows A then B,
			// where B's predecessor is A, returns [A], so B stays current.
			IAuditableHandle predecessor = itemState.getPredecessorState();
			if (predecessor == null) {
				rowsToUpdate.add(row);
			} else if (predecessor.getStateId().equals(currentItem.getStateId())) {
				currentItem = itemState;
				rowsToUpdate.add(currentRow);
				currentRow = row;
			} else if (itemState.modified().after(currentItem.modified())) {
				currentItem = itemState;
				rowsToUpdate.add(currentRow);
				currentRow = row;
			} else {
				rowsToUpdate.add(row);
			}
		}

		return rowsToUpdate;
	}

	private IAuditable fetchState(IAuditableHandle itemAuditableHandle) throws TeamRepositoryException {
		return getRepositoryItemService().fetchState(itemAuditableHandle, IRepositoryItemService.COMPLETE);
	}

	// Either repository property set to true counts as a migration. This relaxes the
	// doCreateChangeSet assertion and the initialization error handling.
	private boolean isMigrationInProgress() {
		boolean addingTables = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.updatingRepositorySchemas", false);
		boolean migratingRepository = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false);
		return addingTables | migratingRepository;
	}

	// This getter and the ones after it look up the service on every call rather than keeping a
	// reference, so they work whenever the framework has the required services bound.
	private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
		return getService(IComponentMetadataProviderManagerService.class);
	}

	private IComponentService getComponentService() {
		return getService(IComponentService.class);
	}

	private IConfigurationAwareRepositoryItemService getConfigurationAwareRepositoryItemService() {
		return getService(IConfigurationAwareRepositoryItemService.class);
	}

	private ICounterService getCounterService() {
		return getService(ICounterService.class);
	}

	private IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}

	private IRepositoryItemService getRepositoryItemService() {
		return getService(IRepositoryItemService.class);
	}

	private IServerQueryService getServerQueryService() {
		return getService(IServerQueryService.class);
	}

	private ITransactionService getTransactionService() {
		return getService(ITransactionService.class);
	}

	// The cache comes from the provider service, not from a field, so every method works against
	// the cache instance that provider currently holds.
	private PLEEnablementCache getPLEEnablementCache() {
		return getService(IPLEEnablementCacheProvider.class).getPLEEnablementCache();
	}

	/*
	 * Finds an unarchived configuration whose parent is the given configuration.
	 */
	private IItemQuery queryConfigurationHasUnarchivedChildren() {
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.parent()._eq(query.newItemHandleArg())._and(model.archived()._isFalse()));
		// Limited to one row, because callers only test whether any match exists.
		query.setResultLimit(1);
		return query;
	}

	/*
	 * Finds an unarchived configuration that has the given configuration among its dependents.
	 */
	private IItemQuery queryConfigurationHasUnarchivedDependents() {
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.dependents()._contains(query.newItemHandleArg())._and(model.archived()._isFalse()));
		query.setResultLimit(1);
		return query;
	}

	/*
	 * Matches the given configuration if any of its dependents is archived.
	 */
	private IItemQuery queryConfigurationHasArchivedDependencies() {
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// The first term matches the given configuration itself. The second requires at least one
		// of its dependents to have the archived flag set.
		query.filter(model._eq(query.newItemHandleArg())._and(model.dependents().archived()._isTrue()));
		query.setResultLimit(1);
		return query;
	}
}
