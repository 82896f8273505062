package com.ibm.team.repository.service.db.provider;

import java.util.List;

/**
 * A database table.
 */
public interface ITable {

    String getName();

    /**
     * The schema that holds the table, which may be a virtual one.
     */
    ISchema getSchema();

    List<? extends IColumn> getColumns();

    List<? extends IIndex> getIndices();

    /**
     * @return the primary key, or null
     */
    IPrimaryKey getPrimaryKey();
}
