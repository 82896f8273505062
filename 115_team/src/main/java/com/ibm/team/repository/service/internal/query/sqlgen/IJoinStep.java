package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.List;

/**
 * One table in the FROM clause of a generated query. It carries its alias, its path from the root,
 * whether it is included, and whether it is joined as an inner or outer join.
 */
public interface IJoinStep {
    public Table table();

    public String alias();

    public String path();

    public void setNotLeaf();

    /**
     * The step this one joins from; its alias can be referred to in this step's ON clause.
     */
    public IJoinStep previous();

    public DiscriminatorCollection discriminators();

    public void discriminators(DiscriminatorCollection discriminators);

    /**
     * After this call, FROM clause generation skips the step, provided the implementation honours
     * it in isIncluded.
     */
    public void doNotInclude();

    public boolean isIncluded();

    public boolean isLeaf();

    public boolean isRoot();

    public boolean isInnerJoin();

    public void setToInnerJoin();

    /**
     * Mark this join step for inclusion based on a list of path expressions that have been dereferenced from this table
     * join. Need to mark the inclusion by walking the query being executed.
     * 
     * @param start
     * @param paths - List of string representations of paths that start from this table
     * @throws InternalRepositoryException
     */
    public void markInclusion(IItemType start, List paths, AstQuery aQuery) throws InternalRepositoryException;

    /**
     * Reports whether this step joins a version table.
     */
    public boolean isVersionTableJoin();

    /**
     * Determine whether lts and itmv joins should have the common configuration clause added to their ON statements.
     * 
     * @return Common configuration should be included.
     */
    public boolean includeCommonConfiguration();
}
