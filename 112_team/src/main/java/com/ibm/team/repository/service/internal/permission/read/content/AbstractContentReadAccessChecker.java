/*
 * Checks read access to stored content using the item type of the content's owner. Each helper
 * resolves that type from the owner type database id through ItemTypesToDBIDs and reads one flag
 * from it. isReadPermissionEnabled asks the context manager service passed to the constructor.
 * Subclasses implement assertPermission by combining these helpers, and may override
 * setRepositoryDataMediator if they need the mediator.
 */
package com.ibm.team.repository.service.internal.permission.read.content;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;

public abstract class AbstractContentReadAccessChecker implements IContentReadPermissionChecker {
    /**
     * Shared with subclasses; it must be non-null by the time isReadPermissionEnabled runs,
     * because that method calls it directly.
     */
    protected IReadOnlyContextManagerService contextMgrService = null;

    public AbstractContentReadAccessChecker(IReadOnlyContextManagerService contextMgrService) {
        this.contextMgrService = contextMgrService;
    }

    public void setRepositoryDataMediator(IRepositoryDataMediator repositoryDataMediator) {
        // no-op by default; subclasses that need the mediator override this
    }

    /**
     * Every is* helper below calls this again, so a check that uses several helpers repeats the
     * type lookup each time.
     */
    protected ItemType getItemType(StoredContent storedContent) throws TeamRepositoryException {
        int ownerTypeDBId = storedContent.ownerItemTypeDBId();
        return ItemTypesToDBIDs.INSTANCE.getType(ownerTypeDBId);
    }

    protected boolean isApplicatedManaged(StoredContent storedContent) throws TeamRepositoryException {
        ItemType itemType = getItemType(storedContent);
        return itemType.isApplicationManaged();
    }

    protected boolean isInternal(StoredContent storedContent) throws TeamRepositoryException {
        ItemType itemType = getItemType(storedContent);
        return itemType.isInternal();
    }

    protected boolean isPublic(StoredContent storedContent) throws TeamRepositoryException {
        ItemType itemType = getItemType(storedContent);
        return itemType.isPublic();
    }

    protected boolean isReadPermissionEnabled() {
        return contextMgrService.isReadPermissionEnabled();
    }

}
