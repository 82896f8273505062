/*
 * Runs item and data queries on the server, either scoped to a set of context ids or unscoped, and
 * times each one into range counters. Public query methods prepare the query: they convert the
 * parameters, cast to AstQuery, log and validate it. They then hand a block to the internal
 * transaction service, and the block calls doExecuteItemQuery or doExecuteDataQuery. Those pick
 * serverPerformQuery or performQuery according to a transaction flag taken before the block ran,
 * wrap the rows and record duration and parameter count. The counters exist only between activate
 * and deactivate, so queries must run in that window.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.IQueryResult;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;

import java.util.List;

/**
 * Service which allows queries against server side data
 */

public class ServerQueryService extends AbstractQueryService implements IServerQueryService  {

    private static final String QUERY_IS_NULL_ERROR = "Query parameter cannot be null.";
    private static final String PARAMETERS_ARE_NULL_ERROR = "Query parameters cannot be null.";
    /**
     * Group and per-kind names under which Counters registers its range counters with
     * ICounterService.
     */
    private static final String PROCESSING_GROUP = "Query Processing";
    private static final String ITEM_NAME = "Item Queries";
    private static final String DATA_NAME = "Data Queries";

    /**
     * Built in activate and set to null in deactivate; recording a query outside that window
     * dereferences null.
     */
    private Counters itemCounters;
    private Counters dataCounters;

    /**
     * Reads the system property, then scopes the query to the caller's user and public contexts
     * when there are few of them, otherwise runs it with no context ids.
     */
    public IDataQueryResult queryData(final IDataQuery query, final Object[] parms) throws TeamRepositoryException {

        // Read on every call and compared with equals, so only the exact string "true" (the
        // default) enables scoping; "TRUE" or "yes" both fall through to the unscoped path.
        String optimizeUsingNewQueryAPI = System.getProperty("com.ibm.team.repository.optimizeQueryPerfUsingNewAPI", Boolean.TRUE.toString());

        if (optimizeUsingNewQueryAPI.equals(Boolean.TRUE.toString())) {
            UUID[] userContexts = getUserAndPublicContexts();
            // When there are only a few user and public contexts, scope the
            // query to those contexts.
            if (userContexts.length <= 3) {
                 // With two contexts the query goes through queryDataInContext; with four it skips
                 // this and reaches doQueryData with null context ids.
                 return queryDataInContext(query, parms, userContexts);
                  }
                }
        return doQueryData(query, parms, null);
    }

    /**
     * The caller's ids pass through constructContextIdArray before doQueryData sees them.
     */
    public IDataQueryResult queryDataInContext(final IDataQuery dataQuery, Object[] parms, final UUID[] contextIds) throws TeamRepositoryException {
        final UUID[] newContextIds = constructContextIdArray(contextIds);
        return doQueryData(dataQuery, parms, newContextIds);
    }

    /**
     * Same property and three-context threshold as queryData, ending in executeItemQuery with no
     * read-access override.
     */
    public IItemQueryResult queryItems(final IItemQuery query, final Object[] parms) throws TeamRepositoryException {

        final String optimizeUsingNewQueryAPI = System.getProperty("com.ibm.team.repository.optimizeQueryPerfUsingNewAPI", Boolean.TRUE.toString());

        if (optimizeUsingNewQueryAPI.equals(Boolean.TRUE.toString())) {
            final UUID[] userAndPublicContexts = getUserAndPublicContexts();
            if (userAndPublicContexts.length <= 3) {
                return queryItemsInContext(query, parms, userAndPublicContexts);
            }
        }

        return executeItemQuery(query, parms, null, null);
    }

    public IItemQueryResult queryItemsInContext(final IItemQuery itemQuery, Object[] parameters, final UUID[] contextIds) throws TeamRepositoryException {
        final UUID[] newContextIds = constructContextIdArray(contextIds);
        return executeItemQuery(itemQuery, parameters, newContextIds, null);
    }

    /**
     * Passes Boolean.FALSE as overrideReadAccessControl, where every other item path passes null,
     * and applies no context scoping.
     */
    public IItemQueryResult queryItemsPermissionsUnAware(IItemQuery itemQuery, Object[] parameters) throws TeamRepositoryException {
        return executeItemQuery(itemQuery, parameters, null, Boolean.FALSE);
    }

    /**
     * Checks the current transaction with checkValidTransaction(1) before any preparation, then
     * runs the prepared query through runReadUncommittedTransaction instead of runInTransaction.
     * No null checks on the query or parameters run here.
     */
    public IItemQueryResult uncommittedQueryItems(final IItemQuery query, final Object[] parms) throws TeamRepositoryException {

            getService(ITransactionService.class).checkValidTransaction(1);

            final Object[] parameters = convertParms(parms);

            final AstQuery astQuery = (AstQuery)query;

            logQuery(astQuery, parameters);

            // Validate the input arguments and the query before asking the
            // transaction service to run this operation.
            computeAndValidateInputArgs(astQuery);
            validateQueryElementsOfSameRoot(astQuery);

            // Taken outside the block so the choice between serverPerformQuery and performQuery
            // follows the caller's transaction type, not whatever type is current inside the
            // block.
            final boolean inTransaction = isInTransaction(); // evaluated before the block runs
            final IRepositoryRunnable<IItemQueryResult> block = new IRepositoryRunnable<IItemQueryResult>() {
               public IItemQueryResult run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                   return doExecuteItemQuery(astQuery, parameters, null, null, txMediator, inTransaction);
               }
            };

            return getInternalTransactionService().runReadUncommittedTransaction(block);
        }

    /**
     * Shared path for queryItems, queryItemsInContext and queryItemsPermissionsUnAware: context
     * ids and the override flag flow unchanged into doExecuteItemQuery.
     */
    private IItemQueryResult executeItemQuery(final IItemQuery query, final Object[] parms, final UUID[] contextIds, final Boolean overrideReadAccessControl) throws TeamRepositoryException {

        final Object[] parameters = convertParms(parms);

        final AstQuery astQuery = (AstQuery)query;

        logQuery((AstQuery)query, parms);

        // A null query or a null converted parameter array fails with IllegalArgumentException
        // before validation or any transaction work.
        if (query == null) {
            throw  new IllegalArgumentException(QUERY_IS_NULL_ERROR);
        }
        if (parameters == null) {
            throw  new IllegalArgumentException(PARAMETERS_ARE_NULL_ERROR);
        }

        // Validate the input arguments and the query before asking the
        // transaction service to run this operation.
        computeAndValidateInputArgs(astQuery);
        validateQueryElementsOfSameRoot(astQuery);

        final boolean inTransaction = isInTransaction(); // evaluated before the block runs
            // runInTransaction returns whatever the block returns, so the ItemQueryResult built
            // inside is the method's result.
            return getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<IItemQueryResult>() {
                public IItemQueryResult run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    IItemQueryResult result = doExecuteItemQuery(astQuery, parameters, contextIds, overrideReadAccessControl, txMediator, inTransaction);
                    return result;
                 }
            });

    }

    /**
     * Inside a transaction the mediator's serverQueryData yields QueryFetchRows; otherwise
     * performQuery yields an Object[][]. Both are wrapped in an ItemQueryResult typed by the
     * query's return type.
     */
    private IItemQueryResult doExecuteItemQuery(final AstQuery query, final Object[] parameters, final UUID[] contextIds, final Boolean overrideReadAccessControl, final IRepositoryDataMediator txMediator, boolean inTransaction) throws TeamRepositoryException{

        long start = now();

        final IItemQueryResult result;
        if (inTransaction) {
            final QueryFetchRows data = serverPerformQuery(query, parameters, contextIds, overrideReadAccessControl, txMediator);
            result = new ItemQueryResult(data, query.getReturnType());
        } else {
            final Object[][] data = performQuery(query, parameters, contextIds, overrideReadAccessControl, txMediator);
            result = new ItemQueryResult(data, query.getReturnType());
        }

        // The elapsed time covers the fetch and the result wrapping, and is passed on as
        // durationMs.
        long duration = now() - start;
        recordItemCounters(duration, parameters, result);
        return result;
    }

    /**
     * Mirrors uncommittedQueryItems for data queries; the selected names are read from the query
     * before the block and handed to DataQueryResult.
     */
    public IDataQueryResult uncommittedQueryData(final IDataQuery query, final Object[] parms) throws TeamRepositoryException {

        getService(ITransactionService.class).checkValidTransaction(1);

        final Object[] parameters = convertParms(parms);

        final AstQuery astQuery = (AstQuery)query;

        logQuery(astQuery, parameters);

        final List names = getNamesFrom (astQuery);
        // Validate the input arguments and the query before asking the
        // transaction service to run this operation.
        computeAndValidateInputArgs(astQuery);
        validateQueryElementsOfSameRoot(astQuery);

        final boolean inTransaction = isInTransaction(); // evaluated before the block runs
        final IRepositoryRunnable<IDataQueryResult> block = new IRepositoryRunnable<IDataQueryResult>() {
            public IDataQueryResult run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
               return doExecuteDataQuery(astQuery, names, parameters, null, null, txMediator, inTransaction);
            }
        };

        return getInternalTransactionService().runReadUncommittedTransaction(block);

    }

    /**
     * Unlike executeItemQuery, the query is validated and its names read before the null checks on
     * query and parameters.
     */
    private IDataQueryResult doQueryData(final IDataQuery query, final Object[] parms, final UUID[] contextIds) throws TeamRepositoryException {

        final Object[] parameters = convertParms(parms);

        final AstQuery astQuery = (AstQuery)query;

        logQuery(astQuery, parms);

        final List names = getNamesFrom (astQuery);
        // Validate the input arguments and the query before asking the
        // transaction service to run this operation.
        computeAndValidateInputArgs(astQuery);
        validateQueryElementsOfSameRoot(astQuery);

        if (query == null) {
            throw  new IllegalArgumentException(QUERY_IS_NULL_ERROR);
        }
        if (parameters == null) {
            throw  new IllegalArgumentException(PARAMETERS_ARE_NULL_ERROR);
        }

        final boolean inTransaction = isInTransaction(); // evaluated before the block runs
        return getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<IDataQueryResult>() {
            public IDataQueryResult run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IDataQueryResult result = doExecuteDataQuery(query, names, parameters, contextIds, null, txMediator, inTransaction);
                return result;
             }
        });

    }

    /**
     * Same structure as doExecuteItemQuery, but the result is a DataQueryResult carrying the query
     * and its names; every caller shown passes null for overrideReadAccessControl.
     */
    private IDataQueryResult doExecuteDataQuery(final IDataQuery query, final List names, final Object[] parameters, final UUID[] contextIds, final Boolean overrideReadAccessControl, IRepositoryDataMediator txMediator, boolean inTransaction) throws TeamRepositoryException {

        long start = now();
        final IDataQueryResult dataQueryResult;
        if (inTransaction) {
            final QueryFetchRows result = serverPerformQuery(query, parameters, contextIds, overrideReadAccessControl, txMediator);
            dataQueryResult = new DataQueryResult(result, query, names);
        } else {
            final Object[][] result = performQuery(query, parameters, contextIds, overrideReadAccessControl, txMediator);
            dataQueryResult = new DataQueryResult(result, query, names);
        }
        long duration = now() - start;
        recordDataCounters(duration, parameters, dataQueryResult);
        return dataQueryResult;
    }

    @Override
    protected void activate() {
        // Sets a static logger shared by all AbstractQueryResult instances.
        AbstractQueryResult.LOG = getLog();
        ICounterService counterService = super.getService(ICounterService.class);
        itemCounters = new Counters(counterService, ITEM_NAME);
        dataCounters = new Counters(counterService, DATA_NAME);
    }

    @Override
    protected void deactivate() {
        itemCounters = null;
        dataCounters = null;
    }

    /**
     * Records parameters.length as the parameter count and 0 as total rows; a query taking 15 with
     * two parameters adds 15, 2 and 0 to the three item counters.
     */
    private void recordItemCounters(long durationMs, Object[] parameters, IQueryResult aResult) {
        itemCounters.recordQueryCounters(durationMs, parameters.length, 0);
    }

    private void recordDataCounters(long durationMs, Object[] parameters, IQueryResult aResult) {
        dataCounters.recordQueryCounters(durationMs, parameters.length, 0);
    }

    /**
     * One set of three range counters per query kind (item or data), all registered under
     * PROCESSING_GROUP.
     */
    private static class Counters {
        final ICounterService svc;
        final IIntegralRangeCounter durationRange;
        final IIntegralRangeCounter numParametersRange;
        final IIntegralRangeCounter totalRowsRange;

        Counters(ICounterService svc, String queryType) {
            this.svc = svc;
            this.durationRange = svc.createIntegralRangeCounter(PROCESSING_GROUP, queryType, "Duration");
            this.numParametersRange = svc.createIntegralRangeCounter(PROCESSING_GROUP, queryType, "Parameter Count");
            this.totalRowsRange = svc.createIntegralRangeCounter(PROCESSING_GROUP, queryType, "Total Rows");
        }

        /**
         * Every call updates all three counters, so each query adds exactly one sample to each
         * range.
         */
        void recordQueryCounters(long durationMs, int numParameters, int totalRows) {
            svc.updateIntegralRangeCounter(durationRange, durationMs);
            svc.updateIntegralRangeCounter(numParametersRange, numParameters);
            svc.updateIntegralRangeCounter(totalRowsRange, totalRows);
        }
    }

    /**
     * Replaces the parameters with the result of checking them against the AstQuery's declared
     * parameter types, logs the query with deferred writes, then lets the mediator fetch the rows.
     * A query that is not an AstQuery fails with ClassCastException.
     */
    protected QueryFetchRows serverPerformQuery(IQuery query, Object[] parameters, UUID[] contextIds, Boolean overrideReadAccessControl, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        parameters = validateParameterTypes(((AstQuery) query).getParameterTypes(), parameters);
        logQueryWithDeferredWrites(query, txMediator);
        return txMediator.serverQueryData(getComponentMetadataProviderManagerService(), getMappingService(), (AstQuery) query, parameters, overrideReadAccessControl, contextIds);
    }

    /**
     * Any transaction type other than 1, the value the uncommitted methods pass to
     * checkValidTransaction, counts as being in a transaction.
     */
    private boolean isInTransaction() {
        int txType = getService(ITransactionService.class).currentTransactionType();
        if (txType != 1) {
            return true;
        }
        return false;
    }

}
