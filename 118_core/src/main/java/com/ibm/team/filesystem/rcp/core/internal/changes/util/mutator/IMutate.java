package com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The Mutator is the model specific state for the tree. Each mutator must
 * provide the following:
 * <ul>
 * <li>The model mutator from which it originates so that a new tree can be
 * created if necessary.</li>
 * <li>A clean method to remove all deltas.</li>
 * <li>A set of mutators for all the children.</li>
 * <li>A set of elements for the mutator that represents the roots.</li>
 * <li>A mechanism to expire the memento. Mark as dirty.</li>
 * </ul>
 */
public interface IMutate {

    /**
     * Shared zero-length result for getChildren() when a mutator has no child mutators, so callers
     * can loop without a null check.
     */
    List[] NO_CHILDREN = new List[0];

    IModelMutator getModelMutator();

    /**
     * Cause this model to become dirty (update its memento)
     */
    void markDirty();

    IQuery getQuery();

    /**
     * Returns one list per child mutator; implementations with no children can return NO_CHILDREN.
     */
    List[] getChildren();

    List getItems();

    /**
     * Removes all deltas from this mutator, comparing against the given item cache.
     */
    void clean(IItemCache compareCache, IProgressMonitor monitor);

}
