/*
 * Represents a field whose column is written as alias.path without the braces that SqlQMField puts
 * around it. FIELD_NAME is a public constant holding the column name VALUE_AGGREGATED.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

public class SqlQMFieldAggregated extends SqlQMField
{

    public static final String FIELD_NAME = "VALUE_AGGREGATED";

    public SqlQMFieldAggregated(SqlQMTable sqlQMTable, String sFieldPath, ISqlFieldDataType sqlFieldDataType)
    {
        super(sqlQMTable, sFieldPath, sqlFieldDataType);
    }

    @Override
    protected void generatePlainFieldSql(StringBuilder sb, SqlQuery_Plain.ITableAliases tableAliases)
    {
        sb.append(tableAliases.get(getTable()));
        sb.append(".");
        sb.append(getPath());
    }

}
