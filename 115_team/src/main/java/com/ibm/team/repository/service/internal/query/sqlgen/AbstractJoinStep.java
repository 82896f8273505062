package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for a join step. By default a step is always included, never the root, joined as an
 * outer join, and not a version table join. Subclasses override these defaults to change them.
 */
public abstract class AbstractJoinStep implements ISqlGenerator, IJoinStep {

    private final IMappingService mappingService;
    private final String alias; //the unique alias given to this table
    private final String path; // the path to this table from the root

    private Table table; // The base table for this join.

    /**
     * Starts true. The only change offered here is setNotLeaf, which goes one way and cannot be
     * undone.
     */
    private boolean isLeaf = true; // Is this a leaf node
    private DiscriminatorCollection discriminators;

    protected AbstractJoinStep(IMappingService mappingService, String alias, String path) {
        this.mappingService = mappingService;
        this.alias = alias;
        this.path = path;
    }

    protected void table(Table newTable) {
        this.table = newTable;
    }

    public Table table() {
        return table;
    }

    public String alias() {
        return alias;
    }

    public String path() {
        return path;
    }

    public DiscriminatorCollection discriminators() {
        return discriminators;
    }

    public void discriminators(DiscriminatorCollection collection) {
        this.discriminators = collection;
    }

    public String toString() {
        StringBuffer builder = new StringBuffer();
        builder.append(getClass().getSimpleName()).append("(").append(path()).append(", ").append(alias()).append(")");
        return builder.toString();
    }

    /**
     * Always true in this class, and doNotInclude does nothing, so a subclass must override both
     * for markInclusion to remove a step.
     */
    public boolean isIncluded() {
        return true;
    }

    public void doNotInclude() {
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setNotLeaf() {
        isLeaf = false;
    }

    public boolean isRoot() {
        return false;
    }

    /**
     * A single path that needs this join makes the method return and leave the step included.
     * doNotInclude runs only when every path can do without the join, and also when the list is
     * empty.
     */
    public void markInclusion(IItemType start, List paths, AstQuery aQuery) throws InternalRepositoryException {
        for (Iterator it = paths.iterator(); it.hasNext();) {
            Path p = newPath((String) it.next(), start);
            if (p.isAttribute()) {
                // A non-key attribute has to be read from this table, so the join must stay.
                if (!p.isPrimaryKey()) {
                    return; // We want to include this join
                }
                if (p.isPreviousManyStep()) {
                    // This is special case where we are only including it
                    // because we are walking across a many step
                    // in only the root item id case
                    return;
                }
                if (p.isGenericPrimaryKey()) {
                    //The many keys and the primary key would be the same
                    return;
                }
            } else {
                // Ordering by this path needs the joined columns, whether the reference is single
                // or many.
                if (aQuery.isPathUsedInOrderBy(p.path())) {
                    return;
                }
                if (!p.isMany()) {
                    if (!p.isInLinedRef()) {
                        return; // We want to include this join
                    }
                    if (isTargetPathForItemQuery(aQuery, p)) {
                        return;
                    }
                    if (p.isGeneric()) {
                        return;
                    }
                } else {
                    // A many-valued path can be dropped only when it appears solely in is-empty or
                    // state-extension predicates.
                    if (!aQuery.isOnlyInIsEmptyPredicate(p.path()) && !aQuery.isOnlyInStateExtensionPredicates(p.path())) {
                        return;
                    }
                }
            }
        }
        // If we get here then all the info that this set of paths
        // provides us is that is does't reference the primary key
        // of this join table and it has no additional data. We
        // can therefore safely remove this step because the previous 
        // step has enough info to reference this first table and 
        // we are therefore safe to omit this expensive outer join
        doNotInclude();
    }

    /**
     * Applies only to item queries, meaning an empty select list. It is true when the path equals
     * the query's target path and false when there is no target path.
     */
    private boolean isTargetPathForItemQuery(AstQuery q, Path p) {
        if (!q.getSelectList().isEmpty()) {
            return false;
        }
        if (q.getTargetPath() != null) {
            return p.isSameAs(q.getTargetPath().getPath());
        }
        return false;
    }

    private Path newPath(String complexPath, IItemType start) {
        // Drops everything up to and including the first '.', so "a.b.c" becomes "b.c". A string
        // with no dot is kept whole, because indexOf returns -1 and -1 + 1 is 0.
        String simplePath = complexPath.substring(complexPath.indexOf(".") + 1);
        return new Path(mappingService, simplePath, start);
    }

    public boolean isInnerJoin() {
        return false;
    }

    public void setToInnerJoin() {
    }

    public boolean isVersionTableJoin() {
        return false;
    }

    public boolean includeCommonConfiguration() {
        return false;
    }
}
