/*
 * Represents one column of a query-model table and turns it into SQL text. The factory methods
 * wrap the field in SqlPredicate subclasses, and those predicates call generateFieldSql back when
 * they render. generateFieldSql uses the schema context to choose between the brace-wrapped
 * alias.path column, the schema's field alias, or the column followed by AS alias when selecting.
 * Subclasses override only generatePlainFieldSql to change how the bare column is written.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QItem;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.CompareOperation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IQueryModel;

import java.util.List;

public class SqlQMField
{

	/**
	 * Can be null; toString handles that case, and generatePlainFieldSql passes this table to the
	 * alias lookup.
	 */
	private final SqlQMTable sqlQMTable;
    private final String sPath;
    private final ISqlFieldDataType sqlFieldDataType;

    public SqlQMField(SqlQMTable sqlQMTable, IField field, ISqlFieldDataType sqlFieldDataType)
    {
        // Uses the bare field path, while the next constructor also prefixes the query model's
        // table name.
        this(sqlQMTable, JafQueryHelper.fieldPath(field), sqlFieldDataType);
    }

    // path prefixed with the query model's table name
    public SqlQMField(SqlQMTable sqlQMTable, IQueryModel queryModel, IField field, ISqlFieldDataType sqlFieldDataType)
    {
        this(sqlQMTable, QItem.path(JafQueryHelper.tableName(queryModel), JafQueryHelper.fieldPath(field)), sqlFieldDataType);
    }

    public SqlQMField(SqlQMTable sqlQMTable, String sFieldPath, ISqlFieldDataType sqlFieldDataType)
    {
        this.sqlQMTable = sqlQMTable;
        sPath = sFieldPath;
        this.sqlFieldDataType = sqlFieldDataType;
    }

    public SqlPredicate isEqual(SqlQueryParameter parameter)
    {
        return new SqlPredicate_IsEqual(this, parameter);
    }

    public SqlPredicate isNull()
    {
        return new SqlPredicate_IsNull(this);
    }

    public SqlPredicate inList(List<SqlQueryParameter> listParameters)
    {
        // The list is wrapped in a SqlQueryParamList, so both inList overloads build the same
        // predicate type from the same input.
        return new SqlPredicate_InList(this, new SqlQueryParamList(listParameters));
    }

    public SqlPredicate inList(SqlQueryParamList sqlQueryParamList)
    {
        return new SqlPredicate_InList(this, sqlQueryParamList);
    }

    public SqlPredicate in(String sInQuery)
    {
        return new SqlPredicate_In(this, sInQuery);
    }

    public SqlPredicate is(CompareOperation operation, SqlQueryParameter parameter)
    {
        // The four comparison helpers below funnel into this method and differ only in their
        // CompareOperation.
        return new SqlPredicate_Comparison(this, parameter, operation);
    }

    public SqlPredicate isGreaterThan(SqlQueryParameter parameter)
    {
        return is(CompareOperation.GREATER_THAN, parameter);
    }

    public SqlPredicate isGreaterThanOrEqual(SqlQueryParameter parameter)
    {
        return is(CompareOperation.GREATER_THAN_OR_EQUAL_TO, parameter);
    }

    public SqlPredicate isLessThan(SqlQueryParameter parameter)
    {
        return is(CompareOperation.LESS_THAN, parameter);
    }

    public SqlPredicate isLessThanOrEqual(SqlQueryParameter parameter)
    {
        return is(CompareOperation.LESS_THAN_OR_EQUAL_TO, parameter);
    }

    public SqlPredicate likeIgnoreCase(SqlQueryParameter parameter)
    {
        // Only the case-insensitive form of LIKE is offered here; the predicate wraps both sides
        // in UPPER.
        return new SqlPredicate_Like(this, parameter, true);
    }

    @Override
    public String toString()
    {
        // With no table, the output is just the path; otherwise QItem.path combines the table's
        // SQL name with the path.
        if (sqlQMTable == null)
            return getPath();
        else
            return QItem.path(sqlQMTable.toString(), getPath());
    }

    protected SqlQMTable getTable()
    {
        return sqlQMTable;
    }

    protected String getPath()
    {
        return sPath;
    }

    protected ISqlFieldDataType getDataType()
    {
        return sqlFieldDataType;
    }

    /**
     * bForSelect is true when rendering an inner SELECT list, so an AS alias from the schema can
     * be added; predicates pass false and get only the column or the alias.
     */
    protected String generateFieldSql(SqlQuery_Plain.ITableAliases tableAliases, SqlQueryTableSchema.SchemaContext queryTableSchemaContext, boolean bForSelect)
    {
        StringBuilder sb = new StringBuilder();

        // This is an identity comparison: the field must belong to the very SqlQMTable object
        // whose inner query is being generated. For example, a field of table T rendered inside
        // T's inner select becomes {alias.PATH} AS fieldAlias.
        if (queryTableSchemaContext != null && queryTableSchemaContext.getTable() != null && queryTableSchemaContext.getTable() == getTable()) {
            // the field belongs to the current table in query, just generate the plain field
            generatePlainFieldSql(sb, tableAliases);

            // if for select, add alias from QM query table
            if (bForSelect && queryTableSchemaContext.getSchema() != null) {
                sb.append(" AS ");
                sb.append(queryTableSchemaContext.getSchema().getFieldAlias(this));
            }
        } else if (queryTableSchemaContext != null && queryTableSchemaContext.getSchema() != null && queryTableSchemaContext.getSchema().shouldUseFieldAlias(this)) {
            // the field belongs to another table, but it has a valid field alias from the QM query table, and it needs to be used in this predicate, just add the field alias
            sb.append(queryTableSchemaContext.getSchema().getFieldAlias(this));
        } else {
            // the field belongs to another table, and it should not use the field alias from the QM query table, just generate the plain field
            generatePlainFieldSql(sb, tableAliases);

            // if for select, add alias from QM query table
            if (queryTableSchemaContext != null && queryTableSchemaContext.getSchema() != null && bForSelect) {
                // This AS is reached only for a field of another table whose schema declined
                // shouldUseFieldAlias, and only when a select list is being rendered.
                sb.append(" AS ");
                sb.append(queryTableSchemaContext.getSchema().getFieldAlias(this));
            }
        }

        return sb.toString();
    }

    protected void generatePlainFieldSql(StringBuilder sb, SqlQuery_Plain.ITableAliases tableAliases)
    {
        // Builds the brace form {alias.path}, for example {t1.NAME}, with the alias taken from
        // tableAliases for this field's table. Subclasses that override this method write their
        // own column form instead.
        sb.append("{");
        sb.append(tableAliases.get(getTable()));
        sb.append(".");
        sb.append(getPath());
        sb.append("}");
    }

}
