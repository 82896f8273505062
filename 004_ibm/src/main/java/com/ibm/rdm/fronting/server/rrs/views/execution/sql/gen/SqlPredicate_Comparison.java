/*
 * Compares one field with a bound query parameter using a CompareOperation. It renders as the
 * field's SQL, the operator text and the parameter placeholder. Negation wraps the whole
 * comparison in NOT ( ... ) instead of inverting the operator.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.CompareOperation;

public class SqlPredicate_Comparison extends SqlFieldPredicate
{
	private final SqlQueryParameter parameter; // this is the parameter with the data object value
	private final CompareOperation operation;

	protected SqlPredicate_Comparison(SqlPredicate_Comparison filter)
	{
		// Shares the field, parameter and operation with the source, and copies its negation.
		this(filter.getField(), filter.parameter, filter.operation);
		if (filter.isNegated())
			negate();
	}
	
	protected SqlPredicate_Comparison(SqlQMField field, SqlQueryParameter parameter, CompareOperation operation)
	{
		super(field);
		this.parameter = parameter;
		this.operation = operation;
	}
	
	@Override
	public String generateSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema.SchemaContext queryTableSchemaItemContext)
	{
		StringBuilder sb = new StringBuilder();
		if (isNegated())
			sb.append("NOT ( ");
		// The value never enters the SQL text, only its placeholder; the field resolves through
		// the caller's base aliases and schema context.
		sb.append(getField().generateFieldSql(tableAliasesBase, queryTableSchemaItemContext, false));
		sb.append(" ");
		sb.append(operation.operationToString());
		sb.append(" ");
		sb.append(parameter.getPlaceholder());
		if (isNegated())
			sb.append(" )");
		return sb.toString();
	}
	@Override
	public SqlPredicate not()
	{
		SqlPredicate_Comparison filter = new SqlPredicate_Comparison(this);
		filter.negate();
		return filter;
	}
}
