package com.ibm.team.repository.consolidation.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Consolidates another repository into this one: the items of its export archive are added, and
 * the components' consolidation handlers decide about duplicates and items this repository has
 * already.
 */
public interface IRepositoryConsolidationService {

    /**
     * @param importRepositoryPath the path of the export archive (tar) of the other repository
     */
    void consolidate(String importRepositoryPath) throws TeamRepositoryException;
}
