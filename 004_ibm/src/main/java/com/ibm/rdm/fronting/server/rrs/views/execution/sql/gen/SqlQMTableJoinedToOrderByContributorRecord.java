/*
 * Builds a LEFT OUTER JOIN to a grouped subquery that reduces each parent's child rows to a single
 * contributor name, which the outer query can then sort by. generateFromSql puts the whole
 * subquery together. Inside, this table's rows are joined to the type table and then to
 * contributor identities and contributor records, filtered by the context and version predicates,
 * and grouped by JZ_PARENT_ID. The result is joined back on the source reference field.
 * getSourceTable and gatherReferenceFields both expose that same reference field, so the schema
 * and the join agree on where the table attaches.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBTypeSqlQM;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel;
import com.ibm.team.repository.common.query.ast.IQueryModel;

import java.util.List;

public class SqlQMTableJoinedToOrderByContributorRecord extends SqlQMTable
{
  private final SqlQMField fieldSourceChildReference;
  private final SqlQMField fieldToCase;
  private final SqlQueryParamList listAttrDefParams;
  private final String sAggregatedFieldName;
  /**
   * Stores the reference field that links the parent to this table, the field tested in the CASE,
   * the attribute definition parameters, and the column alias of the aggregated name.
   */
  public SqlQMTableJoinedToOrderByContributorRecord(String sPackageName, IQueryModel queryModel, String sHelperName,
    SqlQMField fieldSourceChildReference, SqlQMField fieldToCase, 
    SqlQueryParamList listAttrDefParams, String sAggregatedFieldName)
  {
    super( sPackageName, queryModel, sHelperName, false, null);
    this.fieldSourceChildReference = fieldSourceChildReference;
    this.fieldToCase = fieldToCase;
    this.listAttrDefParams = listAttrDefParams;
    this.sAggregatedFieldName = sAggregatedFieldName;
  }

  @Override
  protected boolean selectsFields( SqlQuery_Plain sqlQuery)
  {
    // Returns false, so no fields of this table are selected through the normal path; it
    // contributes only the aggregated column built in generateFromSql.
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
    // Two aliases are used: the base alias names the derived table as a whole, and the extra alias
    // names this table inside the subquery, so the two never clash.
    String sInnerSelectAlias = sqlQuery.extraTableAliases().get( this);

    // Column path of the enum attribute's value, read on the inner rows and matched against the
    // identities id to find the contributor.
    String sAttrValueSecondaryName = JafQueryHelper.fieldSubPath( BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.enumAttrValue(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.enumAttrValue().value());
    String sIdentitiesAlias = "A_CONTR";
    String sIdentifiedAlias = "B_CONTR";
    
    SqlQuery_Plain.VersionJoin versionJoin = sqlQuery.getVersionJoin();
    DBTypeSqlQM queryModel_Type = DBTypeSqlQM.baseInstance();    
    SqlQMTable table_Type = queryModel_Type.table();
    
    SqlQueryTableSchema.SchemaContext queryTableSchemaContext = new SqlQueryTableSchema.SchemaContext( queryTableSchema, this);

    // MIN folds a parent's child rows into one value. Rows whose field is not in the list yield
    // NULL, which MIN skips. For example, rows that give "b" and NULL produce "b".
    sb.append( "LEFT OUTER JOIN ( SELECT {").append( sInnerSelectAlias).append( ".").append( "JZ_PARENT_ID").append( "}, MIN( CASE WHEN {");
    sb.append( sInnerSelectAlias).append( ".").append( fieldToCase.getPath()).append( "} IN ( ");
    // The same attribute definition list is emitted again in the type join below, so its
    // placeholders occur twice in the statement.
    listAttrDefParams.generateList( sb);
    sb.append( " ) THEN ");
    sb.append( " {").append( sIdentifiedAlias).append( ".name} ");
    sb.append( " ELSE NULL END ) AS ").append( sAggregatedFieldName).append( " FROM {").append( getSqlName()).append( 
      " ").append( sInnerSelectAlias).append( "}");
    
    // The version join for this table is added only when isCAA() holds, and it is given the outer
    // alias.
    if (isCAA())
    {
      sb.append( versionJoin.getJoin( this, sTableAlias));
    }
    String sTypeTableAlias = sqlQuery.extraTableAliases().get( table_Type);
    // An inner join with no column linking it to the inner rows. It only requires a type row whose
    // item id is in the list, with its version join appended to the ON clause.
    sb.append( " INNER JOIN {").append( table_Type.getSqlName()).append( " ").append( sTypeTableAlias).append( "} ON {");
    sb.append( sTypeTableAlias).append( ".").append( queryModel_Type.itemId().getPath()).append( "} IN ( ");
    listAttrDefParams.generateList( sb);
    sb.append( " )").append( versionJoin.getJoin( table_Type, sTypeTableAlias));    
    
    // Both contributor joins are outer, so a value with no matching identity or record still
    // counts as a row, with a NULL name that MIN ignores.
    sb.append( " \n LEFT OUTER JOIN {REPOSITORY.ContributorRecord.identities ").append( sIdentitiesAlias).append( "} ON {");
    sb.append( sIdentitiesAlias).append( ".id} = {").append( sInnerSelectAlias).append( ".").append( sAttrValueSecondaryName).append( "}");
    
    sb.append( "\n LEFT OUTER JOIN {REPOSITORY.ContributorRecord ").append( sIdentifiedAlias).append( "} ON {");
    sb.append( sIdentifiedAlias).append( ".itemId} = {").append( sIdentitiesAlias).append( ".JZ_PARENT_ID}");
    
    String sContextPredicate = sqlQuery.getContextPredicate( sTypeTableAlias);
    String sWhereConnector = " WHERE ";
    // The context predicate, when present, opens the WHERE clause, and later parts then switch to
    // AND.
    if (sContextPredicate != null)
    {
      sb.append( " WHERE ").append( sContextPredicate);
      sWhereConnector = " AND ";
    }
    
    // The version WHERE parts open the WHERE clause when no context predicate did, and are
    // appended with AND otherwise.
    if (versionJoin.hasWherePart())
    {
      if (isCAA())
      {
        sb.append( sWhereConnector).append( versionJoin.getWhere( sTableAlias));
        // After the CAA part, the connector becomes AND so that the type table's version condition
        // is attached to it.
        sWhereConnector = " AND ";
      }
      sb.append( sWhereConnector).append( versionJoin.getWhere( sTypeTableAlias));
    }
    // Grouping on JZ_PARENT_ID gives at most one row per parent, so the outer join cannot multiply
    // the base rows.
    sb.append( "\n GROUP BY {").append( sInnerSelectAlias).append( ".").append( "JZ_PARENT_ID").append( "}) ");
    // The table name and alias are repeated only inside an SQL block comment, so they do not
    // change the statement.
    sb.append( sTableAlias).append( " /*{").append( getSqlName()).append( " ").append( sTableAlias).append( "}*/ ON ");
    // Joins the base row's reference value to the subquery's JZ_PARENT_ID. Because the join is
    // outer, parents with no match keep a NULL aggregate.
    sb.append( fieldSourceChildReference.generateFieldSql( tableAliasesBase, queryTableSchemaContext, false));
    sb.append( " = {").append( sTableAlias).append( ".").append( "JZ_PARENT_ID").append( "}");
    return sb.toString();
  }

  @Override
  protected SqlQMTable getSourceTable()
  {
    // The table this join hangs from is whichever table owns the reference field.
    return fieldSourceChildReference.getTable();
  }

  @Override
  protected void gatherReferenceFields( SqlQueryTableSchema sqlQueryTableSchema)
  {
    // Registers the reference field so the schema knows to generate the column used in the ON
    // condition.
    sqlQueryTableSchema.registerReferenceField( fieldSourceChildReference);
  }

}
