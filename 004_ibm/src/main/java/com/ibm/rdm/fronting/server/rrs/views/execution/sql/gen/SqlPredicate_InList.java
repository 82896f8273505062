/*
 * Tests one field against a list of bound parameters, rendered as the field followed by IN ( ...
 * ), with SqlQueryParamList.generateList writing the list itself.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

public class SqlPredicate_InList extends SqlFieldPredicate
{
	private final SqlQueryParamList sqlQueryParamList;

	protected SqlPredicate_InList(SqlPredicate_InList filter)
	{
		this(filter.getField(), filter.sqlQueryParamList);
		if (filter.isNegated())
			negate();
	}
	
	protected SqlPredicate_InList(SqlQMField field, SqlQueryParamList sqlQueryParamList)
	{
		super(field);
		this.sqlQueryParamList = sqlQueryParamList;
	}
	
	@Override
	public String generateSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema.SchemaContext queryTableSchemaContext)
	{
		// SQL has no empty IN list, so an empty list becomes a constant: 1=0 matches no row, and
		// the negated 1=1 matches every row.
		if (sqlQueryParamList.isEmpty())
		{
			if (isNegated())
				return "1=1"; //$NON-NLS-1$
			return "1=0"; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder();
		// A non-empty negated list wraps the whole IN test in NOT ( ... ).
		if (isNegated())
			sb.append("NOT ( ");
		sb.append(getField().generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
		sb.append(" IN ( ");
		sqlQueryParamList.generateList(sb);
		sb.append(" )");
		if (isNegated())
			sb.append(" )");
		return sb.toString();
	}
	
	@Override
	public SqlPredicate not()
	{
		SqlPredicate_InList filter = new SqlPredicate_InList(this);
		filter.negate();
		return filter;
	}
}
