/*
 * Runs the indexing service: it owns live index agents, a shared internal triple agent and text
 * agent plus, when multi-indexing is on, one of each per non-private OAuth consumer, and routes
 * HTTP requests, change notifications, reindex, backup, optimize and diagnostic calls to them.
 * initialize() lazily builds the IndexingContext and the internal agents, while getLiveIndexAgent
 * creates consumer agents on demand and appends them to indexAgents. Suspend, resume, reindex and
 * store clearing serialize on indexingLock, and agent creation and removal serialize on agentLock.
 * Backups run on their own thread and publish progress through shared maps that the
 * checkBackupProgress GET reads. Full-text work is reached by reflection.
 */
package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpConflictException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.common.internal.concurrent.ChronologicalPublisher;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.common.AbstractBackupServerTask;
import com.ibm.team.jfs.indexing.common.IDiagnosticResult;
import com.ibm.team.jfs.indexing.locale.ILocaleService;
import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.IMergeIndexService;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.HistoryAgent;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.Task;
import com.ibm.team.jfs.indexing.service.internal.task.TextIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.TripleIndexAgent;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.read.internal.ResourceAuthorizationVerifier;
import com.ibm.team.jfs.resource.service.IHttpResourceService;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.DeferredDeletionMarker;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.Atom;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.IndexLocationUtil;
import com.ibm.team.jfs.resource.service.internal.util.IndexUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IPermissionService;

import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.migration.ItemWriteAccessController;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.IServerConfigurationService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.transport.client.InterruptableSocketFactory;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;

public class HttpIndexingService extends TeamRawService implements IHttpIndexingService {

	/**
	 * System property that activate reads on a non-fronting server: the value "true" turns
	 * per-consumer indexing off, and any other value, or no value, leaves it on.
	 */
	public static final String SYSTEM_DISABLE_MULTI_INDEXING = "jfs.disable.multi.indexing";

	/**
	 * IOException subtype raised by an agent whose indexes cannot be reached.
	 * backupIndexes(LiveIndexAgent, ...) catches it, records the indexer name in agentsList and
	 * carries on with the rest of the backup instead of failing it.
	 */
	public static class IndexConnectionException extends IOException {

		private static final long serialVersionUID = 5558992867466692070L;
	}

	/**
	 * Set on each activate: false for a fronting application, otherwise true unless the disable
	 * property is "true". When false, getLiveIndexAgent always answers with one of the two
	 * internal agents, and the loops over all consumer keys in backup, diagnostics and cleanup are
	 * skipped.
	 */
	public static boolean ENABLE_MULTI_INDEXING = false;
	
	/**
	 * Set in activate to the negation of the boolean system property jfs.allow.migration.queries,
	 * so it is true unless that property is exactly "true" (case-insensitive).
	 */
	public static boolean RESTRICT_QUERIES_DURING_MIGRATION = false;

	private static final int PROGRESS_EXPIRATION = 20 * 1000;
	/**
	 * Milliseconds (600000, ten minutes) that a backup's timer waits after the backup thread ends
	 * before it clears that backup's progress entries, in case the client never polled the backup
	 * to completion.
	 */
	private static final int DELAY = 600000; // 10 minutes
	public final static boolean VERBOSE = false;
	public final static boolean STATS = false;

	//Configuration Properties
	public static final String CONFIG_PROPERTY_REINDEX_ALL_BY_STORAGEAREA = "reindex.all.by.storageArea"; //$NON-NLS-1$

	/**
	 * Interval property read by getPersistTimestampEvery. When it is unset, the interval is 60000
	 * ms.
	 */
	private static final String CONFIG_PROPERTY_PERSIST_TIMESTAMP_EVERY = "persist.timestamp.every"; //$NON-NLS-1$

	/**
	 * Percentage threshold for the disk-space diagnostics. A warning is raised when free space on
	 * the volume is at most this percentage of the space the indexes use.
	 */
	private static final String CONFIG_PROPERTY_DISK_SPACE_THRESHOLD = "disk.space.warning.threshold"; //$NON-NLS-1$
	/**
	 * Boolean configuration property. When true, diagnostics and the backupJFSIndexes action ask
	 * the full-text service whether its indexes may be corrupted, and the backup also requires
	 * every agent to diagnose as OK.
	 */
	public static final String POSSIBLE_INDEXES_CORRUPTION_CHECK = "possible.indexes.corruption.check";
	public static boolean isPossibleCorruptionMessageEnabled = true;

	/**
	 * Opening XML of the indexing progress report written by requestIndexingStatus. Agents append
	 * their own progress elements after it, and REPORT_FOOTER closes the root element.
	 */
	public static final String REPORT_PREAMBLE = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?> \n" + //$NON-NLS-1$
			"<jazz:IndexingProgress \n" + //$NON-NLS-1$
			"    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" \n" + //$NON-NLS-1$
			"    xmlns:jazz=\"http://galbenia.net/xmlns/foundation/1.0/\" \n" + //$NON-NLS-1$
			"    rdf:about=\"\"> \n"; //$NON-NLS-1$
	public static final String REPORT_FOOTER = 
			"</jazz:IndexingProgress> \n"; //$NON-NLS-1$

	/**
	 * Fixed slots in indexAgents for the shared internal agents. getLiveIndexAgent appends
	 * consumer agents from slot 2 onward.
	 */
	private static final int PRIVATE_TRIPLE_AGENT = 0;
	private static final int PRIVATE_TEXT_AGENT = 1;

	private static final String JSON_BACKUP_ID = "backupId";
	
	/**
	 * Built lazily by getHttpClient and dropped in deactivate, so the next use rebuilds it against
	 * the current public URL.
	 */
	private HttpClient httpClient;
	private IndexerRegistry indexerRegistry = null;

	/**
	 * Slots 0 and 1 hold the internal triple and text agents. Each new consumer agent grows the
	 * array by one through a copy, and stopAgent nulls a slot rather than shrinking the array, so
	 * every loop over it must skip null entries.
	 */
	LiveIndexAgent[] indexAgents = new LiveIndexAgent[2];//PRIVATE_TRIPLE_AGENT and PRIVATE_TEXT_AGENT
	/**
	 * Maps from consumer key to agent. A private consumer is mapped to an internal agent, so one
	 * agent can sit under several keys, and callers that act on each agent deduplicate with a list
	 * first.
	 */
	HashMap<String, LiveIndexAgent> consumerKeysToTripleAgents = new HashMap<String, LiveIndexAgent>();
	HashMap<String, LiveIndexAgent> consumerKeysToTextAgents = new HashMap<String, LiveIndexAgent>();

	private long lastReceivedChangeEventTime;
	/**
	 * indexingLock serializes agent setup in initialize, suspend, resume, reindex and
	 * clearIndexStore. initLock backs the double-checked test in initialize. agentLock guards the
	 * agent array and both maps while agents are created or removed.
	 */
	private Object indexingLock = new Object();
	private Object initLock = new Object();
	private Object agentLock = new Object();

	private int rdfLiteralMaxLength;

	private IInternalContentService internalContentService;

	private IOAuthProviderService oAuthProviderService;

	/**
	 * Created by initialize on first use and cleared by deactivate. getIndexingContext initializes
	 * on demand when it is null.
	 */
	private IndexingContext context;

	/**
	 * initialized becomes true only at the end of initialize, after the internal agents exist.
	 * suspended records an explicit or migration-mode suspension. changingStatus is true only
	 * while suspend or resume runs, which isSuspending and isResuming depend on.
	 */
	private boolean initialized;

	private boolean suspended;

	private boolean changingStatus;

	/**
	 * Captured by initialize so that getPublicRepositoryURL keeps answering the same URL until
	 * deactivate resets this field to null.
	 */
	private String repositoryURL;

	private String indexRootDirectory;

	/**
	 * -1 means the property has not been read yet. The getters load the configuration value on
	 * first call and cache it here.
	 */
	private long maxRdfBulkTripleSize = -1;

	private long maxRdfBulkReindexTripleSize = -1;

	public boolean inCluster;

	public boolean reindexAllByStorageArea;

	private IMergeIndexService mergeIndexService;

	/**
	 * One notifier per consumer key, created on first request by changeNotifier and kept for the
	 * life of the service.
	 */
	private HashMap<String, ChangeNotifier> changeNotifiers = new HashMap<String, ChangeNotifier>();

	public long persistTimestampEvery;
	/**
	 * Shared between the backup thread and the checkBackupProgress GET. The key backupId holds the
	 * bytes done, and the key backupId + "_totalSize" holds the expected total. backupExceptionMap
	 * holds a failed backup's exception until a poll reports it.
	 */
	public Map<String, Long> backupIndexProgressMap = new ConcurrentHashMap<String, Long>();
	public Map<String, Exception> backupExceptionMap = new ConcurrentHashMap<String, Exception>();

	private BackupServerAgentsWakeUpTask backupServerTask = null;

	/**
	 * Per-thread buffer of handles waiting for their enclosing transaction to finish, keyed by
	 * thread id; see migrateIndex.
	 */
	Map<Long, List<IResourceHandle>> resourcesToIndex = new Hashtable<Long, List<IResourceHandle>>();

	public static boolean isReindexCommandRunning = false;

	/**
	 * Names of indexers whose indexes could not be reached during the current backup. The backup
	 * thread clears it at its start and at its end.
	 */
	private ArrayList<String> agentsList = new ArrayList<String>();

	/**
	 * "APPLICATION" after setFrontingApp(true), null otherwise. While it is null, isFrontingApp
	 * asks the server mode service instead.
	 */
	private String serverMode;

	/**
	 * Per-consumer change notifier. start registers a change with the ChronologicalPublisher, and
	 * end fixes its timestamp and reports completion. The publisher hands changes back through
	 * accept and acceptPendingItem, which record them with the polling service under this
	 * notifier's consumer key.
	 */
	class InternalChangeNotifier implements ChronologicalPublisher.Collector<ResourceChange>, ChangeNotifier {

		long lastNotifiedChangeEventTimestamp = -1L;
		ChronologicalPublisher<ResourceChange> publisher;
		String consumerKey;

		InternalChangeNotifier(String consumerKey) {
			publisher = new ChronologicalPublisher<ResourceChange>(this, (ITimeService) getService(ITimeService.class));
			this.consumerKey = consumerKey;
		}

		@Override
		public void accept(List<? extends ResourceChange> items) {
			long sinceTime = lastNotifiedChangeEventTimestamp;
			if (sinceTime == -1)
				sinceTime = items.get(0).getTimestamp();
			// Only the last change of the batch is recorded with the polling service, and its
			// timestamp becomes lastNotifiedChangeEventTimestamp. A recording error is logged and
			// the batch is not retried.
			ResourceChange lastChange = items.get(items.size() - 1);
			lastNotifiedChangeEventTimestamp = lastChange.getTimestamp();
			try {
				((IPollingService) getService(IPollingService.class)).recordChange(lastChange.getResource(), consumerKey);
			} catch (TeamRepositoryException e) {
				getLog().error("", e); //$NON-NLS-1$
			} //TODO do something about the errors
		}

		/**
		 * Records a single pending change for this consumer. A failure is logged only.
		 */
		@Override
		public void acceptPendingItem(IHttpIndexingService.ResourceChange item) {
			try {
				((IPollingService) getService(IPollingService.class)).recordPendingChange(item.getResource(), consumerKey);
			} catch (TeamRepositoryException e) {
				getLog().error("", e); //$NON-NLS-1$
			} //TODO do something about the errors
		}

		/**
		 * Before completing, the change's timestamp is replaced by its resource's modification
		 * time when both exist. The finally block tells the publisher the change completed even if
		 * reading that time throws, with success meaning the change was not marked failed.
		 */
		@Override
		public void end(ResourceChange change) {
			try {
				Timestamp timestamp;
				if (change.getResource() != null && (timestamp = change.getResource().getModified()) != null)
					change.setTimestamp(timestamp.getTime());
			} finally {
				publisher.completed(change, !change.failed);
			}
		}

		/**
		 * A new change starts with timestamp 0 and is registered as preparing. end supplies the
		 * real timestamp later.
		 */
		@Override
		public ResourceChange start(String uri) {
			ResourceChange change = new ResourceChange(uri, 0);
			publisher.preparing(change);
			return change;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void activate() {
		// Sets the multi-indexing mode, reads configuration and creates the indexer registry.
		// Agents are not built here; initialize builds them on first use.
		super.activate();

		getIndexingServiceLog().debug("Indexing: starting ..."); //$NON-NLS-1$
		
		// Example: with -Djfs.disable.multi.indexing=true on a server that is not a fronting
		// application, ENABLE_MULTI_INDEXING becomes false and a warning is logged. With the
		// property absent it becomes true.
		if (isFrontingApp()) {
			ENABLE_MULTI_INDEXING = false;
		} 
		else {
			String disableMultiIndexingProperty = System.getProperty(SYSTEM_DISABLE_MULTI_INDEXING);
			if (disableMultiIndexingProperty != null) {
				ENABLE_MULTI_INDEXING = !Boolean.parseBoolean(disableMultiIndexingProperty);
			} else {
				ENABLE_MULTI_INDEXING = true;
			}
			if (!ENABLE_MULTI_INDEXING) {
				getLog().warn(Messages.getServerString("IndexingService.MultiIndexingDisabled")); //$NON-NLS-1$
			}
		}
		
		// Boolean.getBoolean is true only when the system property exists and equals "true", so
		// restriction is the default.
		RESTRICT_QUERIES_DURING_MIGRATION = !Boolean.getBoolean("jfs.allow.migration.queries");
		
		if (!RESTRICT_QUERIES_DURING_MIGRATION) {
			getLog().warn("Queries are allowed by default during migration");
		}

		indexerRegistry = new IndexerRegistry();
		indexerRegistry.start();

		// A missing service raises IllegalArgumentException, which is logged at info. If the
		// content service lookup fails, the OAuth provider lookup after it is not reached, and
		// oAuthProviderService stays null.
		try {
			this.internalContentService = (IInternalContentService) getService(IInternalContentService.class);
			this.oAuthProviderService = (IOAuthProviderService)getService(IOAuthProviderService.class);
		} catch (IllegalArgumentException e) {
			getLog().info(Messages.getServerString("IndexingService.NoInternalContentService"), e); //$NON-NLS-1$
		}

		// Read once per activation. configurationChanged refreshes only persistTimestampEvery, so
		// a change to this property needs a reactivation.
		this.rdfLiteralMaxLength = getIntegerConfigProperty("max.rdf.literal.size"); //$NON-NLS-1$

		this.persistTimestampEvery = getPersistTimestampEvery();

		// inCluster is always reset to false here, and reindexAllByStorageArea is read only at
		// activation.
		this.inCluster = false;
		this.reindexAllByStorageArea = getBooleanConfigProperty(CONFIG_PROPERTY_REINDEX_ALL_BY_STORAGEAREA);
	}

	/**
	 * Clear the contents of the index store. Indexing is suspended while the indexes are removed
	 * and resumed afterwards if it was active.
	 * 
	 * @throws TeamRepositoryException
	 */
	@Override
	public void clearIndexStore() throws TeamRepositoryException {
		// Holding indexingLock keeps suspend, resume and reindex out while the directories are
		// deleted. Active agents are suspended first so none writes into a directory being
		// removed, and the finally block resumes them even when a deletion fails.
		synchronized (indexingLock) {
			Log indexingLog = getIndexingServiceLog();
			if (indexingLog.isDebugEnabled())
				indexingLog.debug("Clearing indexes\n"); //$NON-NLS-1$

			boolean needResume = false;
			try {
				if (initialized && !isSuspended()) {
					// One or more agents are currently active, so we need to suspend
					needResume = true;
					suspend();
				}

				// getConsumerIndexRoots returns null when the index root is not a readable
				// directory, in which case nothing is deleted.
				File[] children = getConsumerIndexRoots();
				if (children != null)
					for (File child : children)
						try {
							IndexingContext.rmdir(child, null);
						} catch (IOException e) {
							throw new TeamRepositoryException(e);
						}

			} catch (JfsHttpException e) {
				throw new TeamRepositoryException(e);
			} finally {
				// If we suspended the agents, then resume
				if (needResume)
					try {
						resume();
					} catch (JfsHttpException e) {
						throw new TeamRepositoryException(e);
					}
			}
		}
	}

	/**
	 * Creates or fetches the text and triple agents for every stored consumer key, skipping
	 * consumers that have a pending deferred deletion. The backup wake-up task calls it on each
	 * run. The query result is closed even if agent creation throws.
	 */
	public void createAllIndexAgents() throws TeamRepositoryException {

		IDataQuery query = Queries.getAllAuthKeysQuery();
		IDataQueryResult result = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
				IServerQueryService.EMPTY_PARAMETERS);

		try {
			while (result.hasNext()) {

				String consumerKey = result.nextDataRow().getString(0);

				if (hasDeferredDeletionTask(consumerKey)) {
					continue;
				}

				getLiveIndexAgent(JFSConstants.LUCENE_INDEX, consumerKey);
				getLiveIndexAgent(JFSConstants.RDF_INDEX, consumerKey);
			}
		} finally {
			result.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void configurationChanged() {
		// Only persistTimestampEvery is refreshed. Values read in activate, or cached lazily by
		// the getters, keep their old values.
		super.configurationChanged();

		this.persistTimestampEvery = getPersistTimestampEvery();
	}

	/** {@inheritDoc} */
	@Override
	protected void deactivate() {
		
		// The backup wake-up task is stopped first so it cannot create or start agents while they
		// are being torn down.
		if (backupServerTask != null) {
			backupServerTask.stopAndUnschedule();
			backupServerTask = null;
		}

		long time = System.currentTimeMillis();

		// Shutdown is logged only if at least one internal agent was ever created.
		boolean logShutdownProcess = indexAgents[PRIVATE_TRIPLE_AGENT] != null || indexAgents[PRIVATE_TEXT_AGENT] != null;

		if(logShutdownProcess)
			getLog().info(Messages.getServerString("IndexingService.StoppingAgents")); //$NON-NLS-1$

		// Each agent is stopped with the current suspended state. The array and maps are then
		// replaced with fresh empty ones, so a later activation starts from two empty slots.
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null)
				indexAgent.stop(isSuspended());
		}
		indexAgents = new LiveIndexAgent[2];
		consumerKeysToTripleAgents = new HashMap<String, LiveIndexAgent>();
		consumerKeysToTextAgents = new HashMap<String, LiveIndexAgent>();

		if (indexerRegistry != null) {
			indexerRegistry.stop();
			indexerRegistry = null;
		}

		// Clearing these fields forces initialize, getIndexRootDirectory, getHttpClient and
		// getPublicRepositoryURL to recompute their values on next use.
		initialized = false;
		repositoryURL = null;
		httpClient = null;
		context = null;
		indexRootDirectory = null;

		if(logShutdownProcess)
			getLog().info(NLS.bind(Messages.getServerString("IndexingService.StoppedAgents"), Long.valueOf(System.currentTimeMillis() - time), new Object[0])); //$NON-NLS-1$

		super.deactivate();
	}

	/** {@inheritDoc} */
	@Override
	public void diagnose(DiagnosticResult result) throws TeamRepositoryException {

		// Check the disk space on the index root directory
		diagnoseIndexesDiskSpace(result);

		// Results from every agent and its history agent are appended to the same DiagnosticResult
		// after the disk-space and locale checks. The full-text check runs last, and any failure
		// there is wrapped as TeamRepositoryException.
		ILocaleService localeService = getService(ILocaleService.class);
		if (localeService.isInvalidLocaleConfigured()) {
			result.warn(localeService.getInvalidLocaleWarningMessage());
		}

		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				indexAgent.diagnose(result);
				HistoryAgent historyAgent = indexAgent.getHistoryAgent();
				if(historyAgent!=null)
					historyAgent.diagnose(result);
			}
		}

		// the diagnose full text indexes is executed as well 
		diagnoseFullTextIndexes(result);

	}

	/**
	 * The full-text services are looked up by interface name and called by reflection, so any
	 * lookup or invocation failure, including a missing method, becomes a TeamRepositoryException.
	 */
	public void diagnoseFullTextIndexes(DiagnosticResult result) throws TeamRepositoryException {

		try {
			//we access the IFullTextDiagnosticService using the OSGIServicesManager
			Object service = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.service.internal.IFullTextDiagnosticService");
			Method method = service.getClass().getDeclaredMethod("diagnose", IDiagnosticResult.class);
			method.invoke(service, result);

			// The corruption query and its warning run only when the
			// possible.indexes.corruption.check property is true.
			if (!getBooleanConfigProperty(POSSIBLE_INDEXES_CORRUPTION_CHECK)) return;

			//we access the IFullTextService using the OSGIServicesManager
			service = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService");

			Method getIndexLocationMethod = service.getClass().getDeclaredMethod("getIndexLocation");
			String indexLocation = (String) getIndexLocationMethod.invoke(service);

			Method corruptedIndexesMethod = service.getClass().getDeclaredMethod("corruptedIndexes");
			boolean isPossibleCorrputedIndexes = (Boolean)corruptedIndexesMethod.invoke(service);

			if (isPossibleCorrputedIndexes) {
				result.warn(NLS.bind(Messages.getServerString("IndexingService.FullTextDiagnosticServerNotGracefullyShutdown"), indexLocation, new Object[0]));
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}		
	}

	/**
	 * Check the disk space on the index root directory
	 * @param result
	 */
	public void diagnoseIndexesDiskSpace(DiagnosticResult result) throws TeamRepositoryException {
		// The same threshold applies to the local index root and to the full-text index location,
		// which may sit on different volumes.
		Integer threshold = getIntegerConfigProperty(CONFIG_PROPERTY_DISK_SPACE_THRESHOLD);
		diagnoseJFSIndexesDiskSpace(result,threshold);
		diagnoseFullTextIndexesDiskSpace(result, threshold);
	}

	/**
	 * Free space is measured on the volume of the index root. Used space starts with the internal
	 * indexes and, with multi-indexing, adds each non-private consumer's indexes. A missing root,
	 * or zero internal usage, ends the check without a warning.
	 */
	public void diagnoseJFSIndexesDiskSpace(DiagnosticResult result, int threshold) throws TeamRepositoryException {

		// Check the disk space on the actual volume where the JFS index root directory is stored
		File indexRootDirectoryFile = new File(getIndexRootDirectory());

		if (indexRootDirectoryFile.exists()) {
			long freeSpace = indexRootDirectoryFile.getUsableSpace();
			// Get the total disk space used by the Indexes
			long indexesDiskSpace = this.getIndexesDiskSpace("internal_consumer"); //$NON-NLS-1$

			if (indexesDiskSpace == 0)
				return;

			// multi-consumer indexes diagnostic
			if (ENABLE_MULTI_INDEXING) {

				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
						IServerQueryService.EMPTY_PARAMETERS);

				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						try {
							// Private consumers share the internal indexes already counted, so
							// they are skipped. A consumer that the OAuth service cannot resolve
							// is still counted.
							if (IndexUtil.isPrivateApp(consumerKey, oAuthProviderService))
								continue;
						} catch (java.lang.IllegalArgumentException e) {
							//we track disk usage for the related indexes anyway
						}

						indexesDiskSpace += getIndexesDiskSpace(consumerKey);

					}
				} finally {
					queryResult.close();
				}
			}

			// Check the proportion of the disk space used by the Indexes
			long indexCoverdegeRate = 100 * freeSpace / indexesDiskSpace;
			// Example: the indexes use 1000 MB, free space is 150 MB and the threshold is 20. The
			// rate is 100*150/1000 = 15, which is <= 20, so a warning is raised. The missing space
			// is (20+1)*1000/100 - 150 = 210 - 150 = 60 MB, the amount needed to rise just above
			// the threshold.
			if (indexCoverdegeRate <= threshold) {
				long missingFreeSpace = (threshold + 1) * indexesDiskSpace / 100 - freeSpace;
				String indexRootPath = indexRootDirectoryFile.getAbsolutePath();
				String availableFreeSpace = getSpaceInMB(freeSpace);
				String missingSpace = getSpaceInMB(missingFreeSpace);
				String requiredFreeSpace = getSpaceInMB(indexesDiskSpace);
				result.warn(NLS.bind(Messages.getServerString("HttpIndexingService.DiagnosticLowDiskSpaceForIndexes"), //$NON-NLS-1$
						indexRootPath, new Object[] { availableFreeSpace, missingSpace, threshold, requiredFreeSpace }));
				this.getLog().warn(NLS.bind(Messages.getServerString("HttpIndexingService.LowDiskSpaceForIndexes"), //$NON-NLS-1$
						indexRootPath, new Object[] { availableFreeSpace, missingSpace, threshold, requiredFreeSpace }));
			}
		}
	}

	/**
	 * Applies the same ratio test as diagnoseJFSIndexesDiskSpace, but the location and the used
	 * size come from the full-text service by reflection. Any failure is wrapped in
	 * TeamRepositoryException.
	 */
	public void diagnoseFullTextIndexesDiskSpace(DiagnosticResult result, int threshold) throws TeamRepositoryException {
		try {

			//we access the IFullTextService using the OSGIServicesManager
			Object service = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService");
			Method getIndexLocationMethod = service.getClass().getDeclaredMethod("getIndexLocation");
			String indexLocation = (String) getIndexLocationMethod.invoke(service);

			// Check the disk space on the actual volume where store the fulltext search index
			File indexRootDirectoryFile = new File(indexLocation);

			if (indexRootDirectoryFile.exists()) {
				long freeSpace = indexRootDirectoryFile.getUsableSpace();

		    	Method getIndexDiskSpaceMethod = service.getClass().getDeclaredMethod("getIndexDiskSpace");
		    	Long ftSearchIndexUsedDiskSpace = (Long) getIndexDiskSpaceMethod.invoke(service);

				// Get the total disk space used by the Indexes
				long indexesDiskSpace = ftSearchIndexUsedDiskSpace;

				if (indexesDiskSpace == 0)
					return;

				// Check the proportion of the disk space used by the Indexes
				long indexCoverdegeRate = 100 * freeSpace / indexesDiskSpace;
				if (indexCoverdegeRate <= threshold) {
					long missingFreeSpace = (threshold + 1) * indexesDiskSpace / 100 - freeSpace;
					String indexRootPath = indexRootDirectoryFile.getAbsolutePath();
					String availableFreeSpace = getSpaceInMB(freeSpace);
					String missingSpace = getSpaceInMB(missingFreeSpace);
					String requiredFreeSpace = getSpaceInMB(indexesDiskSpace);
					result.warn(NLS.bind(Messages.getServerString("HttpIndexingService.DiagnosticLowDiskSpaceForFullTextIndexes"), //$NON-NLS-1$
							indexRootPath, new Object[] { availableFreeSpace, missingSpace, threshold, requiredFreeSpace }));
					this.getLog().warn(NLS.bind(Messages.getServerString("HttpIndexingService.LowDiskSpaceForFullTextIndexes"), //$NON-NLS-1$
							indexRootPath, new Object[] { availableFreeSpace, missingSpace, threshold, requiredFreeSpace }));
				}				
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Sums the backlog of each live agent and of its history agent. Unlike diagnose, this expects
	 * every live agent to have a history agent.
	 */
	public long getBacklogCount() {
		int count = 0;
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				count += indexAgent.getBacklogCount();
				count += indexAgent.getHistoryAgent().getBacklogCount();
			}
		}
		return count;
	}

	/**
	 * The key "internal" maps to a directory named after the repository root item's UUID, or to a
	 * fixed "_error_index_" directory if that UUID cannot be read. Any other key becomes a
	 * directory of the same name under the root: for key "abc", root/abc.
	 */
	public String getConsumerIndexRoot(String consumerKey) {
		if ("internal".equals(consumerKey)) { //$NON-NLS-1$
			try {
				return getIndexRootDirectory() + File.separator + ((IRepositoryItemService)getService(IRepositoryItemService.class)).getRepositoryRoot().getItemId().getUuidValue();
			} catch (TeamRepositoryException e) {
				return getIndexRootDirectory() + File.separator + "_error_index_"; //$NON-NLS-1$
			}
		}

		return getIndexRootDirectory() + File.separator + consumerKey;
	}

	/**
	 * Keeps the subdirectories that look like index roots: one literally named "internal", or one
	 * whose first listed child name starts with "jfs-". Plain files and empty directories are
	 * rejected because listFiles returns null or an empty array for them.
	 */
	public File[] getConsumerIndexRoots() {
		return new File(getIndexRootDirectory()).listFiles(new FileFilter() {

			@Override
			public boolean accept(File dir) {
				if ("internal".equals(dir.getName())) //$NON-NLS-1$
					return true;

				File children[] = dir.listFiles();
				if (children != null && children.length > 0 && 
						children[0].getName().startsWith("jfs-")) { //$NON-NLS-1$
					return true;
				}
				return false;
			}

		});
	}

	public HttpClient getHttpClient() throws MalformedURLException {
		if (httpClient == null) {
			HttpClient client = new HttpClient();
			URL url = new URL(getPublicRepositoryURL());
			Protocol protocol = null;
			int defaultPort = url.getDefaultPort();
			if ("https".equals(url.getProtocol())) { //$NON-NLS-1$
				ProtocolSocketFactory socketFactory = new SSLProtocolSocketFactory();
				protocol = new Protocol("https", socketFactory, defaultPort); //$NON-NLS-1$
			} else {
				protocol = new Protocol("http", new InterruptableSocketFactory(), defaultPort); //$NON-NLS-1$
			}
			client.getHostConfiguration().setHost(url.getHost(), (url.getPort() == -1) ? defaultPort : url.getPort(), protocol);
			httpClient = client;
		}
		return httpClient;
	}

	/**
	 * Returns the live array itself. getLiveIndexAgent replaces the array whenever it adds an
	 * agent, so a caller holding this reference does not see agents added later.
	 */
	public LiveIndexAgent[] getIndexAgents() {
		return indexAgents;
	}

	public IndexerRegistry getIndexerRegistry() {
		return indexerRegistry;
	}

	/**
	 * Get the total disk space used by the indexes for the given app
	 * @param consumerKey - the consumer key of the app
	 * @return The total used disk space in Bytes
	 */
	private long getIndexesDiskSpace(String consumerKey) {
		// Sums the lengths of the direct entries in each known index location directory under the
		// consumer's root, and returns 0 when the root does not exist. The key "internal_consumer"
		// is mapped to the "internal" root.
		long diskSpace = 0;
		File indexRootFile = new File(getConsumerIndexRoot(consumerKey == "internal_consumer" ? "internal" : consumerKey));
		if (indexRootFile.exists()) {
			for (int i = 0; i < JFSConstants.INDEX_LOCATION_NAMES.length; i++) {
				String locationName = JFSConstants.INDEX_LOCATION_NAMES[i];
				File locationFile = new File(indexRootFile, locationName);
				if (locationFile.exists())
					for (File file : locationFile.listFiles()) {
						diskSpace += file.length();
					}
			}
		}
		return diskSpace;
	}

	/** {@inheritDoc} */
	@Override
	public IndexingContext getIndexingContext() {
		// Initializes on demand, so a caller gets a context even before any other entry point ran.
		if (context == null)
			initialize();
		return context;
	}

	public Log getIndexingServiceLog() {
		// The log category is the component id followed by ".indexing".
		return LogFactory.getLog(getComponentId() + ".indexing"); //$NON-NLS-1$
	}

	/**
	 * Returns the longest remaining time until the indexing for all indexers will complete
	 * @return the longest remaining time for all the indexing work.
	 */
	public long getIndexingRemainingTime() {
		// Takes the largest remaining time of any live or history agent, because agents work in
		// parallel. Returns 0 when no agent exists.
		long longestRemainingTime = 0l;
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent liveAgent = indexAgents[i];
			if (liveAgent != null) {
				if (liveAgent.getRemainingTime() > longestRemainingTime)
					longestRemainingTime = liveAgent.getRemainingTime();
				HistoryAgent historyAgent = liveAgent.getHistoryAgent();
				if (historyAgent.getRemainingTime() > longestRemainingTime)
					longestRemainingTime = historyAgent.getRemainingTime();
			}
		}
		return longestRemainingTime;
	}

	/** {@inheritDoc} */
	@Override
	public String getIndexRootDirectory() {
		return getIndexRootDirectoryInternal(true);
	}

	private String getIndexRootDirectoryInternal(boolean logging) {
		// Resolved once from the index.root.directory property and the provision service's
		// configuration URL, then cached until deactivate. The canonical path is logged only on
		// that first resolution, and only when logging is requested. An IOException while
		// canonicalising just skips the log line.
		if (indexRootDirectory == null) {
			String indexRootDirectoryProperty = getStringConfigProperty("index.root.directory"); //$NON-NLS-1$
			indexRootDirectory = IndexLocationUtil.getIndexRootDirectory(
					((IProvisionService) getService(IProvisionService.class)).getContextConfigurationUrl(), indexRootDirectoryProperty, getLog());
			if (logging) {
				try {
					getLog().info(
							NLS.bind(Messages.getServerString("IndexingService.IndexRootDirectory"), //$NON-NLS-1$
									new File(indexRootDirectory).getCanonicalPath(), new Object[0]));
				} catch (IOException e) {
				}
			}
		}
		return indexRootDirectory;
	}

	/** {@inheritDoc} */
	@Override
	public String getIndexRootDirectoryNoLogging() {
		return getIndexRootDirectoryInternal(false);
	}

	/** {@inheritDoc} */
	@Override
	public long getMaxRdfBulkTripleSize() {
		// A configured value of -1 cannot be told apart from "not read yet", so such a value is
		// read again on every call.
		if (maxRdfBulkTripleSize == -1)
			// Get the configuration property value
			maxRdfBulkTripleSize = getLongConfigProperty("max.rdf.bulk.triple.size"); //$NON-NLS-1$
		return maxRdfBulkTripleSize;
	}

	/** {@inheritDoc} */
	public long getMaxRdfBulkReindexTripleSize() {
		if (maxRdfBulkReindexTripleSize == -1)
			// Get the configuration property value
			maxRdfBulkReindexTripleSize = getLongConfigProperty("max.rdf.bulk.reindex.triple.size"); //$NON-NLS-1$
		return maxRdfBulkReindexTripleSize;
	}

	private IMergeIndexService getMergeIndexService() {
		if(mergeIndexService == null)
			mergeIndexService = getService(IMergeIndexService.class);
		return mergeIndexService;
	}

	/** {@inheritDoc} */
	public IInternalContentService getInternalContentService() {
		return this.internalContentService;
	}

	@Override
	public long getLastReceivedChangeEventTime() {
		return this.lastReceivedChangeEventTime;
	}

	/** {@inheritDoc} */
	public LiveIndexAgent getLiveIndexAgent(final int indexScope, final String consumerKey) {
		// Maps an index scope and consumer key to its agent, creating and registering one when
		// needed. With multi-indexing off, or for a null or "internal_consumer" key, the internal
		// agent is returned. A private consumer is cached against the internal agent. Any other
		// consumer gets a new agent rooted at its own directory, with its own migration state. An
		// unresolvable key, a repository error or an unknown scope returns null, so callers must
		// check.
		initialize();

		// Holding agentLock makes lookup and insertion atomic, so two threads cannot create two
		// agents for one consumer.
		synchronized (agentLock) {
			switch (indexScope) {
			case JFSConstants.LUCENE_INDEX:
				if (!ENABLE_MULTI_INDEXING)
					return indexAgents[PRIVATE_TEXT_AGENT];
				LiveIndexAgent tex = consumerKeysToTextAgents.get(consumerKey);
				if (tex == null) {
					try {
						if (consumerKey == null || "internal_consumer".equals(consumerKey)) { //$NON-NLS-1$
							return indexAgents[PRIVATE_TEXT_AGENT]; // internal text
						} else {
							if (oAuthProviderService.isConsumerPrivate(consumerKey)) {
								tex = indexAgents[PRIVATE_TEXT_AGENT];
							} else {
								String name = oAuthProviderService.getConsumerName(consumerKey);
								String consumerIndexRoot = getConsumerIndexRoot(consumerKey);
								tex = new TextIndexAgent(this, name, consumerIndexRoot, isMigrationInProgress(consumerKey), consumerKey);
								int length = indexAgents.length;
								// Grows the array by one. With length 2, a new array of length 3
								// is created, slots 0 and 1 are copied, and the new agent is
								// stored in slot 2.
								System.arraycopy(indexAgents, 0, indexAgents = new LiveIndexAgent[length + 1], 0, length);
								indexAgents[length] = tex;
							}
						}
						consumerKeysToTextAgents.put(consumerKey, tex);
					} catch (IllegalArgumentException e) {
						return null;
					} catch (TeamRepositoryException t) {
						getLog().error("", t); 
						return null;
					}
				}
				return tex;
			case JFSConstants.RDF_INDEX:
				if (!ENABLE_MULTI_INDEXING)
					return indexAgents[PRIVATE_TRIPLE_AGENT];
				LiveIndexAgent tri = consumerKeysToTripleAgents.get(consumerKey);
				if (tri == null) {
					try {
						if (consumerKey == null || "internal_consumer".equals(consumerKey)) { //$NON-NLS-1$
							return indexAgents[PRIVATE_TRIPLE_AGENT]; // internal triple
						} else {
							if (oAuthProviderService.isConsumerPrivate(consumerKey)) {
								tri = indexAgents[PRIVATE_TRIPLE_AGENT];
							} else {
								String name = oAuthProviderService.getConsumerName(consumerKey);
								String consumerIndexRoot = getConsumerIndexRoot(consumerKey);
								tri = new TripleIndexAgent(this, name, consumerIndexRoot, isMigrationInProgress(consumerKey), consumerKey);
								int length = indexAgents.length;
								System.arraycopy(indexAgents, 0, indexAgents = new LiveIndexAgent[length + 1], 0, length);
								indexAgents[length] = tri;
							}
						}
						consumerKeysToTripleAgents.put(consumerKey, tri);
					} catch (IllegalArgumentException e) {
						return null;
					} catch (TeamRepositoryException t) {
						getLog().error("", t); 
						return null;
					}
				}
				return tri;
			}
			return null;
		}
	}

	/**
	 * Example: with persist.timestamp.every unset, the interval is 60 * 1000 = 60000 ms.
	 */
	private long getPersistTimestampEvery() {
		Long persistTimestampEveryLong = getLongConfigProperty(CONFIG_PROPERTY_PERSIST_TIMESTAMP_EVERY);
		return persistTimestampEveryLong == null ? 60L * 1000L : persistTimestampEveryLong
				.longValue();
	}

	/** {@inheritDoc} */
	@Override
	public String getProcessQualification() {

		// Appends a dot to the repository qualifier: "app" becomes "app.", and an empty qualifier
		// becomes ".".
		StringBuilder result = getRepositoryQualificationBuilder();

		result.append('.');

		return result.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String getPublicRepositoryURL() {
		// After initialize captures the URL, the cached value is used. Before that, and after
		// deactivate, the base class supplies it.
		if (this.repositoryURL == null) {
			return super.getPublicRepositoryURL();
		} else {
			return this.repositoryURL;
		}
	}

	@Override
	public int getRDFLiteralMaxLength() {
		return rdfLiteralMaxLength;
	}

	/** {@inheritDoc} */
	@Override
	public String getRepositoryContextRoot() {

		// Convert the public URI to context root
		String contextRoot;
		try {
			contextRoot = (new URI(getPublicRepositoryURL())).getPath();
		} catch (URISyntaxException e) {
			this.getLog().warn(NLS.bind(Messages.getServerString("IndexingService.InvalidRepositoryURL"), getPublicRepositoryURL(), new Object[0]), e);//$NON-NLS-1$
			contextRoot = "/";//$NON-NLS-1$
		}
		return contextRoot;
	}

	/** {@inheritDoc} */
	public StringBuilder getRepositoryQualificationBuilder() {


		// Turns the context root into a qualifier without surrounding slashes. A root shorter than
		// three characters, such as "/" or "", is replaced by the provision service's
		// configuration URL, and a null or empty value there yields an empty builder. The first
		// and last characters are stripped only when both are "/": "/app/" becomes "app", while
		// "/app" is kept as is.
		String contextRoot = getRepositoryContextRoot();
		StringBuilder result = new StringBuilder();
		int length = contextRoot.length();
		if( length < 3 ) {
			// check the provisionService for contextRoot info
			contextRoot = ((IProvisionService)this.getService(IProvisionService.class)).getContextConfigurationUrl();
			if (( contextRoot == null ) || ((length = contextRoot.length()) <= 0)) {
				return result;
			}
		}

		if (contextRoot.charAt(0)=='/' && contextRoot.charAt(length-1)=='/')
			result.append(contextRoot, 1, length-1);
		else
			result.append(contextRoot);

		return result;
	}

	/**
	 * Gives whole megabytes for sizes of at least 1 MiB, otherwise a fraction of a megabyte
	 * truncated to three decimals. Example: 3145728 bytes gives "3". For 524288 bytes the whole
	 * part is 0, so the fraction 0.5 becomes 500 thousandths and the result is "0.5".
	 */
	private static String getSpaceInMB(long byteCount) {
		long megaByteCount = byteCount / (1024 * 1024);
		if (megaByteCount != 0)
			return Long.toString(megaByteCount);
		double teraByteCount = (double) byteCount / (1024 * 1024);
		long billionByteCount = (long) (teraByteCount * 1000);
		return Double.toString(billionByteCount / 1000d);
	}

	/**
	 * Returns false as soon as any live agent, or its history agent when historyAgent is true, has
	 * not processed events up to the timestamp. Consumers awaiting deferred deletion, and
	 * consumers whose deletion status cannot be read, are ignored. With no agents at all, the
	 * answer is true.
	 */
	@Override
	public boolean hasProcessedAllChangeEventsUpUntil(int indexScope, long timestamp, boolean historyAgent) {
		initialize();
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				try {
					if (hasDeferredDeletionTask(indexAgent.getConsumerKey())) {
						continue; // Not interested in this consumer's status
					}
				} catch (TeamRepositoryException e) {
					this.getLog().error("", e);
					continue;
				}
				AbstractIndexAgent agent = historyAgent ? indexAgent.getHistoryAgent() : indexAgent;
				if (!agent.hasProcessedAllChangeEventsUpUntil(timestamp))
					return false;
			}
		}
		return true;
	}

	/**
	 *	Note: This method locks the indexingLock while its running
	 */
	public void initialize() {
		// Double-checked initialization. The unsynchronized test avoids locking on every call,
		// initLock lets only one thread build, and indexingLock keeps suspend, resume and reindex
		// out while agents are created. initialized becomes true last, so a concurrent caller
		// either waits on initLock or sees a finished setup.
		if (!initialized) {
			synchronized (initLock) {
				if (!initialized) {
					synchronized (indexingLock) {
						repositoryURL = getPublicRepositoryURL();
						if (context == null) {
							context = new IndexingContext(this);
						}

						String consumerIndexRoot = getConsumerIndexRoot("internal"); //$NON-NLS-1$

						// If an internal agent already exists, its pending tasks are deleted
						// instead of building a new agent.
						if (indexAgents[PRIVATE_TRIPLE_AGENT] == null) {
							indexAgents[PRIVATE_TRIPLE_AGENT] = new TripleIndexAgent(this, "internal", consumerIndexRoot, isMigrationInProgress(), "internal_consumer"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							indexAgents[PRIVATE_TRIPLE_AGENT].deleteAllPending();
						}

						if (indexAgents[PRIVATE_TEXT_AGENT] == null) {
							indexAgents[PRIVATE_TEXT_AGENT] = new TextIndexAgent(this, "internal", consumerIndexRoot, isMigrationInProgress(), "internal_consumer"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							indexAgents[PRIVATE_TEXT_AGENT].deleteAllPending();
						}

						// Migration mode in the task scheduler forces the suspended state. The
						// value is OR-ed in, so an earlier explicit suspension is never undone
						// here.
						suspended |= ((IInternalAsynchronousTaskSchedulerService) getService(IInternalAsynchronousTaskSchedulerService.class))
								.schedulerMigrationModeEnabled();

						// Agents are resumed only when the service is not suspended. Otherwise
						// they stay idle until resume() is called.
						if (!suspended) {
							for (int i = 0, length = indexAgents.length; i < length; i++) {
								if (indexAgents[i] != null) {
									indexAgents[i].resume(true);
								}
							}
						}
					}
					
					// With multi-indexing on, the wake-up task builds and starts agents for every
					// consumer in the background.
					if (ENABLE_MULTI_INDEXING) {
						backupServerTask = new BackupServerAgentsWakeUpTask();
						backupServerTask.schedule();
					}
					initialized = true;
				}
			}
		}
	}

	/**
	 * True if any live agent or its history agent reports that it aborted. suspend and resume both
	 * refuse to run in that case.
	 */
	private boolean isAborted() {
		for (int i = 0, length = indexAgents.length; i < length; i++)
			if (indexAgents[i] != null
					&& (indexAgents[i].isAborted() || indexAgents[i].getHistoryAgent().isAborted()))
				return true;
		return false;
	}

	/**
	 * A value set through setFrontingApp overrides the answer of the server mode service.
	 */
	public boolean isFrontingApp() {
		return serverMode != null ? "APPLICATION".equals(serverMode) : ((IServerModeService)getService(IServerModeService.class)).isThisApplication(); //$NON-NLS-1$
	}

	private boolean isMigrationInProgress() {
		try {
			// With multi-indexing on, the internal agents always start with migration off, and
			// each consumer's migration state is read through isMigrationInProgress(String). A
			// lookup error is logged and treated as not migrating.
			return ENABLE_MULTI_INDEXING ? false : 
				((IMigrationProgressService) getService(IMigrationProgressService.class)).isMigrationInProgress();
		} catch (TeamRepositoryException e) {
			getLog().error(e.getMessage(), e);
		}		
		return false;
	}

	private boolean isMigrationInProgress(MigrationState migrationState) {
		if (migrationState == null)
			return false;

		// Only state values 1 and 2 count as in progress. Every other value, and a null state,
		// counts as not in progress.
		switch (migrationState.getValue()) {
		case 1:
		case 2:
			return true;
		case 3:
		case 4:
		case 6:
			return false;
		case 5:
			return false;

		default:
			return false;
		}
	}

	private boolean isMigrationInProgress(String consumerKey) throws TeamRepositoryException {
		// Reads the name of the consumer's migration state and maps it through
		// MigrationState.getByName before testing it.
		String migrationState = ((IMigrationProgressService) getService(IMigrationProgressService.class)).getMigrationStatus(consumerKey).getState();
		return isMigrationInProgress(MigrationState.getByName(migrationState));
	}

	@Override
	public boolean isResuming() {
		// True only while resume() runs, after changingStatus is set and before suspended is
		// cleared.
		if (changingStatus && suspended) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isSuspended() {
		// Calling this triggers initialization, which may itself set suspended when the scheduler
		// is in migration mode.
		if (!initialized) {
			initialize();
		}
		return suspended;
	}

	@Override
	public boolean isSuspending() {
		// True only while suspend() runs, before suspended is set.
		if (changingStatus && !suspended) {
			return true;
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void mergeIfNeeded() throws TeamRepositoryException {
		try {
			// Merges the indexes under the index root for this repository's qualifier. On failure
			// it logs the canonical root and the qualifier, then rethrows the original exception.
			getMergeIndexService().mergeIfNeeded(getIndexRootDirectory(), getRepositoryQualificationBuilder().toString());
		} catch (TeamRepositoryException e) {
			String contextRoot = getRepositoryQualificationBuilder().toString();
			try {
				getLog().error(NLS.bind(Messages.getServerString("HttpIndexingService.CannotMergeIndexes"), new File(getIndexRootDirectory()).getCanonicalPath(), new Object[]{contextRoot}), e); //$NON-NLS-1$
			} catch (IOException e1) {
			}
			throw e;
		}
	}

	/**
	 * Unless the current transaction type is 1, handles are collected per thread and migrated once
	 * the outermost transaction ends; with type 1, the handle is migrated at once. Only the first
	 * handle for a thread registers the post-transaction executor, so each transaction registers
	 * it once and later handles join the list.
	 */
	public void migrateIndex(final IResourceHandle resourceHandle) throws TeamRepositoryException {
		ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		if (transactionService.currentTransactionType() != 1) {
			final Long threadId = Thread.currentThread().getId();
			List<IResourceHandle> resourceHandles = resourcesToIndex.get(threadId);
			if (resourceHandles == null) {
				resourceHandles = new ArrayList<IResourceHandle>();
				resourcesToIndex.put(threadId, resourceHandles);
				final IInternalTransactionService internalTransactionService = (IInternalTransactionService) getService(IInternalTransactionService.class);
				internalTransactionService.queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {

					@Override
					public void transactionSucceeded(boolean readOnly) {
						migrateIndexInTransaction(threadId, true, internalTransactionService);
					}

					@Override
					public void transactionFailed() {
						migrateIndexInTransaction(threadId, false, internalTransactionService);
					}
				});
			}
			resourceHandles.add(resourceHandle);
		} else {
			migrateResourceIndex(resourceHandle, null);
		}
	}

	/**
	 * On success, the buffered handles are migrated inside a new transaction; on failure they are
	 * dropped. The finally block removes the thread's entry in both cases, so a later transaction
	 * on the same thread starts with a new list and a new executor. Errors are logged only.
	 */
	void migrateIndexInTransaction(final Long threadId, boolean success, final IInternalTransactionService internalTransactionService) {
		try {
			if (success) {
				internalTransactionService.runInNewTransaction(true, new ITransactionRunnable<Void>() {

					@Override
					public Void run() throws TeamRepositoryException {

						List<IResourceHandle> resourceHandles = resourcesToIndex.get(threadId);
						for (IResourceHandle resourceHandle : resourceHandles) {
							migrateResourceIndex(resourceHandle, null);
						}
						return null;
					}

				});
			}
		} catch (TeamRepositoryException e) {
			getLog().error(Messages.getServerString("HttpIndexingService.UnableToMigrateResources"), e); //$NON-NLS-1$
		} finally {
			resourcesToIndex.remove(threadId);
		}
	}

	/**
	 * Reads the resource's raw state and uses its consumer key unless forcedKey is given. It then
	 * updates the triple and text agent for that key wherever the context says the URI belongs in
	 * that index. Each update holds the agent's monitor so concurrent updates to one agent do not
	 * interleave. A TeamRepositoryException skips the resource with a debug message.
	 */
	public void migrateResourceIndex(IResourceHandle resourceHandle, String forcedKey) {
		IndexingContext indexingContext = getIndexingContext();
		try {
			IResource resource = ((IResourceServiceInternal)getService(IResourceServiceInternal.class)).basicFetchState(resourceHandle);

			String consumerKey = forcedKey == null? indexingContext.getConsumerKey(resource) : forcedKey;
			String uri = resource.getUri();

			if (indexingContext.shouldIndex(uri, JFSConstants.RDF_INDEX)) {
				LiveIndexAgent agent = getLiveIndexAgent(JFSConstants.RDF_INDEX, consumerKey);
				synchronized (agent) {
					agent.updateIndex(resource, null);
				}
			}
			if (indexingContext.shouldIndex(uri, JFSConstants.LUCENE_INDEX)) {
				LiveIndexAgent agent = getLiveIndexAgent(JFSConstants.LUCENE_INDEX, consumerKey);
				synchronized (agent) {
					agent.updateIndex(resource, null);
				}
			}

		} catch (TeamRepositoryException e) {
			getLog().debug("Skipping resource - Null resource found, item was "+resourceHandle);
			//SKIP
		}
	}

	/**
	 * Follows the same steps as migrateResourceIndex, but removes the resource from each
	 * applicable index instead of updating it.
	 */
	public void deleteResourceIndex(IResourceHandle resourceHandle, String forcedKey) {
		IndexingContext indexingContext = getIndexingContext();
		try {
			IResource resource = ((IResourceServiceInternal)getService(IResourceServiceInternal.class)).basicFetchState(resourceHandle);

			String consumerKey = forcedKey == null ? indexingContext.getConsumerKey(resource) : forcedKey;
			String uri = resource.getUri();

			if (indexingContext.shouldIndex(uri, JFSConstants.RDF_INDEX)) {
				LiveIndexAgent agent = getLiveIndexAgent(JFSConstants.RDF_INDEX, consumerKey);
				synchronized (agent) {
					agent.deleteIndex(resource, null);
				}
			}
			if (indexingContext.shouldIndex(uri, JFSConstants.LUCENE_INDEX)) {
				LiveIndexAgent agent = getLiveIndexAgent(JFSConstants.LUCENE_INDEX, consumerKey);
				synchronized (agent) {
					agent.deleteIndex(resource, null);
				}
			}

		} catch (TeamRepositoryException e) {
			getLog().debug("Skipping resource - Null resource found, item was "+resourceHandle);
			//SKIP
		}
	}

	/**
	 * Writes the JSON as UTF-8 bytes and closes the servlet stream, so nothing more can be added
	 * to the response body afterwards. IO failures become TeamRepositoryException.
	 */
	private void writeJsonResponse(HttpServletResponse response, JSONObject output) throws TeamRepositoryException {
		ServletOutputStream outputStream = null;
		try {
			try {
				response.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
				outputStream = response.getOutputStream();
				outputStream.write(output.toString().getBytes("UTF-8")); //$NON-NLS-1$
			} finally {
				if (outputStream != null)
					outputStream.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void perform_GET(String requestURI, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Routes on the path after the service root. "" renders the status report, "feeds" and
		// "provider" both render the same Atom feed, and "checkBackupProgress" reports a backup's
		// percentage. Any other path gets 400. A JfsHttpException keeps its own status; other
		// exceptions are logged and sent as 500.
		try {
			HttpResourceUtil.assertPublicUrlIsSet((IServerDescriptionService)getService(IServerDescriptionService.class));
			if ("".equals(requestURI)) { //$NON-NLS-1$
				initialize();
				requestIndexingStatus(request, response);
			} else if ("feeds".equals(requestURI)) { //$NON-NLS-1$
				initialize();
				requestIndexingFeeds(request, response);
			} else if ("provider".equals(requestURI)) { //$NON-NLS-1$
				initialize();
				requestIndexingFeeds(request, response);
			} else if ("checkBackupProgress".equals(requestURI)) {
				String backupId = request.getParameter(JSON_BACKUP_ID);
				if (backupId != null && !backupId.isEmpty())
				{
					// A stored exception is reported only once: the backup's entries are cleared
					// before the 500 is sent, so later polls for that id get 400.
					Exception e = backupExceptionMap.get(backupId);
					if (e != null)
					{
						clearBackup(backupId);
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
						return;
					}
					JSONObject jsonObj = new JSONObject();
					Long currentDone = backupIndexProgressMap.get(backupId);
					Long totalToDo = backupIndexProgressMap.get(backupId + "_totalSize");
					if (currentDone != null && totalToDo != null) {
						// Example: 50 bytes done of 200 gives 50*100/200 = 25.0. When done equals
						// total, the entries are cleared before this reply is written, so a
						// further poll returns 400.
						Double percentage = ((double)currentDone.longValue()*100) / (double)totalToDo.longValue();
						if (currentDone.longValue() == totalToDo.longValue())
							clearBackup(backupId);
						jsonObj.put(backupId, percentage);
						writeJsonResponse(response, jsonObj);
					} else {
						// No entries means the id was never issued, was already polled to
						// completion, or was cleared by the timer.
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
								NLS.bind(Messages.getClientString("IndexingService.InvalidBackupId"), backupId, new Object[0])); //$NON-NLS-1$
					}
				}
				else
				{
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("IndexingService.MissingParameter"), JSON_BACKUP_ID, new Object[0])); //$NON-NLS-1$
				}
			} else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
						NLS.bind(Messages.getClientString("IndexingService.InvalidRequestURL1"), requestURI, new Object[0])); //$NON-NLS-1$
			}
		} catch (JfsHttpException e) {
			response.sendError(e.getStatusCode(), e.getMessage());
		} catch (Exception e) {
			getLog().error("", e); //$NON-NLS-1$
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Removes the progress entries, then asks every triple and text agent and the full-text
	 * service to drop that backup's state. Failures are only logged, because this also runs from
	 * the timer and from error paths.
	 */
	void clearBackup(String backupId) {
		if (backupIndexProgressMap.get(backupId) != null)
			backupIndexProgressMap.remove(backupId);
		if (backupIndexProgressMap.get(backupId + "_totalSize") != null)
			backupIndexProgressMap.remove(backupId + "_totalSize");
		try {
			clearBackup(JFSConstants.RDF_INDEX, backupId);
			clearBackup(JFSConstants.LUCENE_INDEX, backupId);
			//we access the IFullTextService using the OSGIServicesManager
			Object service = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService");
			Method clearBackupMethod = service.getClass().getDeclaredMethod("clearBackup", new Class[] {String.class});		
			clearBackupMethod.invoke(service, backupId);
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	/**
	 * The internal agent is cleared first. With multi-indexing, each consumer's agent is then
	 * cleared once, and the list filters out the internal agent when a private consumer leads back
	 * to it.
	 */
	private void clearBackup(int kind, String backupId) throws TeamRepositoryException {
		ArrayList<AbstractIndexAgent> clearedAgent = new ArrayList<AbstractIndexAgent>();
		LiveIndexAgent agent = getLiveIndexAgent(kind, null);
		clearBackup(agent, backupId);
		clearedAgent.add(agent);

		if (ENABLE_MULTI_INDEXING) {
			IDataQuery query = Queries.getAllAuthKeysQuery();
			IDataQueryResult result = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
					IServerQueryService.EMPTY_PARAMETERS);

			try {
				while (result.hasNext()) {
					String consumerKey = result.nextDataRow().getString(0);
					agent = getLiveIndexAgent(kind, consumerKey);
					if (agent != null && !clearedAgent.contains(agent)) {
						clearBackup(agent, backupId);
						clearedAgent.add(agent);
					}
				}
			} finally {
				result.close();
			}
		}
	}



	/**
	 * Clears the backup in both the live agent and its history agent, wrapping IO failures.
	 */
	private void clearBackup(LiveIndexAgent agent, String backupId) throws TeamRepositoryException {
		try {
			agent.clearBackup(backupId);
			agent.getHistoryAgent().clearBackup(backupId);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}

	}

	/** {@inheritDoc} */
	@Override
	public void perform_HEAD(String requestURI, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Answers with Last-Modified set to the current server time and an empty body. initialize
		// runs first, so a HEAD request also starts the service.
		try {
			HttpResourceUtil.assertPublicUrlIsSet((IServerDescriptionService)getService(IServerDescriptionService.class));
			initialize();
			Http.setLastModified(response, new Date(((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis()));
			PrintStream printStream = new PrintStream(response.getOutputStream());
			printStream.flush();
			printStream.close();
		} catch (JfsHttpException e) {
			response.sendError(e.getStatusCode(), e.getMessage());
		} catch (Exception e) {
			getLog().error("", e); //$NON-NLS-1$
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void perform_POST(String requestURI, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Handles administration and reindexing. After the public URL, admin audit (403 with an
		// extended error header) and write-license checks, a non-empty parameter map is read.
		// action=suspend, resume, optimize or backupJFSIndexes is handled and returns; any other
		// action value falls through to the reindex path. With no action, an "all" parameter is
		// required and marks a full reindex. The reindex path reads an RDF/XML body, checks scope
		// permissions and answers 202.
		boolean reindexAll = false;
		IResourceService resourceService = getService(IResourceService.class);
		// rememberCurrentConsumer is paired with forgetCurrentConsumer in the outer finally block,
		// so every exit path releases it.
		resourceService.rememberCurrentConsumer();
		try {
			// Check that a Jazz administrator is invoking the operation through this service.
			// Note: failures are audited by the audit service
			HttpResourceUtil.assertPublicUrlIsSet((IServerDescriptionService)getService(IServerDescriptionService.class));
			try {
				((IPermissionService)getService(IPermissionService.class)).auditJazzAdmins(getClass().getSimpleName(), request.getParameterMap(), new Object[0]);
			} catch(PermissionDeniedException e1) {
				response.setHeader("X-Extended-Error-Code", "10004");
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			ILicenseService licenseService = getService(ILicenseService.class);
			try {
				licenseService.assertLicense("com.ibm.team.jfs.write"); //$NON-NLS-1$
			} catch(LicenseNotGrantedException e) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				return;
			} 
			// Check if it is a resume or a suspend request.
			if (!request.getParameterMap().isEmpty()) {
				String action = request.getParameter("action");
				if (action != null) {
					try {
						if (action.equals("suspend")) {
							suspend();
							Http.setLastModified(response, new Date());
							response.setStatus(HttpServletResponse.SC_OK);
							return;
						} else {
							if (action.equals("resume")) {
								resume();
								Http.setLastModified(response, new Date());
								response.setStatus(HttpServletResponse.SC_OK);
								return;
							} else {
								if (action.equals("optimize")) {
									String type = request.getParameter("type");
									// The same optimization type is applied to the triple agents
									// first and then to the text agents.
									optimize(JFSConstants.RDF_INDEX,type);
									optimize(JFSConstants.LUCENE_INDEX,type);
									Http.setLastModified(response, new Date());
									response.setStatus(HttpServletResponse.SC_OK);
									return;
								} else if (action.equals("backupJFSIndexes")) {
									/*
									 * do not start jfs indexes backup if index corruption, status different from OK , or not gracefully shutdown/corrupted indexes
									 * is detected.
									 */
									// check for possible corruption first
									if (getBooleanConfigProperty(POSSIBLE_INDEXES_CORRUPTION_CHECK)) {
										//we access the IFullTextService using the OSGIServicesManager
										Object service = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService");
										// The backup is refused with 412 when the full-text
										// service reports possible corruption, or when any triple
										// or text agent, live or history, diagnoses as not OK.
										// These checks run only when the corruption-check property
										// is true.
										Method corruptedIndexesMethod = service.getClass().getDeclaredMethod("corruptedIndexes");
										boolean isPossibleCorruptedIndexes = (Boolean)corruptedIndexesMethod.invoke(service);
										if (isPossibleCorruptedIndexes) {
											throw new HttpPreconditionFailedException();
										}
									
										try {
											checkAgentBeforeBackup(JFSConstants.RDF_INDEX);
											checkAgentBeforeBackup(JFSConstants.LUCENE_INDEX);
										} catch (HttpPreconditionFailedException c) {
											throw c;
										}
									}
									String fileLocation;

									fileLocation = request
											.getParameter("file");
									// The file parameter is URL-decoded as UTF-8 before it is used
									// as the zip path.
									fileLocation = URLDecoder.decode(
											fileLocation, "UTF-8");
									String overWrite = request
											.getParameter("overwrite");
									// An existing file or directory at that location is replaced
									// only when overwrite is exactly "Y"; otherwise the reply is
									// 409.
									if ((overWrite == null || !overWrite.equals("Y"))
											&& backupExists(fileLocation)) {
										String msg = NLS
												.bind(Messages.getClientString("IndexingService.BackupLocationExits"),
														fileLocation,
														new Object[0]);

										throw new HttpConflictException(msg);
									}
									// A fresh UUID identifies the backup. Its total size is
									// computed before the thread starts, so the first progress
									// poll already has a denominator.
									String backupId = UUID.generate().getUuidValue();
									final long indexTotalSize = getIndexTotalSize(backupId);
									final String finalLocation = fileLocation;
									// The initial progress is 0 bytes done out of the computed
									// total.
									if (backupIndexProgressMap.get(backupId) == null)
										backupIndexProgressMap.put(backupId, Long.valueOf(0));
									if (backupIndexProgressMap.get(backupId + "_totalSize") == null)
										backupIndexProgressMap.put(backupId + "_totalSize", indexTotalSize);
									// The backup runs on its own thread so the POST can return the
									// id at once. The client then polls checkBackupProgress with
									// that id.
									Thread thread = new Thread(new Runnable() {

										@Override
										public void run() {
											ZipOutputStream op = null;
											File backupFile = new File(
													finalLocation);
											try {
												if (backupFile
														.getParentFile() != null)
													backupFile.getParentFile()
													.mkdirs();
												// agentsList belongs to the whole service, so it is
												// cleared before it collects unreachable indexers
												// for this backup.
												agentsList.clear();
												op = new ZipOutputStream(
														new FileOutputStream(
																backupFile));
												// Triple indexes are written first, then text
												// indexes. The full-text service then appends its
												// own indexes to the same zip and updates the shared
												// progress map.
												backupIndexes(op, JFSConstants.RDF_INDEX, backupId);
												backupIndexes(op, JFSConstants.LUCENE_INDEX, backupId);
												
												//we access the IFullTextService using the OSGIServicesManager
												Object service = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService");
												Method backupMethod = service.getClass().getDeclaredMethod("backup", 
														new Class[] { java.util.zip.ZipOutputStream.class, String.class, java.util.Map.class});		
												backupMethod.invoke(service, op, backupId, backupIndexProgressMap);
												if (!agentsList.isEmpty()) {
													String warnMessage = NLS.bind(Messages.getClientString("IndexingService.BackupWarningIndexUnconnectable"),
															agentsList.toString(),
															new Object[0]);
													getLog().info(warnMessage);
												}
												// On success, done is set to the total, so the next
												// poll reports 100 percent and clears the entries.
												backupIndexProgressMap.put(backupId, indexTotalSize);
											} catch (Exception e) {
												getLog().error(e.getMessage(), e);
												// On failure the exception is kept for the next
												// poll, which answers 500 with its message.
												backupExceptionMap.put(backupId, e);
											} finally {
												// Whatever the outcome, a timer clears leftover
												// entries after DELAY if nobody polled them to
												// completion. The zip stream is closed last.
												Timer timer = new Timer();
												timer.schedule(new TimerTask() {
													@Override
													public void run() {
														if (backupIndexProgressMap.get(backupId) != null)
															clearBackup(backupId);
													}
												}, DELAY);
												agentsList.clear();
												try {
													if (op != null)
														op.close();
												} catch (IOException e) {
													getLog().error(e);
												}
											}
										}
									});
									thread.start();
									// Replies with a JSON object holding the new id under
									// "backupId".
									JSONObject json = new JSONObject();
									json.put(JSON_BACKUP_ID, backupId);
									writeJsonResponse(response, json);
									Http.setLastModified(response, new Date());
									response.setStatus(HttpServletResponse.SC_OK);
									return;
								}
							}
						}
					} catch (JfsHttpException e) {
						response.sendError(e.getStatusCode(), e.getMessage());
						return;
					}
				} else {
						// With parameters but no action, only a request carrying an "all"
						// parameter is accepted, and it turns reindexAll on. The parameter's value
						// is not read.
						String allParam = request.getParameter("all");
						
						if (allParam == null) {
							ServerHttpUtil.serializeError(request, response,
									getPublicRepositoryURL(),
									HttpServletResponse.SC_BAD_REQUEST, null);

							return;
						}
						
						reindexAll = true;
				}
			}
			//must be reindex request
			// Ensure that we are given somethings of the correct type
			String contentType = request.getContentType();
			// The content type is first checked as given, with "null" standing in when the header
			// is absent, and must then match RDF/XML or the reply is 415.
			if (!ContentTypes.validateContentType(contentType+"")) {
				ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("IndexingService.InvalidContentTypeForReindexRequest"), contentType, new Object[0])); //$NON-NLS-1$
				return;
			}

			if (!ContentTypes.isContentTypeMatch(contentType, ContentTypes.CT_APP_RDF_XML)) {
				ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, NLS.bind(Messages.getClientString("IndexingService.UnsupportedContentTypeForReindexRequest"), contentType, new Object[0])); //$NON-NLS-1$
				return;
			}
			// Reindexing needs a current OAuth consumer; without one the reply is 403.
			if (oAuthProviderService.getCurrentConsumer()== null) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, null);
				return;
			}

			initialize();

			// The body is parsed into a ReindexRequest. A parse failure raising
			// IllegalArgumentException becomes a 400 further down.
			ReindexRequest reindexRequest = new ReindexRequest(request.getInputStream(), Http.getCharacterEncoding(request), context, getPublicRepositoryURL());

			Log indexingLog = getIndexingServiceLog();
			if (indexingLog.isDebugEnabled())
				indexingLog.debug("Invoking the reindex operation: " + reindexRequest); //$NON-NLS-1$

			// A full reindex sets both scopes to null, which later makes every collected agent run
			// a full live reindex.
			if(reindexAll) {
				reindexRequest.setStorageAreaScope(null);
				reindexRequest.setBaselineScope(null);
			} else {
				String[] storageAreas = reindexRequest.getStorageAreaScope();
				String[] baselines = reindexRequest.getBaselineScope();

				// Otherwise a request may name storage areas or baselines, but not both, and the
				// scope it leaves out is set to an empty array. For example, a request with only
				// storage areas gets an empty baseline list and takes the per-resource path in
				// collectReindexingAgents.
				if (baselines != null && storageAreas != null) {
					throw new IllegalArgumentException(Messages.getClientString("IndexingService.CannotMixStorareAreasAndBaselines")); //$NON-NLS-1$
				}
				else if (baselines == null) {
					reindexRequest.setBaselineScope(JFSConstants.EMPTY_STRING_ARRAY); // Reindex storage areas
				}
				else if (storageAreas == null) {
					reindexRequest.setStorageAreaScope(JFSConstants.EMPTY_STRING_ARRAY);
				}

				// Permission is checked URI by URI for the current consumer, and the first denial
				// answers 403.
				try {
					scopePermissionGranted(storageAreas);
					scopePermissionGranted(baselines);
				} catch (PermissionDeniedException e) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
					return;
				}
			}

			long timestamp;

			/* Allow this operation to read in an I-am-an-agent sort of way under /applications/... */
			final Boolean saveAllowedResources = ItemWriteAccessController.setCurrentThreadAllowedAccess();
			// The elevated access is reset in the finally block, so the thread does not keep it
			// after this request.
			try {
				timestamp = reindex(reindexRequest, false);
			} finally { ItemWriteAccessController.resetCurrentThreadAllowedAccess(saveAllowedResources); }
			response.setContentType(ContentTypes.CT_APP_XML);
			// Answers 202 with Last-Modified set to the returned timestamp. That is the saved
			// request's modification time for a storage-area request, otherwise the time at which
			// the agents were handed the request.
			response.setStatus(HttpServletResponse.SC_ACCEPTED);
			Http.setLastModified(response, new Date(timestamp));
		} catch(LicenseNotGrantedException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch (JfsHttpException e) {
			response.sendError(e.getStatusCode(), e.getMessage());
		} catch(TeamRepositoryException e) {
			getLog().error(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch(IllegalArgumentException e) {
			// An empty body is logged apart from an unreadable one; both answer 400.
			if(request.getContentLength() == 0) {
				getLog().debug(Messages.getServerString("IndexingService.EmptyReindexingRequest"), e); //$NON-NLS-1$
			} else {
				getLog().debug(Messages.getServerString("IndexingService.UnableTeReadReindexingRequest"), e); //$NON-NLS-1$
			}
			ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), e, HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
			ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			resourceService.forgetCurrentConsumer();
		}
	}

	/**
	 * Computes the total expected backup size in bytes from all triple agents, all text agents and
	 * the full-text indexes. It becomes the denominator of the progress percentage.
	 */
	private long getIndexTotalSize(String backupId) throws Exception {
		long totolBackupSize = 0;
		totolBackupSize += getBackupIndexSize(JFSConstants.RDF_INDEX, backupId);
		totolBackupSize += getBackupIndexSize(JFSConstants.LUCENE_INDEX, backupId);
		//we access the IFullTextService using the OSGIServicesManager
		Object service = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService");
		Method getBackupIndexSizeMethod = service.getClass().getDeclaredMethod("getBackupIndexSize", String.class);		
		long workItemIndexSize = (Long)getBackupIndexSizeMethod.invoke(service, backupId);
		totolBackupSize += workItemIndexSize;
		return totolBackupSize;
	}

	/** {@inheritDoc} */
	@Override
	public long reindex(int indexScope, boolean online, String[] storageAreaUnits) throws TeamRepositoryException, IOException {
		// online=true becomes forceOffline=false, so a storage-area reindex is saved as a request
		// resource. online=false hands the request straight to the agents.
		initialize();

		ReindexRequest reindexRequest = new ReindexRequest(context);
		reindexRequest.setIndexScope(indexScope);
		reindexRequest.setStorageAreaScope(storageAreaUnits);
		reindexRequest.setBaselineScope(JFSConstants.EMPTY_STRING_ARRAY);

		return reindex(reindexRequest, !online);
	}

	/** {@inheritDoc} */
	@Override
	public long reindexAll(int indexScope, boolean online) throws TeamRepositoryException, IOException {
		// Inverts online into forceOffline the same way as reindex(int, boolean, String[]).
		initialize();

		ReindexRequest reindexRequest = new ReindexRequest(context);
		reindexRequest.setIndexScope(indexScope);

		return reindex(reindexRequest, !online);
	}

	/**
	 * Runs the given reindex request.
	 */
	public long internalReindex(ReindexRequest reindexRequest, boolean forceOffline) throws TeamRepositoryException, IOException {
		return reindex(reindexRequest, forceOffline);
	}

	/**
	 * Performs the reindex: for an online reindex of storage areas the request is saved as a
	 * reindex/UUID resource, otherwise the request is handed to each collected agent.
	 */
	private long reindex(final ReindexRequest reindexRequest, boolean forceOffline) throws TeamRepositoryException, IOException {
		// Under indexingLock, gathers the agents affected by the request. An online request with a
		// storage-area scope, even an empty one, is saved as a reindex resource and its
		// modification time is returned. Otherwise each collected agent receives the request and
		// the current time is returned. Agents disabled during collection are re-enabled in the
		// finally block, on both paths and on failure.
		final IResource resource;

		synchronized (indexingLock) {

			HashSet<LiveIndexAgent> agentsToBeStarted = new HashSet<LiveIndexAgent>();
			ArrayList<LiveIndexAgent> agentsToBeDisabled = new ArrayList<LiveIndexAgent>();

			try {
				collectReindexingAgents(reindexRequest, agentsToBeStarted, agentsToBeDisabled);

				if (!forceOffline && reindexRequest.getStorageAreaScope() != null) {
					resource = saveReindexRequestInTransaction(reindexRequest);
					return resource.modified().getTime();
				}

				for (LiveIndexAgent indexAgent : agentsToBeStarted) {
					indexAgent.requestReindex(reindexRequest);
				}

				return System.currentTimeMillis();

			} finally {
				for (LiveIndexAgent indexAgent : agentsToBeDisabled) {
					((LiveIndexAgent)indexAgent).enable();
				}
			}

		}
	}

	/**
	 * Called from {@link #reindex(ReindexRequest, boolean)}
	 * 
	 * This method collects:
	 * - the agents that will need to process the requested reindex
	 * - the agents that will have the deleteAllPending called and be stopped
	 * 
	 * @throws TeamRepositoryException
	 */
	private void collectReindexingAgents(final ReindexRequest reindexRequest, HashSet<LiveIndexAgent> targetAgents, ArrayList<LiveIndexAgent> agentsToBeDisabled) throws TeamRepositoryException {

		// A null storage-area scope means a full live reindex. Only then are agents put on the
		// disable list; in every other case the parameter is nulled so later calls skip it.
		String[] areas = reindexRequest.getStorageAreaScope();
		final boolean forceStartFullLiveReindex = areas == null;
		int indexScope = reindexRequest.getIndexScope();

		if (!forceStartFullLiveReindex) {
			agentsToBeDisabled = null;
		}

		final String[]_restoredConfigurations = reindexRequest.getRestoredConfigs();
		final String[] _baselines = reindexRequest.getBaselineScope();

		// most common case
		if (!forceStartFullLiveReindex && _baselines != null && _restoredConfigurations != null && (_restoredConfigurations.length <= 0)) {

			// With both scopes present and no restored configurations, only the agents of the
			// consumers that own the named storage areas and baselines are collected, and none of
			// them for a full reindex. URIs that resolve to nothing are skipped, and baselines
			// never put agents on the disable list.
			for (int i = 0, length = areas.length; i < length; i++) {
				IResource rawStorageArea = context.getResource(areas[i]);

				if (rawStorageArea != null) {
					String consumerKey = context.getConsumerKey(rawStorageArea);
					this.collectReindexingAgents(consumerKey,
							indexScope,
							targetAgents,
							agentsToBeDisabled,
							false);
				}
			}
			for (int i = 0, length = _baselines.length; i < length; i++) {
				IResource rawBaseline = context.getResource(_baselines[i]);
				if (rawBaseline != null) {
					String consumerKey = context.getConsumerKey(rawBaseline);
					this.collectReindexingAgents(consumerKey,
							indexScope,
							targetAgents,
							null,
							false);
				}
			}
			return;
		}

		// Example: storage areas with null baselines give full = true, and a null storage-area
		// scope always gives full = true. Both scopes present together with restored
		// configurations give full = false.
		boolean needsFullReindexOnIndexes = forceStartFullLiveReindex || _baselines == null;

		// Without a current consumer, the internal agents and those of every stored consumer key
		// are collected. With a current consumer, only that consumer's agents are collected.
		String current = oAuthProviderService.getCurrentConsumer();
		if (current == null) {
			// Do internal first
			this.collectReindexingAgents(null,
					indexScope,
					targetAgents,
					agentsToBeDisabled,
					needsFullReindexOnIndexes);
			IDataQuery query = Queries.getAllAuthKeysQuery();
			IDataQueryResult result = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
					IServerQueryService.EMPTY_PARAMETERS);

			try {
				while (result.hasNext()) {

					String consumerKey = result.nextDataRow().getString(0);

					this.collectReindexingAgents(consumerKey,
							indexScope,
							targetAgents,
							agentsToBeDisabled,
							needsFullReindexOnIndexes);
				}
			} finally {
				result.close();
			}
		} else {
			this.collectReindexingAgents(current,
					indexScope,
					targetAgents,
					agentsToBeDisabled,
					needsFullReindexOnIndexes);
		}		
	}

	/**
	 * Performs <code>collectReindexingAgent</code> for the RDF and Lucene agents, if requested.
	 */
	private void collectReindexingAgents(String consumerKey, int combinedScope, HashSet<LiveIndexAgent> targetAgents, ArrayList<LiveIndexAgent> agentsToBeDisabled,  boolean full) throws TeamRepositoryException {

		//TODO Si le consumer Key n'existe pas on ne peux pas verifier si il y a un delete defered donc cb d'erreur?

		if (!isFrontingApp() && hasDeferredDeletionTask(consumerKey)) {
			return; // Not interested in this consumer's status
		}

		// The scope is a bit mask, so one call may collect both the triple and the text agent.
		// Consumers awaiting deferred deletion are skipped unless this is a fronting application.
		if ((combinedScope & JFSConstants.RDF_INDEX) != 0)
			this.collectReindexingAgent(consumerKey, JFSConstants.RDF_INDEX, targetAgents, agentsToBeDisabled, full);

		if ((combinedScope & JFSConstants.LUCENE_INDEX) != 0)
			this.collectReindexingAgent(consumerKey, JFSConstants.LUCENE_INDEX, targetAgents, agentsToBeDisabled, full);
	}

	/**
	 * Called from {@link #collectReindexingAgents(String, int, HashSet, ArrayList, boolean)}.
	 */
	private void collectReindexingAgent(String consumerKey, int indexScope, HashSet<LiveIndexAgent> targetAgents, ArrayList<LiveIndexAgent> agentsToBeDisabled, boolean full) {
		// targetAgents.add returns false for an agent already collected, such as the internal
		// agent reached again through a private consumer, so each agent is started, prepared and
		// emptied at most once. With full set, both the live and the history agent are prepared
		// for a full reindex. Agents put on the disable list lose their pending tasks, and reindex
		// re-enables them.
		LiveIndexAgent indexAgent = getLiveIndexAgent(indexScope, consumerKey);

		if (indexAgent != null && targetAgents.add(indexAgent)) {
			indexAgent.startIndexingIfNeeded();
			if (full) {
				indexAgent.prepareReindex();
				indexAgent.getHistoryAgent().prepareReindex();
			}
			if (agentsToBeDisabled != null) {
				indexAgent.deleteAllPending();
				agentsToBeDisabled.add(indexAgent);
			}
		}
	}


	/** {@inheritDoc} */
	@Override
	public long reindexBaselines(int indexScope, boolean online, String[] baselineUnits) throws TeamRepositoryException, IOException {
		// The storage-area scope is an empty, non-null array, so an online baseline reindex is
		// still saved as a request resource by reindex.
		initialize();

		ReindexRequest reindexRequest = new ReindexRequest(context);
		reindexRequest.setIndexScope(indexScope);
		reindexRequest.setStorageAreaScope(JFSConstants.EMPTY_STRING_ARRAY);
		reindexRequest.setBaselineScope(baselineUnits);

		return reindex(reindexRequest, !online);
	}

	/** {@inheritDoc} */
	@Override
	public void reindexStorageAreasOffline(String[] storageAreaURLs, String consumerKey, IProgressMonitor monitor) throws TeamRepositoryException, IOException {
		// Runs a storage-area reindex synchronously on the consumer's agents, falling back to the
		// internal ones when the consumer has none. If indexing is suspended, the two agents are
		// resumed just for this run and suspended again in the finally block.
		if (storageAreaURLs == null || storageAreaURLs.length == 0)
			return;
		
		LiveIndexAgent tripleAgent = getLiveIndexAgent(JFSConstants.RDF_INDEX, consumerKey);
		if (tripleAgent == null) {
			tripleAgent = getLiveIndexAgent(JFSConstants.RDF_INDEX, "internal_consumer");
		}
		LiveIndexAgent textAgent = getLiveIndexAgent(JFSConstants.LUCENE_INDEX, consumerKey);
		if (textAgent == null) {
			textAgent = getLiveIndexAgent(JFSConstants.LUCENE_INDEX, "internal_consumer");
		}
		boolean wasSuspended = false;
		try {
			if (isSuspended()) {
				wasSuspended = true;
				tripleAgent.resume(true);
				textAgent.resume(true);
			}
			int indexScope = JFSConstants.RDF_INDEX | JFSConstants.LUCENE_INDEX;
			ReindexRequest reindexRequest = new ReindexRequest(context);
			reindexRequest.setIndexScope(indexScope);
			reindexRequest.setStorageAreaScope(storageAreaURLs);
			reindexRequest.setBaselineScope(JFSConstants.EMPTY_STRING_ARRAY);
			tripleAgent.requestReindex(reindexRequest);
			textAgent.requestReindex(reindexRequest);
			// Polls once a second until both agents report no pending tasks, passing the monitor
			// the difference between the initial and the current backlog each time. After 60000 ms
			// a RuntimeException ends the wait, and the finally block still restores the
			// suspension.
			int initialBacklog = pendingTasksCount(tripleAgent, textAgent);
			if (monitor != null) {
				monitor.beginTask("Reindexing", initialBacklog);
			}
			int backlog = initialBacklog;
			long start = System.currentTimeMillis();
			while (backlog > 0) {
				try {
					// An interruption is ignored, and polling continues.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				backlog = pendingTasksCount(tripleAgent, textAgent);
				if (monitor != null) {
					monitor.worked(initialBacklog - backlog);
				}
				if (System.currentTimeMillis() - start > 60000) {
					throw new RuntimeException("Time out after " + 60000 + "ms");
				}
			}
		} finally {
			if (wasSuspended) {
				tripleAgent.suspend();
				textAgent.suspend();
			}
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * A count of -1 from the triple agent means its count is unavailable, so only the text count
	 * is used. Example: triple -1 and text 5 give 5, while triple 3 and text 5 give 8.
	 */
	private int pendingTasksCount(LiveIndexAgent tripleAgent, LiveIndexAgent textAgent) {
		int pendingTasksCount = tripleAgent.pendingTasksCount();
		if (pendingTasksCount == -1) {
			return textAgent.pendingTasksCount();
		}
		return pendingTasksCount + textAgent.pendingTasksCount();
	}

	/**
	 * This method renders the list of pending baseline indexes for a given
	 * consumer key. The consumerKey parameter can be null to specify all
	 * baselines pending for indexing of all consumers.
	 * 
	 * @param out
	 *            the output stream to render the progress status
	 * @param pendingBaselinesProcessKey
	 *            the consumerKey of the repository provider
	 * @throws HttpBadRequestException
	 */
	@Override
	public void renderBaselineProgress(PrintStream out, String pendingBaselinesProcessKey) throws HttpBadRequestException {
		initialize();

		try {
			IServerQueryService queryService = getService(IServerQueryService.class);
			IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);

			long sinceTime;
			// Without a key, the start time is the oldest last-processed timestamp of any history
			// agent, so no work that any agent still needs is skipped. With a key, it is the older
			// of that consumer's two history timestamps, and a missing agent raises a bad request.
			if (pendingBaselinesProcessKey == null) {
				this.indexAgents[PRIVATE_TRIPLE_AGENT].startIndexingIfNeeded();
				sinceTime = this.indexAgents[PRIVATE_TRIPLE_AGENT].getHistoryAgent().lastProcessedTimestamp();
				// The loop starts at index 1 because slot 0 already seeded sinceTime.
				for (int i = 1, length = indexAgents.length; i < length; i++) {
					if (indexAgents[i] != null) {
						this.indexAgents[i].startIndexingIfNeeded();
						long indexTimestamp = this.indexAgents[i].getHistoryAgent().lastProcessedTimestamp();
						if (indexTimestamp < sinceTime) {
							sinceTime = indexTimestamp;
						}
					}
				}
			} else {
				LiveIndexAgent tri = getLiveIndexAgent(JFSConstants.RDF_INDEX, pendingBaselinesProcessKey);
				if (tri == null) {
					throw new HttpBadRequestException(NLS.bind(Messages.getClientString("IndexingService.ConsumerDoesntExist"), pendingBaselinesProcessKey, new Object[0]));
				}
				tri.startIndexingIfNeeded();
				LiveIndexAgent tex = getLiveIndexAgent(JFSConstants.LUCENE_INDEX, pendingBaselinesProcessKey);
				if (tex == null) {
					throw new HttpBadRequestException(NLS.bind(Messages.getClientString("IndexingService.ConsumerDoesntExist"), pendingBaselinesProcessKey, new Object[0]));
				}
				tex.startIndexingIfNeeded();
				sinceTime = Math.min(tri.getHistoryAgent().lastProcessedTimestamp(), tex.getHistoryAgent().lastProcessedTimestamp());
			}

			// Retrieve all baselines modifed since latest change event processed
			IItemQuery query = Queries.getAllJFSBaselinesOrReindexRequestsModifiedSince();
			// Every baseline or reindex-request resource modified since that time is a candidate.
			IItemQueryResult result = queryService.queryItems(query, new Object[] { new Timestamp(sinceTime) });

			try {
				while (result.hasNext()) {
					IItemHandle baselineHandle = result.nextHandle();
					IResource resource = (IResource) repositoryItemService.fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);

					if (resource != null) {
						String uri = resource.getUri();
						long baselineTimeStamp = resource.modified().getTime();
						// For a named consumer, anything modified later than sinceTime is printed
						// without further checks. A resource modified exactly at sinceTime goes to
						// the check below, as do all resources when no key is given.
						if (pendingBaselinesProcessKey != null && baselineTimeStamp != sinceTime) {
							//the clean up marker is not relevant, we print if we have to process this baseline or not
							if (uri.startsWith("baselines/")) {//$NON-NLS-1$
								if (resource.isArchived()) {
									//baseline will be deleted
									out.append("  <deleting rdf:resource=\""); //$NON-NLS-1$
									out.append(context.completeStorageURI(uri));
									out.append("\"/>\n"); //$NON-NLS-1$
								} else {
									//baseline will be processed
									out.append("  <creating rdf:resource=\""); //$NON-NLS-1$
									out.append(context.completeStorageURI(uri));
									out.append("\"/>\n"); //$NON-NLS-1$
								}
							} else {
								//it's a reindex request, we must print the baselines
								InputStream input = context.contentAsInputStream(resource);
								try {
									ReindexRequest rReq = new ReindexRequest(input,"UTF-8", context, context.getRepositoryJPI());
									String[] baselineURIs = rReq.getBaselineScope();
									if (baselineURIs != null) {
										for (String baselineURI : baselineURIs) {
											out.append("  <reindexing rdf:resource=\""); //$NON-NLS-1$
											out.append(context.completeStorageURI(baselineURI));
											out.append("\"/>\n"); //$NON-NLS-1$
										}
									}
								} finally {
									try {
										input.close();
									} catch (IOException eioe) {
									}
								}
							}
							continue;
						} else { //all consumers, or reached a cleanup marker: print only if not already processed by every agent
							// A resource is printed only if the owning consumer's triple or text
							// history agent has not yet processed it at its modification time. A
							// missing agent counts as having processed it.
							String key = HttpResourceUtil.getRevisionURI(resource);
							String consumerKey = context.getConsumerKey(resource);

							LiveIndexAgent resindexagent = getLiveIndexAgent(JFSConstants.RDF_INDEX, consumerKey);
							if (resindexagent != null) {
								resindexagent.startIndexingIfNeeded();
							}
							LiveIndexAgent retindexagent = getLiveIndexAgent(JFSConstants.LUCENE_INDEX, consumerKey);
							if (retindexagent != null) {
								retindexagent.startIndexingIfNeeded();
							}
							if (!((resindexagent == null || resindexagent.getHistoryAgent().alreadyProcessed(
									baselineTimeStamp, key)) &&
									(retindexagent == null || retindexagent.getHistoryAgent().alreadyProcessed(
											baselineTimeStamp, key)))) {
								if (uri.startsWith("baselines/")) {//$NON-NLS-1$
									if (resource.isArchived()) {
										// baseline will be deleted
										out.append("  <deleting rdf:resource=\""); //$NON-NLS-1$
										out.append(context.completeStorageURI(uri));
										out.append("\"/>\n"); //$NON-NLS-1$
									} else {
										// baseline will be processed
										out.append("  <creating rdf:resource=\""); //$NON-NLS-1$
										out.append(context.completeStorageURI(uri));
										out.append("\"/>\n"); //$NON-NLS-1$
									}
								} else {
									// it's a reindex request, we must print the baselines
									InputStream input = context.contentAsInputStream(resource);
									try {
										ReindexRequest rReq = new ReindexRequest(input,"UTF-8", context, context.getRepositoryJPI());
										String[] baselineURIs = rReq.getBaselineScope();
										if (baselineURIs != null) {
											for (String baselineURI : baselineURIs) {
												out.append("  <reindexing rdf:resource=\""); //$NON-NLS-1$
												out.append(context.completeStorageURI(baselineURI));
												out.append("\"/>\n"); //$NON-NLS-1$
											}
										}
									} finally {
										try {
											input.close();
										} catch (IOException eioe) {
										}
									}
								}
							}
						}
					}
				}
			} finally {
				// The result is closed even on error. Any failure in this method is logged rather
				// than passed to the caller.
				result.close();
			}
		} catch (Exception e) {
			getLog().error(Messages.getServerString("HttpIndexingService.ErrorFetchingPendingBaselines"), e); //$NON-NLS-1$
		}
	}

	private void renderIndexingFeeds(ServletOutputStream out) {
		// This is not yet implemented.
	}


	private void requestIndexingFeeds(HttpServletRequest request,
			HttpServletResponse response) throws IOException,TeamRepositoryException {

		// The feed holds only a header and a footer, since renderIndexingFeeds writes nothing. The
		// footer and the close run even if writing the header fails.
		Http.setContentTypeAndCharset(response, ContentTypes.CT_APP_ATOM_FEED, "UTF-8"); //$NON-NLS-1$

		ServletOutputStream out = response.getOutputStream();
		try {
			// Build the feed header: title, id, updated
			Date updateDate = new Date(((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis());
			Atom.buildFeedHeader(out, UUID.generate().toString(), "JFS Indexing Feeds", //$NON-NLS-1$
					updateDate, request.getRequestURI());
			// Create the feed entries
			renderIndexingFeeds(out);
		} finally {
			// Close the feed entries
			Atom.buildFeedFooter(out);
			out.close();
		}
	}

	/**
	 * The whole report is first written to cached content and only then copied to the response, so
	 * Last-Modified is set after the report is complete. Without a current consumer, every live
	 * and history agent reports. With one, that consumer's triple and text agents report (400 if
	 * either is missing), followed by the full-text service, whose reflection errors are only
	 * logged.
	 */
	private void requestIndexingStatus(HttpServletRequest request, HttpServletResponse response) throws IOException, TeamRepositoryException {
		// Get the content service
		ICachedContentService cachedContentService = getService(ICachedContentService.class);

		// open storage
		CachedContent content = cachedContentService.createCachedContent(-1L);

		PrintStream printStream = new PrintStream(content.getOutputStream());

		// Set Content-type to RDF
		response.setContentType(ContentTypes.CT_APP_RDF_XML);

		// RDF preamble. Note, we intend this output to be parsable. Follow
		// standards, don't use icky '&' as it will break the RDF parser
		printStream.append(REPORT_PREAMBLE);

		String userId = oAuthProviderService.getCurrentConsumer();
		if (userId == null) {
			// TODO optimize this
			for (int i = 0, length = indexAgents.length; i < length; i++) {
				LiveIndexAgent indexAgent = indexAgents[i];
				if (indexAgent != null) {
					indexAgent.startIndexingIfNeeded();
					indexAgent.renderProgress(printStream);
					indexAgent.getHistoryAgent().renderProgress(printStream);
				}
			}
		} else {
			LiveIndexAgent indexAgent = getLiveIndexAgent(JFSConstants.RDF_INDEX, userId);
			if (indexAgent == null) {
				throw new HttpBadRequestException(NLS.bind(Messages.getClientString("IndexingService.ConsumerDoesntExist"), userId, new Object[0]));
			}
			indexAgent.startIndexingIfNeeded();
			indexAgent.renderProgress(printStream);
			indexAgent.getHistoryAgent().renderProgress(printStream);

			indexAgent = getLiveIndexAgent(JFSConstants.LUCENE_INDEX, userId);
			if (indexAgent == null) {
				throw new HttpBadRequestException(NLS.bind(Messages.getClientString("IndexingService.ConsumerDoesntExist"), userId, new Object[0]));
			}
			indexAgent.startIndexingIfNeeded();
			indexAgent.renderProgress(printStream);
			indexAgent.getHistoryAgent().renderProgress(printStream);
			
			try {
				//we access the IFullTextService using the OSGIServicesManager
				Object service = OsgiServicesManager.INSTANCE.getService("com.ibm.team.fulltext.common.service.IFullTextService");
				Method renderProgressMethod = service.getClass().getDeclaredMethod("renderProgress", new Class[] { java.io.PrintStream.class });		
				renderProgressMethod.invoke(service, printStream);
			} catch (Exception e) {
				getLog().error(e);
			}		
		}

		// RDF footer
		printStream.append(REPORT_FOOTER);

		printStream.flush();
		printStream.close();

		// date done filling up cache
		Http.setLastModified(response, new Date(((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis()));

		// read cache & write output straight to wire
		InputStream inStream = content.getInputStream();
		// The cached copy is streamed to the client, and both streams are closed even if copying
		// fails.
		try {
			OutputStream out = response.getOutputStream();
			try {
				StreamUtil.copyAllBytes(inStream, out);
			} finally {
				out.flush();
				out.close();
			}
		} finally {
			inStream.close();
		}

		// at the end of the request, we are finished with this info, close and
		// schedule disposal of the cached content.
		// The expiration is only to dispose of the cache; InputStreams opened
		// should remain readable until close.
		content.expired();
	}

	/** {@inheritDoc} */
	@Override
	public void resume() throws JfsHttpException {
		// Under indexingLock, stops the backup wake-up task, then refuses with 400 if indexing is
		// not suspended or any agent aborted. Otherwise it resumes each agent, reschedules the
		// wake-up task when multi-indexing is on and clears suspended. The finally block resets
		// changingStatus whatever happens.
		synchronized (indexingLock) {
			try {
				initialize();

				if (backupServerTask != null) {
					backupServerTask.stopAndUnschedule();
					backupServerTask = null;
				}

				changingStatus = true;
				if (!suspended) {
					throw new HttpBadRequestException(Messages.getClientString("IndexingService.NotSuspended")); //$NON-NLS-1$
				}
				if (initialized && isAborted()) {
					throw new HttpBadRequestException(Messages.getClientString("IndexingService.ResumeAborted")); //$NON-NLS-1$
				}
				getLog().info(Messages.getServerString("IndexingService.Resuming")); //$NON-NLS-1$

				for (int i = 0, length = indexAgents.length; i < length; i++) {
					LiveIndexAgent indexAgent = indexAgents[i];
					if (indexAgent != null)
						indexAgent.resume(false);
				}

				if (ENABLE_MULTI_INDEXING) {
					backupServerTask = new BackupServerAgentsWakeUpTask();
					backupServerTask.schedule();
				}
				
				suspended = false;

			} finally {
				changingStatus = false;
			}
			getLog().info(Messages.getServerString("IndexingService.Resumed")); //$NON-NLS-1$
		}
	}

	private IContent saveContent(String contentType, String charset, int length, InputStream input) throws TeamRepositoryException, IOException {
		// call the resource service to store the content
		return ((IHttpResourceService) getService(IHttpResourceService.class)).saveContent(contentType, charset, input, length,null);
	}

	/**
	 * Renders the request as RDF/XML bytes, stores them as content and saves a public storage-area
	 * resource at "reindex/" plus the content UUID, so content id X gives the URI "reindex/X". The
	 * storage area is created with a flag telling whether a current consumer exists.
	 */
	IResource saveReindexRequest(ReindexRequest reindexRequest) throws TeamRepositoryException, IOException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			reindexRequest.render(ps);
			ps.flush();
			ps.close();

			byte[] data = baos.toByteArray();

			IContent content = saveContent(ContentTypes.CT_APP_RDF_XML, "UTF-8", data.length, new ByteArrayInputStream(data)); //$NON-NLS-1$

			String requestURI = "reindex/"+content.getContentId().getUuidValue(); //$NON-NLS-1$

			if(getLog().isDebugEnabled()) {
				try {
					getLog().debug(String.format("saveReindexRequest requestURI: %s ", new String(data,"UTF-8")));//$NON-NLS-1$ //$NON-NLS-2$
				} catch (UnsupportedEncodingException e) {
				}
			}

			IResource resource = ((IHttpResourceService)getService(IHttpResourceService.class)).createApplicationStorageArea(oAuthProviderService.getCurrentConsumer() != null);
			resource.setContextUri("_PUBLIC_CONTEXT");
			resource.setContextId(IContext.PUBLIC);
			resource.setUri(requestURI);
			resource.setContent(content);
			resource.setContentType(ContentTypes.CT_APP_RDF_XML);
			resource.setArchived(false);

			resource = ((IHttpResourceService)getService(IHttpResourceService.class)).saveResource(resource);

			// Agents are told about restored configurations unless getRestoredConfigs returns the
			// shared EMPTY_STRING_ARRAY instance itself, because the comparison is by reference.
			if (reindexRequest.getRestoredConfigs() != JFSConstants.EMPTY_STRING_ARRAY)
			{
				for (int i = 0, length = indexAgents.length; i < length; i++) {
					LiveIndexAgent indexAgent = indexAgents[i];
					if (indexAgent != null)
						indexAgent.requestRestoredConfigurations(resource, reindexRequest);
				}
			}

			return resource;
		} catch(HttpConflictException e) {
			getLog().error(Messages.getServerString("IndexingService.ErrorSavingReindexRequest"), e); //$NON-NLS-1$
			throw e;
		} catch(IOException e) {
			getLog().error(Messages.getServerString("IndexingService.ErrorSavingReindexRequest"), e); //$NON-NLS-1$
			throw e;
		}catch(LicenseNotGrantedException e) {
			throw new HttpForbiddenException(e.getMessage());
		}
		catch(TeamRepositoryException e) {
			getLog().error(Messages.getServerString("IndexingService.ErrorSavingReindexRequest"), e); //$NON-NLS-1$
			throw e;
		}
	}

	/**
	 * Runs saveReindexRequest in a write transaction labelled "SAVE REINDEX REQUEST", using the
	 * current consumer's change notifier. An IOException wrapped inside is unwrapped and rethrown,
	 * so callers see the original type.
	 */
	private IResource saveReindexRequestInTransaction(final ReindexRequest reindexRequest) throws TeamRepositoryException, IOException {

		try {
			return (IResource) ResourceWriteTransaction.runWriteTransaction( new ResourceWriteTransaction() {

				@Override
				public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
					try {
						return saveReindexRequest(reindexRequest);
					} catch (IOException e) {
						throw new TeamRepositoryException(e);
					}
				}

			}, "SAVE REINDEX REQUEST", changeNotifier(((IResourceService)getService(IResourceService.class)).getCurrentConsumer()), (ITransactionService) getService(ITransactionService.class) , (IInternalTransactionService) getService(IInternalTransactionService.class), (IResourceServiceInternal)getService(IResourceServiceInternal.class));
		} catch(JfsException e) {
			throw new TeamRepositoryException(e);
		} catch(TeamRepositoryException e) {
			if(e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			else
				throw e;
		}
	}

	/**
	 * A null scope needs no check. Each URI is resolved through the context and verified for the
	 * current consumer, and the first denial throws and stops the loop.
	 */
	private void scopePermissionGranted(String[] scope) throws TeamRepositoryException {

		if (scope == null)
			return;

		for (String uri : scope) {
			IResource resource = context.getResource(uri);

			ResourceAuthorizationVerifier.INSTANCE.verifyAccessAuthorization(resource, (IResourceServiceInternal)getService(IResourceServiceInternal.class), oAuthProviderService.getCurrentConsumer());

		}
	}

	@Override
	public void setFrontingApp(boolean isFrontingApp) {
		this.serverMode = isFrontingApp ? "APPLICATION" : null; //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public void setMigrationInProgress(String applicationId, MigrationState migrationState) {
		// Ignored until the service is initialized. Without multi-indexing, the state goes to both
		// internal agents and their history agents whatever applicationId is. With it, the state
		// goes only to agents already created for that application.
		if (!initialized)
			return;

		boolean isMigrationInProgress = isMigrationInProgress(migrationState);

		if (!ENABLE_MULTI_INDEXING) {
			LiveIndexAgent indexAgent = indexAgents[PRIVATE_TEXT_AGENT];
			indexAgent.setMigrationInProgress(isMigrationInProgress);
			indexAgent.getHistoryAgent().setMigrationInProgress(isMigrationInProgress);
			indexAgent = indexAgents[PRIVATE_TRIPLE_AGENT];
			indexAgent.setMigrationInProgress(isMigrationInProgress);
			indexAgent.getHistoryAgent().setMigrationInProgress(isMigrationInProgress);
		}
		else {
			LiveIndexAgent indexAgent = consumerKeysToTextAgents.get(applicationId);
			if (indexAgent != null) {
				indexAgent.setMigrationInProgress(isMigrationInProgress);
				indexAgent.getHistoryAgent().setMigrationInProgress(isMigrationInProgress);
			}
			indexAgent = consumerKeysToTripleAgents.get(applicationId);
			if (indexAgent != null) {
				indexAgent.setMigrationInProgress(isMigrationInProgress);
				indexAgent.getHistoryAgent().setMigrationInProgress(isMigrationInProgress);
			}
		}

	}

	/** {@inheritDoc} */
	@Override
	public void suspend() throws JfsHttpException {
		// Mirrors resume. It refuses with 400 when indexing is already suspended or an agent
		// aborted, stops the backup wake-up task, suspends each agent and sets suspended. The
		// finally block clears changingStatus.
		synchronized (indexingLock) {
			try {
				changingStatus = true;
				if (suspended) {
					throw new HttpBadRequestException(Messages
							.getClientString("IndexingService.AlreadySuspended")); //$NON-NLS-1$
				}
				if (initialized && isAborted()) {
					throw new HttpBadRequestException(Messages.getClientString("IndexingService.AlreadyAborted")); //$NON-NLS-1$
				}

				getLog().info(Messages.getServerString("IndexingService.Suspending")); //$NON-NLS-1$

				if (backupServerTask != null) {
					backupServerTask.stopAndUnschedule();
					backupServerTask = null;
				}

				for (int i = 0, length = indexAgents.length; i < length; i++) {
					LiveIndexAgent indexAgent = indexAgents[i];
					if (indexAgent != null)
						indexAgent.suspend();
				}

				suspended = true;
			} finally {
				changingStatus = false;
			}
			getLog().info(Messages.getServerString("IndexingService.Suspended")); //$NON-NLS-1$
		}
	}

	/**
	 * True for any existing file or directory at the path.
	 */
	public boolean backupExists(String location) {
		File fileLoc = new File(location);
		if (fileLoc.exists())
			return true;
		return false;
	}

	/**
	 * Marks the live agent and then its history agent as backing up while each writes its indexes
	 * into the shared zip. An IndexConnectionException is tolerated: the indexer name goes to
	 * agentsList and the backup continues. Other IOExceptions propagate. The finally block clears
	 * both flags, history first.
	 */
	private void backupIndexes(LiveIndexAgent agent, ZipOutputStream op, String backupId) throws IOException {
		try {
			agent.setBackupInProgress(true);
			try {
				agent.backupIndexes(op, backupId);
			} catch (IOException e) {
				if (e instanceof IndexConnectionException) {
					agentsList.add(agent.getIndexerName());
				} else
					throw e;
			}
			agent.getHistoryAgent().setBackupInProgress(true);
			try {
				agent.getHistoryAgent().backupIndexes(op, backupId);
			} catch (IOException e) {
				if (e instanceof IndexConnectionException) {
					agentsList.add(agent.getHistoryAgent().getIndexerName());
				} else
					throw e;
			}
		} finally {
			agent.getHistoryAgent().setBackupInProgress(false);
			agent.setBackupInProgress(false);
		}
	}

	/**
	 * Runs a consistency check on both index kinds for the internal consumer and, with
	 * multi-indexing, for each resolvable non-private consumer. The query result is closed in the
	 * finally block, and errors from closing it are ignored.
	 */
	@Override
	public void catchup() throws TeamRepositoryException {
		ArrayList<String> consumerList = new ArrayList<String>();
		IDataQuery allAuthKeysQuery = null;
		IDataQueryResult result = null;

		try {
			consumerList.add("internal_consumer");
			if (ENABLE_MULTI_INDEXING) {
				allAuthKeysQuery = Queries.getAllAuthKeysQuery();
				result = ((IServerQueryService)getService(IServerQueryService.class))
						.queryData(allAuthKeysQuery, IServerQueryService.EMPTY_PARAMETERS);
				while(result.hasNext()) {
					String consumerKey = result.nextDataRow().getString(0);
					try{
						if (!oAuthProviderService.isConsumerPrivate(consumerKey))
							consumerList.add(consumerKey);
					} catch (IllegalArgumentException e) {
						//skip consumers that cannot be resolved
					}
				}
			}

			for (String consumerKey : consumerList) {
					catchupIndex(JFSConstants.RDF_INDEX, consumerKey);
					catchupIndex(JFSConstants.LUCENE_INDEX, consumerKey);
			}
		} finally {
			if (result != null){ 
				try {
					result.close();
				} catch (TeamRepositoryException e) {
				}
			}
		}

	}

	/**
	 * Does nothing when the agent's indexes are not connectable, are corrupted or are not in OK
	 * status. Otherwise it runs a consistency-check task covering the span from the last processed
	 * timestamp up to the current time.
	 */
	private void catchupIndex(int kind, String consumerKey) throws TeamRepositoryException {
		AbstractIndexAgent agent = (AbstractIndexAgent) getLiveIndexAgent(kind, consumerKey);
		if (!agent.isConnectableIndexes())
			return;	
		IndexStoreInfo info = agent.findLastProcessedTimestamp();
		AbstractIndexAgent.IndexStoreStatus status = agent.checkAndLogIndexStoreStatus(info, null);
		if (status.isCorrupted())
			return;
		if (!status.isOkStatus())
			return;
		agent.perform(Task.newConsistencyCheck(info.getLastProcessedTimestamp(), ((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis()));
	}

	/**
	 * One DiagnosticResult collects every diagnosis, so once any live or history agent makes the
	 * status non-OK, the next check throws a precondition failure. The internal agent is checked
	 * first, then, with multi-indexing, each distinct consumer agent. Other failures are wrapped
	 * as TeamRepositoryException.
	 */
	@Override
	public void checkAgentBeforeBackup(int kind) throws TeamRepositoryException, HttpPreconditionFailedException {
		try {
			DiagnosticResult result = new DiagnosticResult();
			ArrayList<AbstractIndexAgent> agentList = new ArrayList<AbstractIndexAgent>();
			LiveIndexAgent agent = getLiveIndexAgent(kind, null);
			agent.diagnose(result);
			if (!result.getStatus().equals("OK")) //$NON-NLS-1$
				throw new HttpPreconditionFailedException();

			agent.getHistoryAgent().diagnose(result);
			if (!result.getStatus().equals("OK")) //$NON-NLS-1$
				throw new HttpPreconditionFailedException();

			agentList.add(agent);
			if (ENABLE_MULTI_INDEXING) {
				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
						IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						agent = getLiveIndexAgent(kind, consumerKey);
						if (agent == null || agentList.contains(agent))
							continue;

						agent.diagnose(result);
						if (!result.getStatus().equals("OK")) //$NON-NLS-1$
							throw new HttpPreconditionFailedException();

						agent.getHistoryAgent().diagnose(result);
						if (!result.getStatus().equals("OK")) //$NON-NLS-1$
							throw new HttpPreconditionFailedException();

						agentList.add(agent);
					}
				} finally {
					queryResult.close();
				}
			}
		}catch (HttpPreconditionFailedException c) {			
			throw c;
		}catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Writes the internal agent and then, with multi-indexing, each distinct consumer agent of the
	 * given kind into the zip. The agentList check stops an agent shared by several keys from
	 * being written twice. Any failure is wrapped.
	 */
	public void backupIndexes(ZipOutputStream op, int kind, String backupID) throws TeamRepositoryException {

		try {
			ArrayList<AbstractIndexAgent> agentList = new ArrayList<AbstractIndexAgent>();
			LiveIndexAgent agent = getLiveIndexAgent(kind, null);
			backupIndexes(agent, op, backupID);
			agentList.add(agent);
			if (ENABLE_MULTI_INDEXING) {
				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
						IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						agent = getLiveIndexAgent(kind, consumerKey);
						if (agent == null || agentList.contains(agent))
							continue;
						backupIndexes(agent,op, backupID);
						agentList.add(agent);
					}
				} finally {
					queryResult.close();
				}
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}


	/**
	 * Uses the same traversal and deduplication as backupIndexes, summing live and history sizes,
	 * so the total matches what the backup writes.
	 */
	private long getBackupIndexSize(int kind, String backupID) throws TeamRepositoryException {
		long totalSize = 0L;
		ArrayList<AbstractIndexAgent> agentList = new ArrayList<AbstractIndexAgent>();
		LiveIndexAgent agent = getLiveIndexAgent(kind, null);
		totalSize += getBackupIndexSize(agent, backupID);
		agentList.add(agent);
		if (ENABLE_MULTI_INDEXING) {
			IDataQuery query = Queries.getAllAuthKeysQuery();
			IDataQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
					IServerQueryService.EMPTY_PARAMETERS);
			try {
				while (queryResult.hasNext()) {
					String consumerKey = queryResult.nextDataRow().getString(0);
					agent = getLiveIndexAgent(kind, consumerKey);
					if (agent == null || agentList.contains(agent))
						continue;
					totalSize += getBackupIndexSize(agent, backupID);
					agentList.add(agent);
				}
			} finally {
				queryResult.close();
			}
		}
		return totalSize;
	}


	private long getBackupIndexSize(LiveIndexAgent agent, String backupID) throws TeamRepositoryException {

		long totalSize = 0l;
		try {
			totalSize += agent.getBackupIndexSize(backupID);
			totalSize += agent.getHistoryAgent().getBackupIndexSize(backupID);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		return totalSize;
	}

	/**
	 * Collects the internal agent and every distinct consumer agent without testing
	 * ENABLE_MULTI_INDEXING. When multi-indexing is off, getLiveIndexAgent returns the internal
	 * agent and deduplication leaves only it. All live agents share one operation UUID and all
	 * history agents share another. A failure in one agent is logged so the remaining agents still
	 * run.
	 */
	@Override
	public void optimize(int kind, String type) throws TeamRepositoryException {
		try {
			ArrayList<LiveIndexAgent> agentList = new ArrayList<LiveIndexAgent>();

			LiveIndexAgent agent = getLiveIndexAgent(kind, null);

			agentList.add(agent);

			IDataQuery query = Queries.getAllAuthKeysQuery();
			IDataQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
					IServerQueryService.EMPTY_PARAMETERS);
			try {
				while (queryResult.hasNext()) {
					String consumerKey = queryResult.nextDataRow().getString(0);
					agent = getLiveIndexAgent(kind, consumerKey);
					if (agent == null || agentList.contains(agent))
						continue;
					agentList.add(agent);
				}
			} finally {
				queryResult.close();
			}

			UUID opUUID = UUID.generate();
			UUID opHistoryUUID = UUID.generate();

			for (LiveIndexAgent oneAgent : agentList) {
				try {
					oneAgent.optimize(opUUID, new String[] {type});
				}catch (Exception e) {
					getLog().error(oneAgent.getIndexerName(), e);
				}
				try {
					oneAgent.getHistoryAgent().optimize(opHistoryUUID, new String[] {type});
				}catch (Exception e) {
					getLog().error(oneAgent.getIndexerName(), e);
				}
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	@Override
	public boolean hasProcessedResouces(AbstractIndexAgent agent) {
		return agent.hasProcessedResouces();
	}

	/** {@inheritDoc} */
	@Override
	public void startService() {
		((ILuceneService) getService(ILuceneService.class)).startService();
		((IRDFService) getService(IRDFService.class)).startService();
		// activate runs only after both the text and the RDF services have been started.
		activate();
	}

	/**
	 * Internal agents cannot be stopped this way. Under agentLock, the consumer's map entries are
	 * removed and each matching array slot is set to null before its agent is stopped, so the
	 * array keeps its length and later loops skip the hole. A later getLiveIndexAgent call for the
	 * key creates and appends a new agent.
	 */
	public void stopAgent(String consumerkey) {

		if (consumerkey == null || consumerkey.equals("internal_consumer"))
			return;

		initialize();

		synchronized (agentLock) {

			consumerKeysToTripleAgents.remove(consumerkey);
			consumerKeysToTextAgents.remove(consumerkey);

			for (int i = 0; i < indexAgents.length; i++) {
				LiveIndexAgent indexAgent = indexAgents[i];
				if (indexAgent != null && indexAgent.getConsumerKey().equals(consumerkey)) {
					indexAgents[i] = null;
					indexAgent.stop(isSuspended());
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void stopService() {
		// Reverses startService: the service deactivates first, then the text and RDF services are
		// stopped.
		deactivate();
		((ILuceneService) getService(ILuceneService.class)).stopService();
		((IRDFService) getService(IRDFService.class)).stopService();
	}

	/**
	 * Synchronized on the service, and returns one notifier per consumer key; when multi-indexing
	 * is off, all keys collapse to "internal_consumer". It returns null while the resource service
	 * is migrating, so callers must accept null. When a key's notifier is first created, the
	 * agents for index scopes 1 and 2 are fetched and started.
	 */
	@Override
	public synchronized ChangeNotifier changeNotifier(String consumerKey) {
		if (!ENABLE_MULTI_INDEXING)
			consumerKey = "internal_consumer";

		IResourceServiceInternal resourceService = (IResourceServiceInternal) getService(IResourceServiceInternal.class);
		if (resourceService.isMigrating()) // Hack to avoid JFS migration problems
			return null;

		ChangeNotifier changeNotifier = changeNotifiers.get(consumerKey);
		if (changeNotifier == null) {
			changeNotifiers.put(consumerKey, changeNotifier = new InternalChangeNotifier(consumerKey));
			for (int i = 0, length = 2; i < length; i++)
				getLiveIndexAgent(i + 1, consumerKey).startIndexingIfNeeded();
		}

		return changeNotifier;
	}

	/**
	 * Builds a fresh marker on each call, so the answer reflects the deferred consumer keys stored
	 * at that moment.
	 */
	private boolean hasDeferredDeletionTask(String consumerKey) throws TeamRepositoryException {
		DeferredDeletionMarker deletionMarker = new DeferredDeletionMarker((IInternalTransactionService) getService(IInternalTransactionService.class), (IPersistentMappingService) getService(IPersistentMappingService.class));

		return deletionMarker.getDeferredConsumerKeys().contains(consumerKey);
	}

	/**
	 * Returns true if the given agent has detected a problem with the availability of its indexes.
	 * In such case tasks performed on that index should be skipped.
	 * @param agent the index agent
	 * @return true if the agent has detected a crash, false otherwise.
	 */
	@Override
	public boolean hasDetectedCrash(AbstractIndexAgent agent) {
		return agent.hasDetectedCrash();
	}

	@Override
	public void cleanUpUnusedVersions(int kind) throws TeamRepositoryException {
		try {
			ArrayList<AbstractIndexAgent> agentList = new ArrayList<AbstractIndexAgent>();
			// The internal agent gets the request without startIndexingIfNeeded, whereas each
			// consumer agent is started before its request.
			LiveIndexAgent agent = getLiveIndexAgent(kind, null);
			agent.requestCleanUpUnusedVersions();
			agentList.add(agent);
			if (ENABLE_MULTI_INDEXING) {
				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
						IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						agent = getLiveIndexAgent(kind, consumerKey);
						if (agent == null || agentList.contains(agent))
							continue;
						agent.startIndexingIfNeeded();
						agent.requestCleanUpUnusedVersions();
						agentList.add(agent);
					}
				} finally {
					queryResult.close();
				}
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}		
	}

	@Override
	public void compactIndexes() throws TeamRepositoryException {
		try {
			ArrayList<AbstractIndexAgent> agentList = new ArrayList<AbstractIndexAgent>();
			// Only triple agents are asked to compact. The internal agent comes first, then each
			// distinct consumer agent when multi-indexing is on.
			LiveIndexAgent agent = getLiveIndexAgent(JFSConstants.RDF_INDEX, null);
			agent.requestIndexesCompaction();
			agentList.add(agent);
			if (ENABLE_MULTI_INDEXING) {
				IDataQuery query = Queries.getAllAuthKeysQuery();
				IDataQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryData(query, 
						IServerQueryService.EMPTY_PARAMETERS);
				try {
					while (queryResult.hasNext()) {
						String consumerKey = queryResult.nextDataRow().getString(0);
						agent = getLiveIndexAgent(JFSConstants.RDF_INDEX, consumerKey);
						if (agent == null || agentList.contains(agent))
							continue;
						agent.startIndexingIfNeeded();
						agent.requestIndexesCompaction();
						agentList.add(agent);
					}
				} finally {
					queryResult.close();
				}
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}		
	}

	@Override
	public void diagnoseUnusedVersionsCleanUp(DiagnosticResult result) throws TeamRepositoryException {
		// Unlike getBacklogCount, this loop and diagnoseCompaction both skip a missing history
		// agent.
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				indexAgent.diagnoseUnusedVersionsCleanUp(result);
				HistoryAgent historyAgent = indexAgent.getHistoryAgent();
				if (historyAgent != null)
					historyAgent.diagnoseUnusedVersionsCleanUp(result);
			}
		}		
	}

	@Override
	public void diagnoseCompaction(DiagnosticResult result) throws TeamRepositoryException {
		for (int i = 0, length = indexAgents.length; i < length; i++) {
			LiveIndexAgent indexAgent = indexAgents[i];
			if (indexAgent != null) {
				indexAgent.diagnoseCompaction(result);
				HistoryAgent historyAgent = indexAgent.getHistoryAgent();
				if (historyAgent != null)
					historyAgent.diagnoseCompaction(result);
			}
		}		
	}

	/**
	 * Background task that initialize and resume schedule when multi-indexing is on, and that
	 * suspend, resume and deactivate stop. Each run creates agents for all stored consumer keys
	 * and starts every agent. It always returns true and logs any failure.
	 */
	private class BackupServerAgentsWakeUpTask extends AbstractBackupServerTask {

		public BackupServerAgentsWakeUpTask() {
		}

		/** {@inheritDoc} */
		@Override
		public boolean isSynchronous() {
			return false;
		}

		@Override
		public boolean execute(IProgressMonitor monitor) {
			try {
				createAllIndexAgents();
				for (int i = 0, length = indexAgents.length; i < length; i++) {
					LiveIndexAgent indexAgent = indexAgents[i];
					if (indexAgent != null) {
						indexAgent.startIndexingIfNeeded();
					}
				}
				
				return true;
			} catch (Exception e) {
				getLog().error(e);
			}
			return true;
		}
	}

	/**
	 * Reads the property from this class's configuration. Any failure, such as an absent property
	 * whose null cannot be unboxed, or a value that is not a Boolean, is logged and answered with
	 * true.
	 */
	public static boolean mustCheckPossibleIndexesCorruption(IServerConfigurationService configService, Log log ){
		try {
			Map<String, Object> jfsConfigs = configService.getConfiguration(HttpIndexingService.class.getName()).getPropertiesMap();
			return ((Boolean)jfsConfigs.get(HttpIndexingService.POSSIBLE_INDEXES_CORRUPTION_CHECK)).booleanValue();
		} catch (Exception e) {
			log.error(e);
			// by default execute the check
			return true;
		}
	}

	@Override
	public void enableIndexesMigration() {
	}

	@Override
	public void disableIndexesMigration() {
	}
}
