package com.ibm.team.repository.service.internal.vvc;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.ConfigurationDataFactory;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IConfigurationData;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.CollectionUtils;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditable;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditableHandle;
import com.ibm.team.repository.common.model.ConfigurationAwareSimpleItem;
import com.ibm.team.repository.common.model.ConfigurationAwareSimpleItemHandle;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ItemHandleMap;
import com.ibm.team.repository.common.utils.PLEEnablementStateUtils;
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
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.cm.internal.AbstractConfigurationAwareService;
import com.ibm.team.repository.service.cm.internal.UriToConfigurationCache;
import com.ibm.team.repository.service.cm.internal.repair.RepairQueryableTables;
import com.ibm.team.repository.service.cm.internal.repair.RepairVersionsWithIdenticalTimestamps;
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
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.DeliveryServiceDAO;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.VersionTable;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseImplicitArchiveQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BasePLEEnabledProjectAreaIdQueryModel;
import com.ibm.team.repository.service.vvc.IConfigurationManagementRepairService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IDefaultConfigurationProvider;
import com.ibm.team.repository.service.vvc.IPLEEnablementCacheProvider;
import com.ibm.team.repository.service.vvc.MultipleStreamsPerComponentNotSupportedException;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Lists the services this class depends on, which include the internal transaction and server
 * query services cached in activate() and the transaction, component and metadata services fetched
 * with getService inside individual methods.
 */
@Service(requiredServices={IRepositoryItemService.class,
		IComponentService.class,
		IComponentMetadataProviderManagerService.class,
		IPLEEnablementCacheProvider.class,
		ICounterService.class,
		IBaseServerDescriptionService.class,
		IConfigurationAwareRepositoryItemService.class,
		IInternalTransactionService.class,
		IServerQueryService.class,
		ITransactionService.class,
		IMappingService.class
}
)
@ServiceName("Configuration Management Service")
@ServiceDescription("Provides <link>repository:com.ibm.team.repository.service.vvc.IConfigurationManagementService</link>, API to maintain configuration information. "
		+ "Also provides <link>repository:com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService</link>. These APIs perform "
		+ "CRUD operations on Configurations, Components, Streams, and Baselines. This service is intended for use by components that use the configuration-aware "
		+ "item-based storage model for persistence.")
@ServiceMotivation("Provides APIs for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information. This service is intended for use by components that use the configuration-aware item-based storage model for persistence.")
public class ConfigurationManagementService extends AbstractConfigurationAwareService implements IConfigurationManagementService, IInternalConfigurationManagementService, IConfigurationManagementRepairService {

	// Source of the localized client strings used to build the ThreePartRepositoryException
	// messages for archive, unarchive and duplicate component name failures.
	private static final Messages MESSAGES = Messages.getMessages(ConfigurationManagementService.class);
	
	// Item type used by archiveComponent to create ImplicitArchive records; it is resolved once,
	// when the class loads, from the vvc model class name within the "com.ibm.team.vvc" namespace.
	public  static final IItemType IMPLICIT_ARCHIVE_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getImplicitArchive().getName(), "com.ibm.team.vvc"); //$NON-NLS-1$
	// Counter group shared by every CounterHelper call in this class; each call adds its own
	// operation name, such as "createRootStream", beneath this group.
	public static final String COUNTER_GROUP = "Configuration Management Service"; //$NON-NLS-1$
	// Largest number of ids sent to the version table in one query by isInConfigurations; for
	// example, 2500 configuration ids are split into batches of 1000, 1000 and 500.
	private static final int BATCH_SIZE=1000;

	// Set in activate() and cleared in deactivate(); it provides the transaction-scoped JDBC
	// mediator that every version-table operation in this class runs inside.
	private IInternalTransactionService internalTransactionService;
	// Set in activate() and used by every item and data query here, including those run by
	// initializePLEEnablementCache during activation.
	private IServerQueryService serverQueryService;
	// Instance returned by the static UriToConfigurationCache.activate; getConfiguration and
	// getConfigurationHandles read through it.
	private UriToConfigurationCache uriToConfigurationCache;
	
	// Order matters: the superclass activates first, the default provider registry starts, and the
	// two service fields are assigned before the URI cache and the enablement cache are built,
	// because both of those use serverQueryService.
	@Override
	protected void activate() {
		// Runs the inherited activation before anything else; the inherited repositoryItemService
		// and counterService fields are passed to the URI cache below.
		super.activate();
		
		// Starts the registry that getDefaultConfiguration reads its provider from.
		DefaultConfigurationProviderRegistry.INSTANCE.start();
		
		internalTransactionService = getService(IInternalTransactionService.class);
		serverQueryService = getService(IServerQueryService.class);
		// The cache is activated statically and the returned instance is kept; deactivate() tears
		// down the static instance through UriToConfigurationCache.deactivate().
		uriToConfigurationCache = UriToConfigurationCache.activate(serverQueryService, repositoryItemService, counterService);
		
		// Must come after serverQueryService is assigned, since the cache is filled by querying
		// configurations and PLEEnabledProjectAreaId items.
		initializePLEEnablementCache();
	}
	
	// Undoes activate() in roughly reverse order and calls the superclass last, so the inherited
	// state stays in place while this class releases its own fields.
	@Override
	protected void deactivate() {
		DefaultConfigurationProviderRegistry.INSTANCE.stop();
		
		internalTransactionService = null;
		serverQueryService = null;
		UriToConfigurationCache.deactivate();
		uriToConfigurationCache = null;
		super.deactivate();
	}

	//
	// IConfigurationManagementService methods
	//
	
	/* If the new stream does not have a creator then this service will use
	 * the proper contributor to populate the creator field.
	 */
	@Override
	public IConfiguration createRootStream(final IConfiguration streamWorkingCopy, final IComponentHandle componentHandle) throws TeamRepositoryException {
		// Creates a stream with no parent under a component; a component may hold a second root
		// stream only when its project area allows multiple streams per component.
		return CounterHelper.call(counterService, COUNTER_GROUP, "createRootStream", new CounterHelper.Callable<IConfiguration, TeamRepositoryException>() { //$NON-NLS-1$

			@Override
			public IConfiguration call(CounterHelper helper) throws TeamRepositoryException {
				checkStateServerIsConfigurationAware();
				if(streamWorkingCopy == null) {
					throw new IllegalArgumentException("streamWorkingCopy must not be null"); //$NON-NLS-1$
				}
				if(componentHandle == null) {
					throw new IllegalArgumentException("component must not be null"); //$NON-NLS-1$
				}
				// Only aggregate configurations may list subconfigurations, so a plain stream
				// working copy with any entries is rejected before anything is saved.
				if(streamWorkingCopy.getSubconfigurations() != null && streamWorkingCopy.getSubconfigurations().size() > 0) {
					throw new IllegalArgumentException("Non-aggregate configurations may not have any subconfigurations."); //$NON-NLS-1$
				}

				IRepositoryItemService repoItemService = repositoryItemService;
				// getFullState returns the full item only when the handle carries one; for an
				// unsaved component, the new stream is recorded as its first root stream and the
				// component is saved before the stream itself.
				IComponent fullComponent = (IComponent)componentHandle.getFullState();
				boolean isNewComponent = fullComponent != null && fullComponent.isNewItem();
				if(isNewComponent) {
					((Component)fullComponent).setFirstRootStream(streamWorkingCopy);
					repoItemService.saveItem(fullComponent);
				} else {
					// For an existing component, the stored component is read so its
					// firstRootStream field reflects what has been saved, not the caller's copy.
					Component component = (Component)fetchItem(componentHandle);
					IConfigurationHandle firstRootStream = component.getFirstRootStream();
					// Components saved without a first root stream are backfilled with the oldest
					// stream found by query, so later calls can use the field directly.
					if(firstRootStream == null) {
						firstRootStream = queryFirstStreamForComponent(component);
						if(firstRootStream != null) {
							component = (Component)component.getWorkingCopy();
							component.setFirstRootStream(firstRootStream);
							repoItemService.saveItem(component);
						}
					}
					// Any existing first stream means the new one would be a second root stream; a
					// component without a project area counts as not supporting multiple streams,
					// so it throws here.
					if(firstRootStream != null && !areMultipleStreamsPerComponentSupported(component)) {
						throw new MultipleStreamsPerComponentNotSupportedException(component);
					}
				}

				// The caller's working copy is changed in place: parent cleared to mark a root
				// stream, creator defaulted to the authenticated contributor, and type, creation
				// time and component forced whatever the caller set.
				Configuration internalCopy = (Configuration)streamWorkingCopy;
				internalCopy.setParent(null);
				if(internalCopy.getCreator() == null || !internalCopy.isSetCreator()) {
					internalCopy.setCreator(getAuthenticatedContributor());
				}
				internalCopy.setType(ConfigurationType.STREAM_LITERAL);
				// nextTimestamp is keyed by the working copy, so the stream's creation time comes
				// after timestamps already handed out for that key.
				internalCopy.setCreationTime(nextTimestamp(streamWorkingCopy));
				internalCopy.setComponent(componentHandle);
				IConfiguration newStream = repositoryItemService.saveItem(internalCopy);
				
				// Streams whose project area is not enabled for configuration management are
				// recorded as disabled in the enablement cache right after the save.
				if (!isConfigurationManagementEnabledForConfiguration(newStream)) {
					getPLEEnablementCache().addDisabledConfiguration(newStream);
				}

				return newStream;
			}});
	}
	
	/**
	 * Helper method to check whether configuration management is enabled
	 * for a project area
	 */
	private boolean isConfigurationManagementEnabledForConfiguration(IConfiguration config) throws TeamRepositoryException {
		IComponentHandle componentHandle = config.getComponent();
		Component component = (Component) fetchItem(componentHandle);
		UUID projectAreaId = component.getProjectAreaId();
		if (projectAreaId == null) {
			return false;
		}
		
		return PLEEnablementStateUtils.isConfigurationManagementEnabled(getPLEEnablementStateForProjectAreaItemId(projectAreaId));
	}
	
	/**
	 * Helper method to check for whether a component supports multiple streams
	 */
	private boolean areMultipleStreamsPerComponentSupported(Component component){
		UUID projectAreaId = component.getProjectAreaId();
		if(projectAreaId == null) {
			return false;
		}
		
		return PLEEnablementStateUtils.areMultipleStreamsPerComponentSupported(getPLEEnablementStateForProjectAreaItemId(projectAreaId));
	}

	
	/**
	 * Find the first Stream created under the given component.
	 * 
	 * @param componentHandle
	 * @return
	 * @throws TeamRepositoryException
	 */
	private IConfigurationHandle queryFirstStreamForComponent(IComponentHandle componentHandle) throws TeamRepositoryException {
		// query in ascending creationTime order
		// componentHandle.component == component && config.type == stream (0)
		final BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		// Filters streams (type 0) of the component, sorts them by ascending creation time and
		// keeps one row, so the single result is the oldest stream or none.
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate componentPredicate = queryModel.component()._eq(componentHandle);
		IPredicate streamPredicate = queryModel.type()._eq(0);
		query.filter(componentPredicate._and(streamPredicate));
		query.orderByAsc(queryModel.creationTime());
		query.setResultLimit(1);
		// The query result is closed by try-with-resources both when a handle is returned and when
		// the result is empty.
		try (IItemQueryResult queryResult = serverQueryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS)) {
			if(queryResult.hasNext()) {
				return (IConfigurationHandle)queryResult.nextHandle();
			}
		}
		return null;
	}


	/* If the new stream does not have a creator then this service will use
	 * the proper contributor to populate the creator field.
	 */
	@Override
	public IConfiguration createStream(IConfiguration streamWorkingCopy, IConfigurationHandle parentBaseline) throws TeamRepositoryException {
		// Same as createStreamExcludingTypes with no excluded types and no progress monitor, so
		// every version row of the parent baseline is duplicated.
		return createStreamExcludingTypes(streamWorkingCopy, parentBaseline, null, null);
	}
	
	@Override
	public IConfiguration createStreamExcludingTypes(final IConfiguration streamWorkingCopy, final IConfigurationHandle parentBaseline, final List<String> typesToExclude, final IProgressMonitor monitor) throws TeamRepositoryException {
		// Creates a child stream of a baseline by copying the baseline's version rows to the new
		// stream; the listed item types are left out of that copy.
		return CounterHelper.call(counterService, COUNTER_GROUP, "createStreamExcludingTypes", new CounterHelper.Callable<IConfiguration, TeamRepositoryException>() { //$NON-NLS-1$
			@Override
			public IConfiguration call(CounterHelper helper) 	throws TeamRepositoryException {
				insistMultipleConfigurationsEnabled(parentBaseline, "child stream"); //$NON-NLS-1$
				if(streamWorkingCopy == null) {
					throw new IllegalArgumentException("streamWorkingCopy must not be null"); //$NON-NLS-1$
				}
				if(parentBaseline == null) {
					throw new IllegalArgumentException("parentBaseline must not be null.  Use createRootStream() to create a stream with no parent."); //$NON-NLS-1$
				}
				// The transaction state is checked before the timestamp is taken and any rows are
				// copied.
				internalTransactionService.checkValidTransaction(1);
				if(streamWorkingCopy.getSubconfigurations() != null && streamWorkingCopy.getSubconfigurations().size() > 0) {
					throw new IllegalArgumentException("Non-aggregate configurations may not have any subconfigurations."); //$NON-NLS-1$
				}

		        // ensure the new configuration is created after the existing 
				// configurations. 
	            Timestamp streamTimestamp = nextTimestamp(streamWorkingCopy);
		        // The timestamp is taken here, not inside doCreateStream, so createAggregateStream
		        // can pass one shared timestamp to every sub-stream it creates.
		        return doCreateStream(streamWorkingCopy,
		        		parentBaseline,
		        		typesToExclude,
		        		streamTimestamp,
		        		monitor);
			}});
	}

	// Shared by createStreamExcludingTypes and createAggregateStream: checks the parent baseline,
	// then, in one transaction, fills in the stream's fields, copies version and primal rows in
	// parallel, and saves the stream item last.
	private IConfiguration doCreateStream(final IConfiguration streamWorkingCopy, final IConfigurationHandle baselineHandle, final List<String> typesToExclude, final Timestamp streamTimestamp, final IProgressMonitor monitor) throws TeamRepositoryException {
		final Configuration baseline = (Configuration) fetchItem(baselineHandle);
		// The parent must be a plain baseline; aggregate baselines are handled by
		// createAggregateStream, which calls this method once per sub-baseline.
		if (! baseline.isBaseline()) {
			throw new IllegalArgumentException("Streams can only inherit from baselines"); //$NON-NLS-1$
		}
		if (baseline.isArchived()) {
			// A simple "Parent is archived" may be more informative.
			throw new IllegalArgumentException("Cannot create a new configuration " //$NON-NLS-1$
										 	 																   + "with an archived parent"); //$NON-NLS-1$
		}
		
		// The component is read from the baseline, so the multiple-streams rule is checked against
		// the project area of the baseline's component.
		Component component = (Component) fetchItem(baseline.getComponent());
		if(!areMultipleStreamsPerComponentSupported(component)) {
			throw new MultipleStreamsPerComponentNotSupportedException(component);
		}
			
		return internalTransactionService.runInTransaction(false, new IRepositoryRunnable<IConfiguration>() { 
			
			@Override
			public IConfiguration run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The caller's working copy becomes the new stream; its parent, creator default,
				// type, timestamp and component are set here, and its item handle, taken next,
				// identifies the target rows for both copy tasks.
				final Configuration newStream = (Configuration)streamWorkingCopy;
				newStream.setParent(baselineHandle);
				if(newStream.getCreator() == null || !newStream.isSetCreator()) {
					newStream.setCreator(getAuthenticatedContributor());
				}
				newStream.setType(ConfigurationType.STREAM_LITERAL);
				newStream.setCreationTime(streamTimestamp);
				newStream.setComponent(baseline.getComponent());

				List<Future<Boolean>> tasks = new ArrayList<Future<Boolean>>(2);

				final IConfigurationHandle handle = (IConfigurationHandle) newStream.getItemHandle();
				// Two worker threads run the two copy tasks at the same time, both on the
				// connection of the enclosing transaction.
				ExecutorService service = Executors.newFixedThreadPool(2);
				
				tasks.add(
						service.submit(new Callable<Boolean>() {
							@Override
							public Boolean call()
									throws Exception {
								
								// Turns the excluded type names into database type ids; with a
								// null list from createStream, no types are excluded.
								List<Integer> dbIdsToExclude = getDbIdListForItemTypes(typesToExclude);
								// Copies the version rows the baseline sees, identified by the
								// baseline's creation time and the id of the stream it was taken
								// from, onto the new stream's id, stamped with the stream's
								// timestamp.
								getVersionTable().duplicateRowsForStream(((IRdbRepositoryDataMediator) txMediator).getTxConnection(), 
										true, 
										baseline.getCreationTime(), 
										handle.getItemId(), 
										streamTimestamp, 
										baseline.getParent().getItemId(),
										monitor, dbIdsToExclude, internalTransactionService);
								return true;
							}} ));
				
				tasks.add(
						service.submit(new Callable<Boolean>() {
							@Override
							public Boolean call()
									throws Exception {
								DeliveryServiceDAO table;
								// The delivery DAO uses the same transaction connection, so its
								// copies belong to the same transaction as the version rows.
								table = new DeliveryServiceDAO(((RdbRepositoryDataMediator) txMediator)
										.getTxConnection(),
										getService(IComponentMetadataProviderManagerService.class));
								table.copyPrimalsToChildStream(handle, baseline);
								return true;
							}} ));
				
				// Waits for the tasks in submission order; the first failure of either task is
				// wrapped as a TeamRepositoryException and thrown.
				for(Future<Boolean> task : tasks) {
					try {
						Boolean value = task.get();
						debug("task completed %s", value);
					} catch (InterruptedException | ExecutionException e) {
						throw TeamRepositoryExceptionHelper.wrapException(e);
					}
				}
				// The stream item is saved only after both copies have finished, so its item row
				// is written after its version rows.
				service.shutdown();
				return (IConfiguration)repositoryItemService.saveItem(newStream);
			}
		});
	}
		
	@Override
	public IConfiguration createBaseline(final IConfiguration baselineWorkingCopy, final IConfigurationHandle parentStream) throws TeamRepositoryException {
		// Creates a baseline of a plain stream; a baseline stores only its parent stream and
		// creation time, and no version rows are copied when it is made.
		return CounterHelper.call(counterService, COUNTER_GROUP, "createBaseline", new CounterHelper.Callable<IConfiguration, TeamRepositoryException>() { //$NON-NLS-1$

			@Override
			public IConfiguration call(CounterHelper helper) throws TeamRepositoryException {
				
				insistMultipleConfigurationsEnabled(parentStream, "baseline"); //$NON-NLS-1$	

				if(baselineWorkingCopy == null) {
					throw new IllegalArgumentException("streamWorkingCopy must not be null"); //$NON-NLS-1$
				}
				if(parentStream == null) {
					throw new IllegalArgumentException("parentStream must not be null"); //$NON-NLS-1$
				}
				// The common configuration, identified by TeamServiceContext.COMMON_CONFIG_ID, may
				// not have a baseline.
				if(TeamServiceContext.COMMON_CONFIG_ID.equals(parentStream.getItemId())) {
					throw new IllegalArgumentException("Creating a baseline of the common configuration is not permitted"); //$NON-NLS-1$
				}
				if(baselineWorkingCopy.getSubconfigurations() != null && baselineWorkingCopy.getSubconfigurations().size() > 0) {
					throw new IllegalArgumentException("Non-aggregate configurations may not have any subconfigurations."); //$NON-NLS-1$
				}
				
				// Refuses when this transaction has already saved or deleted any item, as reported
				// by itemsModifiedInTxn.
				if(anyPendingStatesInTxn()) {
					throw new IllegalStateException("Must not create a baseline while there are pending states within this transaction"); //$NON-NLS-1$
				}
				
				// ensure the new configuration is created after the existing 
				// configuration versions.
				Timestamp baselineTimestamp = nextTimestamp(parentStream);
				
				return doCreateBaseline(baselineWorkingCopy, parentStream,	baselineTimestamp);
			}
		});
	}

	// Shared by createBaseline and createAggregateBaseline; the timestamp is passed in so an
	// aggregate can give every sub-baseline the same one.
	private IConfiguration doCreateBaseline(final IConfiguration baselineWorkingCopy, final IConfigurationHandle parentStream, Timestamp baselineTimestamp) throws TeamRepositoryException {
		final Configuration fullParent = (Configuration)getFullState(parentStream);
		// The parent must be a plain, unarchived stream; the component is copied from it rather
		// than taken from the caller.
		if (! fullParent.isStream()) {
			throw new IllegalArgumentException("Baselines can only inherit from streams"); //$NON-NLS-1$
		}
		if (fullParent.isArchived()) {
			// A simple "Parent is archived" may be more informative.
			throw new IllegalArgumentException("Cannot create a new configuration " //$NON-NLS-1$
										 	 																   + "with an archived parent"); //$NON-NLS-1$
		}

		Configuration internalCopy = (Configuration)baselineWorkingCopy;
		internalCopy.setParent(parentStream);
		if(internalCopy.getCreator() == null || !internalCopy.isSetCreator()) {
			internalCopy.setCreator(getAuthenticatedContributor());
		}
		internalCopy.setType(ConfigurationType.BASELINE_LITERAL);
		internalCopy.setCreationTime(baselineTimestamp);
		internalCopy.setComponent(fullParent.getComponent());
		return (IConfiguration)repositoryItemService.saveItem(internalCopy);
	}
	
	// Passes null as the first argument to itemsModifiedInTxn and collects saved and deleted
	// handles; returns true when either list has at least one entry.
	private boolean anyPendingStatesInTxn() throws TeamRepositoryException {
		List<IItemHandle> itemsSaved = new LinkedList<IItemHandle>();
		List<IItemHandle> itemsDeleted = new LinkedList<IItemHandle>();
		repositoryItemService.itemsModifiedInTxn(null, itemsSaved, itemsDeleted);
		if(itemsSaved.size() <= 0 && itemsDeleted.size() <= 0) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public IConfiguration createRootAggregateStream(final IConfiguration aggregateStreamWorkingCopy, final IComponentHandle component)
			throws TeamRepositoryException {
		// The fine-grained components check runs first, so on a server without that setting the
		// call fails before its arguments are examined.
		checkStateIsFineGrainedComponentsEnabled(true, "Attempt to create an aggregate stream on server that is not enabled for fine grained components"); //$NON-NLS-1$
		if(aggregateStreamWorkingCopy == null) {
			throw new IllegalArgumentException("aggregateStreamWorkingCopy must not be null"); //$NON-NLS-1$
		}
		if(component == null) {
			throw new IllegalArgumentException("component must not be null"); //$NON-NLS-1$
		}
		// Every listed subconfiguration must be a stream; the skew check then runs in its own
		// read-only transaction over the working copy's subconfigurations.
		if(aggregateStreamWorkingCopy.getSubconfigurations() != null) {
			for(IConfigurationHandle componentConfigurationHandle : aggregateStreamWorkingCopy.getSubconfigurations()) {
				Configuration componentConfiguration = (Configuration)fetchItem(componentConfigurationHandle);
				if(!componentConfiguration.isStream()) {
					throw new TeamRepositoryException("Aggregate stream " + safeGetConfigurationName(aggregateStreamWorkingCopy) + " includes a configuration " + safeGetConfigurationName(componentConfiguration) + " that is not a stream"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			checkForVersionSkewStreams(aggregateStreamWorkingCopy);
		}
		Configuration internalCopy = (Configuration)aggregateStreamWorkingCopy;
		internalCopy.setType(ConfigurationType.AGGREGATE_STREAM_LITERAL);
		internalCopy.setComponent(component);
		// A root aggregate stream has no parent; only its type, component and a fresh creation
		// time are set before it is saved.
		internalCopy.setCreationTime(nextTimestamp(aggregateStreamWorkingCopy));
		return repositoryItemService.saveItem(internalCopy);
	}

	@Override
	public IConfiguration createRootAggregateBaseline(final IConfiguration aggregateBaselineWorkingCopy, final IComponentHandle component)
			throws TeamRepositoryException {
		insistMultipleConfigurationsEnabled(null, "aggregate baseline"); //$NON-NLS-1$
		checkStateIsFineGrainedComponentsEnabled(true, "Attempt to create an aggregate baseline on server that is not enabled for fine grained components"); //$NON-NLS-1$
		if(aggregateBaselineWorkingCopy == null) {
			throw new IllegalArgumentException("aggregateBaselineWorkingCopy must not be null"); //$NON-NLS-1$
		}
		if(component == null) {
			throw new IllegalArgumentException("component must not be null"); //$NON-NLS-1$
		}
		// Boolean.getBoolean is true only when this system property is set to "true", ignoring
		// case; otherwise the call always fails here.
		if (!Boolean.getBoolean("com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService.testBaselinesWithVariedTimestamps")){ //$NON-NLS-1$
			throw new IllegalStateException("Composing baselines not yet supported."); //$NON-NLS-1$
		}
		if(aggregateBaselineWorkingCopy.getSubconfigurations() != null) {
			// The fetched sub-baselines are collected in listed order and passed to the version
			// table's baseline skew check once all of them are known to be baselines.
			List<IConfiguration> subBaselines = new LinkedList<IConfiguration>();
			for(IConfigurationHandle componentConfigurationHandle : aggregateBaselineWorkingCopy.getSubconfigurations()) {
				Configuration componentConfiguration = (Configuration)fetchItem(componentConfigurationHandle);
				subBaselines.add(componentConfiguration);
				if(!componentConfiguration.isBaseline()) {
					throw new TeamRepositoryException("Aggregate baseline " + safeGetConfigurationName(aggregateBaselineWorkingCopy) + " includes a configuration " + safeGetConfigurationName(componentConfiguration) + " that is not a baseline"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			checkForVersionSkewBaselines(subBaselines);
		}
		Configuration internalCopy = (Configuration)aggregateBaselineWorkingCopy;
		internalCopy.setType(ConfigurationType.AGGREGATE_BASELINE_LITERAL);
		internalCopy.setComponent(component);
		internalCopy.setCreationTime(nextTimestamp(aggregateBaselineWorkingCopy));
		return repositoryItemService.saveItem(internalCopy);	
	}

	// Creates an aggregate stream under an aggregate baseline by creating one plain stream per
	// sub-baseline and adding each to the working copy's subconfigurations, which the caller must
	// pass empty.
	@Override
	public IConfiguration createAggregateStream(final IConfiguration aggregateStreamWorkingCopy, final IConfigurationHandle parentBaseline)
				throws TeamRepositoryException {
		insistMultipleConfigurationsEnabled(null, "aggregate stream"); //$NON-NLS-1$
		checkStateIsFineGrainedComponentsEnabled(true, "Attempt to create a aggregate stream on server that is not enabled for fine grained components"); //$NON-NLS-1$
		if(aggregateStreamWorkingCopy == null) {
			throw new IllegalArgumentException("aggregateStreamWorkingCopy must not be null"); //$NON-NLS-1$
		}
		if(aggregateStreamWorkingCopy.getSubconfigurations() != null && !aggregateStreamWorkingCopy.getSubconfigurations().isEmpty()) {
			throw new IllegalArgumentException("aggregateStreamWorkingCopy must not contain any subcomponents before calling this API."); //$NON-NLS-1$
		}
		internalTransactionService.checkValidTransaction(1);

		if(parentBaseline == null) {
			throw new IllegalArgumentException("parentBaseline must not be null"); //$NON-NLS-1$
		}
		// The parent must be an unarchived aggregate baseline; its sub-baselines drive the loop
		// below.
		final Configuration fullParentBaseline = (Configuration) getFullState(parentBaseline);
		if (! fullParentBaseline.isAggregateBaseline()) {
			throw new IllegalArgumentException("aggregateStreams can only inherit from aggregateBaselines"); //$NON-NLS-1$
		}
		if (fullParentBaseline.isArchived()) {
			// A simple "Parent is archived" may be more informative.
			throw new IllegalArgumentException("Cannot create a new configuration " //$NON-NLS-1$
										 	 																   + "with an archived parent"); //$NON-NLS-1$
		}
		
		final ITransactionRunnable<IConfiguration> txnBlock = new ITransactionRunnable<IConfiguration>() {

			@Override
			public IConfiguration run() throws TeamRepositoryException {
		        // the new stream all get the same creation time
		        Timestamp streamTimestamp = nextTimestamp(fullParentBaseline);
		        
				for(IConfigurationHandle subBaselineHandle : ((IConfiguration) fullParentBaseline).getSubconfigurations()) {
					// Each sub-stream is a new item that copies the aggregate's name, description
					// and context id, and is created through doCreateStream with no type
					// exclusions or monitor.
					IConfiguration newSubstream = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
					newSubstream.setName(aggregateStreamWorkingCopy.getName());
					newSubstream.setDescription(aggregateStreamWorkingCopy.getDescription());
					newSubstream.setContextId(aggregateStreamWorkingCopy.getContextId());
					aggregateStreamWorkingCopy.getSubconfigurations().add(doCreateStream(newSubstream, subBaselineHandle, null, streamTimestamp, null));
				}
				Configuration internalCopy = (Configuration)aggregateStreamWorkingCopy;
				internalCopy.setParent(parentBaseline);
				internalCopy.setType(ConfigurationType.AGGREGATE_STREAM_LITERAL);
				internalCopy.setCreationTime(streamTimestamp);
				internalCopy.setComponent(fullParentBaseline.getComponent());
				return repositoryItemService.saveItem(aggregateStreamWorkingCopy);
			}};
		// The sub-stream creations and the final save of the aggregate run inside a single
		// transaction opened by the transaction service.
		return getTransactionService().runInTransaction(false, txnBlock);
	}

	// Creates an aggregate baseline of an aggregate stream by creating one plain baseline per
	// sub-stream, all with one shared timestamp, and adding each to the working copy's
	// subconfigurations, which the caller must pass empty.
	@Override
	public IConfiguration createAggregateBaseline(final IConfiguration aggregateBaselineWorkingCopy, final IConfigurationHandle parentStream) throws TeamRepositoryException {
		insistMultipleConfigurationsEnabled(parentStream, "aggregate baseline"); //$NON-NLS-1$
		checkStateIsFineGrainedComponentsEnabled(true, "Attempt to create a aggregate baseline on server that is not enabled for fine grained components"); //$NON-NLS-1$
		if(aggregateBaselineWorkingCopy == null) {
			throw new IllegalArgumentException("aggregateBaselineWorkingCopy must not be null"); //$NON-NLS-1$
		}
		if(aggregateBaselineWorkingCopy.getSubconfigurations() != null && !aggregateBaselineWorkingCopy.getSubconfigurations().isEmpty()) {
			throw new IllegalArgumentException("aggregateBaselineWorkingCopy must not contain any subcomponents before calling this API."); //$NON-NLS-1$
		}
		final Configuration fullParentStream = (Configuration) getFullState(parentStream);
		if (! fullParentStream.isAggregateStream()) {
			throw new IllegalArgumentException("aggregate baselines can only inherit from aggregate streams"); //$NON-NLS-1$
		}
		if (fullParentStream.isArchived()) {
			// A simple "Parent is archived" may be more informative.
			throw new IllegalArgumentException("Cannot create a new configuration " //$NON-NLS-1$
										 	 																   + "with an archived parent"); //$NON-NLS-1$
		}
		
		final ITransactionRunnable<IConfiguration> txnBlock = new ITransactionRunnable<IConfiguration>() {

			@Override
			public IConfiguration run() throws TeamRepositoryException {
		        // the new baselines all get the same creation time
		        Timestamp baselineTimestamp = getAggregateBaselineTimestamp(parentStream, aggregateBaselineWorkingCopy);
				for(IConfigurationHandle substreamHandle : ((IConfiguration) fullParentStream).getSubconfigurations()) {
					IConfiguration newSubBaseline = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
					newSubBaseline.setName(aggregateBaselineWorkingCopy.getName());
					newSubBaseline.setDescription(aggregateBaselineWorkingCopy.getDescription());
					newSubBaseline.setContextId(aggregateBaselineWorkingCopy.getContextId());
					aggregateBaselineWorkingCopy.getSubconfigurations().add(doCreateBaseline(newSubBaseline, substreamHandle, baselineTimestamp));
				}
				Configuration internalCopy = (Configuration)aggregateBaselineWorkingCopy;
				internalCopy.setParent(parentStream);
				internalCopy.setType(ConfigurationType.AGGREGATE_BASELINE_LITERAL);
				internalCopy.setCreationTime(baselineTimestamp);
				internalCopy.setComponent(fullParentStream.getComponent());
				return repositoryItemService.saveItem(aggregateBaselineWorkingCopy);
			}};
		return getTransactionService().runInTransaction(false, txnBlock);
	}
	
	// Proposes a time 5 ms ahead, forces the provider past the millisecond before it, and accepts
	// it only if nextTimestamp returns exactly that time for the aggregate's key and every
	// sub-stream's key; otherwise it moves the candidate forward and tries again.
	private Timestamp getAggregateBaselineTimestamp(IConfigurationHandle parentStream, IConfiguration aggregateBaseline) throws TeamRepositoryException {
		long candidateMs = System.currentTimeMillis() + 5L;
		Timestamp candidateTimestamp = new Timestamp(candidateMs);
		// E.g. at clock 1000 the candidate is 1005 and the floor is 1004; a key whose last
		// timestamp is already beyond 1005 returns a later value, the check fails, and the next
		// candidate is max(1010, clock + 5).
		Timestamp gtTimestamp = new Timestamp(candidateMs - 1L);
		
		IConfiguration parent = (IConfiguration) fetchItem(parentStream);
		
		while(true) {
			// Ensure all timestamps from this point forward are greater than our candidate timestamp.
			// candidateTimestamp is greater than gtTimestamp by one millisecond.
			UniqueTimestampProvider.INSTANCE.ensureAllTimestampsAreGreaterThan(gtTimestamp);
			boolean success = true;
			Timestamp thisAggTimestamp = nextTimestamp(aggregateBaseline);
			if(!thisAggTimestamp.equals(candidateTimestamp)) {
				success = false;
			} else {
				// The loop stops at the first sub-stream whose timestamp differs; timestamps
				// already taken for earlier keys in this round are left unused.
				for(IConfigurationHandle psc : parent.getSubconfigurations()) {
					Timestamp thisBaselineTimestamp = nextTimestamp(psc);
					if(!thisBaselineTimestamp.equals(candidateTimestamp)) {
						success = false;
						break;
					}
				}
			}
			if(success) {
				return candidateTimestamp;
			} else {
				// The new candidate is always at least 5 ms past the previous one and 5 ms past
				// the current clock, so every round tries a strictly later time.
				candidateMs = Math.max(candidateMs + 5L, System.currentTimeMillis() + 5L);
				candidateTimestamp = new Timestamp(candidateMs);
				gtTimestamp = new Timestamp(candidateMs - 1L);
			}
		}
	}
	
	// Used only to build error messages; a configuration with a null name is shown as "<unnamed>".
	private String safeGetConfigurationName(IConfiguration configuration) {
		String name = configuration.getName();
		if(name == null){
			return "<unnamed>"; //$NON-NLS-1$
		} else {
			return name;
		}
	}

	// Runs the version table's stream skew check in a read-only transaction over the aggregate's
	// current subconfigurations; whatever the check throws reaches the caller.
	private void checkForVersionSkewStreams(final IConfiguration aggregateConfiguration) throws TeamRepositoryException {
		IRepositoryRunnable<Void> checkForVersionSkewBlock = new IRepositoryRunnable<Void>(){

			@Override
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				getVersionTable().checkForVersionSkewStreams(
						((IRdbRepositoryDataMediator) txMediator).getTxConnection(),
						aggregateConfiguration.getSubconfigurations());
				return null;
			}
		};
		internalTransactionService.runInTransaction(true, checkForVersionSkewBlock);
	}
	
	// Same as checkForVersionSkewStreams, but takes full baseline items and calls the version
	// table's baseline check.
	private void checkForVersionSkewBaselines(final List<IConfiguration> baselines) throws TeamRepositoryException {
		IRepositoryRunnable<Void> checkForVersionSkewBlock = new IRepositoryRunnable<Void>(){

			@Override
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				getVersionTable().checkForVersionSkewBaselines(
						((IRdbRepositoryDataMediator) txMediator).getTxConnection(),
						baselines);
				return null;
			}
		};
		internalTransactionService.runInTransaction(true, checkForVersionSkewBlock);
	}

	
	@Override
	public IConfiguration updateConfiguration(final IConfiguration workingCopy) throws TeamRepositoryException {
		// Saves a configuration working copy; an aggregate gets a skew check only when it gained
		// subconfigurations, and a non-aggregate with any subconfigurations is rejected.
		return CounterHelper.call(counterService, COUNTER_GROUP, "updateConfiguration", new CounterHelper.Callable<IConfiguration, TeamRepositoryException>() { //$NON-NLS-1$

			@Override
			public IConfiguration call(CounterHelper helper) throws TeamRepositoryException {
				checkStateServerIsConfigurationAware();
				if(workingCopy == null) {
					throw new IllegalArgumentException("workingCopy must not be null"); //$NON-NLS-1$
				}
				if((workingCopy.isAggregateBaseline() || workingCopy.isAggregateStream())) {
					if(workingCopyContainsNewSubconfigurations(workingCopy)) {
						// Aggregate baselines need full sub-baseline states for the skew check,
						// while aggregate streams pass the working copy itself.
						if(!workingCopy.isAggregateStream()) {
							List<IConfiguration> fullSubconfigurations = new LinkedList<IConfiguration>();
							for(IConfigurationHandle subconfiguration : workingCopy.getSubconfigurations()) {
								fullSubconfigurations.add((IConfiguration)getFullState(subconfiguration));
							}
							checkForVersionSkewBaselines(fullSubconfigurations);
						} else {
							checkForVersionSkewStreams(workingCopy);
						}
					}
				} else if(workingCopy.getSubconfigurations() != null && workingCopy.getSubconfigurations().size() > 0) {
					throw new IllegalArgumentException("Non-aggregate configurations may not have any subconfigurations."); //$NON-NLS-1$
				}
				return repositoryItemService.saveItem(workingCopy);
			}});
	}

	
	// Compares the working copy with the stored state: true as soon as one listed subconfiguration
	// is not in the stored list, so removals alone give false, e.g. stored [A,B] and copy [A]
	// gives false, copy [A,C] gives true.
	private boolean workingCopyContainsNewSubconfigurations(IConfiguration workingCopy) throws TeamRepositoryException {
		IConfigurationHandle handle = (IConfigurationHandle)workingCopy.getItemHandle();
		IConfiguration currentState = (IConfiguration)fetchItem(handle);
		for(IConfigurationHandle subConfigHandle : workingCopy.getSubconfigurations()) {
			if(!currentState.getSubconfigurations().contains(subConfigHandle)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void deleteConfiguration(IConfigurationHandle configurationHandle) throws TeamRepositoryException {
		checkStateServerIsConfigurationAware();
		if(configurationHandle == null) {
			throw new IllegalArgumentException("configurationHandle must not be null"); //$NON-NLS-1$
		}
		throw new UnsupportedOperationException("Not yet implemented"); //$NON-NLS-1$
	}
	
	// Deletes a committed change set configuration together with its version rows.
	public void internalDeleteConfiguration(final IConfigurationHandle configurationHandle) throws TeamRepositoryException {
		CounterHelper.run(counterService, COUNTER_GROUP, "internalDeleteConfiguration", new CounterHelper.Runnable<TeamRepositoryException>() {

			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				// The asserts are evaluated only when the JVM runs with assertions enabled.
				final IConfiguration configuration = (IConfiguration)getFullState(configurationHandle);
				assert configuration.isChangeSet();
				assert ((IChangeSet)fetchItem(configuration.getChangeSet())).getState() == ChangeSetState.COMMITTED_LITERAL;
				
				internalTransactionService.runInTransaction(false, new IRepositoryRunnable<Void>() {

					@SuppressWarnings("unchecked")
					@Override
					public Void run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
						// Delete the configuration first...
						repositoryItemService.deleteItem(configurationHandle);
						// Now try to clear all the "versions"
						List<ItemTableMap> tableMaps = getAllTableMapsWithVersionTables();
						List<IConfigurationAwareItemHandle> itemHandles = null;
						for(ItemTableMap tableMap : tableMaps) {
							// TODO: check parent and dependents?
							EClass itemClass = tableMap.getItemClass();
							// Version rows are deleted per concrete class, so an abstract table
							// map is handled through each of its subclass contributions.
							if(itemClass.isAbstract()) {
								// This is an abstract base class... go through the derivatives!
								List<SubclassContributionMap> subclassContributions = tableMap.getSubclassContributions();
								for(SubclassContributionMap subclassContribution : subclassContributions) {
									EClass itemSubClass = subclassContribution.getSubClass();
									itemHandles = getVersionTable().deleteRowsForConfiguration(
											mediator.getTxConnection(),
											configurationHandle.getItemId().getUuidValue(),
											itemSubClass);
									// The handles returned for each subclass are invalidated in
									// the cache as soon as they are returned, before the next
									// subclass is processed.
									invalidateCachedItems(mediator, configuration, itemHandles);
								}
							} else {
								itemHandles = getVersionTable().deleteRowsForConfiguration(
										mediator.getTxConnection(),
										configurationHandle.getItemId().getUuidValue(),
										itemClass);
								// The handles deleted for each class are invalidated in the cache
								// as soon as they are returned.
								invalidateCachedItems(mediator, configuration, itemHandles);						
							}
						}
						return null;
					}
				});
			}
		});
	}

	@Override
	public IConfiguration archiveConfiguration(final IConfiguration configuration) throws TeamRepositoryException {
		// Sets the archived flag on a configuration after checking, inside one transaction, that
		// it is not already archived, not a change set, and has no unarchived children, no
		// unarchived dependents and, for non-baselines, no open change sets.
		return CounterHelper.call(counterService, COUNTER_GROUP, "archiveConfiguration", new CounterHelper.Callable<IConfiguration, TeamRepositoryException>() { //$NON-NLS-1$
			
			@Override
			public IConfiguration call(CounterHelper helper) throws TeamRepositoryException {
				
				if (configuration == null)
					throw new IllegalArgumentException("configuration must not be null");
				
				// The checks read the configuration object the caller passed in; only the
				// query-based checks see current database state.
				final Configuration finalConfiguration = (Configuration)configuration;
				
				return getTransactionService().runInTransaction(false, new ITransactionRunnable<IConfiguration>() {
					@Override
					public IConfiguration run() throws TeamRepositoryException {
						
							/*
							 * It is illegal to archive a configuration that is already archived.
							 */
						if (finalConfiguration.isArchived())
							throw new TeamRepositoryException("Configuration is already archived: " + finalConfiguration);
						
							/*
							 * Change-set configurations must be "mapped" to the actual configuration via the
							 * uriToConfiguration state therefore this is considered illegal.
							 */
						if (finalConfiguration.isChangeSet())
							throw new TeamRepositoryException("Configuration must not be a change set configuration: " + finalConfiguration);
							
							/*
							 * Configurations can not have unarchived children
							 */
						if (hasUnarchivedChildren(finalConfiguration))
							throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR, MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedChildren", finalConfiguration.getName())) //$NON-NLS-1$
							    .setExplanation(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedChildren$explanation")) //$NON-NLS-1$
							    .setUserAction(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedChildren$useraction")); //$NON-NLS-1$
						
							/*
							 * Configurations can not have unarchived dependents
							 */
						if (hasUnarchivedDependents(finalConfiguration))
							throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR, MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedDependents", finalConfiguration.getName())) //$NON-NLS-1$
							    .setExplanation(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedDependents$explanation", finalConfiguration.getName())) //$NON-NLS-1$
							    .setUserAction(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasUnarchivedDependents$useraction")); //$NON-NLS-1$
						
							/*
							 * Configurations can not have open change sets. However, baselines can archive without addressing their open change sets
							 */
						if (!finalConfiguration.isBaseline() && hasOpenChangeSets(finalConfiguration))
							throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR, MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasOpenChangeSets", finalConfiguration.getName())) //$NON-NLS-1$
							    .setExplanation(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasOpenChangeSets$explanation")) //$NON-NLS-1$
							    .setUserAction(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasOpenChangeSets$useraction")); //$NON-NLS-1$
						
						// A working copy of the caller's object is what gets saved, so the
						// caller's instance keeps its old archived value.
						Configuration workingCopy = (Configuration)finalConfiguration.getWorkingCopy();
						workingCopy.setArchived(true);
						return repositoryItemService.saveItem(workingCopy);
					}
				});
			}
		});
		
		
	}

	// Looks for one unarchived stream or baseline whose parent is this configuration; a result
	// limit of 1 suffices because only existence is tested.
	private boolean hasUnarchivedChildren(Configuration configuration) throws TeamRepositoryException {
			final IItemQuery query = queryConfigurationUnarchivedChildren();
			query.setResultLimit(1);
			try(final IItemQueryResult queryResult = serverQueryService.queryItems(query, configuration.getItemHandle());){
				return queryResult.hasNext();
			}
	}
	
	// True when some unarchived configuration lists this one among its dependents; the query
	// already limits itself to one row.
	private boolean hasUnarchivedDependents(Configuration configuration) throws TeamRepositoryException {
			try(final IItemQueryResult queryResult = serverQueryService.queryItems(queryConfigurationHasUnarchivedDependents(), configuration.getItemHandle());) {
				return queryResult.hasNext();
			}
	}

	// True when some change set with state 0 has this configuration as its parent stream; the
	// query limits itself to one row.
	private boolean hasOpenChangeSets(Configuration configuration) throws TeamRepositoryException {
			try(final IItemQueryResult queryResult = serverQueryService.queryItems(queryConfigurationHasOpenChangeSets(), configuration.getItemHandle());){
				return queryResult.hasNext();
		    }
	}

	@Override
	public IConfiguration unarchiveConfiguration(final IConfiguration configuration) throws TeamRepositoryException {
		// Mirror of archiveConfiguration: inside one transaction it requires the configuration to
		// be archived, not a change set, with an unarchived parent and no archived dependencies,
		// then saves a working copy with archived cleared.
		return CounterHelper.call(counterService, COUNTER_GROUP, "unarchiveConfiguration", new CounterHelper.Callable<IConfiguration, TeamRepositoryException>() { //$NON-NLS-1$
			
			@Override
			public IConfiguration call(CounterHelper helper) throws TeamRepositoryException {
				
				if (configuration == null)
					throw new IllegalArgumentException("configuration must not be null");
				
				final Configuration finalConfiguration = (Configuration)configuration;
				
				return getTransactionService().runInTransaction(false, new ITransactionRunnable<IConfiguration>() {
					@Override
					public IConfiguration run() throws TeamRepositoryException {
						
							/*
							 * It is illegal to unarchive a configuration that is not archived.
							 */
						if (!finalConfiguration.isArchived())
							throw new TeamRepositoryException("Configuration is already unarchived: " + finalConfiguration);
						
							/*
							 * Change-set configurations must be "mapped" to the actual configuration via the
							 * uriToConfiguration state therefore this is considered illegal.
							 */
						if (finalConfiguration.isChangeSet())
							throw new TeamRepositoryException("Configuration must not be a change set configuration: " + finalConfiguration);
							
							/*
							 * Configurations can not have archived parent
							 */
						if (isParentArchived(finalConfiguration))
							throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR, MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedParent", finalConfiguration.getName())) //$NON-NLS-1$
							    .setExplanation(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedParent$explanation")) //$NON-NLS-1$
							    .setUserAction(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedParent$useraction")); //$NON-NLS-1$
						
							/*
							 * Configurations can not have archived dependencies
							 */
						if (hasArchivedDependencies(finalConfiguration))
							throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR, MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedDependencies", finalConfiguration.getName())) //$NON-NLS-1$
							    .setExplanation(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedDependencies$explanation", finalConfiguration.getName())) //$NON-NLS-1$
							    .setUserAction(MESSAGES.getClientString("ConfigurationManagementService.ConfigurationHasArchivedDependencies$useraction")); //$NON-NLS-1$
						
						Configuration workingCopy = (Configuration)finalConfiguration.getWorkingCopy();
						workingCopy.setArchived(false);
						return repositoryItemService.saveItem(workingCopy);
					}
				});
			}
		});
		
		
	}

	/**
	 * Returns whether the parent of the configuration is archived. Root configurations have no parent,
	 * so this returns false for them.
	 * @param configuration
	 * @return
	 * @throws TeamRepositoryException
	 */
	private boolean isParentArchived(IConfiguration configuration) throws TeamRepositoryException {
		if (configuration.getParent() != null) {
			Configuration parent = (Configuration) fetchItem(configuration.getParent());
			return parent.isArchived();
		}
		
		return false;
	}

	// The query matches this configuration itself only when some configuration in its own
	// dependents list is archived.
	private boolean hasArchivedDependencies(Configuration configuration) throws TeamRepositoryException {
			try(final IItemQueryResult queryResult = serverQueryService.queryItems(queryConfigurationHasArchivedDependencies(), configuration.getItemHandle());){
				return queryResult.hasNext();
			}
	}

	@Override
	public IConfiguration archiveConfigurationRecursive(final IConfigurationHandle configurationHandle)
			throws TeamRepositoryException {
		// Archives a stream or baseline and every unarchived stream or baseline below it, deepest
		// first, because archiveConfiguration rejects any configuration that still has unarchived
		// children.
		return CounterHelper.call(counterService, COUNTER_GROUP, "archiveConfigurationRecursive", new CounterHelper.Callable<IConfiguration, TeamRepositoryException>() { //$NON-NLS-1$
			
			@Override
			public IConfiguration call(CounterHelper helper) throws TeamRepositoryException {
				Preconditions.checkArgument(configurationHandle != null,
						"configurationHandle must not be null");
				
				final Configuration initialConfiguration = (Configuration)fetchItem(configurationHandle);
				
				Preconditions.checkArgument(!initialConfiguration.isArchived(),
						"configurationHandle must refer to an unarchived configuration");

				Preconditions.checkArgument(initialConfiguration.isStream() || initialConfiguration.isBaseline(),
						"configurationHandle must refer to a stream or baseline");
				
				return getTransactionService().runInTransaction(false, new ITransactionRunnable<IConfiguration>() {

					@Override
					public IConfiguration run() throws TeamRepositoryException {
						
						// One stack drives a depth-first walk and the other records visit order;
						// each configuration is pushed onto the archive stack after its parent, so
						// popping it later archives children before parents.
						Stack<Configuration> configurationsToProcess = new Stack<Configuration>();
						Stack<Configuration> configurationsToArchive = new Stack<Configuration>();
						
						configurationsToProcess.push(initialConfiguration);
						Configuration currentConfiguration = null;
						while (!configurationsToProcess.isEmpty()) {
							currentConfiguration = configurationsToProcess.pop();
							configurationsToArchive.push(currentConfiguration);
							
							try(final IItemQueryResult result = serverQueryService.queryItems(queryConfigurationUnarchivedChildren(), currentConfiguration);) {
								
								while (result.hasNext()) {
									// Children are fetched in chunks of up to 2048 handles and
									// read with complete state before being pushed.
									IItemHandle[] childConfigurationHandles = result.nextHandles(2048);
									IItem[] childConfigurations = repositoryItemService.fetchItems(childConfigurationHandles, IRepositoryItemService.COMPLETE);
									for (IItem childConfiguration : childConfigurations) {
										configurationsToProcess.push((Configuration)childConfiguration);
									}
								}
							}	
								
						}
							
						// E.g. root R with streams S1 and S2, and baseline B1 under S1, might be
						// visited as R, S2, S1, B1 and archived as B1, S1, S2, R; the last one
						// archived is always the initial configuration, which is returned.
						while (!configurationsToArchive.isEmpty()) {
							currentConfiguration = (Configuration) archiveConfiguration(configurationsToArchive.pop());
						}
							
						// These asserts, checked only with assertions enabled, confirm the
						// returned item is the archived state of the configuration that was asked
						// for.
						assert currentConfiguration != null;		
						assert currentConfiguration.getItemId().equals(configurationHandle.getItemId());
						
						return currentConfiguration;
					}
				});	
			}
		});

	}

	@Override
	public IConfiguration getDefaultConfiguration(final IItemHandle itemHandle) throws TeamServiceRegistryException {
		// Returns null when no default configuration provider is registered; otherwise the
		// provider decides the configuration for the item.
		return CounterHelper.call(counterService, COUNTER_GROUP, "getDefaultConfiguration", new CounterHelper.Callable<IConfiguration, TeamServiceRegistryException>() { //$NON-NLS-1$
			@Override
			public IConfiguration call(CounterHelper helper) throws TeamServiceRegistryException {
				checkStateServerIsConfigurationAware();
				IDefaultConfigurationProvider providerDescriptor = DefaultConfigurationProviderRegistry.INSTANCE.getProvider();
				return (providerDescriptor == null ? null : providerDescriptor.getDefaultConfiguration(itemHandle));
			}
		});
	}
	
	//
	// IInternalConfigurationManagementService methods
	//

	@Override
	public void copyToStream(final IConfigurationHandle sourceBaseline, 
							 final IConfigurationHandle targetConfiguration, 
							 final IItemHandle itemHandle) throws TeamRepositoryException {
		// Passes null configuration data, so the copy takes its ignored and internal flags from
		// the source item as they are.
		CounterHelper.run(counterService, COUNTER_GROUP, "copyToStream", new CounterHelper.Runnable<TeamRepositoryException>() { //$NON-NLS-1$

			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				ConfigurationManagementService.this.doCopyToStream(sourceBaseline, targetConfiguration, itemHandle, null);
			}
		});
	}

	@Override
	public void copyToStreamWithConfigurationData(final IConfigurationHandle sourceBaseline, 
							 final IConfigurationHandle targetConfiguration, 
							 final IItemHandle itemHandle,
							 final IConfigurationData configurationData) throws TeamRepositoryException {
		// Same copy as copyToStream, with the given configuration data able to override the
		// ignored and internal flags of the source item.
		CounterHelper.run(counterService, COUNTER_GROUP, "copyToStreamWithConfigurationData", new CounterHelper.Runnable<TeamRepositoryException>() { //$NON-NLS-1$
			
			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				ConfigurationManagementService.this.doCopyToStream(sourceBaseline, targetConfiguration, itemHandle, configurationData);
			}
		});
	}
	
	// Copies one item's version from a baseline into a plain stream or a mutable change-set
	// configuration, then invalidates the cached copy of that item in the target.
	private void doCopyToStream(final IConfigurationHandle sourceBaselineHandle, 
			 final IConfigurationHandle targetConfigurationHandle, 
			 final IItemHandle itemHandle, 
			 final IConfigurationData configurationData) throws TeamRepositoryException {
			checkStateServerIsConfigurationAware();
			checkStateIsFineGrainedComponentsEnabled(false, "copyToStream is not yet implemented for fine grained components"); //$NON-NLS-1$
			
			Preconditions.checkArgument(sourceBaselineHandle != null, "sourceBaselineHandle must not be null");
			Preconditions.checkArgument(targetConfigurationHandle != null, "targetConfigurationHandle must not be null");
			Preconditions.checkArgument(itemHandle instanceof IConfigurationAwareItemHandle, "itemHandle must be an IConfigurationAwareItemHandle");
			
			final Configuration sourceBaseline = (Configuration)getFullState(sourceBaselineHandle);
			Preconditions.checkArgument(sourceBaseline.isBaselineOrAggregateBaseline(), "sourceBaselineHandle must refer to a baseline");
			
			final Configuration targetConfiguration = (Configuration)getFullState(targetConfigurationHandle);
			Preconditions.checkArgument(targetConfiguration.isStream() || targetConfiguration.isMutableChangeSet(), "targetConfigurationHandle must refer to a non-aggregate stream or a mutable change set configuration.");

			// The item is read with the source baseline active, so the state fetched is the one
			// that baseline holds.
			final IConfigurationAwareItem sourceItem = fetchItem((IConfigurationAwareItemHandle)itemHandle, sourceBaseline);
			// The contributor is taken before the transaction starts and is recorded on the copied
			// row.
			final IContributorHandle contributor = getAuthenticatedContributor();
			
			internalTransactionService.runInTransaction(false, new IRepositoryRunnable<Void>() {
				
				@Override
				public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					// Only change-set targets carry a change-set id in the new configuration data;
					// a stream target gets null.
					UUID targetChangeSetId = targetConfiguration.isChangeSet() ? targetConfiguration.getChangeSet().getItemId() : null;
					
					/*
					 * If the configurationData parameter is empty then compute the configuration data from source item, do not apply defaults
					 * otherwise construct configuration data from the source item and apply the supplied configuration data on top of it.
					 */
					IConfigurationData sourceItemConfigurationData = sourceItem.getConfigurationData() != null ? sourceItem.getConfigurationData() : ConfigurationDataFactory.EMPTYDATAINSTANCE;
					// Each flag comes from the caller's data only if set there, else from the
					// source item; e.g. caller sets ignored=true but not internal and the source
					// is internal → target is ignored and internal.
					boolean targetIgnored = (configurationData != null && configurationData.isSetIgnored()) ? configurationData.isIgnored() : sourceItemConfigurationData.isIgnored();
					boolean targetInternal =  (configurationData != null && configurationData.isSetInternal()) ? configurationData.isInternal() : sourceItemConfigurationData.isInternal();
					IConfigurationData targetConfigurationData = IConfigurationData.FACTORY.makeIgnoredInternal(targetChangeSetId, targetIgnored, targetInternal, targetConfiguration.getItemId());

					getVersionTable().copyRowFromBaselineToStreamOrChangeSet(
							((IRdbRepositoryDataMediator) txMediator).getTxConnection(),
							sourceItem, 
							sourceBaseline.getCreationTime(), 
							sourceBaseline.getParent().getItemId(), 
							targetConfiguration.getItemId(),
							contributor.getItemId(),
							sourceBaseline.getItemId(),
							targetConfigurationData);
					// Drops the cached state of this item for the target configuration so the next
					// read there sees the copied row.
					invalidateCachedItem(txMediator, targetConfiguration, sourceItem);
					return null;
				}
			});

	}
		
	
	@Override
	public void copyItemState(
			final IConfigurationHandle sourceConfigurationHandle, 
			final IConfigurationHandle targetConfigurationHandle, 
			final IConfigurationAwareItemHandle stateHandle) throws TeamRepositoryException {

		CounterHelper.run(counterService, COUNTER_GROUP, "copyItemState", new CounterHelper.Runnable<TeamRepositoryException>() { //$NON-NLS-1$
			
			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				Preconditions.checkArgument(stateHandle != null, "stateHandle must not be null");
				// Wraps the single handle in a one-entry unmodifiable map with null configuration
				// data, so the flags come from the source item.
				internalCopyItemStates(sourceConfigurationHandle, targetConfigurationHandle, ItemHandleMap.unmodifiableMap(stateHandle, null));
			}
		});
	}
	
	@Override
	public void copyItemStateWithConfigurationData(
			final IConfigurationHandle sourceConfigurationHandle, 
			final IConfigurationHandle targetConfigurationHandle, 
			final IConfigurationAwareItemHandle stateHandle, 
			final IConfigurationData configurationData) throws TeamRepositoryException {

		CounterHelper.run(counterService, COUNTER_GROUP, "copyItemStateWithConfigurationData", new CounterHelper.Runnable<TeamRepositoryException>() { //$NON-NLS-1$
			
			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				Preconditions.checkArgument(stateHandle != null, "stateHandle must not be null");
				// Same as copyItemState, but the one-entry map carries the caller's configuration
				// data for the handle.
				internalCopyItemStates(sourceConfigurationHandle, targetConfigurationHandle, ItemHandleMap.unmodifiableMap(stateHandle, configurationData));
			}
		});
	}
	
	@Override
	public void copyItemStates(
			final IConfigurationHandle sourceConfigurationHandle, 
			final IConfigurationHandle targetConfigurationHandle, 
			final Map<IConfigurationAwareItemHandle,IConfigurationData> stateHandles) throws TeamRepositoryException {

		CounterHelper.run(counterService, COUNTER_GROUP, "copyItemStates", new CounterHelper.Runnable<TeamRepositoryException>() { //$NON-NLS-1$
			
			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				internalCopyItemStates(sourceConfigurationHandle, targetConfigurationHandle, stateHandles);
			}
		});
	}

	// Copies the given item states from a stream, baseline or change-set configuration into a
	// stream or mutable change set, choosing the version-table copy by source kind, and makes each
	// copied state queryable.
	public void internalCopyItemStates(
			final IConfigurationHandle sourceConfigurationHandle, 
			final IConfigurationHandle targetConfigurationHandle, 
			final Map<? extends IConfigurationAwareItemHandle,IConfigurationData> stateHandles) throws TeamRepositoryException {
		checkStateServerIsConfigurationAware();
		checkStateIsFineGrainedComponentsEnabled(false, "copyItemState is not yet implemented for fine grained components"); //$NON-NLS-1$
		
		Preconditions.checkArgument(sourceConfigurationHandle != null, "sourceConfigurationHandle must not be null");
		Preconditions.checkArgument(targetConfigurationHandle != null, "targetConfigurationHandle must not be null");
		Preconditions.checkArgument(stateHandles != null, "stateHandles must not be null");
		
		final Configuration sourceConfiguration = (Configuration)fetchItem(sourceConfigurationHandle);
		Preconditions.checkArgument(sourceConfiguration.isStream() || sourceConfiguration.isBaseline() || sourceConfiguration.isChangeSet(),
				"sourceConfigurationHandle must refer to a stream or a mutable changeSet");
		
		final Configuration targetConfiguration = (Configuration)fetchItem(targetConfigurationHandle);
		// A change-set source may only be copied into a mutable change set; stream and baseline
		// sources may go to either a stream or a mutable change set.
		Preconditions.checkArgument(!sourceConfiguration.isChangeSet() || targetConfiguration.isMutableChangeSet(), "If source is a changeset configuration then the target has to be a mutable changeSet configuration");
		Preconditions.checkArgument(targetConfiguration.isStream() || targetConfiguration.isMutableChangeSet(), "targetConfigurationHandle must refer to a stream or a mutable change set configuration.");
		final IContributorHandle contributorHandle = getAuthenticatedContributor();
		
		internalTransactionService.runInTransaction(false, new IRepositoryRunnable<Void>() {
			
			@Override
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				final IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator)txMediator;
				final Connection connection = mediator.getTxConnection();
				final VersionTable versionTable = getVersionTable();
				// Checks against the source configuration that all the requested states belong to
				// it before anything is fetched or copied.
				versionTable.verifyStateHandlesInConfiguration(connection, stateHandles.keySet(), sourceConfiguration);
				// The returned list follows the iteration order of the map's keys, with null where
				// a state could not be read, so positions line up with the key set.
				List<IConfigurationAwareItem> sourceItems = fetchStatesForCopy(stateHandles.keySet(), sourceConfiguration);
				int stateHandlesPosition = 0;
				for(IConfigurationAwareItem sourceItem : sourceItems) {
					if(sourceItem == null) {
						// Reports the handle at the same position in the key set as the missing
						// item, found by advancing a fresh key iterator.
						throw new ItemNotFoundException(Iterators.get(stateHandles.keySet().iterator(), stateHandlesPosition));
					}
					stateHandlesPosition++;
					IConfigurationData configurationData = stateHandles.get(sourceItem);
					
					UUID targetChangeSetId = targetConfiguration.isChangeSet() ? targetConfiguration.getChangeSet().getItemId() : null;
					
					/*
					 * If the supplied configuration data object is not empty then compose the configuration data object from input config data
					 * and suitable values of the source item config data
					 * otherwise construct configuration data from the source item immediately, do not apply defaults
					 */
					IConfigurationData sourceItemConfigurationData = sourceItem.getConfigurationData() != null ? sourceItem.getConfigurationData() : ConfigurationDataFactory.EMPTYDATAINSTANCE;
					boolean targetIgnored = (configurationData != null && configurationData.isSetIgnored()) ? configurationData.isIgnored() : sourceItemConfigurationData.isIgnored();
					boolean targetInternal =  (configurationData != null && configurationData.isSetInternal()) ? configurationData.isInternal() : sourceItemConfigurationData.isInternal();
					IConfigurationData targetConfigurationData = IConfigurationData.FACTORY.makeIgnoredInternal(targetChangeSetId, targetIgnored, targetInternal, targetConfiguration.getItemId());
					boolean stateCopied;
					// A baseline source is read through its creation time and its parent stream's
					// id; a stream or change-set source is copied by its own configuration id.
					if (!sourceConfiguration.isStream()  && !sourceConfiguration.isChangeSet()) {
						stateCopied = versionTable.copyRowFromBaselineToStreamOrChangeSet(
								connection,
								sourceItem, 
								sourceConfiguration.getCreationTime(), 
								sourceConfiguration.getParent().getItemId(), 
								targetConfiguration.getItemId(),
								contributorHandle.getItemId(),
								sourceConfiguration.getItemId(),
								targetConfigurationData
								);
					}else {
						stateCopied = versionTable.copyRowFromStreamToStreamOrChangeSet(
								connection,
								sourceItem, 
								sourceConfiguration.getItemId(),
								targetConfiguration.getItemId(),
								contributorHandle.getItemId(),
								targetConfigurationData
							);
					}
					// Only when the version table reports a copy is the item's queryable data
					// ensured, through the mediator service for the item's EMF class.
					if(stateCopied) {
						final EClass eClass = ((EObject) sourceItem.getAdapter(EObject.class)).eClass();
						IMediatorService mediatorService = mediator.serviceFor(eClass);
						mediatorService.ensureQueryable(connection, sourceItem);
					}
					// The cache is invalidated for every item, whether or not the version table
					// copied a row for it.
					invalidateCachedItem(mediator, targetConfiguration, sourceItem);
				}
				return null;
			}

		});
	}
	
	// Fetches states in bulk with the given configuration active and returns them in the iteration
	// order of the handles, leaving null where a state was not returned.
	private List<IConfigurationAwareItem> fetchStatesForCopy(final Collection<? extends IConfigurationAwareItemHandle> stateHandles, final IConfiguration configuration) throws TeamRepositoryException {
		return runWithActiveConfiguration(new Callable<List<IConfigurationAwareItem>>() {

			@Override
			public List<IConfigurationAwareItem> call() throws Exception {
				Preconditions.checkArgument(stateHandles != null, "stateHandles must not be null");
				if(stateHandles.isEmpty()) {
					return Collections.<IConfigurationAwareItem>emptyList();
				} else {

					/*
					 *  Map of item class dbid to list of state handles,
					 *  separated into handles that are ConfigurationAwareAuditable instances and those that are not
					 */
					ListMultimap<Integer,ConfigurationAwareAuditableHandle> typesToAuditableHandles = MultimapBuilder.ListMultimapBuilder.hashKeys().linkedListValues().build();
					ListMultimap<Integer,ConfigurationAwareSimpleItemHandle> typesToSimpleItemHandles = MultimapBuilder.ListMultimapBuilder.hashKeys().linkedListValues().build();
					
					/* Map of state UUID to index in result array */
					Map<UUID,Integer> stateIdToIndex = new HashMap<UUID, Integer>();
					
					/* Group the handles by item type and remember each state's position */
					int index = 0;
					for(IConfigurationAwareItemHandle stateHandle : stateHandles) {
						Preconditions.checkArgument(stateHandle != null, "None of the stateHandles may be null");
						Preconditions.checkArgument(stateHandle.getItemId() != null, "Each of the stateHandles must have an itemId");
						Preconditions.checkArgument(stateHandle.hasStateId(), "Each of the stateHandles must have a stateId");
						int itemTypeDbid = ItemTypesToDBIDs.INSTANCE.getDBID(stateHandle.getItemType());
						if(stateHandle.isAuditable()) {
							typesToAuditableHandles.put(itemTypeDbid, (ConfigurationAwareAuditableHandle)stateHandle);
						} else {
							typesToSimpleItemHandles.put(itemTypeDbid, (ConfigurationAwareSimpleItemHandle)stateHandle);
						}
						// Each state id is mapped to its input position; if two handles share a
						// state id, only the later position is filled and the earlier one stays
						// null.
						stateIdToIndex.put(stateHandle.getStateId(), index);
						index++;
					}
					IConfigurationAwareItem[] fetchedItems = new IConfigurationAwareItem[stateHandles.size()];
					// E.g. handles [a (type T, auditable), b (type U, simple), c (type T,
					// auditable)] give one fetchStates call for [a, c] and one fetchItems call for
					// [b]; if c is not returned the result is [A, B, null].
					for(Collection<ConfigurationAwareAuditableHandle> auditableStateHandles : typesToAuditableHandles.asMap().values()) {
						List<ConfigurationAwareAuditable> items = fetchStates(auditableStateHandles);
						for(ConfigurationAwareAuditable item : items) {
							fetchedItems[stateIdToIndex.get(item.getStateId())] = item;
						}
					}
					for(Collection<ConfigurationAwareSimpleItemHandle> simpleItemStateHandles : typesToSimpleItemHandles.asMap().values()) {
						List<ConfigurationAwareSimpleItem> items = fetchItems(simpleItemStateHandles);
						for(ConfigurationAwareSimpleItem item : items) {
							fetchedItems[stateIdToIndex.get(item.getStateId())] = item;
						}
					}
					return Arrays.asList(fetchedItems);
				}
			}}, 
			configuration);
	}
	
	// Fetches the complete state of one item as seen with the given configuration active.
	private <T extends IConfigurationAwareItem> T fetchItem(final IConfigurationAwareItemHandle itemHandle, IConfiguration configuration) throws TeamRepositoryException {
		return runWithActiveConfiguration(new Callable<T>() {

			@SuppressWarnings("unchecked")
			@Override
			public T call() throws Exception {
				return (T)repositoryItemService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			}}, 
			configuration);
	}

	
	@Override
	public IComponent updateComponent(final IComponent componentWorkingCopy) throws TeamRepositoryException {
		// Saves a component working copy between the component participants' pre- and post-action
		// callbacks; a database uniqueness violation is reported as a non-unique component name.
		return CounterHelper.call(counterService, COUNTER_GROUP, "updateComponent", new CounterHelper.Callable<IComponent, TeamRepositoryException>() { //$NON-NLS-1$
			@Override
			public IComponent call(CounterHelper helper) throws TeamRepositoryException {
				if(componentWorkingCopy == null) {
					throw new IllegalArgumentException("componentWorkingCopy must not be null"); //$NON-NLS-1$
				}
				
				final LocalComponentParticipantCallbacks updateCallbacks = LocalComponentParticipantCallbacks.forComponentUpdate();
				// The pre-action callbacks run before the transaction starts; the post-action
				// callbacks run inside it, after the save, with the saved state.
				updateCallbacks.preActionCallbacks(componentWorkingCopy);
				
				final ITransactionRunnable<IComponent> transactionRunnable = new ITransactionRunnable<IComponent>() {
					@Override
					public IComponent run() throws TeamRepositoryException {
						IComponent updatedComponent = repositoryItemService.saveItem(componentWorkingCopy);
						updateCallbacks.postActionCallbacks(updatedComponent);
						return updatedComponent;
					}
				};
				
				try {
					ITransactionService transactionService = getService(ITransactionService.class);
					return transactionService.runInTransaction(false, transactionRunnable);
				} catch (InternalRepositoryException exception) {
					// Only an InternalRepositoryException caused by an SQLException that the
					// database provider classifies as an integrity constraint violation is turned
					// into the name error; any other is rethrown unchanged.
					if (exception.getCause() instanceof SQLException && cmpmService.getDbProvider().isIntegrityConstraintViolationException((SQLException)exception.getCause())) 
					{	
						// special case for trapping non-unique component names.
						throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR, MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX", componentWorkingCopy.getName())) //$NON-NLS-1$
						    .setExplanation(MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX$explanation")) //$NON-NLS-1$
						    .setUserAction(MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX$useraction")); //$NON-NLS-1$
					}
					
					throw exception;
				}
			}});
	}

	@Override
	public IComponent createComponent(String componentId, String title, String description, UUID projectAreaId) throws TeamRepositoryException {
		// Uses an empty mutable map of custom properties, so the create callbacks get no
		// application properties.
		return createComponentWithCustomProperties(componentId, title, description, projectAreaId, new HashMap<String, Object>());
	}

	@Override
	public IComponent createComponentWithCustomProperties(final String componentId, final String title, final String description, final UUID projectAreaId, final Map<String, Object> customAppProperties) throws TeamRepositoryException {
		// Builds a public component, runs the create callbacks around a transactional save, and
		// reports a database uniqueness violation as a non-unique name.
		return CounterHelper.call(counterService, COUNTER_GROUP, "createComponent", new CounterHelper.Callable<IComponent, TeamRepositoryException>() { //$NON-NLS-1$
			@Override
			public IComponent call(CounterHelper helper) throws TeamRepositoryException {
				if(title == null) {
					throw new TeamRepositoryException("title is null"); //$NON-NLS-1$
				}
				final IComponent component = (IComponent) IComponent.ITEM_TYPE.createItem();
				component.setContextId(IContext.PUBLIC);
				// componentId must not be null; each "{itemId}" in it is replaced by the new
				// item's UUID string, e.g. "comp-{itemId}" becomes "comp-" followed by that UUID.
				component.setId(componentId.replace("{itemId}", component.getItemId().getUuidValue())); //$NON-NLS-1$
				component.setName(title);
				if(description != null) {
					component.setDescription(description);
				}
				// The project area id is set only when one is given; a component without it counts
				// as not enabled and as not supporting multiple streams.
				if (projectAreaId != null) {
					((Component)component).setProjectAreaId(projectAreaId);
				}
				
				final LocalComponentParticipantCallbacks createCallbacks = LocalComponentParticipantCallbacks.forCreateComponent(customAppProperties);
				createCallbacks.preActionCallbacks(component);
				
				final ITransactionRunnable<IComponent> transactionRunnable = new ITransactionRunnable<IComponent>() {
					@Override
					public IComponent run() throws TeamRepositoryException {
						final IComponent createdComponent = repositoryItemService.saveItem(component);
						createCallbacks.postActionCallbacks(createdComponent);
						return createdComponent;
					}
				};
					
				try {
					return getTransactionService().runInTransaction(false, transactionRunnable);
				} catch (InternalRepositoryException exception) {
					if (exception.getCause() instanceof SQLException && cmpmService.getDbProvider().isIntegrityConstraintViolationException((SQLException)exception.getCause())) 
					{	
						// special case for trapping non-unique component names.
						throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR, MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX", title)) //$NON-NLS-1$
						    .setExplanation(MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX$explanation")) //$NON-NLS-1$
						    .setUserAction(MESSAGES.getClientString("ConfigurationManagementService.NonUniqueComponentNameX$useraction")); //$NON-NLS-1$
					}
					
					throw exception;
				}
			}});

	}
	
	@Override
	public IComponent archiveComponent(final IComponent component, final boolean force) throws TeamRepositoryException {
		// Archives a component and, in the same transaction, every configuration of it that is
		// still unarchived, recording those configurations in an ImplicitArchive item so
		// unarchiveComponent can restore exactly them.
		return CounterHelper.call(counterService, COUNTER_GROUP, "archiveComponent", new CounterHelper.Callable<IComponent, TeamRepositoryException>() { //$NON-NLS-1$
			@Override
			public IComponent call(CounterHelper helper) throws TeamRepositoryException {
				
				if (component == null)
					throw new IllegalArgumentException("component must not be null");
				
				if (component.isArchived())
					throw new TeamRepositoryException("component is already archived");
				
				// The force flag is passed only to the archive callbacks, which run before the
				// transaction starts.
				final LocalComponentParticipantCallbacks archiveAction = LocalComponentParticipantCallbacks.forComponentArchive(force);
				archiveAction.preActionCallbacks(component);

				ITransactionService transactionService = getService(ITransactionService.class);
					
				return transactionService.runInTransaction(false, new ITransactionRunnable<IComponent>() {
					@Override
					public IComponent run() throws TeamRepositoryException {
						final Component componentWorkingCopy = (Component)component.getWorkingCopy();
						componentWorkingCopy.setArchived(true);
						repositoryItemService.saveItemInTxn(componentWorkingCopy);
						
						// Archive the component's unarchived configurations and record them
						// in an ImplicitArchive item so that unarchiving the component can restore them.
						final IItemHandle[] unarchivedConfigurations = queryUnarchivedConfigurationsInComponent(componentWorkingCopy);
						
						// Archive the configurations.
						if (unarchivedConfigurations.length > 0) {
							IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repositoryItemService, unarchivedConfigurations, IRepositoryItemService.COMPLETE);
							while (iterator.hasNext()) {
								Configuration unarchivedConfiguration = (Configuration)iterator.next().getWorkingCopy();
								unarchivedConfiguration.setArchived(true);
								repositoryItemService.saveItemInTxn(unarchivedConfiguration);
							}
							
							// Update the ImplicitArchive
							final ImplicitArchive implicitArchive = (ImplicitArchive)IMPLICIT_ARCHIVE_ITEM_TYPE.createItem();
							implicitArchive.setContextId(IContext.PUBLIC);
							implicitArchive.setArchivedItem(componentWorkingCopy);
							Collections.addAll(implicitArchive.getImplicitlyArchivedItems(), unarchivedConfigurations);
							repositoryItemService.saveItemInTxn(implicitArchive);
						}					

						// Fetch the saved state of the component.
						final IComponent updatedComponent = fetchItem(componentWorkingCopy);
						archiveAction.postActionCallbacks(updatedComponent);
						
						return updatedComponent;
					}
				});
				
				
			}
		});
	}
	
	// Returns handles of the component's configurations whose archived flag is false, of any
	// configuration type.
	private IItemHandle[] queryUnarchivedConfigurationsInComponent(final IComponentHandle componentHandle) throws TeamRepositoryException {
		final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.component()._eq(query.newItemHandleArg())._and(model.archived()._isFalse()));
		final Object[] queryParameters = { componentHandle };
		
		final IItemQueryResult queryResult =  serverQueryService.queryItems(query, queryParameters);
		return queryResult.toHandleArray();
	}

	@Override
	public IComponent unarchiveComponent(final IComponent component) throws TeamRepositoryException {
		// Clears the component's archived flag and unarchives only the configurations its
		// ImplicitArchive recorded; configurations that were archived before the component stay
		// archived.
		return CounterHelper.call(counterService, COUNTER_GROUP, "unarchiveComponent", new CounterHelper.Callable<IComponent, TeamRepositoryException>() { //$NON-NLS-1$
			@Override
			public IComponent call(CounterHelper helper) throws TeamRepositoryException {
				if (component == null) {
					throw new IllegalArgumentException("component must not be null");
				}
				
				if (!component.isArchived()) {
					throw new TeamRepositoryException("component is already unarchived");
				}
				
				final LocalComponentParticipantCallbacks unarchiveCallbacks = LocalComponentParticipantCallbacks.forComponentUnarchive();
				unarchiveCallbacks.preActionCallbacks(component);

				ITransactionService transactionService = getService(ITransactionService.class);
				
				return transactionService.runInTransaction(false, new ITransactionRunnable<IComponent>() {
					@Override
					public IComponent run() throws TeamRepositoryException {
						final Component componentWorkingCopy = (Component)component.getWorkingCopy();
						componentWorkingCopy.setArchived(false);
						repositoryItemService.saveItemInTxn(componentWorkingCopy);
						
						// If an implicit archive exists, unarchive it's implicitlyArchivedItems and delete it.
						final ImplicitArchive implicitArchive = queryImplicitArchiveFor(componentWorkingCopy);
						
						// When no ImplicitArchive exists, only the component's own flag changes.
						if (implicitArchive != null) {
							final IItemHandle[] archivedConfigurationHandles = ItemUtil.cast(implicitArchive.getImplicitlyArchivedItems(), IItemHandle[].class);
							final IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(repositoryItemService, archivedConfigurationHandles, IRepositoryItemService.COMPLETE);
							
							// Items in the implicit archive may no longer exist or may already be unarchived;
							// only unarchive those that are still found and marked as archived.
							while (iterator.hasNext()) {
								Configuration archivedConfiguration = null;
								try {
									archivedConfiguration = (Configuration)iterator.next();
								} catch (ItemNotFoundException inf) {
									// We wouldn't know if it was marked archived or not
								}
								
								// A recorded configuration that is missing, or was already
								// unarchived by other means, is skipped instead of failing the
								// whole operation.
								if (archivedConfiguration != null && archivedConfiguration.isArchived()) {
									archivedConfiguration = (Configuration)archivedConfiguration.getWorkingCopy();
									archivedConfiguration.setArchived(false);
									repositoryItemService.saveItemInTxn(archivedConfiguration);
								}
							}
							
							// The ImplicitArchive is deleted so a later archive of the component
							// can record a fresh set.
							repositoryItemService.deleteItemInTxn(implicitArchive);
						}
						
						final IComponent updatedComponent = fetchItem(componentWorkingCopy);
						unarchiveCallbacks.postActionCallbacks(updatedComponent);
						return updatedComponent;
					}
				});
			}
		});
	}
	
	// Returns the ImplicitArchive for the item, or null; when more than one matches, a warning is
	// logged and the first returned is used.
	private ImplicitArchive queryImplicitArchiveFor(final IItemHandle archivedItemHandle) throws TeamRepositoryException {
		final BaseImplicitArchiveQueryModel.ImplicitArchiveQueryModel model = BaseImplicitArchiveQueryModel.ImplicitArchiveQueryModel.ROOT;
		final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.archivedItem()._eq(query.newItemHandleArg()));
		final IItemHandle[] queryParams = { archivedItemHandle };
		
		ImplicitArchive result = null;

		try (final IItemQueryResult queryResult = serverQueryService.queryItems(query, queryParams)) {
			if (queryResult.hasNext()) {
				final IItemHandle implicitArchiveHandle = queryResult.nextHandle();
				
				if (queryResult.hasNext()) {
					warn("Found multiple implicit archive handles for archived item handle: %s", archivedItemHandle);
				}
				
				result = (ImplicitArchive)fetchItem(implicitArchiveHandle);
			}
		}
		return result;
	}

	@Override
	public IConfigurationHandle[] getImplicitlyArchivedConfigurations(final IComponentHandle componentHandle) throws TeamRepositoryException {
		return CounterHelper.call(counterService, COUNTER_GROUP, "getImplicitlyArchivedConfigurations", new CounterHelper.Callable<IConfigurationHandle[], TeamRepositoryException>() { //$NON-NLS-1$
			@Override
			public IConfigurationHandle[] call(CounterHelper helper) throws TeamRepositoryException {
				if (componentHandle == null) {
					throw new IllegalArgumentException("componentHandle must not be null");
				}
				
				final ImplicitArchive implicitArchive = queryImplicitArchiveFor(componentHandle);
				
				// An empty array, not null, is returned when the component has no ImplicitArchive.
				final IConfigurationHandle[] configurationHandles = implicitArchive == null
					? new IConfigurationHandle[0]
					: ItemUtil.cast(implicitArchive.getImplicitlyArchivedItems(), IConfigurationHandle[].class);
					
				return configurationHandles;
			}
		});
	}

	@Override
	public IComponent redactComponent(final IComponent component) throws TeamRepositoryException {
		// Replaces the component's name with its item id string and clears its description, saves
		// that, then passes the saved state to deleteHistory and returns its result.
		return CounterHelper.call(counterService, COUNTER_GROUP, "redactComponent", new CounterHelper.Callable<IComponent, TeamRepositoryException>() { //$NON-NLS-1$
			@SuppressWarnings("unchecked")
			@Override
			public IComponent call(CounterHelper helper) throws TeamRepositoryException {
				ITransactionService transactionService = getService(ITransactionService.class);
				
				return transactionService.runInTransaction(false, new ITransactionRunnable<IComponent>() {

					@Override
					public IComponent run() throws TeamRepositoryException {
						// The caller may pass either a working copy or a stored state; a working
						// copy is made only in the second case.
						Component componentWorkingCopy = (Component)component;
						if(!componentWorkingCopy.isWorkingCopy()) {
							componentWorkingCopy = (Component)componentWorkingCopy.getWorkingCopy();
						}
						componentWorkingCopy.setName(component.getItemId().toString());
						componentWorkingCopy.setDescription(null);
						IRepositoryItemService repoItemService = repositoryItemService;
						IComponent redactedComponent = repoItemService.saveItem(componentWorkingCopy);
						return (IComponent)repoItemService.deleteHistory(redactedComponent);
					}
				});

			}});
	}
	
	@Override
	public int getTotalVersionsInConfiguration(final IConfigurationHandle configurationHandle) throws TeamRepositoryException {
		// Counts the version rows of the configuration through the version table in a read-only
		// transaction.
		return CounterHelper.call(counterService, COUNTER_GROUP, "getTotalVersionsInConfiguration", new CounterHelper.Callable<Integer, TeamRepositoryException>() { //$NON-NLS-1$

			@Override
			public Integer call(CounterHelper helper) throws TeamRepositoryException {
				final IConfiguration configuration = (IConfiguration) getFullState(configurationHandle);
				
				return internalTransactionService.runInTransaction(true, new IRepositoryRunnable<Integer>() {

					@Override
					public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						return getVersionTable().getTotalVersionsInConfiguration(
								((IRdbRepositoryDataMediator) txMediator).getTxConnection(),
								configuration);
					}
				});
			}

		});

	}
	
	// Uses a private key object, so configuration timestamps come from their own sequence in the
	// provider, separate from every other key.
	public static Timestamp getNextTimestamp() { 
		return UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(CONFIGURATION_TIMESTAMP_KEY); 
	}
	
	// Compared only by identity; no other code can pass the same key to the timestamp provider.
	private static final Object CONFIGURATION_TIMESTAMP_KEY = new Object();
	//
	// IConfigurationManagementService methods
	//

	@Override
	public void enableConfigurationManagementForProjectId(IItemHandle projectAreaHandle) throws TeamRepositoryException {
		// Delegates to enableConfigurationManagementForProjectArea, which sets the full opt-in
		// state.
		enableConfigurationManagementForProjectArea(projectAreaHandle);
	}

	@Override
	public void enableConfigurationManagementForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException {
		// Enabling always means moving to OPT_IN_FULL_LITERAL; other states are set through
		// setPLEEnablementStateForProjectArea.
		setPLEEnablementStateForProjectArea(projectAreaHandle, PLEEnablementState.OPT_IN_FULL_LITERAL);
	}

	@Override
	public void setPLEEnablementStateForProjectArea(final IItemHandle projectAreaHandle, final PLEEnablementState state) throws TeamRepositoryException {
		// Stores a project area's new enablement state, updates the enablement cache, and marks
		// every configuration linked to that project area as enabled in the cache.
		CounterHelper.run(counterService, COUNTER_GROUP, "setPLEEnablementStateForProjectArea", new CounterHelper.Runnable<TeamRepositoryException>() {

			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				if (projectAreaHandle == null) {
					throw new IllegalArgumentException("projectAreaHandle must not be null");
				}
				if (state == null) {
					throw new IllegalArgumentException("state must not be null");
				}
				
				PLEEnablementState existingState = getPLEEnablementStateForProjectArea(projectAreaHandle);
				// Setting the state it already has returns without saving or touching the cache.
				if (existingState.equals(state)) {
					return;
				}
				
				// Allowed transitions are decided by PLEEnablementStateUtils; an invalid one
				// throws before anything is saved.
				if (!PLEEnablementStateUtils.isValidNextState(existingState, state)) {
					throw new IllegalStateException("Invalid configuration management state transition");
				}

				UUID projectAreaId = projectAreaHandle.getItemId();

				// An already-enabled project area must already have a PLEEnabledProjectAreaId
				// item, which is updated in place; a missing one is treated as an error.
				if (PLEEnablementStateUtils.isConfigurationManagementEnabled(existingState)) {
					// state is already was enabled, we must be moving to a different enablement state (which must be legal)

					// We already created a PleEnabledProjectArea object when enablement state was changed to opt in, 
					// so we simply need to retrieve it and update it with the new enablement state
					PLEEnabledProjectAreaId pleEnabledProjectAreaId = queryPLEEnabledProjectAreaIdForProjectArea(projectAreaId);
				
					if (pleEnabledProjectAreaId == null) {
						throw new IllegalStateException("Missing PLEEnabledProjectAreaId for project " + projectAreaHandle);
					}
				
					pleEnabledProjectAreaId = (PLEEnabledProjectAreaId) pleEnabledProjectAreaId.getWorkingCopy();
					pleEnabledProjectAreaId.setEnablementState(state);
					repositoryItemService.saveItem(pleEnabledProjectAreaId);
				} else {
					// Add a config aware item for tracking the projectArea that has had ownership of configuration items assigned to it
					IItemType type = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getPLEEnabledProjectAreaId().getName(), "com.ibm.team.vvc"); //$NON-NLS-1$
					PLEEnabledProjectAreaId newItem = (PLEEnabledProjectAreaId) type.createItem();
					newItem.setProjectAreaId(projectAreaId);
					newItem.setEnablementState(state);
					newItem.setContextId(IContext.PUBLIC);
					// A constraint violation on save is accepted, since it means a record for this
					// project area already exists; any other failure is rethrown.
					try {
						repositoryItemService.saveItem(newItem);
					} catch (TeamRepositoryException e) {
						// Apparently this transaction has already enabled project for configurations.
						// This is acceptable so long as it's been enabled to ANY project area.
						// Otherwise, it's an error.  Have to walk the exception chain for this.
						if (!isConstraintViolation(e))
							throw e;
					}
					
				}
				
				// When currentTransactionType() is not 1, cache changes are made in their
				// transaction-scoped form and a post-outermost-transaction task, queued in the
				// finally block, settles them.
				boolean inTransaction = internalTransactionService.currentTransactionType() != 1;
				
				try {
					if (inTransaction)
						getPLEEnablementCache().addOptedInProjectAreaInTxn(projectAreaId, state);
					else
						getPLEEnablementCache().addOptedInProjectArea(projectAreaId, state);
					
					// Upon enabling this project for configuration management, we need to
					// see if there are any existing configurations for this project that
					// have been linked to the project.
					final BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

					final IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
					// Matches configurations through their component's projectAreaId, so every
					// configuration of every linked component is enabled in the cache.
					query.filter(queryModel.component().projectAreaId()._eq(query.newUUIDArg()));

					try (final IItemQueryResult result = serverQueryService.queryItems(query, projectAreaId)) {
						while (result.hasNext()) {
							final ConfigurationHandle confHandle = (ConfigurationHandle) result.nextHandle();
							if (inTransaction) {
								getPLEEnablementCache().enableConfigurationInTxn(confHandle);
							}
							else {
								getPLEEnablementCache().enableConfiguration(confHandle);
							}
						}
					}
						
				}
				finally {
					// Queued even if the query fails, so the cache's pending changes are settled
					// once the outermost transaction ends.
					if (inTransaction)
						addPostOutermostTask();
				}
			}
		});
	}
	
	// Returns the stored enablement record for the project area, or null; only the first match is
	// read.
	private PLEEnabledProjectAreaId queryPLEEnabledProjectAreaIdForProjectArea(UUID projectAreaId) throws TeamRepositoryException {
		final BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel queryModel = BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel.ROOT;
		final IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		query.filter(queryModel.projectAreaId()._eq(projectAreaId));
		
		try (final IItemQueryResult queryResult = serverQueryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS)) {
			if (queryResult.hasNext()) {
				return (PLEEnabledProjectAreaId) fetchItem(queryResult.nextHandle());
			}
			return null;
		}
	}

	// Walks the cause chain only, not the exception itself; an SQLState in class "23", the SQL
	// standard integrity constraint violation class, e.g. "23505", gives true.
	private boolean isConstraintViolation(TeamRepositoryException e) {
		Throwable cause = e.getCause();
		
		while (cause != null) {
			if (cause instanceof SQLException) {
				// if SQLState starts with 23, then this is a constraint violation
				// otherwise we got a new type of SQLException and we need to know about it.
				String sqlState = ((SQLException)cause).getSQLState();
				if (sqlState != null && sqlState.startsWith("23"))
					return true;
			}
			cause = cause.getCause();
		}
		
		return false;
	}
	
	// Registers a callback on the outermost transaction: failure discards the cache's
	// transaction-scoped changes and success applies them.
	private void addPostOutermostTask() {
		internalTransactionService.queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {

			@Override
			public void transactionFailed() {
				getPLEEnablementCache().currentTransactionFailed();
			}

			@Override
			public void transactionSucceeded(boolean wasReadOnly) {
				getPLEEnablementCache().currentTransactionSucceeded();
			}
			
		});
	}
	
	//
	// IInternalConfigurationManagementService methods
	//

	@Override
	public boolean isConfigurationManagementEnabledForProjectId(IItemHandle projectAreaHandle) throws TeamRepositoryException {
		return isConfigurationManagementEnabledForProjectArea(projectAreaHandle);
	}

	
	@Override
	public boolean isConfigurationManagementEnabledForProjectArea(IItemHandle projectAreaHandle) throws TeamRepositoryException {
		PLEEnablementState pleEnablementState = getPLEEnablementStateForProjectArea(projectAreaHandle);
		// A null enablement state is read as disabled.
		return pleEnablementState == null ? false : PLEEnablementStateUtils.isConfigurationManagementEnabled(pleEnablementState);
	}

	@Override
	public PLEEnablementState getPLEEnablementStateForProjectArea(final IItemHandle projectAreaHandle) throws TeamRepositoryException {
		return CounterHelper.call(counterService, COUNTER_GROUP, "getPLEEnablementStateForProjectArea", new CounterHelper.Callable<PLEEnablementState, TeamRepositoryException>() { //$NON-NLS-1$
			@Override
			public PLEEnablementState call(CounterHelper helper) throws TeamRepositoryException {
				if (projectAreaHandle == null) {
					throw new IllegalArgumentException("projectAreaHandle must not be null");
				}
				
				return getPLEEnablementStateForProjectAreaItemId(projectAreaHandle.getItemId());
			}
		});
	}

	@Override
	public boolean[] isInConfigurations(final IItemHandle[] stateHandles, final IConfigurationHandle[] configurationHandles) throws TeamRepositoryException {
					// Returns one flag per input state handle, true when that state is present in
					// at least one of the configurations; null handles and empty inputs give
					// false.
					return CounterHelper.call(counterService, COUNTER_GROUP, "isInConfigurations", new CounterHelper.Callable<boolean[], TeamRepositoryException>() { //$NON-NLS-1$
						@Override
						public boolean[] call(CounterHelper helper) throws TeamRepositoryException {
			checkStateServerIsConfigurationAware();
			Preconditions.checkArgument(stateHandles != null, "stateHandles must not be null");
			Preconditions.checkArgument(configurationHandles != null, "configurationHandles must not be null");
			
			helper.setValue("stateHandles", stateHandles.length);
			helper.setValue("configurationHandles", configurationHandles.length);

			if (stateHandles.length == 0 || configurationHandles.length == 0) {
				return new boolean[stateHandles.length];
			}
			// Maps each state id to every input index that holds it, so duplicated handles all get
			// the same answer.
			ListMultimap<UUID,Integer> stateIds = LinkedListMultimap.create(stateHandles.length);
			for(int i = 0;i < stateHandles.length;i++) {
				IItemHandle stateHandle = stateHandles[i];
				if(stateHandle != null) {
					UUID stateId = stateHandle.getStateId();
					Preconditions.checkArgument(stateId != null, "Each of the stateHandles must have a stateId");
					stateIds.put(stateId, i);
				}
			}
			if(stateIds.isEmpty()) {
				return new boolean[stateHandles.length];
			}
			// Configuration ids are put in a set, so duplicate configuration handles are queried
			// once.
			final Set<UUID> configIds = new HashSet<UUID>(configurationHandles.length);
			for (IConfigurationHandle configurationHandle : configurationHandles) {
				Preconditions.checkArgument(configurationHandle != null, "All of the configurationHandles must be non-null");
				configIds.add(configurationHandle.getItemId());
			}

			final ListMultimap<UUID,Integer> finalStateIds = stateIds;
			return internalTransactionService.runInTransaction(true, new IRepositoryRunnable<boolean[]>() {

				@Override
				public boolean[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					boolean[] result = new boolean[stateHandles.length];
					Set<UUID> foundStateIds = new HashSet<UUID>();
					// For each batch of up to 1000 configuration ids, all remaining state ids are
					// queried in batches of up to 1000, and every index of each found state is set
					// to true.
					Iterator<Collection<UUID>> configIdsBatchIterator = CollectionUtils.partitionIterator(configIds, BATCH_SIZE);
					while(!finalStateIds.isEmpty() && configIdsBatchIterator.hasNext()) {
						Collection<UUID> configIdsBatch = configIdsBatchIterator.next();	
						foundStateIds.clear();
						for(final Iterator<Collection<UUID>>stateIdsBatchIterator = CollectionUtils.partitionIterator(finalStateIds.keySet(), BATCH_SIZE);stateIdsBatchIterator.hasNext();) {
							foundStateIds.addAll(getVersionTable().getStatesInConfigurations(
									((IRdbRepositoryDataMediator) txMediator).getTxConnection(),
									stateIdsBatchIterator.next(),
									configIdsBatch));
						}
						for(UUID foundStateId : foundStateIds) {
							for(int index : finalStateIds.get(foundStateId)) {
								result[index] = true;
							}
						}
						// States already found are removed before the next configuration batch,
						// and the loop stops early once none are left; e.g. with 2500
						// configurations, the third batch of 500 is queried only for states still
						// unfound.
						if(configIdsBatchIterator.hasNext()) {
							// remove "found" stateIds for the next pass
							finalStateIds.keySet().removeAll(foundStateIds);
						}
					}
					return result;
				}
			});
		}});
	}

	@Override
	public boolean[] isPrimordialStateInConfigurations(final IItemHandle[] itemHandles, final IConfigurationHandle[] configurationHandles)
			throws TeamRepositoryException {
		// For each item, looks up its original state in the version table and answers whether that
		// state is in the configurations, reusing isInConfigurations.
		return CounterHelper.call(counterService, COUNTER_GROUP, "isPrimordialStateInConfigurations", new CounterHelper.Callable<boolean[], TeamRepositoryException>() { //$NON-NLS-1$

			@Override
			public boolean[] call(CounterHelper helper) throws TeamRepositoryException {
				checkStateServerIsConfigurationAware();

				if (itemHandles == null) {
					throw new IllegalArgumentException("handles must not be null");
				}
				if (configurationHandles == null) {
					throw new IllegalArgumentException("configurations must not be null");
				}
				helper.setValue("itemHandles", itemHandles.length);
				helper.setValue("configurationHandles", configurationHandles.length);

				return internalTransactionService.runInTransaction(true, new IRepositoryRunnable<boolean[]>() {

					@Override
					public boolean[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						IItemHandle[] primordialStates = new IItemHandle[itemHandles.length];
						
						for (int i = 0; i < itemHandles.length; i++) {
							
							IItemHandle handle = itemHandles[i];
							// Null entries stay null in the primordial array, which
							// isInConfigurations reports as false.
							if (handle != null) {
								if (!(handle instanceof IConfigurationAwareItemHandle)) {
									throw new IllegalArgumentException("Item handles must be instances of IConfigurationAwareItemHandle.  " + handle);
								}
					
								primordialStates[i] = getVersionTable().getOriginalState(((IRdbRepositoryDataMediator) txMediator).getTxConnection(), (IConfigurationAwareItemHandle) handle);
							}
						}
						
						return isInConfigurations(primordialStates, configurationHandles);
					}
				});

			}
		});
	}

	@Override
	public List<IItemHandle> getUnreferencedHandlesByModifiedSince(final long sinceTimestamp, final long untilTimestamp)
		throws TeamRepositoryException {
		// Collects, across all concrete config-aware item types, handles of versions the version
		// table reports as unreferenced between two millisecond timestamps.
		return CounterHelper.call(counterService, COUNTER_GROUP, "getUnreferencedHandlesByModifiedSince", new CounterHelper.Callable<List<IItemHandle>,TeamRepositoryException>() { //$NON-NLS-1$

			@Override
			public List<IItemHandle> call(CounterHelper helper) 	throws TeamRepositoryException {
				checkStateServerIsConfigurationAware();
				// Both bounds are milliseconds since the epoch, must not be negative, and since
				// must not be after until; equal bounds are allowed.
				if(sinceTimestamp < 0 || untilTimestamp < 0) {
					throw new IllegalArgumentException("timestamps must be positive");
				}
				if(sinceTimestamp > untilTimestamp) {
					throw new IllegalArgumentException("sinceTimestamp must come before untilTimestamp");
				}
				return internalTransactionService.<List<IItemHandle>>runInTransaction(true, new IRepositoryRunnable<List<IItemHandle>>() {

					@Override
					public List<IItemHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {

						List<IItemHandle> unreferencedHandles = new LinkedList<IItemHandle>();
						List<ItemTableMap> tableMaps = getAllTableMapsWithVersionTables();
						for(ItemTableMap tableMap : tableMaps) {
							EClass itemClass = tableMap.getItemClass();
							// Abstract table maps are skipped here; their concrete subclasses
							// appear as separate table maps with their own database id.
							if(itemClass.isAbstract()) {
								continue;
							}

							int dbid = ItemTypesToDBIDs.INSTANCE.getDBID(itemClass);
							Table queryableTable = tableMap.getTable();
							List<IItemHandle> tableHandles = getVersionTable().getUnreferencedVersions(
									((IRdbRepositoryDataMediator) txMediator).getTxConnection(),
									queryableTable,
									dbid,
									new Timestamp(sinceTimestamp),
									new Timestamp(untilTimestamp),
									itemClass);
							unreferencedHandles.addAll(tableHandles);
						}
						return unreferencedHandles;
					}
				});
			}
		});
	}
	
	//
	// IInternalConfigurationManagementService methods
	//

	@Override
	public void initializePLEEnablementCache() {
		// Fills the enablement cache from the database: configurations whose project area has no
		// enablement record are added as disabled, and every enablement record is added with its
		// stored state.
		CounterHelper.run(counterService, COUNTER_GROUP, "initializePLEEnablementCache", new CounterHelper.Runnable<RuntimeException>() { //$NON-NLS-1$
			@Override
			public void run(CounterHelper helper) {
				// If we're in a migration, it's difficult to distinguish between exceptions that indicate the enablement
				// cache is not initializable and simply an exception that occurs because migration has not started.
				// Check the system property too.
				try { 
					final BaseConfigurationQueryModel.ConfigurationQueryModel configModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
					final BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel optInModel = BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel.ROOT;
					final IItemQuery configQuery = IItemQuery.FACTORY.newInstance(configModel);
					// Selects configurations for which no PLEEnabledProjectAreaId record has the
					// same project area id as the configuration's component.
					configQuery.filter(configModel._exists(optInModel, configModel.component().projectAreaId(), optInModel.projectAreaId(), null)._not());
				
					try (final IItemQueryResult configResult = serverQueryService.queryItems(configQuery, IServerQueryService.EMPTY_PARAMETERS)) {
					    while(configResult.hasNext()) {
					    	final IConfigurationHandle handle = (IConfigurationHandle)configResult.nextHandle();
					    	getPLEEnablementCache().addDisabledConfiguration(handle);
					    }
					}
					
					final IDataQuery projectAreaIdQuery = IDataQuery.FACTORY.newInstance(optInModel);
					projectAreaIdQuery.select(optInModel.projectAreaId());
					projectAreaIdQuery.select(optInModel.enablementState());
					
					try (final IDataQueryResult projectAreaIdResult = serverQueryService.queryData(projectAreaIdQuery, IServerQueryService.EMPTY_PARAMETERS)) {
						while (projectAreaIdResult.hasNext()) {
							IDataRow row = projectAreaIdResult.nextDataRow();
							UUID projectAreaId = row.getUUID(0);
							// The state is stored as an int and turned back into the enum with
							// PLEEnablementState.get.
							PLEEnablementState enablementState = PLEEnablementState.get(row.getInt(1));
							getPLEEnablementCache().addOptedInProjectArea(projectAreaId, enablementState);
						}
					}
				} catch (TeamRepositoryException e) {
					// During a migration the failure is ignored and the cache stays as filled so
					// far; otherwise it is rethrown unchecked.
					if (!isMigrationInProgress())
						throw new RuntimeException(e);
				}
			}
		});
	}

	// Query taking one handle argument: unarchived configurations of type 0 or 1 whose parent is
	// that handle; callers set their own result limit.
	private IItemQuery queryConfigurationUnarchivedChildren() {
		final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

		final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.parent()._eq(query.newItemHandleArg())
			         ._and(
			        		 model.type()._eq(0)
			        		 ._or(model.type()._eq(1)))
					 ._and(model.archived()._isFalse()));

		return query;
	}

	// Query taking one handle argument: unarchived configurations whose dependents list contains
	// that handle, limited to one row.
	private IItemQuery queryConfigurationHasUnarchivedDependents() {
		final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

		final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.dependents()._contains(query.newItemHandleArg())
						 ._and(model.archived()._isFalse()));
		query.setResultLimit(1);

		return query;	
	}

	// Query taking one handle argument: the configuration with that handle, if any configuration
	// in its own dependents list is archived; limited to one row.
	private IItemQuery queryConfigurationHasArchivedDependencies() {
		final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

		final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model._eq(query.newItemHandleArg())
						 ._and(model.dependents().archived()._isTrue()));
		query.setResultLimit(1);

		return query;	
	}

	// Query taking one handle argument: change sets with state 0 whose parentStream is that
	// handle, limited to one row.
	private IItemQuery queryConfigurationHasOpenChangeSets() {
		final BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

		final IItemQuery query = IItemQuery.FACTORY.newInstance(changeSetModel);
		query.filter(changeSetModel.parentStream()._eq(query.newItemHandleArg())
							 ._and(changeSetModel.state()._eq(0)));
		query.setResultLimit(1);

		return query;
	}

	// Looked up on every call, not cached in a field like the internal transaction service.
	private ITransactionService getTransactionService() {
		return getService(ITransactionService.class);
	}
	
    
	@Override
	public Collection<? extends UUID> getConfigsWithMultipleVersionsWithSameTimestamp() throws TeamRepositoryException {
		// Read-only check that returns ids of configurations the version table reports as holding
		// several versions with the same timestamp.
		return internalTransactionService.<Collection<? extends UUID>>runInTransaction(true, new IRepositoryRunnable<Collection<? extends UUID>>(){
			@Override
			public Collection<? extends UUID> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return getVersionTable().getConfigsWithMultipleVersionsWithSameTimestamp(((IRdbRepositoryDataMediator) txMediator).getTxConnection());
			}
		});
	}

	@Override
	public Collection<? extends UUID> getConfigsWithMultipleVersionsOfAnItemAsCurrent() throws TeamRepositoryException {
		// Read-only check that returns ids of configurations the version table reports as holding
		// more than one current version of an item.
		return internalTransactionService.<Collection<? extends UUID>>runInTransaction(true, new IRepositoryRunnable<Collection<? extends UUID>>(){
			@Override
			public Collection<? extends UUID> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return getVersionTable().getConfigsWithMultipleVersionsAsCurrent(((IRdbRepositoryDataMediator) txMediator).getTxConnection());
			}
		});
	}
	
	
	// Removes child-table collection rows that are no longer referenced, table by table, within a
	// time budget of maxFixedDuration seconds, and stops early once that budget is spent.
	public void cleanupUnreferencedCollections(final long maxFixedDuration) throws TeamRepositoryException {
		internalTransactionService.runInTransaction(false, new IRepositoryRunnable<Object>(){
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				try {
					long start = System.currentTimeMillis();
					// The budget is converted from seconds to milliseconds, e.g. 30 gives 30000.
					long timeRemaining = maxFixedDuration * 1000L;
					RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
					List<ItemTableMap> tableMaps = getAllTableMapsWithVersionTables();
					for (ItemTableMap tableMap : tableMaps) {
						List<ChildTableMap> childTableMaps = new ArrayList<ChildTableMap>();
						EClass eclass = tableMap.getItemClass();
						int index =0;
						// For an abstract class, the child tables of all subclasses are gathered
						// first and each is cleaned using the table's second column map.
						if (eclass.isAbstract()) {
							List<SubclassContributionMap> subclassContributions = tableMap.getSubclassContributions();
							for (SubclassContributionMap subclassContribution : subclassContributions) {
								EClass itemClass = subclassContribution.getSubClass();
								tableMap.collectSubclassChildTables(childTableMaps, itemClass);
							}
							for (ChildTableMap childmap : childTableMaps) {
								// Without a second column map there is no source column to match
								// rows against, so the child table is skipped.
								if(tableMap.getColumnMaps().size() < 2) { // columns maps does not contain source column. 
									//We cannot clean up orphaned data if we don't know we have the correct source table.
									//This only applies to the SubclassContributionMaps, though,
									//Not the table (no sub!)
									continue;
								}
								debug("Deleting child table records for table : " + tableMap.getQualifiedName());
								ColumnMap columnMap = tableMap.getColumnMaps().get(1);
								String columnName = columnMap.getColumn().getName();
								mediator.cleanupUnusedCollectionReferences(tableMap, childmap.getTable(), columnName, timeRemaining);
								timeRemaining = timeRemaining - (System.currentTimeMillis() - start);
								// Returning early leaves the remaining tables for a later run; the
								// work already done stays in the transaction.
								if (timeRemaining < 0) {
									debug("Exceeded time limit of %d while deleting dangling references from table %s", maxFixedDuration, childmap.getQualifiedName());
									return null;
								}
							}
						} else {
							// Concrete classes that do not allow state extensions are skipped.
							if (!ItemUtil.allowsStateExtensions(tableMap.getItemClass())) { 
								continue;
							}
							tableMap.collectAllChildTables(childTableMaps);

							for (ChildTableMap childmap : childTableMaps) {
								debug("Deleting child table records for table : " + tableMap.getQualifiedName());
								// The i-th child table is paired with the i-th column map of the
								// item's table, starting from the first.
								ColumnMap columnMap = tableMap.getColumnMaps().get(index++);
								String columnName = columnMap.getColumn().getName();
								mediator.cleanupUnusedCollectionReferences(tableMap, childmap.getTable(), columnName, timeRemaining);
								timeRemaining = timeRemaining - (System.currentTimeMillis() - start);
								if (timeRemaining < 0) {
									debug("Exceeded time limit of %d while deleting dangling references from table %s", maxFixedDuration, childmap.getQualifiedName());
									return null;
								}
							}
						}
					}
				} catch (TeamRepositoryException e) {
					debug("Exception occured while cleaning up records that are not referenced : " + e.getMessage());
					// A failure is logged at debug level and rethrown wrapped as an internal
					// exception.
					throw TeamRepositoryExceptionHelper.wrapInternalException(e);
				}

				return null;
			}
		});
	}

	@Override
	public IConfiguration getConfiguration(String uri)
			throws TeamRepositoryException {
		// Looks up the configuration for a URI through the URI cache set up in activate().
		return uriToConfigurationCache.get(uri);
	}

	@Override
	public List<IConfigurationHandle> getConfigurationHandles(List<String> uris)
			throws TeamRepositoryException {
		// Resolves each URI to a configuration handle through the URI cache.
		return uriToConfigurationCache.getHandles(uris);
	}
	
	@Override
	public long getNumOfActiveVersionMappings(IConfigurationHandle configuration)
			throws TeamRepositoryException {
		// Active version mappings are counted by getTotalVersionsInConfiguration.
		return getTotalVersionsInConfiguration(configuration);
	}
	
	@Override
	public long getNumOfTotalVersionMappings(IConfigurationHandle configuration)
			throws TeamRepositoryException {
		// Total mappings include inactive versions, counted by
		// getActiveAndInactiveVersionsInConfiguration.
		return getActiveAndInactiveVersionsInConfiguration(configuration);
	}

	@Override
	public long getTotalVersionMappings() throws TeamRepositoryException {
		return getTotalVersionsInRepository();
	}
	

	@Override
	public int getActiveAndInactiveVersionsInConfiguration(
			final IConfigurationHandle configurationHandle) throws TeamRepositoryException {
		// Counts both active and inactive version rows for the configuration in a read-only
		// transaction.
		return CounterHelper.call(counterService, COUNTER_GROUP, "getTotalVersionsInRepository", new CounterHelper.Callable<Integer, TeamRepositoryException>() { //$NON-NLS-1$

			@Override
			public Integer call(CounterHelper helper) throws TeamRepositoryException {
				final IConfiguration configuration = (IConfiguration) getFullState(configurationHandle);
				return internalTransactionService.runInTransaction(true, new IRepositoryRunnable<Integer>() {

					@Override
					public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						return getVersionTable().getActiveAndInactiveVersionsInConfiguration(
								((IRdbRepositoryDataMediator) txMediator).getTxConnection(), configuration);
					}
				});
			}

		});
	}


	@Override
	public int getTotalVersionsInRepository() throws TeamRepositoryException {
		// Counts every version row in the repository through the version table in a read-only
		// transaction.
		return CounterHelper.call(counterService, COUNTER_GROUP, "getTotalVersionsInRepository", new CounterHelper.Callable<Integer, TeamRepositoryException>() { //$NON-NLS-1$

			@Override
			public Integer call(CounterHelper helper) throws TeamRepositoryException {
				return internalTransactionService.runInTransaction(true, new IRepositoryRunnable<Integer>() {

					@Override
					public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						return getVersionTable().getTotalVersionsInRepository(((IRdbRepositoryDataMediator) txMediator).getTxConnection());
					}
				});
			}

		});
	}


	@Override
	public boolean checkQueryableTablesForDataIssues() throws TeamRepositoryException {
		// Each of these repair methods builds a new RepairQueryableTables with freshly looked-up
		// services and delegates to it.
		return getRepairQueryableTables().checkQueryableTablesForDataIssues();
	}


	@Override
	public int getNumOfStatesMissingDataInAllQueryableTables() throws TeamRepositoryException {
		return getRepairQueryableTables().getNumOfItemsMissingDataInQueryableTables();
	}


	@Override
	public int repairQueryableTablesDataForConfigAwareTypes() throws TeamRepositoryException {
		return getRepairQueryableTables().repairQueryableTablesDataForConfigAwareTypes();
	}
	
	@Override
	public int repairVersionsWithIdenticalTimestamps(boolean analyzeOnly) throws TeamRepositoryException {
		// With analyzeOnly, the value is passed straight to the repair helper, which returns a
		// count.
		RepairVersionsWithIdenticalTimestamps repairTimestamps = new RepairVersionsWithIdenticalTimestamps(
				getService(IComponentMetadataProviderManagerService.class), 
				serverQueryService, 
				internalTransactionService);
		return repairTimestamps.repairVersionsWithIdenticalTimestamps(analyzeOnly);
	}

 
	// Builds the queryable-table repair helper from the component, metadata, item and internal
	// transaction services looked up at call time.
	@SuppressWarnings("deprecation")
	private RepairQueryableTables getRepairQueryableTables() {
		return new RepairQueryableTables(
				getService(IComponentService.class), 
				getService(IComponentMetadataProviderManagerService.class), 
				getService(IRepositoryItemService.class), 
				getService(IInternalTransactionService.class)
				);
	}
}
