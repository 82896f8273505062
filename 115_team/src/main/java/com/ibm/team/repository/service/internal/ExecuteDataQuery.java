/*
 * Turns an AST query into SQL and runs it over one JDBC connection, returning either a row cursor
 * or all rows at once. doServerQueryData checks the query, builds temp tables for in-list values
 * on the connection, generates SQL that refers to those tables, writes the output types back onto
 * the query and opens the cursor. When a cursor is returned, it takes over the temp tables;
 * otherwise they are dropped before the method exits. doQueryData reads every row from that cursor
 * and then closes its resources.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;
import com.ibm.team.repository.service.internal.db.util.InListValueTempTableManager;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQuery;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQueryGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecuteDataQuery {

    static final String ERROR_EXEC_STMT_MSG = Messages
            .getServerString("ExecuteDataQuery.ErrorExecutingStmt"); //$NON-NLS-1$

    /**
     * All temp tables and statements use this connection; this class never closes it.
     */
    private Connection fConnection;

    private IComponentMetadataProviderManagerService fCmpms;

    private IMappingService fMappingService;

    /**
     * Shared by all instances; debug output is guarded by isDebugEnabled so the messages are only
     * built when needed.
     */
    protected static Log logger = LogFactory.getLog(ExecuteDataQuery.class);

    public ExecuteDataQuery(IComponentMetadataProviderManagerService cmpms,
            IMappingService mappingService, Connection c) {
        connection(c);
        cmpms(cmpms);
        mappingService(mappingService);
    }

    private void connection(Connection c) {
        fConnection = c;
    }

    private Connection connection() {
        return fConnection;
    }

    private void mappingService(IMappingService aService) {
        fMappingService = aService;
    }

    private IMappingService mappingService() {
        return fMappingService;
    }

    private void cmpms(IComponentMetadataProviderManagerService aService) {
        fCmpms = aService;
    }

    private IComponentMetadataProviderManagerService cmpms() {
        return fCmpms;
    }

    private SqlQueryGenerator sqlGenerator(AstQuery query,
            boolean isReadAccessControlEnabled, UUID[] contextIds)
            throws InternalRepositoryException {
        return new SqlQueryGenerator(this.cmpms(), this.mappingService(),
                query, isReadAccessControlEnabled, contextIds);
    }

    /**
     * The returned cursor holds the temp tables and the open statement, so the caller must close
     * its resources. InternalRepositoryException and RuntimeException are logged with the AST and
     * the parameters before propagating; the first is rewrapped with the query's Java form, and
     * the second is rethrown as it is.
     */
    public QueryFetchRows doServerQueryData(AstQuery query, Object[] parms,
            boolean isReadAccessControlEnabled, UUID[] contextIds)
            throws InternalRepositoryException, TeamRepositoryException {

        if (logger.isDebugEnabled()) {
            logger.debug("-- start queryData"); //$NON-NLS-1$
            logger.debug(Msg.create("query => ", query)); //$NON-NLS-1$
            logger.debug(Msg.create("parms => ", parms)); //$NON-NLS-1$
        }

        QueryFetchRows result = null;
        long elapsed = -1;
        SqlQuery aResult = null;

        // Runs before any temp table is built, so a malformed query creates no database objects.
        query.isWellFormedCheck();

        try {
            InListValueTempTableManager temps = new InListValueTempTableManager(
                    query, cmpms().getDbProvider());
            // The tables must exist on this connection before SQL generation, because the
            // generator is given them and the statement runs on the same connection.
            temps.build(this.connection());

            try {
                SqlQueryGenerator aGenerator = sqlGenerator(query,
                        isReadAccessControlEnabled, contextIds);
                aGenerator.inListTempTables(temps);
                aResult = aGenerator.generate();

                // the shape of the JDBC result set obtained from executing the
                // query
                int[] outputTypes = aResult.toQueryTypeOutputShape();
                // Add result type info back to the query
                query.setReturnTypes(outputTypes);                
                // The context ids are passed to the generated query after generation, alongside
                // the read-access setting given to the generator.
                aResult.userSuppliedContextInfo(contextIds);

                // The timer starts after SQL generation, so the elapsed time covers only opening
                // the cursor.
                long start = now();

                String trueSQL = aResult.query();
                int[] parameterTypes = aResult.expandedParmTypes();
                // The caller's parameters are expanded to match the generated SQL, which may
                // differ in count from the AST parameters; their types come from the same
                // generated query.
                Object[] expandedParameters = aResult.expandedParms(parms);

                int maxRows = query.getResultLimit();

                result = rowFetch(trueSQL, parameterTypes,
                        expandedParameters, outputTypes, maxRows, temps,
                        query.getMaxQueryTime());

                // This stays at -1 when no fetch completed, but it is only logged on the success
                // path.
                elapsed = now() - start;
            } finally {
                /*
                 * the temp tables are only dropped here if no result was
                 * produced; otherwise they are handed to the result
                 */
                if (result == null) {
                    // A non-null result means the cursor owns the temp tables, so dropping them
                    // here would break reads from it.
                    temps.drop(connection());
                }
            }
        } catch (InternalRepositoryException e) {
            toErrorLog(query, aResult, parms);
            logger.error("InternalRepositoryException processing query", e); //$NON-NLS-1$
            throw new InternalRepositoryException(
                    NLS
                            .bind(
                                    Messages
                                            .getServerString("RdbRepositoryDataMediator.RepositoryExceptionDuringQuery"), //$NON-NLS-1$
                                    query.toJavaString(), new Object[0]), e);
        } catch (RuntimeException e) {
            toErrorLog(query, aResult, parms);
            logger
                    .error(
                            NLS
                                    .bind(
                                            Messages
                                                    .getServerString("RdbRepositoryDataMediator.RuntimeExeceptionDuringQuery"), //$NON-NLS-1$
                                            query.toJavaString(), new Object[0]),
                            e);
            throw e;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("--> query read took: ") //$NON-NLS-1$
                    .append(elapsed).toString());

            logger.debug("-- end queryData"); //$NON-NLS-1$
        }

        if (logger.isDebugEnabled()) {
            logger.debug("-- end queryData"); //$NON-NLS-1$
        }
        
        return result;        
      
    }    
    /**
     * isReadAccessControlEnabled must not be null, because it is unboxed when passed on. All rows
     * are loaded into memory, and the cursor is closed even when reading fails.
     */
    public List<Object[]> doQueryData(AstQuery query, Object[] parms,
            Boolean isReadAccessControlEnabled, UUID[] contextIds)
            throws InternalRepositoryException, TeamRepositoryException {

        QueryFetchRows result = doServerQueryData(query, parms,
                isReadAccessControlEnabled, contextIds); 
        try {
            return result.allData();
        } finally {
            result.closeResources();
        }
        
    }

    /**
     * The parameter array is received as the varargs array itself, so each parameter is logged
     * separately and numbered from 1, e.g. {"x", 5} gives "parm 1: x" and "parm 2: 5". A null SQL
     * result means generation failed before any SQL existed.
     */
    private void toErrorLog(AstQuery q, SqlQuery aResult, Object... args) {
        StringBuffer b = new StringBuffer();

        b.append("Failing ast query\n-----------").append( //$NON-NLS-1$
                q.toJavaString()).append("\n-----------\n").append( //$NON-NLS-1$
                q.toDynamicJavaString()).append("\n-----------\n"); //$NON-NLS-1$

        for (int i = 0; i < args.length; i++) {
            b.append(NLS.bind("parm {0}: {1}", Integer.valueOf(i + 1), //$NON-NLS-1$
                    new Object[] { args[i] }));
        }

        if (aResult == null) {
            b.append("failed to generate sql!"); //$NON-NLS-1$
        } else
            b.append('\n').append(aResult.query());

        logger.error(b);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * A SQLException from opening the cursor is wrapped in an internal exception whose message
     * includes the SQL text, and that is then rewrapped by the caller's handler.
     */
    private QueryFetchRows rowFetch(String sqlQuery, int[] parmTypes,
            Object[] parameters, int[] outputShape, int maxRows,
            InListValueTempTableManager tempManager, int maxQueryTime)
            throws InternalRepositoryException {
        try {
            return new QueryFetchRows(connection(), sqlQuery, parmTypes,
                    parameters, outputShape, cmpms().getDbProvider(), maxRows,
                    tempManager, maxQueryTime);
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(NLS.bind(
                    ERROR_EXEC_STMT_MSG, sqlQuery), e);
        }
    }
}
