/*
 * Builds a LEFT OUTER JOIN to a grouped subquery over a key/value extension table, giving each
 * parent one value to order by. generateFromSql selects JZ_PARENT_ID and a MAX over VALUE, limited
 * to keys in the given list. It applies no type join, context predicate or version condition. The
 * derived table is joined back through the source reference field, which getSourceTable and
 * gatherReferenceFields also expose to the schema.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.team.repository.common.query.ast.IQueryModel;

import java.util.List;

public class SqlQMTableJoinedToOrderByTableExtension extends SqlQMTable
{
  private final SqlQMField fieldSourceChildReference;
  private final SqlQueryParamList listKeyParams;
  private final String sAggregatedFieldName;
  /**
   * The extension name takes the place of the helper name passed to the superclass, and the raw
   * key parameters are wrapped in a SqlQueryParamList so they can be written as a list.
   */
  public SqlQMTableJoinedToOrderByTableExtension( String sPackageName, IQueryModel queryModel, 
    SqlQMField fieldSourceChildReference, String sExtensionsName, List<SqlQueryParameter> listKeyParams,
    String sAggregatedFieldName)
  {
    super( sPackageName, queryModel, sExtensionsName, false, null);
    this.fieldSourceChildReference = fieldSourceChildReference;
    this.listKeyParams = new SqlQueryParamList( listKeyParams);
    this.sAggregatedFieldName = sAggregatedFieldName;
  }

  @Override
  protected boolean selectsFields( SqlQuery_Plain sqlQuery)
  {
    // Returns false because the table contributes only its aggregated column.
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
    String sInnerSelectAlias = sqlQuery.extraTableAliases().get( this);

    SqlQueryTableSchema.SchemaContext queryTableSchemaContext = new SqlQueryTableSchema.SchemaContext( queryTableSchema, this);

    // MAX keeps one VALUE per parent from rows whose KEY is in the list; other keys give NULL,
    // which MAX ignores. For example, rows (k1, "x") and (k2, "y") with the key list [k1] reduce
    // to "x".
    sb.append( "LEFT OUTER JOIN ( SELECT {").append( sInnerSelectAlias).append( ".").append( "JZ_PARENT_ID").append( "}, MAX( CASE WHEN {");
    sb.append( sInnerSelectAlias).append( ".KEY} IN ( ");
    listKeyParams.generateList( sb);
    sb.append( " ) THEN {");
    // The GROUP BY closes the subquery here, so each parent appears once in the derived table.
    sb.append( sInnerSelectAlias).append( ".VALUE} ELSE NULL END ) AS ").append( sAggregatedFieldName).append( " FROM {").append( getSqlName()).append( 
      " ").append( sInnerSelectAlias).append( "} GROUP BY {").append( sInnerSelectAlias).append( ".").append( "JZ_PARENT_ID").append( "}) ");
    sb.append( sTableAlias).append( " /*{").append( getSqlName()).append( " ").append( sTableAlias).append( "}*/ ON ");
    // Because the join is outer, parents without a matching key keep their row, with a NULL
    // aggregate.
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
