/*
 * Filters on the format of a field value, for SQL queries only; it hands both predicate building
 * and applicability to the field's format check.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_FormatCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.team.repository.common.query.ast.IPredicate;

import java.util.ArrayList;

public class FilterOperation_Format
	extends AbsFilterOperation
{
	public FilterOperation_Format(
			Op op,
			String sFilterObject,
			IFieldValue_FormatCheck fvFormatCheck,
			ArrayList<String> listFilterValues)
	{
		super( op.isNot(), sFilterObject );
		
		this.fvFormatCheck = fvFormatCheck;
		// The value list is kept by reference and passed unchanged to the field when the filter is
		// built.
		this.listFilterValues = listFilterValues;
	}


	@Override
	public IPredicate buildFilter(DataQueryBuilder dataQueryBuilder)
			throws InvalidQueryStructureException
	{
		throw new InvalidQueryStructureException("Unimplemented data query");
	}

	@Override
	public SqlPredicate sql_buildFilter(SqlQueryBuilder sqlQueryBuilder)
			throws InvalidQueryStructureException
	{
		// The negation flag goes to the field instead of through negateIfNecessary, so the field
		// decides how a negated format test is expressed, and the result is returned as built.
		SqlPredicate filter =
				fvFormatCheck.sql_buildFilter_Format(sqlQueryBuilder, listFilterValues, operationIsNot() );
		return filter;
	}

	@Override
	public int getApplicability()
	{
		return fvFormatCheck.getFieldApplicability();
	}


	private final IFieldValue_FormatCheck fvFormatCheck;
	private final ArrayList<String> listFilterValues;
}
