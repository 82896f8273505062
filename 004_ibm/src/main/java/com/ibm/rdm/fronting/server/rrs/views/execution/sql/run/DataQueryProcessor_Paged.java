/*
 * Runs a paged grid data query by executing the SQL once, caching every row under a generated UUID
 * token, and serving pages from that cache. Later requests that carry the token reuse the cached
 * rows until the cache reports the entry has expired, which forces a fresh execution. A
 * PagedResultRetriever is handed to the FilteredResultsExecutor, which reads pages from the cache
 * and moves the offset as needed. Rows still missing data are completed by a secondary SQL query
 * limited to their item ids. updateViewState() publishes the token, so it is meaningful only after
 * run().
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.run;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.Paging;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.ViewDataQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DecomposedQuery;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.CountResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.filter.FilteredResultsExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.filter.IPagedQueryExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.SqlQueryResultRow;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQuery;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DataQueryProcessor_Paged extends DataQueryProcessorAbs
{
    private static final PerfLog.Logger logger = PerfLog.getLogger(DataQueryProcessor_Paged.class);
    
    /**
     * Static, so cached results are shared by every instance and outlive the request that filled
     * them.
     */
    private static final DirectSqlQueryCache queryCache = new DirectSqlQueryCache();
    

    private final ViewDataQueryResults     viewDataQueryResults;
    private final Paging                   paging;
    private final FilteredResultsExecutor  filteredResultsExecutor;
    /**
     * Set by run(): either the token parsed from the request or a freshly generated one. It is
     * null again if the cached entry expired and no new query has run yet.
     */
    private UUID                           uuidQueryToken = null;

    public DataQueryProcessor_Paged(ViewDataQueryResults viewDataQueryResults,
                                    DecomposedQuery decomposedDataQuery,
                                    ArrayList<ISqlQueryModelProvider> listSqlQueryModelProviders,
                                    Paging paging,
                                    IConfiguration conf,
                                    GenContext gc,
                                    QueryContext qc,
                                    FilteredResultsExecutor filteredResultsExecutor)
    {
        super(decomposedDataQuery, listSqlQueryModelProviders,
              true, true, conf, gc, qc);
        this.viewDataQueryResults    = viewDataQueryResults;
        this.paging                  = paging;
        this.filteredResultsExecutor = filteredResultsExecutor;
    }

    public void run()
    {
        DirectSqlQueryCachedResult queryCachedResult = null;
        if (paging.getQueryToken() != null)
        {
            uuidQueryToken = UUID.valueOf(paging.getQueryToken());
            try
            {
                // Throws on an expired entry. The null check below then re-executes, so an expired
                // token leads to a fresh query rather than an error.
                queryCachedResult = queryCache.get(uuidQueryToken);
            }
            catch (DirectSqlQueryExpiredException e)
            {
                // Forget about the expired query
                uuidQueryToken = null;
                logger.info("Query cache expider for " + paging.getQueryToken());
            }
        }
        // Reached when no token was sent, the token expired, or the cache returned null. In each
        // case a new token replaces any previous one.
        if (queryCachedResult == null)
        {
            // Execute the query and cache the results
            queryCachedResult = new DirectSqlQueryCachedResult();
            // The processor fills queryCachedResult row by row during execution, so the cache
            // entry is complete before it is stored.
            QueryResultProcessor_Paged processor = new QueryResultProcessor_Paged(this.decomposedQuery(), queryCachedResult, this.logger());
            DirectSqlExecutor.executeSqlQuery(super.sqlQuery(), processor);

            uuidQueryToken = UUID.generate();
            queryCache.put(uuidQueryToken, queryCachedResult);
        }
        // Now we have the primary result set cached.
        PagedResultRetriever resultRetriever = new PagedResultRetriever(queryCachedResult, paging.getOffset(), paging.getLimit());
        filteredResultsExecutor.execute(/* in */ resultRetriever, /* out */ viewDataQueryResults);
        // The total count comes from the whole cached result, not from the returned page, so it
        // does not shrink when only one page is served.
        viewDataQueryResults.setCountResults(new CountResults(queryCachedResult.getSize(), false));
    }

    /**
     * Must run after run(). If the token is null nothing is written, leaving any existing token in
     * the view state untouched.
     */
    public void updateViewState(GridViewState gridViewState)
    {
        if (uuidQueryToken != null)
            gridViewState.setQueryToken(uuidQueryToken.getUuidValue());
    }

    protected PerfLog.Logger logger()
    {
        return logger;
    }

    /**
     * Serves pages from the cached result at a movable offset. nInitialOffset keeps the requested
     * start while nOffset can be moved by the executor through setOffset.
     */
    private class PagedResultRetriever implements IPagedQueryExecutor
    {
        private final DirectSqlQueryCachedResult queryCachedResult;
        private final int                        nLimit;
        private final int                        nInitialOffset;
        private       int                        nOffset;

        protected PagedResultRetriever(DirectSqlQueryCachedResult queryCachedResult, int nOffset, int nLimit)
        {
            this.queryCachedResult = queryCachedResult;
            this.nLimit            = nLimit;
            this.nInitialOffset    = nOffset;
            this.nOffset           = nOffset;
        }

        public int getLimit()
        {
            return nLimit;
        }

        public int getInitialOffset()
        {
            return nInitialOffset;
        }

        public int getOffset()
        {
            return nOffset;
        }

        public void setOffset(int nOffset)
        {
            this.nOffset = nOffset;
        }

        /**
         * Each call reads the page at the current nOffset. A fresh map of unfinished rows keyed by
         * item id is built per call, so secondary queries cover only the rows of this page.
         */
        public List<Result> execute()
        {
            ArrayList<Result> results        = new ArrayList<Result>();
            HashMap<UUID, Result> mapUnprocessedRows = new HashMap<UUID, Result>();
            queryCachedResult.fetchPage(nOffset, nLimit, results, mapUnprocessedRows);

            Collection<UUID> listItemIds = mapUnprocessedRows.keySet();
            if (! listItemIds.isEmpty())
            {
                // The secondary query runs only when there are unfinished rows and the base class
                // says it is required. Otherwise those rows are returned as they are.
                if (isSecondaryQueryRequired())
                {
                    SqlQuery sqlQuerySecondary = buildSecondaryQuery(listItemIds);
                    // If no query can be built, the unfinished rows are still returned, just
                    // without their remaining data.
                    if (sqlQuerySecondary == null)
                        logger().warn("Cannot build a secondary query to retrieve the rest of results");
                    else 
                    {
                        // The secondary processor fills the Result objects held in the map in
                        // place. Nothing is added to results here.
                        QueryResultProcessor_Secondary processor = new QueryResultProcessor_Secondary(decomposedQuery(), mapUnprocessedRows, logger());
                        DirectSqlExecutor.executeSqlQuery(sqlQuerySecondary, processor);
                    }
                }
                else
                {
                    logger().debug("No secondary query required");
                }
            }
            
            return results;
        }
    }

    /**
     * Builds the cache during the primary execution by creating one cached item per SQL row and
     * filling it from that row.
     */
    private static class QueryResultProcessor_Paged implements DirectSqlExecutor.IDirectSqlResultProcessor
    {
        private final DecomposedQuery           decomposedQuery;
        private final DirectSqlQueryCachedResult queryCachedResult;
        private final PerfLog.Logger             processorLogger;
        /**
         * Only incremented inside the trace branch, so it counts rows only while tracing is
         * enabled.
         */
        private       int                        nRow = 0;

        protected QueryResultProcessor_Paged(DecomposedQuery decomposedQuery, DirectSqlQueryCachedResult queryCachedResult, PerfLog.Logger processorLogger)
        {
            this.decomposedQuery = decomposedQuery;
            this.queryCachedResult = queryCachedResult;
            this.processorLogger = processorLogger;
        }

        public void processNextRecord(SqlQueryResultRow resultRow)
        {
             UUID uuidItemId = decomposedQuery.sql_getItemIdFromDataRow(resultRow);
            if (processorLogger.isTraceEnabled())
                 processorLogger.trace("Query data row #" + nRow++ + " with itemID " + uuidItemId);

            // The item is registered in the cache before its data is filled in from the row.
            Result result = queryCachedResult.newItem(uuidItemId);
            decomposedQuery.sql_processQueryResultDataRow(resultRow, result);
        }
    }

    /**
     * Adds secondary query rows to results that already exist, looked up by item id.
     */
    private static class QueryResultProcessor_Secondary implements DirectSqlExecutor.IDirectSqlResultProcessor
    {
        private final DecomposedQuery           decomposedQuery;
        private final HashMap<UUID, Result>     mapUnprocessedRows;
        private final PerfLog.Logger            processorLogger;
        private       int                       nRow = 0;

        protected QueryResultProcessor_Secondary(DecomposedQuery decomposedQuery, HashMap<UUID, Result> mapUnprocessedRows, PerfLog.Logger processorLogger)
        {
            this.decomposedQuery = decomposedQuery;
            this.mapUnprocessedRows = mapUnprocessedRows;
            this.processorLogger = processorLogger;
        }

        public void processNextRecord(SqlQueryResultRow rowData)
        {
            UUID uuidItemId = decomposedQuery.sql_getItemIdFromDataRow(rowData);
            if (processorLogger.isTraceEnabled())
                processorLogger.trace("Secondary query data row #" + nRow++ + " with itemID " + uuidItemId);
      
            // Rows whose item id is not among this page's unfinished rows are skipped silently.
            Result result = mapUnprocessedRows.get(uuidItemId);
            if (result != null) // it had better be
                decomposedQuery.sql_processQueryResultDataRow(rowData, result);
        }
    }
}
