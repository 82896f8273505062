package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.IItemType;

/**
 * A step of a path from a query's root item type to a property: the root itself, a reference or a
 * field.
 */
public interface IQueryPath {

    /**
     * Returns the dotted path from the root to this step; the root's own path is empty.
     */
    String pathStep();

    /**
     * Returns the item type at the root of the path.
     */
    IItemType getPathRootItemType();
}
