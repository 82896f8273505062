/*
 * Attaches a per-artifact comment count as a derived table joined with LEFT OUTER JOIN. The
 * innermost SELECT takes rows from the comment table, filtered by the version join's WHERE part
 * and by a condition chosen by mode. The middle SELECT applies the context predicate, groups by
 * the commentable item id and counts item ids into a column named sFieldBeingCalculated. The outer
 * ON clause matches that id to the artifact id, or alternatively to the binding id when one is
 * given. Three alias sets keep the levels apart: the base aliases for the outer table, the nested
 * aliases for the innermost rows, and the extra aliases for the middle level.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.service.datamodel.generated.comments.internal.dngcomments.query.BaseDBCommentQueryModel;

import java.util.List;

public class SqlQMTableJoinedToCalculateCommentCount extends SqlQMTable {

  public static enum MODE {
    MODE_Resolved,
    MODE_Unresolved,
    MODE_Recent
  }

  private final SqlQMField fieldArtifactItemId;
  private final SqlQMField fieldBindingItemId;
  /**
   * Used verbatim as the SQL column alias of the COUNT, so it must be a valid identifier.
   */
  private final String sFieldBeingCalculated;
  private final MODE mode;

  public SqlQMTableJoinedToCalculateCommentCount(SqlQMField fieldArtifactItemId, SqlQMField fieldBindingItemId, String sFieldBeingCalculated, MODE mode, List<Integer> itemTypeDbIds) {
    super("dngcomments", BaseDBCommentQueryModel.DBCommentQueryModel.ROOT, true, itemTypeDbIds);
    this.fieldArtifactItemId = fieldArtifactItemId;
    this.fieldBindingItemId = fieldBindingItemId;
    this.sFieldBeingCalculated = sFieldBeingCalculated;
    this.mode = mode;
  }

  @Override
  protected boolean canAcceptTableFilters(SqlQuery_Plain sqlQuery) {
    return false;
  }

  @Override
  protected String generateFromSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema queryTableSchema, List<SqlQMField> listSelectFields, SqlPredicate predicateTableFilters, String sJoinedTables) {
    // The nested aliases are derived from the extra alias set rather than tableAliasesBase, so the
    // innermost alias cannot collide with the middle one.
    SqlQuery_Plain.ITableAliases tableAliasesNested = new SqlQuery_Plain.TableAliasesWithNestedTable(sqlQuery.extraTableAliases(), this);
    com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQuery_Plain.VersionJoin versionJoin = null;

    String sTableAlias = tableAliasesBase.get(this);
    String sInnerTableAlias = tableAliasesNested.get(this);
    String sExtraTableAlias = sqlQuery.extraTableAliases().get(this);
    // The leading dot lets the path be appended straight after any alias; with alias T1 this
    // yields {T1 followed by .path} inside braces.
    String sArtifactField = "." + JafQueryHelper.fieldPath(BaseDBCommentQueryModel.DBCommentQueryModel.ROOT._commentable().itemId());

    SqlQueryTableSchema.SchemaContext queryTableSchemaContext = new SqlQueryTableSchema.SchemaContext(queryTableSchema, this);

    StringBuilder sb = new StringBuilder();

    sb.append("LEFT OUTER JOIN ( SELECT ").append("{").append(sExtraTableAlias).append(sArtifactField).append("}, COUNT( {").append(sExtraTableAlias).append(".itemId} )")
    .append(" AS ").append(sFieldBeingCalculated)
    .append(" FROM ")
    .append("( SELECT ").append(sInnerTableAlias).append(".* FROM ").append("{").append(getSqlName()).append(" ").append(sInnerTableAlias).append("}");

    // A version join is fetched only when isCAA() is true, and a null join string is skipped.
    if (isCAA()) {
      versionJoin = sqlQuery.getVersionJoin();
      if (versionJoin != null) {
        String s = versionJoin.getJoin(this, sInnerTableAlias);
        if (s != null)
          sb.append(s);
      }
    }

    // WHERE is always emitted because the mode switch below always appends a condition or throws.
    sb.append(" WHERE ");


    // The version condition comes first and is joined to the mode condition by AND.
    if (versionJoin != null && versionJoin.hasWherePart())
      sb.append(versionJoin.getWhere(sInnerTableAlias)).append(" AND ");

    sb.append("{").append(sInnerTableAlias).append(".");
    // A null mode throws NullPointerException at the switch itself, before reaching default.
    switch (mode) {
      case MODE_Resolved:
        // The tokens appended after each comparison are emitted exactly as written.
        sb.append(JafQueryHelper.fieldPath(BaseDBCommentQueryModel.DBCommentQueryModel.ROOT.resolved())).append("} = ").append("$#~True~#$");
        break;
      case MODE_Unresolved:
        sb.append(JafQueryHelper.fieldPath(BaseDBCommentQueryModel.DBCommentQueryModel.ROOT.resolved())).append("} = ").append("$#~False~#$");
        break;
      case MODE_Recent:
        sb.append(JafQueryHelper.fieldPath(BaseDBCommentQueryModel.DBCommentQueryModel.ROOT.modified())).append("} >= ").append("$#~RecentComment~#$");
        break;
      default:
        throw new IllegalStateException("Unimplemented mode " + mode);
    }

    sb.append(" ) ").append(sExtraTableAlias).append(" /*{").append(getSqlName()).append(" ").append(sExtraTableAlias).append("}*/");
    // The context predicate filters the middle level over the innermost rows, using the extra
    // alias.
    String sContextPredicate = sqlQuery.getContextPredicate(sExtraTableAlias);
    if (sContextPredicate != null) {
      sb.append(" WHERE ").append(sContextPredicate);
    }
    // The count is grouped per commentable item id, and the ON clause compares that same field on
    // the outer alias with the artifact id.
    sb.append(" GROUP BY ").append("{").append(sExtraTableAlias).append(sArtifactField).append("}")
    .append(" ) ").append(sTableAlias).append(" /*{").append(getSqlName()).append(" ").append(sTableAlias).append("}*/")
    .append(" ON {").append(sTableAlias).append(sArtifactField).append("} = ")
    .append(fieldArtifactItemId.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));

    // Because ON is built as a plain string, the OR joins the two equalities directly, so a count
    // row matches when either the artifact id or the binding id equals it.
    if (fieldBindingItemId != null) {
      sb.append(" OR {").append(sTableAlias).append(sArtifactField).append("} = ")
      .append(fieldBindingItemId.generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
    }
    return sb.toString();
  }

  @Override
  protected SqlQMTable getSourceTable() {
    return fieldArtifactItemId.getTable();
  }

  @Override
  protected void gatherReferenceFields(SqlQueryTableSchema sqlQueryTableSchema) {
    sqlQueryTableSchema.registerReferenceField(fieldArtifactItemId);
    // The binding field is registered only when present, matching its optional use in the ON
    // clause.
    if (fieldBindingItemId != null) {
      sqlQueryTableSchema.registerReferenceField(fieldBindingItemId);
    }
  }

  @Override
  protected boolean selectsFields(SqlQuery_Plain sqlQuery) {
    return false;
  }
}
