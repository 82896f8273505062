package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;

import java.util.List;

/**
 * 	Field value capability for filtering on formatted text content
 */
public interface IFieldValue_FormatCheck extends IFieldValue 
{
	/**
	 * 	Determine if field contains Text formatting for sub-criteria value
	 * 
	 * 	@param		sqlQueryBuilder		SqlQueryBuilder instance utilized in building of SQL query
	 * 	@param		listWords			sub-criteria value words
	 *	@param		bTruth				is condition to be met or is condition to be not met
	 *
	 *	@return		SQL predicate reflecting the proposed criteria
	 *
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid
	 *  
	 *	@see		IFieldValue
	 */
	public SqlPredicate sql_buildFilter_Format(SqlQueryBuilder sqlQueryBuilder, List<String> listWords, boolean bTruth)
		throws InvalidQueryStructureException;
}
