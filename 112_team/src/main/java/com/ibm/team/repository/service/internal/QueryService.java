/*
 * Runs item, data and text queries inside transactions from the internal transaction service and
 * returns the first page of each result. Results longer than that page are kept in an LRU cache
 * under a freshly generated UUID token, so fetchPage can serve later pages. Public entry points
 * convert and validate parameters, clamp the page size to 512, then call doExecuteItemQuery,
 * doExecuteDataQuery or doTextSearch. Those methods run the query, optionally swap result rows for
 * pooled equal rows, cache the wrapped result and record statistics in one of three Counters sets.
 * activate must run before any query, because it builds the cache, counters and text engine
 * registry that the query paths use; deactivate clears them.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.DataQueryPage;
import com.ibm.team.repository.common.model.ItemQueryPage;
import com.ibm.team.repository.common.model.QueryPage;
import com.ibm.team.repository.common.model.Scored;
import com.ibm.team.repository.common.model.TextQueryPage;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ITextQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.dataaccess.ResultPool;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.repository.service.internal.textsearch.IInternalTextQueryEngineProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Provides methods for executing queries.
 *
 */

public class QueryService extends AbstractQueryService implements IQueryService {

	/**
	 * Messages for the IllegalArgumentException thrown when a required argument to a query entry
	 * point is null; the parameters check tests the output of convertParms, not the caller's raw
	 * array.
	 */
	private static final String QUERY_IS_NULL_ERROR = "Query parameter cannot be null.";

	private static final String PARAMETERS_ARE_NULL_ERROR = "Query parameters cannot be null.";

	private static final String UUID_IS_NULL_ERROR = "Query UUID token cannot be null.";

	private static final String PATTERN_IS_NULL_ERROR = "Text search pattern cannot be null.";

	/**
	 * The query cache.
	 */
	private LRUCache<UUID> cache = null;

	/**
	 * Pool that lets equal result rows from different queries share one array. It is null whenever
	 * querycache.resultSharing is off, is set under the lock on this service by updateResultPool,
	 * and is read under the same lock in cacheQueryResult.
	 */
	private ResultPool resultPool = null;

	/**
	 * Group names under which counters are registered; each Counters instance creates its range
	 * counters in the processing, caching and fetching groups, tagged with one of the three
	 * query-kind names below.
	 */
	private static final String SUMMARY_GROUP = "Query Summary";

	private static final String PROCESSING_GROUP = "Query Processing";

	private static final String CACHING_GROUP = "Query Result Caching";

	private static final String FETCHING_GROUP = "Query Result Fetching";

	private static final String TEXT_NAME = "Text Queries";

	private static final String ITEM_NAME = "Item Queries";

	private static final String DATA_NAME = "Data Queries";

	private static final String RESULT_SHARING_GROUP = "Query Result Sharing";

	/**
	 * Names of the three result-sharing counters, which cacheQueryResult updates once per query
	 * while the pool is active.
	 */
	private static final String RESULT_SHARING_DUPLICATE = "Duplicate";

	private static final String RESULT_SHARING_UNIQUE = "Total Processed";

	private static final String RESULT_SHARING_TIME = "Time (in ms)";


	/**
	 * Holds the counters for one class of query. (text, items, or data)
	 */
	private static class Counters {

		/**
		 * The cached-now and not-yet-fetched counters receive negative updates from recordFetch
		 * and recordEviction as well as positive ones from recordQueryCounters, so they go up and
		 * down as results are cached, fetched and evicted; the other counters only receive new
		 * samples.
		 */
		final ICounterService svc;
		final IIntegralRangeCounter durationRange;
		final IIntegralRangeCounter numParametersRange;
		final IIntegralRangeCounter totalRowsRange;
		final IIntegralRangeCounter initialRowsRange;
		final IIntegralRangeCounter bytesCachedEverRange;
		final IIntegralRangeCounter bytesCachedNowRange;
		final IIntegralRangeCounter rowsFetchedLaterRange;
		final IIntegralRangeCounter rowsNotYetFetchedRange;
		final IIntegralRangeCounter rowsNeverFetchedRange;

		/**
		 * The queryType string tells the three instances apart: "Item Queries", for example,
		 * yields Duration, Total Rows and the other counters under that type in each group.
		 */
		Counters (ICounterService svc, String queryType) {
			this.svc = svc;
			this.durationRange = svc.createIntegralRangeCounter(PROCESSING_GROUP, queryType, "Duration");
			this.numParametersRange = svc.createIntegralRangeCounter(PROCESSING_GROUP, queryType, "Parameter Count");
			this.totalRowsRange = svc.createIntegralRangeCounter(PROCESSING_GROUP, queryType, "Total Rows");
			this.bytesCachedEverRange = svc.createIntegralRangeCounter(CACHING_GROUP, queryType, "Bytes Ever Cached");
			this.bytesCachedNowRange = svc.createIntegralRangeCounter(CACHING_GROUP, queryType, "Bytes Cached Now");
			this.initialRowsRange = svc.createIntegralRangeCounter(FETCHING_GROUP, queryType, "Rows In First Page");
			this.rowsFetchedLaterRange = svc.createIntegralRangeCounter(FETCHING_GROUP, queryType, "Rows Fetched Later");
			this.rowsNotYetFetchedRange = svc.createIntegralRangeCounter(FETCHING_GROUP, queryType, "Rows Not Yet Fetched");
			this.rowsNeverFetchedRange = svc.createIntegralRangeCounter(FETCHING_GROUP, queryType, "Rows Never Fetched");
		}

		/**
		 * Record the statistics for a newly executed query.
		 *
		 * @param durationMs
		 * @param numParameters
		 * @param totalRows
		 * @param initialRows
		 * @param bytesCached
		 */
		void recordQueryCounters(long durationMs, int numParameters, int totalRows, int initialRows, long bytesCached) {

			// Duration, parameter count, total rows, first-page rows and cached bytes are recorded
			// on every execution, including when bytesCached is zero.
			svc.updateIntegralRangeCounter(this.durationRange, durationMs);
			svc.updateIntegralRangeCounter(this.numParametersRange, numParameters);
			svc.updateIntegralRangeCounter(this.totalRowsRange, totalRows);
			svc.updateIntegralRangeCounter(this.initialRowsRange, initialRows);
			svc.updateIntegralRangeCounter(this.bytesCachedEverRange, bytesCached);
			// bytesCached is zero when cacheResult stored nothing, so results that fit in the
			// first page or ran with the cache disabled add nothing to the current-bytes and
			// not-yet-fetched counters.
			if (bytesCached > 0) {
				svc.updateIntegralRangeCounter(this.bytesCachedNowRange, bytesCached);
				if (initialRows < totalRows) {
					// Example: 1200 total rows with a first page of 512 adds 688 rows still
					// waiting to be fetched.
					int unfetched = totalRows - initialRows;
					svc.updateIntegralRangeCounter(this.rowsNotYetFetchedRange, unfetched);
				}
			}
		}

		/**
		 * Record the statisitics associated with a fetch operation
		 * @param page Page of the operation
		 * @param newUnfetchedCount
		 */
		public void recordFetch(IQueryPage page, int oldUnfetchedCount, int newUnfetchedCount) {
			// Every fetched page adds its size to rows fetched later. The not-yet-fetched counter
			// changes only when the unfetched count shrank: the old amount is taken away and the
			// new one added back.
			svc.updateIntegralRangeCounter(this.rowsFetchedLaterRange, page.getSize());
			if (oldUnfetchedCount > newUnfetchedCount) {
				// Example: old 688 and new 176 subtracts 688 and adds 176, a net drop of 512; when
				// the new count is 0, only the subtraction happens.
				svc.updateIntegralRangeCounter(this.rowsNotYetFetchedRange, -oldUnfetchedCount);
				if (newUnfetchedCount > 0) {
					svc.updateIntegralRangeCounter(this.rowsNotYetFetchedRange, newUnfetchedCount);
				}
			}
		}

		/**
		 * Remove the stats for an evicted result
		 *
		 * @param evictedResult
		*/
		public void recordEviction(CachedQueryResult evictedResult) {
			// The evicted result's whole size leaves the current-bytes counter. Any rows it still
			// had unfetched move from not-yet-fetched to never-fetched, because that token can no
			// longer be paged.
			long bytesEvicted = evictedResult.getObjectSize();
			svc.updateIntegralRangeCounter(this.bytesCachedNowRange, -bytesEvicted);
			int unfetched = evictedResult.getUnfetchedCount();
			if (unfetched > 0) {
				svc.updateIntegralRangeCounter(this.rowsNotYetFetchedRange, -unfetched);
				svc.updateIntegralRangeCounter(this.rowsNeverFetchedRange, unfetched);
			}
		}
	}

	/**
	 * One Counters set per query kind; getCounterForCachedResult picks among them by the class of
	 * the cached result.
	 */
	private Counters textCounters;
	private Counters itemCounters;
	private Counters dataCounters;
	/**
	 * Incremented by doFetchPage each time a token is not found in the cache.
	 */
	private IScalarCounter pageMissCounter;
	/**
	 * Result-sharing time, total-row and duplicate-row counters, updated only while the result
	 * pool exists.
	 */
	private IIntegralRangeCounter resultSharingTimeCounter;
	private IScalarCounter resultSharingTotalCounter;
	private IScalarCounter resultSharingDuplicateCounter;

	private ICounterService counterService;

	/**
	 * Created and started in activate and stopped in deactivate; doTextSearch reads the provider
	 * descriptors from it on each search.
	 */
	private InternalTextQueryEngineProviderRegistry textQueryEngineRegistry;

	/**
	 * This is the largest result set size that we have logged.  If we are querying for
	 * result sets with this size or larger, we write out a warning including the query.
	 *
	 * This prevents lots and lots of duplicate warnings for the same query
	 * being logged.
	 */
	private int largestResultSetLogged = 0;

	/**
	 * resultSharing switches the row pool on or off in updateResultPool. logResultSize sets the
	 * row count from which cacheQueryResult logs large results; an absent or negative value turns
	 * that logging off.
	 */
	private static final String PROPERTY_SHARE_RESULTS = "querycache.resultSharing";

	private static final String PROPERTY_LOG_RESULT_SIZE = "querycache.logResultSize";

	@Override
	protected void activate() {

		// querycache.size goes straight to the LRUCache constructor, along with the distributed
		// operation service, a cache name built from this class and a serializer for its UUID
		// keys.
		Integer queryCacheSize = getIntegerConfigProperty("querycache.size");

		final IDistributedOperationService distributedOperationService =
			getService(IDistributedOperationService.class);

		try {
			// A failure to build the cache is rethrown unchecked, so activation fails instead of
			// continuing without a cache.
			cache = new LRUCache<UUID>(queryCacheSize, distributedOperationService, getClass()+".cache", new UUIDKeySerializer()); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		}

		// Result sharing is set from configuration here and again on every configuration change.
		updateResultPool();

		counterService = super.getService(ICounterService.class);

		// Each query kind gets its own counter set, so durations and cache sizes for text, item
		// and data queries are reported separately.
		textCounters = new Counters(counterService, TEXT_NAME);
		itemCounters = new Counters(counterService, ITEM_NAME);
		dataCounters = new Counters(counterService, DATA_NAME);
		pageMissCounter = counterService.createScalarCounter(SUMMARY_GROUP, "Page", "Miss");
		resultSharingTimeCounter = counterService.createIntegralRangeCounter(RESULT_SHARING_GROUP, RESULT_SHARING_GROUP, RESULT_SHARING_TIME);
		resultSharingTotalCounter = counterService.createScalarCounter(RESULT_SHARING_GROUP, RESULT_SHARING_GROUP, RESULT_SHARING_UNIQUE);
		resultSharingDuplicateCounter = counterService.createScalarCounter(RESULT_SHARING_GROUP, RESULT_SHARING_GROUP, RESULT_SHARING_DUPLICATE);

		// The registry is started before any text search can ask it for providers.
		textQueryEngineRegistry = new InternalTextQueryEngineProviderRegistry();
		textQueryEngineRegistry.start();
	}

	@Override
	protected void configurationChanged() {
		// Re-reading the sharing flag lets result sharing change at runtime: turning it off drops
		// the pool, and turning it back on starts an empty one.
		super.configurationChanged();
		updateResultPool();
	}

	private void updateResultPool() {
		// An existing pool is kept while sharing stays on, so pooled rows survive unrelated
		// configuration changes.
		synchronized (this) {
			if (! getBooleanConfigProperty(PROPERTY_SHARE_RESULTS)) {
				resultPool = null;
			} else if (resultPool == null) {
				resultPool = new ResultPool();
			}
		}
	}

	@Override
	protected void deactivate() {
		// Counters, cache, registry and pool are released here; the registry is stopped before its
		// reference is dropped.
		textCounters = null;
		itemCounters = null;
		dataCounters = null;
		pageMissCounter = null;
		cache = null;
		textQueryEngineRegistry.stop();
		textQueryEngineRegistry = null;
		counterService = null;
		resultPool = null;
	}

	/**
	 * Shared item-query path: it converts the parameters, logs the query and validates the AST,
	 * then runs doExecuteItemQuery in a transaction. queryItems may pass null contexts and a null
	 * override, queryItemsInContext passes a context array, and queryItemsPermissionsUnAware
	 * passes FALSE for the override.
	 */
	private IItemQueryPage executeItemQuery(final IItemQuery query, Object[] parms, final int pageSize, final UUID[] contextIds, final Boolean overrideReadAccessControl) throws TeamRepositoryException {

		final Object[] parameters = convertParms(parms);

		// Any IItemQuery that is not an AstQuery fails this cast with ClassCastException.
		AstQuery astQuery = (AstQuery) query;
		logQuery((AstQuery) query, parms);


		if (query == null)
			throw new IllegalArgumentException(QUERY_IS_NULL_ERROR);
		if (parameters == null)
			throw new IllegalArgumentException(PARAMETERS_ARE_NULL_ERROR);
		final AstQuery qAst = astQuery;
		// Both validations, from the parent class, run before the transaction starts, so if either
		// throws, no transaction is opened.
		computeAndValidateInputArgs(qAst);
	        validateQueryElementsOfSameRoot(qAst);

		return getInternalTransactionService().runInTransaction(true,
				new IRepositoryRunnable<IItemQueryPage>() {
					@Override
					public IItemQueryPage run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						// The page size is clamped inside the runnable: a request for 1000 rows
						// becomes a first page of at most 512, while smaller sizes pass through
						// unchanged.
						int checkedPageSize = pageSize;
						if (pageSize > 512)
							checkedPageSize = 512;
						IItemQueryPage result = doExecuteItemQuery(query, parameters, checkedPageSize, contextIds, overrideReadAccessControl, txMediator);
						return result;
					}
				});
	}

	@Override
	public IQueryPage fetchPage(UUID token, int startIndex, int pageSize) throws TeamRepositoryException {
		// A null token is rejected before the cache lookup in doFetchPage.
		if (token == null)
			throw new IllegalArgumentException(UUID_IS_NULL_ERROR);
		return doFetchPage(token, startIndex, pageSize);
	}


	@Override
	public ITextQueryPage executeTextQuery(final String pattern, final int pageSize) throws TeamRepositoryException {
		// Text queries take only a pattern and page size; the search and the 512 cap run inside
		// the transaction, as for item queries.
		if (pattern == null)
			throw new IllegalArgumentException(PATTERN_IS_NULL_ERROR);
		return getInternalTransactionService().runInTransaction(true,
				new IRepositoryRunnable<ITextQueryPage>() {
					@Override
					public ITextQueryPage run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						int checkedPageSize = pageSize;
						if (pageSize > 512)
							checkedPageSize = 512;
						ITextQueryPage result = doTextSearch(pattern, checkedPageSize, txMediator);
						return result;
					}
				});
	}

	private ITextQueryPage doTextSearch(final String pattern, final int pageSize, IRepositoryDataMediator txMediator) throws TeamRepositoryException {

		// With no registered text engines, the result is an empty page under a new token, and
		// nothing is cached or counted.
		List<IInternalTextQueryEngineProviderDescriptor> internalTextQueryEngineProviderDescriptors =
			textQueryEngineRegistry.getInternalTextQueryEngineProviderDescriptors();

		boolean empty = internalTextQueryEngineProviderDescriptors.isEmpty();
		if(empty) {
			return new CachedTextQueryResult(new Scored[0]).getPage(0, 0, UUID.generate());
		}


		List<?> content = null;

		try {
			// The pattern is encoded as UTF-8 and parsed as an XMI document; its root objects are
			// the candidate queries offered to the engines.
			String encoding = HttpUtil.CharsetEncoding.UTF8.toString();
			ByteArrayInputStream in = null;
			in = new ByteArrayInputStream(pattern.getBytes(encoding));

			// The pattern comes from the client; don't resolve external entities or DTDs
			Map<String, Boolean> parserFeatures = new HashMap<String, Boolean>();
			parserFeatures.put("http://xml.org/sax/features/external-general-entities", Boolean.FALSE); //$NON-NLS-1$
			parserFeatures.put("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE); //$NON-NLS-1$
			parserFeatures.put("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE); //$NON-NLS-1$
			Map<Object, Object> loadOptions = new HashMap<Object, Object>();
			loadOptions.put(XMIResource.OPTION_PARSER_FEATURES, parserFeatures);

			XMIResource resource = new XMIResourceImpl();
			resource.setEncoding(encoding);
			resource.load(in, loadOptions);
			content = resource.getContents();
		} catch (UnsupportedEncodingException x) {
			throw new TeamRepositoryException(x);
		} catch (IOException x) {
			throw new TeamRepositoryException(x);
		}


		// Each parsed root object is offered to each provider in registry order. The first
		// provider whose canExecuteQuery accepts an object runs it and its page is returned, so
		// later objects and providers are never consulted.
		if(content != null) {
			Iterator<?> e = content.iterator();
			while(e.hasNext()) {
				Object query = e.next();
				for(IInternalTextQueryEngineProviderDescriptor internalTextQueryEngineProviderDescriptor:internalTextQueryEngineProviderDescriptors) {
					IExtensionServiceElementDescriptor<IInternalTextQueryEngineProvider> extensionServiceElementDescriptor =
							internalTextQueryEngineProviderDescriptor.getExtensionServiceElementDescriptor();
					IInternalTextQueryEngineProvider provider = null;
					try {
						// A provider whose implementation cannot be loaded is logged and skipped,
						// and the loop moves on to the next descriptor.
						provider = extensionServiceElementDescriptor.getImplementation();
					} catch (TeamServiceRegistryException exception) {
						String message = exception.getMessage();
						getLog().error(message, exception);
					}
					if(provider != null) {
						if(provider.canExecuteQuery(query)) {
							// The timed span covers execution, caching and building the first
							// page, matching the item and data paths.
							long startTime = now();
							Scored[] handles = provider.executeScoredQuery(query);
							UUID token = UUID.generate();
							CachedTextQueryResult cacheable = new CachedTextQueryResult(handles);
							long bytesCached = cacheResult(token, cacheable, pageSize);
							TextQueryPage firstPage =  cacheable.getPage(0, pageSize, token);
							long endTime = now();
							long durationMs = endTime - startTime;
							// The parameter count is recorded as 0, because a text search has no
							// query parameters.
							this.textCounters.recordQueryCounters(durationMs, 0, cacheable.getFullResultLength(), firstPage.getSize(), bytesCached);
							return firstPage;
						}
					}
				}
			}
		}
		// Reached when the pattern parsed to no objects or when no loaded provider accepted any of
		// them.
		throw new TeamRepositoryException("No matching query engine found."); //$NON-NLS-1$
	}


	/**
	 * Data-query counterpart of doExecuteItemQuery: it wraps rows in CachedDataQueryResult and
	 * records to the data counters.
	 */
	private IDataQueryPage doExecuteDataQuery(IDataQuery query, Object[] parameters, int pageSize, UUID[] contextIds, Boolean overrideReadAccessControl,IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {

		long startTime = now();
		Object[][] result = performQuery(query, parameters, contextIds, overrideReadAccessControl, txMediator);

		// Pooling happens before wrapping, so the cached result holds the shared row arrays.
		cacheQueryResult(query, result);

		CachedDataQueryResult cacheable = new CachedDataQueryResult(query, result);

		// The token is generated even when cacheResult declines to store the result; it still goes
		// on the first page, but fetching with it later finds nothing.
		UUID token = UUID.generate();
		long bytesCached = cacheResult(token, cacheable, pageSize);
		DataQueryPage firstPage =  cacheable.getPage(0, pageSize, token);
		long endTime = now();
		long durationMs = endTime - startTime;
		this.dataCounters.recordQueryCounters(durationMs, parameters.length, result.length, firstPage.getSize(), bytesCached);

		return firstPage;
	}

	/**
	 * @param contextIds
	 * @param overrideReadAccessControl
	 * @param pageSize
	 * @return
	 * @throws TeamRepositoryException
	 */
	private IItemQueryPage doExecuteItemQuery(IItemQuery query, Object[] parameters, int pageSize, UUID[] contextIds, Boolean overrideReadAccessControl,IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {

		// Runs the query through performQuery, shares rows, caches the wrapped result under a new
		// token and returns page zero; the measured duration covers all of these steps.
		long startTime = now();
		Object[][] result = performQuery(query, parameters, contextIds, overrideReadAccessControl, txMediator);

		cacheQueryResult(query, result);

		CachedItemQueryResult cacheable = new CachedItemQueryResult(query, result);

		UUID token = UUID.generate();
		long bytesCached = cacheResult(token, cacheable, pageSize);
		ItemQueryPage firstPage =  cacheable.getPage(0, pageSize, token);
		long endTime = now();
		long durationMs = endTime - startTime;
		this.itemCounters.recordQueryCounters(durationMs, parameters.length, result.length, firstPage.getSize(), bytesCached);

		return firstPage;
	}


	/**
	 * Rewrites result in place: each row is replaced by the pool's array whenever the pool returns
	 * a different one, so equal rows across queries share storage.
	 */
	private void cacheQueryResult(IQuery query, Object[][] result) {
		// Holding the lock keeps updateResultPool from replacing or dropping the pool while the
		// loop is running.
		synchronized (this) {
			if (resultPool != null) {
				int duplicates = 0;
				long startTime = System.currentTimeMillis();
				for (int i = 0; i < result.length; i++) {
					Object[] pooledResult = resultPool.get(result[i]);
					if (pooledResult != result[i]) {
						// Example: 100 rows, of which 30 were already pooled, adds 100 to the
						// total counter and 30 to the duplicate counter.
						duplicates++;
						result[i] = pooledResult;
					}
				}
				long endTime = System.currentTimeMillis();
				counterService.incrementCounter(resultSharingTotalCounter, result.length);
				counterService.incrementCounter(resultSharingDuplicateCounter, duplicates);
				counterService.updateIntegralRangeCounter(resultSharingTimeCounter, endTime - startTime);
			}
		}

		// Large-result logging runs outside the lock and happens whether or not sharing is on.
		Integer resultLogSize = getIntegerConfigProperty(PROPERTY_LOG_RESULT_SIZE);
		if (resultLogSize != null) {
			int resultLogThreshold = resultLogSize.intValue();
			if (resultLogThreshold > -1) {
				if (result.length >= resultLogSize.intValue()) {
					// Only a new record size is logged: with a threshold of 1000, results of 1500,
					// 1200 and 2000 rows log at 1500 and 2000 but not at 1200.
					if (result.length > largestResultSetLogged) {
						largestResultSetLogged = result.length;
						String astQuery = ((AstQuery)query).toJavaString();
						String message = NLS.bind("A result set of {0} entries was seen.  The AstQuery is:\n{1}", Integer.valueOf(result.length), astQuery); //$NON-NLS-1$
						// The Throwable is created only to attach the current call stack to the
						// warning.
						Throwable t = new Throwable("A huge result set was found here"); //$NON-NLS-1$
						t.fillInStackTrace();
						getLog().warn(message, t);
					}
				}
			}
		}
	}


	/**
	 * Returns the bytes stored, or 0 when nothing was stored; callers pass that value on to
	 * recordQueryCounters.
	 */
	private long cacheResult(UUID token, CachedQueryResult result, int pageSize) throws TeamRepositoryException {
		long bytesCached = 0;
		// Don't store in LRU queue if result less than the page size
		if (result.getFullResultLength() <= pageSize)
			return bytesCached;

		// Reading the field once into a local makes the null check and the calls use the same
		// reference even if deactivate clears the field in between.
		LRUCache<UUID> localCache = cache;
		if (localCache == null || localCache.isCacheDisabled())
			return bytesCached;

		// Adding one result can push out another. The evicted result is charged to the counter set
		// for its own kind, which may differ from the kind being added.
		CachedQueryResult evictedResult = localCache.cacheResult(token, result);
		if (evictedResult != null) {
			Counters counters = getCounterForCachedResult(evictedResult);
			counters.recordEviction(evictedResult);
		}
		bytesCached = result.getObjectSize();
		return bytesCached;
	}

	/**
	 * Any result that is neither a text nor an item result, such as CachedDataQueryResult, falls
	 * to the data counters.
	 */
	private Counters getCounterForCachedResult(CachedQueryResult result) {
		if (result instanceof CachedTextQueryResult) {
			return this.textCounters;
		} else if (result instanceof CachedItemQueryResult) {
			return this.itemCounters;
		}
		return this.dataCounters;
	}

	/**
	 * A token whose result was never cached, because it fit in its first page or caching was off,
	 * gives the same expired-query exception and page-miss count as one that was evicted.
	 */
	private IQueryPage doFetchPage(UUID token, int startIndex, int pageSize) throws TeamRepositoryException {


		CachedQueryResult results = cache.getResultsFromCache(token);
		if (results == null) {
			counterService.incrementCounter(pageMissCounter, 1);
			throw new QueryExpiredException(NLS.bind("Query {0} expired.", token.getUuidValue())); //$NON-NLS-1$
		}
		int oldUnfetchedCount = results.getUnfetchedCount();
		int newUnfetchedCount = results.getUnfetchedCount();

		// Pages come straight from the cached result for whatever start index and size the caller
		// gives; no 512 cap is applied on this path.
		QueryPage page = results.getPage(startIndex, pageSize, token);

		Counters counters = getCounterForCachedResult(results);
		counters.recordFetch(page, oldUnfetchedCount, newUnfetchedCount);

		return page;
	}

	@Override
	public IItemQueryPage queryItemsPermissionsUnAware(final IItemQuery query, Object[] parms, final int pageSize) throws TeamRepositoryException {

		// No contexts and an explicit FALSE override are passed to the shared item path.
		return executeItemQuery(query, parms, pageSize, null, Boolean.FALSE);
		}

	@Override
	public IItemQueryPage queryItemsInContext(final IItemQuery itemQuery, Object[] parms, final int pageSize, UUID[] contextIds) throws TeamRepositoryException {
		// constructContextIdArray, from the parent class, builds the context array from the
		// caller's ids before the shared item path runs.
		UUID[] newContextIds = constructContextIdArray(contextIds);
		return executeItemQuery(itemQuery, parms, pageSize, newContextIds, null);
		}

	@Override
	public IItemQueryPage queryItems(final IItemQuery query, Object[] parms, final int pageSize) throws TeamRepositoryException {
		// The optimisation is on unless the system property holds something other than exactly
		// "true". With it on, a user with three or fewer user-and-public contexts gets a
		// context-scoped query; anyone else takes the unscoped path.
		String optimizeUsingNewQueryAPI = System.getProperty("com.ibm.team.repository.optimizeQueryPerfUsingNewAPI", Boolean.TRUE.toString()); //$NON-NLS-1$
		if(Boolean.TRUE.toString().equals(optimizeUsingNewQueryAPI)) {
			UUID[] userAndPublicContexts = getUserAndPublicContexts();
			// Example: two contexts go through queryItemsInContext, while four skip to
			// executeItemQuery with null contexts.
			if(userAndPublicContexts.length <= 3) {
				return queryItemsInContext(query, parms, pageSize, userAndPublicContexts);
			}
		}
		return executeItemQuery(query, parms, pageSize, null, null);
		}
	@Override
	public IDataQueryPage queryDataInContext(final IDataQuery dataQuery, Object[] parms, final int pageSize, UUID[] contextIds) throws TeamRepositoryException {

		UUID[] newContextIds = constructContextIdArray(contextIds);
		return doQueryData(dataQuery, parms, pageSize, newContextIds);
		}

	/**
	 * Data-query counterpart of executeItemQuery; it always passes null for the read access
	 * override, whether or not contexts are given.
	 */
	private IDataQueryPage doQueryData(final IDataQuery query, Object[] parms, final int pageSize, final UUID[] contextIds) throws TeamRepositoryException {

		final Object[] parameters = convertParms(parms);

		AstQuery astQuery = (AstQuery) query;
		logQuery(astQuery, parms);

		final AstQuery qAst = astQuery;
		computeAndValidateInputArgs(qAst);
	        validateQueryElementsOfSameRoot(qAst);

		if (query == null)
			throw new IllegalArgumentException(QUERY_IS_NULL_ERROR);
		if (parameters == null)
			throw new IllegalArgumentException(PARAMETERS_ARE_NULL_ERROR);
		return getInternalTransactionService().runInTransaction(true,
				new IRepositoryRunnable<IDataQueryPage>() {
					@Override
					public IDataQueryPage run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						int checkedPageSize = pageSize;
						if (pageSize > 512)
							checkedPageSize = 512;
						IDataQueryPage result = doExecuteDataQuery(query, parameters, checkedPageSize, contextIds, null, txMediator);
						return result;
					}
				});
	}

	@Override
	public IDataQueryPage queryData(IDataQuery query, Object[] parms, final int pageSize) throws TeamRepositoryException {

		// Same context-count switch as queryItems, falling back to doQueryData with null contexts.
		String optimizeUsingNewQueryAPI = System.getProperty("com.ibm.team.repository.optimizeQueryPerfUsingNewAPI", Boolean.TRUE.toString()); //$NON-NLS-1$
		// if there are less than 4 contexts 
		if(Boolean.TRUE.toString().equals(optimizeUsingNewQueryAPI)) {
			UUID[] userContexts = getUserAndPublicContexts();
			if(userContexts.length <= 3) {
				return queryDataInContext(query, parms, pageSize, userContexts);
			}
		}

		return doQueryData(query, parms, pageSize, null);
	}


	@Override
	public IItemQueryPage uncommittedQueryItems(final IItemQuery query, Object[] parms, final int pageSize) throws TeamRepositoryException {
		// The transaction service check runs first, before parameter conversion and validation.
		// The query then runs through runReadUncommittedTransaction rather than runInTransaction,
		// with no contexts and no override.
		getService(ITransactionService.class).checkValidTransaction(1);
		final Object[] parameters = convertParms(parms);
		
		AstQuery astQuery = (AstQuery) query;
		// Here logQuery receives the converted parameters, whereas the other item and data paths
		// log the caller's raw array.
		logQuery(astQuery, parameters);

		final AstQuery qAst = astQuery;
		computeAndValidateInputArgs(qAst);
	        validateQueryElementsOfSameRoot(qAst);
		
		IRepositoryRunnable<IItemQueryPage> block = new IRepositoryRunnable<IItemQueryPage>() {
			@Override
			public IItemQueryPage run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				int checkedPageSize = pageSize;
				if (pageSize > 512)
					checkedPageSize = 512;
				// qAst is the same object as query after the cast, so the validated AST is what
				// runs.
				return doExecuteItemQuery(qAst, parameters, checkedPageSize, null, null, txMediator);
			}
		};
		return getInternalTransactionService().runReadUncommittedTransaction(block);
	}

	@Override
	public IDataQueryPage uncommittedQueryData(final IDataQuery query, Object[] parms, final int pageSize) throws TeamRepositoryException {
		// Same sequence as uncommittedQueryItems, ending in doExecuteDataQuery so the result is
		// counted and cached as a data query.
		getService(ITransactionService.class).checkValidTransaction(1);
		final Object[] parameters = convertParms(parms);
		
		AstQuery astQuery = (AstQuery) query;
		logQuery(astQuery, parameters);

		final AstQuery qAst = astQuery;
		computeAndValidateInputArgs(qAst);
	        validateQueryElementsOfSameRoot(qAst);
	        
		IRepositoryRunnable<IDataQueryPage> block = new IRepositoryRunnable<IDataQueryPage>() {
			@Override
			public IDataQueryPage run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				int checkedPageSize = pageSize;
				if (pageSize > 512)
					checkedPageSize = 512;
				return doExecuteDataQuery(qAst, parameters, checkedPageSize, null, null, txMediator);
			}
		};
		return getInternalTransactionService().runReadUncommittedTransaction(block);
	}

}
