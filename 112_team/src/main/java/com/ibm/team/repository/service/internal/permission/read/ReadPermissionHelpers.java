package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;

/**
 * Rules of the read access checks shared by the item and query services.
 */
public final class ReadPermissionHelpers {

    private ReadPermissionHelpers() {
    }

    /**
     * Whether reading items of the type is decided by the component that owns the type (through
     * its permission participant) instead of by the item's context: the case for types whose
     * read access policy is APPLICATION_MANAGED. This holds whether or not context read
     * permissions are enabled (the context manager's switch governs context checks only).
     */
    public static boolean treatAsApplicationManaged(IReadOnlyContextManagerService contextManager, IItemType itemType) {
        // contextManager is not read, so a null one is accepted. itemType must not be null.
        return itemType.isApplicationManaged();
    }
}
