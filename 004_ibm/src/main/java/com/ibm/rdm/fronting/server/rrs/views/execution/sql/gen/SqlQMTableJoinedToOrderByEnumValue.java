/*
 * Builds a LEFT OUTER JOIN to a grouped subquery that gives each parent one enumeration value,
 * which the outer query can order by. generateFromSql puts the whole subquery together. Inside,
 * this table's rows are joined to the type table, restricted by type parameters, and then to the
 * enumeration entries, matched on an entry id field. Context and version predicates filter the
 * rows, and the result is grouped by JZ_PARENT_ID. The derived table is joined back through the
 * source reference field, which getSourceTable and gatherReferenceFields also expose to the
 * schema.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.SqlPartBuilder_WhereAnd;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBEnumerationEntrySqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBTypeSqlQM;
import com.ibm.team.repository.common.query.ast.IQueryModel;

import java.util.List;

public class SqlQMTableJoinedToOrderByEnumValue extends SqlQMTable
{
  private final SqlQMField fieldSourceChildReference;
  private final SqlQMField fieldToCase;
  private final SqlQMField fieldToMatchEnumEntryId;
  private final SqlQueryParamList listAttrDefParams;
  private final SqlQueryParamList listAttrTypeParams;
  private final String sAggregatedFieldName;
  /**
   * Unlike the contributor variant, this one keeps separate parameter lists: one for the attribute
   * definitions tested in the CASE and one for the type ids in the type join.
   */
  public SqlQMTableJoinedToOrderByEnumValue(String sPackageName, IQueryModel queryModel, String sHelperName,
    SqlQMField fieldSourceChildReference, SqlQMField fieldToCase, SqlQMField fieldToMatchEnumEntryId, 
    SqlQueryParamList listAttrDefParams, 
    SqlQueryParamList listAttrTypeParams, String sAggregatedFieldName)
  {
    super( sPackageName, queryModel, sHelperName, false, null);
    this.fieldSourceChildReference = fieldSourceChildReference;
    this.fieldToCase = fieldToCase;
    this.fieldToMatchEnumEntryId = fieldToMatchEnumEntryId;
    this.listAttrDefParams = listAttrDefParams;
    this.listAttrTypeParams = listAttrTypeParams;
    this.sAggregatedFieldName = sAggregatedFieldName;
  }

  @Override
  protected boolean selectsFields( SqlQuery_Plain sqlQuery)
  {
    // Returns false because the only value this table supplies is the aggregated column, not its
    // own fields.
    return false;
  }

  @Override
  protected boolean canAcceptTableFilters( SqlQuery_Plain sqlQuery)
  {
    return false;
  }

  @Override
  protected String generateFromSql( SqlQuery_Plain sqlQuery,
    SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema queryTableSchema,
    List<SqlQMField> listSelectFields, SqlPredicate predicateTableFilters,
    String sJoinedTables)
  {
    StringBuilder sb = new StringBuilder();
    String sTableAlias = tableAliasesBase.get( this);    
    // The outer alias names the derived table, and the extra alias names this table's rows inside
    // the subquery.
    String sInnerSelectAlias = sqlQuery.extraTableAliases().get( this);

    SqlQuery_Plain.VersionJoin versionJoin = sqlQuery.getVersionJoin();
    DBTypeSqlQM queryModel_Type = DBTypeSqlQM.baseInstance();    
    SqlQMTable table_Type = queryModel_Type.table();
    DBEnumerationEntrySqlQM queryModel_enumEntries = queryModel_Type.enumEntries();
    
    SqlQueryTableSchema.SchemaContext queryTableSchemaContext = new SqlQueryTableSchema.SchemaContext( queryTableSchema, this);

    // MIN picks one enumeration value per parent. Rows whose field is outside the definition list
    // give NULL and are ignored. For example, the values "High" and NULL reduce to "High".
    sb.append( "LEFT OUTER JOIN ( SELECT {").append( sInnerSelectAlias).append( ".").append( "JZ_PARENT_ID").append( "}, MIN( CASE WHEN {");
    sb.append( sInnerSelectAlias).append( ".").append( fieldToCase.getPath()).append( "} IN ( ");
    listAttrDefParams.generateList( sb);
    sb.append( " ) THEN ");
    // The enumeration value column is rendered with the extra aliases, because the entries table
    // lives inside the subquery.
    sb.append( queryModel_enumEntries.value().generateFieldSql( sqlQuery.extraTableAliases(), queryTableSchemaContext, false));
    sb.append( " ELSE NULL END ) AS ").append( sAggregatedFieldName).append( " FROM {").append( getSqlName()).append( 
      " ").append( sInnerSelectAlias).append( "}");
    
    if (isCAA())
    {
      // The version join for this table is added only when isCAA() holds, and it uses the outer
      // alias.
      sb.append( versionJoin.getJoin( this, sTableAlias));
    }
    
    String sTypeTableAlias = sqlQuery.extraTableAliases().get( table_Type);
    // Restricts the type rows to item ids in the type list. No column ties them to the inner rows;
    // the join only limits which type versions are present.
    sb.append( " INNER JOIN {").append( table_Type.getSqlName()).append( " ").append( sTypeTableAlias).append( "} ON {");
    sb.append( sTypeTableAlias).append( ".").append( queryModel_Type.itemId().getPath()).append( "} IN ( ");
    listAttrTypeParams.generateList( sb);
    sb.append( " )").append( versionJoin.getJoin( table_Type, sTypeTableAlias));
    
    String sEnumEntriesTableAlias = sqlQuery.extraTableAliases().get( queryModel_enumEntries.table());
    // The entries table writes its own FROM SQL with no select fields, filters or joined tables.
    // The AND appended next extends whatever condition that SQL ends with, linking each inner row
    // to its enumeration entry by id.
    sb.append( " ").append( queryModel_enumEntries.table().generateFromSql( sqlQuery, sqlQuery.extraTableAliases(), queryTableSchema, null, null, null));
    sb.append( " AND {").append( sInnerSelectAlias).append( ".").append( fieldToMatchEnumEntryId.getPath()).append( "}={").append( sEnumEntriesTableAlias).append( ".").append( queryModel_enumEntries.id().getPath()).append( "}");
    
    // Gathers the context predicate and the version conditions into one WHERE part; the CAA
    // condition is included only when isCAA() holds.
    SqlPartBuilder_WhereAnd sqlWhereBuilder = new SqlPartBuilder_WhereAnd();
    sqlWhereBuilder.append( sqlQuery.getContextPredicate( sTypeTableAlias));
    if (versionJoin.hasWherePart())
    {
      if (isCAA())
      {
        sqlWhereBuilder.append( versionJoin.getWhere( sTableAlias));
      }
      sqlWhereBuilder.append( versionJoin.getWhere( sTypeTableAlias));
    }
    sb.append( sqlWhereBuilder.toString());
    // Grouping on JZ_PARENT_ID keeps one row per parent, so joining it to the base rows does not
    // duplicate them.
    sb.append( " GROUP BY {").append( sInnerSelectAlias).append( ".").append( "JZ_PARENT_ID").append( "}) ");
    // The name and alias inside the block comment have no effect on the SQL.
    sb.append( sTableAlias).append( " /*{").append( getSqlName()).append( " ").append( sTableAlias).append( "}*/ ON ");
    // The ON condition matches the base row's reference value to JZ_PARENT_ID. Because the join is
    // outer, parents with no entry get a NULL aggregate.
    sb.append( fieldSourceChildReference.generateFieldSql( tableAliasesBase, queryTableSchemaContext, false));
    sb.append( " = {").append( sTableAlias).append( ".").append( "JZ_PARENT_ID").append( "}");
    return sb.toString();
  }

  @Override
  protected SqlQMTable getSourceTable()
  {
    // The join hangs from the table that owns the reference field.
    return fieldSourceChildReference.getTable();
  }

  @Override
  protected void gatherReferenceFields( SqlQueryTableSchema sqlQueryTableSchema)
  {
    // Registers the reference field so its column is generated for the ON condition.
    sqlQueryTableSchema.registerReferenceField( fieldSourceChildReference);
  }

}
