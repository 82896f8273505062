/*
 * Represents a field fixed to the URL column of a joined table built from a reference field. It is
 * rendered as alias.URL, without the base class's braces.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

public class SqlQMFieldJpiMapping extends SqlQMField
{

    public SqlQMFieldJpiMapping(SqlQMField sqlField_Reference, ISqlFieldDataType sqlFieldDataType)
    {
        super(new SqlQMTableJoinedForJpiMapping(sqlField_Reference), "URL", sqlFieldDataType);
    }

    @Override
    protected void generatePlainFieldSql(StringBuilder sb, SqlQuery_Plain.ITableAliases tableAliases)
    {
        sb.append(tableAliases.get(getTable()));
        sb.append(".");
        sb.append(getPath());
    }

}
