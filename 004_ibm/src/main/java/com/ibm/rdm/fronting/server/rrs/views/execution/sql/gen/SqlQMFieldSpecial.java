package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

/**
 * For special ad-hoc fields whose path is written into the SQL as-is, such as:
 * 
 * 1) computed columns
 *    (e.g. "table.column + 2 as alias")
 * 2) constant columns
 *    (e.g. "200000 as alias")
 * 
 */
public class SqlQMFieldSpecial extends SqlQMField
{

    public SqlQMFieldSpecial(SqlQMTable sqlQMTable, String sFieldPath, ISqlFieldDataType sqlFieldDataType)
    {
        super(sqlQMTable, sFieldPath, sqlFieldDataType);
    }

    public SqlQMFieldSpecial(String sFieldPath, ISqlFieldDataType sqlFieldDataType)
    {
        super(null, sFieldPath, sqlFieldDataType);
    }

    @Override
    protected void generatePlainFieldSql(StringBuilder sb, SqlQuery_Plain.ITableAliases tableAliases)
    {
        // The path is written verbatim with no table alias, so it must already be valid SQL; this
        // also makes the null-table constructor usable.
        sb.append(getPath());
    }

}
