/*
 * Allows stored content through only on the application managed retrieval path. Internal owner
 * types always pass, and everything passes when read permission is off. Otherwise only application
 * managed owners pass, and any other owner type raises IllegalArgumentException rather than a
 * permission error.
 */
package com.ibm.team.repository.service.internal.permission.read.content;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;

public class AppManagedContentReadAccessChecker extends AbstractContentReadAccessChecker {

    public AppManagedContentReadAccessChecker(IReadOnlyContextManagerService contextMgrService) {
        super(contextMgrService);
    }

    public void assertPermission(StoredContent storedContent) throws TeamRepositoryException {
        // The internal check runs before the read permission switch, so internal content passes
        // whatever that switch says.
        if (this.isInternal(storedContent)) { // always grant
            return;
        }
        if (!isReadPermissionEnabled()) {
            return;
        }
        if (this.isApplicatedManaged(storedContent)) { // always grant
            return;
        } else {
            throw new IllegalArgumentException("IInternalContentService#retrieveApplicationManagedContent must not be used to retrieve content associated with public or protected items"); //$NON-NLS-1$
        }
    }

}
