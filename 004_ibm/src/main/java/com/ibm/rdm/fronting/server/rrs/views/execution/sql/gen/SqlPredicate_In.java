/*
 * Tests one field against a subquery. The stored SQL string goes unchanged between IN ( and ), and
 * negation wraps the result in NOT ( ... ).
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

public class SqlPredicate_In extends SqlFieldPredicate
{
	private final String sInQuery;

	protected SqlPredicate_In(SqlPredicate_In filter)
	{
		this(filter.getField(), filter.sInQuery);
		if (filter.isNegated())
			negate();
	}
	
	protected SqlPredicate_In(SqlQMField field, String sInQuery)
	{
		super(field);
		this.sInQuery = sInQuery;
	}
	
	@Override
	public String generateSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema.SchemaContext queryTableSchemaContext)
	{
		StringBuilder sb = new StringBuilder();
		if (isNegated())
			sb.append("NOT ( ");
		sb.append(getField().generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
		sb.append(" IN ( ");
		// Appended exactly as given; no parameters are bound and nothing in the text is checked
		// here.
		sb.append(sInQuery);
		sb.append(" )");
		if (isNegated())
			sb.append(" )");
		return sb.toString();
	}
	@Override
	public SqlPredicate not()
	{
		SqlPredicate_In filter = new SqlPredicate_In(this);
		filter.negate();
		return filter;
	}
}
