package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;

/**
 * Renders a correlated EXISTS subquery over a second table, matching a source reference column
 * against either a given field or the table's JZ_PARENT_ID column.
 */
public class SqlPredicate_Exists extends SqlPredicate
{
	private final SqlQMTable table; 
	private final SqlQMField fieldSourcePrimaryId;
	private final SqlQMField fieldSourceChildReference;
	private final String sParentReference;
	private final SqlQMField fieldParentReference;
	private final boolean bCheckParentReferenceForNull;
	private final SqlPredicate[] arrSubPredicates;

	/**
	 * construct an EXISTS predicate that matches the source reference field against the given reference field of the joined table.
	 * Further search arguments can be applied in the sub-predicates that will be applied to the joined table.
	 * 
	 * @param fieldSourceChildReference the reference id as found on the left side
	 * @param fieldParentReferenceId the reference id as found in the right side
	 * @param arrSubPredicates an optional array of predicates to be applied to the joined table
	 */
	public SqlPredicate_Exists(SqlQMField fieldSourceChildReference, SqlQMField fieldParentReferenceId, SqlPredicate ... arrSubPredicates)
	{
		super();
		// The joined table is taken from the reference field, so that field must belong to the
		// table searched.
		this.table = fieldParentReferenceId.getTable();

		// reserve fields for later validation of existing reference
		fieldSourcePrimaryId = null;
		this.fieldSourceChildReference = fieldSourceChildReference;
		sParentReference = null;
		this.fieldParentReference = fieldParentReferenceId;
		this.bCheckParentReferenceForNull = false;
		
		this.arrSubPredicates = arrSubPredicates;
	}

	/**
	 * construct an EXISTS predicate that matches the source reference field against the parent id column of the joined table.
	 * When negated and bCheckParentReferenceForNull is set, the source primary id field is additionally required to be not null.
	 * Further search arguments can be applied in the sub-predicates that will be applied to the joined table.
	 * 
	 * @param fieldSourcePrimaryId the primary id field on the left side
	 * @param fieldSourceChildReference the reference id field on the left side
	 * @param tableParentReference the table on the right side
	 * @param bCheckParentReferenceForNull determines if the negated form also checks the source id and reference fields for null
	 * @param arrSubPredicates an optional array of predicates to be applied to the joined table
	 */
	public SqlPredicate_Exists(SqlQMField fieldSourcePrimaryId, SqlQMField fieldSourceChildReference, SqlQMTable tableParentReference, boolean bCheckParentReferenceForNull,
			SqlPredicate ... arrSubPredicates)
	{
		super();
		this.table = tableParentReference;
		
		// reserve fields for later validation of existing reference
		this.fieldSourcePrimaryId = fieldSourcePrimaryId;
		this.fieldSourceChildReference = fieldSourceChildReference;
		// The parent id column is used by name, since no field object describes it.
		sParentReference = JafQueryHelper.JZ_PARENT_ID;
		fieldParentReference = null;
		this.bCheckParentReferenceForNull = bCheckParentReferenceForNull;
		
		this.arrSubPredicates = arrSubPredicates;
	}

	private SqlPredicate_Exists(SqlPredicate_Exists filter)
	{
		this.table = filter.table;
		this.fieldSourcePrimaryId = filter.fieldSourcePrimaryId;
		this.fieldSourceChildReference = filter.fieldSourceChildReference;
		this.sParentReference = filter.sParentReference;
		this.fieldParentReference = filter.fieldParentReference;
		this.bCheckParentReferenceForNull = filter.bCheckParentReferenceForNull;
		this.arrSubPredicates = filter.arrSubPredicates;
		if (filter.isNegated())
			negate();
	}

	@Override
	public String generateSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema.SchemaContext queryTableSchemaContext)
	{
		// Uses a separate alias set so the subquery's table does not clash with aliases of the
		// outer query.
		SqlQuery_Plain.ITableAliases tableAliases = sqlQuery.extraTableAliases();
		String sTableAlias = tableAliases.get(table);
		
		StringBuilder sb = new StringBuilder();
		sb.append("\n\t");
		if (isNegated())
		{
			// Opens three parentheses here that the closing " ) ) )" further down must match; the
			// two places must change together.
			if (bCheckParentReferenceForNull)
			{
				sb.append("( ");
				sb.append(fieldSourcePrimaryId.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
				sb.append(" IS NOT NULL AND ( ");
				sb.append(fieldSourceChildReference.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
				sb.append(" IS NULL OR ");
				sb.append(fieldSourceChildReference.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
				sb.append(" IS NOT NULL AND ( ");
			}
			sb.append("NOT ");
		}
		sb.append("EXISTS ( SELECT 1 FROM {").append(table.getSqlName()).append(" ").append(sTableAlias).append("}");
		SqlQuery_Plain.VersionJoin versionJoin = null;
		// Only CAA tables get the version join and the context predicate.
		if (table.isCAA())
		{
			versionJoin = sqlQuery.getVersionJoin();
			sb.append(versionJoin.getJoin(table, sTableAlias));
		}
		// Collects the tables that the parent reference and the sub-predicates need, so their
		// joins appear in the subquery's FROM.
		SqlQueryTableSchema queryTableSchema_Own = new SqlQueryTableSchema(table);
		if (fieldParentReference != null)
			queryTableSchema_Own.registerField(fieldParentReference);
		if (arrSubPredicates != null)
		{
			for(SqlPredicate filter : arrSubPredicates)
				filter.gatherQueryTables(queryTableSchema_Own);
		}
		for(SqlQueryTableSchema.SchemaItem queryTableSchemaOwnItem : queryTableSchema_Own.list())
			sb.append(queryTableSchemaOwnItem.generateFromSql(sqlQuery, tableAliases, null));

		sb.append(" WHERE ");
		if (versionJoin != null)
		{
			if (versionJoin.hasWherePart())
				sb.append(versionJoin.getWhere(sTableAlias)).append(" AND ");
		}

		if (table.isCAA())
		{
			String sContextPredicate = sqlQuery.getContextPredicate(sTableAlias);
			if (sContextPredicate != null)
				sb.append(sContextPredicate).append(" AND ");
		}
		
		SqlQueryTableSchema.SchemaContext queryTableSchemaContext_Own = new SqlQueryTableSchema.SchemaContext(queryTableSchema_Own, table);
		String sFieldParentReference;
		if (fieldParentReference == null)
			sFieldParentReference = new StringBuilder("{").append(sTableAlias).append(".").append(sParentReference).append("}").toString();
		else
			sFieldParentReference = fieldParentReference.generateFieldSql(tableAliases, queryTableSchemaContext_Own, false);
		// The left side resolves against the subquery's aliases, the right side against the outer
		// ones; this makes the subquery correlated.
		sb.append(sFieldParentReference).append(" = ").append(fieldSourceChildReference.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
		
		if (arrSubPredicates != null)
		{
			for(SqlPredicate filter : arrSubPredicates)
				sb.append(" AND ( ").append(filter.generateSql(sqlQuery, tableAliases, queryTableSchemaContext_Own)).append(" )");
		}
		if (isNegated() && bCheckParentReferenceForNull)
			sb.append(" ) ) )");
		sb.append(" )\n");
		return sb.toString();
	}

	@Override
	public SqlPredicate not()
	{
		SqlPredicate filter = new SqlPredicate_Exists(this);
		filter.negate();
		return filter;
	}

	@Override
	protected boolean isApplicableToTable(SqlQMTable table)
	{
		// Never bound to an outer table; it always renders as its own subquery.
		return false;
	}

	@Override
	protected void gatherQueryTables(SqlQueryTableSchema queryTableSchema)
	{
		// Only the outer source fields are registered; the joined table is handled inside
		// generateSql.
		if (fieldSourcePrimaryId != null)
			queryTableSchema.registerField(fieldSourcePrimaryId);
		queryTableSchema.registerField(fieldSourceChildReference);
	}
}
