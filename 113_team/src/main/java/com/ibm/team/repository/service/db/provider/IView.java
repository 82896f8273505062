package com.ibm.team.repository.service.db.provider;

/**
 * A database view.
 */
public interface IView {

    /**
     * The view's name; its definition is the select returned by getDbSelect().
     */
    String getName();

    /**
     * @return the view's select statement
     */
    String getDbSelect();

    ISchema getSchema();
}
