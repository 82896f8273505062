/*
 * Migration-time service that writes existing data into the configuration-aware storage model. It
 * imports items with requested or generated state ids, inserts version-table rows that map item
 * states to configurations, and then copies root-stream histories into their child streams. Most
 * public entry points first require an admin caller and a migration in progress; the import,
 * mapping, initialize and finalize-mapped-states paths also run a one-time lazy initialization
 * that repairs change set data and changes process-wide settings. The finalize paths undo those
 * settings, check change set creation times and, when finalizing all project areas, migrate and
 * validate change set delivery records. The isInitialized flag and the two saved values are shared
 * across calls and guarded by synchronizing on the service.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IConfigurationData;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.ItemHandleSet;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.utils.PLEEnablementStateUtils;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.cm.internal.AbstractConfigurationAwareService;
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.cm.internal.IInternalConfigurationManagementImportService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.DeliveryServiceDAO;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.InsertVersionRow;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.VersionTable;
import com.ibm.team.repository.service.internal.dataaccess.write2.ConfigurationAwareRowGeneratorUtils;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BasePLEEnabledProjectAreaIdQueryModel;
import com.ibm.team.repository.service.vvc.IConfigurationManagementImportService;
import com.ibm.team.repository.service.vvc.IPLEEnablementCacheProvider;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.query.IBaseChangeSetQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A service to support application migration to the 0.6 configuration-aware item-based
 * storage model for persistence.
 */
@Service(
	requiredServices = { 
		IRepositoryItemService.class, 
		IComponentService.class, 
		IComponentMetadataProviderManagerService.class,
		IPLEEnablementCacheProvider.class, 
		ICounterService.class,
		IInternalTransactionService.class, 
		IRepositoryImportService.class, 
		IMappingService.class,
		IPermissionService.class,
		IServerQueryService.class,
		IDeliveredChangeService.class,
		IDatabaseMaintenanceService.class,
		IInternalConfigurationManagementService.class
	}
)
@ServiceName("Configuration Management Import Service")
@ServiceDescription("Provides <link>repository:com.ibm.team.repository.service.vvc.IConfigurationManagementImportService</link>, API to migrate to 0.6 configuration-aware.")
@Visibility("public")
@Comment("A service to support application migration to the 0.6 configuration-aware item-based storage model for persistence.")
public class ConfigurationManagementImportService extends AbstractConfigurationAwareService
		implements IConfigurationManagementImportService, IInternalConfigurationManagementImportService {
	
	// Retry limit for the retry helpers. numTries is compared before it is incremented, so a block
	// that keeps failing runs 6 times: attempts at numTries 0 to 4 retry, and the attempt at 5
	// rethrows.
	private static final int MAX_RETRY_COUNT = 5;
	
	/**
	 * Name of the counters group used by this service.
	 */
	public static final String COUNTER_GROUP= "ConfigurationManagementImportService";
	
	/**
	 * Number of threads in the data check thread pool (system property DATA_CHECK_THREAD_POOL_COUNT, default 10).
	 */
	private static final int DATA_CHECK_THREAD_COUNT = Integer.getInteger("DATA_CHECK_THREAD_POOL_COUNT", 10);

	// Target of progress(); it is set in activate and cleared in deactivate, so progress() must
	// not be called after deactivation.
	private JazzLog progressLog;
	private IInternalTransactionService transactionService;
	private IRepositoryImportService importService;
	private IMappingService mappingService;
	private IPermissionService permissionService;
	private IServerQueryService serverQueryService;
	private IInternalConfigurationManagementService internalLVConfigService;
	// Looked up once in activate and used by validateItem and validateStateMapping to read a
	// project area's enablement state.
	private PLEEnablementCache pleEnablementCache;
	// Holds the value System.setProperty returned when initialization set the importInProgress
	// property. restoreImportInProgress puts it back, or clears the property when it was null.
	private String savedImportInProgress;
	// Records whether setConfigurationAmbiguityForImportItem changed the row-generator settings,
	// so restoreConfigurationAmbiguityForImportItem undoes them only in that case. It is null
	// until the first initialization.
	private Boolean savedConfigurationAmbiguityForImportItem;
	// Volatile so the unsynchronized first check in internalInitialize and internalFinalizeImport
	// sees writes made inside the synchronized blocks.
	private volatile boolean isInitialized;
	// Number of handles fetched or items saved per step in the initialization passes. It is
	// bounded by setBatchSize to 1..2048.
	private int batchSize;

	// Resolves the required services and resets the shared migration state. A fresh activation
	// always starts uninitialized, with nothing saved to restore.
	@Override
	@SuppressWarnings({"javadoc", "hiding"})
	protected void activate() { 
		super.activate();
		this.progressLog = JazzLog.getLog("com.ibm.team.repotools.progress");
		this.transactionService = getService(IInternalTransactionService.class);
		this.importService = getService(IRepositoryImportService.class);
		this.mappingService = getService(IMappingService.class);
		this.permissionService = getService(IPermissionService.class);
		this.serverQueryService = getService(IServerQueryService.class);
		this.internalLVConfigService = getService(IInternalConfigurationManagementService.class);
		// The provider field is not declared in this class; it is inherited, so super.activate()
		// runs first.
		this.pleEnablementCache = this.pleEnablementCacheProvider.getPLEEnablementCache();
		this.savedImportInProgress = null;
		this.savedConfigurationAmbiguityForImportItem = null;
		this.isInitialized = false;
		// Matches the upper bound that setBatchSize accepts.
		this.batchSize = 2048; // maximum valid size for IRepositoryItemService.fetchItems()
	}

	// Clears every reference taken in activate before the superclass deactivates. Any call made
	// afterwards fails on the null services rather than running against stale ones.
	@Override
	@SuppressWarnings({"hiding","javadoc"})
	protected void deactivate() {
		this.transactionService = null;
		this.importService = null;
		this.mappingService = null;
		this.permissionService = null;
		this.serverQueryService = null;
		this.internalLVConfigService = null;
		this.pleEnablementCache = null;
		this.savedImportInProgress = null;
		this.savedConfigurationAmbiguityForImportItem = null;
		this.isInitialized = false;
		// -1 marks the service as inactive; setBatchSize would never accept this value.
		this.batchSize = -1;
		this.progressLog = null;

		super.deactivate();
	}

	// Formats the message only when info logging is on, so callers can pass arguments freely
	// without paying for String.format.
	private void progress(final String format, final Object... args) {
		if (progressLog.isInfoEnabled()) {
			progressLog.info(String.format(format, args));
		}
	}

	// Swaps in a new batch size and returns the old one so a caller can restore it. For example,
	// the first call setBatchSize(500) after activation returns 2048. Values below 1 or above 2048
	// raise IllegalArgumentException and leave the field unchanged.
	public int setBatchSize(final int batchSize) {
		Preconditions.checkArgument(batchSize >= 1, "batchSize must be at least 1");
		Preconditions.checkArgument(batchSize <= 2048,
				"batchSize must be at most IRepositoryItemService.MAX_FETCHED_ITEMS_PER_REQUEST");
		final int previousBatchSize = this.batchSize;
		this.batchSize = batchSize;
		return previousBatchSize;
	}

	/**
	 * Executes a block of code in a single transaction, with retries.
	 * @param <T> return type of the block
	 * @param readOnly whether the transaction is read-only or read-write
	 * @param block block to run within the transaction
	 */
	@SuppressWarnings("hiding")
	public <T> T runAsConsolidatedImportTransaction(final boolean readOnly, final IRepositoryRunnable<T> block) throws TeamRepositoryException {
		// disableFlush returns the previous flush setting. The finally block restores exactly that
		// value, so nested consolidated transactions do not re-enable flushing too early.
		final boolean flushWasEnabled = FlushingMediatorService.disableFlush();
		try {
			return runInTransactionWithRetries(readOnly, block);
		}
		finally {
			FlushingMediatorService.enableFlush(flushWasEnabled);
		}
	}

	// Same flush handling as the overload above, but the block runs through
	// runInNewTransactionWithRetries, so it gets its own transaction even when one is already
	// open.
	@Override
	public <T> T runAsConsolidatedImportTransaction(final boolean readOnly, final ITransactionRunnable<T> block) throws TeamRepositoryException {
		final boolean flushWasEnabled = FlushingMediatorService.disableFlush();
		try {
			return runInNewTransactionWithRetries(readOnly, block);
		}
		finally {
			FlushingMediatorService.enableFlush(flushWasEnabled);
		}
	}

	// Throws IllegalStateException when no migration is in progress. Every entry point that
	// changes data calls this before doing any work.
	private final void checkStateMigrationInProgress() {
		Preconditions.checkState(isMigrationInProgress(), "This method may be called only during migration");
	}

	// Delegates to the permission service, which throws PermissionDeniedException for a caller who
	// is not an admin.
	private final void checkPermissionIsJazzAdmin() throws PermissionDeniedException {
		this.permissionService.assertJazzAdmins();
	}

	/**
	 * Imports an Item into the master table while preserving stateIds during 
	 * migration to the 0.6 versioned item model.
	 * 
	 * @param item
	 * 			  The Item to import into the master table
	 * @param isCurrent
	 * 		      true if the item is imported as the current state; false otherwise
	 * 
	 * @throws TeamRepositoryException
	 * 			An exception occurred which resulted in failure of the operation
	 */
	@Override
	public void importItem(final IItem item, final boolean isCurrent)
		throws TeamRepositoryException {
		// The order is admin check, migration check, lazy initialization, then the transaction.
		// Validation and import run inside the retried block, so a retry validates the item again
		// before importing it.
		CounterHelper.run(this.counterService, COUNTER_GROUP, "importItem", new CounterHelper.Runnable<TeamRepositoryException>() {

			public void run(final CounterHelper helper) throws TeamRepositoryException {
				checkPermissionIsJazzAdmin();
				checkStateMigrationInProgress();
				internalInitialize();
				runInTransactionWithRetries(false, new IRepositoryRunnable<Void>() {

					@Override
					public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						// The casts require the concrete Item model class; validateItem throws
						// before doImportItem assigns a state id, so a rejected item is returned
						// unchanged.
						validateItem((Item) item);
						doImportItem((Item) item, isCurrent);
						// Drops any cached copy of the item so later reads in this transaction see
						// the newly imported state.
						invalidateCachedItem(txMediator, item.getItemHandle());
						return null;
					}

				});
			}

		});
	}

	/**
	 * Imports all Items into the master table while preserving stateIds during 
	 * migration to the 0.6 versioned item model.
	 * 
	 * @param currentItems
	 * 			  The collection of current Items to import into the master table (may be null)
	 * @param items
	 * 			  The collection of Items to import into the master table (may be null)
	 * 
	 * @throws TeamRepositoryException
	 * 			An exception occurred which resulted in failure of the operation
	 */
	@Override
	public void importItems(final Collection<IItem> currentItems, final Collection<IItem> items)
		throws TeamRepositoryException {
		// Runs the whole batch in one retried transaction. A failure on any item rolls back the
		// batch, and doImportItems restores each item's state id and working-copy flag.
		CounterHelper.run(this.counterService, COUNTER_GROUP, "importItems", new CounterHelper.Runnable<TeamRepositoryException>() {

			public void run(final CounterHelper helper) throws TeamRepositoryException {
				checkPermissionIsJazzAdmin();
				checkStateMigrationInProgress();
				internalInitialize();
				runInTransactionWithRetries(false, new IRepositoryRunnable<Void>() {

					@Override
					public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						// Returns without importing anything, but only after the checks and lazy
						// initialization above have already run.
						if ( currentItems == null && items == null ) {
							return null;
						}
						// Null elements are skipped. Every non-null item is validated before any
						// state id is assigned, so one bad item fails the batch before any item is
						// changed.
						if ( currentItems != null ) {
							for ( IItem currentItem : currentItems ) {
								if ( currentItem != null ) {
									validateItem((Item) currentItem);
								}
							}
						}
						if ( items != null ) {
							for ( IItem item : items ) {
								if ( item != null ) {
									validateItem((Item) item);
								}
							}
						}

						// Null elements are skipped here as well.
						doImportItems(currentItems, items);

						// Each item is invalidated only after the import succeeds; a failed import
						// throws before reaching these loops.
						if ( currentItems != null ) {
							for ( IItem currentItem : currentItems ) {
								if ( currentItem != null ) {
									invalidateCachedItem(txMediator, currentItem.getItemHandle());
								}
							}
						}
						if ( items != null ) {
							for ( IItem item : items ) {
								if ( item != null ) {
									invalidateCachedItem(txMediator, item.getItemHandle());
								}
							}
						}
						return null;
					}

				});
			}

		});
	}

	// Wraps runInTransaction with retries on RetryableDatabaseException and StaleDataException.
	// Retries happen only when this call starts the transaction; when one is already open the
	// failure goes straight back to the caller.
	private <T> T runInTransactionWithRetries(final boolean readOnly, final IRepositoryRunnable<T> block) throws TeamRepositoryException {
		final boolean isInTransaction = (this.transactionService.currentTransactionType() != 1);
		if (isInTransaction) {
			// already in transaction, just run block within existing transaction
			return this.transactionService.runInTransaction(readOnly, block);
		}
		// No transaction yet, retry on retryable database and stale data failures
		for (int numTries = 0;; ) {
			try {
				return this.transactionService.runInTransaction(readOnly, block);
			}
			catch (final RetryableDatabaseException | StaleDataException e) {
				if (numTries++ >= MAX_RETRY_COUNT) {
					throw e;
				}
			}
		}
	}

	// Same retry policy as runInTransactionWithRetries, but each attempt calls
	// runInNewTransaction, so the block always gets a transaction of its own.
	private <T> T runInNewTransactionWithRetries(final boolean readOnly, final ITransactionRunnable<T> block)
			throws TeamRepositoryException {
		final boolean isInTransaction = this.transactionService.currentTransactionType() != 1;
		if (isInTransaction) {
			// already in a transaction, run block as new nested transaction
			return this.transactionService.runInNewTransaction(readOnly, block);
		}
		// no transaction yet, retry on retryable database and stale data failures
		for (int numTries = 0;; ) {
			try {
				return this.transactionService.runInNewTransaction(readOnly, block);
			}
			catch (final RetryableDatabaseException | StaleDataException e) {
				if (numTries++ >= MAX_RETRY_COUNT) {
					throw e;
				}
			}
		}
	}

	// Rejects items that cannot be imported as-is: an item id, modified time, modifier and context
	// id are required, and a state id must not be set because the import assigns one.
	// Configuration-aware items must also belong to a component whose project area has
	// configuration management enabled.
	private void validateItem(final Item item) throws TeamRepositoryException {
		if (item == null) {
			throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
		}
		if (item.getItemId() == null) {
			throw new IllegalArgumentException("item must have itemId set: " + item); //$NON-NLS-1$
		}
		if (item.hasStateId()) {
			throw new IllegalArgumentException("item must not have stateId set: " + item); //$NON-NLS-1$
		}
		if (item.getModified() == null) {
			throw new IllegalArgumentException("item must have modified set: " + item); //$NON-NLS-1$
		}
		// Adds 100 ms of tolerance for the caller's clock. An item stamped 50 ms after now passes,
		// and one stamped 200 ms ahead is rejected.
		final Timestamp now = new Timestamp(System.currentTimeMillis() + 100);
		if (item.getModified().after(now)) {
			throw new IllegalArgumentException("item modified must not be in the future: " + item.getModified() + " > " + now); //$NON-NLS-1$
		}
		if (item.getModifiedBy() == null) {
			throw new IllegalArgumentException("item must have modifiedBy set: " + item); //$NON-NLS-1$
		}
		// Only existence is checked, which costs one lookup per item.
		if (!this.repositoryItemService.itemExists(item.getModifiedBy())) {
			throw new ItemNotFoundException("item modifiedBy must refer to an existing contributor", item); //$NON-NLS-1$
		}
		if (item.getContextId() == null) {
			throw new IllegalArgumentException("item must have contextId set: " + item); //$NON-NLS-1$
		}
		if (item instanceof IConfigurationAwareItem) {
			final IConfigurationAwareItem configurationAwareItem = (IConfigurationAwareItem) item;
			if (configurationAwareItem.getComponentId() == null) {
				throw new IllegalArgumentException("configuration-aware item must have componentId set: " + item); //$NON-NLS-1$
			}
			// The component handle is built with a null state id, so fetchItem reads the
			// component's current state.
			final IItemHandle componentHandle = (IItemHandle) IComponent.ITEM_TYPE.createItemHandle(configurationAwareItem.getComponentId(), null);
			final IComponent component = fetchItem(componentHandle);
			if (component.getProjectAreaId() == null) {
				throw new IllegalStateException("configuration-aware item's component must have a projectAreaId: " + item); //$NON-NLS-1$
			}
			final PLEEnablementState pleEnablementState = this.pleEnablementCache.getPLEEEnablementStateForProject(component.getProjectAreaId());
			if (!PLEEnablementStateUtils.isConfigurationManagementEnabled(pleEnablementState)) {
				throw new IllegalStateException("configuration-aware item's component's projectAreaId must be enabled for configuration management: " + item); //$NON-NLS-1$
			}
		}
	}

	// Imports one item under a state id: the requested one if the item has it, otherwise a new
	// UUID. If the import fails, the state id is cleared and the working-copy flag restored so the
	// caller gets the item back as it was.
	private void doImportItem(final Item item, final boolean isCurrent) throws TeamRepositoryException {
		assert item.getStateId() == null;
		item.setStateId(item.getRequestedStateId() != null ? item.getRequestedStateId() : UUID.generate());
		final boolean savedIsWorkingCopy = item.isWorkingCopy();
		// The item is stored as a non-working copy; the original flag is kept so it can be
		// restored on failure.
		item.setWorkingCopy(false);
		try {
			// Most import calls pass ITEM_MAY_EXIST. Current configuration-aware auditables pass
			// ITEM_ALREADY_IMPORTED instead.
			final ItemImportStatus itemStatus = ItemImportStatus.ITEM_MAY_EXIST;
			// Dispatch is by item kind: simple items, auditable items (split by configuration
			// awareness and by isCurrent), and unmanaged items each go to their own importService
			// method.
			if (item.isSimple()) {
				this.importService.importSimpleItem((SimpleItem) item);
			}
			else if (item.isAuditable()) {
				if (item.isConfigurationAware()) {
					if (isCurrent) {
						this.importService.importAuditableCurrent((Auditable) item, ItemImportStatus.ITEM_ALREADY_IMPORTED);
					}
					else {
						this.importService.importPreviousCurrent((Auditable) item, itemStatus);
					}
				}
				else {
					if (isCurrent) {
						this.importService.importAuditableCurrent((Auditable) item, itemStatus);
					}
					else {
						this.importService.importPreviousCurrent((Auditable) item, itemStatus);
					}
				}
			}
			else if (item.isUnmanaged()) {
				this.importService.importVersionable((UnmanagedItem) item, itemStatus);
			}
		}
		catch (final InternalRepositoryException e) {
			item.setStateId(null);
			item.setWorkingCopy(savedIsWorkingCopy);
			// A duplicate-key error on a caller-chosen state id is reported as
			// IllegalArgumentException so the caller can tell a reused requestedStateId apart from
			// other database failures. Without a requested id, the original exception is rethrown.
			if (item.getRequestedStateId() != null && e.getCause() instanceof SQLException
					&& this.cmpmService.getDbProvider().isIntegrityConstraintViolationException((SQLException) e.getCause())) {
				throw new IllegalArgumentException("requestedStateId is already in use", e);
			}
			throw e;
		}
		catch (final Exception e) {
			item.setStateId(null);
			item.setWorkingCopy(savedIsWorkingCopy);
			throw e;
		}
	}

	// Batch form of doImportItem. It assigns state ids, sorts items into lists by kind, then makes
	// one importService call per list. The kind checks are independent ifs, so an item whose flags
	// overlap is added to every matching list.
	private void doImportItems(final Collection<IItem> currentItems, final Collection<IItem> items) throws TeamRepositoryException {
		final List<SimpleItem> simple = new ArrayList<>();
		final List<Auditable> configAwareCurrent = new ArrayList<>();
		final List<Auditable> configAware = new ArrayList<>();
		final List<Auditable> auditableCurrent = new ArrayList<>();
		final List<Auditable> auditable = new ArrayList<>();
		final List<UnmanagedItem> versionable = new ArrayList<>();
		// Remember which items were working copies so that only those have the flag turned back on
		// after a failure.
		final Set<Item> currentWorkingCopies = new HashSet<>();
		final Set<Item> workingCopies = new HashSet<>();
		if ( currentItems != null ) {
			for ( IItem iitem : currentItems ) {
				if ( iitem == null ) continue;
				Item item = (Item) iitem;
				assert item.getStateId() == null;
				item.setStateId(item.getRequestedStateId() != null ? item.getRequestedStateId() : UUID.generate());
				if ( item.isWorkingCopy() ) {
					currentWorkingCopies.add(item);
				}
				item.setWorkingCopy(false);
				if ( item.isSimple() ) {
					simple.add((SimpleItem) item);
				}
				if ( item.isUnmanaged() ) {
					versionable.add((UnmanagedItem) item);
				}
				if ( item.isAuditable() ) {
					if ( item.isConfigurationAware() ) {
						configAwareCurrent.add((Auditable) item);
					}
					else {
						auditableCurrent.add((Auditable) item);
					}
				}
			}
		}
		if ( items != null ) {
			for ( IItem iitem : items ) {
				if ( iitem == null ) continue;
				Item item = (Item) iitem;
				assert item.getStateId() == null;
				item.setStateId(item.getRequestedStateId() != null ? item.getRequestedStateId() : UUID.generate());
				if ( item.isWorkingCopy() ) {
					workingCopies.add(item);
				}
				item.setWorkingCopy(false);
				if ( item.isSimple() ) {
					simple.add((SimpleItem) item);
				}
				if ( item.isUnmanaged() ) {
					versionable.add((UnmanagedItem) item);
				}
				if ( item.isAuditable() ) {
					if ( item.isConfigurationAware() ) {
						configAware.add((Auditable) item);
					}
					else {
						auditable.add((Auditable) item);
					}
				}
			}
		}
		// Simple items are imported first, then versionables, then current auditables, then
		// previous auditables. The current and previous groups each mix both kinds of auditable
		// into one call.
		try {
			if ( !simple.isEmpty() ) {
				this.importService.importSimpleItemsForImport( simple.toArray(new SimpleItem[simple.size()]) );
			}
			if ( !versionable.isEmpty() ) {
				final int size = versionable.size();
				ItemImportStatus[] itemsStatus = new ItemImportStatus[size];
				Arrays.fill(itemsStatus, ItemImportStatus.ITEM_MAY_EXIST);
				this.importService.importVersionablesForImport(
						versionable.toArray(new UnmanagedItem[size]),
						itemsStatus);
			}

			// The status array must line up with the item array passed in the same call. These
			// three branches cover only configuration-aware currents, only other currents, and
			// both.
			if ( !configAwareCurrent.isEmpty() && auditableCurrent.isEmpty() ) {
				final int size = configAwareCurrent.size();
				ItemImportStatus[] itemsStatus = new ItemImportStatus[size];
				Arrays.fill(itemsStatus, ItemImportStatus.ITEM_ALREADY_IMPORTED);
				this.importService.importAuditableCurrentsForImport(configAwareCurrent.toArray(new Auditable[size]), itemsStatus);
			} 
			else if ( configAwareCurrent.isEmpty() && !auditableCurrent.isEmpty() ) {
				final int size = auditableCurrent.size();
				ItemImportStatus[] itemsStatus = new ItemImportStatus[size];
				Arrays.fill(itemsStatus, ItemImportStatus.ITEM_MAY_EXIST);
				this.importService.importAuditableCurrentsForImport(auditableCurrent.toArray(new Auditable[size]), itemsStatus);
			} 
			else if ( !configAwareCurrent.isEmpty() && !auditableCurrent.isEmpty() ) {
				// Example with 3 other currents and 2 configuration-aware currents: size is 5,
				// slots 0 to 2 get ITEM_MAY_EXIST, and slots 3 to 4 get ITEM_ALREADY_IMPORTED.
				final int size = auditableCurrent.size() + configAwareCurrent.size();
				ItemImportStatus[] itemsStatus = new ItemImportStatus[size];
				final int configAwareStartSpace = auditableCurrent.size();
				Arrays.fill(itemsStatus, 0, configAwareStartSpace, ItemImportStatus.ITEM_MAY_EXIST);
				Arrays.fill(itemsStatus, configAwareStartSpace, size, ItemImportStatus.ITEM_ALREADY_IMPORTED);
				
				// config-aware current items follow the other current items, matching the status array
				auditableCurrent.addAll(configAwareCurrent);
				// auditableCurrent has just been extended in place, so its array order matches the
				// status fill above.
				this.importService.importAuditableCurrentsForImport(auditableCurrent.toArray(new Auditable[size]), itemsStatus);
			}

			// Previous states of both kinds get ITEM_MAY_EXIST, so their order in the merged array
			// does not affect the statuses.
			if ( !auditable.isEmpty() || !configAware.isEmpty() ) {
				final int size = configAware.size() + auditable.size();
				ItemImportStatus[] itemsStatus = new ItemImportStatus[size];
				Arrays.fill(itemsStatus, ItemImportStatus.ITEM_MAY_EXIST);
				// config-aware items follow the other items
				auditable.addAll(configAware);
				this.importService.importPreviousCurrentsForImport(auditable.toArray(new Auditable[size]), itemsStatus);
			}
		}
		catch (final InternalRepositoryException e) {
			IllegalArgumentException iae = null;
			if ( currentItems != null ) {
				for ( IItem iitem : currentItems ) {
					if ( iitem == null ) continue;
					Item item = (Item) iitem;
					item.setStateId(null);
					if ( currentWorkingCopies.contains(item) ) {
						item.setWorkingCopy(true);
					}
					if (item.getRequestedStateId() != null && e.getCause() instanceof SQLException
							&& this.cmpmService.getDbProvider().isIntegrityConstraintViolationException((SQLException) e.getCause())) {
						iae = new IllegalArgumentException("requestedStateId is already in use", e);
					}
				}
			}
			if ( items != null ) {
				for ( IItem iitem : items ) {
					if ( iitem == null ) continue;
					Item item = (Item) iitem;
					item.setStateId(null);
					if ( workingCopies.contains(item) ) {
						item.setWorkingCopy(true);
					}
					if (item.getRequestedStateId() != null && e.getCause() instanceof SQLException
							&& this.cmpmService.getDbProvider().isIntegrityConstraintViolationException((SQLException) e.getCause())) {
						iae = new IllegalArgumentException("requestedStateId is already in use", e);
					}
				}
			}
			if ( iae != null ) {
				throw iae;
			}
			throw e;
		}
		catch (final Exception e) {
			if ( currentItems != null ) {
				for ( IItem iitem : currentItems ) {
					if ( iitem != null ) {
						((Item) iitem).setStateId(null);
						if ( currentWorkingCopies.contains(iitem) ) {
							((Item) iitem).setWorkingCopy(true);
						}
					}
				}
			}
			if ( items != null ) {
				for ( IItem iitem : items ) {
					if ( iitem != null ) {
						((Item) iitem).setStateId(null);
						if ( workingCopies.contains(iitem) ) {
							((Item) iitem).setWorkingCopy(true);
						}
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Maps an Item State into a configuration during migration to the 0.6 versioned item model.
	 * This includes the following cases for the current state mapping: not current, current, and deleted.
	 * 
	 * @param stateHandle
	 * 			  The stateHandle previously created by import
	 * @param configurationHandle
	 * 			  The configurationHandle that the stateHandle maps to
	 * @param configurationData
	 * 			  The configuration data of the mapping (change set id, ignored, internal), which may be null
	 * @param type
	 * 			  The current mapping type, not current, current, or deleted
	 * @param contributorHandle
	 * 			  The contributor who made the mapping change
	 * @param timestamp
	 * 			  The creation time of the mapping change
	 * 
	 * @throws TeamRepositoryException
	 * 			An exception occurred which resulted in failure of the operation
	 */
	@Override
	public void mapItemState(final IConfigurationAwareItemHandle stateHandle,
							 final IConfigurationHandle configurationHandle,
							 final IConfigurationData configurationData,
							 final MapType type,
							 final IContributorHandle contributorHandle,
							 final Timestamp timestamp)
			throws TeamRepositoryException {
		// Builds one version-table row for a single state-to-configuration mapping and inserts it
		// directly through a row receiver on the transaction's connection. All validation runs
		// first, outside the transaction.
		CounterHelper.run(this.counterService, COUNTER_GROUP, "mapItemState", new CounterHelper.Runnable<TeamRepositoryException>() {

			public void run(final CounterHelper helper) throws TeamRepositoryException {
				checkPermissionIsJazzAdmin();
				checkStateMigrationInProgress();
				internalInitialize();
				validateStateMapping(stateHandle, configurationHandle, configurationData, type,
						contributorHandle, timestamp);
				// The target table depends on the item type's table map, so items of different
				// types can map into different version tables.
				final Table versionTable = getVersionTable(stateHandle.getItemType());
				// A null configurationData means no change set, not ignored and not internal.
				final UUID changeSetId     = (configurationData == null) ? null   : configurationData.getChangeSetId();
				final boolean      ignored = (configurationData == null) ? false : configurationData.isIgnored();
				final boolean      internal = (configurationData == null) ? false : configurationData.isInternal();
				final int itemTypeDbid = ItemTypesToDBIDs.INSTANCE.getDBID(stateHandle.getItemType());
				final IRow row;
				// notCurrent passes 0 and a freshly generated UUID, while current passes 1 and
				// VersionTable.CURRENT_UUID_MARKER. deleted uses the delete-row builder, which
				// takes the whole handle; that is why validateStateMapping lets a deleted mapping
				// omit the state id.
				switch (type) {
				case notCurrent:
					row = InsertVersionRow.forImport(
							versionTable, 
							stateHandle.getItemId(), stateHandle.getStateId(),
							configurationHandle.getItemId(), 
							changeSetId, 
							contributorHandle.getItemId(), 
							0, 
							UUID.generate(), 
							timestamp,
							ignored,
							internal,
							itemTypeDbid);
					break;
				case current:
					row = InsertVersionRow.forImport(
							versionTable, 
							stateHandle.getItemId(), stateHandle.getStateId(),
							configurationHandle.getItemId(), 
							changeSetId, 
							contributorHandle.getItemId(), 
							1, 
							VersionTable.CURRENT_UUID_MARKER, 
							timestamp,
							ignored,
							internal,
							itemTypeDbid);
					break;
				case deleted:
					row = InsertVersionRow.forDelete(
							versionTable, 
							stateHandle, 
							configurationHandle.getItemId(), 
							changeSetId, 
							contributorHandle.getItemId(), 
							timestamp,
							ignored,
							internal);
					break;
				default: throw new InternalRepositoryException("Unrecognized value: " + type); //$NON-NLS-1$
				}
				// The insert uses a plain runInTransaction, so this path has no retries; a caller
				// running inside runAsConsolidatedImportTransaction joins the caller's
				// transaction.
				transactionService.runInTransaction(false, new IRepositoryRunnable<Void>() {

					@Override
					public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						// Direct insertion needs the JDBC connection, which only the relational
						// mediator exposes.
						final Connection c = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
						final IRowReceiver receiver =
							IRowReceiver.Locator.getRowReceiver(c, cmpmService.getMediatorDependencies());
						receiver.receiveInsert(row);
						// The state's cache entry is dropped so later reads see the new mapping.
						invalidateCachedItem(txMediator, stateHandle);
						return null;
					}

				});
			}

		});
	}

	// Checks a state mapping before any row is built. The handles must be set and exist, and the
	// configuration must not be a baseline. Its project area must support the configuration's
	// kind: change sets, or non-root streams. The timestamp must fall between the configuration's
	// creation time and now plus 100 ms.
	private void validateStateMapping(final IConfigurationAwareItemHandle stateHandle,
									  final IConfigurationHandle configurationHandle,
									  final IConfigurationData configurationData,
									  final MapType type,
									  final IContributorHandle contributorHandle,
									  final Timestamp timestamp) throws TeamRepositoryException, ItemNotFoundException {
		if (stateHandle == null || stateHandle.getItemId() == null) {
			throw new IllegalArgumentException("stateHandle must not be null and must have itemId set: " + stateHandle); //$NON-NLS-1$
		}
		if (type == null) {
			throw new IllegalArgumentException("type must not be null"); //$NON-NLS-1$
		}
		// Only deleted mappings may leave out the state id.
		if (type != MapType.deleted && !stateHandle.hasStateId()) {
			throw new IllegalArgumentException("if MapType is not deleted then stateHandle must have stateId set: " + stateHandle); //$NON-NLS-1$
		}
		if (configurationHandle == null || configurationHandle.getItemId() == null) {
			throw new IllegalArgumentException("configurationHandle must not be null and must have itemId set: " + configurationHandle); //$NON-NLS-1$
		}
		final IConfiguration configuration = fetchItem(configurationHandle);
		if (configuration.isBaselineOrAggregateBaseline()) {
			throw new IllegalArgumentException("configurationHandle must not refer to a baseline: " + configuration); //$NON-NLS-1$
		}
		if (configuration.getComponent() == null) {
			throw new IllegalStateException("the configuration must have a component: " + configuration); //$NON-NLS-1$
		}
		final IComponent component = fetchItem(configuration.getComponent());
		if (component.getProjectAreaId() == null) {
			throw new IllegalStateException("the configuration's component must have a projectAreaId: " + component); //$NON-NLS-1$
		}
		final PLEEnablementState pleEnablementState = this.pleEnablementCache.getPLEEEnablementStateForProject(component.getProjectAreaId());
		if (!PLEEnablementStateUtils.isConfigurationManagementEnabled(pleEnablementState)) {
			throw new IllegalStateException("the configuration's component's projectAreaId must be enabled for configuration management: " + component); //$NON-NLS-1$
		}
		// A stream with a parent is a child stream, which the project area must allow when it has
		// more than one stream per component.
		if (configuration.isStream() && configuration.getParent() != null                                         // non-root stream
				&& !PLEEnablementStateUtils.areMultipleStreamsPerComponentSupported(pleEnablementState)) {
			throw new IllegalStateException("the configuration's component's projectAreaId must be enabled for multiple streams: " + component); //$NON-NLS-1$
		}
		if (configuration.isChangeSet() && !PLEEnablementStateUtils.areChangeSetsSupported(pleEnablementState)){
			throw new IllegalStateException("the change set configuration's component's projectAreaId must be enabled for change sets: " + component); //$NON-NLS-1$
		}

		if (configurationData != null) {
			// A change set id is accepted only when it is a non-null UUID naming an existing
			// change set in a project area with change sets enabled. A set but null UUID is
			// rejected below.
			if (!VersionTable.isNullUUID(configurationData.getChangeSetId())) {
				// change set id is given, check that the change set exists
				final IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(configurationData.getChangeSetId(), null);
				if (!this.repositoryItemService.itemExists(changeSetHandle)) {
					throw new ItemNotFoundException("changeSetHandle, if not null, must refer to an existing change set", changeSetHandle); //$NON-NLS-1$
				}
				if (!PLEEnablementStateUtils.areChangeSetsSupported(pleEnablementState)) {
					throw new IllegalStateException("if changeSetHandle is not null then the configuration's component's projectAreaId must be enabled for change sets: " + component); //$NON-NLS-1$
				}
			}
			else if (configurationData.isSetChangeSetId()) {
				throw new IllegalArgumentException("changeSetId, must have a valid non-null UUID if set: " + configurationData); //$NON-NLS-1$
			}
		}

		if (contributorHandle == null || contributorHandle.getItemId() == null) {
			throw new IllegalArgumentException("contributorHandle must not be null and must have itemId set: " + contributorHandle); //$NON-NLS-1$
		}
		if (!this.repositoryItemService.itemExists(contributorHandle)) {
			throw new ItemNotFoundException("contributorHandle must refer to an existing contributor", contributorHandle); //$NON-NLS-1$
		}
		if (timestamp == null) {
			throw new IllegalArgumentException("timestamp must not be null"); //$NON-NLS-1$
		}
		// Timestamps equal to the configuration's creation time are allowed, except in child
		// streams, where the timestamp must be strictly later than the stream's creation.
		if (timestamp.before(configuration.getCreationTime())) {
			throw new IllegalArgumentException("timestamp must not be before the configuration was created: " + timestamp); //$NON-NLS-1$
		}
		if (configuration.isStream() && configuration.getParent() != null                                  // non-root stream
				&& timestamp.equals(configuration.getCreationTime())) {
			throw new IllegalArgumentException(String.format(
					"timestamp %s in non-root stream must not be the same as when the stream was created: %s", timestamp, configuration)); //$NON-NLS-1$
		}
		// Same 100 ms clock tolerance as validateItem.
		final Timestamp now = new Timestamp(System.currentTimeMillis() + 100);
		if (timestamp.after(now)) {
			throw new IllegalArgumentException("timestamp must not be in the future: " + timestamp + " > " + now); //$NON-NLS-1$
		}
	}

	// Looks up the version table mapped for an item type. A null type, a missing table map and a
	// missing version table each throw a different exception type.
	private Table getVersionTable(final IItemType itemType) throws TeamRepositoryException {
		if (itemType == null) {
			throw new IllegalArgumentException("itemType must not be null"); //$NON-NLS-1$
		}
		final ItemTableMap classMap = this.mappingService.getTableMapFor(itemType);
		if (classMap == null) {
			throw new IllegalStateException("table map not found for item type: " + itemType); //$NON-NLS-1$
		}
		final Table versionTable = classMap.getVersionTable();
		if (versionTable == null) {
			throw new TeamRepositoryException("version table not found for item type: " + itemType); //$NON-NLS-1$
		}
		return versionTable;
	}

	/**
	 * Calculates mappings for items in all child streams of all root streams, then finalizes the import
	 * including migration of change set delivery information.
	 * 
	 * @throws TeamRepositoryException
	 *             An exception occurred which resulted in failure of the operation
	 */
	@Override
	public void finalizeMappedStates() throws TeamRepositoryException {
		// Passing null finalizes every enabled project area; true also migrates change set
		// delivery data during finalization.
		checkPermissionIsJazzAdmin();
		checkStateMigrationInProgress();
		internalInitialize();
		internalFinalizeMappedStates(null);
		internalFinalizeImport(true);
	}

	/**
	 * Calculates mappings for items in all versions of all streams, for only streams in the provided project areas
	 * 
	 * @param projectAreaIds
	 *             The UUIDs of the project areas to be finalized (must not be null).
	 * @return the number of rows inserted into the version table
	 * @throws TeamRepositoryException
	 *             An exception occurred which resulted in failure of the operation
	 */
	public int finalizeMappedStatesInProjectAreas(final UUID... projectAreaIds) throws TeamRepositoryException {
		checkPermissionIsJazzAdmin();
		checkStateMigrationInProgress();
		Preconditions.checkArgument(projectAreaIds != null, "projectAreaIds must not be null");
		internalInitialize();
		final int rowCount = internalFinalizeMappedStates(projectAreaIds);
		internalFinalizeImport(false);
		return rowCount;
	}

	// Finds streams in enabled project areas, counts the child streams, and copies each root
	// stream's history down its tree. Non-unique version-table indexes are dropped during the
	// copy, recreated afterwards, and table statistics are refreshed at the end.
	private int internalFinalizeMappedStates(final UUID... projectAreaIds) throws TeamRepositoryException {
		return CounterHelper.call(this.counterService, COUNTER_GROUP, "finalizeMappedStates",
				new CounterHelper.Callable<Integer, TeamRepositoryException>() {

					@Override
					public Integer call(final CounterHelper helper) throws TeamRepositoryException {
						// Find the root streams whose history we need to duplicate
						transactionService.checkValidTransaction(1);
						final IBaseConfigurationQueryModel.IConfigurationQueryModel configModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
						final IDataQuery query = IDataQuery.FACTORY.newInstance(configModel);
						// Column order matters: index 0 is the configuration id, 1 its parent id
						// and 2 its project area id, as read in the loop below.
						query.select(
								configModel.itemId(),
								configModel.parent().itemId(),
								configModel.component().projectAreaId());
						query.distinct();
					
						final BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel pleModel =
								BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel.ROOT;
						
						// Matches configurations of type 0 whose component's project area has an
						// enablement record equal to 2.
						IPredicate predicate = configModel.type()._eq(0)
								._and(configModel._exists(pleModel,
										configModel.component().projectAreaId(), pleModel.projectAreaId(),
										pleModel.enablementState()._eq(2)));

						Object[] parameters = IServerQueryService.EMPTY_PARAMETERS;
						// The in-list predicate creates its own arguments, so the parameters array
						// is replaced to match them. With null, the query takes no parameters.
						if (projectAreaIds != null) {
							final LocalConfigMgmtCommonUtil.InClauseObject inUuidList =
									LocalConfigMgmtCommonUtil.inUuidList(configModel.component().projectAreaId(), query,
											Arrays.asList(projectAreaIds));
							predicate = predicate._and(inUuidList.predicate);
							parameters = inUuidList.values.toArray(new Object[inUuidList.values.size()]);
						}
						query.filter(predicate);
	
						final List<IConfigurationHandle> rootStreams = new ArrayList<>();
						int childStreamCount = 0;
						final Set<UUID> projectAreas = new HashSet<>();

						progress("Searching for root streams in %s project areas.",
								projectAreaIds == null ? "*" : projectAreaIds.length);
						long start = System.currentTimeMillis();
						// A row without a parent is recorded as a root stream to process; a row
						// with a parent is only counted. The project area set is used only for the
						// progress messages.
						try (final IDataQueryResult queryResult = serverQueryService.queryData(query, parameters)) {
							while (queryResult.hasNext()) {
								final IDataRow row = queryResult.nextDataRow();
								final UUID parentBaselineId = row.getUUID(1);
								if (parentBaselineId == null) {
									rootStreams.add((IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(row.getUUID(0), null));
								}
								else {
									++childStreamCount;
								}
								projectAreas.add(row.getUUID(2));
							}
						}
						long time = System.currentTimeMillis() - start;
						progress("Found %d root streams with %d child streams in %d project areas in %d ms.", rootStreams.size(), childStreamCount,
								projectAreas.size(), time);

						helper.setValue("rootStreams", rootStreams.size());
						helper.setValue("childStreamCount", childStreamCount);
						// Returns early so the version-table indexes are not touched when there is
						// nothing to copy.
						if (childStreamCount == 0) {
							return 0;
						}

						/* Duplicate the root stream histories into their child streams */
						// drop all but the indexes needed for this operation, committing if necessary
						final List<Index> droppedIndexes = dropUnneededVersionTableIndexes();

						int rowCount = 0;
						progress("Finalizing %d child streams of %d root streams in %d project areas", childStreamCount, rootStreams.size(), projectAreas.size());
						start = System.currentTimeMillis();
						// Each root stream's subtree is handled depth-first; the row counts add up
						// into the value returned.
						for (final IConfigurationHandle rootStream : rootStreams) {
							rowCount += finalizeMappedStatesInChildStreams(rootStream);
						}
						time = System.currentTimeMillis() - start;
						progress("Finished finalizing %d child streams of %d root streams in %d project areas (inserted %d rows) in %d ms", childStreamCount,
								rootStreams.size(), projectAreas.size(), rowCount, time);

						// recreate the dropped indexes, committing if necessary
						recreateVersionTableIndices(droppedIndexes);
						// collect statistics for the version table
						collectStatisticsForVersionTable();
						return rowCount;
					}

				});
	}

	// Drops every non-unique index on the VERSION table except the three needed by the copy, and
	// only when the index exists in the database. All drops run in one transaction, with a commit
	// after each one when the provider requires it.
	private List<Index> dropUnneededVersionTableIndexes() throws TeamRepositoryException {
		final Schema schema = this.cmpmService.getSchema("com.ibm.team.repository");
		final Table versionTable = schema.getTable("VERSION");
		progress("Dropping indexes on table %s that are not needed for this operation...", versionTable.getName());
		final Stopwatch timer = Stopwatch.createStarted();
		final List<Index> indexesDropped = new ArrayList<>();
		this.transactionService.runInTransaction(false, new IRepositoryRunnable<Void>() {

			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				final Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
				final IDbProvider provider = ConfigurationManagementImportService.this.cmpmService.getDbProvider();
				final Set<String> indexesToKeep = new HashSet<>(Arrays.asList(
								"VRSN_CF_CR_IT_IS",
								"VRSN_CF_IT_CR",
								"VERSION_ITEM_CNFIG_CRTED_IDX"));
				for (final Index index : versionTable.getIndices()) {
					// Unique indexes are kept whatever their name.
					if (!index.isUnique() && !indexesToKeep.contains(index.getLogicalName())) {
						if (provider.doesIndexExist(index, c)) {
							progress("Dropping index %s...", index.getDbName());
							provider.dropIndex(schema.getDbName(), versionTable.getName(), index, c);
							commitIfNecessary(c);
							indexesDropped.add(index);
						}
					}
				}
				return null;
			}
		});
		timer.stop();
		progress("Finished dropping indexes on table %s that are not needed for this operation in %s.", versionTable.getName(), timer);
		return indexesDropped;
	}

	// Recreates the given indexes one by one; each createIndex call runs in a transaction of its
	// own.
	private void recreateVersionTableIndices(final List<Index> indexes) throws TeamRepositoryException {
		final Schema schema = this.cmpmService.getSchema("com.ibm.team.repository");
		final Table versionTable = schema.getTable("VERSION");
		progress("Recreating %d indexes on table %s...", indexes.size(), versionTable.getName());
		final Stopwatch timer = Stopwatch.createStarted();
		for (final Index index : indexes) {
			createIndex(index);
		}
		timer.stop();
		progress("Finished recreating indexes on table %s in %s.", versionTable.getName(), timer);
	}

	// Creates one index with the provider's DDL. Partitioning is used only when both the table and
	// the index are partitioned. A SQL failure is wrapped with the index and table names.
	private void createIndex(final Index index) throws TeamRepositoryException {
		progress("Creating index %s on table %s...", index.getName(), index.getTable().getName());
		final Stopwatch timer = Stopwatch.createStarted();
		this.transactionService.runInTransaction(false, new IRepositoryRunnable<Void>() {

			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				final Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
				final IDbProvider provider = ConfigurationManagementImportService.this.cmpmService.getDbProvider();
				final boolean enablePartitioning = provider.isTablePartitioned(index.getTable(),c) && index.isPartitioned();
				final String sql = provider.createIndex(index, enablePartitioning).getStatement();
				try (final PreparedStatement ps = c.prepareStatement(sql);) {
					ps.execute();
				}
				catch (final SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(String.format("Could not create index %s on table %s...", index.getName(), index.getTable().getName()), e);
				}
				commitIfNecessary(c);
				return null;
			}
		});
		timer.stop();
		progress("Finished creating index %s on table %s in %s.", index.getName(), index.getTable().getName(), timer);
	}

	// Refreshes database statistics for the VERSION table after the bulk insert.
	private void collectStatisticsForVersionTable() throws TeamRepositoryException {
		final Schema schema = this.cmpmService.getSchema("com.ibm.team.repository");
		final Table versionTable = schema.getTable("VERSION");
		collectStatistics(versionTable);
	}

	// Runs the provider's statistics collection for one table in a read-write transaction and logs
	// the elapsed time.
	private void collectStatistics(final ITable table) throws TeamRepositoryException {
		Preconditions.checkArgument(table != null, "table must not be null");
		progress("Collecting database statistics for table %s...", table.getName());
		final Stopwatch timer = Stopwatch.createStarted();
		this.transactionService.runInTransaction(false, new IRepositoryRunnable<Void>() {

			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				final Connection c = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
				final IDbProvider dbProvider = ConfigurationManagementImportService.this.cmpmService.getDbProvider();
				dbProvider.collectStatisticsForTable(table, c);
				return null;
			}
		});
		timer.stop();
		progress("Finished collecting database statistics for table %s in %s.", table.getName(), timer);
	}

	// Some database providers need a commit before a dropped or created object is usable. Other
	// providers leave the transaction to commit normally.
	private void commitIfNecessary(final Connection c) throws TeamRepositoryException {
		if(this.cmpmService.getDbProvider().requiresCommitToClearPendingDrop()) {
			try {
				c.commit();
			}
			catch (final SQLException e) {
				throw TeamRepositoryExceptionHelper.wrapException(e);
			}
		}
	}

	// Returns the total number of rows inserted for all descendants of a stream. Child streams are
	// found through their parent baseline, whose parent is this stream; the query filters on
	// parent().parent().
	private int finalizeMappedStatesInChildStreams(final IConfigurationHandle streamHandle) throws TeamRepositoryException {
		// Find child streams of the stream
		final IBaseConfigurationQueryModel.IConfigurationQueryModel configModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		final IItemQuery query = IItemQuery.FACTORY.newInstance(configModel);
		query.filter(configModel.parent().parent()._eq(query.newItemHandleArg()));
		final List<IConfigurationHandle> childStreams = new ArrayList<>();
		debug("Searching for child streams of %s...", streamHandle);
		long start = System.currentTimeMillis();
		try (final IItemQueryResult result = this.serverQueryService.queryItems(query, new Object[] { streamHandle })) {
			while (result.hasNext()) {
				childStreams.add((IConfigurationHandle) result.nextHandle());
			}
		}
		long time = System.currentTimeMillis() - start;
		debug("Found %d child streams in %d ms.", childStreams.size(), time);
		// A leaf stream ends the recursion without fetching the stream.
		if (childStreams.isEmpty()) {
			return 0;
		}

		// For each child stream, duplicate the parent history for that stream
		// and likewise recursively for that stream's child streams
		final IConfiguration stream = fetchItem(streamHandle);
		progress("Finalizing stream \"%s\" and its %d child streams.", stream.getName(), childStreams.size());
		start = System.currentTimeMillis();
		int rowCount = 0;
		// Each child is finalized before its own children, so a descendant is always copied from a
		// parent stream already handled in this pass.
		for (final IConfigurationHandle childStream : childStreams) {
			rowCount += finalizedMappedStatesInStream(childStream);
			// Call back recursively for each child stream
			rowCount += finalizeMappedStatesInChildStreams(childStream);
		}
		time = System.currentTimeMillis() - start;
		progress("Finished finalizing stream \"%s\" and its %d child streams. Inserted %d rows in %d ms.", stream.getName(), childStreams.size(), rowCount, time);
		return rowCount;
	}

	// Copies a child stream's inherited history in one transaction. The source is the parent
	// baseline's own parent stream, and the baseline and stream creation times bound the copied
	// rows. Root streams and non-stream configurations are rejected.
	private int finalizedMappedStatesInStream(final IConfigurationHandle streamHandle) throws TeamRepositoryException {
		final IConfiguration stream = fetchItem(streamHandle);
		if (!stream.isStream()) {
			throw new IllegalArgumentException("stream must be a stream"); //$NON-NLS-1$
		}
		if (stream.getParent()==null) {
			throw new IllegalArgumentException("stream must not be a root stream"); //$NON-NLS-1$
		}
		progress("Finalizing stream \"%s\"", stream.getName());
		long start = System.currentTimeMillis();
		final IConfiguration parentBaseline = fetchItem(stream.getParent()); 
		final int rowCount = this.transactionService.runInTransaction(false, new IRepositoryRunnable<Integer>() {

			@Override
			public Integer run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The arguments are the baseline's creation time, the child stream's id and
				// creation time, and the id of the stream the baseline belongs to.
				return getVersionTable().duplicateRowsForStream(((IRdbRepositoryDataMediator) txMediator).getTxConnection(),
						false,
						parentBaseline.getCreationTime(),
						stream.getItemId(),
						stream.getCreationTime(),
						parentBaseline.getParent().getItemId(),
						null,
						null,
						transactionService);
			}
		});
		final long time = System.currentTimeMillis() - start;
		progress("Finished finalizing stream \"%s\". Inserted %d rows in %d ms.", stream.getName(), rowCount, time);
		return rowCount;
	}

	/**
	 * Initializes the import.
	 * <p>
	 * <ol>
	 * <li>Computes the dependencies for all pre-existing committed change sets.
	 * <li>Links each pre-existing <em>open</em> and <em>completed</em> change set with its {@link Configuration}.
	 * <li>Recreates the {@link Configuration} and the {@link ChangeSet#getConfiguration()} linkage for every pre-existing <em>committed</em> change set.
	 * <li>Fixes missing change set committed timestamps.
	 * </ol>
	 * <p>
	 * This method is idempotent; does nothing if already called and not yet {@link #reinitialize reinitialized} or finalized.
	 * 
	 * @throws TeamRepositoryException
	 *             A persistence related error occurred
	 * @see #finalizeMappedStates()
	 * @see #finalizeImport()
	 */
	@Override
	public void initialize() throws TeamRepositoryException {
		// Performs the admin and migration checks, then runs the one-time preparation if it has
		// not already completed.
		checkPermissionIsJazzAdmin();
		checkStateMigrationInProgress();
		internalInitialize();
	}

	// Runs the preparation steps once. The flag is set only after all steps succeed, so a failed
	// initialization is attempted again on the next call.
	private void internalInitialize() throws TeamRepositoryException {
		if ( !this.isInitialized ) {
			synchronized (this) {
				if ( !this.isInitialized ) { // double-checked locking on the volatile flag
					try {
						progress("Initializing... ");
						// The data repairs run before the global settings change, so a failed
						// repair leaves the system property and row-generator settings untouched.
						computeMissingChangeSetDependencies();
						linkChangeSetsAndConfigurations();
						recreateCommittedChangeSetConfigurations();
						fixChangeSetCommittedTimestampIssues();
						setImportInProgress();
						setConfigurationAmbiguityForImportItem();
						this.isInitialized = true;
					}
					finally {
						// Logged even when a step throws; in that case the flag stays false.
						progress("Initialization complete.");
					}
				}
			}
		}
	}

	/**
	 * Convenience method to finalize import of data.
	 * <p>
	 * Cleans up the state left by {@link #initialize()}.
	 * <p>
	 * This method is idempotent; does nothing if already called and not yet {@link #initialize() initialized}.
	 * 
	 * @throws TeamRepositoryException
	 *             A persistence related error occurred
	 * @see #initialize()
	 */
	public void finalizeImport() throws TeamRepositoryException {
		checkPermissionIsJazzAdmin();
		checkStateMigrationInProgress();
		internalFinalizeImport(false);
	}

	// Undoes initialization once: it checks change set creation times, restores the system
	// property and row-generator settings, and optionally migrates delivery data. The flag is
	// cleared in the finally block, so after a failure later finalize calls do nothing until
	// initialization runs again.
	private void internalFinalizeImport(boolean shouldMigrateDeliveredChangesData) throws TeamRepositoryException {
		if ( this.isInitialized ) {
			synchronized (this) {
				if ( this.isInitialized ) { // double-checked locking on the volatile flag
					try {
						progress("Finalizing... ");
						verifyChangeSetsCreationTime();
						restoreImportInProgress();
						restoreConfigurationAmbiguityForImportItem();
						// Only finalizeMappedStates passes true; finalizeImport and
						// finalizeMappedStatesInProjectAreas skip the delivery migration.
						if(shouldMigrateDeliveredChangesData)
							migrateDeliveredChangesData();
					}
					finally {
						progress("Finalization complete.");
						this.isInitialized = false;
					}
				}
			}
		}
	}

	// The property is process-wide, so every thread in the server sees it while the import is
	// initialized.
	private void setImportInProgress() {
		this.savedImportInProgress = System.setProperty("com.ibm.team.repository.migration.internal.service.AbstractMigrationService.importInProgress", "true");
	}

	// Restores the value saved at initialization, or removes the property when it did not exist
	// before.
	private void restoreImportInProgress() {
		if (this.savedImportInProgress == null) {
			System.clearProperty("com.ibm.team.repository.migration.internal.service.AbstractMigrationService.importInProgress");
		}
		else {
			System.setProperty("com.ibm.team.repository.migration.internal.service.AbstractMigrationService.importInProgress", this.savedImportInProgress);
			this.savedImportInProgress = null;
		}
	}

	// The row-generator settings change only on a configuration-aware server without multiple
	// configurations enabled. The saved flag records which branch ran.
	private void setConfigurationAmbiguityForImportItem() {
		if ( SimpleServerDescription.INSTANCE.isConfigurationAware() && !SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled() ) {
			ConfigurationAwareRowGeneratorUtils.enableLocalizedConfigurationDependentProperties();
			ConfigurationAwareRowGeneratorUtils.setConfigurationDependentNewCollectionId(false);
			this.savedConfigurationAmbiguityForImportItem = true;
		}
		else {
			this.savedConfigurationAmbiguityForImportItem = false;
		}
	}

	// Reverses the two row-generator changes in reverse order and clears the flag, so a second
	// call does nothing.
	private void restoreConfigurationAmbiguityForImportItem() {
		if ( this.savedConfigurationAmbiguityForImportItem ) {
			ConfigurationAwareRowGeneratorUtils.resetConfigurationDependentNewCollectionId();
			ConfigurationAwareRowGeneratorUtils.disableLocalizedConfigurationDependentProperties();
			this.savedConfigurationAmbiguityForImportItem = false;
		}
	}

	// Counts change sets that match the state filter and have dependenciesComputed false; when
	// there are any, it sends their ids to the configuration service in batches of batchSize.
	private void computeMissingChangeSetDependencies() throws TeamRepositoryException {
		progress("Checking for committed change sets with uncomputed dependencies...");
		BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.filter(model.state()._eq(2)._and(model.dependenciesComputed()._isFalse()));
		query.select(query.count(model.id()));
		int count;
		try (final IDataQueryResult result = this.serverQueryService.queryData(query, IServerQueryService.EMPTY_PARAMETERS)) {
			// A count query always returns exactly one row, so reading the first row is enough.
			count = result.nextDataRow().getInt(0);
		}
		progress("Found %,d committed change sets with uncomputed dependencies.", count);
		
		if (count==0) {
			return;
		}
		
		progress("Computing dependencies for committed change sets...");
		
		query = IDataQuery.FACTORY.newInstance(model);
		query.filter(model.state()._eq(2)._and(model.dependenciesComputed()._isFalse()));
		query.select(model.id());
		query.distinct();
		// Oldest change sets are sent first.
		query.orderByAsc(model.creationTime());
		
		count = 0; // reset
		final List<String> changeSetIds = new ArrayList<>(this.batchSize);
		try (final IDataQueryResult result = this.serverQueryService.queryData(query, IServerQueryService.EMPTY_PARAMETERS)) {
			while (result.hasNext()) {
				changeSetIds.add(result.nextDataRow().getString(0)); // query result is id
				// Example with 5000 ids and a batch size of 2048: two full batches are sent inside
				// the loop, and the remaining 904 are sent after it.
				if (changeSetIds.size() >= this.batchSize) {
					progress("Processing a batch of %,d change sets...", changeSetIds.size());
					this.internalLVConfigService.computeChangeSetDependencies(changeSetIds);
					count += changeSetIds.size();
					changeSetIds.clear();
				}
			}
		}
		if (!changeSetIds.isEmpty()) {
			progress("Processing a batch of %,d change sets...", changeSetIds.size());
			this.internalLVConfigService.computeChangeSetDependencies(changeSetIds);
			count += changeSetIds.size();
			changeSetIds.clear();
		}
		
		progress("Finished computing dependencies for committed change sets. Processed %,d change sets.", count);
	}

	/**
	 * Links open and completed change sets that have no configuration with their change set configurations.
	 */
	private void linkChangeSetsAndConfigurations() throws TeamRepositoryException {
		// Change sets are matched to configurations by URI: the change set's id equals the
		// configuration's id.
		progress("Linking open and completed change sets and change set configurations...");
		final IBaseChangeSetQueryModel.IChangeSetQueryModel changeSetModel = IBaseChangeSetQueryModel.IChangeSetQueryModel.ROOT;
		final IItemQuery query = IItemQuery.FACTORY.newInstance(changeSetModel);
		query.filter(query.and(changeSetModel.state()._eq(0)._or(changeSetModel.state()._eq(1)),
				changeSetModel.configuration()._isNull()));
		int count = 0;
		// Any failure is logged, then wrapped; the finally block still reports how many links were
		// made.
		try {
			try ( IItemQueryResult result = this.serverQueryService.queryItems(query, new Object[0]) ) {
				while ( result.hasNext() ) {
					count += linkChangeSetsAndConfigurationsBatch(result);
				}
			}
		}
		catch (final Exception e) {
			error(e, "Error while linking open and completed change sets and change set configurations");
			throw TeamRepositoryExceptionHelper.wrapException(e);
		}
		finally {
			progress("Finished linking open and completed change sets and change set configurations. Fixed %,d linkages.", count);
		}
	}

	// Runs in one new transaction and keeps pulling handles from the shared result until it is
	// exhausted. For each chunk it fetches the change sets and their configurations, then links
	// each pair in both directions.
	private int linkChangeSetsAndConfigurationsBatch(final IItemQueryResult changeSetQueryResult) throws TeamRepositoryException {
		return (Integer) this.transactionService.runInNewTransaction(false, new ITransactionRunnable() {

			@Override
			public Object run() throws TeamRepositoryException {
				int count = 0;
				while ( changeSetQueryResult.hasNext() ) {
					final IItemHandle[] changeSetHandles = changeSetQueryResult.nextHandles(batchSize);
					final IItem[] changeSetItems = repositoryItemService.fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
					final List<ChangeSet> changeSets = new ArrayList<>(changeSetItems.length);
					for ( IItem changeSetItem : changeSetItems ) {
						final ChangeSet changeSet = (ChangeSet) changeSetItem;
						final String uri = changeSet.getId();
						// A change set with no URI cannot be matched to a configuration, so it is
						// skipped.
						if ( uri == null || uri.length() == 0 ) {
							warn("Skipping change set because it has no URI: %s.", changeSet);
						}
						else {
							changeSets.add(changeSet);
						}
					}
					// When several configurations share a URI, the first one returned is used and
					// the rest are reported.
					final Map<String,Configuration> configsMap = new HashMap<>(changeSets.size());
					final IBaseConfigurationQueryModel.IConfigurationQueryModel configModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
					final IItemQuery configQuery = IItemQuery.FACTORY.newInstance(configModel);
					final String[] uriValues = new String[changeSets.size()];
					final IStringInputArg[] uriArgs = new IStringInputArg[changeSets.size()];
					for (int i=0; i<changeSets.size(); ++i) {
						uriValues[i] = changeSets.get(i).getId();
						uriArgs[i] = configQuery.newStringArg();
					}
					configQuery.filter(configModel.id()._in(uriArgs));
					try ( IItemQueryResult result = serverQueryService.queryItems(configQuery, uriValues) ) {
						while (result.hasNext()) {
							final IItemHandle[] configHandles = result.nextHandles(2048);
							final IItem[] configs = repositoryItemService.fetchItems(configHandles, IRepositoryItemService.COMPLETE);
							for ( IItem configItem : configs ) {
								final Configuration config = (Configuration) configItem;
								final Configuration presentConfig = configsMap.putIfAbsent(config.getId(), config);
								if ( presentConfig != null ) {
									warn("Found more than one change set configuration with URI %s. Using %s. Ignoring %s.",
											config.getId(), presentConfig, config);
								}
							}
						}
					}
					for (final ChangeSet changeSet : changeSets) {
						final Configuration configuration = configsMap.get(changeSet.getId());
						if ( configuration == null ) {
							warn("Skipping change set because no corresponding change set configuration exists: %s.", changeSet);
							continue;
						}
						// The requested modified times keep both items' existing modified
						// timestamps, so the linking does not look like a fresh edit.
						Timestamp modified = changeSet.getModified();
						ChangeSet changeSetWc = (ChangeSet) changeSet.getWorkingCopy();
						changeSetWc.setConfiguration(configuration);
						changeSetWc.setRequestedModified(modified);
						repositoryItemService.saveItemInTxn(changeSetWc);
						modified = configuration.getModified();
						Configuration configWc = (Configuration) configuration.getWorkingCopy();
						// The working copy is linked, not the stored change set, so both saved
						// items point at each other's new state.
						configWc.setChangeSet(changeSetWc);
						configWc.setRequestedModified(modified);
						repositoryItemService.saveItemInTxn(configWc);
						++count;
					}
				}
				progress("Linked a batch of %,d open and completed change sets and change set configurations.", count);
				return count;
			}

		});
	}

	// Creates a configuration for each change set that matches the state filter, has an id, and
	// has no configuration with that id. Each call to the batch method handles one chunk in its
	// own transaction.
	private void recreateCommittedChangeSetConfigurations() throws TeamRepositoryException {
		progress("Recreating committed change set configurations...");
		final BaseChangeSetQueryModel.ChangeSetQueryModel csModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		final IItemQuery query = IItemQuery.FACTORY.newInstance(csModel);
		final IBaseConfigurationQueryModel.IConfigurationQueryModel configModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		query.filter(csModel.state()._eq(2)
				._and(csModel.id()._isNull()._not())
				._and(csModel._exists(configModel, csModel.id(), configModel.id(), null)._not()));
		int count = 0;
		try {
			try ( IItemQueryResult result = this.serverQueryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS) ) {
				while ( result.hasNext() ) {
					count += recreateCommittedChangeSetConfigurationsBatch(result);
				}
			}
		}
		catch (final Exception e) {
			error(e, "Error while recreating committed change set configurations");
			throw TeamRepositoryExceptionHelper.wrapException(e);
		}
		finally {
			progress("Finished recreating committed change set configurations. Created %,d change set configurations.", count);
		}
	}

	// Fetches one chunk of change sets and their parent streams in parallel arrays indexed alike.
	// It creates the missing change set configuration, then relinks the change set to it,
	// preserving both modified times.
	private int recreateCommittedChangeSetConfigurationsBatch(final IItemQueryResult changeSetQueryResult) throws TeamRepositoryException {
		return this.transactionService.runInNewTransaction(false, new ITransactionRunnable<Integer>() {

			@Override
			public Integer run() throws TeamRepositoryException {
				final IItemHandle[] changeSetHandles = changeSetQueryResult.nextHandles(batchSize);
				final IItem[] changeSets = repositoryItemService.fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
				final IConfigurationHandle[] parentStreamHandles = new IConfigurationHandle[changeSets.length];
				for ( int i = 0; i < changeSets.length; ++i ) {
					parentStreamHandles[i] = ((ChangeSet) changeSets[i]).getParentStream();
				}
				final IItem[] parentStreams = repositoryItemService.fetchItems(parentStreamHandles, IRepositoryItemService.COMPLETE);
				int count = 0;
				for ( int i = 0; i < changeSets.length; ++i ) {
					final ChangeSet changeSet = (ChangeSet) changeSets[i];
					final Configuration parentStream = (Configuration) parentStreams[i];
					// An entry that comes back null from the fetch is skipped, so that change set
					// keeps no configuration.
					if ( parentStream == null ) {
						warn("Skipping change set because its parent stream does not exist: %s.", changeSet);
						continue;
					}
					// A creation time earlier than the parent stream's is only reported; the
					// configuration is still created.
					if ( changeSet.getCreationTime().before(parentStream.getCreationTime()) ) {
						warn("Change set creation time is before that of its parent stream: %s.", changeSet);
					}
					final Timestamp modifiedTime = changeSet.getModified();

					// create new Configuration with data from ChangeSet and its parent stream

					final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
					configuration.setType(ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);

					configuration.setParent(changeSet.getParentStream());                //change set's parent stream
					// The change set name may be longer than a configuration name allows, so it is
					// truncated to fit.
					configuration.setName(getConfigurationName(changeSet.getName()));    //copy from change set
					configuration.setId(changeSet.getId());                              //copy from change set
					configuration.setChangeSet((IChangeSetHandle) changeSet.getItemHandle());
					configuration.setCreationTime(changeSet.getCreationTime());          //copy from change set
					configuration.setCreator(changeSet.getCreator());                    //copy from change set
					configuration.setRequestedModified(modifiedTime);                    // copy from ChangeSet 

					configuration.setComponent(parentStream.getComponent());
					configuration.setContextId(parentStream.getContextId());
					configuration.setArchived(parentStream.isArchived());

					// The configuration is saved first, so the change set can be linked to its
					// handle.
					repositoryItemService.saveItemInTxn(configuration);

					final ChangeSet changeSetWc = (ChangeSet) changeSet.getWorkingCopy();
					changeSetWc.setRequestedModified(modifiedTime);
					changeSetWc.setConfiguration((IConfigurationHandle) configuration.getItemHandle());
					repositoryItemService.saveItemInTxn(changeSetWc);

					++count;
				}
				progress("Recreated a batch of %,d committed change set configurations.", count);
				return count;
			}

		});
	}

	// Truncates a name to the configuration name's maximum UTF-8 byte size, one char at a time,
	// keeping every char that fits. With a 5-byte limit, "abcdéf" keeps a, b, c, d (4 bytes); é
	// would reach 6, so the result is "abcd". Names that already fit are returned unchanged.
	private String getConfigurationName(final String name) {
		final ItemUtil.StringLengthViolation violation = ItemUtil.validateStringPropertySize(
				VvcmodelPackage.Literals.CONFIGURATION__NAME, name);
		if ( violation != null ) {
			final long maxBytes = violation.getMaxSize();
			final StringBuilder builder = new StringBuilder();
			final Charset utf8 = Charset.forName("UTF-8");
			long totalBytes = 0;
			for ( int i = 0; i < name.length() ; ++i ) {
				final char c = name.charAt(i);
				final int charBytes = String.valueOf(c).getBytes(utf8).length;
				totalBytes += charBytes;
				if ( totalBytes > maxBytes ) {
					break;
				}
				builder.append(c);
			}
			final String configName = builder.toString();
			assert ItemUtil.validateStringPropertySize(
					VvcmodelPackage.Literals.CONFIGURATION__NAME, configName) == null;
			return configName;
		}
		return name;
	}

	/**
	 * Forces reinitialization.
	 * 
	 * @see #initialize()
	 */
	public synchronized void reinitialize() throws TeamRepositoryException {
		// Synchronized, so it cannot interleave with another initialization or finalization.
		// Global settings are restored before the flag is cleared, so internalInitialize saves
		// fresh values rather than ones this service changed itself.
		checkPermissionIsJazzAdmin();
		checkStateMigrationInProgress();
		if ( this.isInitialized ) {
			restoreImportInProgress();
			restoreConfigurationAmbiguityForImportItem();
		}
		this.isInitialized = false;
		internalInitialize();
	}

	/**
	 * Collect database statistics for a given schema.
	 */
	@Override
	public void collectStatistics(final ISchema schema) throws TeamRepositoryException {
		checkPermissionIsJazzAdmin();
		checkStateMigrationInProgress();
		Preconditions.checkArgument(schema != null, "Schema must not be null");
		progress("Collecting database statistics for schema %s...", schema.getName());
		this.transactionService.runInTransaction(false, new IRepositoryRunnable<Void>() {

			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				final Connection c = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
				final IDbProvider dbProvider = ConfigurationManagementImportService.this.cmpmService.getDbProvider();
				dbProvider.collectStatistics(schema, c);
				return null;
			}
		});
		progress("Finished collecting database statistics for schema %s.", schema.getName());
	}

	/**
	 * Migrates change set delivery information.
	 * <p>
	 * First adds change set primals, then copies them to child streams,
	 * then validates the migrated data against the delivered change service.
	 * 
	 * @throws TeamRepositoryException
	 */
	private void migrateDeliveredChangesData() throws TeamRepositoryException {
		progress("Migrating change set delivery information");
		// Order matters: the primal records must exist before they are copied to child streams,
		// and validation reads what both steps wrote.
		addChangeSetPrimals();
		copyPrimalsToChildStreams();
		validateDeliveredChangeMigratedData();
		progress("Finished migration for change set delivery");
	}

	// For each change set with a non-empty merged-from list and matching the state filter,
	// processed oldest committed first, writes its primal records in a transaction of its own.
	// Progress is logged every 100 change sets, and any failure ends the pass wrapped as a
	// TeamRepositoryException.
	private void addChangeSetPrimals() throws TeamRepositoryException {
		int count = 0;
		BaseChangeSetQueryModel.ChangeSetQueryModel csModel =   BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(csModel);
		query.filter(csModel.mergedFrom()._isEmpty()._not()._and(csModel.state()._eq(2)));
		query.orderByAsc(csModel.committed());
		query.distinct();
		try (IItemQueryResult result = this.serverQueryService.queryItems(query, new Object[0])) {
			 while (result.hasNext()) {
				count += 1;
				if (count % 100 == 0) {
					progress("Processed %d change sets", count);
				}
				ChangeSet changeSet = fetchItem(result.nextHandle());
				debug("Processing Target changeSet: %s, stream: %s, state: %d, committed: %s", changeSet.getItemId().getUuidValue(),
						changeSet.getParentStream().getItemId().getUuidValue(), changeSet.getState().getValue(), changeSet.getCommitted());
				
				if (!changeSet.isSetCommitted() && changeSet.getState() != ChangeSetState.COMMITTED_LITERAL) {
					throw new TeamRepositoryException("ChangeSet committed timestamp cannot be null");
				}

				IRepositoryRunnable<Boolean> writeTxBlock = new IRepositoryRunnable<Boolean>() {

					@Override
					public Boolean run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						DeliveryServiceDAO dao = getDeliveryServiceDAO(txMediator);
					
						// STEP1: Find the source configuration for the given changeset where it was merged from.
						UUID sourceConfigId = getSourceConfiguration(changeSet);
						debug(new StringBuilder("Source configuration calculated using changesets: ").append(sourceConfigId).toString());

						// STEP2. Now get the primal entries of the mergedFrom changesets

						List<IChangeSetHandle> handles = changeSet.getMergedFrom();
						// Example: merged-from is A and B, and the table holds A -> [X, Y]. B has
						// no entry, so B counts as its own primal; adding A's primals gives the
						// set {B, X, Y}.
						Map<UUID, List<UUID> > changeSetPrimals = dao.queryChangeSetPrimalsTable(handles);
						Set<UUID> primals = new HashSet<UUID>();
						handles.forEach(handle -> {
							if (changeSetPrimals.containsKey(handle.getItemId()) == false) {
								primals.add(handle.getItemId());
							}
						});
						debug("changeset primals actual count: %d for changeset: %s", primals.size(), changeSet.getItemId().getUuidValue());

						changeSetPrimals.forEach((k, v) -> { v.forEach(id -> primals.add(id)); });

						progress("changeset primals total count: %d for changeset: %s", primals.size(), changeSet.getItemId().getUuidValue());

						// STEP3. Add the primals of the mergedFrom changesets to the changeSet where they were merged into
						debug("Adding primal entries to Change_Set_Primal table");
						// Primals are recorded against the source configuration, which is null
						// when no merged-from change set has a parent stream.
						dao.addChangeSetPrimals(changeSet.getItemId(), primals, sourceConfigId);

						// STEP4. Create one more entry for this changeSet mapping target configuration (as if this changeset is primal for itself).
						if (checkIfAllChangesAccepted(changeSet) == false) {
							debug("changeSet: %s, primal: %s, configId: %s", changeSet.getItemId().getUuidValue(),
									changeSet.getItemId().getUuidValue(), sourceConfigId.getUuidValue());
							dao.addChangeSetPrimals(changeSet.getItemId(), changeSet.getItemId(), changeSet.getParentStream().getItemId());
						}

						return true;
					}
				};

				transactionService.runInTransaction(false, writeTxBlock);
				debug("Finished processing target changeSet: %s", changeSet.getItemId().getUuidValue());
			 }
		}
		catch (Exception e) {
			throw TeamRepositoryExceptionHelper.wrapException(e);
		}
	}

	/**
	 * Finds the source configuration where does the changeset was merged from.
	 * @param changeSet the change set whose merged-from change sets are examined
	 * @return the id of the most recently created parent stream of the merged-from change sets, or null if none
	 * @throws TeamRepositoryException
	 */
	private UUID getSourceConfiguration(IChangeSet changeSet) throws TeamRepositoryException {
		debug(">getSourceConfiguration: changeSet: %s", changeSet);
		BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		// The in-list helper creates one argument per merged-from handle; its values are passed as
		// the query parameters.
		final LocalConfigMgmtCommonUtil.InClauseObject inHandleList =   LocalConfigMgmtCommonUtil.inHandleList(model.itemId(),  query, changeSet.getMergedFrom());
		query.filter(inHandleList.predicate);
		query.orderByDsc(model.parentStream().creationTime());
		query.select(model.parentStream().itemId());
		query.distinct();
		// Sorting by parent-stream creation time descending and keeping one row gives the newest
		// parent stream among the merged-from change sets.
		query.setResultLimit(1);

		try ( IDataQueryResult queryResult = serverQueryService.queryData(query, inHandleList.values.toArray()); ){
			if (queryResult.hasNext()) {
				IDataRow row = queryResult.nextDataRow();
				UUID itemId = UUID.valueOf(row.getString(0));
				debug("<getSourceConfiguration: query result: %s", itemId);
				return itemId;
			}
		}
		catch (TeamRepositoryException ex) {
			error(ex, "<getSourceConfiguration: query failed");
			throw TeamRepositoryExceptionHelper.wrapException(ex);
		}
		debug("<getSourceConfiguration: no query result");
		return null;
	}

	// Returns true when some delivered-change record for a merged-from change set targets this
	// change set's parent stream and shares its modified time with a delivered-change record of
	// this change set.
	private boolean checkIfAllChangesAccepted(IChangeSet changeSet) throws TeamRepositoryException {
		BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel dcModel = BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel.ROOT;
		final BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel dcModel2 = BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(dcModel);
		final LocalConfigMgmtCommonUtil.InClauseObject inHandleList =   LocalConfigMgmtCommonUtil.inHandleList(dcModel.changeSet().itemId(), query, changeSet.getMergedFrom());
		IPredicate filter =  inHandleList.predicate._and(dcModel.targetStream().itemId()._eq(query.newUUIDArg()))._and(dcModel._exists(dcModel2, dcModel2.modified(), dcModel.modified(), dcModel2.changeSet().itemId()._eq(query.newUUIDArg())));
		query.filter(filter);

		// Parameters must follow the order the arguments were created: the in-list values, then
		// the target stream id, then this change set's id.
		List<Object> parameters = new ArrayList<Object>();
		parameters.addAll(inHandleList.values);
		parameters.add(changeSet.getParentStream().getItemId());
		parameters.add(changeSet.getItemId());
		try (IItemQueryResult queryResult = serverQueryService.queryItems(query, parameters.toArray());){
			return queryResult.hasNext();
		}
		catch (Exception e) {
			throw TeamRepositoryExceptionHelper.wrapException(e);
		}
	}

	// For each stream of type 0 that has a parent, oldest first, copies the primal records it
	// inherits from its parent baseline. Each stream is handled in a transaction of its own.
	private void copyPrimalsToChildStreams() throws TeamRepositoryException {
		IBaseConfigurationQueryModel.IConfigurationQueryModel cModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IDataQuery configQuery = IDataQuery.FACTORY.newInstance(cModel);
		configQuery.filter(cModel.type()._eq(0)._and(cModel.parent()._isNull()._not()));
		configQuery.orderByAsc(cModel.creationTime());
		configQuery.select(cModel.itemId(), cModel.parent().itemId());
		int count = 0;
		try ( IDataQueryResult configResult = serverQueryService.queryData(configQuery, new Object[0]); ){
			while (configResult.hasNext()) {
				count += 1;
				if (count % 100 == 0) {
					progress("Processed %d child streams", count);
				}
				IDataRow row = configResult.nextDataRow();
				final UUID itemId = row.getUUID(0);
				// The parent of a child stream is a baseline, which the DAO receives fully
				// fetched.
				final UUID baselineId = row.getUUID(1);
				debug("Processing child stream: %s", itemId.getUuidValue());
				IRepositoryRunnable<Boolean> txBlock = new IRepositoryRunnable<Boolean>() {
					@Override
					public Boolean run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						IConfigurationHandle childStream = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(itemId, null);
						IConfigurationHandle baseline = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(baselineId, null);
						getDeliveryServiceDAO(txMediator).copyPrimalsToChildStream(childStream,fetchItem(baseline));
						return true;
					}
				};
				transactionService.runInTransaction(false, txBlock);
				debug("Finished processing child stream: %s", itemId.getUuidValue());
			}
		}
	}

	// Checks each change set migrated by addChangeSetPrimals on a thread pool. The
	// delivered-change service's streams must all appear among the DAO's streams, and the primal
	// count must be at least the merged-from count. The first failing task fails the whole pass.
	private void validateDeliveredChangeMigratedData() throws TeamRepositoryException {
		BaseChangeSetQueryModel.ChangeSetQueryModel csModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(csModel);
		query.filter(csModel.mergedFrom()._isEmpty()._not()._and(csModel.state()._eq(2)));
		query.orderByAsc(csModel.committed());
		query.distinct();

		// handleRejections is true so that a full queue makes the submitter re-queue the task
		// instead of throwing.
		ThreadPoolExecutor service = getExecutorService("validateDeliveredChangeData", true);
		List<Future<Boolean>> tasks = new ArrayList<Future<Boolean>>();
		try (IItemQueryResult result = serverQueryService.queryItems(query, new Object[0]);) {
			while (result.hasNext()) {
				ChangeSet changeSet = fetchItem(result.nextHandle());
				Future<Boolean> task = service.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						Collection<IConfigurationHandle> lvHandles = ((IDeliveredChangeService)getService( IDeliveredChangeService.class)).getAllStreamsChangeSetWasDeliveredTo(changeSet);

						IRepositoryRunnable<Collection<IConfigurationHandle>> txBlock1 = new IRepositoryRunnable<Collection<IConfigurationHandle>>() {

							@Override
							public Collection<IConfigurationHandle> run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
								DeliveryServiceDAO dao = getDeliveryServiceDAO(txMediator);
								return dao.getAllStreamsChangeSetWasDeliveredTo(changeSet);
							}
						};

						Collection<IConfigurationHandle> configHandles = transactionService.runInTransaction(true, txBlock1);
						Collection<IConfigurationHandle> actual = new ItemHandleSet(configHandles);
						// Only inclusion is required: streams the DAO reports beyond the service's
						// list do not fail validation.
						if (!actual.containsAll(lvHandles)) {
							throw new TeamRepositoryException(new StringBuilder("Validation failed!\n")
									.append(" ChangeSet: ").append(changeSet.getItemId().getUuidValue())
									.append("\nConfigHandles: ").append(configHandles)
									.append("\nLVConfigHandles: ").append(lvHandles).toString());
						}

						// Checking the interrupt flag between the two checks lets shutdownNow in
						// the finally block stop tasks that are still running after another task
						// fails.
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException(new StringBuilder("Thread interrupted while execution: ")
									.append(Thread.currentThread().getName()).toString());
						}

						IRepositoryRunnable<Integer> txBlock2 = new IRepositoryRunnable<Integer>() {
							@Override
							public Integer run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
								DeliveryServiceDAO dao = getDeliveryServiceDAO(txMediator);
								Map<UUID, List<UUID>> changeSetPrimals = dao.queryChangeSetPrimalsTable(Arrays.asList(new IChangeSetHandle[] { changeSet }));
								return changeSetPrimals.get(changeSet.getItemId()).size();
							}
						};

						Integer actualCount = transactionService.runInTransaction(true, txBlock2);
						// Example: with 3 merged-from change sets, 3 or more primal records pass,
						// and 2 fail.
						if (actualCount < changeSet.getMergedFrom().size()) {
							throw new TeamRepositoryException(
									new StringBuilder("Validation failed!\n ChangeSet ")
									.append(changeSet.getItemId().getUuidValue())
									.append(" primal's count ").append(actualCount)
									.append(" doesn't match with changeset merged from count ")
									.append(changeSet.getMergedFrom().size()).toString());
						}

						progress("Validation successful for changeset: %s", changeSet.getItemId().getUuidValue());
						return true;
					}
				});
				tasks.add(task);
			}
			// Waits for every task to finish before reading results; get rethrows a task's failure
			// as ExecutionException, which is wrapped below.
			shutdown(service);
			for (Future<Boolean> task : tasks) {
				task.get();
			}
		}
		catch (RejectedExecutionException | TeamRepositoryException | ExecutionException | InterruptedException ex) {
			throw TeamRepositoryExceptionHelper.wrapException( ex);
		}
		finally {
			// Runs whatever the outcome; after the normal path the pool is already shut down and
			// this does nothing.
			shutdownNow(service);
		}
	}

	// A new DAO is built for each transaction because it is bound to that transaction's
	// connection.
	private DeliveryServiceDAO getDeliveryServiceDAO(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator)txMediator;
		return new DeliveryServiceDAO(mediator.getTxConnection(), 
				(IComponentMetadataProviderManagerService)getService(IComponentMetadataProviderManagerService.class));
	}

	// For change sets that match the state filter and have no committed time, sets the committed
	// time to the creation time while keeping the modified time. Working copies are saved in
	// batches of batchSize, each batch in a new transaction.
	private void fixChangeSetCommittedTimestampIssues() throws TeamRepositoryException {
		/*
		 * Find change sets with committed timestamp set to null.
		 */
		progress("Setting missing committed timestamps in change sets...");
		final BaseChangeSetQueryModel.ChangeSetQueryModel csModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		final IItemQuery query = IItemQuery.FACTORY.newInstance(csModel);
		query.filter(csModel.state()._eq(2)._and(csModel.committed()._isNull()));
		query.distinct();
		int count = 0;
		final List<ChangeSet> workingCopies = new ArrayList<>(this.batchSize);
		try {
			try ( IItemQueryResult result = serverQueryService.queryItems(query, new Object[0]) ) {
				while ( result.hasNext() ) {
					final IItemHandle[] changeSetHandles = result.nextHandles(this.batchSize);
					final IItem[] changeSetItems = this.repositoryItemService.fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
					for ( IItem item : changeSetItems ) {
						final ChangeSet changeSet = (ChangeSet) item;
						final Timestamp modified = changeSet.getModified();
						final Timestamp creationTime = changeSet.getCreationTime(); 
						progress("Setting committed timestamp to %s in change set %s", creationTime, changeSet.getItemId());
						final ChangeSet changeSetWc = (ChangeSet) changeSet.getWorkingCopy();
						changeSetWc.setCommitted(changeSet.getCreationTime());
						changeSetWc.setRequestedModified(modified);
						workingCopies.add(changeSetWc);
						// Saving is triggered by the number of collected copies, not by fetch
						// boundaries, so a batch may combine items from two fetched chunks.
						if ( workingCopies.size() >= this.batchSize ) {
							saveItemsInTxn(workingCopies);
							count += workingCopies.size();
							workingCopies.clear();
						}
					}
				}
				if ( !workingCopies.isEmpty() ) {
					saveItemsInTxn(workingCopies);
					count += workingCopies.size();
					workingCopies.clear();
				}
			}
		}
		catch (final TeamRepositoryException e) {
			throw TeamRepositoryExceptionHelper.wrapException(e);
		}
		progress("Finished setting missing committed timestamps in change sets. Updated %,d change sets.", count);
	}

	// Saves all items in one new transaction; an empty collection opens no transaction.
	private <T extends IItem> void saveItemsInTxn(final Collection<T> items) throws TeamRepositoryException {
		if ( !items.isEmpty() ) {
			this.transactionService.runInNewTransaction(false, new ITransactionRunnable() {

				@Override
				public Object run() throws TeamRepositoryException {
					for ( T item : items ) {
						repositoryItemService.saveItemInTxn(item);
					}
					return null;
				}

			});
		}
	}

	// Builds a fixed pool of DATA_CHECK_THREAD_COUNT threads with an unbounded queue and named
	// threads. When handleRejections is set, a rejected task is put back on the queue unless the
	// pool is already shut down; an interrupt during the put becomes RejectedExecutionException.
	private ThreadPoolExecutor getExecutorService(String threadName, boolean handleRejections) {
		LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		ThreadPoolExecutor service = new ThreadPoolExecutor(DATA_CHECK_THREAD_COUNT, DATA_CHECK_THREAD_COUNT, 0L, TimeUnit.MILLISECONDS, queue,
				new ThreadFactoryBuilder().setNameFormat("threadPool-%d-" + threadName).build());
		if (handleRejections) {
			service.setRejectedExecutionHandler(new RejectedExecutionHandler() {

				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					if (!service.isShutdown()) {
						try {
							service.getQueue().put(r);
						}
						catch (InterruptedException e) {
							throw new RejectedExecutionException(e);
						}
					}
				}

			});
		}
		return service;
	}

	// Waits until the pool terminates, lengthening each wait by one minute: 1, then 2, then 3
	// minutes, and so on. An interrupt while waiting is wrapped in TeamRepositoryException.
	private void shutdown(ThreadPoolExecutor service) throws TeamRepositoryException {
		if (!service.isShutdown()) {
			service.shutdown();
		}
		long waited = 0;
		while (!service.isTerminated()) {
			waited += 1;
			try {
				if (!service.awaitTermination(waited, TimeUnit.MINUTES)) {
					debug(new StringBuilder("Awaiting shutdown for executor. Waited ").append(waited).append(" seconds so far. Current active task count is: ")
							.append(service.getActiveCount()).toString());
				}
			}
			catch (InterruptedException ex) {
				throw new TeamRepositoryException(ex);
			}
		}
	}

	// Interrupts running tasks and discards queued ones, unless the pool was already shut down.
	private void shutdownNow(ThreadPoolExecutor service) {
		if (!service.isShutdown()) {
			service.shutdownNow();
		}
	}

	// Fails finalization when the version table reports any change set with an incorrect creation
	// time. The query runs read-only, and the ids found are not included in the message.
	private void verifyChangeSetsCreationTime() throws TeamRepositoryException {
		final List<UUID> changeSetIds = this.transactionService.runInTransaction(true, txMediator -> {
			final RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
			return getVersionTable().getChangeSetsWithIncorrectCreationTime(mediator.getTxConnection(), true);
		});
		if(changeSetIds.size() > 0){
			throw new TeamRepositoryException(String.format("Validation failed! Found changesets with incorrect creation timestamps."));
		}
	}
}
