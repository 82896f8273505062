package com.ibm.team.repository.service.db.provider;

import java.util.List;

/**
 * The primary key of a database table.
 */
public interface IPrimaryKey {

    String getName();

    ITable getTable();

    /**
     * The key's columns, which together identify each row of the table.
     */
    List<? extends IColumn> getColumns();
}
