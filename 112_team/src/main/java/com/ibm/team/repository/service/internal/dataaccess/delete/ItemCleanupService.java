/*
 * Ties the static ItemCleanup bookkeeping to the service lifecycle and exposes two maintenance
 * operations. Activation first loads the item type map, then starts ItemCleanup, which scans for
 * unfinished deletions; deactivation undoes these steps in reverse order. Each operation checks
 * the caller's transaction and role, reads a lifespan from configuration, and runs the matching
 * ItemCleanup method inside a transaction from the internal transaction service.
 */
package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ItemCleanupService extends AbstractService implements IItemCleanupService {

    private static final Log logger = LogFactory.getLog(ItemCleanupService.class);
    
    private static final String CONFIG_PROPERTY_CLEANUP_LIFESPAN = "item.cleanup.lifespan";
    private static final String CONFIG_PROPERTY_DELETED_ITEM_CLEANUP_LIFESPAN = "deletedItem.cleanup.lifespan"; //$NON-NLS-1$

    static final String EXCEPTION_DURING_STARTUP_MSG = Messages.getServerString("ItemCleanupService.exceptionDuringStartup"); //$NON-NLS-1$

    @Override
    protected void activate() {
        super.activate();
        try {
            // The map must be loaded before ItemCleanup.activate, because its startup scan turns
            // stored item type ids into handles through ItemTypesToDBIDs.
            ItemTypesToDBIDs.INSTANCE.getTypesMap();
            IInternalTransactionService txnSvc = getInternalTransactionService();
            IDistributedOperationService distributedOperationService = getService(IDistributedOperationService.class);
            ItemCleanup.activate(txnSvc, distributedOperationService);
        } catch (TeamRepositoryException e) {
            String message = EXCEPTION_DURING_STARTUP_MSG;
            logger.error(message, e);
            // activate() declares no checked exceptions, so a failure is logged and rethrown
            // unchecked to stop activation.
            throw new RuntimeException(message, e);
        }
    }

    @Override
    protected void deactivate() {
        // ItemCleanup is shut down before the type map is cleared, the reverse of the order used
        // in activate().
        ItemCleanup.deactivate();
        ItemTypesToDBIDs.INSTANCE.clearTypesMap();
        super.deactivate();
    }
    
    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    private ITransactionService getTransactionService() {
        return getService(ITransactionService.class);
    }

    /**
     * Asserts the given role permission 
     */
    protected void assertPermission(String roleName) throws PermissionDeniedException {
        IPermissionService permissionService = getService(IPermissionService.class);
        permissionService.assertPermission(roleName);
    }

    
    public void completePartialItemDeletions() throws TeamRepositoryException {
        getTransactionService().checkValidTransaction(1);
        assertPermission("JazzUsers");
        // The lifespan is in seconds and is clamped: zero or a negative value becomes 3600 (one
        // hour), and anything above 43200 (twelve hours) is capped. For example, 50000 becomes
        // 43200, which gives 43,200,000 ms.
        long maxUnclaimedAgeSecs = getIntegerConfigProperty(CONFIG_PROPERTY_CLEANUP_LIFESPAN).intValue();
        if (maxUnclaimedAgeSecs <= 0) {
            maxUnclaimedAgeSecs = 3600l;
        } else if (maxUnclaimedAgeSecs > 43200) {
            maxUnclaimedAgeSecs = 43200l;
        }
        final long maxUnclaimedAgeMs = maxUnclaimedAgeSecs * 1000l;
        IRepositoryRunnable block = new IRepositoryRunnable() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // This removes unclaimed content older than the limit, then finishes deleting
                // items whose partially deleting transactions have committed.
                ItemCleanup.doAllPendingItemCleanup(txMediator, maxUnclaimedAgeMs);
                return null;
            }
        };
        getInternalTransactionService().runInTransaction(false, block);
    }
   
    public void scrubDeletedItems() throws TeamRepositoryException {
        getTransactionService().checkValidTransaction(1);
        // Scrubbing needs the admin role, while completing partial deletions needs only the users
        // role.
        assertPermission("JazzAdmins");
        long lifespanInSeconds  = getLongConfigProperty(CONFIG_PROPERTY_DELETED_ITEM_CLEANUP_LIFESPAN);
        // The cutoff is now minus the lifespan and is not clamped. A lifespan of 86400 keeps
        // entries from the last day, and 0 puts the cutoff at the current time.
        final Timestamp deletedBeforeMS = new Timestamp( System.currentTimeMillis()-(lifespanInSeconds*1000));
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // This deletes the DELETED_ITEMS rows recorded before the cutoff.
                ItemCleanup.doOldDeletedItemsCleanup(txMediator, deletedBeforeMS);
                return null;
            }
        });
    }
    
}
