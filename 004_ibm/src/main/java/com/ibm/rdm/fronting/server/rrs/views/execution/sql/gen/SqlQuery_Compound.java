/*
 * Combines several plain sub-queries into one SQL statement joined by UNION ALL, optionally
 * followed by an ORDER BY clause. The constructor numbers each sub-query and collects every
 * sub-query's select aliases into one sorted list, which the build methods pass back to each
 * sub-query when it renders its text. Parameters are bound in the same order as their placeholders
 * appear: the compound's own first part, then each sub-query in list order. The chosen QueryFormat
 * decides whether text is raw, rewritten with question marks, or rewritten with debug values.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.run.DirectSqlExecutor;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlQuery_Compound extends SqlQuery {
	
	/**
	 * Sub-queries in the order they are emitted and bound; the constructor stores this list as
	 * given.
	 */
	private final List<SqlQuery_Plain> listSubQueries;
	private final List<String> listOrderFieldAliases;
	/**
	 * Union of all sub-queries' select aliases, filled and sorted once in the constructor.
	 */
	private final ArrayList<SqlQuery_Plain.FieldAliasWithType> listSelectFieldAliases = new ArrayList<SqlQuery_Plain.FieldAliasWithType>();


	public SqlQuery_Compound(List<SqlQuery_Plain> listSubQueries,
			List<String> listOrderFieldAliases) 
	{
		this.listSubQueries = listSubQueries;
		this.listOrderFieldAliases = listOrderFieldAliases;
		
		int nSubQueryNo = 0;
		for (SqlQuery_Plain query : this.listSubQueries) {
			// The counter is incremented before use, so sub-queries are numbered 1, 2, 3 and so
			// on.
			nSubQueryNo++;
			query.setSubQuery(nSubQueryNo);
			query.gatherSelectFieldAliases(listSelectFieldAliases);
		}
		
		// Sorting relies on FieldAliasWithType being Comparable, and gives every sub-query the
		// same fixed alias order.
		Collections.sort(listSelectFieldAliases);
	}

	@Override
	public void prepareTempTables(DirectSqlExecutor.TempTableHandler tempTableHandler) {
		// Large value lists from all sub-queries are pooled so the inherited overload prepares
		// their temp tables in one pass.
		ArrayList<LargeSqlQueryParamList> listLargeValueLists = new ArrayList<LargeSqlQueryParamList>();
		for (SqlQuery_Plain query : listSubQueries) {
			query.collectLargeValueList(listLargeValueLists);
		}
		
		this.prepareTempTables(tempTableHandler, listLargeValueLists);
	}
	
	@Override
	public String build(DirectSqlExecutor.Rewriter rewriter) {
		return this.toString(QueryFormat.WITH_QUESTION_MARKS, rewriter);
	}

	@Override
	public String buildWithParametersToDebug(DirectSqlExecutor.Rewriter rewriter) {
		return this.toString(QueryFormat.WITH_PARAMETERS_TO_DEBUG, rewriter);
	}
	
	@Override
	public void passParameters(PreparedStatement statement, IDbProvider dbProvider)
			throws SQLException 
	{
		// The base part binds first, starting from index 0; each call returns the last index used,
		// so the next sub-query continues from there.
		int nLastParamIndex = this.passParameters(0, statement, dbProvider);
		
		for (SqlQuery_Plain query : listSubQueries) {
			nLastParamIndex = query.passParameters(nLastParamIndex, statement, dbProvider);
		}
	}
	
	@Override
	protected boolean checkIfHasSelectFieldAlias(String sColumnLabel) {
		// Linear scan with exact, case-sensitive matching against the gathered aliases.
		for (SqlQuery_Plain.FieldAliasWithType fieldAlias : listSelectFieldAliases) {
			if (fieldAlias.getAlias().equals(sColumnLabel)) return true;
		}
		
		return false;
	}
	

    @Override
	public String toString() 
    {
    	return this.toString(QueryFormat.RAW, null);
    }
    
    private String toString(QueryFormat queryFormat, DirectSqlExecutor.Rewriter rewriter) 
    {
    	StringBuilder sb = new StringBuilder();
    	
    	switch (queryFormat) {
		case RAW:
	    	sb.append(this.getQueryFirstPart());
			break;
		case WITH_QUESTION_MARKS:
			// A non-null rewriter is required here; the public toString passes null only together
			// with RAW.
			String unrewritten = replaceParametersWithQuestionMarks(getQueryFirstPart());
			sb.append(rewriter.rewriteQuery(unrewritten));
			break;
		case WITH_PARAMETERS_TO_DEBUG:
			unrewritten = replaceParametersWithValuesToDebug(getQueryFirstPart());
			sb.append(rewriter.rewriteQuery(unrewritten));
			break;
		}
    	
        boolean bFirstQuery = true;
        for (SqlQuery_Plain query : listSubQueries) {
        	if (bFirstQuery) {
        		bFirstQuery = false;
        	}
        	else {
        		// UNION ALL keeps duplicate rows coming from different sub-queries.
        		sb.append("\nUNION ALL\n");
        	}
        	
        	switch (queryFormat) {
    		case RAW:
            	sb.append(query.toString());
    			break;
    		case WITH_QUESTION_MARKS:
            	sb.append(query.build(rewriter, listSelectFieldAliases));
    			break;
    		case WITH_PARAMETERS_TO_DEBUG:
            	sb.append(query.buildWithParametersToDebug(rewriter, listSelectFieldAliases));
    			break;
    		}
        }
        
        if (!listOrderFieldAliases.isEmpty()) {
            sb.append("\nORDER BY ");
            
            boolean bFirstField = true;
            for (String sAliasWithOrder : listOrderFieldAliases) {
            	if (bFirstField) {
            		bFirstField = false;
            	}
            	else {
            		sb.append(", ");
            	}
        		sb.append(sAliasWithOrder);
            }
            
            // QUERY_NO is appended as the last sort key, only when other keys exist; for example,
            // ["A DESC"] yields "ORDER BY A DESC, QUERY_NO ASC".
            sb.append(", ");
            sb.append("QUERY_NO");
            sb.append(" ASC");
        }
        
        if (DirectSqlExecutor.getDbVendor() == DirectSqlExecutor.DbVendor.DB2) {
        	// DB2 optimization guideline: query optimization class 2 for this statement
        	sb.append("\n/* <OPTGUIDELINES><QRYOPT VALUE=\"2\"/></OPTGUIDELINES> */ ");
        }
        
        return sb.toString();
    }
    
    private enum QueryFormat 
    {
    	RAW,
    	WITH_QUESTION_MARKS,
    	WITH_PARAMETERS_TO_DEBUG,
    	;
    }
}
