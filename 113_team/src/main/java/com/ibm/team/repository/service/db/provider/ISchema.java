package com.ibm.team.repository.service.db.provider;

import java.util.List;

/**
 * A database schema: its tables and views.
 */
public interface ISchema {

    String getName();

    /**
     * Only tables are listed here; the views come from getViews().
     */
    List<? extends ITable> getTables();

    List<? extends IView> getViews();

    /**
     * @return whether the schema has no database schema of its own (its tables live in another one)
     */
    boolean isVirtual();
}
