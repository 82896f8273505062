/*
 * Keeps an RDF triple-store index in step with repository resources, sending every store call
 * through IRDFService with the index number that the constructor registers. Creates, updates and
 * deletes either go straight to the store or, while bulking, are queued as IndexOperations. While
 * queuing, addIndexOperation counts triples, bulkCondition decides when the batch is due, and
 * commitBulk sends it in one call. commitBulk then applies the last-processed timestamp that
 * setLastProcessedTimestamp held back during the batch. Indexing-rule resources also flush the
 * cached rules, and restoreConfigurations re-indexes storage areas referenced by configurations
 * changed in a restore window.
 */
package com.ibm.team.jfs.indexing.service.internal.task;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexerRegistry;
import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.schema.IndexingRuleModel;
import com.ibm.team.jfs.indexing.service.internal.schema.RDFIndexingRuleModel;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.IndexOperation;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class TripleIndexAgent extends LiveIndexAgent {

	// ****************************************************************************
	// Instance constants and variables.
	// ****************************************************************************

	public static final String INDEXER_TYPE = "triple";

	private static final String PROGRESS_NAME = "jazz:queryIndexer";
	private static final String INDEX_AGENT_NAME = "triple live";

	/**
	 * Fetched once in the constructor; each store call below passes getIndex() so that it reaches
	 * the index this agent registered.
	 */
	private final IRDFService storeService;

	/**
	 * Save the timestamp and revision of the last update to the index which we
	 * skipped because we were bulking.
	 */
	private String revisionURI = null;
	/**
	 * Paired with revisionURI: held while bulking, applied by commitBulk only when it is above
	 * lastProcessedTimestamp, and zeroed when deleteAllIndexes clears the whole repository.
	 */
	private long timestamp = 0;

	/**
	 * Once the number of triples in the batch reaches this limit, the bulk is
	 * due to be committed.
	 */
	private final long maxBulkTripleSize;
	/**
	 * Used in place of maxBulkTripleSize while inReindex is set; both limits come from the
	 * indexing service.
	 */
	private final long maxBulkReindexTripleSize;

	/**
	 * Keeps track of the number of triples in the batch. Updated as a Model
	 * is added. If there is no model the value is incremented by 1000.
	 */
	private long totalBulkTripleSize;
	/**
	 * Estimate added per queued operation without a model, so five such operations count as 5000
	 * triples toward the bulk limit.
	 */
	private static final long AVG_TRIPLE_NUMBER_PER_RESOURCE = 1000;

	/**
	 * Number of triples that we insert into the store
	 */
	private final IScalarCounter tripleNumberCounter;

	// ****************************************************************************
	// Instance methods.
	// ****************************************************************************

	private TripleIndexAgent(HttpIndexingService indexingService, String indexAgentId, boolean reindex, String consumerName) {
		// Sets up the store, the two limits and the triple counter; registering the index is left
		// to the public constructor.
		super(indexingService, indexAgentId, reindex, consumerName);
		storeService = indexingService.getService(IRDFService.class);
		maxBulkTripleSize = indexingService.getMaxRdfBulkTripleSize();
		maxBulkReindexTripleSize = indexingService.getMaxRdfBulkReindexTripleSize();
		// updateIndex adds each non-empty model's size to this counter, whether or not the agent
		// is bulking.
		tripleNumberCounter = counterService.createScalarCounter("JFS Indexing", getIndexName(), "Triple number"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public TripleIndexAgent(HttpIndexingService indexingService, String name, String revisionId, boolean reindex, String consumerName) {
		this(indexingService, name, reindex, consumerName);
		String repositoryHandle = indexingService.getRepositoryQualificationBuilder().toString();
		String applicationHandle = null;
		// The internal consumer registers with a null application handle; any other consumer
		// passes a secure hash of its name.
		if (!"internal_consumer".equals(consumerName)) { //$NON-NLS-1$
			applicationHandle = indexingService.getIndexingContext().secureHash(consumerName);
		}
		// The number returned here is the index that every later store call uses.
		index = storeService.registerIndex(name, revisionId, repositoryHandle, applicationHandle);
		// The history agent is registered on the next number, so index 4 gives it 5, and it keeps
		// a reference back to this agent.
		historyAgent = new TripleHistoryAgent(indexingService, name, storeService, index + 1, reindex, this);
	}

	/**
	 * Clears the bulk state, including the triple count.
	 */
	@Override
	protected void resetIndexOperations() {
		super.resetIndexOperations();
		// Zeroed after the super reset so the next batch starts counting from nothing; leftover
		// counts would make bulkCondition fire early.
		totalBulkTripleSize = 0;
	}

	/*
	 * This method is called before the first sub-index operation method is
	 * called to initialize the bulking mode state for the store service.
	 */
	@Override
	protected void initIndexOperations() {
		super.initIndexOperations();
		totalBulkTripleSize = 0; // No inserts yet
	}

	@Override
	protected void addIndexOperation(IndexOperation indexOperation, String resourceURI) {
		// The operation is recorded by the superclass first, then its triples are counted here.
		super.addIndexOperation(indexOperation, resourceURI);
		Model progressValues = indexOperation.getModel();
		// If the operation has no model count an average number of triples
		if (progressValues != null) {
			// Jena's Model.size() is the statement count, so models of 300 and 900 triples plus
			// one model-less operation give 2200.
			totalBulkTripleSize += progressValues.size();
		} else {
			totalBulkTripleSize += AVG_TRIPLE_NUMBER_PER_RESOURCE;
		}
	}

	@Override
	protected boolean bulkCondition() {
		// Due when the superclass says so or the count reaches the current mode's limit; with a
		// limit of 5000, a count of 5000 already commits.
		return super.bulkCondition() || (inReindex ? totalBulkTripleSize >= maxBulkReindexTripleSize : totalBulkTripleSize >= maxBulkTripleSize);
	}

	protected String agentName() {
		return INDEX_AGENT_NAME;
	}

	public boolean cannotConnect() {
		// Also reports the index as unreachable when the problem flags share any bit with the
		// mask; prepareReindex clears those flags.
		return storeService.cannotConnect(getIndex()) || ((indexAgentProblemFlag & 0x79) != 0);
	}

	public void connect() {
		storeService.connect(getIndex());
	}

	public boolean isConnectableIndexes() {
		return storeService.isConnectableIndexes(getIndex());
	}

	protected void startBulk(long start) {
		// A batch begins only when none is running and the static bulk switch in
		// AbstractIndexAgent is on.
		if (!isBulkingIndexOperations() && AbstractIndexAgent.bulk) {

			// Bulking starts only for a negative value or a value above 2
			if (start < 0 || start > 2) {
				initIndexOperations();
			}
		}
	}

	/**
	 * Don't update the timestamp for the Store indexer if we're currently
	 * bulking.
	 */
	@Override
	public void setLastProcessedTimestamp(long time, String uri) {
		// While bulking, the value is only held here so the stored timestamp cannot move past
		// operations not yet sent to the store.
		if (isBulkingIndexOperations()) {
			// A drop from a held nonzero value to zero is logged as a reset.
			if (time == 0 && timestamp != 0) {
				logLastProcessedReset();
			}
			revisionURI = uri;
			timestamp = time;
		} else {
			super.setLastProcessedTimestamp(time, uri);
		}
	}

	private void updateIndexingDelayCountersForBulk() {
		// Only the first indexOperationsIndex slots are filled; later slots are not read.
		for (int i = 0; i < indexOperationsIndex; i++) {
			long dbModificationTime = indexOperations[i].getResourceUpdateTime();
			// Zero or negative update times give no delay sample.
			if (dbModificationTime > 0) {
				updateIndexingDelayCounter(dbModificationTime);
			}
		}
	}

	protected void commitBulk() {
		try {
			if (isBulkingIndexOperations()) {
				// An empty batch sends nothing, but the held timestamp can still advance.
				if (indexOperationsIndex > 0) {
					// Only need to update the delay times if it is not a
					// reindexing
					if (!inReindex) {
						updateIndexingDelayCountersForBulk();
					}
					// The whole filled slice goes to the store in one call.
					storeService.bulk(indexOperationsGraphUri, indexOperations, indexOperationsIndex, getIndex());
				}
				// Update the timestamp, but ensure we don't accidentally lower
				// it.
				if (timestamp > lastProcessedTimestamp) {
					// The superclass method is called directly because this class's override would
					// only hold the value again while bulking.
					super.setLastProcessedTimestamp(timestamp, revisionURI);
				}
			}

		} catch (Exception ex) {
			// Failures are logged, not thrown, so the caller carries on.
			indexingService.getLog().error(ex);
		} finally {
			// Runs even when the bulk call fails, so the queued operations and triple count are
			// dropped either way.
			resetIndexOperations();
		}
	}

	/**
	 * Create a resource index.
	 * 
	 * @param resource
	 * @param task
	 */
	protected void createIndex(IResource resource, Task task) {

		if (resource == null) {
			return;
		}

		// This start time is passed to the store and used for the create counter.
		long requestStartTime = System.currentTimeMillis();

		IndexingContext context = indexingService.getIndexingContext();
		Model model = computeModel(resource, 0, task, context);

		// Nothing to index
		if (model == null) {
			return;
		}

		// Nothing to store for an empty model
		if (model.isEmpty()) {
			// An empty model is closed here because it never reaches the store.
			model.close();
			return;
		}

		// The flag makes checkThreshold aware of rule resources and picks the cache flush below.
		boolean isIndexingRuleResource = resource.getContentType().startsWith(ContentTypes.CT_APP_INDEXER);
		if (!isBulkingIndexOperations()) {
			try {
				updateIndexingDelayCounter(resource);
				// The graph name is the repository JPI plus the original URI, the same name built
				// for bulked operations, so both paths write the same graph.
				storeService.insert(context.getRepositoryJPI() + ResourceUtil.computeOriginalUri(resource),
						model, getIndex(), requestStartTime);
			} catch (Exception ex) {
				// A store failure is logged with the model's display string and the create counter
				// is still updated.
				indexingService.getLog().error(NLS.bind(Messages.getServerString("TripleIndexAgent.UnableToStoreIndexToTripleStore"), modelDisplayString(model)), ex); //$NON-NLS-1$
			}
			updateIndexingCreateCounter(System.currentTimeMillis() - requestStartTime);
		} else {
			String graphUri = context.getRepositoryJPI() + ResourceUtil.computeOriginalUri(resource);
			// The resource's modified time goes into the operation so commitBulk can feed the
			// delay counter.
			IndexOperation indexOperation = IndexOperation.insert(model, requestStartTime, resource.getModified().getTime());
			addIndexOperation(indexOperation, graphUri);
			checkThreshold(isIndexingRuleResource);
		}

		/**
		 * If this was an indexing rule resource, then we have to flush the
		 * cached indexing rules.
		 */
		if (isIndexingRuleResource) {
			// An XML rule model clears the XML description cache, otherwise an RDF rule model
			// clears the RDF property cache; a model that is neither flushes nothing.
			if (IndexingRuleModel.isIndexingRuleModel(model, ResourceUtil.computeOriginalUri(resource), context)) {
				context.getIndexingRulesService().clearXmlIndexDescriptionsCache();
			} else if (RDFIndexingRuleModel.isRDFIndexingRuleModel(model)) {
				context.getIndexingRulesService().clearRdfRulePropertiesCache();
			}
		}

	}

	/**
	 * The area is the repository JPI plus the given prefix; the result is 0 in every case.
	 */
	protected int deleteAllIndexesForStorageArea(String resourcePrefix) throws TeamRepositoryException {
		IndexingContext context = indexingService.getIndexingContext();
		storeService.deleteAllInStorageArea(context.getRepositoryJPI() + resourcePrefix, getIndex());
		return 0;
	}

	/**
	 * Delete all indexes for a collection of storage areas. If the storage
	 * pointers are null we delete all indexes for this repository.
	 * 
	 * @param storagePointers
	 *            - array of storage pointers or null
	 * @param task
	 * @return always 0
	 */
	protected int deleteAllIndexes(String[] storagePointers, Task task) {

		// Cancellation is checked before any work and again before each area, so a cancel can
		// leave some areas deleted and others not.
		if (task != null && task.isCanceled()) {
			return 0;
		}
		try {
			if (storagePointers != null) {
				for (String storagePointer : storagePointers) {
					if (task != null && task.isCanceled()) {
						return 0;
					}
					deleteAllIndexesForStorageArea(storagePointer);
				}
			} else {
				// Reset the last processed state before deleting all indexes.
				synchronized (lastProcessedLock) {
					lastProcessedTimestamp = 0;
					lastProcessedTimestampURIs = new ArrayList<String>(3);
					revisionURI = null;
					timestamp = 0;
					logLastProcessedReset();
				}
				// A null area asks the store to delete everything in this index.
				storeService.deleteAllInStorageArea(null, getIndex());
			}
			// Both rule caches are cleared after either deletion path, since stored rule resources
			// may be gone.
			indexingRulesService.clearXmlIndexDescriptionsCache();
			indexingRulesService.clearRdfRulePropertiesCache();
		} catch (Exception ex) {
			// Errors are logged and 0 is still returned.
			indexingService.getLog().error(Messages.getServerString("TripleIndexAgent.UnableToDeleteAllIndexesInTripleStore"), ex); //$NON-NLS-1$
		}

		return 0;
	}

	protected void deleteIndex(IResource resource, Task task) {
		if (resource == null) {
			return;
		}
		String resourceUri = ResourceUtil.computeOriginalUri(resource);
		IndexingContext context = indexingService.getIndexingContext();

		// If the resource is a storage area prefix, then we need to clear
		// FrontSideURLCache
		String prefix = context.storageAreaPrefix(resourceUri);
		if (prefix == resourceUri) {
			indexingService.getIndexingContext().clearFrontSideURLCache(prefix);
		}

		long requestStartTime = System.currentTimeMillis();
		List<IResourceIndexer> nonTextIndexers = null;
		IndexerRegistry indexerRegistry = context.getIndexingService().getIndexerRegistry();
		String resourceContentType = resource.getContentType();
		// Non-text indexers are looked up only when both the registry and the content type are
		// present.
		if (indexerRegistry != null && resourceContentType != null) {
			nonTextIndexers = indexerRegistry.getNonTextIndexers(resourceContentType);
		}

		boolean isIndexingRuleResource = resource.getContentType().startsWith(ContentTypes.CT_APP_INDEXER);
		if (!isBulkingIndexOperations()) {
			try {
				storeService.delete(context.getRepositoryJPI() + ResourceUtil.computeOriginalUri(resource), getIndex());
			} catch (Exception ex) {
				indexingService.getLog().error(NLS.bind(Messages.getServerString("TripleIndexAgent.UnableToDeleteTripleIndex"), ResourceUtil.computeOriginalUri(resource)), ex); //$NON-NLS-1$
			}
			updateIndexingDeleteCounter(System.currentTimeMillis() - requestStartTime);
		} else {
			String graphUri = context.getRepositoryJPI() + ResourceUtil.computeOriginalUri(resource);
			// Where insert and replace pass the resource's modified time, a delete passes -1.
			IndexOperation indexOperation = IndexOperation.delete(requestStartTime, -1);
			addIndexOperation(indexOperation, graphUri);
			checkThreshold(isIndexingRuleResource);
		}
		// Post-delete hooks run only for rule resources; each failure is a warning and does not
		// stop the other indexers.
		if (isIndexingRuleResource) {
			for (IResourceIndexer indexer : nonTextIndexers) {
				try {
					indexer.postDelete(resource, context);
				} catch (Exception ex) {
					context.getLog().warn(Messages.getServerString("TripleIndexAgent.ErrorDeletingTriples"), ex); //$NON-NLS-1$
				}
			}
		}
	}

	@Override
	public void diagnose(DiagnosticResult result) {
		super.diagnose(result);
		// The superclass diagnostics are added first, then the store's for this index.
		storeService.diagnose(getIndex(), result);
	}

	protected void disconnect() {
		storeService.disconnect(getIndex());
	}

	protected IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException {
		return storeService.findLastProcessedTimestamp(getIndex());
	}

	protected String findIndexRepositoryRootId() {
		return storeService.findIndexRepositoryRootId(getIndex());
	}

	@Override
	protected void idling(long timeIdling) {
		super.idling(timeIdling);
		// Optimize once enough work has been done since the last optimization
		if (workSinceOptimized > 1000) {
			optimize(null);
		}
	}

	@Override
	public void optimize(UUID optimizeID, String... optType) {
		// The superclass gets an empty option array; the caller's options go only to the store.
		super.optimize(optimizeID, new String[0]);
		storeService.optimize(optimizeID, getIndex(), optType);
	}

	protected void persist() {
		storeService.persist(getIndexStoreInfo(), getIndex());
	}

	protected String progressName() {
		return PROGRESS_NAME;
	}

	protected String indexerType() {
		return INDEXER_TYPE;
	}

	protected String indexType() {
		return storeService.getJenaProviderType().toString();
	}

	protected void reset() throws TeamRepositoryException {
		storeService.reset(getIndex());
	}

	public int scope() {
		// Passed to context.shouldIndex when restoreConfigurations decides which resources this
		// agent indexes.
		return 2;
	}

	@Override
	public void prepareReindex() {
		super.prepareReindex();
		// After the store is prepared, the flags are cleared so cannotConnect depends on the store
		// alone.
		storeService.prepareReindex(getIndex());
		/* Clear the problem flags so that the agent can reconnect. */
		/*
		 * TODO - we might want to change cannotConnect methods to
		 * indexAgentHasProblems
		 */
		indexAgentProblemFlag = 0;
	}

	protected void forceCannotConnect(boolean block) {
		storeService.forceCannotConnect(block, getIndex());
	}

	public void prepareIndexForReconnection() {
		storeService.prepareIndexForReconnection(getIndex());
	}

	public void updateIndex(IResource resource, Task task) {

		if (resource == null) {
			return;
		}

		long startTime = System.currentTimeMillis();

		String resourceUri = ResourceUtil.computeOriginalUri(resource);
		IndexingContext context = indexingService.getIndexingContext();

		// If the resource is a storage area prefix then clear
		// FrontSideURLCache
		String prefix = context.storageAreaPrefix(resourceUri);
		if (prefix == resourceUri) {
			indexingService.getIndexingContext().clearFrontSideURLCache(prefix);
		}

		IndexerRegistry indexerRegistry = context.getIndexingService().getIndexerRegistry();
		String resourceContentType = resource.getContentType();
		List<IResourceIndexer> nonTextIndexers = null;

		if (indexerRegistry != null && resourceContentType != null) {
			nonTextIndexers = indexerRegistry.getNonTextIndexers(resourceContentType);
			// Unlike deleteIndex, every matching non-text indexer's post-delete hook runs here
			// before the new model is computed.
			for (IResourceIndexer indexer : nonTextIndexers) {
				try {
					indexer.postDelete(resource, context);
				} catch (Exception ex) {
					context.getLog().warn(Messages.getServerString("TripleIndexAgent.ErrorDeletingTriples"), ex); //$NON-NLS-1$
				}
			}
		}

		long rawContentLength = resource.getContent().getRawLength();
		// The raw length is counted even if the model turns out null or empty.
		counterService.incrementCounter(resourceSizeCounter, rawContentLength);

		long time = System.currentTimeMillis();
		Model model = computeModel(resource, 0, task, context);
		counterService.updateCounter(indexResourceCounter, System.currentTimeMillis() - time);

		// Return if computeModel returns null
		if (model == null) {
			return;
		}

		// Nothing to store for an empty model
		if (model.isEmpty()) {
			model.close();
			return;
		}

		// Only non-empty models reach this counter, in both direct and bulking mode.
		counterService.incrementCounter(tripleNumberCounter, model.size());

		boolean isIndexingRuleResource = resourceContentType.startsWith(ContentTypes.CT_APP_INDEXER);

		time = System.currentTimeMillis();
		if (!isBulkingIndexOperations()) {
			try {
				updateIndexingDelayCounter(resource);
				// Replace is used rather than insert so the resource's previous triples in this
				// graph are superseded.
				storeService.replace(context.getRepositoryJPI() + ResourceUtil.computeOriginalUri(resource),
						model, getIndex(), startTime);
			} catch (Exception ex) {
				indexingService.getLog().error(NLS.bind(Messages.getServerString("TripleIndexAgent.UnableToStoreIndexToTripleStore"), modelDisplayString(model)), ex); //$NON-NLS-1$
			}
			updateIndexingUpdateCounter(System.currentTimeMillis() - startTime);
		} else {
			String graphUri = context.getRepositoryJPI() + ResourceUtil.computeOriginalUri(resource);
			IndexOperation indexOperation = IndexOperation.replace(model, startTime, resource.getModified().getTime());
			addIndexOperation(indexOperation, graphUri);

			// A storage-area prefix forces the threshold check just as a rule resource does.
			checkThreshold(prefix == resourceUri || isIndexingRuleResource);
		}
		// Measured from the time taken just before the write or queuing step.
		counterService.updateCounter(updateIndexCounter, System.currentTimeMillis() - time);

		/**
		 * If this was an indexing rule resource, then we have to flush the
		 * cached indexing rules.
		 */
		if (isIndexingRuleResource) {
			if (IndexingRuleModel.isIndexingRuleModel(model, ResourceUtil.computeOriginalUri(resource), context)) {
				context.getIndexingRulesService().clearXmlIndexDescriptionsCache();
			} else if (RDFIndexingRuleModel.isRDFIndexingRuleModel(model)) {
				context.getIndexingRulesService().clearRdfRulePropertiesCache();
			}
		}
	}

	protected long getIndexSize() {
		// Reads the index field directly rather than through getIndex().
		return storeService.getTripleIndexSize(index);
	}

	protected void logConnected(String appId) {
		// A null application id is logged as the private index.
		if (appId == null) {
			indexingService.getLog().info(Messages.getServerString("TripleIndexAgent.ConnectedPrivateIndex")); //$NON-NLS-1$
		} else {
			indexingService.getLog().info(NLS.bind(Messages.getServerString("TripleIndexAgent.ConnectedAppIndex"), appId)); //$NON-NLS-1$
		}
	}

	public void backupIndexes(ZipOutputStream zos, String backupId) throws IOException {
		// Progress is reported through the indexing service's shared backup progress map, keyed by
		// the backup id.
		storeService.backupIndexes(zos, getIndex(), indexingService.backupIndexProgressMap, backupId);
	}

	public long getBackupIndexSize(String backupId) throws IOException {
		return storeService.getBackupIndexSize(getIndex(), backupId, getIndexStoreInfo());
	}

	public void clearBackup(String backupId) throws IOException {
		storeService.clearBackup(getIndex(), backupId);
	}

	protected int cleanUpUnusedVersion() {
		return storeService.cleanUpUnusedVersion(getIndex(), getIndexStoreInfo());
	}

	protected boolean restoreConfigurations(RestoredConfigurations restoredConfigurations, Task task) {
		// The task must be non-null here, unlike in deleteAllIndexes.
		IInternalConfigurationManagementService cmService = indexingService.getService(IInternalConfigurationManagementService.class);
		IDataQueryResult query = null;
		try {
			// Returns storage URLs referenced by configurations modified between the restore start
			// and end times.
			query = cmService.getReferencedStorageURLsByModifiedTimeSince(restoredConfigurations.restoreStarted,
					restoredConfigurations.restoreEnded);
			boolean isWindow = false;
			long start = System.currentTimeMillis();
			while (query.hasNext()) {
				// Stop when canceled, or after 5 seconds when other changes
				// are waiting
				if (task.isCanceled() || ((System.currentTimeMillis() - start) > 5000) && (getLastChangeInfo() != null)) {
					isWindow = true;
					break;
				}
				String storageArea = query.nextDataRow().getString(0);
				// Skip deleted markers
				if (LocalConfigMgmtCacheManager.DELETED_MARKER.storage.equals(storageArea)) {
					continue;
				}
				IndexingContext context = indexingService.getIndexingContext();
				String repoURI = context.getRepositoryURL();
				// Strips the repository URL so the rest can be joined to the JPI and used as the
				// resource URI.
				storageArea = storageArea.substring(repoURI.length());
				// Storage areas already present in the store are not indexed again.
				if (storeService.exists(context.getRepositoryJPI() + storageArea, getIndex())) {
					continue;
				}
				IResourceService resourceService = indexingService.getService(IResourceService.class);
				IResource resource = resourceService.getResourceByUriNoAccessCheck(storageArea);
				if (resource != null && belongsToThisAgent(resource, context)
						&& context.shouldIndex(HttpResourceUtil.getRevisionURI(resource), scope())) {
					// Resources modified after the last processed timestamp are skipped here.
					if (resource.getModified().getTime() > lastProcessedTimestamp) {
						continue;
					}
					updateIndex(resource, null);
					// Moving restoreStarted to this resource's time lets a later call resume the
					// window from there.
					restoredConfigurations.restoreStarted = resource.getModified().getTime();
				}
			}
			if (!isWindow) {
				// A complete pass clears the backlog and returns false.
				restoredConfigurations.backlog = 0;
				return false;
			}
			return true;
		} catch (Exception e) {
			// Any error is logged and reported as finished, returning false.
			indexingService.getLog().error(e);
			return false;
		} finally {
			// The query is closed on every path; a close failure is ignored.
			if (query != null) {
				try {
					query.close();
				} catch (TeamRepositoryException e) {
					// ignore
				}
			}
		}
	}

	protected int indexesCompaction() {
		// Compaction, clean-up and their diagnostics all pass straight to the store for this
		// index.
		return storeService.indexesCompaction(getIndex(), getIndexStoreInfo());
	}

	protected void stopUnusedVersionsCleanUp() {
		storeService.stopUnusedVersionsCleanUp(getIndex());
	}

	public void diagnoseUnusedVersionsCleanUp(DiagnosticResult result) {
		storeService.diagnoseUnusedVersionsCleanUp(getIndex(), result);
	}

	public void diagnoseCompaction(DiagnosticResult result) {
		storeService.diagnoseCompaction(getIndex(), result);
	}

}
