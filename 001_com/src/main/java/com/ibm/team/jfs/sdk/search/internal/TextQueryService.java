/*
 * Runs full-text searches against a search index and hands typed results to a caller's collector.
 * execute times performSearch, which picks the live index agent (or its history agent for history
 * queries), waits in checkIndexTime until the index has caught up to the query's index time, and
 * builds the mandatory filter terms in buildQuery from the query and the caller's context
 * membership. It then runs the search, and the hits flow through acceptResults, which may filter
 * them against configuration scope, either one hit at a time or in batches. acceptResult turns
 * each storage URI into a TextResult kind and passes it to the collector, and delivery stops as
 * soon as the collector returns false. activate must run before execute, because it sets the
 * counter fields that execute uses.
 */
package com.ibm.team.jfs.sdk.search.internal;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.lucene.AbstractLuceneQueryResults;
import com.ibm.team.jfs.indexing.service.internal.lucene.LuceneHit;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.text.AbstractTextIndexer;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IndexingInProgressException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.search.ITextCollector;
import com.ibm.team.jfs.sdk.search.ITextQuery;
import com.ibm.team.jfs.sdk.search.ITextQueryService;
import com.ibm.team.jfs.sdk.search.ITextResult;
import com.ibm.team.jfs.sdk.search.internal.nls.Messages;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutorBulkElement;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TextQueryService extends AbstractService implements ITextQueryService {
	/**
	 * Read through getBooleanConfigProperty in performSearch; when true, the original query string
	 * is logged at debug level and logQuery is passed on to the search.
	 */
	private static final String PROP_QPLOGGING = "lucene.parser.logging.enabled"; //$NON-NLS-1$

	/**
	 * The property that controls the bulk retrieval size.  This is the number of storageURL instances
	 * that are batched together to make requests against the versionable cache.
	 */
	private static final String BULK_SIZE = "com.ibm.team.jfs.lucene.search.bulk.size"; //$NON-NLS-1$

	/**
	 * A system property that can be used to disable bulk retrieval.  When enabled, each storageURL found
	 * in the search index is individually retrieved from the versionable cache.
	 */
	private static final String DISABLE_BULK = "com.ibm.team.jfs.lucene.search.disable.bulk"; //$NON-NLS-1$
	
	/*
	 * The bulk amount used by this server when interacting with the versionable cache.
	 */
	private static final int DEFAULT_BULK_SIZE = 10000;

	/**
	 * Both fields stay null until activate runs; execute reports each call's elapsed milliseconds
	 * to executeCounter through counterService.
	 */
	private ICounterService counterService;
	private IRangeCounter executeCounter;

	/**
	 * Returns the last path segment with any query string cut off, e.g. "storage/docs/a.txt?x=1"
	 * gives "a.txt"; with no slash, lastIndexOf is -1 and the text up to any "?" is returned.
	 */
	private static String getName(String uri) {
		int index = uri.lastIndexOf("/"); //$NON-NLS-1$
		int qmark = uri.indexOf("?", index); //$NON-NLS-1$
		if (qmark > -1)
			return uri.substring(index + 1, qmark);
		return uri.substring(index + 1);
	}

	/**
	 * Returns null when the URI names a storage area itself, otherwise the segment before the last
	 * one: "storage/docs" has prefix "storage/" and gives null, while "storage/docs/a.txt" gives
	 * saUri "storage/docs" and so "docs". Callers pass only "storage/" URIs, so a slash is always
	 * present.
	 */
	private static String getStorageAreaName(String uri) {
		int index = uri.lastIndexOf("/"); //$NON-NLS-1$

		// if it is a storage area
		if((index + 1) <= uri.length() && uri.substring(0, index + 1).endsWith("storage/")) //$NON-NLS-1$
			return null;

		String saUri = uri.substring(0, index);
		index = saUri.lastIndexOf("/"); //$NON-NLS-1$
		return saUri.substring(index + 1);
	}

	@Override
	protected void activate() {
		super.activate();
		counterService = (ICounterService) getService(ICounterService.class);
		// Registers the range counter once per activation; execute updates it after each completed
		// search.
		this.executeCounter = counterService.createRangeCounter("JFS Java APIs", "ITextQueryService.execute()", 
				"Elapsed time (in ms)");
	}
	
	/**
	 * {@inheritDoc}
	 */	
	 public boolean acceptResult (ITextCollector collector, String storageURI, String idString, float score, String configurationError, String syntaxError) {
		// Chooses the result kind from the URI prefix: "storage/docs" becomes STORAGE_AREA "docs",
		// "storage/docs/a.txt" becomes RESOURCE "a.txt" in area "docs", and "baselines/b1" becomes
		// BASELINE "b1". Any other prefix is skipped, and true is returned so iteration continues.
		TextResult r;
		// Ignore any query result that doesn't qualify
		if (storageURI.startsWith("storage/")) { //$NON-NLS-1$
			String saName = getStorageAreaName(storageURI);
			if (saName == null)
				r = new TextResult(ITextResult.Kind.STORAGE_AREA, null, getName(storageURI), idString, score);
			else
				r = new TextResult(ITextResult.Kind.RESOURCE, saName, getName(storageURI), idString, score);
		} else if (storageURI.startsWith("baselines/")) { //$NON-NLS-1$
			r = new TextResult(ITextResult.Kind.BASELINE, null, getName(storageURI), idString, score);
		} else
			// Don't blow up
			return true;
		// Error text is attached only when the hit carries it, so the collector can still see a
		// result whose configuration or query syntax was reported as faulty.
		if (configurationError != null)
			r.setConfigError(configurationError);
		if (syntaxError != null) 
			r.setSyntaxError(syntaxError);

		// The collector's answer is passed back; false makes both loops in acceptResults stop
		// reading hits.
		return collector.acceptResult(r);
	}

	/**
	 * Deliver results to the supplied collector.
	 * 
	 * @param collector
	 *            target for the search results.
	 */
	public void acceptResults(Iterator<LuceneHit> termDocIterator,
			ITextCollector collector) {
		// Passing null configuration ids turns off scope filtering in both the per-hit and the
		// bulk path.
		acceptResults(termDocIterator, collector, null);
	}
	
	/**
	 * Since we have to construct a list of items to query against the scope, we simply wrap
	 * the {@link LuceneHit} objects.
	 *
	 */
	private class LuceneHitWrapper implements IQueryFilterExecutorBulkElement {

		/**
		 * The wrapped hit is read back after the bulk scope check, so the executor's result list
		 * is cast back to this wrapper type.
		 */
		LuceneHit hit;

		LuceneHitWrapper(LuceneHit hit) {
			this.hit = hit;
		}
		public LuceneHit getHit() {
			return hit;
		}
		
		/**
		 * Prefixes the public repository URL, the same absolute form the per-hit path passes to
		 * checkQueryScopeFor.
		 */
		public String getStorageURI() {
			return getPublicRepositoryURL() + hit.getResourceUri();
		}

		public String getComponentURI() {
			return hit.getComponentUri();
		}
	}
	
	public void acceptResults(Iterator<LuceneHit> termDocIterator, ITextCollector collector, List<String> configurationIds) {
		int bulkSize;
		IInternalConfigurationManagementService configurationService;
		configurationService = (IInternalConfigurationManagementService)getService(IInternalConfigurationManagementService.class);
		IQueryFilterExecutor qfExecutor = null;
		try {
			// If the executor cannot be obtained, the error is logged and qfExecutor stays null,
			// so every hit is then delivered without a scope check.
			qfExecutor = configurationService.getQueryFilterExecutor(configurationIds);
		} catch (TeamRepositoryException e1) {
			getLog().error(e1);
		}
		// Boolean.getBoolean reads a JVM system property; only the exact value "true" selects the
		// per-hit path.
		if (Boolean.getBoolean(DISABLE_BULK)) {
			while (termDocIterator.hasNext()) {
				LuceneHit hit = (LuceneHit)termDocIterator.next();
				// A null hit ends delivery, even if the iterator reports more.
				if (hit == null)
					break;
				String storageURI = hit.getResourceUri();
				String idString = hit.getFrontSideUri();
				String componentURI = hit.getComponentUri();
				// Scope is checked only when configuration ids were given and an executor exists.
				if ((configurationIds != null)	&& (qfExecutor != null)){
					try {
						/*if this element of the result set is not within the scope of the collection of configurations, we skip it*/
						if (!qfExecutor.checkQueryScopeFor(getPublicRepositoryURL()	+ storageURI, componentURI))
							continue;
					} catch (TeamRepositoryException e1) {
						// In this path a failed scope check drops just that hit and moves on.
						getLog().error(e1);
						continue;
					}
				}
				float score = hit.getScore();
				String configurationError = hit.getConfigError();
				String syntaxError = hit.getSyntaxError();
				boolean next = acceptResult(collector, storageURI, idString, score, configurationError, syntaxError);
				if (!next)
					break;
			}
			return;
		}		
		// Integer.getInteger falls back to 10000 when the property is absent or not an integer.
		bulkSize = Integer.getInteger(BULK_SIZE, DEFAULT_BULK_SIZE);
		
		/*we check the scope of the search results in bulk*/
		List<IQueryFilterExecutorBulkElement> storageUrls = new ArrayList<IQueryFilterExecutorBulkElement>();
		// read all the results
		bulk:
		while (termDocIterator.hasNext()) {
			// Fills the batch until it holds bulkSize wrappers, the hits run out, or a null hit
			// appears.
			while (storageUrls.size() < bulkSize) {
				LuceneHit hit = null;
				if (termDocIterator.hasNext()) {
					hit = (LuceneHit) termDocIterator.next();
				}
				if (hit != null) {
					storageUrls.add(new LuceneHitWrapper(hit));
				} else {
					break;
				}
			}
			// only process a batch when it is full or there are no more hits
			if (!(storageUrls.size() == bulkSize) && termDocIterator.hasNext()) {
				continue;
			}
			Iterator<IQueryFilterExecutorBulkElement> scopeIterator = storageUrls.iterator();
			if ((configurationIds != null) && (qfExecutor != null)){
				try {
					// The executor returns only the in-scope elements; if it throws, scopeIterator
					// still covers the whole batch, so that batch is delivered unfiltered.
					List<IQueryFilterExecutorBulkElement> results = qfExecutor.checkQueryScopeFor(storageUrls);
					scopeIterator = results.iterator();
				} catch (TeamRepositoryException e1) {
					getLog().error(e1);
				}
			}
			while (scopeIterator.hasNext()) {
				LuceneHitWrapper topLevelHit = (LuceneHitWrapper)scopeIterator.next();
				LuceneHit hit = topLevelHit.getHit();
				String storageURI = hit.getResourceUri();
				String idString = hit.getFrontSideUri();
				float score = hit.getScore();
				String configurationError = hit.getConfigError();
				String syntaxError = hit.getSyntaxError();
				boolean next = acceptResult(collector, storageURI, idString, score, configurationError, syntaxError);
				if (!next) {
					// The labeled break leaves both loops, so no further hits are read once the
					// collector declines.
					break bulk;
				}
			}
			// Emptied so that the next batch starts from zero.
			storageUrls.clear();
		}
	}
	
	/**
	 * Reports whether the caller holds the "JazzAdmins" permission, turning a
	 * PermissionDeniedException into false.
	 */
	private boolean adminPermissionGranted() {
		IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
		try {
			permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
			return true;
		} catch (PermissionDeniedException e) {
			return false;
		}
	}

	/**
	 * Collect the mandatory search terms for the query (contexts, content types,
	 * storage areas, front side URLs and baselines) into the given map.
	 * 
	 * @param query
	 * @param searchTerms
	 * @throws ForbiddenException
	 */
	private void buildQuery(ITextQuery query, HashMap<String, String[]> searchTerms) throws ForbiddenException {
		// (queryString AND (_context:contextId1 OR _context:... ) AND (format:format1 OR ...) AND (storageArea:saURL1 OR ...))
		
		/*avoid allowing users to perform queries using scope fields*/
		String t = query.getQueryString();
		// Query strings that mention the "_scope:" field are rejected with an
		// IllegalArgumentException before any term is built.
		if (t.indexOf("_scope:") >= 0) { //$NON-NLS-1$
			getLog().error(Messages.getServerString("TextQueryService.SearchTermsIncludedSystemScopeField")); //$NON-NLS-1$
			throw new IllegalArgumentException();
		}
		
		List<String> contentTypes = query.getContentTypes();
		if ((contentTypes != null) && (contentTypes.size() > 0)) {
			int length = contentTypes.size();
			String cTypes[] = new String[length];
			for (int i=0; i < length; i++) 
				// Strip out slash, minus, period and plus for search
				cTypes[i] = contentTypes.get(i).toLowerCase().replaceAll("[/\\-\\.\\+]",""); //$NON-NLS-1$ //$NON-NLS-2$
			searchTerms.put("format",cTypes);
		}

		List<String> storageAreas = query.getStorageAreaRestrictions();
		if ((storageAreas != null) && (storageAreas.size() > 0)) {
			int length = storageAreas.size();
			String sAreas[] = new String[length];
			for (int i=0; i < length; i++) 
				sAreas[i] = computeStorageAreaUri(storageAreas.get(i));
			searchTerms.put("storageArea",sAreas);
		}
		List<String> fsUrls = query.getFrontSideURLRestrictions();
		if ((fsUrls != null) && (fsUrls.size() > 0)) {
			// Front side URLs are used unchanged as values of the "isPartOf" term.
			searchTerms.put("isPartOf",fsUrls.toArray(new String[0]));
		}
		/*search in baselines*/
		List<String> baselines = query.getBaselines();
		String[] fBaselines = null;
		if (baselines != null) {
			String repoUrl = getPublicRepositoryURL();
			int length = baselines.size();
			fBaselines = new String[length];
			for (int i=0; i < length; i++) {
				String ba = baselines.get(i);
				// A value containing a slash is taken as a full URL; a bare id such as "b1"
				// becomes the public repository URL plus "baselines/b1".
				if (ba.indexOf("/") != -1)
					fBaselines[i] = ba;
				else 
					fBaselines[i] = repoUrl + "baselines/" + baselines.get(i);
			}
		}
		// An empty baseline list gives a zero-length array, so no "inBaseline" term is added.
		if ((fBaselines != null) && (fBaselines.length>0)) {
			searchTerms.put("inBaseline",fBaselines);
		}
		String[] contexts = null;
		String[] fContexts = null;
		List<String> queryForContexts = query.getOwningContexts();

		if (queryForContexts != null) {
			contexts = queryForContexts.toArray(new String[queryForContexts.size()]);
		}
		// First grab the contexts to be queried
		if ((contexts != null) && (contexts.length > 0)) {
			IContextManagerService service = (IContextManagerService) getService(IContextManagerService.class);
			fContexts = new String[contexts.length];
			int fIndex = 0;
			String repoURL = getPublicRepositoryURL();
			String jtsURI = ((IServerDescriptionService) getService(IServerDescriptionService.class)).getJazzTeamServerURI();
			for (String context : contexts) {
				// Trim off the repository URI to match values in the context
				// service
				String localContext = context;
				// Strips the repository URL or, failing that, the JTS URI, so getContextId sees a
				// local path such as "/users/x"; other values are used as given.
				if (Http.isCompleteRepoURL(repoURL, context)) {
					localContext = Http.getLocalURI(repoURL, context);
				} else if (Http.isCompleteRepoURL(jtsURI, context)) {
					// Otherwise trim off the JTS URI
					localContext = Http.getLocalURI(jtsURI, context);
				}
				UUID id;
				try {
					id = getContextId(localContext);
					// A context that does not resolve aborts the whole query instead of being
					// skipped.
					if (id == null) {
						throw new IllegalArgumentException(NLS.bind(
								Messages.getClientString("TextQueryService.contextNotMatched"), //$NON-NLS-1$
										localContext));
					}
					// The id is stored in lowercased uuidSafe form. fIndex advances only after the
					// permission check, and any failure throws, so a completed loop fills the
					// array.
					fContexts[fIndex] = AbstractTextIndexer.uuidSafe(id.getUuidValue()).toLowerCase();
					// check that the user is in the context in the query
					if (!service.isUserInContext(id) && !adminPermissionGranted())
						throw new ForbiddenException(Messages.getClientString("TextQueryService.UserNotAuthorizedToPerformQuery")); //$NON-NLS-1$
					fIndex++;
				} catch (TeamRepositoryException e) {
					getLog().error("", e); //$NON-NLS-1$
					throw new InternalServerErrorException(e.getMessage(), e);
				}
			}
		} else {
			// With no contexts requested, admins add no context term and so are not limited by
			// context, while other users are limited to their own contexts plus the publicly
			// visible ones.
			if (!adminPermissionGranted()) {
				try {
					// get the user's context and make sure that they are included
					// in the results.
					IContextManagerService service = (IContextManagerService) getService(IContextManagerService.class);
					UUID[] uuids = service.getAllUserContexts();
					UUID[] pubUUIDs = service.getPubliclyVisibleContexts();
					// Sized for both arrays together; a context present in both lists appears
					// twice.
					fContexts = new String[uuids.length + pubUUIDs.length];
					int i = 0;
					for (UUID uuid : uuids) {
						fContexts[i++] = AbstractTextIndexer.uuidSafe(uuid.getUuidValue()).toLowerCase();
					}
					for (UUID uuid : pubUUIDs) {
						fContexts[i++] = AbstractTextIndexer.uuidSafe(uuid.getUuidValue()).toLowerCase();
					}
				} catch (TeamRepositoryException e) {
					getLog().error("", e); //$NON-NLS-1$
					throw new InternalServerErrorException(e.getMessage(), e);
				}
			}
		}
		// The context term is left out only when fContexts is null, which happens when an admin
		// requested no contexts.
		if (fContexts != null) {
			searchTerms.put(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID,fContexts);
		}
	}
	
	/**
	 * Does nothing when no index time is set. The CURRENT_TIME sentinel is detected by identity
	 * and replaced with the server's current time. The method returns normally only when all
	 * change events up to that time are processed and none of the query's configurations are being
	 * reindexed; otherwise it throws IndexingInProgressException.
	 */
	private void checkIndexTime(ITextQuery query, AbstractIndexAgent indexAgent) throws IndexingInProgressException, TeamRepositoryException {
		// Nothing to check if no index time was specified
		Date indexTime = query.getIndexTime();
		if (indexTime != null) {
			if (indexTime == ITextQuery.CURRENT_TIME) {
				indexTime = new Date(((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis());
			}

			// check if indexing is up to date and any specified configurations
			// are up-to-date: if not, retry
			long retry = query.getRetryFrequency();
			// A retry frequency of -1 skips polling. Otherwise the state is rechecked every retry
			// milliseconds until the elapsed time exceeds retryTimeout; with 500 and 2000, that is
			// about five checks before giving up.
			if (retry != -1) {
				long retryTimeout = query.getRetryTimeout();
				long start = System.currentTimeMillis();
				long duration = 0;
				do {
					if (indexAgent.hasProcessedAllChangeEventsUpUntil(indexTime.getTime()) && !indexAgent.isReindexingConfigurations(query.getVVCConfigurations()))
						return;
					try {
						// An interrupt is ignored, so polling continues until the timeout.
						Thread.sleep(retry);
					} catch (InterruptedException e1) {
					}
					duration = System.currentTimeMillis() - start;
				} while (duration <= retryTimeout);
			}

			// The final checks run after polling times out or when polling is off; unprocessed
			// change events are reported before reindexing configurations.
			if (!indexAgent.hasProcessedAllChangeEventsUpUntil(indexTime.getTime()))
				throw new IndexingInProgressException(Messages.getClientString("TextQueryService.GreaterDateValueForIfModifiedSince")); //$NON-NLS-1$

			if (indexAgent.isReindexingConfigurations(query.getVVCConfigurations()))
				throw new IndexingInProgressException(Messages.getClientString("TextQueryService.ConfigurationsBeingReindexed")); //$NON-NLS-1$
		}
	}

	private String computeStorageAreaUri(String storageArea) {
		// Same "storage/" prefix that acceptResult recognises, e.g. "docs" becomes "storage/docs".
		return new StringBuilder("storage/").append(storageArea).toString(); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	public void execute(ITextQuery query, ITextCollector collector)
			throws JfsException {
		// Both arguments are checked before any timing or service lookup.
		if (query == null) 
			throw new IllegalArgumentException("Query must not be null"); //$NON-NLS-1$
		if (collector == null)
			throw new IllegalArgumentException("Collector must not be null"); //$NON-NLS-1$
		
		long start = System.currentTimeMillis();
		performSearch(query, collector);
		// The counter is updated only when performSearch returns normally; an exception skips the
		// update.
		counterService.updateCounter(this.executeCounter, System.currentTimeMillis() - start);
	}

	/**
	 * Convert the requested context (owner) URL into an UUID.
	 * 
	 * @param contextURI
	 * @return the context id, or <code>null</code> if none was found
	 * @throws TeamRepositoryException
	 */
	protected UUID getContextId(String contextURI)
			throws TeamRepositoryException {
		UUID contextID;
		IInternalContextManagerService service = (IInternalContextManagerService) 
			getService(IInternalContextManagerService.class);
		// Try the context handle case first
		contextID = service.getContextIDFor(contextURI);
		// Falls back to user contexts when the context service has no id for the URI.
		if (contextID == null) {			
			// See if it's a user context
			if (contextURI.startsWith("/users/")) { //$NON-NLS-1$
				IContributorService contribService = (IContributorService) getService(IContributorService.class);
				// The user id in the URI is URL-encoded.
				String userId = UriUtil.decode(contextURI.substring("users/".length() + 1)); //$NON-NLS-1$
				IContributorHandle contrib = (IContributorHandle) contribService.fetchContributorByUserId(userId);
				// An unknown user leaves contextID null, which buildQuery reports as an unmatched
				// context.
				if (contrib != null)
					contextID = contrib.getItemId();
			}
		}

		return contextID;
	}

	/**
	 * Fetches the complete contributor item; performSearch needs it to read the caller's user id.
	 */
	protected IContributor getContributorFor(
			IContributorHandle contributorHandle) throws TeamRepositoryException {
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		return (IContributor) service.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
	}

	private IHttpIndexingService getIndexingService() {
		return (IHttpIndexingService) getService(IHttpIndexingService.class);
	}
	
	/**
	 * The history flag makes performSearch query the live agent's history agent instead of the
	 * live agent.
	 */
	public ITextQuery newHistoryQuery(String queryStr)
	{	return new TextQuery(queryStr, true, this);
	}

	public ITextQuery newQuery(String queryStr)
	{	return new TextQuery(queryStr, false, this);
	}

	public void performSearch(ITextQuery query, ITextCollector collector)	throws ServiceUnavailableException, ForbiddenException, IndexingInProgressException {

		try {
		    AbstractIndexAgent indexAgent = null;
		    
			// The public URL has to be set
			ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService)getService(IServerDescriptionService.class));
			
			IHttpIndexingService indexingService = getIndexingService();
			indexAgent = (AbstractIndexAgent) indexingService.getLiveIndexAgent(1, "internal_consumer"); //$NON-NLS-1$
			((LiveIndexAgent)indexAgent).startIndexingIfNeeded();
			
			long queryStart = 0;
			try {
				queryStart = ((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis();
			} catch (TeamRepositoryException e) {
				queryStart = System.currentTimeMillis();
			}

			AbstractLuceneQueryResults hits = null;
			boolean found = false;

			if (query.isHistoryQuery()) {
				// From here on, the history agent serves both the index-time check and the search.
				indexAgent = (AbstractIndexAgent) ((LiveIndexAgent)indexAgent).getHistoryAgent();
			}

			// The index-time wait and the term building both happen before the search; a
			// ForbiddenException or IllegalArgumentException from buildQuery aborts it.
			checkIndexTime(query, indexAgent);
			HashMap<String, String[]> searchTerms = new HashMap<String, String[]>();
			buildQuery(query, searchTerms);
			
			Boolean logQueryBoolean = getBooleanConfigProperty(PROP_QPLOGGING);
			boolean logQuery = logQueryBoolean != null && logQueryBoolean.booleanValue();
			if (logQuery) {
				getLog().debug(String.format(">> --- Lucene Debug ---")); //$NON-NLS-1$
				getLog().debug(String.format(">> Original  query <%s>", query.getQueryString())); //$NON-NLS-1$
			}

			IContributorHandle auth = getAuthenticatedContributor();
			IContributor contrib = getContributorFor(auth);
			// A caller whose contributor item cannot be fetched is refused before the search runs.
			if (contrib == null) { 
				throw new ForbiddenException(Messages.getClientString("TextQueryService.UserNotAuthorizedToPerformQuery1")); //$NON-NLS-1$
			}			

			String userId = contrib.getUserId();

			ILuceneService searchService = (ILuceneService) getService(ILuceneService.class);

			// -1 signals that no index time was requested.
			long ifModifiedSince = (query.getIndexTime() == null ? -1 : query.getIndexTime().getTime());
			// Incomplete results are allowed when the query permits it or while the resource
			// service reports a migration.
			boolean allowIncomplete = query.isAllowedInMigration() || ((IResourceServiceInternal) getService(IResourceServiceInternal.class)).isMigrating();
			hits = (AbstractLuceneQueryResults) searchService.search(query.getQueryString(), searchTerms, logQuery, indexingService,indexAgent, userId, ifModifiedSince, allowIncomplete);
			
			// With no results object, the collector is never called.
			if(hits == null)
			{
				return;
			}
			getLog().debug(NLS.bind("Lucene search returned {0} hits.", //$NON-NLS-1$
					new Integer(hits.length()))); 
	
			try {
				int start = 0; 
				Iterator<LuceneHit> it = hits.iterator(start);
				
				acceptResults(it, collector, query.getVVCConfigurations());
			} finally {
				// found is never set, so the results are closed on every exit, including when
				// acceptResults throws.
				if( !found )
					hits.close();
			}

		} catch (TeamRepositoryException e) {
			// Repository failures are logged and rethrown as InternalServerErrorException with the
			// original cause.
			getLog().error("", e); //$NON-NLS-1$
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}
}
