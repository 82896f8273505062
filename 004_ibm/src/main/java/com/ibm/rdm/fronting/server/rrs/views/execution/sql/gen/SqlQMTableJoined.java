/*
 * Builds the FROM-clause fragment that joins this query-model table to an already placed source
 * table, as either a LEFT OUTER or an INNER join, matching the parent-reference column against a
 * child reference field of the source table. One of two SQL shapes is chosen by the same condition
 * in generateFromSql and selectsFields. In the nested shape, the table becomes a derived subquery
 * that projects the parent reference under an alias plus the requested select fields, with
 * context, filter, discriminator and version conditions applied inside. In the plain shape, those
 * conditions are ANDed onto the ON clause instead.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.SqlPartBuilder_WhereAnd;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IQueryModel;

import java.util.List;

public class SqlQMTableJoined extends SqlQMTable {

  /**
   * The chosen kind drives the SQL keyword, the nested-subquery decision, canAcceptTableFilters
   * and isInnerJoined.
   */
  public static enum JOIN_KIND {
    LeftOuterJoin,
    InnerJoin
  }

  private final JOIN_KIND joinKind;
  private final SqlQMField fieldSourceChildReference;
  /**
   * Unqualified column path that the ON clause compares against the child reference, either
   * derived from a model field or the fixed extension column name.
   */
  private final String sParentReference;

  public SqlQMTableJoined(JOIN_KIND joinKind, String sPackageName, IQueryModel queryModel, SqlQMField fieldSourceChildReference, IField fieldParentReference, boolean bCAA, List<Integer> itemTypeDbIds) {
    super(sPackageName, queryModel, bCAA, itemTypeDbIds);
    this.joinKind = joinKind;
    this.fieldSourceChildReference = fieldSourceChildReference;
    this.sParentReference = JafQueryHelper.fieldPath(fieldParentReference);
  }

  public SqlQMTableJoined(JOIN_KIND joinKind, String sPackageName, IQueryModel queryModel, SqlQMField fieldSourceChildReference, IField fieldParentReference, boolean bCAA, List<Integer> itemTypeDbIds, boolean bDiscriminator) {
    super(sPackageName, queryModel, bCAA, itemTypeDbIds, bDiscriminator);
    this.joinKind = joinKind;
    this.fieldSourceChildReference = fieldSourceChildReference;
    this.sParentReference = JafQueryHelper.fieldPath(fieldParentReference);
  }

  /**
   * Extension-table variant: the isCAA flag is always false here, and the parent reference is the
   * literal column JZ_PARENT_ID rather than a path derived from a field.
   */
  public SqlQMTableJoined(JOIN_KIND joinKind, String sPackageName, IQueryModel queryModel, String sExtensionsName, SqlQMField fieldSourceChildReference, 
      List<Integer> itemTypeDbIds) {
    super(sPackageName, queryModel, sExtensionsName, false, itemTypeDbIds);
    this.joinKind = joinKind;
    this.fieldSourceChildReference = fieldSourceChildReference;
    this.sParentReference = "JZ_PARENT_ID";
  }

  @Override
  protected boolean canAcceptTableFilters(SqlQuery_Plain sqlQuery) {
    // Only InnerJoin reports that it accepts table filters; LeftOuterJoin returns false.
    if (JOIN_KIND.LeftOuterJoin != joinKind) {
      return true;
    }

    return false;
  }

  @Override
  protected String generateFromSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema queryTableSchema, List<SqlQMField> listSelectFields,
      SqlPredicate predicateTableFilters, String sJoinedTables) 
  {
    String sTableAlias = tableAliasesBase.get(this);

    StringBuilder sb = new StringBuilder();
    SqlQuery_Plain.VersionJoin versionJoin = null;
    // A version join is looked up only when isCAA() is true, so versionJoin stays null for every
    // other table and disables the version parts below.
    if (isCAA())
      versionJoin = sqlQuery.getVersionJoin();

    SqlQueryTableSchema.SchemaContext queryTableSchemaContext = new SqlQueryTableSchema.SchemaContext(queryTableSchema, this);
    switch (joinKind) {
      case LeftOuterJoin: {
        sb.append("LEFT OUTER");
      } break;

      case InnerJoin: {
        sb.append("INNER");
      } break;
    }

    sb.append(" JOIN ");
    // && binds tighter than ||, so this reads (LeftOuterJoin and isCAA()) or (a version join with
    // a WHERE part). For example, an INNER join with isCAA() whose version join has a WHERE part
    // still takes the nested shape, while a non-isCAA LEFT OUTER join never does.
    if (JOIN_KIND.LeftOuterJoin == joinKind && isCAA()   || versionJoin != null && versionJoin.hasWherePart()) {
      // Inner references use a separate alias set, so columns inside the subquery are qualified
      // with the nested alias, and the outer alias names the derived table.
      SqlQuery_Plain.ITableAliases tableAliasesNested = new SqlQuery_Plain.TableAliasesWithNestedTable(tableAliasesBase, this);
      String sInnerTableAlias = tableAliasesNested.get(this);

      // The parent reference is projected under this alias because the outer ON clause can only
      // see the derived table's output columns, not the inner alias.
      String sParentReferenceAlias = SqlQueryTableSchema.getIdFieldAlias(this, sParentReference);


      sb.append("( SELECT {")
      .append(sInnerTableAlias)
      .append(".")
      .append(sParentReference)
      .append("} AS ")
      .append(sParentReferenceAlias);

      for (SqlQMField field : listSelectFields) {
        // The true flag is passed only here, where fields are emitted as subquery select items;
        // the ON-clause calls pass false.
        sb.append(", ").append(field.generateFieldSql(tableAliasesNested, queryTableSchemaContext, true));
      }
      sb.append(" FROM {")
      .append(getSqlName())
      .append(" ")
      .append(sInnerTableAlias)
      .append("}");

      if (versionJoin != null)
        sb.append(versionJoin.getJoin(this, sInnerTableAlias));

      if (sJoinedTables != null)
        sb.append(sJoinedTables);

      SqlPartBuilder_WhereAnd sqlWhereBuilder = new SqlPartBuilder_WhereAnd();
      if (isCAA())
        sqlWhereBuilder.append(sqlQuery.getContextPredicate(sInnerTableAlias));
      if (predicateTableFilters != null)
        sqlWhereBuilder.append(predicateTableFilters.generateSql(sqlQuery, tableAliasesNested, queryTableSchemaContext));

      // The discriminator result is handed to the builder without a null check, unlike the plain
      // branch below.
      sqlWhereBuilder.append(generateDiscriminatorCondition(sqlQuery, sInnerTableAlias));
      if (versionJoin != null && versionJoin.hasWherePart()) {
        sqlWhereBuilder.append(versionJoin.getWhere(sInnerTableAlias));
      }

      // The brace-wrapped name and alias are kept inside an SQL comment after the derived-table
      // alias, and the join condition compares the projected alias with the child reference
      // qualified by the base aliases.
      sb.append( sqlWhereBuilder.toString() )
      .append(" ) ")
      .append(sTableAlias)
      .append(" /*{").append(getSqlName()).append(" ").append(sTableAlias).append("}*/ ON ")
      .append(sParentReferenceAlias)
      .append(" = ")
      .append(fieldSourceChildReference.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));

    } else {
      // Plain shape: filters, discriminator and context conditions are each appended with AND to
      // the ON clause only when non-null, and the version join and nested joined tables follow the
      // ON condition.
      sb.append("{")
      .append(getSqlName())
      .append(" ")
      .append(sTableAlias)
      .append("} ON {")
      .append(sTableAlias)
      .append(".")
      .append(sParentReference)
      .append("} = ")
      .append(fieldSourceChildReference.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));

      if (predicateTableFilters != null) {
        sb.append(" AND ").append(predicateTableFilters.generateSql(sqlQuery, tableAliasesBase, queryTableSchemaContext));
      }

      String sDiscriminatorCondition = generateDiscriminatorCondition(sqlQuery, sTableAlias);
      if (sDiscriminatorCondition != null) {
        sb.append(" AND ").append(sDiscriminatorCondition);
      }

      if (isCAA()) {
        String sContextPredicate = sqlQuery.getContextPredicate(sTableAlias);
        if (sContextPredicate != null)
          sb.append(" AND ").append(sContextPredicate);
      }

      if (versionJoin != null)
        sb.append(versionJoin.getJoin(this, sTableAlias));

      if (sJoinedTables != null)
        sb.append(sJoinedTables);
    }

    return sb.toString();
  }

  @Override
  protected SqlQMTable getSourceTable() {
    // The source table is the one that owns the child reference field, meaning the table this join
    // attaches to.
    return fieldSourceChildReference.getTable();
  }

  @Override
  protected boolean isInnerJoined() {
    return (JOIN_KIND.InnerJoin == joinKind);
  }

  @Override
  protected void gatherReferenceFields(SqlQueryTableSchema sqlQueryTableSchema) {
    // The child reference is registered so the schema knows the source table must expose that
    // column for the ON clause.
    sqlQueryTableSchema.registerReferenceField(fieldSourceChildReference);
  }

  @Override
  protected boolean selectsFields(SqlQuery_Plain sqlQuery) {
    SqlQuery_Plain.VersionJoin versionJoin = null;
    if (isCAA())
      versionJoin = sqlQuery.getVersionJoin();
    // Must stay identical to the condition in generateFromSql, because a true result means the
    // nested subquery is the one projecting the select fields.
    if (JOIN_KIND.LeftOuterJoin == joinKind && isCAA() || versionJoin != null && versionJoin.hasWherePart()) {
      return true;
    } else {
      return false;
    }
  }
}
