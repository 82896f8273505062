package com.ibm.team.repository.service.db.provider;

/**
 * A column of a database table.
 */
public interface IColumn {

    String getName();

    /**
     * @return the column's type as written in DDL, e.g. <code>VARCHAR(250)</code>
     */
    String getDbType();

    ITable getTable();

    /**
     * Whether the column may hold SQL NULL values.
     */
    boolean isNullable();

    /**
     * @return the default value as an SQL literal, or null
     */
    String getDefaultValueLiteral();
}
