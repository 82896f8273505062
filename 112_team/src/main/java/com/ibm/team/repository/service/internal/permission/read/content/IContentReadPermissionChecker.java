package com.ibm.team.repository.service.internal.permission.read.content;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
public interface IContentReadPermissionChecker {

    /**
     * The mediator is given through this setter, not a constructor, so an implementation holds it
     * only after this call.
     */
    void setRepositoryDataMediator(IRepositoryDataMediator repositoryDataMediator);

    /**
     * Throws when the current user may not read the stored content (its owner item decides).
     */
    void assertPermission(StoredContent storedContent) throws TeamRepositoryException;
}
