/*
 * Turns an AstQuery into SQL, runs it on a connection it is given, and returns a row fetcher.
 * doServerQueryData checks the query, builds temp tables for IN-list values and generates SQL with
 * them. It writes the output column types back onto the query and opens a QueryFetchRows, which
 * then owns the temp tables. doQueryData wraps that path to read every row and release resources.
 * Failures are logged together with the query and its parameters, and InternalRepositoryException
 * is rewrapped with the query text.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.util.NLS;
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

/**
 * Executes a data query.
 */
public class ExecuteDataQuery {
	/**
	 * Message template that rowFetch binds with the SQL text when executing the statement fails.
	 */
	static final String ERROR_EXEC_STMT_MSG= Messages.getServerString("ExecuteDataQuery.ErrorExecutingStmt"); //$NON-NLS-1$

	/**
	 * Supplied by the caller; the temp tables are built and dropped on it, and the statement runs
	 * on it.
	 */
	private Connection fConnection;
	
	private IComponentMetadataProviderManagerService fCmpms;
	private IMappingService fMappingService;
	
	protected static Log logger = LogFactory.getLog(ExecuteDataQuery.class);
	
	public ExecuteDataQuery(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService, Connection c) {
		connection(c);
		cmpms(cmpms);
		mappingService(mappingService);
	}
	
	private void connection(Connection c) {
		fConnection= c;
	}
	
	private Connection connection() {
		return fConnection;
	}
	
	private void mappingService(IMappingService service) {
		fMappingService= service;
	}
	
	private IMappingService mappingService() {
		return fMappingService;
	}
	
	private void cmpms(IComponentMetadataProviderManagerService service) {
		fCmpms= service;
	}
	
	private IComponentMetadataProviderManagerService cmpms() {
		return fCmpms;
	}
	
	/**
	 * Each call creates a new generator from the stored services and the per-query settings.
	 */
	private SqlQueryGenerator sqlGenerator(AstQuery query, Object[] parms, boolean isReadAccessControlEnabled, UUID[] contextIds) throws InternalRepositoryException {
		return new SqlQueryGenerator(cmpms(), mappingService(), query, isReadAccessControlEnabled, contextIds);
	}
	
	public QueryFetchRows doServerQueryData(AstQuery query, Object[] parms, boolean isReadAccessControlEnabled, UUID[] contextIds) throws InternalRepositoryException, TeamRepositoryException{
		if(logger.isDebugEnabled()){
			logger.debug("-- start queryData");
			logger.debug(Msg.create("query => ", query));
			logger.debug(Msg.create("parms => ", parms));
		}
		QueryFetchRows result = null;
		long elapsed = -1;
		SqlQuery aResult= null;
		// This runs before the try, so a malformed query is neither logged by toErrorLog nor
		// rewrapped.
		query.isWellFormedCheck();
		try {
			// The temp tables are built before generation because the generator is handed them to
			// refer to in the SQL.
			InListValueTempTableManager temps= new InListValueTempTableManager(query, cmpms().getDbProvider());
			temps.build(connection());
			try {
				SqlQueryGenerator aGenerator= sqlGenerator(query, parms, isReadAccessControlEnabled, contextIds);
				aGenerator.inListTempTables(temps);
				aResult= aGenerator.generate();
				int[] outputTypes = aResult.toQueryTypeOutputShape();
				// The output shape is stored on the query; DataQueryResult later reads it through
				// getReturnTypes to type and convert each column.
				query.setReturnTypes(outputTypes);
				aResult.userSuppliedContextInfo(contextIds);
				long start= now();
				String trueSQL = aResult.query();
				int[] parameterTypes = aResult.expandedParmTypes();
				// The expanded parameters line up one-to-one with expandedParmTypes.
				Object[] expandedParameters = aResult.expandedParms(parms);
				int maxRows= query.getResultLimit();
				result = rowFetch(trueSQL, parameterTypes, expandedParameters, outputTypes, maxRows, temps, query.getMaxQueryTime());
				elapsed = now() - start;
			} finally  {
				// If a FetchRows object has been allocated, it now owns the temp table
				if (result == null) {
					// result is still null if generation or rowFetch threw, so the tables are
					// dropped here, even while an exception is propagating.
					temps.drop(connection());
				}
			}
		}
		catch(InternalRepositoryException e){
			// aResult is null when generation failed, and the log then says so instead of printing
			// SQL.
			toErrorLog(query, aResult, parms);
			logger.error("InternalRepositoryException processing query", e);
			// The new exception carries the query's Java form in its message and keeps the
			// original as its cause.
			throw new InternalRepositoryException(NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.RepositoryExceptionDuringQuery"), query.toJavaString()), e);//$NON-NLS-1$
		}
		catch(RuntimeException e){
			toErrorLog(query, aResult, parms);
			logger.error(NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.RuntimeExeceptionDuringQuery"), query.toJavaString()), e);//$NON-NLS-1$
			// Runtime exceptions are logged with the query and rethrown unchanged.
			throw e;
		}
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("--> query read took: ").append(elapsed).toString()); //$NON-NLS-1$
        }
		logger.debug("-- end queryData"); //$NON-NLS-1$            			
		logger.debug("-- end queryData"); //$NON-NLS-1$            
		
		return result; 
	}
	
	
	/**
	 * generate sql and executes the query. Load all results into a List.
	 */
	public List <Object[]> doQueryData(AstQuery query, Object[] parms, Boolean isReadAccessControlEnabled, UUID[] contextIds) throws InternalRepositoryException, TeamRepositoryException{
		// closeResources runs in finally, so the fetcher's resources are released even if allData
		// throws.
		QueryFetchRows result= doServerQueryData(query, parms, isReadAccessControlEnabled, contextIds);
		try {
			return result.allData();
		} finally {
			result.closeResources();
		}
	}
	
	/*
	 * Logs the failing query. Not called unless there is an error.
	 */
	private void toErrorLog(AstQuery q, SqlQuery aResult, Object... args) {
		StringBuffer b= new StringBuffer();
		b.append("Failing ast query\n-----------").append(q.toJavaString()).append("\n-----------\n").append(q.toDynamicJavaString()).append("\n-----------\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Each parameter is logged with a 1-based number, so two parameters give "parm 1: x" then
		// "parm 2: y", with no separator between them.
		for (int i= 0; i < args.length; i++) {
			b.append(NLS.bind("parm {0}: {1}", Integer.valueOf(i+1), args[i])); //$NON-NLS-1$
		}
		if (aResult == null) {
			b.append("failed to generate sql!"); //$NON-NLS-1$
		} else {
			b.append('\n').append(aResult.query());
		}
		logger.error(b);
	}
	
	/**
	 * Used for measuring the time it takes to run a query.
	 */
	private long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Executes the SQL statement and returns the rows fetcher for its result.
	 * 
	 * @return the rows fetcher over the query result
	 * @throws InternalRepositoryException
	 */
	private QueryFetchRows rowFetch(String sqlQuery, int[] parmTypes, Object[] parameters, int[] outputShape, int maxRows, InListValueTempTableManager tempManager, int maxQueryTime) throws InternalRepositoryException{
		try{
			// An SQLException from opening the fetcher becomes an InternalRepositoryException
			// whose message includes the SQL text.
			return new QueryFetchRows(connection(), sqlQuery, parmTypes, parameters, outputShape, cmpms().getDbProvider(), maxRows, tempManager, maxQueryTime);
        } catch (SQLException e) {
	        throw new InternalRepositoryException(NLS.bind(ERROR_EXEC_STMT_MSG, sqlQuery), e);
        }
	}	
}
