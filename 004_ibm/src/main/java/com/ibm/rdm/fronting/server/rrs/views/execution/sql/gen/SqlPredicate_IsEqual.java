/*
 * Tests whether one field equals a bound parameter, writing the field's SQL, an operator and the
 * parameter's placeholder.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

public class SqlPredicate_IsEqual extends SqlFieldPredicate
{
	private final SqlQueryParameter parameter; // this is the parameter with the data object value

	protected SqlPredicate_IsEqual(SqlPredicate_IsEqual filter)
	{
		this(filter.getField(), filter.parameter);
		if (filter.isNegated())
			negate();
	}
	
	protected SqlPredicate_IsEqual(SqlQMField field, SqlQueryParameter parameter)
	{
		super(field);
		this.parameter = parameter;
	}
	
	@Override
	public String generateSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema.SchemaContext queryTableSchemaContext)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getField().generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
		// Unlike the other field predicates, negation swaps the operator to != instead of wrapping
		// in NOT ( ... ). Under SQL null rules, neither the equal nor the not-equal form matches a
		// row whose field is NULL.
		if (isNegated())
			sb.append(" != ");
		else
			sb.append(" = ");
		sb.append(parameter.getPlaceholder());
		return sb.toString();
	}
	
	@Override
	public SqlPredicate not()
	{
		SqlPredicate_IsEqual filter = new SqlPredicate_IsEqual(this);
		filter.negate();
		return filter;
	}
}
