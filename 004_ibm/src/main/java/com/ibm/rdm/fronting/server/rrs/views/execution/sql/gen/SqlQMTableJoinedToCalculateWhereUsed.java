/*
 * Attaches a per-artifact where-used count as a derived table joined with LEFT OUTER JOIN. The
 * subquery reads the binding container table, adds the version join, combines the context
 * predicate and the version WHERE part through SqlPartBuilder_WhereAnd, groups by the bound
 * artifact's item id and counts item ids into the column named sFieldBeingCalculated. The outer ON
 * clause matches that id to the artifact id from the source table.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.SqlPartBuilder_WhereAnd;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingSqlQM;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingContainerQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingQueryModel;

import java.util.Collections;
import java.util.List;

public class SqlQMTableJoinedToCalculateWhereUsed extends SqlQMTable{

	private final SqlQMField fieldArtifactItemId;
	private final String sFieldBeingCalculated;
	public SqlQMTableJoinedToCalculateWhereUsed(SqlQMField fieldArtifactItemId, String sFieldBeingCalculated)
	{
		// The superclass receives a one-element item-type list holding the binding query
		// discriminator, and the boolean argument is true.
		super("dngartifacts", BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel.ROOT, true, Collections.singletonList(DBBindingSqlQM.getQueryDiscriminator()));
		this.fieldArtifactItemId = fieldArtifactItemId;
		this.sFieldBeingCalculated = sFieldBeingCalculated;
	}
	@Override
	protected boolean canAcceptTableFilters(SqlQuery_Plain sqlQuery) {
		return false;
	}
	@Override
	protected String generateFromSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema queryTableSchema, List<SqlQMField> listSelectFields, SqlPredicate predicateTableFilters, String sJoinedTables) {
		
    String sTableAlias = tableAliasesBase.get(this);
    String sExtraTableAlias = sqlQuery.extraTableAliases().get(this);
    // Unlike the comment-count join, the version join is fetched regardless of isCAA() and used
    // without a null check, so getVersionJoin() must return non-null here or a
    // NullPointerException follows.
    SqlQuery_Plain.VersionJoin versionJoin = sqlQuery.getVersionJoin();

    // The leading dot lets the path be appended directly after either the inner alias or the outer
    // alias.
    String sArtifactField = "." + JafQueryHelper.fieldPath(BaseDBBindingQueryModel.DBBindingQueryModel.ROOT._boundArtifact().itemId(), true);
    SqlQueryTableSchema.SchemaContext queryTableSchemaContext = new SqlQueryTableSchema.SchemaContext(queryTableSchema, this);

    StringBuilder sb = new StringBuilder();

    // The count column takes sFieldBeingCalculated verbatim as its alias.
    sb.append("LEFT OUTER JOIN ( SELECT ").append("{").append(sExtraTableAlias).append(sArtifactField).append("}, COUNT( {").append(sExtraTableAlias).append(".itemId} )")
    .append(" AS ").append(sFieldBeingCalculated)
    .append(" FROM ")
    .append("{").append(getSqlName()).append(" ").append(sExtraTableAlias).append("}");
    
     
    // A null join string from the version join is skipped.
    String s = versionJoin.getJoin(this, sExtraTableAlias);
	  if (s != null)
	    sb.append(s);
    // The builder combines the context predicate and the optional version condition into one WHERE
    // clause.
    SqlPartBuilder_WhereAnd sqlWhereBuilder = new SqlPartBuilder_WhereAnd();
    sqlWhereBuilder.append(sqlQuery.getContextPredicate(sExtraTableAlias));
    if (versionJoin.hasWherePart()) {
    	sqlWhereBuilder.append(versionJoin.getWhere(sExtraTableAlias));
    }
    sb.append(sqlWhereBuilder.toString());
   	
    // Grouping by the bound artifact id gives one count row per artifact, which the ON clause then
    // matches to fieldArtifactItemId.
    sb.append(" GROUP BY ").append("{").append(sExtraTableAlias).append(sArtifactField).append("}")
    .append(" ) ").append(sTableAlias).append(" /*{").append(getSqlName()).append(" ").append(sTableAlias).append("}*/")
    .append(" ON {").append(sTableAlias).append(sArtifactField).append("} = ")
    .append(fieldArtifactItemId.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
    
    
        
    return sb.toString();
	}
	@Override
	protected SqlQMTable getSourceTable() {
		return fieldArtifactItemId.getTable();
	}
	@Override
	protected void gatherReferenceFields(SqlQueryTableSchema sqlQueryTableSchema) {
		// Registers the artifact id field so the source table exposes it for the ON comparison.
		sqlQueryTableSchema.registerReferenceField(fieldArtifactItemId);
		
	}
	@Override
	protected boolean selectsFields(SqlQuery_Plain sqlQuery) {
		// The only computed column lives inside the derived table, so no select fields are
		// projected here.
		return false;
	}

}
