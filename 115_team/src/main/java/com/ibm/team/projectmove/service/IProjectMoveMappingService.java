package com.ibm.team.projectmove.service;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Records where the items and URLs of moved projects went: a source URL and the target URL that
 * replaces it.
 */
public interface IProjectMoveMappingService {

    /**
     * Records that the item of the source repository became the item of the target repository.
     */
    void addItemIdMapping(IItemHandle sourceHandle, IItemHandle targetHandle, String sourceRepositoryURL, String targetRepositoryURL,
            IProjectMoveStatusHandle projectMoveStatus) throws TeamRepositoryException;

    /**
     * Both mappings are recorded under the move status they belong to. getTargetURL gives null for
     * a URL that was never mapped.
     */
    void addURLMapping(String sourceURL, String targetURL, IProjectMoveStatusHandle projectMoveStatus) throws TeamRepositoryException;

    /**
     * @return the URL that replaces the given one, or null
     */
    String getTargetURL(String sourceURL) throws TeamRepositoryException;
}
