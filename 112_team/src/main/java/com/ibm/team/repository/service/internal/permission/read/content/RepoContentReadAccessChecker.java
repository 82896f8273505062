/*
 * Enforces read access for content fetched through the general repository path. Internal owner
 * types are refused even when read permission is off, and application managed ones are refused
 * when it is on. Public types pass. For any other type, the owning item is fetched to find its
 * context, and the user must be a member of that context. setRepositoryDataMediator must be called
 * before assertPermission reaches the non-public branch, since that branch uses the mediator it
 * stores.
 */
package com.ibm.team.repository.service.internal.permission.read.content;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
import com.ibm.team.repository.service.internal.permission.read.Messages;

public class RepoContentReadAccessChecker extends AbstractContentReadAccessChecker {
    /**
     * Null until setRepositoryDataMediator is called; it is used only to fetch the owner item of
     * non-public content.
     */
    private IRepositoryDataMediator txMediator;
    /**
     * May be null; in that case the membership check always runs in the caller's current
     * transaction.
     */
    private IInternalTransactionService txService;

    public RepoContentReadAccessChecker(IReadOnlyContextManagerService contextMgrService, IInternalTransactionService txService) {
        super(contextMgrService);
        this.txService = txService;
    }

    @Override
    public void setRepositoryDataMediator(IRepositoryDataMediator repositoryDataMediator) {
        this.txMediator = repositoryDataMediator;
    }

    public void assertPermission(StoredContent storedContent) throws TeamRepositoryException {
        IItemType itemType = getItemType(storedContent);
        if (itemType.isInternal()) {
            throw new PermissionDeniedException("Internal item contents must be retrieved using component APIs"); //$NON-NLS-1$
        }
        if (!isReadPermissionEnabled()) {
            return;
        }

        // This check sits after the read permission switch, so with read permission off,
        // application managed content passes here while internal content still fails above.
        if (itemType.isApplicationManaged()) {
            throw new PermissionDeniedException("Application managed item contents must be retrieved using component APIs"); //$NON-NLS-1$
        }

        if (itemType.isPublic()) {
            return;
        } else {
            // Get the item type, then the item, to determine whether the user is a member of the item's context
            UUID ownerItemId = storedContent.ownerItemId();
            ItemHandle itemHandle = (ItemHandle) itemType.createItemHandle(ownerItemId, null);
            // The complete item is fetched only to read its context id.
            Item item = txMediator.fetchItem(itemHandle, IRepositoryDataMediator.COMPLETE);
            // Declared final so the anonymous runnable below can capture it.
            final UUID contextId = item.getContextId();
            boolean hasReadPermission = false;
            // 8: no transaction is currently running
            if (txService != null && txService.outermostTransactionType() == 8) {
                // In this case the membership lookup runs inside a transaction started here, and
                // its Boolean result is unboxed. Otherwise it runs directly in the caller's
                // transaction.
                hasReadPermission = txService.runInNewTransaction(true, new ITransactionRunnable<Boolean>() {
                    public Boolean run() throws TeamRepositoryException {
                        return internalIsUserInContext(contextId);
                    }
                }).booleanValue();
            } else {
                hasReadPermission = internalIsUserInContext(contextId);
            }
            if (!hasReadPermission) {
                // The denial message names the user id taken from the current service context.
                String userId = TeamServiceContext.getCurrent().getUserid();
                String pattern = Messages.getServerString("RepoContentReadAccessChecker.IllegalReadAccess"); //$NON-NLS-1$
                String message = NLS.bind(pattern, userId);
                throw new PermissionDeniedException(message);
            }
        }
    }

    /**
     * Both branches above call this method, so the transactional and direct paths make the same
     * membership query.
     */
    private boolean internalIsUserInContext(UUID contextId) throws TeamRepositoryException {
        return contextMgrService.isUserInContext(contextId);
    }

}
