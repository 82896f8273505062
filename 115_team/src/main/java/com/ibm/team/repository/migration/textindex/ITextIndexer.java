package com.ibm.team.repository.migration.textindex;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IStatus;

/**
 * Rebuilds the text index of a component (contributed through the text indexer extension point
 * and run by the text indexer service after a migration).
 */
public interface ITextIndexer {

    /**
     * The name the indexer is registered under (null when none was set).
     */
    String getName();

    /**
     * Stores the name that getName reports; until it is called, getName gives null.
     */
    void setName(String name);

    /**
     * Prepares the rebuild; every indexer is prepared before any index is rebuilt.
     */
    IStatus preRebuildTextIndex() throws TeamRepositoryException;

    /**
     * Rebuilds the component's text index.
     */
    IStatus rebuildTextIndex() throws TeamRepositoryException;
}
