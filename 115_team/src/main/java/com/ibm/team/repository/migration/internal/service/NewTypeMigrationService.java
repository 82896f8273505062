/*
 * Migrates repository item states whose types registered handlers claim, working in small
 * transactions, and can later compact rows keyed with a leading '-' into rows keyed with a leading
 * '_'. runEstimate only counts the work. runOnlineProcessing writes a settings file and computes
 * totals into a status kept in JAZZ.PROPERTIES. It then builds an ItemStateQueue and calls
 * loopUntilCompletion, which reruns run() as one transaction per batch, with a throttling delay,
 * until it returns -1. runOfflineProcessing reuses that path without throttling, then rewrites
 * ITEM_STATES, ITEM_CURRENTS, ITEM_TYPES and link discriminators, and records the server version.
 * runRevert lets handlers undo their work and deletes the '-' rows. Every entry point shares the
 * handler and type maps, which initNewTypeHandlers builds once, and the status and queue fields
 * are shared between the set-up transaction and run().
 */
package com.ibm.team.repository.migration.internal.service;

import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.AuditableLinkUtils;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.MessageBundle;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.migration.internal.util.NewTypeHandlerRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.productregistry.IProductElementDescriptor;
import com.ibm.team.repository.service.productregistry.ProductRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The class is its own transaction body: loopUntilCompletion hands this to runInTransaction, so
 * each call of run() is one migration batch. The fields below are read and written without locking
 * by every entry point.
 */
public class NewTypeMigrationService extends AbstractService implements INewTypeMigrationService, IRepositoryRunnable<Long> {

	private static final String NLS_transientSqlException = "NewTypeMigrationService.transientSqlException";
	private static final String NLS_noNewTypeHandlersFound = "NewTypeMigrationService.noNewTypeHandlersFound";
	private static final String NLS_statusConsoleMsg = "NewTypeMigrationService.statusConsoleMsg";
	private static final String NLS_statusConsoleMsg2 = "NewTypeMigrationService.statusConsoleMsg2";
	private static final String NLS_newTypeHandlerFound = "NewTypeMigrationService.newTypeHandlerFound";
	private static final String NLS_startingOnlineMigration = "NewTypeMigrationService.startingOnlineMigration";
	private static final String NLS_noMoreItemsToProcess = "NewTypeMigrationService.noMoreItemsToProcess";
	private static final String NLS_runningOnlineMigration = "NewTypeMigrationService.runningOnlineMigration";
	private static final String NLS_runningOnlineMigrationBreakdown = "NewTypeMigrationService.runningOnlineMigrationBreakdown";
	private static final String NLS_finishedOnlineMigration = "NewTypeMigrationService.finishedOnlineMigration";
	private static final String NLS_startingPostOnlineMigration = "NewTypeMigrationService.startingPostOnlineMigration";
	private static final String NLS_cleanedTable = "NewTypeMigrationService.cleanedTable";
	private static final String NLS_removedDeletedItems = "NewTypeMigrationService.removedDeletedItems";
	private static final String NLS_cleaningTable = "NewTypeMigrationService.cleaningTable";
	private static final String NLS_finishedPostOnlineMigration = "NewTypeMigrationService.finishedPostOnlineMigration";
	private static final String NLS_errorProcessingState = "NewTypeMigrationService.errorProcessingState";
	private static final String NLS_startingOnlineMigrationReversal = "NewTypeMigrationService.startingOnlineMigrationReversal";
	private static final String NLS_finishedOnlineMigrationReversal = "NewTypeMigrationService.finishedOnlineMigrationReversal";
	private static final String NLS_findingNumberOfStatesToProcess = "NewTypeMigrationService.findingNumberOfStatesToProcess";
	private static final String NLS_estimateItemCount = "NewTypeMigrationService.estimateItemCount";
	private static final String NLS_stopRequestedByUser = "NewTypeMigrationService.stopRequestedByUser";
	private static final String NLS_noDataToMigrate = "NewTypeMigrationService.noDataToMigrate";
	private static final String NLS_cannotDeleteSettingsFile = "NewTypeMigrationService.cannotDeleteSettingsFile";
	private static final String NLS_itemHasBeenDeleted = "NewTypeMigrationService.itemHasBeenDeleted";
	private static final String NLS_itemStateCannotBeFound = "NewTypeMigrationService.itemStateCannotBeFound";
	private static final String NLS_noStateFailures = "NewTypeMigrationService.noStateFailures";
	private static final String NLS_nStateFailuresOccurred = "NewTypeMigrationService.nStateFailuresOccurred";
	private static final String NLS_simpleItemWasModified = "NewTypeMigrationService.simpleItemWasModified";
	
	private static final String NLS_couldNotInitJpiMappings = "NewTypeMigrationService.couldNotInitJpiMappings";
	
	private static final String NLS_alreadyMigrated = "NewTypeMigrationService.alreadyMigrated";
	private static final String NLS_tooManyRetryableExceptions = "NewTypeMigrationService.tooManyRetryableExceptions";
	
	// These are keys in the OnlineMigrateSettings.cfg file
	private static final String SETTING_numStatesPerRun = "numStatesPerRun";
	private static final String SETTING_priority = "priority";

	// Configuration properties
	private static final String TSP_ignoreErrors = "newTypeMigrationService.ignoreErrors";
	/**
	 * A comma-separated list of type names or type dbids, read by errorsOnTypeCanBeIgnored
	 * whenever a state fails.
	 */
	private static final String TSP_ignoreErrorsOnTypes = "newTypeMigrationService.ignoreErrorsOnTypes";
	/**
	 * Read with Boolean.getBoolean, so it is a JVM system property, not a service configuration
	 * property. When true, runRevert empties every table named in newTables.txt.
	 */
	private static final String SP_clearNewTablesOnRevert = "NewTypeMigrationService.clearNewTablesOnRevert";
	
	/**
	 * This key is used to name a property in the JAZZ.PROPERTIES table.  The presence of the property with a
	 * value corresponding to the current server version means that this service has already fully executed.
	 */
	private static final String JP_migratedToLevel = "NewTypeMigrationService.migratedToLevel";

	/**
	 * These are relative paths, so they resolve against the working directory of the server
	 * process.
	 */
	protected static final String FILE_newTablesTxt = "newTables.txt";
	protected static final String FILE_settings = "OnlineMigrateSettings.cfg";
	protected static final String FILE_onlineMigrateStop = ".onlineMigrateStop";

	/**
	 * Checked after each online batch is saved. If the file exists, run returns -1 and
	 * loopUntilCompletion skips its finished message. Offline processing never looks at it.
	 */
	private File stopSignalFile = new File(FILE_onlineMigrateStop);

	/**
	 * Keyed by IItem class and null until initNewTypeHandlers runs; that null check is what makes
	 * initialisation happen only once. Keys match subclasses through isAssignableFrom.
	 */
	private Map<Class<? extends IItem>, INewTypeHandler> newTypeHandlers;
	/**
	 * Maps each old item type to its replacement. handleAuditableLink uses it to retarget link
	 * references, and a non-empty map adds AuditableLink states to the queue.
	 */
	private Map<IItemType, IItemType> replaceTypes = new HashMap<IItemType, IItemType>();
	/**
	 * Maps old type dbid to new type dbid, filled only when the new type already has a dbid. Being
	 * a TreeMap, its keys join into the SQL IN list in ascending order.
	 */
	private Map<Integer, Integer> replaceTypeDbIds = new TreeMap<Integer, Integer>();
	/**
	 * Dbids of the item types whose states get migrated. They are joined into SQL IN lists and
	 * handed to ItemStateQueue.
	 */
	private List<Integer> oldItemTypeDbIds = new LinkedList<Integer>();
	
	/**
	 * Created in the set-up transaction of runOnlineProcessing and drained by run(). On a
	 * retryable failure it is rewound to the position the batch started from.
	 */
	private ItemStateQueue itemStateQueue;

	/**
	 * Read once from a JVM system property when the class loads. When true, loopUntilCompletion
	 * stops after the first transaction that succeeds.
	 */
	private static final boolean abortAfterFirstIteration = Boolean.getBoolean("NewTypeMigrationService.abortAfterFirstIteration");

	private static JazzLog log = JazzLog.getLog(NewTypeMigrationService.class);
	/**
	 * A separate logger for per-state trace lines: transaction start and end, each queue entry,
	 * skip reasons and error messages.
	 */
	private static JazzLog statesLog = JazzLog.getLog("OnlineMigrateStatesProcessedLogger");

	/**
	 * Used only to render modelVersionChanges in the start-up log message. Simple mode is on, and
	 * dates go through the ISO8601DTP filter.
	 */
	static final JsonSerializer msgSerializer = new JsonSerializer().setProperty("JsonSerializer.simpleMode", true)
		.addFilters(ISO8601DTP.class);

	/**
	 * Set only by runOfflineProcessing. When true it removes the throttle delay, the one-day skip
	 * for simple items and the stop-file check. It also selects the offline completion estimate
	 * and passes false as the last ItemStateQueue argument.
	 */
	private boolean isInOfflineProcessing = false;

	/**
	 * The share of wall-clock time spent inside transactions, as a percentage: the delay formula
	 * makes runTime/(runTime+delay) equal priority/100. Set by runOnlineProcessing and overwritten
	 * whenever the settings file is read.
	 */
	private Integer priority;
	private Integer numStatesPerRun;
	
	/**
	 * Loaded from JAZZ.PROPERTIES in the set-up transaction. It is updated and saved at the end of
	 * every batch, so a restart resumes from the last committed position.
	 */
	private NewTypeMigrationStatus status;
	
	/**
	 * The time of the last settings-file read. Its initial 0 forces a read on the first getter
	 * call.
	 */
	private long timeSinceLastConfigCheck = 0;
	/**
	 * 60000 ms. It is both the interval between settings-file reads and the longest single sleep
	 * in the throttle loop.
	 */
	private int CONFIG_RELOAD_TIME = 1 * 60 * 1000;
	/**
	 * 86,400,000 ms. Simple items modified more recently than this are skipped during online
	 * processing.
	 */
	private static final int ONE_DAY = 24 * 60 * 60 * 1000;

	private IRepositoryItemService repoItemService;
	
	private MessageBundle messages = MessageBundle.findBundle(NewTypeMigrationService.class);
	
	/**
	 * Stamped on the change events written by logChangeEventForStateFailure, and used as the
	 * filter by getChangeEventStateFailures.
	 */
	private static final String EVENT_CATEGORY_OnlineMigrationFailed = "OnlineMigrationFailed";

	@Override
	protected void activate() {
		// Cached here because runRevert and getChangeEventStateFailures call it directly rather
		// than through getService.
		repoItemService = getRepositoryItemService();
		statesLog.info("--- Start execution ---");

		try {
			// A TeamRepositoryException from this mapping check only logs a warning, so activation
			// carries on.
			getInternalPrimitiveTransactionService().getRepositoryDatabase().hasJPIMappings();
		} catch (TeamRepositoryException e) {
			log.warnMsg(NLS_couldNotInitJpiMappings);
		}
	}

	@Override
	public void logStateMsg(Object msg) {
		statesLog.info(msg);
	}

	@Override
	public void runEstimate(Map<String, String[]> modelVersionChanges) throws TeamRepositoryException {
		initNewTypeHandlers(modelVersionChanges);

		if (newTypeHandlers.isEmpty()) {
			log.infoMsg(NLS_noNewTypeHandlersFound);
			return;
		}

		try {

			getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {

					// Create list of old item type dbids as CSV for use in SQL query
					String itemTypeDbIds = StringUtils.join(oldItemTypeDbIds, ", ");

					log.infoMsg(NLS_findingNumberOfStatesToProcess);
					Statement st = null;
					PreparedStatement ps = null;
					ResultSet rs = null;
					try {
						IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator)txMediator;
						RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
						Connection conn = rrdm.getTxConnection();

						String sql;

						// Inside String.format, '%%' becomes a single '%', so the pattern is '-%'
						// and rows keyed with a leading '-' are left out of the count.
						// rewriteQuery resolves the brace placeholders to real table and column
						// names.
						sql = String.format("select count(*), {ITEM_TYPE_DBID} from {REPOSITORY.ITEM_STATES} where {ITEM_TYPE_DBID} in (%s) and {KEY_UUID} not like '-%%' group by {ITEM_TYPE_DBID}", itemTypeDbIds);
						sql = queryRewriter.rewriteQuery(sql);
						st = conn.createStatement();
						rs = st.executeQuery(sql);
						// Stays false when the grouped query returns no row, which triggers the
						// noDataToMigrate message.
						boolean hasSomeUpdates = false;
						try {
							while (rs.next()) {
								hasSomeUpdates = true;
								int count = rs.getInt(1);
								int dbid = rs.getInt(2);
								ItemType it = ItemTypesToDBIDs.INSTANCE.getType(dbid);
								log.infoMsg(NLS_estimateItemCount, it.getName(), dbid, count);
							}
						} finally {
							rs.close();
						}
						st.close();

						if (!hasSomeUpdates) {
							log.infoMsg(NLS_noDataToMigrate);
						}

					} catch (RuntimeException e) {
						// Runtime exceptions pass through unchanged; checked ones, such as
						// SQLException, are wrapped in TeamRepositoryException.
						throw e;
					} catch (Exception e) {
						throw new TeamRepositoryException(e);
					} finally {
						DbUtil.close(st, ps);
					}

					return null;
				}
			});
		} finally {
			// Always leaves deferred-insert mode switched off, even if the count fails.
			RepositoryServiceProperties.INSTANCE.setProperty(
					"com.ibm.team.repository.service.internal.deferredItemInsertsMode", false);
		}
	}

	@Override
	public void runOnlineProcessing(Map<String, String[]> modelVersionChanges, int initNumStatesPerRun, int initPriority)
			throws TeamRepositoryException {

		if (isAlreadyMigrated()) {
			log.infoMsg(NLS_alreadyMigrated);
			return;
		}

		initNewTypeHandlers(modelVersionChanges);

		priority = initPriority;
		numStatesPerRun = initNumStatesPerRun;

		try {
			log.infoMsg(NLS_startingOnlineMigration, msgSerializer.serialize(modelVersionChanges));
		} catch (SerializeException e) {
			throw new TeamRepositoryException(e);
		}

		log.debug("abortAfterFirstIteration={0}", abortAfterFirstIteration);

		// Create settings file
		File settingsFile = new File(FILE_settings);
		// The old file is removed first so no value from a previous run survives. If it cannot be
		// deleted, the run aborts before touching the database.
		if (settingsFile.exists() && !settingsFile.delete())
			throw new TeamRepositoryException(NLS_cannotDeleteSettingsFile);
		try {
			Writer r = new OutputStreamWriter(new FileOutputStream(settingsFile), "UTF-8");
			try {
				// Writes the key=value lines that readConfigSettingsFromFile parses. For priority
				// 25 and 500 states per run, the file holds "priority=25" and
				// "numStatesPerRun=500". Editing the file during a run changes the throttle within
				// a minute.
				r.append(SETTING_priority).append('=').append(String.valueOf(initPriority)).append('\n');
				r.append(SETTING_numStatesPerRun).append('=').append(String.valueOf(initNumStatesPerRun)).append('\n');
			} finally {
				r.flush();
				r.close();
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}

		// The settings file has already been written even when this check ends the run.
		if (newTypeHandlers.isEmpty()) {
			log.infoMsg(NLS_noNewTypeHandlersFound);
			return;
		}

		// Deferred item inserts stay on for the whole batch loop; the finally below turns them off
		// again.
		RepositoryServiceProperties.INSTANCE.setProperty(
				"com.ibm.team.repository.service.internal.deferredItemInsertsMode", true);

		try {

			getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {

					// Get status from database
					status = NewTypeMigrationStatus.retrieveFromDb(getRepoProperties(txMediator));
					// Totals are zeroed before being recounted from the database, so counts from
					// an earlier run do not pile up.
					status.setTotalStates(0);
					status.setTotalProcessed(0);

					// Create list of old item type dbids as CSV for use in SQL query
					String itemTypeDbIds = StringUtils.join(oldItemTypeDbIds, ", ");

					Statement st = null;
					PreparedStatement ps = null;
					ResultSet rs = null;
					try {
						IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator)txMediator;
						RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
						Connection conn = rrdm.getTxConnection();

						boolean storesLongsForTimestamps = rrdm.getProvider().storesLongsForTimestamps();

						String sql;

						// Fill in total number of states and previously processed counts
						sql = String.format("select count(*), {ITEM_TYPE_DBID} from {REPOSITORY.ITEM_STATES} where {ITEM_TYPE_DBID} in (%s) and {KEY_UUID} not like '-%%' group by {ITEM_TYPE_DBID}", itemTypeDbIds);
						sql = queryRewriter.rewriteQuery(sql);
						st = conn.createStatement();
						rs = st.executeQuery(sql);
						try {
							while (rs.next()) {
								int count = rs.getInt(1);
								ItemType it = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(2));
								status.setTotalStates(it.getName(), count);
							}
						} finally {
							rs.close();
						}
						st.close();

						//
						// If this is a re-start, make a note of the count of previously processed states
						// for displaying to the user.
						//
						
						if (status.getModifiedOnLastStateProcessed().getTime() > 0) {
							// Get count of previously processed
							sql = String.format("select count(*), {ITEM_TYPE_DBID} from {REPOSITORY.ITEM_STATES} where {ITEM_TYPE_DBID} in (%s) and {MODIFIED} <= ? and {KEY_UUID} not like '-%%' group by {ITEM_TYPE_DBID}", itemTypeDbIds);
							// On a restart, every state with MODIFIED at or before the last
							// processed timestamp counts as already processed. For display only,
							// this is stored as totalProcessed per type.
							sql = queryRewriter.rewriteQuery(sql);
							ps = conn.prepareStatement(sql);
							long prevModified = status.getModifiedOnLastStateProcessed().getTime();
							// The provider decides how the timestamp is bound: as a long of
							// milliseconds or as a JDBC Timestamp.
							Object ts = storesLongsForTimestamps ? Long.valueOf(prevModified) : new Timestamp(prevModified); 
							ps.setObject(1, ts);
							rs = ps.executeQuery();
							while (rs.next()) {
								int count = rs.getInt(1);
								ItemType it = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(2));
								status.setTotalProcessed(it.getName(), count);
							}
							ps.close();
						}

						// Saved before the loop starts, so getStatus callers see the new totals
						// straight away.
						status.saveToDb(getRepoProperties(txMediator));
						log.debug("Online migration starting status: {0}",status);
						log.infoMsg(NLS_runningOnlineMigration, status.getTotalStates(), status.getTotalProcessed(), newTypeHandlers.size());
						for (Map.Entry<String, NewTypeMigrationStatus.TypeStatus> e : status.getItemTypes().entrySet()) {
							log.infoMsg(NLS_runningOnlineMigrationBreakdown, e.getKey(), e.getValue().processed, e.getValue().total, e.getValue().failed);
						}

						// The queue starts just after the (modified, id) pair of the last
						// processed state held in status. The final argument is true for online
						// runs and false offline.
						itemStateQueue = new ItemStateQueue(
								oldItemTypeDbIds,
								status.getModifiedOnLastStateProcessed(),
								status.getIdOnLastStateProcessed(),
								!isInOfflineProcessing);

						return null;
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new TeamRepositoryException(e);
					} finally {
						DbUtil.close(st, ps);
					}
				}
			});

			// This starts the process
			// This call should return only upon failure or successful completion
			loopUntilCompletion();

		} finally {
			RepositoryServiceProperties.INSTANCE.setProperty(
					"com.ibm.team.repository.service.internal.deferredItemInsertsMode", false);
		}
	}

	/**
	 * Repeats run() until it returns -1, sleeping between batches so transactions take up about
	 * priority percent of wall time. When done, it logs every state failure recorded since the
	 * status start time.
	 */
	private void loopUntilCompletion() throws TeamRepositoryException {
		// This is what actually does the work
		long runTime = 0; // This is the run-time returned by transaction method.
		// It could be -1 (finished) or the number of millis taken by the run.
		int retryCount = 0;
		while (runTime != -1L) {

			try {
				// Passing this makes run() the transaction body. The result is -1 when finished or
				// stopped, otherwise the batch's elapsed milliseconds.
				runTime = getInternalPrimitiveTransactionService().runInTransaction(false, this).longValue();
				log.debug("runTime = {0}ms", runTime);
				if (abortAfterFirstIteration) {
					log.info("abortAfterFirstIteration detected.");
					runTime = -1;
				}
				// Reset after every success, so only consecutive retryable failures count; the
				// 1001st in a row aborts the migration.
				retryCount = 0;
			} catch (RetryableDatabaseException e) {
				// This type of exception should get retried
				// automatically.
				log.warnMsg(NLS_transientSqlException, e.getLocalizedMessage());
				// After a failure, runTime keeps the value from the last success (0 before any),
				// and the delay below is computed from that value.
				retryCount++;
			}

			if (retryCount > 1000) {
				throw new TeamRepositoryException(messages.getString(NLS_tooManyRetryableExceptions));
			}

			// A run-time of -1 means processing has finished or was stopped.
			if (runTime != -1 && !isInOfflineProcessing) {
				// delayTime is how much time is to be delayed, beyond the last
				// transaction.
				// This is not affected by updates that would occur while the delay
				// takes place, i.e. there could be more (or less) than
				// numItemsPerRun
				// items to process by the time the delay takes place.
				int xPriority = getPriority();

				// Example: a 2000 ms run at priority 25 gives 2000*100/25 - 2000 = 6000 ms of
				// sleep, so work fills 25% of the time. Priority 100 gives no delay. Priority 0
				// sleeps indefinitely, until the settings file changes the priority.
				long delayTime = xPriority == 0 ? Long.MAX_VALUE : (runTime * 100 / xPriority - runTime);

				log.debug("delayTime = {0}ms", delayTime);

				while (delayTime > 0) {
					// The delay is split into slices of at most 60 s so the settings file is read
					// between slices. A 150000 ms delay sleeps 60000, 60000 and 30000 ms, reading
					// the file after each of the first two.
					long sleepInterval = Math.min(delayTime, CONFIG_RELOAD_TIME);
					try {
						Thread.sleep(sleepInterval);
						delayTime -= sleepInterval;

						if (delayTime > 0) {
							// Check for user updates to the config
							readConfigSettingsFromFile();
							// Compared with the priority used to compute this delay. A change ends
							// the sleep at once; a change to numStatesPerRun alone does not.
							if (xPriority != getPriority()) {
								// User has changed priority, abort and start process over
								delayTime = 0;
							}
						}

					} catch (InterruptedException e) {
						throw new TeamRepositoryException(e);
					}
				}
			}
		}
		// Log failures
		ChangeEvent[] stateFailures = getChangeEventStateFailures(status.getStartTime());
		if (stateFailures.length != 0) {
			log.infoMsg(NLS_nStateFailuresOccurred, stateFailures.length);
			for (int i = 0; i < stateFailures.length; i++) {
				ChangeEvent ce = stateFailures[i];
				if (ce == null) {
					// Null entries, left by fetches that returned nothing, are still logged by
					// position so the numbering stays continuous.
					log.info(i + 1 + ": null");
				} else {
					IItemHandle h = ce.getItem();
					log.info("{0}: {1}, {2}/{3}/{4}, {5}", i + 1, ce.getEventTime(),
							h.getItemType().getName(), h.getItemId().getUuidValue(), h.getStateId().getUuidValue(),
							ce.getDescription());
				}
			}
		} else {
			log.infoMsg(NLS_noStateFailures);
		}
		// When the stop file caused the exit, the finished message is left out.
		if (!stopSignalFile.exists())
			log.infoMsg(NLS_finishedOnlineMigration);
	}

	// This is the body of the transaction that gets run repeatedly until there are no more items to process.
	@Override
	public Long run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {

		if (newTypeHandlers.isEmpty()) {
			return -1L;
		}

		long startTime = System.currentTimeMillis();
		// Each getter reads the settings file at most once per minute, so edits take effect at the
		// next batch after that.
		int xNumStatesPerRun = getNumStatesPerRun();
		int xPriority = getPriority();
		logStateMsg("--- Start transaction, priority=" + xPriority + " ---");

		IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator)txMediator;
		
		// The starting position is kept so that a retryable failure can rewind the queue to where
		// this batch began.
		UUID startingIdOnLastStateProcessed = status.getIdOnLastStateProcessed();
		Date startingModifiedOnLastStateProcessed = status.getModifiedOnLastStateProcessed();
		
		long setupTime = System.currentTimeMillis();

		try {
			// Get item states for up to numItemsPerRun items which are being modified by any handler.
			List<ItemStateQueueEntry> statesToProcessThisRun = getItemStatesForThisRun(rrdm, xNumStatesPerRun);

			long itemStateQueryTime = System.currentTimeMillis();

			// If no items to process, signal to caller that there is no more work.
			if (statesToProcessThisRun.isEmpty()) {
				log.infoMsg(NLS_noMoreItemsToProcess);
				// An empty batch ends the whole loop; no status is saved for it.
				return -1L;
			}
			
			log.debug("Processing {0} item states in this run.  Last state processed = {1}, Last modified processed = {2}",
					statesToProcessThisRun.size(),
					startingIdOnLastStateProcessed,
					startingModifiedOnLastStateProcessed);

			// For each state, for each handler, migrate the data.

			for (ItemStateQueueEntry oldItemEntry : statesToProcessThisRun) {
				log.debug("Processing state: {0}", oldItemEntry);
				logStateMsg(oldItemEntry);
				// Taken before the inner try so the catch block can raise the failed counter for
				// the right type.
				String oldItemTypeName = oldItemEntry.handle.getItemType().getName();
				
				try {
	
					IItemHandle handle = oldItemEntry.handle;
					String itemId = handle.getItemId().getUuidValue();
					String stateId = handle.getStateId().getUuidValue();
					String itemType = handle.getItemType().getName();
					IItem oldItem = rrdm.fetchStateBypassCache(handle);
					
					if (oldItem == null) {
						// This can happen if an item has since been deleted.
						if (isItemDeleted(rrdm, itemId)) {
							// Tells a deleted item apart from a state that is only missing. Either
							// way the state is just logged, and the position still moves past it.
							String msg = messages.getString(NLS_itemHasBeenDeleted, new StringBuilder(String.valueOf(itemType)).append('/').append(itemId).toString());
							log.debug(msg);
							logStateMsg(msg);
						} else {
							String msg = messages.getString(NLS_itemStateCannotBeFound, new StringBuilder(String.valueOf(itemType)).append('/').append(itemId).append('/').append(stateId).toString());
							log.debug(msg);
							logStateMsg(msg);
						}
					} else {
						// Recently modified items may still be in use by a client
						if (!isInOfflineProcessing && oldItem.isSimple() && (System.currentTimeMillis() - ((SimpleItem)oldItem).getModified().getTime() < ONE_DAY)) {
							// Online, a simple item modified within the last 24 hours is left
							// untouched. For example, one modified 3 hours ago is logged and
							// skipped, and the position still moves past it.
							String msg = messages.getString(NLS_simpleItemWasModified, new StringBuilder(String.valueOf(itemType)).append('/').append(itemId).toString());
							log.debug(msg);
							logStateMsg(msg);
						} else {
							Set<INewTypeHandler> handlers = getHandlersForItem(oldItem);
							// AuditableLink states never reach the handlers. They are only
							// retargeted when an endpoint refers to a replaced type.
							if (!(oldItem instanceof AuditableLink)) {
								for (INewTypeHandler h : handlers) {
									// Every matching handler receives the version it migrates from
									// and whether this state is the item's current one.
									h.handle(oldItem, h.getMigratingFromVersion(), oldItemEntry.isCurrentItemState);
								}
							} else {
								handleAuditableLink(txMediator, (AuditableLink)oldItem);
							}
						}
					}
						
					// The position advances for every state that did not throw, including deleted,
					// missing and skipped ones.
					status.setIdOnLastStateProcessed(handle.getStateId());
					status.setModifiedOnLastStateProcessed(oldItemEntry.modified);
					
				} catch (TeamRepositoryException e) {
					String msg = messages.getString(NLS_errorProcessingState,
							oldItemEntry.typeDbId, oldItemEntry.handle.getItemId().toString(), oldItemEntry.handle.getStateId().toString());
					logStateMsg(msg);
					logStateMsg(e.getLocalizedMessage());
					
					// Retryable failures, bare or wrapped as the cause, are rethrown so the outer
					// catch rewinds the queue and the loop retries the batch.
					if (e instanceof RetryableDatabaseException)
						throw e;
					if (e.getCause() instanceof RetryableDatabaseException)
						throw (RetryableDatabaseException)e.getCause();

					// The failure is counted before deciding whether it can be ignored, so ignored
					// errors are counted as well.
					status.getItemTypes().get(oldItemTypeName).failed++;
					if (!errorsOnTypeCanBeIgnored(oldItemEntry.type.getName(), oldItemEntry.typeDbId)) {
						// None of the outer catch clauses matches a plain TeamRepositoryException.
						// It leaves run and loopUntilCompletion and ends the migration without
						// saving this batch's status.
						throw new TeamRepositoryException(msg, e);
					} else {
						// An ignored error only logs. The failed state's position is not recorded,
						// but the next successful state moves the position past it.
						log.error(msg, e);
					}
				}
				
				// Counted for every state that did not rethrow, whether it was handled, skipped or
				// failed with the error ignored.
				status.incPendingProcessed(oldItemTypeName);
			}

			// Reached only when the whole batch got through; the finally block calls
			// clearPendingProcessed on every exit.
			status.addPendingProcessed();

			long itemStateHandleTime = System.currentTimeMillis();

			// signal to all handlers that the transaction is "complete".
			for (INewTypeHandler h : newTypeHandlers.values()) {
				// Handlers hear once per batch that the transaction is about to complete, after
				// every state has been handled.
				h.onPreTransactionComplete();
			}

			status.incProcessTime(System.currentTimeMillis() - startTime);
			status.setLastUpdated(new Date());
			status.calculateCompletionTimes(xPriority);
			// The status is written through the same transaction connection as the migrated data,
			// so the saved position goes with the batch's work.
			status.saveToDb(getRepoProperties(txMediator));

			long updateStatusTime = System.currentTimeMillis();

			// The completion time is now plus the estimate for the current mode, offline or
			// online.
			Date completionDate = new Date(System.currentTimeMillis() + (isInOfflineProcessing ? status.getEstimatedOfflineTimeToCompletion() : status.getEstimatedOnlineTimeToCompletion()));
			// An integer percentage: 3000 processed of 12000 gives 25. When it is still 0, for
			// example 50 of 10000, the short message without a completion date is logged.
			int pctComplete = (int) ((status.getTotalProcessed() * 100) / status.getTotalStates());

			if (pctComplete == 0) {
				log.infoMsg(NLS_statusConsoleMsg2, status.getTotalProcessed(), status.getTotalStates(), pctComplete);
			} else {
				log.infoMsg(NLS_statusConsoleMsg, status.getTotalProcessed(), status.getTotalStates(), pctComplete, completionDate);
			}

			log.debug("Times:  setupTime={0}ms, itemStateQueryTime={1}ms, itemStateHandleTime={2}ms, updateStatusTime={3}ms",
					setupTime - startTime, itemStateQueryTime - setupTime, itemStateHandleTime - itemStateQueryTime,
					updateStatusTime - itemStateHandleTime);

			// The stop file is checked only after the batch's status is saved, so a stopped run
			// resumes exactly after this batch.
			if (!isInOfflineProcessing && stopSignalFile.exists()) {
				log.infoMsg(NLS_stopRequestedByUser);
				return -1L;
			}

			// This value feeds the delay formula in loopUntilCompletion.
			return System.currentTimeMillis() - startTime;

		} catch (RetryableDatabaseException e) {
			// Make sure to revert progress made within this transaction.
			handleRetryableDatabaseException(startingModifiedOnLastStateProcessed, startingIdOnLastStateProcessed);
			throw e;
		} catch (UncheckedRepositoryException e) {
			// An unchecked wrapper around a retryable cause gets the same rewind, and the cause is
			// rethrown unwrapped so the loop's retry catch matches it.
			if (e.getCause() instanceof RetryableDatabaseException) {
				handleRetryableDatabaseException(startingModifiedOnLastStateProcessed, startingIdOnLastStateProcessed);
				throw (RetryableDatabaseException)e.getCause();
			} else {
				throw e;
			}
		} catch (SQLException e) {
			// The provider decides which raw SQLExceptions are retryable. Those are rewound and
			// rethrown as RetryableDatabaseException; the rest are wrapped.
			if (rrdm.getProvider().isRetryable(e)) {
				handleRetryableDatabaseException(startingModifiedOnLastStateProcessed, startingIdOnLastStateProcessed);
				throw new RetryableDatabaseException(e);
			} else {
				throw TeamRepositoryExceptionHelper.wrapException(e);
			}
		} finally {
			// Runs on every exit, including after addPendingProcessed on success.
			status.clearPendingProcessed();
			logStateMsg("--- End transaction, runTime=" + (System.currentTimeMillis() - startTime) + "ms ---");
		}
		
	}

	/**
	 * Besides rewinding the queue, it tells every handler that the transaction failed.
	 */
	private void handleRetryableDatabaseException(Date startingModifiedOnLastStateProcessed, UUID startingIdOnLastStateProcessed) {
		//
		// Make sure to revert any state stored in the item state queue since
		// the last commit/rollback
		//
		itemStateQueue.reset(startingModifiedOnLastStateProcessed, startingIdOnLastStateProcessed);

		for (INewTypeHandler h : newTypeHandlers.values()) {
			h.onTransactionFailed();
		}
	}
	
	/**
	 * True when DELETED_ITEMS holds a row for the item id. The id is written into the SQL text as
	 * a quoted literal.
	 */
	private boolean isItemDeleted(IRdbRepositoryDataMediator rrdm, String itemId) throws SQLException, InternalRepositoryException {		
		RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
		Connection conn = rrdm.getTxConnection();
		String sql = String.format("select 1 from {REPOSITORY.DELETED_ITEMS} where {ITEM_UUID}='%s'", itemId);
		sql = queryRewriter.rewriteQuery(sql);
		Statement st = conn.createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	/**
	 * Rebuilds a link whose source or target item reference points to a replaced type, keeping the
	 * same item id under the new type along with the comment, extra info and internal id. If
	 * neither end refers to a replaced type, nothing is written. The rebuilt link gets the old
	 * link's state fields and is stored as a new state only.
	 */
	private void handleAuditableLink(IRepositoryDataMediator txMediator, AuditableLink oldAuditableLink) throws TeamRepositoryException {
		// See if the source or target references are in our replaceTypes map.
		// If so, recreate the links.
		Reference sRef = oldAuditableLink.getSourceRef();
		Reference tRef = oldAuditableLink.getTargetRef();  
		boolean doUpdate = false;
		if (sRef.isItemReference()) {
			IItemReference itemRef = (IItemReference)sRef;
			IItemHandle itemHandle = itemRef.getReferencedItem();
			IItemType itemType = itemHandle.getItemType();
			if (replaceTypes.containsKey(itemType)) {
				doUpdate = true;
				// A null state id gives a handle to the item as a whole, not to a particular
				// state.
				IItemHandle newHandle = replaceTypes.get(itemType).createItemHandle(itemHandle.getItemId(), null);
				Reference newRef = (Reference)IReferenceFactory.INSTANCE.createReferenceToItem(newHandle, sRef.getComment(), sRef.getExtraInfo());
				// Carrying the internal id over lets the new reference match the old one.
				newRef.setInternalId(sRef.getInternalId());
				sRef = newRef;
			}
		}
		if (tRef.isItemReference()) {
			IItemReference itemRef = (IItemReference)tRef;
			IItemHandle itemHandle = itemRef.getReferencedItem();
			IItemType itemType = itemHandle.getItemType();
			if (replaceTypes.containsKey(itemType)) {
				doUpdate = true;
				IItemHandle newHandle = replaceTypes.get(itemType).createItemHandle(itemHandle.getItemId(), null);
				Reference newRef = (Reference)IReferenceFactory.INSTANCE.createReferenceToItem(newHandle, tRef.getComment(), tRef.getExtraInfo());
				newRef.setInternalId(tRef.getInternalId());
				tRef = newRef;
			}
		}
		
		if (doUpdate) {
			// A new link is built with the old link's name from the possibly replaced references.
			AuditableLink newAuditableLink = (AuditableLink)AuditableLinkUtils.INSTANCE.createLink(oldAuditableLink.getName(), sRef, tRef);
			NewTypeMigrationServiceUtils.copyStateFields(oldAuditableLink, newAuditableLink, true);
			// The internal ids are applied again to the references the new link holds, after
			// copyStateFields has run.
			newAuditableLink.getSourceRef().setInternalId(sRef.getInternalId());
			newAuditableLink.getTargetRef().setInternalId(tRef.getInternalId());
			((RdbRepositoryDataMediator)txMediator).createAuditableStateOnly(newAuditableLink);
		}
	}

	/**
	 * Returns every handler whose key class is a supertype of, or equal to, the state's class. A
	 * LinkedHashSet keeps the map's order and drops duplicate handlers.
	 */
	private Set<INewTypeHandler> getHandlersForItem(IItem oldItem) {
		// newTypeHandlers are keyed by class.  Item states may be of subclasses of these classes.
		// This method finds handlers which are assignable to the object we're processing.
		final Set<INewTypeHandler> handlers = new LinkedHashSet<INewTypeHandler>();
		for (Map.Entry<Class<? extends IItem>, INewTypeHandler> e : newTypeHandlers.entrySet()) {
			if (e.getKey().isAssignableFrom(oldItem.getClass())) {
				handlers.add(e.getValue());
			}
		}
		return handlers;
	}

	private boolean errorsOnTypeCanBeIgnored(String typeName, int typeDbId) {
		// The global flag wins. Otherwise the list is matched entry by entry after trimming: with
		// "TypeA, 17", a failure on type TypeA or on dbid 17 is ignored.
		boolean ignoreErrors = getBooleanConfigProperty(TSP_ignoreErrors);
		if (ignoreErrors)
			return true;

		String ignoreErrorsOnTypes = getConfigurationProperty(TSP_ignoreErrorsOnTypes).toString();

		log.debug("ignoreErrorsOnTypes={0}, typeName={1}, typeDbId={2}", ignoreErrorsOnTypes, typeName, typeDbId);

		for (String type : ignoreErrorsOnTypes.split(",")) {
			type = type.trim();
			if (type.equals(typeName) || type.equals(String.valueOf(typeDbId)))
				return true;
		}

		return false;
	}

	/**
	 * Pops entries until the per-run limit is reached, the queue is empty, or an item already in
	 * the batch comes up again. That third case keeps two states of one item out of one batch. The
	 * repeated entry was only peeked, so it starts the next batch.
	 */
	private ArrayList<ItemStateQueueEntry> getItemStatesForThisRun(IRdbRepositoryDataMediator rrdm, int maxRows) throws TeamRepositoryException, SQLException {
		ArrayList<ItemStateQueueEntry> results = new ArrayList<ItemStateQueueEntry>(maxRows);
		Set<UUID> currentItemIds = new HashSet<UUID>();
		
		boolean finished = false;
		
		// The limit comes from the current setting; maxRows only sizes the list.
		int xNumStatesPerRun = getNumStatesPerRun();

		while (!finished) {
			ItemStateQueueEntry e = itemStateQueue.peek(rrdm);
			
			if (e == null ||  results.size() >= xNumStatesPerRun || currentItemIds.contains(e.handle.getItemId())) {
				finished = true;
			} else {
				results.add(e);
				itemStateQueue.pop();
				currentItemIds.add(e.handle.getItemId());
			}
		}
		return results;
	}

	@Override
	public void runOfflineProcessing(Map<String, String[]> modelVersionChanges) throws TeamRepositoryException {

		if (isAlreadyMigrated()) {
			log.infoMsg(NLS_alreadyMigrated);
			return;
		}

		initNewTypeHandlers(modelVersionChanges);
		
		if (newTypeHandlers.isEmpty()) {
			log.infoMsg(NLS_noNewTypeHandlersFound);
			return;
		}

		isInOfflineProcessing = true;
		// Priority 100 would mean no delay, and the offline flag skips the delay anyway. 100
		// states per batch is only the starting value, since a settings-file edit can still change
		// it.
		runOnlineProcessing(modelVersionChanges, 100, 100);

		// Compact data and remove mirrored tables
		getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Void>() {
			@Override
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {

				try {
					log.infoMsg(NLS_startingPostOnlineMigration);
					 
					// The provider's clauses cap each select at batchSize rows, in whichever
					// syntax the database uses.
					int batchSize = 1000;
					IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
					IDbProvider dbProvider = rrdm.getProvider();
					Connection c = rrdm.getTxConnection();
					RepositoryQueryRewriter qw = rrdm.getQueryRewriter();
					String topNRows = dbProvider.topNClause(batchSize);
					String maxRowNum = dbProvider.maxRowNumClause(batchSize);
					String fetchFirstNRows = dbProvider.fetchFirstNRowsClause(batchSize);
					String substr = dbProvider.getSubstringOperator();
					String concat = dbProvider.getConcatOperator();

					PreparedStatement ps1 = null;
					PreparedStatement ps2 = null;

					log.infoMsg(NLS_cleaningTable, "ITEM_STATES");
					long startTime = System.currentTimeMillis();
					try {
						// Per row, ps1 deletes the existing '_' row and ps2 renames the '-' row to
						// the '_' key. The delete batch runs first, so the renamed row never
						// coexists with the row it replaces.
						ps1 = c.prepareStatement(qw
								.rewriteQuery("delete from {REPOSITORY.ITEM_STATES} where {KEY_UUID}=?"));
						ps2 = c.prepareStatement(qw
								.rewriteQuery("update {REPOSITORY.ITEM_STATES} set {KEY_UUID}=?, {ITEM_UUID}=? where {KEY_UUID}=?"));

						// Delete mirrored rows of items that are listed in DELETED_ITEMS
						{ 
							// Deletes mirrored rows whose item is listed in DELETED_ITEMS. The
							// item id is matched as '_' joined to the column's 22 characters
							// starting at the second position, that is, the id without its leading
							// character.
							String updateSql = qw.rewriteQuery(new StringBuilder("delete from {REPOSITORY.ITEM_STATES} where {KEY_UUID} in (select {A.KEY_UUID} from {REPOSITORY.ITEM_STATES A}, {REPOSITORY.DELETED_ITEMS B} where {A.KEY_UUID} like '-%' and {B.ITEM_UUID}= '_' ")
									.append(concat).append(" ").append(substr).append("({A.ITEM_UUID}, 2, 22)")
									.append(")").toString());
					 
							Statement st = c.createStatement();
							try {
								int updateCount = st.executeUpdate(updateSql);
								log.infoMsg(NLS_removedDeletedItems, updateCount, "ITEM_STATES", (System.currentTimeMillis() - startTime));
							} finally {
								st.close();
							}					 
						}
						
						// This commit lands on its own, before any rename batch runs.
						c.commit();
						
						// Copy data from mirrored rows to normal rows
						String selectSql = String.format(
								"select %s {KEY_UUID}, {ITEM_UUID} from {REPOSITORY.ITEM_STATES} where {KEY_UUID} like '-%%' %s %s",
								topNRows, maxRowNum, fetchFirstNRows);
						selectSql = qw.rewriteQuery(selectSql);

						// The total is used only for progress messages. A count query that returns
						// no row gives -1 and skips the loop.
						int totalCount = runCountQuery(c, qw
								.rewriteQuery("select count(*) from {REPOSITORY.ITEM_STATES} where {KEY_UUID} like '-%'"));
						int processedCount = 0;
						if (totalCount > 0) {
							int count = 0;
							do {
								count = 0;
								Statement st = c.createStatement();
								try {
									ResultSet rs = st.executeQuery(selectSql);
									try {
										while (rs.next()) {
											count++;
											String mirroredStateId = rs.getString(1);
											String mirroredItemId = rs.getString(2);
											// The leading '-' of each key is swapped for '_',
											// keeping the rest, which gives the key of the
											// matching normal row.
											String normalStateId = new StringBuilder().append('_')
													.append(mirroredStateId.substring(1)).toString();
											String normalItemId = new StringBuilder().append('_')
													.append(mirroredItemId.substring(1)).toString();

											DbUtil.addBatch(ps1, normalStateId);
											DbUtil.addBatch(ps2, normalStateId, normalItemId, mirroredStateId);

											// The row loop breaks once count exceeds batchSize,
											// after 1001 rows.
											if (count > batchSize) {
												break;
											}
										}
									} finally {
										rs.close();
									}
								} finally {
									st.close();
								}

								// Each batch is committed. The same select is rerun, and renamed
								// rows no longer match '-%', so the loop ends on the first pass
								// that reads nothing.
								if (count > 0) {
									ps1.executeBatch();
									ps2.executeBatch();

									c.commit();
									processedCount += count;
									// Progress is a long percentage: 2002 processed of 5000 gives
									// 40.
									log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount,
											(processedCount * 100L) / totalCount);
								}
							} while (count > 0);
						}

					} finally {
						DbUtil.close(ps1, ps2);
					}

					log.infoMsg(NLS_cleanedTable, "ITEM_STATES", (System.currentTimeMillis() - startTime));

					//
					// Process ITEM_CURRENTS
					//
					log.infoMsg(NLS_cleaningTable, "ITEM_CURRENTS");
					startTime = System.currentTimeMillis();
					try {
						// Same scheme as ITEM_STATES, keyed by item id.
						ps1 = c.prepareStatement(qw
								.rewriteQuery("delete from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID}=?"));
						ps2 = c.prepareStatement(qw
								.rewriteQuery("update {REPOSITORY.ITEM_CURRENTS} set {ITEM_UUID}=?, {STATE_UUID}=? where {ITEM_UUID}=?"));

						// Delete mirrored rows of items that are listed in DELETED_ITEMS
						{
							String updateSql = qw.rewriteQuery(new StringBuilder("delete from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} in (select {A.ITEM_UUID} from {REPOSITORY.ITEM_CURRENTS A}, {REPOSITORY.DELETED_ITEMS B} where {A.ITEM_UUID} like '-%' and {B.ITEM_UUID}= '_' ")
									.append(concat).append(" ").append(substr).append("({A.ITEM_UUID}, 2, 22)")
									.append(")").toString());
							 
							Statement st = c.createStatement();
							try {
								int updateCount = st.executeUpdate(updateSql);
								log.infoMsg(NLS_removedDeletedItems, updateCount, "ITEM_CURRENTS", (System.currentTimeMillis() - startTime));
							} finally {
								st.close();
							}					 
						}
						
						c.commit();
						
						// Copy data from mirrored rows to normal rows
						String selectSql = String.format(
								"select %s {ITEM_UUID}, {STATE_UUID} from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} like '-%%' %s %s",
								topNRows, maxRowNum, fetchFirstNRows);
						selectSql = qw.rewriteQuery(selectSql);

						int totalCount = runCountQuery(c, qw
								.rewriteQuery("select count(*) from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} like '-%'"));
						int processedCount = 0;
						if (totalCount > 0) {
							int count = 0;
							do {
								count = 0;
								Statement st = c.createStatement();
								try {
									ResultSet rs = st.executeQuery(selectSql);
									try {
										while (rs.next()) {
											count++;
											String mirroredItemId = rs.getString(1);
											String mirroredStateId = rs.getString(2);

											String normalItemId = new StringBuilder().append('_')
													.append(mirroredItemId.substring(1)).toString();
											// The state pointer is converted as well, so the
											// current row points at the renamed state key.
											String normalStateId = new StringBuilder().append('_')
													.append(mirroredStateId.substring(1)).toString();

											DbUtil.addBatch(ps1, normalItemId);
											DbUtil.addBatch(ps2, normalItemId, normalStateId, mirroredItemId);

											if (count > batchSize) {
												break;
											}
										}
									} finally {
										rs.close();
									}
								} finally {
									st.close();
								}

								if (count > 0) {
									 ps1.executeBatch();
									 ps2.executeBatch();

									c.commit();
									processedCount += count;
									log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount,
											(processedCount * 100L) / totalCount);
								}
							} while (count > 0);
						}

					} finally {
						DbUtil.close(ps1, ps2);
					}
					log.infoMsg(NLS_cleanedTable, "ITEM_CURRENTS", (System.currentTimeMillis() - startTime));

					//
					// Process ITEM_TYPES
					//
					log.infoMsg(NLS_cleaningTable, "ITEM_TYPES");
					startTime = System.currentTimeMillis();
					try {
						// Same scheme again, but ITEM_TYPES rows carry only the item id.
						ps1 = c.prepareStatement(qw
								.rewriteQuery("delete from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID}=?"));
						ps2 = c.prepareStatement(qw
								.rewriteQuery("update {REPOSITORY.ITEM_TYPES} set {ITEM_UUID}=? where {ITEM_UUID}=?"));
						
						// Delete mirrored rows of items that are listed in DELETED_ITEMS
						{
							String updateSql = qw.rewriteQuery(new StringBuilder("delete from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} in (select {A.ITEM_UUID} from {REPOSITORY.ITEM_TYPES A}, {REPOSITORY.DELETED_ITEMS B} where {A.ITEM_UUID} like '-%' and {B.ITEM_UUID}= '_' ")
									.append(concat).append(" ").append(substr).append("({A.ITEM_UUID}, 2, 22)")
									.append(")").toString());
							 
							Statement st = c.createStatement();
							try {
								int updateCount = st.executeUpdate(updateSql);
								log.infoMsg(NLS_removedDeletedItems, updateCount, "ITEM_TYPES", (System.currentTimeMillis() - startTime));
							} finally {
								st.close();
							}					 
						}
						
						c.commit();

						// Copy data from mirrored rows to normal rows
						String selectSql = String
								.format("select %s {ITEM_UUID} from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%%' %s %s",
										topNRows, maxRowNum, fetchFirstNRows);
						selectSql = qw.rewriteQuery(selectSql);

						int totalCount = runCountQuery(c, qw
								.rewriteQuery("select count(*) from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%'"));
						int processedCount = 0;
						if (totalCount > 0) {
							int count = 0;
							do {
								count = 0;
								Statement st = c.createStatement();
								try {
									ResultSet rs = st.executeQuery(selectSql);
									try {
										while (rs.next()) {
											count++;
											String mirroredItemId = rs.getString(1);
											String normalItemId = new StringBuilder().append('_')
													.append(mirroredItemId.substring(1)).toString();

											DbUtil.addBatch(ps1, normalItemId);
											DbUtil.addBatch(ps2, normalItemId, mirroredItemId);

											if (count > batchSize) {
												break;
											}
										}
									} finally {
										rs.close();
									}
								} finally {
									st.close();
								}

								if (count > 0) {
									 ps1.executeBatch();
									 ps2.executeBatch();

									c.commit();
									processedCount += count;
									log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount,
											(processedCount * 100L) / totalCount);
								}
							} while (count > 0);
						}

					} finally {
						DbUtil.close(ps1, ps2);
					}
					log.infoMsg(NLS_cleanedTable, "ITEM_TYPES", (System.currentTimeMillis() - startTime));

					//
					// Process AUDITABLE_LINKS
					//
					if (!replaceTypes.isEmpty() && !replaceTypeDbIds.isEmpty()) {
						// Link discriminators are rewritten only when some replaced type has both
						// an old and a new dbid.
						log.infoMsg(NLS_cleaningTable, "AUDITABLE_LINKS");
						startTime = System.currentTimeMillis();
						try {
							// Ascending old dbids, used in both IN lists: one for the source
							// discriminator, one for the target.
							String oldTypeDbIds = StringUtils.join(replaceTypeDbIds.keySet(), ", ");

							String selectSql = String
									.format("select %s {itemId}, {JZ_referencedItem_DISCRIMINATOR,0}, {JZ_referencedItem_DISCRIMINATOR,1} from {LINKS.AuditableLink} where {JZ_referencedItem_DISCRIMINATOR,0} in (%s) or {JZ_referencedItem_DISCRIMINATOR,1} in (%s) %s %s",
											topNRows, oldTypeDbIds, oldTypeDbIds, maxRowNum, fetchFirstNRows);
							selectSql = qw.rewriteQuery(selectSql);
							// Here ps1 is the select itself, prepared once and rerun on each pass.
							ps1 = c.prepareStatement(selectSql);
							String updateSql = qw
									.rewriteQuery("update {LINKS.AuditableLink} set {JZ_referencedItem_DISCRIMINATOR,0}=?, {JZ_referencedItem_DISCRIMINATOR,1}=? where {itemId}=?");
							ps2 = c.prepareStatement(updateSql);

							String countSql = String
									.format("select count(*) from {LINKS.AuditableLink} where {JZ_referencedItem_DISCRIMINATOR,0} in (%s) or {JZ_referencedItem_DISCRIMINATOR,1} in (%s)",
											oldTypeDbIds, oldTypeDbIds);
							countSql = qw.rewriteQuery(countSql);

							int totalCount = runCountQuery(c, countSql);
							int processedCount = 0;
							if (totalCount > 0) {
								int count = 0;
								do {
									count = 0;
									Statement st = c.createStatement();
									try {
										ResultSet rs = ps1.executeQuery();
										try {
											while (rs.next()) {
												count++;
												String itemId = rs.getString(1);
												int sourceTypeId = rs.getInt(2);
												int targetTypeId = rs.getInt(3);

												// Each row must reference an old dbid at one end or
												// the other. Any other row aborts the transaction
												// with an exception.
												if (replaceTypeDbIds.containsKey(sourceTypeId)
														|| replaceTypeDbIds.containsKey(targetTypeId)) {
													// OK - create batch instruction
												} else {
													String msg = String
															.format("Unexpected row returned from query against AUDITABLE_LINKS table.  itemId=[%s], sourceTypeId=[%s], targetTypeId=[%s]",
																	itemId, sourceTypeId, targetTypeId);
													throw new TeamRepositoryException(msg);
												}

												// Use updated type dbid if previously read value is in map
												if (replaceTypeDbIds.containsKey(sourceTypeId)) {
													sourceTypeId = replaceTypeDbIds.get(sourceTypeId);
												}
												if (replaceTypeDbIds.containsKey(targetTypeId)) {
													targetTypeId = replaceTypeDbIds.get(targetTypeId);
												}

												// Example: with a mapping of 17 to 42 and a row with
												// source 17 and target 9, the update writes 42 and
												// 9.
												DbUtil.addBatch(ps2, sourceTypeId, targetTypeId, itemId);

												if (count > batchSize) {
													break;
												}
											}
										} finally {
											rs.close();
										}
									} finally {
										st.close();
									}

									// Once updated, a row's discriminators hold the new dbids. The
									// select is rerun until it returns no row.
									if (count > 0) {
										ps2.executeBatch();

										c.commit();
										processedCount += count;
										log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount,
												(processedCount * 100L) / totalCount);
									}
								} while (count > 0);
							}

						} finally {
							DbUtil.close(ps1, ps2);
						}
						log.infoMsg(NLS_cleanedTable, "AUDITABLE_LINKS", (System.currentTimeMillis() - startTime));
					}

					// This removes every property starting with "NewTypeMigrationService.", which
					// includes JP_migratedToLevel. It must therefore run before that key is
					// written below.
					cleanupJazzProperties(rrdm);
					
					// Finally, record the fact that we have fully migrated to this server version level
					getRepoProperties(rrdm).put(JP_migratedToLevel, getServerVersion());
					
					return null;

				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}

			}
		});

		// Run onPostOnlineMigration
		for (INewTypeHandler handler : newTypeHandlers.values()) {
			// Each handler's post-migration hook runs in its own transaction after compaction has
			// committed. An exception from one skips the hooks after it.
			getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					handler.onPostOnlineMigration();
					return null;
				}
			});
		}

		log.infoMsg(NLS_finishedPostOnlineMigration);
	}

	/**
	 * Adds the Jazz schema to the transaction's query rewriter and wraps the transaction
	 * connection. Property reads and writes therefore belong to the surrounding transaction.
	 */
	RepoProperties getRepoProperties(IRepositoryDataMediator rdm) throws TeamRepositoryException {
		IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator)rdm;
		Connection c = rrdm.getTxConnection();
		RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
		Schema jazzSchema = getPersistentMappingService().getSchema();
		queryRewriter.addSchema(jazzSchema);
		return new RepoProperties(queryRewriter, c);
	}

	private IInternalPrimitiveTransactionService getInternalPrimitiveTransactionService() {
		return getService(IInternalPrimitiveTransactionService.class);
	}

	private IRepositoryItemService getRepositoryItemService() {
		return getService(IRepositoryItemService.class);
	}

	private IPersistentMappingService getPersistentMappingService() {
		return getService(IPersistentMappingService.class);
	}

	@Override
	public INewTypeHandler getNewTypeHandlerForItemType(Class<? extends IItem> itemType) {
		if (newTypeHandlers != null) {
			for (Map.Entry<Class<? extends IItem>, INewTypeHandler> e : newTypeHandlers.entrySet()) {
				if (e.getKey().isAssignableFrom(itemType))
					return e.getValue().getImplementation();
			}
		}
		return null;
	}

	@Override
	public void setStatus(final NewTypeMigrationStatus status) throws TeamRepositoryException {
		getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Void>() {
			@Override
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				status.saveToDb(getRepoProperties(txMediator));
				return null;
			}
		});
	}

	@Override
	public NewTypeMigrationStatus getStatus() throws TeamRepositoryException {
		return getInternalPrimitiveTransactionService().runInTransaction(true,
				new IRepositoryRunnable<NewTypeMigrationStatus>() {
					@Override
					public NewTypeMigrationStatus run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						return NewTypeMigrationStatus.retrieveFromDb(getRepoProperties(txMediator));
					}
				});
	}

	@Override
	public void runRevert(Map<String, String[]> modelVersionChanges) throws TeamRepositoryException {
		initNewTypeHandlers(modelVersionChanges);

		if (newTypeHandlers.isEmpty()) {
			log.infoMsg(NLS_noNewTypeHandlersFound);
			return;
		}

		// Run onRevert
		for (final INewTypeHandler handler : newTypeHandlers.values()) {
			// Handlers revert before any row is deleted, so their hooks can still see the mirrored
			// rows.
			getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					handler.onRevert();

					return null;
				}
			});
		}

		// Delete rows with negative key in these internal tables.
		// Note - this method is not re-startable, as it saves no status info. 
		getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Void>() {
			@Override
			public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				try {
					int batchSize = 1000;
					IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
					IDbProvider dbProvider = rrdm.getProvider();
					Connection c = rrdm.getTxConnection();
					RepositoryQueryRewriter qw = rrdm.getQueryRewriter();
					String topNRows = dbProvider.topNClause(batchSize);
					String maxRowNum = dbProvider.maxRowNumClause(batchSize);
					String fetchFirstNRows = dbProvider.fetchFirstNRowsClause(batchSize);

					log.infoMsg(NLS_startingOnlineMigrationReversal);

					PreparedStatement ps1 = null;
					long startTime = System.currentTimeMillis();
					// Restricts the mirrored ITEM_TYPES rows read here to change events.
					int changeEventTypeId = ItemTypesToDBIDs.INSTANCE.getDBID(ChangeEvent.ITEM_TYPE);

					IItemType changeEventType = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE
							.getChangeEvent().getName(), "com.ibm.team.repository");

					try {
						String selectSql = String.format("select %s {ITEM_UUID} from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%%' and ITEM_TYPE_DBID=%s %s %s",
								topNRows, changeEventTypeId, maxRowNum, fetchFirstNRows);
						selectSql = qw.rewriteQuery(selectSql);

						Statement st = c.createStatement();
						try {
							ResultSet rs = st.executeQuery(selectSql);
							try {
								while (rs.next()) {
									String itemUUID = rs.getString(1);
									// The '-' key becomes '_' plus the rest of the key, and the
									// change event is deleted through the item service, not by
									// direct SQL.
									UUID itemId = UUID.valueOf(new StringBuilder().append('_')
											.append(itemUUID.substring(1)).toString());
									IItemHandle h = changeEventType.createItemHandle(itemId, null);
									repoItemService.deleteItem(h);
								}
							} finally {
								rs.close();
							}
						} finally {
							st.close();
						}

					} finally {
						DbUtil.close(ps1);
					}
					log.infoMsg(NLS_cleanedTable, "CHANGE_EVENT", (System.currentTimeMillis() - startTime));

					startTime = System.currentTimeMillis();
					try {
						// Deletes mirrored state rows in batches, committing each one; the select
						// repeats until no '-' row is left.
						ps1 = c.prepareStatement(qw
								.rewriteQuery("delete from {REPOSITORY.ITEM_STATES} where {KEY_UUID}=?"));

						String selectSql = String.format("select %s {KEY_UUID} from {REPOSITORY.ITEM_STATES} where {KEY_UUID} like '-%%' %s %s",
								topNRows, maxRowNum, fetchFirstNRows);
						selectSql = qw.rewriteQuery(selectSql);

						int totalCount = runCountQuery(c, qw
								.rewriteQuery("select count(*) from {REPOSITORY.ITEM_STATES} where {KEY_UUID} like '-%'"));
						int processedCount = 0;
						if (totalCount > 0) {
							int count = 0;
							do {
								count = 0;
								Statement st = c.createStatement();
								try {
									ResultSet rs = st.executeQuery(selectSql);
									try {
										while (rs.next()) {
											count++;
											String keyUUID = rs.getString(1);

											DbUtil.addBatch(ps1, keyUUID);

											if (count > batchSize) {
												break;
											}
										}
									} finally {
										rs.close();
									}
								} finally {
									st.close();
								}

								if (count > 0) {
									ps1.executeBatch();

									c.commit();
									processedCount += count;
									log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount,
											(processedCount * 100L) / totalCount);
								}
							} while (count > 0);
						}

					} finally {
						DbUtil.close(ps1);
					}
					log.infoMsg(NLS_cleanedTable, "ITEM_STATES", (System.currentTimeMillis() - startTime));

					//
					// Process ITEM_CURRENTS
					//
					startTime = System.currentTimeMillis();
					try {
						// Same batched delete for ITEM_CURRENTS, keyed by item id.
						ps1 = c.prepareStatement(qw
								.rewriteQuery("delete from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID}=?"));

						String selectSql = String.format("select %s {ITEM_UUID} from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} like '-%%' %s %s",
								topNRows, maxRowNum, fetchFirstNRows);
						selectSql = qw.rewriteQuery(selectSql);

						int totalCount = runCountQuery(c, qw
								.rewriteQuery("select count(*) from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} like '-%'"));
						int processedCount = 0;
						if (totalCount > 0) {
							int count = 0;
							do {
								count = 0;
								Statement st = c.createStatement();
								try {
									ResultSet rs = st.executeQuery(selectSql);
									try {
										while (rs.next()) {
											count++;
											String itemUUID = rs.getString(1);

											DbUtil.addBatch(ps1, itemUUID);

											if (count > batchSize) {
												break;
											}
										}
									} finally {
										rs.close();
									}
								} finally {
									st.close();
								}

								if (count > 0) {
									ps1.executeBatch();

									c.commit();
									processedCount += count;
									log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount,
											(processedCount * 100L) / totalCount);
								}
							} while (count > 0);
						}

					} finally {
						DbUtil.close(ps1);
					}
					log.infoMsg(NLS_cleanedTable, "ITEM_CURRENTS", (System.currentTimeMillis() - startTime));

					//
					// Process ITEM_TYPES
					//
					startTime = System.currentTimeMillis();
					try {
						// Same batched delete for ITEM_TYPES.
						ps1 = c.prepareStatement(qw
								.rewriteQuery("delete from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID}=?"));

						String selectSql = String.format("select %s {ITEM_UUID} from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%%' %s %s",
										topNRows, maxRowNum, fetchFirstNRows);
						selectSql = qw.rewriteQuery(selectSql);

						int totalCount = runCountQuery(c, qw
								.rewriteQuery("select count(*) from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} like '-%'"));
						int processedCount = 0;
						if (totalCount > 0) {
							int count = 0;
							do {
								count = 0;
								Statement st = c.createStatement();
								try {
									ResultSet rs = st.executeQuery(selectSql);
									try {
										while (rs.next()) {
											count++;
											String itemUUID = rs.getString(1);

											DbUtil.addBatch(ps1, itemUUID);

											if (count > batchSize) {
												break;
											}
										}
									} finally {
										rs.close();
									}
								} finally {
									st.close();
								}

								if (count > 0) {
									ps1.executeBatch();

									c.commit();
									processedCount += count;
									log.infoMsg(NLS_statusConsoleMsg2, processedCount, totalCount,
											(processedCount * 100L) / totalCount);
								}
							} while (count > 0);
						}

					} finally {
						DbUtil.close(ps1);
					}
					log.infoMsg(NLS_cleanedTable, "ITEM_TYPES", (System.currentTimeMillis() - startTime));

					// Clearing the properties also removes JP_migratedToLevel, so a later online
					// or offline run is not treated as already migrated.
					cleanupJazzProperties(rrdm);

					// When the system property is true, each line of newTables.txt is used as a
					// table name in an unfiltered delete.
					if (Boolean.getBoolean(SP_clearNewTablesOnRevert)) {
						Statement st = c.createStatement();
						try {
							for (String table : getNewTables()) {
								log.infoMsg(NLS_cleaningTable, table);
								startTime = System.currentTimeMillis();
								String sql = new StringBuilder().append("delete from ").append(table).toString();
								st.executeUpdate(sql);
								log.infoMsg(NLS_cleanedTable, table, (System.currentTimeMillis() - startTime));
							}
						} finally {
							DbUtil.close(st);
						}
					}

					return null;

				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}
			}
		});

		log.infoMsg(NLS_finishedOnlineMigrationReversal);
	}

	/**
	 * Returns the trimmed lines of newTables.txt in file order, or an empty array when the file
	 * does not exist.
	 */
	private String[] getNewTables() throws TeamRepositoryException {
		try {
			File f = new File(FILE_newTablesTxt);
			if (f.exists()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				try {
					List<String> l = new LinkedList<String>();
					String line;
					while ((line = r.readLine()) != null) {
						l.add(line.trim());
					}
					return l.toArray(new String[l.size()]);
				} finally {
					r.close();
				}
			} else {
				return new String[0];
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Deletes every JAZZ.PROPERTIES key with the service's prefix, through the transaction's
	 * connection.
	 */
	private void cleanupJazzProperties(IRdbRepositoryDataMediator rrdm) throws TeamRepositoryException {
		long startTime = System.currentTimeMillis();
		log.infoMsg(NLS_cleaningTable, "JAZZ.PROPERTIES");
		
		RepoProperties rp = getRepoProperties(rrdm);
		for (String key : rp.getKeyNames()) {
			if (key.startsWith("NewTypeMigrationService.")) {
				rp.remove(key);
			}
		}
		
		log.infoMsg(NLS_cleanedTable, "JAZZ.PROPERTIES", (System.currentTimeMillis() - startTime));
	}

	/**
	 * Returns the first column of the first row, or -1 when no row comes back. Callers take any
	 * value not above 0 as nothing to do.
	 */
	private int runCountQuery(Connection c, String sql) throws SQLException {
		Statement st = c.createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			try {
				if (rs.next()) {
					return rs.getInt(1);
				}
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
		return -1; // Should never happen
	}

	@SuppressWarnings("unchecked")
	private void initNewTypeHandlers(Map<String, String[]> modelVersionChanges) throws TeamRepositoryException {
		if (newTypeHandlers != null)
			return; // already initialised.

		newTypeHandlers = NewTypeHandlerRegistry.INSTANCE.getNewTypeHandlers(modelVersionChanges);
		for (Map.Entry<Class<? extends IItem>, INewTypeHandler> e : newTypeHandlers.entrySet()) {
			Class<? extends IItem> c = e.getKey();
			INewTypeHandler h = e.getValue();
			// The back-reference lets the handler call services of this class, such as failure
			// logging.
			h.setNewTypeMigrationService(this);

			IItemType itemType = ItemUtil.itemTypeFor(c);
			String handlerName = h.getImplementation().getClass().getSimpleName();
			if (itemType == null)
				throw new TeamRepositoryException(String.format(
						"Could not find type class for IItem class '%s' for INewTypeHandler '%s'", c.getSimpleName(),
						handlerName));

			int itemDbId = ItemTypesToDBIDs.INSTANCE.getDBID(itemType);
			log.infoMsg(NLS_newTypeHandlerFound, handlerName, c.getSimpleName(), itemDbId);

			// The unchecked cast of the replaceTypes() entries is why the method suppresses
			// warnings.
			for (Map.Entry<Class<? extends IItem>, Class<? extends IItem>> rte : (Set<Map.Entry<Class<? extends IItem>, Class<? extends IItem>>>) h.replaceTypes().entrySet()) {

				IItemType oldType = ItemUtil.itemTypeFor(rte.getKey());
				IItemType newType = ItemUtil.itemTypeFor(rte.getValue());
				replaceTypes.put(oldType, newType);

				// The type pair is always recorded. The dbid pair is recorded only if the new type
				// already has a dbid, and only such pairs reach the link discriminator rewrite.
				if (ItemTypesToDBIDs.INSTANCE.hasDBID(newType)) {
					int oldItemTypeDbId = ItemTypesToDBIDs.INSTANCE.getDBID(oldType);
					int newItemTypeDbId = ItemTypesToDBIDs.INSTANCE.getDBID(newType);
					replaceTypeDbIds.put(oldItemTypeDbId, newItemTypeDbId);
				}
			}

			// One dbid is added per handler, after that handler's replacements have been recorded.
			oldItemTypeDbIds.add(itemDbId);
		}

		// If we've replaced some types, then also iterate over AuditableLink objects
		if (!replaceTypes.isEmpty()) {
			oldItemTypeDbIds.add(ItemTypesToDBIDs.INSTANCE.getDBID(AuditableLink.ITEM_TYPE));
		}
	}

	/**
	 * Parses key=value lines, trimming both sides. Lines without '=' and unknown keys are ignored,
	 * and a non-integer value aborts with a wrapped exception. The read time is updated only when
	 * the file exists, so with no file each getter call checks again.
	 */
	private void readConfigSettingsFromFile() throws TeamRepositoryException {

		File settingsFile = new File(FILE_settings);
		if (settingsFile.exists()) {
			try {

				BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(settingsFile), "UTF-8"));
				try {
					String line;
					while ((line = r.readLine()) != null) {
						int i = line.indexOf('=');
						if (i != -1) {
							String var = line.substring(0, i).trim();
							String val = line.substring(i + 1).trim();
							if (var.equals(SETTING_priority)) {
								priority = Integer.parseInt(val);
							} else if (var.equals(SETTING_numStatesPerRun)) {
								numStatesPerRun = Integer.parseInt(val);
							}
						}
					}
				} finally {
					r.close();
				}
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			}

			timeSinceLastConfigCheck = System.currentTimeMillis();
		}
	}

	/**
	 * Reads the settings file again when more than 60000 ms have passed since the last read, then
	 * returns the current value.
	 */
	private int getNumStatesPerRun() throws TeamRepositoryException {
		if (System.currentTimeMillis() - timeSinceLastConfigCheck > CONFIG_RELOAD_TIME) {
			readConfigSettingsFromFile();
		}
		return numStatesPerRun;
	}

	private int getPriority() throws TeamRepositoryException {
		if (System.currentTimeMillis() - timeSinceLastConfigCheck > CONFIG_RELOAD_TIME) {
			readConfigSettingsFromFile();
		}
		return priority;
	}

	@Override
	public JazzLog getStatesLog() {
		return statesLog;
	}

	@Override
	public void logChangeEventForStateFailure(IItemHandle handle, String msg, Timestamp expiration) throws TeamRepositoryException {
		ChangeEvent ce = (ChangeEvent)IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getChangeEvent().getName(), "com.ibm.team.repository")
			.createItem();
		
		ce.setCategory(EVENT_CATEGORY_OnlineMigrationFailed);
		ce.setContextId(IContext.PUBLIC);
		ce.setAuthor(getAuthenticatedContributor());
		ce.setDescription(msg);
		ce.setItem(handle);
		ce.setEventTime(new Timestamp(System.currentTimeMillis()));
		ce.setExpiration(expiration);
		
		getChangeEventService().save(ce);
	}

	@Override
	public boolean tableIsNotEmpty(final String table) throws TeamRepositoryException {
		return getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<Boolean>() {
			@Override
			public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				try {
					IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator)txMediator;
					Connection conn = rrdm.getTxConnection();
					String sql = new StringBuilder().append("select count(*) from ").append(table).toString();
					PreparedStatement ps = conn.prepareStatement(sql);
					try {
						ResultSet rs = ps.executeQuery();
						try {
							if (rs.next()) {
								return Boolean.valueOf(rs.getInt(1) > 0);
							} else {
								throw new TeamRepositoryException(new StringBuilder().append("Query unexpectedly returned no rows: ").append(sql).toString());
							}
						} finally {
							rs.close();
						}
					} finally {
						ps.close();
					}
				} catch(SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}
			}
		}).booleanValue();
	}

	@Override
	public ChangeEvent[] getChangeEventStateFailures(long startDate) throws TeamRepositoryException {
		BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		IPredicate predicate = model.eventCategory()._eq(EVENT_CATEGORY_OnlineMigrationFailed)
				._and(model.eventTime()._gtOrEq(new Timestamp(startDate)));
		query.filter(predicate).orderByAsc(model.eventTime());

		IItemQueryResult queryResult = getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		IItemHandle[] itemHandles = queryResult.toHandleArray();
		ChangeEvent[] changeEvents = new ChangeEvent[itemHandles.length];
		for (int i = 0; i < itemHandles.length; i++) {
			changeEvents[i] = (ChangeEvent)repoItemService.fetchItem(itemHandles[i], null);
		}
		return changeEvents;
	}

	/**
	 * True when JP_migratedToLevel holds exactly the version of the running server. Both online
	 * and offline runs stop early on true.
	 */
	private boolean isAlreadyMigrated() throws TeamRepositoryException {
		return getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<Boolean>() {
			@Override
			public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return getRepoProperties(txMediator).get(JP_migratedToLevel, "").equals(getServerVersion());
			}
		}).booleanValue();
	}

	/**
	 * Reads the version attribute of the foundation server product descriptor; a missing
	 * descriptor yields an empty string.
	 */
	private String getServerVersion() {
		IProductElementDescriptor d = ProductRegistry.INSTANCE.getDescriptor("com.ibm.team.jazz.foundation.server");
		return d == null ? "" : d.getVersionAttribute();
	}

	private IServerQueryService getServerQueryService() {
		return getService(IServerQueryService.class);
	}

	private IChangeEventService getChangeEventService() {
		return getService(IChangeEventService.class);
	}

}
