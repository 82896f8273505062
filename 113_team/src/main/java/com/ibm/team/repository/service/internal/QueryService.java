/*
 * Runs repository item and data queries and serves their results one page at a time. Each public
 * entry point checks the page size and the query, converts the parameters, then runs the query in
 * a transaction with the page size capped at 512. The uncommitted variants use a read-uncommitted
 * transaction instead. Inside the transaction, rows may be swapped for pooled shared copies, a
 * result longer than one page is stored in an LRU cache under a new UUID token, counters are
 * updated, and the first page is returned. fetchPage and fetchNextPage use that token to read
 * later pages, and throw QueryExpiredException once the entry is gone. activate must run first: it
 * builds the cache, pool and counters that deactivate clears and configurationChanged refreshes.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.DataQueryPage;
import com.ibm.team.repository.common.model.ItemQueryPage;
import com.ibm.team.repository.common.model.QueryPage;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.dataaccess.ResultPool;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;

/**
 * The concrete implementation of <code>IQueryService</code>.
 */
@ServiceName("Query Service")
@ServiceDescription("Provides operations for creating and executing repository queries. Queries can be created \"on-the-fly\" or stored as persisted items in the repository. " +
		"See <link>repository:com.ibm.team.repository.common.service.IQueryService</link>. " +
		"See also <link>repository:com.ibm.team.repository.service.internal.ServerQueryService</link>, " +
		"<link>repository:com.ibm.team.repository.service.internal.AbstractQueryService</link>, " +
		"and <link>repository:com.ibm.team.repository.service.internal.SecureQueryService</link>.")
@Comment("Provides operations for creating and executing repository queries")
@Visibility("public")
public class QueryService extends AbstractQueryService implements IQueryService {
	
	/**
	 * These messages go into the IllegalArgumentException thrown for a null query, a null
	 * parameter array or a null page token.
	 */
	private static final String QUERY_IS_NULL_ERROR = "Query parameter cannot be null.";
    private static final String PARAMETERS_ARE_NULL_ERROR = "Query parameters cannot be null.";
    private static final String UUID_IS_NULL_ERROR = "Query UUID token cannot be null.";

    // here lies the accumulation cache of Queries!  cached per service, and remembered from call-to-call    
    private LRUCache<UUID> cache = null;
    /**
     * Null while result sharing is switched off. Only updateResultPool replaces it, and it is read
     * under the same object lock in cacheQueryResult.
     */
    private ResultPool resultPool = null;
    
    /**
     * Group and counter names given to the counter service. ITEM_NAME and DATA_NAME keep the two
     * Counters sets apart.
     */
    private static final String SUMMARY_GROUP = "Query Summary";
    private static final String PROCESSING_GROUP = "Query Processing";
    private static final String CACHING_GROUP = "Query Result Caching";
    private static final String FETCHING_GROUP = "Query Result Fetching";
    private static final String ITEM_NAME = "Item Queries";
    private static final String DATA_NAME = "Data Queries";
    
    /**
     * Names of the counters that measure how many rows the result pool shares and how long pooling
     * takes.
     */
    private static final String RESULT_SHARING_GROUP = "Query Result Sharing";
    private static final String RESULT_SHARING_DUPLICATE = "Duplicate";
    private static final String RESULT_SHARING_UNIQUE = "Total Processed";
    private static final String RESULT_SHARING_TIME = "Time (in ms)";

    // Configuration parameter indicating size of query cache
    private static final String QUERYCACHE_SIZE = "querycache.size";  //$NON-NLS-1$
    
 // Instrumentation
    private Counters itemCounters;
    /**
     * One set of counters per query kind. getCounterForCachedResult picks the set from the class
     * of a cached result.
     */
    private Counters dataCounters;
    /**
     * Incremented each time a page is asked for with a token that has no entry in the cache.
     */
    private IScalarCounter pageMissCounter;
    private IIntegralRangeCounter resultSharingTimeCounter;
    private IScalarCounter resultSharingTotalCounter;
    private IScalarCounter resultSharingDuplicateCounter;
    
    private ICounterService counterService;
    
    /**
     * Decides in queryItems and queryData whether a query is read access controlled, which is what
     * allows the context-restricted path.
     */
    private ReadAccessHelper readAccessHelper = new ReadAccessHelper();

	/**
	 * Highest row count logged so far. A warning is written only when a result passes both the
	 * threshold and this mark. For example, with a threshold of 1000, results of 1200, 1100 and
	 * 1500 rows log the first and the third only.
	 */
	private int largestResultSetLogged = 0;    
    
    // Whether or not results should be shared
    private static final String PROPERTY_SHARE_RESULTS = "querycache.resultSharing";  //$NON-NLS-1$
    
    /**
     * Row-count threshold for the large-result warning. A missing or negative value turns the
     * warning off.
     */
    private static final String PROPERTY_LOG_RESULT_SIZE = "querycache.logResultSize";  //$NON-NLS-1$
    // Cached results of at least this many bytes are logged
    private static final String PROPERTY_LOG_RESULT_BYTE_THRESHHOLD = "querycache.logResultBytes";  //$NON-NLS-1$

    /**
     * Creates the shared state that every query path depends on, so it must run before any query.
     */
    @Override
    protected void activate() {    	
    	// The cache takes this size plus the distributed operation service, a name built from the
    	// class name, and a serializer for its UUID keys.
    	Integer queryCacheSize = getIntegerConfigProperty(QUERYCACHE_SIZE);
        IDistributedOperationService distributedOperationService = getService(IDistributedOperationService.class);
        try {
        	cache = new LRUCache<UUID>(queryCacheSize, distributedOperationService, getClass().getName() + ".cache", new UUIDKeySerializer());
		} catch (TeamRepositoryException e) {
			// activate declares no checked exception, so a failure building the cache is rethrown
			// unchecked and activation fails.
			throw new RuntimeException (e);
		}
    	
        // Creates the result pool only if the sharing property is on.
        updateResultPool();
        

        // The item and data counter sets differ only in the name they register under.
        counterService = super.getService(ICounterService.class);
        itemCounters = new Counters(counterService, ITEM_NAME);
        dataCounters = new Counters(counterService, DATA_NAME);
    	pageMissCounter = counterService.createScalarCounter(SUMMARY_GROUP, "Page", "Miss");
    	// Pooling time goes into a range counter; rows processed and duplicates found go into
    	// scalar counters.
    	resultSharingTimeCounter = counterService.createIntegralRangeCounter(
    	        RESULT_SHARING_GROUP, RESULT_SHARING_GROUP, RESULT_SHARING_TIME);
    	resultSharingTotalCounter = counterService.createScalarCounter(
    	        RESULT_SHARING_GROUP, RESULT_SHARING_GROUP, RESULT_SHARING_UNIQUE);
    	resultSharingDuplicateCounter = counterService.createScalarCounter(
                RESULT_SHARING_GROUP, RESULT_SHARING_GROUP, RESULT_SHARING_DUPLICATE);
    }

    /**
     * Reapplies the sharing property and the cache size without rebuilding the cache, so tokens
     * already handed out stay valid.
     */
    @Override
    protected void configurationChanged() {
        super.configurationChanged();
        updateResultPool();
        // The null check covers a configuration change that arrives before activate or after
        // deactivate.
        if (cache != null)
            cache.updateLRUSize(getIntegerConfigProperty(QUERYCACHE_SIZE));
    }
    
    /**
     * Turning sharing off drops the pool. Turning it on keeps an existing pool, so rows already
     * pooled survive repeated configuration changes.
     */
    private void updateResultPool() {
        synchronized(this) {
            if (!getBooleanConfigProperty(PROPERTY_SHARE_RESULTS))
                resultPool = null;
            else if (resultPool == null)
                resultPool = new ResultPool();
        }
    }

    /**
     * Drops the counters, cache, counter service and pool references. cacheResult then sees a null
     * cache and skips caching.
     */
    @Override
    protected void deactivate() {

        itemCounters = null;
        dataCounters = null;
    	pageMissCounter = null;
    	cache = null;
    	counterService = null;
        resultPool = null;

    }

    /*
     * Validates the query and its parameters, logs it, and runs it in a transaction,
     * capping the page size at 512.
     */
    private IItemQueryPage executeItemQuery(IItemQuery query, Object[] parms, 
            final int pageSize, final UUID[] contextIds, final Boolean overrideReadAccessControl)
		                                        throws TeamRepositoryException {
    	
    	// The null check below tests this converted array, while the log call records the raw
    	// parms.
    	final Object[] parameters= convertParms(parms);
    	final AstQuery astQuery = (AstQuery)query;
    	logQuery((AstQuery) query, parms);
    	
        if (query == null)
            throw new IllegalArgumentException(QUERY_IS_NULL_ERROR);
        if (parameters  == null)
            throw new IllegalArgumentException(PARAMETERS_ARE_NULL_ERROR);
                
        // Validation runs before the transaction, so a malformed query fails without opening one.
        computeAndValidateInputArgs(astQuery);
        validateQueryElementsOfSameRoot(astQuery);

    	// The runnable receives the transaction's mediator, which doExecuteItemQuery passes on to
    	// performQuery.
    	IItemQueryPage finalResult = getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<IItemQueryPage>() {
			@Override
			public IItemQueryPage run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// A request for 1000 rows becomes 512, while 0 stays 0. With 0, any non-empty
				// result is longer than a page and therefore cached.
				int checkedPageSize = pageSize;
			    if (pageSize > 512)
			    	checkedPageSize = 512;
                return doExecuteItemQuery(query, parameters, checkedPageSize, contextIds, overrideReadAccessControl, txMediator);
    		}
    	});
        
        return finalResult;
    }
    
    /**
     * Unlike the query entry points, which accept a page size of 0, fetching needs at least one
     * row and a non-negative start.
     */
    @Override
    public IQueryPage fetchPage(UUID token, int startIndex, int pageSize)
		    throws TeamRepositoryException {
    
        if (token == null)
            throw new IllegalArgumentException(UUID_IS_NULL_ERROR);
        if (pageSize <= 0)
            throw new IllegalArgumentException("pageSize must be 1 or greater");
        if (startIndex < 0)
            throw new IllegalArgumentException("startIndex must not be negative");

        return doFetchPage(token, startIndex, pageSize);
    }
    /*
     * Convenience method for fetching the page that follows the given one; returns null
     * when there is no next page.
     */
    public IQueryPage fetchNextPage(IQueryPage page) 
	    throws TeamRepositoryException {
    	// A next start of -1 marks the last page. Otherwise the same token and page size are
    	// reused: a 50-row page with a next start of 50 fetches rows from 50 onward.
    	if (page.getNextStartPosition()==-1)
    		return null;
    	else
    		return fetchPage(page.getToken(), 
    				page.getNextStartPosition(), 
    				page.getSize());
    }

    /*
     * Runs the data query, shares and caches its result, records counters and returns the first page.
     */
	private IDataQueryPage doExecuteDataQuery(IDataQuery query, Object[] parameters, 
            int pageSize, UUID[] contextIds, Boolean overrideReadAccessControl, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        
        // The measured duration covers running, pooling and caching the query and building its
        // first page.
        long startTime = now();
        	
        Object result[][] = performQuery(query, parameters, contextIds, overrideReadAccessControl, txMediator);
        // Pooling may replace entries of result in place, so it must run before the array is
        // wrapped for caching.
        cacheQueryResult(query, result);
        CachedDataQueryResult cacheable = new CachedDataQueryResult(query, result);
        
        // A token is generated whether or not cacheResult stores the result.
        UUID token = UUID.generate(); 
        // Returns 0 when the result was not cached. recordQueryCounters uses that 0 to skip the
        // 'now cached' and 'not yet fetched' counters.
        long bytesCached = cacheResult(token, cacheable, pageSize, getQueryString(query));
        DataQueryPage firstPage = cacheable.getPage(0, pageSize, token);
        
    	long endTime = now();
    	long duration = endTime - startTime;
    	// Counts the converted parameters, and all rows of the result rather than only the first
    	// page.
    	dataCounters.recordQueryCounters(duration, parameters.length, result.length, firstPage.getSize(), bytesCached);
        
        return firstPage;
    }

	/*
	 * Runs the item query, shares and caches its result, records counters and returns the first page.
	 */
	private IItemQueryPage doExecuteItemQuery(IItemQuery query, Object[] parameters, 
            int pageSize, UUID[] contextIds, Boolean overrideReadAccessControl, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		
	    // Same sequence as doExecuteDataQuery, but item results are wrapped as
	    // CachedItemQueryResult and recorded in itemCounters.
	    long startTime = now();
	    
		Object result[][] = performQuery(query, parameters, contextIds, overrideReadAccessControl, txMediator);
		cacheQueryResult(query, result);
		CachedItemQueryResult cacheable = new CachedItemQueryResult(query, result);
		
		UUID token = UUID.generate(); 
        long bytesCached = cacheResult(token, cacheable, pageSize, getQueryString(query));
		ItemQueryPage firstPage = cacheable.getPage(0, pageSize, token);
		
		long endTime = now();
    	long duration = endTime - startTime;
    	itemCounters.recordQueryCounters(duration, parameters.length, result.length, firstPage.getSize(), bytesCached);
		
		return firstPage;
	}
	
	/**
	 * A query that is not an AstQuery gets the label "<unknown>". The label is stored with the
	 * cache entry and used in the byte-size warning.
	 */
	private String getQueryString(IQuery query) {
	    String astQuery = "<unknown>";
        if (query instanceof AstQuery)
            astQuery = ((AstQuery)query).toJavaString();
        return astQuery;
	}
	
	/**
	 * Row sharing and the large-result warning both run here, before the result is cached.
	 */
	private void cacheQueryResult(IQuery query, Object[][] result) {
	    // The lock keeps updateResultPool from swapping or dropping the pool in the middle of this
	    // loop.
	    synchronized(this) {
	        if (resultPool != null) {
    	        int duplicates = 0;
    	        long startTime = System.currentTimeMillis();
    	        // A row counts as a duplicate when the pool returns an array that is a different
    	        // instance from the row passed in; the pooled instance then replaces the row. With
    	        // 10 rows of which 3 are already pooled, the total counter grows by 10 and the
    	        // duplicate counter by 3.
    	        for (int i = 0; i < result.length; i++) {
    	            Object[] pooledResult = resultPool.get(result[i]);
    	            if (pooledResult != result[i]) {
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
	    
	    // log if result set is large
	    Integer resultLogSize= getIntegerConfigProperty(PROPERTY_LOG_RESULT_SIZE);
	    // Only a threshold that is present and zero or greater turns on the row-count warning.
	    if (resultLogSize != null) {
	        int resultLogThreshold = resultLogSize;
	        if (resultLogThreshold > -1) {
	            if ( result.length >= resultLogSize &&
	                 result.length > largestResultSetLogged) {
	                largestResultSetLogged = result.length;
	                String astQuery = ((AstQuery)query).toJavaString();
	                String message = NLS.bind("A result set of {0} entries was seen.  The AstQuery is:\n{1}", result.length, astQuery );  //$NON-NLS-1$
	                // The Throwable is created only to carry the current stack, so the warning
	                // shows which call path produced the result set.
	                Throwable t = new Throwable("A huge result set was found here");
	                t.fillInStackTrace();
	                getLog().warn(message, t);
	            }
	        }
	    }
	}
	
	/**
	 * Returns the bytes stored in the cache, or 0 when nothing was stored.
	 */
	private long cacheResult(UUID token, CachedQueryResult result, int pageSize, String queryString) throws TeamRepositoryException {
	    long bytesCached = 0;
	
	    // if the query can be returned whole, there's no 
	    // 'value' in caching it
	    if (result.getFullResultLength() <= pageSize)
	        return bytesCached;

	    // the local variable is important, don't remove!
	    LRUCache<UUID> currentCache = cache;
	    
	    // The cache field is read once into a local, so deactivate nulling the field between this
	    // check and the call below cannot cause a NullPointerException.
	    if (currentCache == null || currentCache.isCacheDisabled())
	    	return bytesCached;
	    
	    // Storing an entry can evict an older one. Its bytes and unfetched rows are taken off the
	    // counters for its own kind, which can differ from the kind of the new result.
	    CachedQueryResult evictedResult = currentCache.cacheResult(token, result, queryString);
	    if (evictedResult != null) {
	        Counters counters = getCounterForCachedResult(evictedResult);
	        counters.recordEviction(evictedResult);
	    }

	    // The result's reported object size is what counts as bytes cached.
	    long cachedSize = result.getObjectSize();
	    
        bytesCached = cachedSize;

        // Byte threshold for the warning. Unlike the row warning, it has no high-water mark, so
        // every stored result at or above it is logged.
        Integer resultLogSize= getIntegerConfigProperty(PROPERTY_LOG_RESULT_BYTE_THRESHHOLD);
        if (resultLogSize != null) {
            int resultLogThreshold = resultLogSize;
            if (resultLogThreshold > -1) {
                if ( cachedSize >= resultLogSize) {
                    String message = NLS.bind("The QueryService needed to cache a result set of {0} bytes.  This large result set will take a disproportionate amount of room in the query cache.  The AstQuery is:\n{1}\n", cachedSize, queryString );  //$NON-NLS-1$
                    Throwable t = new Throwable("A huge result set (length in bytes) was found here");
                    t.fillInStackTrace();
                    getLog().warn(message, t);
                }
            }
        }

	    return bytesCached;
	}
	
	/**
	 * Any result that is not a CachedItemQueryResult is counted under the data query counters.
	 */
	private Counters getCounterForCachedResult(CachedQueryResult result) {
	    if (result instanceof CachedItemQueryResult)
	        return itemCounters;
        return dataCounters;
	}
	
    /*
     * Looks up the cached result for the token and returns the requested page.  If the
     * result is no longer in the LRU cache, the query is reported as expired.
     */
	private IQueryPage doFetchPage(UUID token, int startIndex, int pageSize)
            throws TeamRepositoryException {
	    
	    // A null lookup means the token was never stored or has been evicted. Either way the miss
	    // is counted and the query is reported as expired.
	    CachedQueryResult results = cache.getResultsFromCache(token);
	    if (results == null) {
	        counterService.incrementCounter(pageMissCounter, 1);
	        throw new QueryExpiredException(NLS.bind("Query {0} expired.", token.getUuidValue())); //$NON-NLS-1$
	    }

	    int oldUnfetchedCount = results.getUnfetchedCount();
	    int newUnfetchedCount = results.getUnfetchedCount();
        // The token is passed so the returned page carries it, which fetchNextPage needs to
        // request the following page.
        QueryPage page = results.getPage(startIndex, pageSize, token);
        
        Counters counters = getCounterForCachedResult(results);
	    counters.recordFetch(page, oldUnfetchedCount, newUnfetchedCount);
	    return page;
	}
	
	/*
	 * Runs the item query without context restriction, with the read access control override set to false.
	 */
    @Override
    public IItemQueryPage queryItemsPermissionsUnAware(IItemQuery query, Object[] parms, int pageSize) throws TeamRepositoryException {
        // A page size of 0 is accepted here; executeItemQuery caps the upper end.
        if (pageSize < 0 )
            throw new IllegalArgumentException("pageSize must be 0 or greater");
        return executeItemQuery(query, parms, pageSize, null, Boolean.FALSE);
    }
    /*
     * Runs the item query restricted to the given contexts.
     */
    @Override
    public IItemQueryPage queryItemsInContext(IItemQuery itemQuery,
            Object[] parms, int pageSize, UUID[] contextIds)
            throws TeamRepositoryException {
        if (pageSize < 0 )
            throw new IllegalArgumentException("pageSize must be 0 or greater");
        // The caller's context ids pass through constructContextIdArray, and the read access
        // override is left null.
        UUID[] newContextIds = constructContextIdArray(contextIds);
        return executeItemQuery(itemQuery, parms, pageSize, newContextIds, null);
    }
 
    /*
     * Runs the item query in a transaction.  For read access controlled queries, the query is
     * restricted to the caller's contexts when there are at most three of them.
     */
    @Override
    public IItemQueryPage queryItems(IItemQuery query, Object[] parms, int pageSize)
            throws TeamRepositoryException {
        if (pageSize < 0 )
            throw new IllegalArgumentException("pageSize must be 0 or greater");
        // The optimization is on by default and stays on only for the exact string "true".
        // String.equals is case-sensitive, so "TRUE" or "false" both turn it off.
        String optimizeUsingNewQueryAPI = System.getProperty("com.ibm.team.repository.optimizeQueryPerfUsingNewAPI", Boolean.TRUE.toString()); //$NON-NLS-1$
        if ( optimizeUsingNewQueryAPI.equals(Boolean.TRUE.toString())) {
            if ( readAccessHelper.isReadAccessControlled(query)) {
                UUID[] userAndPublicContexts = getUserAndPublicContexts();
                // Two contexts, for example, go to queryItemsInContext; five fall through to the
                // unrestricted call with null contexts.
                if ( userAndPublicContexts.length <= 3)
                    return queryItemsInContext(query, parms, pageSize, userAndPublicContexts);
            }
        }

        return executeItemQuery(query, parms, pageSize, null, null);
    }    

    /**
     * Checks the page size and adjusts the context ids, then hands off to doQueryData, which does
     * all further checking.
     */
    @Override
    public IDataQueryPage queryDataInContext(IDataQuery dataQuery,
            Object[] parms, int pageSize, UUID[] contextIds)
            throws TeamRepositoryException {
        if (pageSize < 0)
            throw new IllegalArgumentException("pageSize must be 0 or greater");
        UUID[] newContextIds = constructContextIdArray(contextIds);
        return doQueryData(dataQuery, parms, pageSize, newContextIds);
    }
    
    /*
     * Runs the data query in a transaction.  For read access controlled queries, the query is
     * restricted to the caller's contexts when there are at most three of them.
     */
    @Override
    public IDataQueryPage queryData(IDataQuery query, Object[] parms, int pageSize)
            throws TeamRepositoryException {
    	
        if (pageSize < 0 )
            throw new IllegalArgumentException("pageSize must be 0 or greater");
        String optimizeUsingNewQueryAPI = System.getProperty("com.ibm.team.repository.optimizeQueryPerfUsingNewAPI", Boolean.TRUE.toString()); //$NON-NLS-1$
        if ( optimizeUsingNewQueryAPI.equals(Boolean.TRUE.toString())) {
            if ( readAccessHelper.isReadAccessControlled(query)) {
                 UUID[] userContexts = getUserAndPublicContexts();
                 if (  userContexts.length <= 3) 
                     return queryDataInContext(query, parms, pageSize, userContexts);
            }
        }        
        // Uncontrolled queries, callers with more than three contexts, and a disabled optimization
        // all run here without a context restriction.
        return doQueryData(query, parms, pageSize, null);
    }

    /**
     * Shared end of queryData and queryDataInContext. Its null checks run only after the page size
     * has been checked by the caller.
     */
    private IDataQueryPage doQueryData (IDataQuery query, Object[] parms, int pageSize, UUID[] contextIds)
            throws TeamRepositoryException {
        
        if (query == null)
            throw new IllegalArgumentException(QUERY_IS_NULL_ERROR);
        if (parms == null)
            throw new IllegalArgumentException(PARAMETERS_ARE_NULL_ERROR);

        
        // A query asking for no redaction is switched to the service's rules before redaction is
        // evaluated, so the caller's query object is changed.
        if (query.getRedactionRule() == IDataQuery.RedactionRule.NO_REDACT)
            query.setRedactionRule(IDataQuery.RedactionRule.USE_QUERY_SERVICE_RULES);
    	evaluateRedaction(query);
    	
    	// Here the null check above tests the raw parms, before conversion.
    	final Object[] parameters     = convertParms(parms);
    	final AstQuery astQuery       = (AstQuery)query;
    	
        logQuery(astQuery, parms);
        computeAndValidateInputArgs(astQuery);
        validateQueryElementsOfSameRoot(astQuery);

    	// Same capping as the item path. The read access override passed on is always null.
    	IDataQueryPage finalResult = getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<IDataQueryPage>() {
			@Override
			public IDataQueryPage run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				int checkedPageSize = pageSize;
			    if (pageSize > 512) 
			    	checkedPageSize = 512;
				return doExecuteDataQuery(query, parameters, checkedPageSize, contextIds, null, txMediator);
			}
    	});
        
        return finalResult;
    }

    /*
     * Runs the item query in a read-uncommitted transaction, after checking the caller's transaction.
     */
    @Override
    public IItemQueryPage uncommittedQueryItems(IItemQuery query, Object[] parms,
            int pageSize) throws TeamRepositoryException {

        // Unlike executeItemQuery, this path has no null checks on the query or its parameters
        // before casting.
        if (pageSize < 0 )
            throw new IllegalArgumentException("pageSize must be 0 or greater");

        // The caller's transaction is checked first, before any conversion or validation runs.
        getPrimitiveTransactionService().checkValidTransaction(1);
        
        final Object[] parameters = convertParms(parms);
        final AstQuery astQuery = (AstQuery)query;
        // This path logs the converted parameters, while executeItemQuery logs the raw ones.
        logQuery(astQuery, parameters);

        computeAndValidateInputArgs(astQuery);
        validateQueryElementsOfSameRoot(astQuery);

    	IRepositoryRunnable<IItemQueryPage> block = new IRepositoryRunnable<IItemQueryPage> () { @Override public IItemQueryPage run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
			int checkedPageSize = pageSize;
		    if (pageSize > 512) 
		    	checkedPageSize = 512;
			return doExecuteItemQuery(astQuery, parameters, checkedPageSize, null, null, txMediator);
		}};
    	
        // The block runs with no context restriction and a null read access override.
        return getInternalPrimitiveTransactionService().runReadUncommittedTransaction(block);
    }

    
    /*
     * Runs the data query in a read-uncommitted transaction, after checking the caller's transaction.
     */
    @Override
    public IDataQueryPage uncommittedQueryData(IDataQuery query, Object[] parms,
            int pageSize) throws TeamRepositoryException {

        if (pageSize < 0 )
            throw new IllegalArgumentException("pageSize must be 0 or greater");

        
        // Checked before the redaction rule is adjusted, so an invalid transaction fails before
        // the query object is changed.
        getPrimitiveTransactionService().checkValidTransaction(1);
        
        // Same redaction handling as doQueryData: NO_REDACT is replaced with the service's rules.
        if (query.getRedactionRule() == IDataQuery.RedactionRule.NO_REDACT)
            query.setRedactionRule(IDataQuery.RedactionRule.USE_QUERY_SERVICE_RULES);
    	evaluateRedaction(query);
        
        final Object[] parameters = convertParms(parms);
        final AstQuery astQuery = (AstQuery)query;
        logQuery(astQuery, parameters);
        computeAndValidateInputArgs(astQuery);
        validateQueryElementsOfSameRoot(astQuery);

    	IRepositoryRunnable<IDataQueryPage> block = new IRepositoryRunnable<IDataQueryPage> () { @Override public IDataQueryPage run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
			int checkedPageSize = pageSize;
		    if (pageSize > 512) 
		    	checkedPageSize = 512;
			return doExecuteDataQuery(astQuery, parameters, checkedPageSize, null, null, txMediator);
		}};
    	
        // Read-uncommitted counterpart of doQueryData; the block applies the same 512 cap.
        return getInternalPrimitiveTransactionService().runReadUncommittedTransaction(block);
    }    

    /*
     * This class is used to update both the item query counter group and the data query counter group - 
     * just instantiate with a different 'queryType' here, and it remembers the objects 
     */
    private static class Counters {
        /**
         * Range counters for one query kind. The three groups cover processing, caching and
         * fetching.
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
         * Each call registers a full set of nine range counters under the given query type name.
         */
        Counters(ICounterService svc, String queryType) {
           this.svc = svc;
           durationRange       = svc.createIntegralRangeCounter(PROCESSING_GROUP, queryType, "Duration");
           numParametersRange  = svc.createIntegralRangeCounter(PROCESSING_GROUP, queryType, "Parameter Count");
           totalRowsRange      = svc.createIntegralRangeCounter(PROCESSING_GROUP, queryType, "Total Rows");
           bytesCachedEverRange= svc.createIntegralRangeCounter(CACHING_GROUP, queryType, "Bytes Ever Cached");
           bytesCachedNowRange = svc.createIntegralRangeCounter(CACHING_GROUP, queryType, "Bytes Cached Now");
           initialRowsRange   = svc.createIntegralRangeCounter(FETCHING_GROUP, queryType, "Rows In First Page");
           rowsFetchedLaterRange = svc.createIntegralRangeCounter(FETCHING_GROUP, queryType, "Rows Fetched Later");
           rowsNotYetFetchedRange = svc.createIntegralRangeCounter(FETCHING_GROUP, queryType, "Rows Not Yet Fetched");
           rowsNeverFetchedRange = svc.createIntegralRangeCounter(FETCHING_GROUP, queryType, "Rows Never Fetched");
        }

        /**
         * Bytes Ever Cached is updated on every query, even with 0 bytes. Bytes Cached Now and
         * Rows Not Yet Fetched grow only when the result was stored. For example, 600 rows with a
         * 512-row first page, once cached, add 88 unfetched rows.
         */
        void recordQueryCounters(long duration, int numParameters, int totalRows, int initialRows, long bytesCached) {
            svc.updateIntegralRangeCounter(durationRange, duration);
            svc.updateIntegralRangeCounter(numParametersRange, numParameters);
            svc.updateIntegralRangeCounter(totalRowsRange, totalRows);
            svc.updateIntegralRangeCounter(initialRowsRange, initialRows);
            svc.updateIntegralRangeCounter(bytesCachedEverRange, bytesCached);
            if (bytesCached > 0) {
                svc.updateIntegralRangeCounter(bytesCachedNowRange, bytesCached);
                if (initialRows < totalRows) {
                    int unfetched = totalRows-initialRows;
                    svc.updateIntegralRangeCounter(rowsNotYetFetchedRange, unfetched);
                }
            }
        }
        
        /**
         * Adds the page's size to Rows Fetched Later. When the unfetched count has dropped, for
         * example from 88 to 38, the old 88 is subtracted and the remaining 38 added back; 0
         * remaining adds nothing.
         */
        public void recordFetch(IQueryPage page, int oldUnfetchedCount, int newUnfetchedCount) {
            svc.updateIntegralRangeCounter(rowsFetchedLaterRange, page.getSize());
            if (oldUnfetchedCount > newUnfetchedCount) {
                svc.updateIntegralRangeCounter(rowsNotYetFetchedRange, -oldUnfetchedCount);
                if (newUnfetchedCount > 0)
                    svc.updateIntegralRangeCounter(rowsNotYetFetchedRange, newUnfetchedCount);
            }
        }
        
        /**
         * Eviction takes the entry's bytes off Bytes Cached Now and moves its unfetched rows from
         * 'not yet fetched' to 'never fetched'. For example, 30 unfetched rows give -30 and +30.
         */
        public void recordEviction(CachedQueryResult evictedResult) {
            long bytesEvicted = evictedResult.getObjectSize();
            svc.updateIntegralRangeCounter(bytesCachedNowRange, -bytesEvicted);
            
            int unfetched = evictedResult.getUnfetchedCount();
            if (unfetched > 0) {
                svc.updateIntegralRangeCounter(rowsNotYetFetchedRange, -unfetched);
                svc.updateIntegralRangeCounter(rowsNeverFetchedRange, unfetched);
            }
        }
        
    }
}
