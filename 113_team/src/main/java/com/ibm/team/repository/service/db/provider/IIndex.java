package com.ibm.team.repository.service.db.provider;

import java.util.List;

/**
 * An index of a database table.
 */
public interface IIndex {

    String getName();

    ITable getTable();

    /**
     * The columns that make up the index key.
     */
    List<? extends IColumn> getColumns();

    /**
     * Whether the index rejects duplicate key values.
     */
    boolean isUnique();
}
