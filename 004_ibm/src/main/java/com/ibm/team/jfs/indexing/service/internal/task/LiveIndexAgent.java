/*
 * Keeps an index of the current resource versions in step with the repository database, as an
 * abstract base whose subclasses supply the actual index operations (createIndex, updateIndex,
 * deleteIndex and the delete-all methods). Tasks reach perform, which runs performTask inside a
 * transaction and dispatches on the task kind to the create, update, delete, polling,
 * consistency-check, reindex, crash-recovery, migration and restore paths. Most paths query
 * resources in pages, fetch their states, pick one version per original URI when the model is not
 * flattened, and then advance the shared last-processed timestamp and the currentWorkAmount
 * progress figure as each resource is handled. Baseline and history work is handed to a paired
 * HistoryAgent, which is suspended, resumed, persisted and re-enabled alongside this agent.
 * Timings go to range counters grouped by index scope.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.indexing.service.IIndexingRulesService;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.ReindexRequest;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.ItemResultWrapper;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Abstract class that handles indexing the current versions of resources.
 *
 */
public abstract class LiveIndexAgent extends AbstractIndexAgent {

	// indexer mode
	public static final String MODE = "live"; //$NON-NLS-1$

	/**
	 * Prefix that marks a request URL as coming from the local server; isLocalRequest matches the
	 * request repository URL against it with startsWith.
	 */
	protected static final String SERVER_URI_LOCAL = "local://com.ibm.team.repository.common"; //$NON-NLS-1$

	/**
	 * System property read again on every reindex page in createResourceIndexesFor; when it is
	 * absent it counts as true, so unreferenced versions are filtered out unless the property is
	 * set to something other than "true".
	 */
	public static final String SYSTEM_FILTER_UNREFERENCED_VERSIONS = "jfs.indexing.filterUnreferencedVersions"; //$NON-NLS-1$

	/**
	 * Mutable state shared by processModifiedResources and its checking processResource helper for
	 * one pass over a time range; a fresh instance is made per pass, so a nested pass started from
	 * a changes resource keeps its own state.
	 */
	static class ProcessModifiedResourcesData {
		/**
		 * Last-processed timestamp captured when the pass starts; a resource with exactly this
		 * time is checked against alreadyProcessed so the boundary of the previous pass is not
		 * processed twice.
		 */
		public long originalTimestamp;
		/**
		 * Number of resources skipped by storage-area rules in the current page; reset per page
		 * and only counted while debug logging is on.
		 */
		public int storageAreaFilterCount;
		/**
		 * Storage-area prefixes already reported in this page, so each is logged once; it is null
		 * when debug logging is off.
		 */
		public HashSet<String> storageAreaFilter;
		/**
		 * Modified time of the last non-archived resource that was processed, or -1; used to spot
		 * an indexing rule that shares its timestamp with already indexed content.
		 */
		public long lastLiveResourceTimestamp;
		/**
		 * Timestamp whose resources must all be reindexed because an indexing rule changed at that
		 * time, or -1 when nothing is pending.
		 */
		public long timestampToReindex;
		/**
		 * Running count returned by the pass: the length of every page plus the work of any
		 * deferred reindex.
		 */
		public int total;
		/**
		 * Number of resources actually handed to the indexing processResource; used for the
		 * summary log and copied into processedResources.
		 */
		public int numberOfProcessedResources;
	}

	/**
	 * Agent for baseline and history indexes that this agent feeds with requests and suspends,
	 * resumes and persists together with itself; it is used here without a null check, so it must
	 * be set before tasks run.
	 */
	protected HistoryAgent historyAgent;

	/**
	 * One polling task reused for every poll: requestPollingTaskForResources resets its range and
	 * change marker before each request instead of creating a new task.
	 */
	private PollingTask POLLING = Task.newPolling(0, 0, null);

	protected IPollingService pollingService;

	/**
	 * Key of the consumer this agent indexes for; belongsToThisAgent skips resources with another
	 * key, and the value "internal_consumer" gets an extra matching rule.
	 */
	protected String consumerKey = null;

	/**
	 * Change marker from the polling service, stored after a successful polling pass or when the
	 * newest change is older than the last-processed time; it is passed back to the service on the
	 * next poll and reset to null by initialize.
	 */
	protected String lastKnownChangeInfo;

	protected IIndexingRulesService indexingRulesService;

	/**
	 * The integral counters are updated through the updateIndexing...Counter methods below, which
	 * do nothing while inReindex is set, so bulk reindexing does not show up in the per-resource
	 * creation, update, deletion and latency figures.
	 */
	private final IIntegralRangeCounter indexingDelayCounter;
	
	private final IIntegralRangeCounter indexCreationCounter;

	private final IIntegralRangeCounter indexUpdateCounter;

	private final IIntegralRangeCounter indexDeleteCounter;

	/**
	 * Reindex duration in seconds, recorded once for each reindex that was not canceled.
	 */
	private final IRangeCounter reindexCounter;
	
	private final IRangeCounter indexingTimeCounter;

	protected final IRangeCounter resourceSizeCounter;
	
	/**
	 * Detail counters split a pass into database query, state fetching, resource indexing and
	 * index update time; the last two are protected so subclasses can update them.
	 */
	private final IRangeCounter dbQueryCounter;
	
	private final IRangeCounter fetchResourceCounter;
	
	protected final IRangeCounter indexResourceCounter;

	protected final IRangeCounter updateIndexCounter;

	protected IInternalConfigurationManagementService internalConfigService;

	/**
	 * Looks up the polling, indexing-rules and configuration services from the indexing service
	 * and registers every counter under the index name. With scope 1 all index counters share one
	 * text-index group; any other scope puts the latency counter in a second group apart from the
	 * creation, update, deletion and reindex counters.
	 */
	public LiveIndexAgent(final HttpIndexingService indexingService, final String name, final boolean migrationInProgress, String consumerKey) {
		super(indexingService, name, migrationInProgress);
		this.consumerKey = consumerKey;
		pollingService = indexingService.getService(IPollingService.class);
		indexingRulesService = indexingService.getService(IIndexingRulesService.class);
		final String indexName = getIndexName();
		final String groupName_1 = (scope() == 1) ? "Lucene Text Index Statistics" : "Jena RDF Index Statistics 1"; //$NON-NLS-0$//$NON-NLS-1$
		final String groupName_2 = (scope() == 1) ? "Lucene Text Index Statistics" : "Jena RDF Index Statistics 2"; //$NON-NLS-0$//$NON-NLS-1$
		indexingDelayCounter = counterService.createIntegralRangeCounter(groupName_2, indexName, "Latency (ms)"); //$NON-NLS-1$
		indexCreationCounter = counterService.createIntegralRangeCounter(groupName_1, indexName, "Creation (ms)"); //$NON-NLS-1$
		indexUpdateCounter = counterService.createIntegralRangeCounter(groupName_1, indexName, "Update (ms)"); //$NON-NLS-1$
		indexDeleteCounter = counterService.createIntegralRangeCounter(groupName_1, indexName, "Deletion (ms)"); //$NON-NLS-1$
		reindexCounter = counterService.createRangeCounter(groupName_1, indexName, "Reindex (s)"); //$NON-NLS-1$
		final String jfsIndexing = "JFS Indexing"; //$NON-NLS-1$
		indexingTimeCounter = counterService.createRangeCounter(jfsIndexing, indexName, "Indexing time (ms)"); //$NON-NLS-1$
		resourceSizeCounter = counterService.createRangeCounter(jfsIndexing, indexName, "Resource size (bytes)"); //$NON-NLS-1$
		final String jfsIndexingDetails = "JFS Indexing details"; //$NON-NLS-1$
		dbQueryCounter = counterService.createRangeCounter(jfsIndexingDetails, indexName, "1. Database query time (ms)"); //$NON-NLS-1$
		fetchResourceCounter = counterService.createRangeCounter(jfsIndexingDetails, indexName, "2. Resource fetching time (ms)"); //$NON-NLS-1$
		indexResourceCounter = counterService.createRangeCounter(jfsIndexingDetails, indexName, "3. Resource indexing time (ms)"); //$NON-NLS-1$
		updateIndexCounter = counterService.createRangeCounter(jfsIndexingDetails, indexName, "4. Index update time (ms)"); //$NON-NLS-1$
		internalConfigService = indexingService.getService(IInternalConfigurationManagementService.class);
	}

	@Override
	protected String indexerMode() {
		return MODE;
	}

	/**
	 * Decides ownership by consumer key: a resource with no key belongs to every agent; the
	 * internal-consumer agent also claims keys for which the indexing service returns this very
	 * agent for the same scope; otherwise the keys must match exactly. Callers that skip a foreign
	 * resource still move the last-processed timestamp past it.
	 */
	protected boolean belongsToThisAgent(final IResource resource, final IndexingContext indexingContext) {
		final String consumerKey = indexingContext.getConsumerKey(resource);
		if (consumerKey == null)
			return true;
		if ("internal_consumer".equals(this.consumerKey)) { //$NON-NLS-1$
			if (indexingService.getLiveIndexAgent(scope(), consumerKey) == this)
				return true;
		}
		return consumerKey.equals(this.consumerKey);
	}

	/**
	 * Rebuilds indexes by first indexing rule resources, which also adds the expected resource
	 * count to currentWorkAmount, and then indexing resources for each listed storage area or,
	 * with a null list, for the whole repository. Cancellation is checked before each storage
	 * area, and the number of subtasks done so far is returned.
	 */
	private int createAllIndexes(final String[] storageAreas, final Task task) {
		if (task.isCanceled())
			return 0;
		int worked = 0;
		indexingService.getLog().debug("Reindexing : creating schemas for indexing rules ..."); //$NON-NLS-1$
		// Rules go first; createRuleIndexesFor raises currentWorkAmount, and the raised value
		// becomes the starting work amount for the resource pass.
		worked += createRuleIndexesFor(storageAreas, task);
		int startingWorkAmount = currentWorkAmount;
		indexingService.getLog().debug("Reindexing : creating indexes for resources ..."); //$NON-NLS-1$
		if (storageAreas != null) {
			final int last = storageAreas.length - 1;
			for (int i = 0; i <= last; i++) {
				if (task.isCanceled())
					return worked;
				worked += createResourceIndexesFor(task, storageAreas[i], startingWorkAmount);
				startingWorkAmount -= worked;
			}
		} else
			worked += createResourceIndexesFor(task, null, startingWorkAmount);
		return worked;
	}

	/**
	 * Builds the index entries for one resource; the rebuild callers catch and log anything it
	 * throws so one bad resource does not stop a pass.
	 */
	protected abstract void createIndex(IResource item, Task task);

	/**
	 * Asserts that the value of the property "reindex.all.by.storageArea" is what was expected
	 * @param expectedValue the value of the property "reindex.all.by.storageArea" that is expected
	 * @throws IllegalStateException if the value of the property "reindex.all.by.storageArea" is NOT what was expected
	 */
	private void checkNewReindexAll(boolean expectedValue) {
		if (indexingService.reindexAllByStorageArea != expectedValue) {
			throw new IllegalStateException(String.format("This code should not be reached unless \"%s\" is %s.", "reindex.all.by.storageArea", expectedValue)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * 
	 * @return a list of the urls of the indexed storage areas or {@code null} if there are none, too many,
	 *         or there was an error fetching them
	 */
	private List<String> getAllStorageAreaUrls() {
		checkNewReindexAll(true); // This code should ONLY be reached if reindex.all.by.storageArea is true
		// Archived storage areas are excluded by the query itself.
		IDataQuery query = Queries.getAllJFSStorageAreasDataQueryExcludeArchived(getConsumerKey());
		try (IDataQueryResult queryResult = serverQueryService.queryData(query, IServerQueryService.EMPTY_PARAMETERS)) {
			if (!queryResult.hasNext()) {
				return null;
			}
			List<String> storageAreaUris = new ArrayList<String>();
			IndexingContext context = indexingService.getIndexingContext();
			// At most 1000 areas are collected, and only those whose description has a non-zero
			// index scope; rows with scope 0 are read but do not count toward the limit.
			while (queryResult.hasNext() && storageAreaUris.size() < 1000) {
				IDataRow row = queryResult.nextDataRow();
				String uri = row.getString(0);
				StorageAreaDescription description = context.getStorageAreaDescription(uri);
				if (description.getIndexScope() != 0) {
					storageAreaUris.add(uri);
				}
			}
			// The list is returned only when the whole result was read; if rows remain after 1000
			// areas, null tells the caller to fall back to reindexing by resource. An empty result
			// also yields null.
			if (!queryResult.hasNext()) {
				return storageAreaUris;
			}
			return null;
		} catch (TeamRepositoryException e) {
			indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorReindexing1"), e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Reindex all of the storage areas
	 * @param task the current reindex task
	 * @param startingWorkAmount the starting total work amount
	 * @return the number of subtasks performed
	 */
	private int createResourceIndexesForAllStorageAreas(final Task task, int startingWorkAmount) {
		checkNewReindexAll(true); // This code is only reachable if reindexAllByStorageArea is true.
		if (task.isCanceled())
			return 0;
		List<String> storageAreas = getAllStorageAreaUrls();
		if (storageAreas == null) {
			// -1 is a sentinel meaning the area list could not be used, distinct from a real count
			// of 0.
			return -1;
		}
		int total = 0;
		for (String storageArea : storageAreas) {
			if (task.isCanceled()) {
				return total;
			}
			// Every area is reindexed with the same starting work amount.
			total += createResourceIndexesFor(task, storageArea, startingWorkAmount);
		}
		return total;
	}

	/**
	 * Indexes live resources modified up to the task timestamp, either all of them (storageArea
	 * null) or those under one storage area, and returns the number handled. With
	 * reindexAllByStorageArea on and no area given, it first tries the per-area path and, on
	 * success, moves the last-processed timestamp to the newest modification time in the database;
	 * on the -1 sentinel it falls through to the per-resource path below.
	 */
	private int createResourceIndexesFor(final Task task, final String storageArea, int startingWorkAmount) {
		if (task.isCanceled())
			return 0;
		if (storageArea == null && indexingService.reindexAllByStorageArea) {
			int total = createResourceIndexesForAllStorageAreas(task, startingWorkAmount);
			if (total == -1) {
				// CreateResourceIndexesForAllStorageAreas() failed... We probably had a failure in getAllStorageAreaUrls()
				// We will revert to the strategy here which is reindexAllByResource.
			} else {
				try {
					// During a per-area pass each resource is indexed with a non-null storage
					// area, which does not advance the timestamp, so it is set once here to the
					// newest database time.
					long lastDbTime = Queries.queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequest(serverQueryService, resourceService);
					this.setLastProcessedTimestamp(lastDbTime, null);
				} catch (TeamRepositoryException e) {
					indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorReindexing1"), e); //$NON-NLS-1$
				}
				return total;
			}
		}
		int total = 0;
		final IndexingContext context = indexingService.getIndexingContext();
		try {
			IItemQueryResult queryResult = null;
			int resultSize = -1;
			final Object[] newBacklogSinceParams = {new Timestamp(task.timestamp())};
			// Counts resources, baselines and reindex requests modified after the task timestamp,
			// so changes that arrive during the rebuild are included in the remaining work of
			// every page.
			final int backlog = Queries.count(serverQueryService, Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedSinceCount(), newBacklogSinceParams);
			if (storageArea == null) {
				Object[] parms = {new Timestamp(task.timestamp())};
				indexingService.getLog().debug(NLS.bind(Messages.getServerString("AbstractIndexAgent.CreatingIndexesForSeveralResources"), Integer.valueOf(currentWorkAmount), new Object[0])); //$NON-NLS-1$
				queryResult = serverQueryService.queryItems(Queries.getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsQueryUntil(), parms);
			} else {
				// The storage area resource itself is indexed before its contents; if another
				// consumer owns it, only the timestamp moves forward and nothing beneath it is
				// indexed.
				final IResource storageAreaResource = context.getResource(storageArea);
				if (storageAreaResource != null) {
					if (!belongsToThisAgent(storageAreaResource, context)) {
						setLastProcessedTimestamp(((storageAreaResource.modified()).getTime()), HttpResourceUtil.getRevisionURI(storageAreaResource));
						return total;
					}
					indexingService.getLog().info(
							NLS.bind(Messages.getServerString("AbstractIndexAgent.ReindexingStore"), //$NON-NLS-1$
									ResourceUtil.computeOriginalUri(storageAreaResource), new Object[0]));
					long atomicStart = System.currentTimeMillis();
					try {
						createIndex(storageAreaResource, task);
						total++;
					} catch (final Exception e) {
						indexingService.getLog().warn(
								NLS.bind(Messages.getServerString("AbstractIndexAgent.FailedToUpdateIndex1"), //$NON-NLS-1$
										ResourceUtil.computeOriginalUri(storageAreaResource), new Object[0]), e);
					}
					updateStats(atomicStart, 1);
				}
				// An area whose rules say its contents are not indexed stops after the area
				// resource.
				if (!context.shouldIndexStorageArea(storageArea, scope())) {
					indexingService.getLog().debug(NLS.bind(Messages.getServerString("AbstractIndexAgent.CreatingIndexesForSeveralResourcesInStorageArea"), storageArea, new Object[] { Integer.valueOf(1) })); //$NON-NLS-1$
					return total;
				}
				// The trailing "/%" turns the area URI into a pattern for the resources beneath
				// it.
				final Object[] parms = {new Timestamp(task.timestamp()), storageArea + "/%"}; //$NON-NLS-1$
				// One is added to the count for the area resource, which was indexed above.
				resultSize = 1 + Queries.count(serverQueryService, Queries.getAllLiveJFSNonIndexingRuleResourcesByStorageAreaCountUntil(), parms);
				indexingService.getLog().debug(NLS.bind(Messages.getServerString("AbstractIndexAgent.CreatingIndexesForSeveralResourcesInStorageArea"), storageArea, new Object[] { Integer.valueOf(resultSize) })); //$NON-NLS-1$
				queryResult = serverQueryService.queryItems(Queries.getAllLiveJFSNonIndexingRuleResourcesByStorageAreaQueryUntil(), parms);
			}
			// Handles are read in pages of 2000; full pages reuse one array of exactly that size
			// and a short last page gets its own exact-size array, so fetchStates never sees
			// unused slots.
			final List<IItemHandle> handleList = new ArrayList<IItemHandle>(2000);
			IAuditableHandle[] blockHandles = null;
			try {
				// resultSize stays -1 for a whole-repository pass, because only the per-area
				// branch counts its resources.
				startBulk(resultSize);
				int modelVersion = resourceService.getStoredModelVersion();
				IResource resource = null;
				String uri = null;
				while (queryResult.hasNext()) {
					handleList.clear();
					for (int i = 0; queryResult.hasNext() && i < 2000; i++) {
						handleList.add(queryResult.nextHandle());
					}
					final int pageSize = handleList.size();
					final IAuditableHandle[] handles;
					if (pageSize == 2000) {
						if (blockHandles == null) {
							blockHandles = new IAuditableHandle[2000];
						}
						handleList.toArray(blockHandles);
						handles = blockHandles;
					} else {
						handles = new IAuditableHandle[pageSize];
						handleList.toArray(handles);
					}
					// Remaining work is the starting amount minus what is done plus the backlog;
					// for example a start of 5000, 2000 done and a backlog of 30 gives 3030.
					currentWorkAmount = startingWorkAmount - total + backlog;
					// since -1 keeps every predecessor that fetchStates finds, so no time cutoff
					// applies during a rebuild.
					IItem[] resources = fetchStates(handles, -1);
					final boolean excludeUnreferencedVersions = Boolean.parseBoolean(System.getProperty(SYSTEM_FILTER_UNREFERENCED_VERSIONS, "true")); //$NON-NLS-1$
					debug("env %s value: %s", SYSTEM_FILTER_UNREFERENCED_VERSIONS, excludeUnreferencedVersions);
					if (excludeUnreferencedVersions)
						resources = removeUnreferencedVersions(resources);
					for (int i = 0; i < resources.length; i++) {
						if (task.isCanceled())
							return total;
						final IResource nextResource = (IResource) resources[i];
						// Slots left null by fetchStates or by the filter are skipped but still
						// count as finished work.
						if (nextResource == null) {
							currentWorkAmount--;
							continue;
						}
						long modified = nextResource.modified().getTime();
						if (!belongsToThisAgent(nextResource, context)) {
							setLastProcessedTimestamp(modified, HttpResourceUtil.getRevisionURI(nextResource));
							currentWorkAmount--;
							continue;
						}
						// In the flattened model every entry is indexed. Otherwise entries are
						// grouped by original URI: when the URI changes, the held resource is
						// indexed and the new one held without a version check; within the same
						// URI a later entry replaces the held one only if its version is not above
						// the stored model version. The grouping works only when entries of one
						// URI arrive together.
						if (resourceService.isFlattenedModel()) {
							createIndexForResource(nextResource, storageArea, context, task);
						} else {
							final String nextUri = ResourceUtil.computeOriginalUri(nextResource);
							if (resource != null && !uri.equals(nextUri)) {
								createIndexForResource(resource, storageArea, context, task);
								resource = nextResource;
								uri = nextUri;
							} else if (ResourceUtil.extractVersion(nextResource.getUri()) <= modelVersion) {
								resource = nextResource;
								uri = nextUri;
							}
						}
					}
					// The whole page length is added, including null and skipped slots.
					total += resources.length;
				}
				// The resource still held from the last group is indexed after the loop.
				if (resource != null)
					createIndexForResource(resource, storageArea, context, task);
			} finally {
				// commitBulk runs and the result is closed on cancellation, error and normal
				// completion alike.
				commitBulk();
				queryResult.close();
			}
		} catch (final Exception e) {
			indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorReindexing1"), e); //$NON-NLS-1$
		}
		return storageArea == null ? total : total + 1;
	}

	/**
	 * Drops null slots and keys the rest by public repository URL plus resource URI in a
	 * LinkedHashMap, so order is kept and a duplicate URI keeps only its last item. The key set is
	 * a live view of the map, so any URL the configuration service removes from it also removes
	 * the item, and the returned array holds only what remains.
	 */
	private IItem[] removeUnreferencedVersions(IItem[] resources) throws TeamRepositoryException {
		debug("resources size %d before removing unreferenced versions.", resources.length); //$NON-NLS-1$
		Map<String, IItem> items = new LinkedHashMap<String, IItem>(resources.length);
		for (IItem resource : resources) {
			if (resource != null) {
				String storageURL = indexingService.getPublicRepositoryURL() + ((IResource) resource).getUri();
				items.put(storageURL, resource);
			}
		}
		Set<String> resourceURLs = items.keySet();
		internalConfigService.removeUnreferencedStorageURLs(resourceURLs);
		debug("resources size %d after removing unreferenced versions ", resourceURLs.size()); //$NON-NLS-1$
		return items.values().toArray(new IItem[resourceURLs.size()]);
	}

	/**
	 * Indexes one chosen resource unless it is a reindex request; when no storage area is given it
	 * also asks shouldIndex, since a named area's rules were already checked by the caller. In a
	 * whole-repository pass (storageArea null) it advances the last-processed timestamp to this
	 * resource, even when createIndex failed and was only logged, and not when the task was
	 * canceled.
	 */
	private void createIndexForResource(IResource resource, final String storageArea, final IndexingContext context, final Task task) {
		if (!resource.getUri().startsWith("reindex/") && (storageArea != null || context.shouldIndex(ResourceUtil.computeOriginalUri(resource), scope()))) { //$NON-NLS-1$
			indexingService.getLog().debug("Reindexing for" + ResourceUtil.computeOriginalUri(resource)); //$NON-NLS-1$
			long atomicStart = System.currentTimeMillis();
			try {
				createIndex(resource, task);
			} catch (final Exception e) {
				indexingService.getLog().warn(
						NLS.bind(Messages.getServerString("AbstractIndexAgent.FailedToUpdateIndex2"), //$NON-NLS-1$
								ResourceUtil.computeOriginalUri(resource), new Object[0]), e);
			}
			updateStats(atomicStart, 1);
		}
		if (storageArea == null && !task.isCanceled()) {
			long modified = resource.modified().getTime();
			setLastProcessedTimestamp(modified, HttpResourceUtil.getRevisionURI(resource));
		}
		currentWorkAmount--;
	}

	/**
	 * Indexes indexing-rule resources modified up to the task timestamp and returns the number of
	 * rule entries read. Beforehand it raises currentWorkAmount by the rule count plus the count
	 * of non-rule resources to be indexed, either per listed area or across the repository, so the
	 * progress figure covers the whole rebuild.
	 */
	protected int createRuleIndexesFor(final String[] storageAreas, final Task task) {
		if (task.isCanceled())
			return 0;
		int total = 0;
		final IndexingContext context = indexingService.getIndexingContext();
		try {
			Object[] parms = {new Timestamp(task.timestamp())};
			final int resultSize = Queries.count(serverQueryService, Queries.getAllLiveJFSIndexingRuleResourcesCountUntil(), parms);
			currentWorkAmount += resultSize;
			if (storageAreas != null) {
				for (String storageArea : storageAreas) {
					final Object[] parms2 = {new Timestamp(task.timestamp()), storageArea + "/%"}; //$NON-NLS-1$
					currentWorkAmount += Queries.count(serverQueryService, Queries.getAllLiveJFSNonIndexingRuleResourcesByStorageAreaCountUntil(), parms2);
					indexingService.getLog().debug("Reindexing : creating indexes for [" + storageArea + "] rules ..."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				currentWorkAmount += Queries.count(serverQueryService, Queries.getAllLiveJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsCountUntil(), parms);
				indexingService.getLog().debug("Reindexing : creating indexes for " + Integer.valueOf(resultSize) + " rules ..."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The wrapper hands out handles in blocks of up to QUERY_MAX_AT_ONCE.
			final ItemResultWrapper aResult = new ItemResultWrapper(serverQueryService.queryItems(Queries.getAllLiveJFSIndexingRuleResourcesQueryUntil(), parms));
			try {
				startBulk(resultSize);
				int modelVersion = resourceService.getStoredModelVersion();
				IResource ruleResource = null;
				String ruleUri = null;
				IAuditableHandle[] handles = new IAuditableHandle[QUERY_MAX_AT_ONCE];
				while (aResult.hasNext()) {
					// When fewer handles remain the wrapper returns a different array; it is
					// copied into a new IAuditableHandle array of that length because fetchStates
					// takes that array type.
					IItemHandle[] remainingItems = aResult.nextHandles(handles);
					if (remainingItems != handles) {
						final int length = remainingItems.length;
						handles = new IAuditableHandle[length];
						System.arraycopy(remainingItems, 0, handles, 0, length);
					}
					final IItem[] ruleResources = fetchStates(handles, -1);
					for (int i = 0; i < ruleResources.length; i++) {
						if (task.isCanceled())
							return total;
						final IResource nextRuleResource = (IResource) ruleResources[i];
						if (nextRuleResource == null)
							continue;
						if (!belongsToThisAgent(nextRuleResource, context)) {
							setLastProcessedTimestamp(((nextRuleResource.modified()).getTime()), HttpResourceUtil.getRevisionURI(nextRuleResource));
							continue;
						}
						final String resourceURI = ResourceUtil.computeOriginalUri(nextRuleResource);
						// Rules excluded by shouldIndex are skipped without changing the work
						// amount.
						if (!context.shouldIndex(resourceURI, scope()))
							continue;
						// With a storage-area list, only rules under one of the areas (area URI
						// plus "/") are indexed; for example area "storage/a" matches
						// "storage/a/r" but not "storage/ab/r".
						if (storageAreas != null) {
							boolean inStorageArea = false;
							for (String storageArea : storageAreas) {
								if (resourceURI.startsWith(storageArea + "/")) { //$NON-NLS-1$
									inStorageArea = true;
									break;
								}
							}
							if (!inStorageArea) {
								currentWorkAmount--;
								continue;
							}
						}
						// Same version grouping as for resources: one index per original URI in
						// the non-flattened model.
						if (resourceService.isFlattenedModel()) {
							createIndexForRule(nextRuleResource, task);
						} else {
							final String nextRuleUri = ResourceUtil.computeOriginalUri(nextRuleResource);
							if (ruleResource != null && !ruleUri.equals(nextRuleUri)) {
								createIndexForRule(ruleResource, task);
								ruleResource = nextRuleResource;
								ruleUri = nextRuleUri;
							} else if (ResourceUtil.extractVersion(nextRuleResource.getUri()) <= modelVersion) {
								ruleResource = nextRuleResource;
								ruleUri = nextRuleUri;
							}
						}
					}
					total += ruleResources.length;
				}

				if (ruleResource != null) {
					createIndexForRule(ruleResource, task);
				}
			} finally {
				commitBulk();
				aResult.close();
			}
		} catch (final Exception e) {
			indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorReindexing2"), e); //$NON-NLS-1$
		}
		return total;
	}

	/**
	 * Indexes one rule, logs rather than rethrows failures, records its time in the stats and
	 * counts it as done work.
	 */
	private void createIndexForRule(IResource ruleResource, final Task task) {
		indexingService.getLog().debug("Reindexing for " + ResourceUtil.computeOriginalUri(ruleResource)); //$NON-NLS-1$
		long atomicStart = System.currentTimeMillis();
		try {
			createIndex(ruleResource, task);
		} catch (final Exception e) {
			indexingService.getLog().warn(
					NLS.bind(Messages.getServerString("AbstractIndexAgent.FailedToUpdateIndex3"), //$NON-NLS-1$
							ResourceUtil.computeOriginalUri(ruleResource), new Object[0]), e);
		}
		updateStats(atomicStart, 1);
		currentWorkAmount--;
	}

	@Override
	protected int defaultRestartMode() {
		return 5;
	}

	/**
	 * Removes the indexes for the listed areas, or all of them when the list is null, and returns
	 * the work done; reindex calls it before rebuilding except for kinds 13 and 14.
	 */
	protected abstract int deleteAllIndexes(final String[] storageAreas, final Task task);

	/**
	 * Drops every index entry under one storage area; used when an archived, indexed area is
	 * deleted.
	 */
	protected abstract int deleteAllIndexesForStorageArea(final String storageAreaKey) throws TeamRepositoryException;

	/**
	 * Deletes a baseline's live index entries and, unless the history agent already handled this
	 * baseline at this time, asks it to delete the baseline's history too. The work amount is
	 * raised and lowered around the delete, so its net change is zero.
	 */
	private int deleteBaseline(final IResource baselineResource, final Task task) {
		if (task.isCanceled())
			return 0;
		currentWorkAmount++;
		deleteIndex(baselineResource, task);
		currentWorkAmount--;
		long modified = baselineResource.modified().getTime();
		if (!historyAgent.alreadyProcessed(modified, HttpResourceUtil.getRevisionURI(baselineResource)))
			historyAgent.request(Task.newBaselineDelete(ResourceUtil.computeOriginalUri(baselineResource), modified));
		return 1;
	}

	public abstract void deleteIndex(final IResource item, final Task task);

	/**
	 * Deletes the index entries for one URI, using the given resource when present and loading it
	 * otherwise. The URI counts as a storage area when storageAreaPrefix returns the same String
	 * instance; an archived, indexed area then loses every entry beneath it, any other area only
	 * its own entry, and a plain resource its entry only when shouldIndex agrees.
	 */
	private int deleteResourceOrStorageAreaIndex(final String resourceURI, final IResource res, final boolean isArchived, final Task task) throws TeamRepositoryException {
		final IndexingContext context = indexingService.getIndexingContext();
		if (task.isCanceled())
			return 0;
		IResource resource = (res != null) ? res : context.getResource(resourceURI);
		if (context.storageAreaPrefix(resourceURI) == resourceURI) {
			if (isArchived && context.shouldIndexStorageArea(resourceURI, scope()))
				deleteAllIndexesForStorageArea(resourceURI);
			else
				deleteIndex(resource, task);
		} else {
			if (context.shouldIndex(resourceURI, scope()))
				deleteIndex(resource, task);
		}
		// When the resource was marked with the copied-from value "HISTORY DELETED", the history
		// agent is also asked to delete its history.
		if (context.shouldIndex(resourceURI, scope()) && "HISTORY DELETED".equals(resource.getCopiedFromUri())) //$NON-NLS-1$
			historyAgent.request(Task.newDeleteHistory(resourceURI, (resource.getModified()).getTime()));
		return 1;
	}

	/**
	 * Fetches complete states for a page of handles in one call and, for each resource carrying a
	 * change id, swaps in its predecessor, dropping the slot when there is none or when the
	 * predecessor was modified before since; resources without a change id are kept as fetched. If
	 * the bulk fetch throws, handles are fetched one by one, so a failing item only leaves its own
	 * slot null after its error is logged.
	 */
	private IItem[] fetchStates(final IAuditableHandle[] handles, final long since) {
		final int length = handles.length;
		Object[] states;
		try {
			states = itemService.fetchStates(handles, IRepositoryItemService.COMPLETE);
			for (int i = 0, length2 = states.length; i < length2; i++) {
				final IResource resource = (IResource) states[i];
				if (resource == null || ResourceUtil.getChangeId(resource, resourceService.isFlattenedModel()) == null)
					continue;
				IResource pred = resourceService.basicFindPredecessor(resource);
				// With since -1 every found predecessor is kept: a predecessor modified at 0
				// survives because 0 < -1 is false.
				if (pred == null || (pred.getModified()).getTime() < since)
					states[i] = null;
				else
					states[i] = pred;
			}

			return (IItem[]) states;
		} catch (TeamRepositoryException e) {
			states = new IItem[length];
			for (int i = 0; i < length; i++) {
				try {
					IResource resource = (IResource) itemService.fetchState(handles[i], IRepositoryItemService.COMPLETE);
					if (resource == null || ResourceUtil.getChangeId(resource, resourceService.isFlattenedModel()) == null) {
						states[i] = resource;
						continue;
					}
					resource = resourceService.basicFindPredecessor(resource);
					// In the one-by-one path the cutoff is the last-processed timestamp, and a
					// predecessor at exactly that time is also dropped.
					if (resource == null || ((resource.getModified()).getTime() <= lastProcessedTimestamp)) {
						states[i] = null;
						continue;
					}
					states[i] = resource;
				} catch (TeamRepositoryException e2) {
					logResourceProcessingException(e2);
				}
			}
			return (IItem[]) states;
		}
	}

	public String getConsumerKey() {
		return consumerKey;
	}
		
	public HistoryAgent getHistoryAgent() {
		return historyAgent;
	}

	/**
	 * Asks the polling service for the newest change marker after lastKnownChangeInfo for this
	 * consumer.
	 */
	protected String getLastChangeInfo() throws TeamRepositoryException {
		return pollingService.getLastChangeInfo(lastKnownChangeInfo, consumerKey);
	}

	/**
	 * Loads the resource named by the task's URI, or returns null when the task has no URI or
	 * loading fails; callers use its modification time to move the last-processed timestamp past
	 * the reindex request.
	 */
	private IResource getReindexResource(final Task task) {
		final String resourceURI = task.resourceURI();
		if (resourceURI == null)
			return null;
		final IndexingContext context = indexingService.getIndexingContext();
		IResource reindexResource = null;
		try {
			reindexResource = context.getResource(resourceURI);
		} catch (TeamRepositoryException e) {
			indexingService.getLog().error(Messages.getServerString("AbstractIndexAgent.ErrorDuringReindexing"), e); //$NON-NLS-1$
		}
		return reindexResource;
	}

	@Override
	public synchronized void initialize() {
		super.initialize();
		// Forgets the change marker, so the next poll passes null to the polling service.
		lastKnownChangeInfo = null;
	}

	@Override
	protected boolean isLive() {
		return true;
	}

	/**
	 * When the queue is empty (startTask past endTask) it reports one pending task if the polling
	 * service has unprocessed changes or restored configurations are waiting, else zero; otherwise
	 * it returns the queue length, e.g. startTask 3 and endTask 7 gives 5.
	 */
	@Override
	public synchronized int pendingTasksCount() {
		if (startTask > endTask)
			return (hasPendingChange() || hasPendingRestoredConfigurations()) ? 1 : 0;
		return endTask - startTask + 1;
	}

	protected boolean hasPendingChange() {
		try {
			// Any repository error counts as no pending change.
			return pollingService.hasPendingChange(lastKnownChangeInfo, consumerKey, lastProcessedTimestamp());
		} catch (TeamRepositoryException e) {
			return false;
		}
	}

	/**
	 * Runs performTask inside a transaction from the context's transaction service; a repository
	 * error is logged and the task reports 0 work.
	 */
	@Override
	public int perform(final Task task) {
		if (task.isCanceled())
			return 0;
		IndexingContext context = indexingService.getIndexingContext();
		try {
			return context.getTransactionService().runInTransaction(true, new ITransactionRunnable<Integer>() {
				@Override
				@SuppressWarnings("synthetic-access")
				public Integer run() throws TeamRepositoryException {
					return performTask(task);
				}
			});
		} catch (TeamRepositoryException e) {
			context.getLog().error(e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Dispatches on task kind; the reindex, consistency-check and crash-recovery kinds are
	 * followed by any pending history rebuild, and unknown kinds return 0.
	 */
	Integer performTask(Task task) {
		int total = 0;
		switch (task.kind()) {
		case 1:
			return performCreate(task);
		case 2:
			return performUpdate(task);
		case 3:
			return performDelete(task);
		case 4:
		case 13:
		case 14:
			total = performReindex((ReindexTask) task);
			total += performHistoryIndexesRebuildIfNeeded();
			return total;
		case 5:
			total = performConsistencyCheck((ConsistencyCheckTask) task);
			total += performHistoryIndexesRebuildIfNeeded();
			return total;
		case 9:
			return performBaselineReindex((ReindexTask) task);
		case 10:
			return performPolling((PollingTask) task);
		case 11:
			total = performCrashRecovery(task);
			total += performHistoryIndexesRebuildIfNeeded();
			return total;
		case 12:
			return performMigration((MigrationTask) task);
		case 16:
			return performCleanUpUnusedVersions();
		case 17:
			return performIndexCompaction();
		case 18:
			return performRestoreConfigurations((RestoreConfigurationsTask) task);
		case 19:
			return processModifiedVersions((ChangeEventsTask) task);
		}
		return total;
	}

	/**
	 * Processes queued restore requests oldest first; each is removed only after
	 * restoreConfigurations returns false, so a request that asks to retry stays at the head, and
	 * the count returned includes that attempt.
	 */
	private int performRestoreConfigurations(RestoreConfigurationsTask task) {
		int count = 0;
		RestoredConfigurations restoredConfigurations;
		while ((restoredConfigurations = restoredConfigurationsRequests.peek()) != null) {
			count++;
			boolean shouldPoll = restoreConfigurations(restoredConfigurations, task);
			if (shouldPoll) // Did not perform the restore
				return count;
			restoredConfigurationsRequests.remove();
		}
		return count;
	}

	/**
	 * 
	 * @param restoredConfigurations
	 * @return <code>true</code> if we want to temporarily interrupt and retry
	 *         later. <code>false</code> otherwise.
	 */
	protected abstract boolean restoreConfigurations(RestoredConfigurations restoredConfigurations, Task task);

	/**
	 * Handles the change-events task; subclasses decide how delivered versions are reindexed.
	 */
	protected abstract Integer processModifiedVersions(ChangeEventsTask task);

	/**
	 * Returns at most QUERY_MAX_AT_ONCE delivered-versions change events with an event time
	 * strictly after lastEventProcessedTime, oldest first, each fetched as a complete item one at
	 * a time; repository errors propagate to the caller.
	 */
	protected List<IChangeEvent> fetchChangeEvents() throws TeamRepositoryException {
		BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.setResultLimit(QUERY_MAX_AT_ONCE);
		query.filter(model.eventCategory()._eq(query.newStringArg())._and(model.eventTime()._gt(query.newDateTimeArg())));
		query.orderByAsc(model.eventTime());
		List<IChangeEvent> events = new ArrayList<IChangeEvent>();
		Object[] params = new Object[] {
				"com.ibm.team.repository.service.vvc.DeliveredVersionsChangeEvent", //$NON-NLS-1$
				new Timestamp(lastEventProcessedTime)
		};

		try (IItemQueryResult vvcResults = serverQueryService.queryItems(query, params)) {
			while (vvcResults.hasNext()) {
				IChangeEventHandle next = (IChangeEventHandle) vvcResults.nextHandle();
				IChangeEvent item = (IChangeEvent) itemService.fetchItem(next, IRepositoryItemService.COMPLETE);
				events.add(item);
			}
		} catch (TeamRepositoryException e) {
			throw e;
		}
		return events;
	}

	/*
	 * Return true if  there are new change events.
	 */
	public boolean hasActiveChangeEvents() {	
		// While a reindex command runs, change events are reported as inactive whatever their
		// times.
		if( HttpIndexingService.isReindexCommandRunning ) return false;
		long eventTime = getLatestChangeEventTime();
		// True only when the newest event is strictly later than the last processed one; with no
		// events the newest time is 0.
		if( eventTime > lastEventProcessedTime ) return true;
		return false;

	}

	/*
	 * Returns ChangeEventTime for latest change EventCategory.
	 */
	protected long getLatestChangeEventTime(){

		// Selects the maximum event time of the delivered-versions category; a missing row, a null
		// maximum or a repository error all leave 0, which is only logged.
		long maxEventTime = 0;
		try {
			BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
			@SuppressWarnings("unchecked")
			IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
			query.select(query.max(model.eventTime()));
			query.filter(model.eventCategory()._eq(query.newStringArg()));
			try (IDataQueryResult result = serverQueryService.queryData(query,
					new Object[] { "com.ibm.team.repository.service.vvc.DeliveredVersionsChangeEvent" })) { //$NON-NLS-1$
				if (result.hasNext()) {
					IDataRow row = result.nextDataRow();
					Timestamp eventTime = row.getTimestamp(0);
					if( eventTime != null) {
						maxEventTime = eventTime.getTime();
					}
				}
			}
		} catch (TeamRepositoryException te ) {
			indexingService.getLog().error(te);
		}

		return maxEventTime;
	}

	/**
	 * Takes the history agent's pending rebuild task, clearing it first so it runs only once, and
	 * replays it at this agent's last-processed timestamp: kind 11 becomes a history
	 * crash-recovery request and any other kind a baseline reindex.
	 */
	private int performHistoryIndexesRebuildIfNeeded() {
		if (historyAgent.rebuildTask != null) {
			final String resourceURI = historyAgent.rebuildTask.resourceURI();
			final int kind = historyAgent.rebuildTask.kind();
			historyAgent.rebuildTask = null;
			if (kind == 11) {
				return performHistoryCrashRecovery(Task.newCrashRecovery(lastProcessedTimestamp, resourceURI, kind));
			}

			return performBaselineReindex(Task.newCrashRecovery(lastProcessedTimestamp, resourceURI, kind));
		}
		return 0;
	}

	/**
	 * Hands the task to the history agent; errors are logged and the method always returns 0.
	 */
	private int performHistoryCrashRecovery(final ReindexTask task) {
		int total = 0;
		if (task.isCanceled())
			return total;
		final Log indexingLog = indexingService.getIndexingServiceLog();
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Performing history crash recovery, timestamp=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.timestamp())));
		try {
			historyAgent.request(task);
		} catch (Exception e) {
			indexingService.getLog().error("", e); //$NON-NLS-1$
		}
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Done performing history crash recovery");
		return total;
	}

	/**
	 * With no baseline list, the history agent's pending work is dropped and it receives the task,
	 * and it is re-enabled even if the request throws; with a list, the baselines' live
	 * descriptions are updated first. Unless canceled, the last-processed timestamp then moves up
	 * to the reindex request's time when that time is not older. Always returns 0.
	 */
	private int performBaselineReindex(final ReindexTask baselineReindexTask) {
		int total = 0;
		if (baselineReindexTask.isCanceled())
			return total;
		final Log indexingLog = indexingService.getIndexingServiceLog();
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Performing reindex baselines=" + printString(baselineReindexTask.baselineLocations) + ", timestamp="
					+ DateFormatterUtil.formatTimeXSD(new Timestamp(baselineReindexTask.timestamp())));
		try {
			if (baselineReindexTask.baselineLocations == null) {
				historyAgent.deleteAllPending();
				try {
					historyAgent.request(baselineReindexTask);
				} finally {
					historyAgent.enable();
				}
			} else {
				updateBaselineDescriptions(baselineReindexTask.baselineLocations, baselineReindexTask);
				historyAgent.request(baselineReindexTask);
			}
		} finally {
			if (!baselineReindexTask.isCanceled()) {
				IResource reindexResource = getReindexResource(baselineReindexTask);
				if (reindexResource != null && (reindexResource.modified()).getTime() >= lastProcessedTimestamp()) {
					setLastProcessedTimestamp(((reindexResource.modified()).getTime()), HttpResourceUtil.getRevisionURI(reindexResource));
				}
			}
		}
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Done performing reindex baselines");
		return total;
	}

	/**
	 * Every entry is followed by a separator, so {"a","b"} prints as "[a, b, ]"; a null list
	 * prints as "null".
	 */
	private String printString(final String[] list) {
		if (list == null)
			return "null";
		final StringBuffer buffer = new StringBuffer("["); //$NON-NLS-1$
		for (String string : list)
			buffer.append(string).append(", "); //$NON-NLS-1$
		buffer.append(']');
		return buffer.toString();
	}

	/**
	 * A negative since, or 0 when logIndexMissing reports a missing index, triggers a full reindex
	 * followed by the history check. Otherwise the history check runs first and then every change
	 * between since and the task timestamp is reprocessed, with the elapsed time recorded.
	 * Exceptions go to the rate-limited logger and the partial total is returned.
	 */
	private int performConsistencyCheck(final ConsistencyCheckTask task) {
		int total = 0;
		if (task.isCanceled())
			return total;
		final Log indexingLog = indexingService.getIndexingServiceLog();
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Performing concistency check, timestamp=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.timestamp())));
		try {
			final IndexingContext context = indexingService.getIndexingContext();
			long startOfLogging = System.currentTimeMillis();
			long since = task.modifiedSince();
			if (since < 0 || (since == 0 && logIndexMissing())) {
				total += reindex(null, task);
				total += performHistoryConsistencyCheck(task, context);
				return total;
			}
			total += performHistoryConsistencyCheck(task, context);
			long until = task.timestamp();
			long indexingStart = System.currentTimeMillis();
			total += processModifiedResources(since, until, startOfLogging, context, indexingService.inCluster, task);
			long indexingTime = System.currentTimeMillis() - indexingStart;
			counterService.updateCounter(indexingTimeCounter, indexingTime);
		} catch (final Exception e) {
			logResourceProcessingException(e);
		}
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Done performing concistency check");
		return total;
	}

	/**
	 * Reprocesses changes between the task's since and until times without summary logging
	 * (startOfLogging -1) and stores the new change marker only if that pass did not throw; the
	 * elapsed time is recorded either way. A task canceled before the pass returns 0 without
	 * recording time.
	 */
	private int performPolling(final PollingTask task) {
		final Log indexingLog = indexingService.getIndexingServiceLog();
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Performing polling since=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.modifiedSince())) + " until=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.timestamp())));
		int total = 0;
		if (task.isCanceled())
			return total;
		long indexingStart = System.currentTimeMillis();
		try {
			final IndexingContext context = indexingService.getIndexingContext();
			final long since = task.modifiedSince();
			final long until = task.timestamp();
			total += processModifiedResources(since, until, -1, context, indexingService.inCluster, task);
			lastKnownChangeInfo = task.getChangeInfo();
		} catch (final Exception e) {
			logResourceProcessingException(e);
		}
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Done performing polling");
		long indexingTime = System.currentTimeMillis() - indexingStart;
		counterService.updateCounter(indexingTimeCounter, indexingTime);
		return total;
	}

	/**
	 * Logs a processing error only when none was logged yet, more than 60 seconds passed since the
	 * last one, or the innermost cause message differs; the same message twice within 10 seconds
	 * is logged once. A null innermost message never suppresses logging.
	 */
	protected void logResourceProcessingException(final Exception e) {
		if (lastLoggedException == null || lastLoggedTime + 60000 < System.currentTimeMillis() || !lastLoggedException.equals(deepestCausedBy(e).getMessage())) {
			indexingService.getLog().error(Messages.getServerString("LiveIndexAgent.ErrorProcessingModifiedResource"), e); //$NON-NLS-1$
			lastLoggedTime = System.currentTimeMillis();
			lastLoggedException = deepestCausedBy(e).getMessage();
		}
	}

	private long lastLoggedTime = 0;

	private String lastLoggedException;

	/**
	 * Walks getCause until it returns null or the throwable itself and returns the last one
	 * reached.
	 */
	private Throwable deepestCausedBy(final Throwable e) {
		Throwable result = e;
		Throwable causedBy = result.getCause();
		while (causedBy != null && causedBy != result) {
			result = causedBy;
			causedBy = result.getCause();
		}
		return result;
	}

	/**
	 * Reprocesses resources, baselines and reindex requests modified between since and until (only
	 * reindex requests during migration) in pages of 250. Each page's states are fetched with
	 * since as the predecessor cutoff, versions are grouped by original URI in the non-flattened
	 * model, and each chosen resource goes through the checking processResource, which may defer
	 * an indexing-rule timestamp for a reindex after the loop. The pass stops early on
	 * cancellation or, after 5 seconds, when restored configurations wait; with startOfLogging not
	 * -1 it logs a summary.
	 */
	private int processModifiedResources(long since, long until, long startOfLogging, IndexingContext context, boolean processChanges, ConsistencyCheckTask task) throws TeamRepositoryException {
		final ProcessModifiedResourcesData data = new ProcessModifiedResourcesData();
		data.total = 0;
		final IItemQuery getModifiedResourcesQuery = (isMigrationInProgress()) ? Queries.getAllReindexRequestsModifiedBetweenQuery() : Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenQuery(processChanges);
		data.numberOfProcessedResources = 0;
		data.originalTimestamp = lastProcessedTimestamp;
		data.lastLiveResourceTimestamp = -1;
		data.timestampToReindex = -1;
		final List<IItemHandle> handleList = new ArrayList<IItemHandle>(250);
		IAuditableHandle[] blockHandles = null;
		Object[] betweenParams = {
				new Timestamp(since),
				new Timestamp(until)
		};
		long startDbQuery = System.currentTimeMillis();
		// The total is counted only in bulk mode, where it feeds startBulk; otherwise 0 is passed.
		int size = (!bulk) ? 0 : Queries.count(serverQueryService, Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenCount(processChanges), betweenParams);
		counterService.updateCounter(dbQueryCounter, System.currentTimeMillis() - startDbQuery);
		Log indexingLog = indexingService.getIndexingServiceLog();
		long start = System.currentTimeMillis();
		IItemQueryResult queryResult = serverQueryService.queryItems(getModifiedResourcesQuery, betweenParams);
		try {
			startBulk(size);
			// The work amount restarts at zero and is rebuilt from backlog counts page by page.
			currentWorkAmount = 0;
			long lastBacklogCountTimeStamp = 0;
			int modelVersion = resourceService.getStoredModelVersion();
			IResource resource = null;
			String uri = null;
			while (queryResult.hasNext()) {
				if (task.isCanceled()) {
					if (indexingLog != null) {
						indexingLog.debug("Interrupting resource processing - Task canceled");
					}
					return data.total;
				}
				// After five seconds of processing, waiting restored configurations take
				// precedence and the pass returns; resources not yet reached are left for a later
				// pass.
				if (System.currentTimeMillis() - start > 5000 && hasPendingRestoredConfigurations()) {
					if (indexingLog != null) {
						indexingLog.debug("Interrupting resource processing - Configuration indexing needed");
					}
					return data.total;
				}
				long startHandleQueryResult = System.currentTimeMillis();
				handleList.clear();
				for (int i = 0; queryResult.hasNext() && i < 250; i++) {
					handleList.add(queryResult.nextHandle());
				}
				final int pageSize;
				final IAuditableHandle[] handles;
				pageSize = handleList.size();
				if (pageSize == 250) {
					if (blockHandles == null) {
						blockHandles = new IAuditableHandle[250];
					}
					handleList.toArray(blockHandles);
					handles = blockHandles;
				} else {
					handles = new IAuditableHandle[pageSize];
					handleList.toArray(handles);
				}
				// Once a full page has been seen, each page recounts the backlog: it finds the
				// newest modification time after the previous mark and adds the count between the
				// mark plus one and that time. With last-processed 1000 and a newest time of 5000,
				// resources in 1001 to 5000 are added and the next page starts at 5001. The
				// parameter array is reused after the main query already ran, so only the count
				// queries see the new range.
				if (lastBacklogCountTimeStamp != 0 || pageSize == 250) {
					if( lastBacklogCountTimeStamp == 0 )  lastBacklogCountTimeStamp = lastProcessedTimestamp;
					// We want to detect any new resources since this loop started when computing the backlog
					betweenParams[0] = new Timestamp(lastBacklogCountTimeStamp+1);
					long lastResourceTimeStamp = Queries.queryForLastModifiedTimeOfResourceOrBaselineOrReindexRequestSince(serverQueryService, resourceService, lastBacklogCountTimeStamp+1);
					// If we have a valid timestamp, set it, otherwise it will remain the previous last resource's timestamp
					if (lastResourceTimeStamp > 0) {
						lastBacklogCountTimeStamp = lastResourceTimeStamp; 
					}
					betweenParams[1] = new Timestamp(lastBacklogCountTimeStamp); // Should be the same as until, but not necessarily
					// The count is skipped when no newer resource moved the mark, since the range
					// would then be empty.
					if( ((Timestamp)betweenParams[1]).after((Timestamp)betweenParams[0]) ) {
						int backlog = Queries.count(serverQueryService, Queries.getAllJFSResourcesOrBaselinesOrReindexRequestsModifiedBetweenCount(processChanges), betweenParams);
						currentWorkAmount += backlog;
					}
				} else {
					// Until a full page is seen, a short first page simply sets the work amount to
					// its size.
					currentWorkAmount = pageSize;
				}
				counterService.updateCounter(dbQueryCounter, System.currentTimeMillis() - startHandleQueryResult);
				final IndexingContext indexingContext = indexingService.getIndexingContext();
				// fetch all of the states we want to process in bulk, then process each
				// entry
				// in turn.
				long startFetchResource = System.currentTimeMillis();
				// Debug state is decided per page: once debug is found off, indexingLog becomes
				// null and stays null for the rest of the pass, which also turns off per-area skip
				// counting.
				data.storageAreaFilterCount = 0;
				if (indexingLog != null && indexingLog.isDebugEnabled()) {
					indexingLog.debug("Fetching " + handles.length + " resources");
					data.storageAreaFilter = new HashSet<String>();
				} else {
					indexingLog = null;
					data.storageAreaFilter = null;
				}
				// since is the predecessor cutoff, so states older than the range come back as
				// null.
				final IItem[] resources = fetchStates(handles, since);
				counterService.updateCounter(fetchResourceCounter,System.currentTimeMillis() - startFetchResource);
				for (int i = 0; i < resources.length; i++) {
					if (task.isCanceled()) {
						if (indexingLog != null) {
							indexingLog.debug("Skipping resource - Task canceled");
						}
						return data.total;
					}
					final IResource nextResource = (IResource) resources[i];
					if (nextResource == null) {
						if (indexingLog != null) {
							indexingLog.debug("Skipping resource - Null resource found, item was " + handles[i]);
						}
						currentWorkAmount--;
						continue;
					}
					if (resourceService.isFlattenedModel()) {
						processResource(nextResource, data, indexingContext, processChanges, task, indexingLog);
					} else {
						final String nextUri = ResourceUtil.computeOriginalUri(nextResource.getUri());
						if (resource != null && !uri.equals(nextUri)) {
							if (!processResource(resource, data, indexingContext, processChanges, task, indexingLog)) {
								resource = nextResource;
								uri = nextUri;
							} else {
								resource = nextResource;
								uri = nextUri;
							}
						} else {
							// A same-URI entry not above the model version replaces the held one,
							// which is counted as done; an entry above the model version is
							// skipped and counted as done.
							if (ResourceUtil.extractVersion(nextResource.getUri()) <= modelVersion) {
								if (resource != null) {
									if (indexingLog != null) {
										indexingLog.debug("Skipping resource - a resource with a greater version exists, item was " + resource);
									}
									currentWorkAmount--;
								}
								resource = nextResource;
								uri = ResourceUtil.computeOriginalUri(resource.getUri());
							} else {
								if (indexingLog != null) {
									indexingLog.debug("Skipping resource - resource version is greater than current model version, item was " + nextResource);
								}
								currentWorkAmount--;
							}
						}
					}
				} // of for loop over all of the resources
				if (indexingLog != null && data.storageAreaFilterCount != 0) {
					indexingLog.debug("Skipping resource - Storage area says resources should not be indexed, skipped " + data.storageAreaFilterCount + " resources");
				}
				// The whole page length is added, including null and skipped slots.
				data.total += resources.length;
			}
			// The last held resource is processed after the loop; indexingLog may be null here if
			// debug was off.
			if (resource != null) {
				processResource(resource, data, indexingService.getIndexingContext(), processChanges, task, indexingLog);
				resource = null;
				uri = null;
			}
		} finally {
			commitBulk();
			queryResult.close();
		}
		// A rule timestamp still pending at the end is reindexed now, after the bulk has been
		// committed.
		if (data.timestampToReindex != -1) {
			data.total += reindex(data.timestampToReindex, context, task);
			data.timestampToReindex = -1;
		}
		// The summary is logged only when startOfLogging is a real start time, with the elapsed
		// time measured from it; the private-consumer message leaves out the name field.
		if (startOfLogging != -1) {
			if (data.numberOfProcessedResources > 0) {
				if (isConsumerPrivate())
					indexingService.getLog().info(NLS.bind(Messages.getServerString("LiveIndexAgent.IndexProcessingPrivate"), //$NON-NLS-1$
										Integer.valueOf(data.numberOfProcessedResources), new Object[] { 
												agentName(), 
												System.currentTimeMillis() - startOfLogging }));
				else
					indexingService.getLog().info(
							NLS.bind(Messages.getServerString("LiveIndexAgent.IndexProcessing"), //$NON-NLS-1$
									Integer.valueOf(data.numberOfProcessedResources), new Object[] { 
											agentName(),
											name,
											System.currentTimeMillis() - startOfLogging }));
			}
			processedResources = data.numberOfProcessedResources;
		}
		return data.total;
	}

	/**
	 * Applies the skip rules to one chosen resource and returns true only when it was handed to
	 * the indexing processResource. It skips a resource at the pass's original timestamp that was
	 * already processed, one owned by another consumer, and one excluded by storage-area rules,
	 * advancing the timestamp for the last two. It then handles indexing rules that share a
	 * timestamp with the last live resource before indexing and counting the resource.
	 */
	private boolean processResource(IResource resource, ProcessModifiedResourcesData data, IndexingContext context, boolean processChanges, ConsistencyCheckTask task, Log indexingLog) throws TeamRepositoryException {
		IndexingContext indexingContext = indexingService.getIndexingContext();
		String revisionURI = HttpResourceUtil.getRevisionURI(resource);
		long modified = resource.modified().getTime();
		// Updated for every resource seen, including ones that are skipped.
		lastReceivedTimestamp = modified;
		if (modified == data.originalTimestamp && alreadyProcessed(modified, revisionURI)) {
			if (indexingLog != null) {
				indexingLog.debug("Skipping resource - Already processed " + revisionURI);
			}
			currentWorkAmount--;
			return false;
		}
		if (!belongsToThisAgent(resource, indexingContext)) {
			if (indexingLog != null) {
				indexingLog.debug("Skipping resource - Doesn't belong to this agent " + revisionURI);
			}
			setLastProcessedTimestamp(modified, revisionURI);
			currentWorkAmount--;
			return false;
		}
		if (!context.shouldIndex(revisionURI, scope())) {
			if (indexingLog != null) {
				data.storageAreaFilterCount++;
				final String storageAreaPrefix = context.storageAreaPrefix(revisionURI);
				if (data.storageAreaFilter.add(storageAreaPrefix)) {
					indexingLog.debug("Skipping resource - Storage area says resources should not be indexed, storage area is " + storageAreaPrefix);
				}
			}
			setLastProcessedTimestamp(modified, revisionURI);
			currentWorkAmount--;
			return false;
		}
		// Example: a live resource at time 700 was processed and a rule resource also at 700
		// arrives, so 700 becomes timestampToReindex and later resources at 700 are skipped. When
		// a resource at another time arrives, everything at 700 is reindexed first and then the
		// new resource is processed.
		if (data.lastLiveResourceTimestamp == modified) {
			if (data.timestampToReindex != -1) {
				if (indexingLog != null) {
					indexingLog.debug("Skipping resource - Resource has same timestamp as indexing rule " + revisionURI);
				}
				currentWorkAmount--;
				return false;
			} else {
				// A content type starting with the indexer type marks the resource as an indexing
				// rule.
				if (resource.getContentType().startsWith(ContentTypes.CT_APP_INDEXER)) {
					// Don't process resource since the index rule
					// with the same timestamp will change the index rules
					if (indexingLog != null) {
						indexingLog.debug("Skipping resource - Indexing rule has same timestamp as last resource" + revisionURI);
					}
					data.timestampToReindex = modified;
					currentWorkAmount--;
					return false;
				}
			}
		} else {
			if (data.timestampToReindex != -1) {
				data.total += reindex(data.timestampToReindex, context, task);
				data.timestampToReindex = -1;
			}
			lastReceivedTimestamp = modified;
		}
		processResource(resource, revisionURI, modified, context, processChanges, task);
		data.numberOfProcessedResources++;
		// Archived resources do not move the live timestamp used for the rule check.
		if (!resource.isArchived())
			data.lastLiveResourceTimestamp = modified;
		return true;
	}

	/**
	 * Resets agent state and rebuilds every index without deleting first; errors are logged and
	 * the partial total is returned.
	 */
	private int performCrashRecovery(Task task) {
		int total = 0;
		if (task.isCanceled())
			return total;
		try {
			reset();
			hasReindexed = true;
			total += createAllIndexes(null, task);
		} catch (final Exception e) {
			indexingService.getLog().error("", e); //$NON-NLS-1$
		}
		return total;
	}

	/**
	 * Counts the task as one unit of work when shouldIndex excludes it, when it is indexed and
	 * when it fails; only a canceled task returns 0.
	 */
	private int performCreate(final Task task) {
		try {
			final String resourceURI = task.resourceURI();
			final IndexingContext context = indexingService.getIndexingContext();
			if (!context.shouldIndex(resourceURI, scope()))
				return 1;
			final IResource resource = context.getResource(resourceURI);
			if (!task.isCanceled()) {
				createIndex(resource, task);
				return 1;
			}
			return 0;
		} catch (final Exception e) {
			indexingService.getLog().warn(Messages.getServerString("AbstractIndexAgent.ErrorCreatingIndex"), e); //$NON-NLS-1$
		}
		return 1;
	}

	/**
	 * Treats the target as archived, so an indexed storage-area URI drops every index beneath it;
	 * errors are logged and count as 0.
	 */
	private int performDelete(final Task task) {
		try {
			final String resourceURI = task.resourceURI();
			return deleteResourceOrStorageAreaIndex(resourceURI, null, true, task);
		} catch (final Exception e) {
			indexingService.getLog().warn(Messages.getServerString("AbstractIndexAgent.ErrorDeletingIndex"), e); //$NON-NLS-1$
		}
		return 0;
	}

	/**
	 * Brings the history agent up to this agent: baselines and reindex requests modified from the
	 * history agent's last-processed time (clamped to 0) up to this agent's last-processed time
	 * become history requests, in pages of 250 under the history agent's bulk. Nothing happens
	 * while this agent has no positive timestamp. Entries the history agent already processed at
	 * the start time are skipped, and foreign ones advance only the history agent's timestamp.
	 */
	private int performHistoryConsistencyCheck(final ConsistencyCheckTask task, final IndexingContext context) throws TeamRepositoryException, SAXException, ParserConfigurationException, IOException {
		int total = 0;
		long start = historyAgent.lastProcessedTimestamp;
		if (start < 0) {
			start = 0;
		}
		long end = lastProcessedTimestamp;
		if (end <= 0)
			return total;
		final IItemQuery getModifiedBaselinesQuery = Queries.getAllJFSBaselinesOrReindexRequestsModifiedBetween();
		Object[] betweenParams = new Object[] {
				new Timestamp(start),
				new Timestamp(end)
		};
		List<IItemHandle> handleList = new ArrayList<IItemHandle>(250);
		IAuditableHandle[] blockHandles = null;
		int size;
		if (bulk) {
			size = Queries.count(serverQueryService, Queries.getAllJFSBaselinesOrReindexRequestsModifiedBetweenCount(), betweenParams);
		} else {
			size = 0;
		}
		IItemQueryResult queryResult = serverQueryService.queryItems(getModifiedBaselinesQuery, betweenParams);
		try {
			historyAgent.startBulk(size);
			int modelVersion = resourceService.getStoredModelVersion();
			IResource resource = null;
			String uri = null;
			while (queryResult.hasNext()) {
				handleList.clear();
				for (int i = 0; queryResult.hasNext() && i < 250; i++) {
					handleList.add(queryResult.nextHandle());
				}
				final int pageSize = handleList.size();
				final IAuditableHandle[] handles;
				if (pageSize == 250) {
					if (blockHandles == null) {
						blockHandles = new IAuditableHandle[250];
					}
					handleList.toArray(blockHandles);
					handles = blockHandles;
				} else {
					handles = new IAuditableHandle[pageSize];
					handleList.toArray(handles);
				}
				// fetch all of the states we want to process in bulk, then process each
				// entry in turn.
				final IItem[] resources = fetchStates(handles, -1);
				for (int i = 0; i < resources.length; i++) {
					if (task.isCanceled())
						return total;
					final IResource nextResource = (IResource) resources[i];
					if (nextResource == null)
						continue;
					final String revisionURI = HttpResourceUtil.getRevisionURI(nextResource);
					final long modified = nextResource.modified().getTime();
					if (modified == start && historyAgent.alreadyProcessed(modified, revisionURI))
						continue;
					if (!belongsToThisAgent(nextResource, context)) {
						historyAgent.setLastProcessedTimestamp(modified, revisionURI);
						continue;
					}
					if (resourceService.isFlattenedModel()) {
						performHistoryConsistencyCheck(nextResource, context, start);
					} else {
						final String nextUri = ResourceUtil.computeOriginalUri(nextResource.getUri());
						if (resource != null && !uri.equals(nextUri)) {
							performHistoryConsistencyCheck(resource, context, start);
							resource = nextResource;
							uri = nextUri;
						} else if (ResourceUtil.extractVersion(nextResource.getUri()) <= modelVersion) {
							resource = nextResource;
							uri = nextUri;
						}
					}
				}
				total += resources.length;
			}
			if (resource != null)
				performHistoryConsistencyCheck(resource, context, start);
		} finally {
			historyAgent.commitBulk();
			queryResult.close();
		}
		return total;
	}

	/**
	 * Baselines become a history delete or update request depending on whether they are archived.
	 * Reindex requests are replayed only when start is non-zero; one with a baseline scope goes to
	 * history with that scope when its index-scope bits overlap this agent's scope, else with an
	 * empty list; for example index scope 3 and agent scope 1 overlap since 3 & 1 = 1.
	 */
	private void performHistoryConsistencyCheck(IResource resource, final IndexingContext context, final long start) throws SAXException, ParserConfigurationException, IOException {
		final String revisionURI = HttpResourceUtil.getRevisionURI(resource);
		long modified = resource.modified().getTime();
		if (revisionURI.startsWith("baselines/")) { //$NON-NLS-1$
			if (resource.isArchived()) {
				historyAgent.request(Task.newBaselineDelete(ResourceUtil.computeOriginalUri(resource), modified));
			} else {
				historyAgent.request(Task.newBaselineUpdate(ResourceUtil.computeOriginalUri(resource), modified));
			}
		} else if (start != 0 && revisionURI.startsWith("reindex/")) { //$NON-NLS-1$
			InputStream inputStream = null;
			try {
				inputStream = context.contentAsInputStream(resource);
				final ReindexRequest reindexRequest = new ReindexRequest(inputStream, "UTF-8", context, context.getRepositoryJPI()); //$NON-NLS-1$
				if (reindexRequest.getBaselineScope() != null) {
					if ((reindexRequest.getIndexScope() & scope()) != 0)
						historyAgent.request(Task.newBaselineReindex(ResourceUtil.computeOriginalUri(resource), reindexRequest.getBaselineScope(), modified));
					else
						historyAgent.request(Task.newBaselineReindex(ResourceUtil.computeOriginalUri(resource), new String[0], modified));
				}
			} finally {
				close(inputStream);
			}
		}
	}

	/**
	 * Runs the subclass migration from the last persisted version and then a consistency check; if
	 * migration throws, the task is flagged for crash recovery and a full reindex of all areas
	 * runs instead.
	 */
	private int performMigration(MigrationTask task) {
		final Log indexingLog = indexingService.getIndexingServiceLog();
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Performing index migration, timestamp=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.timestamp())));
		try {
			int total = 0;
			try {
				total = indexMigration(task.lastPersistedVersion(), task);
			} catch (Exception e) {
				indexingService.getLog().warn(NLS.bind(
						Messages.getServerString("AbstractIndexAgent.ErrorDuringIndexMigration"), e, //$NON-NLS-1$
						new Object[0]));
				task.setCrashRecovery(true);
				return total + reindex(null, task);
			}
			return total + performConsistencyCheck(task);
		} finally {
			if (indexingLog.isDebugEnabled())
				indexingLog.debug("Done performing index migration");
		}
	}

	private int performReindex(final ReindexTask task) {
		final Log indexingLog = indexingService.getIndexingServiceLog();
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Performing reindex, timestamp=" + DateFormatterUtil.formatTimeXSD(new Timestamp(task.timestamp())));
		try {
			// The task's storage-area list selects the scope; null rebuilds everything.
			return reindex(task.storageAreaLocations, task);
		} finally {
			if (indexingLog.isDebugEnabled())
				indexingLog.debug("Done performing reindex");
		}
	}

	/**
	 * Like performCreate, returns 1 when excluded, updated or failed, and 0 only when canceled.
	 */
	private int performUpdate(Task task) {
		try {
			final IndexingContext context = indexingService.getIndexingContext();
			String resourceURI = task.resourceURI();
			if (!context.shouldIndex(resourceURI, scope())) {
				return 1;
			}
			final IResource resource = context.getResource(resourceURI);
			if (!task.isCanceled()) {
				updateIndex(resource, task);
				return 1;
			}
		} catch (final Exception e) {
			indexingService.getLog().warn(NLS.bind(Messages.getServerString("AbstractIndexAgent.ErrorDuringUpdating"), e, //$NON-NLS-1$
					new Object[0]));
			return 1;
		}
		return 0;
	}

	/**
	 * Asks for a change-event task first and reports only whether a resource polling task was
	 * queued.
	 */
	@Override
	protected boolean poll() {
		requestProcessChangeEventsTask();
		return requestPollingTaskForResources();
	}

	/**
	 * Queues the shared polling task from the last-processed timestamp up to the newest change. No
	 * change marker means nothing to poll, and a marker older than the last-processed timestamp is
	 * stored without polling. When fetching the marker throws, the task instead polls up to the
	 * current time with no marker.
	 */
	private boolean requestPollingTaskForResources() {
		String lastChangeInfo = null;
		try {
			lastChangeInfo = getLastChangeInfo();
			if (lastChangeInfo == null)
				return false;
			if (pollingService.getTimestamp(lastChangeInfo) < lastProcessedTimestamp) {
				lastKnownChangeInfo = lastChangeInfo;
				return false;
			}
		} catch (TeamRepositoryException e) {
			// ignore
		}
		if (lastChangeInfo == null)
			POLLING.reset(lastProcessedTimestamp, getCurrentTimeMillis(), null);
		else
			POLLING.reset(lastProcessedTimestamp, pollingService.getTimestamp(lastChangeInfo), lastChangeInfo);
		request(POLLING);
		
		return true;
	}

	/**
	 * Hook for subclasses; the default cleans up nothing and reports 0 work.
	 */
	protected int cleanUpUnusedVersion() {
		return 0;
	}

	/**
	 * Hook for subclasses; the default compacts nothing and reports 0 work.
	 */
	protected int indexesCompaction() {
		return 0;
	}

	private int performCleanUpUnusedVersions() {
		return cleanUpUnusedVersion();
	}

	private int performIndexCompaction() {
		return indexesCompaction();
	}
	
	/**
	 * Parses a resource's RDF/XML content with a pooled XML reader, using the resource's
	 * front-side URI as the default subject and its stored character encoding; the input stream is
	 * closed whether or not parsing succeeds.
	 */
	private Model readRdfXml(IResource resource) throws ParserConfigurationException, SAXException, IOException {
		IndexingContext context = indexingService.getIndexingContext();
		InputStream input = null;
		try {
			XMLReader reader = context.getReaderPool().getReader();
			String defaultSubject = context.frontsideResourceURI(ResourceUtil.computeOriginalUri(resource));
			input = context.contentAsInputStream(resource);
			String encoding = resource.getContent().getCharacterEncoding();
			Model model = RDFUtil.readRDFXml(input, defaultSubject, encoding, reader);
			context.getReaderPool().returnReader(reader);
			return model;
		} finally {
			close(input);
		}
	}

	/**
	 * Applies one resource according to its revision URI prefix and then, unless the task was
	 * canceled, advances the last-processed timestamp to it and counts it as done, even when the
	 * work threw and was only logged.
	 */
	private void processResource(IResource resource, final String revisionURI, long modified, final IndexingContext context, final boolean processChanges, final ConsistencyCheckTask task) {
		final Log indexingLog = indexingService.getIndexingServiceLog();
		if (indexingLog.isDebugEnabled()) {
			indexingLog.debug("Processing resource modified=" + DateFormatterUtil.formatTimeXSD(new Timestamp(modified)) + " revisionURL=" + revisionURI);
		}
		long atomicStart = System.currentTimeMillis();
		try {
			// Storage resources are updated in place or, when archived, deleted; nothing is done
			// during migration.
			if (revisionURI.startsWith("storage/")) { //$NON-NLS-1$
				if (!isMigrationInProgress()) {
					final boolean isArchived = resource.isArchived();
					if (isArchived)
						deleteResourceOrStorageAreaIndex(ResourceUtil.computeOriginalUri(resource), resource, isArchived, task);
					else
						updateIndex(resource, task);
				}
			} else if (revisionURI.startsWith("baselines/")) { //$NON-NLS-1$
				// Baselines are rebuilt or, when archived, deleted; nothing is done during
				// migration.
				if (!isMigrationInProgress()) {
					if (resource.isArchived())
						deleteBaseline(resource, task);
					else
						updateBaseline(resource, task);
				}
			} else if (processChanges && resource.isApplicationStorageArea() && revisionURI.startsWith("changes/")) { //$NON-NLS-1$
				Model model = readRdfXml(resource);
				Property commitStartedProp = model.getProperty("http://galbenia.net/xmlns/foundation/1.0/", "commitStarted"); //$NON-NLS-1$ //$NON-NLS-2$
				Statement commitStartedStatement = model.getProperty(null, commitStartedProp); 
				if (commitStartedStatement != null) {
					long commitStarted = commitStartedStatement.getLong();
					if (commitStarted < lastProcessedTimestamp) {
						processModifiedResources(commitStarted, lastProcessedTimestamp, -1, context, false, task);
					}
				}
			} else if (revisionURI.startsWith("reindex")) { //$NON-NLS-1$
				InputStream inputStream = null;
				try {
					inputStream = context.contentAsInputStream(resource);
					final ReindexRequest reindexRequest = new ReindexRequest(inputStream, "UTF-8", context, //$NON-NLS-1$
							context.getRepositoryJPI());
					// The request applies to this agent when its index-scope bits overlap scope().
					if ((reindexRequest.getIndexScope() & scope()) != 0) {
						// Restored configurations are detected by comparing against the shared
						// empty-array instance, so only a list that is not that very instance
						// queues a restore.
						if (reindexRequest.getRestoredConfigs() != JFSConstants.EMPTY_STRING_ARRAY) {
							requestRestoredConfigurations(resource, reindexRequest);
						} else {
							// Otherwise the named storage areas are rebuilt with this request as
							// the reindex marker, baseline descriptions updated, and history asked
							// to reindex the baselines unless already done.
							reindex(reindexRequest.getStorageAreaScope(), task, resource);
							if (reindexRequest.getBaselineScope() != null)
								updateBaselineDescriptions(reindexRequest.getBaselineScope(), task);
							if (!historyAgent.alreadyProcessed(modified, revisionURI))
								historyAgent.request(Task.newBaselineReindex(ResourceUtil.computeOriginalUri(resource), reindexRequest.getBaselineScope(), modified));
						}
					} else {
						// A request for another scope still reaches history, with an empty
						// baseline list, unless it was already processed.
						if (!historyAgent.alreadyProcessed(modified, revisionURI))
							historyAgent.request(Task.newBaselineReindex(ResourceUtil.computeOriginalUri(resource), new String[0], modified));
					}
				} finally {
					close(inputStream);
				}
			}
		} catch (final Exception e) {
			indexingService.getLog()
					.error(NLS.bind(Messages.getServerString("AbstractIndexAgent.FailedToUpdateIndex"), ResourceUtil.computeOriginalUri(resource), new Object[0]), e); //$NON-NLS-1$
		}
		updateStats(atomicStart, 1);
		if (task.isCanceled())
			return;
		setLastProcessedTimestamp(modified, revisionURI);
		currentWorkAmount--;
	}

	/**
	 * Queues a restore only when the request is newer than the last one queued, so a request met
	 * again in a later pass is not queued twice; synchronized because it reads and updates the
	 * shared restore state.
	 */
	public synchronized void requestRestoredConfigurations(IResource resource, ReindexRequest reindexRequest) {
		long requestTime = resource.getModified().getTime();
		if (lastRestoreConfigurationTime < requestTime) {
			restoredConfigurationsRequests.add(
					new RestoredConfigurations(reindexRequest.getRestoreStartTime(), requestTime, 
							reindexRequest.getRestoredConfigs()));
			lastRestoreConfigurationTime  = requestTime; 
		}
	}

	/**
	 * Reprocesses resources modified exactly at timestampToReindex and returns the handles read.
	 * The count is added to currentWorkAmount and inReindex is set so per-resource counters stay
	 * untouched; fetchStates drops predecessors older than the timestamp. Foreign resources are
	 * skipped without moving the timestamp. If the query returned handles but every fetched state
	 * was null, a warning is logged.
	 */
	private int reindex(final long timestampToReindex, final IItemQuery getModifiedOnResourcesQuery, final IDataQuery getCount, final IndexingContext context, final ConsistencyCheckTask task)
			throws TeamRepositoryException {
		int total = 0;
		Object[] parms = { new Timestamp(timestampToReindex) };
		final int count = Queries.count(serverQueryService, getCount, parms);
		currentWorkAmount += count;
		ItemResultWrapper result = new ItemResultWrapper(serverQueryService.queryItems(getModifiedOnResourcesQuery, parms));
		try {
			inReindex = true;
			boolean warnIfNothingGotIndexed = result.hasNext();
			IAuditableHandle[] itemHandles = new IAuditableHandle[QUERY_MAX_AT_ONCE];
			startBulk(count);
			int modelVersion = resourceService.getStoredModelVersion();
			IResource resource = null;
			String uri = null;
			while (result.hasNext()) {
				final IItemHandle[] remainingItems = result.nextHandles(itemHandles);
				if (remainingItems != itemHandles) {
					final int length = remainingItems.length;
					itemHandles = new IAuditableHandle[length];
					System.arraycopy(remainingItems, 0, itemHandles, 0, length);
				}
				final IItem[] resources = fetchStates(itemHandles, timestampToReindex);
				for (int i = 0; i < resources.length; i++) {
					if (task.isCanceled())
						return total;
					final IResource nextResource = (IResource) resources[i];
					if (nextResource == null)
						continue;
					warnIfNothingGotIndexed = false;
					if (!belongsToThisAgent(nextResource, context))
						continue;
					if (resourceService.isFlattenedModel()) {
						long modified = nextResource.modified().getTime();
						final String revisionURI = HttpResourceUtil.getRevisionURI(nextResource);
						processResource(nextResource, revisionURI, modified, context, false, task);
					} else {
						final String nextUri = ResourceUtil.computeOriginalUri(nextResource);
						if (resource != null && !uri.equals(nextUri)) {
							long modified = resource.modified().getTime();
							final String revisionURI = HttpResourceUtil.getRevisionURI(resource);
							processResource(resource, revisionURI, modified, context, false, task);
							resource = nextResource;
							uri = nextUri;
						} else if (ResourceUtil.extractVersion(nextResource.getUri()) <= modelVersion) {
							resource = nextResource;
							uri = nextUri;
						}
					}
				}
				// Counts every handle in the block, including nulls and skipped ones.
				total += itemHandles.length;
			}
			if (resource != null) {
				long modified = resource.modified().getTime();
				final String revisionURI = HttpResourceUtil.getRevisionURI(resource);
				processResource(resource, revisionURI, modified, context, false, task);
			}
			if (warnIfNothingGotIndexed)
				indexingService.getLog().warn(Messages.getServerString("LiveIndexAgent.NullItemHandleInReindex")); //$NON-NLS-1$
		} finally {
			commitBulk();
			// inReindex is cleared even when the pass fails or is canceled.
			inReindex = false;
			result.close();
		}
		return total;
	}

	/**
	 * Reprocesses one rule-change timestamp in two passes: rule resources first, then every other
	 * resource, baseline and reindex request with that same time.
	 */
	private int reindex(final long timestampToReindex, final IndexingContext context, final ConsistencyCheckTask task) throws TeamRepositoryException {
		final Log indexingLog = indexingService.getIndexingServiceLog();
		if (indexingLog.isDebugEnabled())
			indexingLog.debug("Performing reindex (indexing rule change) of resources modified on " + DateFormatterUtil.formatTimeXSD(new Timestamp(timestampToReindex)));
		try {
			int total = reindex(timestampToReindex, Queries.getAllJFSIndexingRuleResourcesModifiedOn(), Queries.getAllJFSIndexingRuleResourcesModifiedOnCount(), context, task);
			return total + reindex(timestampToReindex, Queries.getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOn(),
					Queries.getAllJFSNonIndexingRuleResourcesOrBaselinesOrReindexRequestsModifiedOnCount(), context, task);
		} finally {
			indexingLog.debug("Done performing reindex (indexing rule change)");
		}
	}

	/**
	 * Uses the resource named by the task as the reindex marker whose time is recorded at the end.
	 */
	private int reindex(final String[] storageAreas, final Task task) {
		final IResource reindexResource = getReindexResource(task);
		return reindex(storageAreas, task, reindexResource);
	}

	/**
	 * Rebuilds indexes for the given areas, or all when null, and returns the work done.
	 */
	private int reindex(final String[] storageAreas, final Task task, IResource reindexResource) {
		int worked = 0;
		try {
			// When no connection is possible the rebuild is skipped and returns 0, unless the
			// reindex command is running.
			if (cannotConnect() && !HttpIndexingService.isReindexCommandRunning)
				return worked;
			long start = System.currentTimeMillis();
			// For kinds 13 and 14 the start log, history wait and delete step are skipped; kind 14
			// also logs no stop time.
			boolean notInitialEmptyIndex = task.kind() != 14;
			boolean notEmptyIndex = task.kind() != 13;
			indexingService.getIndexingContext().clearFrontSideURLCache(null);
			if (notInitialEmptyIndex && notEmptyIndex) {
				logReindexStart();
				getHistoryAgent().disableAndWaitForCurrentTaskCompletion(false);
				worked += deleteAllIndexes(storageAreas, task);
			}
			hasReindexed = true;
			inReindex = true;
			worked += createAllIndexes(storageAreas, task);
			if (!task.isCanceled()) {
				long time = System.currentTimeMillis() - start;
				if (notInitialEmptyIndex)
					logReindexStop(time);
				// Milliseconds become seconds; 2500 ms is recorded as 2.5.
				double timeInSec = (double) time / 1000;
				counterService.updateCounter(reindexCounter, timeInSec);
			}
		} finally {
			// The history agent is re-enabled in every case, and unless canceled the
			// last-processed timestamp moves to the reindex request's time.
			inReindex = false;
			getHistoryAgent().enable();
			if (!task.isCanceled() && reindexResource != null) {
				setLastProcessedTimestamp(((reindexResource.modified()).getTime()), HttpResourceUtil.getRevisionURI(reindexResource));
			}
		}
		return worked;
	}

	@Override
	public void requestCleanUpUnusedVersions() {
		// Cleanup is queued for the history agent and this agent, each at its own last-processed
		// timestamp.
		getHistoryAgent().request(Task.newCleanUpUnusedVersionTask(null, getHistoryAgent().lastProcessedTimestamp));
		request(Task.newCleanUpUnusedVersionTask(null, lastProcessedTimestamp));
	}

	public void requestIndexesCompaction() {
		// Compaction is queued for both agents, each at its own last-processed timestamp.
		getHistoryAgent().request(Task.newIndexesCompactionTask(null, getHistoryAgent().lastProcessedTimestamp));
		request(Task.newIndexesCompactionTask(null, lastProcessedTimestamp));
	}

	public void requestReindex(final ReindexRequest reindexRequest) throws TeamRepositoryException {
		final String[] storageAreas = reindexRequest.getStorageAreaScope();
		final String[] baselines = reindexRequest.getBaselineScope();
		// A local request with an empty baseline list clears, persists and disconnects the history
		// agent before the resource reindex is queued.
		if (this.isLocalRequest() && baselines != null && baselines.length == 0) {
			historyAgent.deleteAllPending();
			historyAgent.persist(); //save to db upon reindexing
			historyAgent.disconnect();
		}
		long modified = System.currentTimeMillis();
		request(Task.newReindex(null, storageAreas, modified));
		// A null baseline list means all baselines: history pending work is dropped and the agent
		// re-enabled. A null or non-empty list queues a baseline reindex with the same time as the
		// resource reindex, adding the baseline count to the work amount.
		if (baselines == null || baselines.length > 0) {
			if (baselines == null)
				historyAgent.deleteAllPending();
			if (baselines == null)
				historyAgent.enable();
			// Compute baseline resources' amount
			currentWorkAmount += historyAgent.getAllBaselineResourcesCount(baselines, modified);
			request(Task.newBaselineReindex(null, baselines, modified));
		}
	}

	/**
	 * Brings both agents back in lockstep, the history agent first at each step: prepare indexes,
	 * connect, initialize, restart. The trace flag only adds an info line before each step.
	 */
	public void resume(final boolean log) {
		final String indexerName = getIndexerName();

		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - resuming"); //$NON-NLS-1$

		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - this.historyAgent.prepareIndexForReconnection()"); //$NON-NLS-1$
		this.historyAgent.prepareIndexForReconnection();
		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - prepareIndexForReconnection()"); //$NON-NLS-1$
		this.prepareIndexForReconnection();
		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - this.historyAgent.connect();"); //$NON-NLS-1$
		this.historyAgent.connect();
		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - connect();"); //$NON-NLS-1$
		this.connect();
		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - this.historyAgent.initialize();"); //$NON-NLS-1$
		this.historyAgent.initialize();
		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - initialize();"); //$NON-NLS-1$
		this.initialize();
		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - this.historyAgent.restart(false);"); //$NON-NLS-1$
		this.historyAgent.restart(false);
		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - restart(log)"); //$NON-NLS-1$
		this.restart(log);
		if (ENABLE_BUG368969_TRACE)
			indexingService.getLog().info(indexerName + " - resumed"); //$NON-NLS-1$

	}

	public synchronized void startIndexingIfNeeded() {
		// Resumes only when no processing thread exists and the service is not suspended.
		if (processingThread == null && !indexingService.isSuspended()) {
			this.resume(true);
		}
	}

	/**
	 * Stops unused-version cleanup on both agents, suspends them unless the caller says they
	 * already are, and then stops both processing threads.
	 */
	public void stop(final boolean isSupended) {
		historyAgent.stopUnusedVersionsCleanUp();
		stopUnusedVersionsCleanUp();
		if (!isSupended)
			suspend();
		historyAgent.stopProcessingThread();
		stopProcessingThread();
	}

	/**
	 * Drops pending tasks, persists state and disconnects, the history agent first at each step.
	 */
	public void suspend() {
		// save indexing states during suspend thread
		historyAgent.deleteAllPending();
		deleteAllPending();
		historyAgent.persist();
		persist();
		historyAgent.disconnect();
		disconnect();
	}

	/**
	 * Replaces a baseline's live index entries by deleting and then recreating them, and queues a
	 * history update unless already processed at this time; the work amount is raised and lowered
	 * around the rebuild.
	 */
	private int updateBaseline(final IResource baselineResource, final Task task) {
		if (task.isCanceled())
			return 0;
		currentWorkAmount++;
		// delete current indexes
		deleteIndex(baselineResource, task);
		createIndex(baselineResource, task);
		currentWorkAmount--;
		long modified = baselineResource.modified().getTime();
		if (!historyAgent.alreadyProcessed(modified, HttpResourceUtil.getRevisionURI(baselineResource)))
			historyAgent.request(Task.newBaselineUpdate(ResourceUtil.computeOriginalUri(baselineResource), modified));
		return 1;
	}

	/**
	 * Updates each listed baseline owned by this agent; missing baselines are skipped and a
	 * repository error for one is logged without stopping the rest.
	 */
	private void updateBaselineDescriptions(final String[] baselineLocations, final Task task) {
		final IndexingContext context = indexingService.getIndexingContext();
		for (int i = 0, length = baselineLocations.length; i < length; i++) {
			final String baselineLocation = baselineLocations[i];
			try {
				final IResource baselineResource = context.getResource(baselineLocation);
				if (baselineResource != null && belongsToThisAgent(baselineResource, indexingService.getIndexingContext())) {
					updateIndex(baselineResource, task);
				}
			} catch (TeamRepositoryException e) {
				indexingService.getLog().error("", e); //$NON-NLS-1$
			}
		}
	}

	protected void updateIndexingDeleteCounter(long time) {
		// Skipped while reindexing so bulk work does not enter the per-resource figures.
		if (!inReindex)
			counterService.updateIntegralRangeCounter(indexDeleteCounter, time);
	}

	public abstract void updateIndex(final IResource item, final Task task);

	protected void updateIndexingCreateCounter(long time) {
		if (!inReindex)
			counterService.updateIntegralRangeCounter(indexCreationCounter, time);
	}

	protected void updateIndexingUpdateCounter(long time) {
		if (!inReindex)
			counterService.updateIntegralRangeCounter(indexUpdateCounter, time);
	}

	protected void updateIndexingDelayCounter(IResource r) {
		updateIndexingDelayCounter(r.getModified().getTime());
	}

	/**
	 * Latency is the time from database modification to now; modified at 10000 and finished at
	 * 10350 gives 350 ms. Skipped while reindexing.
	 */
	protected void updateIndexingDelayCounter(long dbModificationTime) {
		if (!inReindex) {
			long indexingFinishTime = System.currentTimeMillis();
			counterService.updateIntegralRangeCounter(indexingDelayCounter, indexingFinishTime - dbModificationTime);
		}
	}

	/**
	 * True only when a request URL exists and starts with the local server prefix.
	 */
	protected boolean isLocalRequest() {
		final String resquestURL = indexingService.getRequestRepositoryURL();
		if (resquestURL != null && resquestURL.startsWith(SERVER_URI_LOCAL))
			return true;
		return false;
	}

	/**
	 * Formats the message only when debug logging is enabled; the arguments are still boxed into
	 * the varargs array.
	 */
	private final void debug(final String format, final Object... args) {
		if (indexingService.getLog().isDebugEnabled()) {
			indexingService.getLog().debug(String.format(format, args));
		}
	}
}
