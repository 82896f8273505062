/*
 * Left-outer-joins the repository JPI mapping table onto a reference field, comparing the field
 * with either the JPI_SHA1 or the JPI column depending on
 * DirectSqlExecutor.dbProviderNeedsUrlHashes(). The join carries no filters, no selected fields
 * and no version or context conditions.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.run.DirectSqlExecutor;

import java.util.List;

public class SqlQMTableJoinedForJpiMapping extends SqlQMTable {

  private final SqlQMField sqlField_Reference;

  public SqlQMTableJoinedForJpiMapping(SqlQMField sqlField_Reference) {
    // The table name is passed already wrapped in braces, and the boolean arguments are false.
    super("{REPOSITORY.QUERYABLE_JPI_MAPPING}", false, null, false);
    this.sqlField_Reference = sqlField_Reference;
  }

  @Override
  protected boolean canAcceptTableFilters(SqlQuery_Plain sqlQuery) {
    return false;
  }

  @Override
  protected String generateFromSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema queryTableSchema, List<SqlQMField> listSelectFields, SqlPredicate predicateTableFilters, String sJoinedTables) {
    String sTableAlias = tableAliasesBase.get(this);

    StringBuilder sb = new StringBuilder();
    SqlQueryTableSchema.SchemaContext queryTableSchemaContext = new SqlQueryTableSchema.SchemaContext(queryTableSchema, this);

    sb.append("LEFT OUTER JOIN ");
    sb.append(getSqlName()).append(" ").append(sTableAlias).append(" ON ").append(sTableAlias).append(".");

    // The choice of join column depends on the database provider, so the same mapping table joins
    // on a hash column for some providers and on the plain column for others.
    if (DirectSqlExecutor.dbProviderNeedsUrlHashes())
      sb.append("JPI_SHA1");
    else
      sb.append("JPI");

    sb.append(" = ").append(sqlField_Reference.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));

    return sb.toString();
  }

  @Override
  protected SqlQMTable getSourceTable() {
    return sqlField_Reference.getTable();
  }

  @Override
  protected void gatherReferenceFields(SqlQueryTableSchema sqlQueryTableSchema) {
    // Registers the reference so the source table exposes the column used in the ON clause.
    sqlQueryTableSchema.registerReferenceField(sqlField_Reference);
  }

  @Override
  protected boolean selectsFields(SqlQuery_Plain sqlQuery) {
    return false;
  }
}
