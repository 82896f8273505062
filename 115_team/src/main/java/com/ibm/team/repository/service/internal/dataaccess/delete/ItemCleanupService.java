package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This service will try to delete any vestiges of items marked as deleted but which may not have been entirely removed from the repository database
 * yet, see {@link #completePartialItemDeletions()}.
 * 
 */
public class ItemCleanupService extends AbstractService implements IItemCleanupService {
    private static final Log logger = LogFactory.getLog(ItemCleanupService.class);
    private static Log deletionLogger = LogFactory.getLog("deletionLogger"); //$NON-NLS-1$
    private static final String CONFIG_PROPERTY_CLEANUP_LIFESPAN = "item.cleanup.lifespan"; //$NON-NLS-1$
    private static final String CONFIG_PROPERTY_DELETED_ITEM_CLEANUP_LIFESPAN = "deletedItem.cleanup.lifespan"; //$NON-NLS-1$
    static final String EXCEPTION_DURING_STARTUP_MSG = Messages.getServerString("ItemCleanupService.exceptionDuringStartup"); //$NON-NLS-1$

    @Override
    protected void activate() {
        super.activate();
        // The table of item type IDs to their associated ItemType DB Id values is cached up front.

        try {
            // The item type table is loaded before cleanup is activated so it is ready when
            // cleanup runs. A failure aborts activation.
            ItemTypesToDBIDs.INSTANCE.getTypesMap(); // ensure that the item type table is loaded
            IInternalPrimitiveTransactionService txnSvc = getInternalTransactionService();
            ItemCleanup.activate(txnSvc, getService(IDistributedOperationService.class)); // ensure that our transaction service is available for cleanup processing
        } catch (TeamRepositoryException e) {
            String message = EXCEPTION_DURING_STARTUP_MSG;
            logger.error(message, e);
            // Rethrown unchecked so that a service which fails to start cannot become active.
            throw new RuntimeException(message, e);
        }
    }

    @Override
    protected void deactivate() {
        // Cleanup is stopped before the type map is cleared, so cleanup processing is no longer
        // active when the map is emptied.
        ItemCleanup.deactivate(); // no more cleanup processing
        ItemTypesToDBIDs.INSTANCE.clearTypesMap(); // the item type table is no longer needed
        super.deactivate();
    }

    private IInternalPrimitiveTransactionService getInternalTransactionService() {
        return getService(IInternalPrimitiveTransactionService.class);
    }

    private IPrimitiveTransactionService getTransactionService() {
        return getService(IPrimitiveTransactionService.class);
    }

    protected void assertPermission(String roleName) throws PermissionDeniedException {
        IPermissionService permissionService = getService(IPermissionService.class);
        permissionService.assertPermission(roleName);
    }

    /**
     * Completes the cleanup of any items that did not get fully cleaned up.
     * 
     * @throws TeamRepositoryException
     */
    @Override
    public void completePartialItemDeletions() throws TeamRepositoryException {
        deletionLogger.trace("completePartialItemDeletions starting"); //$NON-NLS-1$
        // The check is done before any other work, so a call without a valid transaction fails
        // before the permission check and before reading config.
        getTransactionService().checkValidTransaction(1);
        // any logged-in user may call this method
        assertPermission("JazzUsers"); // $NON-NLS-1$
        // How long an item cleanup may stay unclaimed by another process before this process goes ahead with it
        long maxUnclaimedAgeSecs = getIntegerConfigProperty(CONFIG_PROPERTY_CLEANUP_LIFESPAN).intValue();
        if (maxUnclaimedAgeSecs <= 0) {
            // The resulting range is 1 to 43200 seconds, so the millisecond value below cannot
            // overflow. For example, the 3600-second default becomes 3,600,000 ms.
            maxUnclaimedAgeSecs = 3600L; // default of one hour
        } else if (maxUnclaimedAgeSecs > 43200L) {
            // cap overly large values at twelve hours
            maxUnclaimedAgeSecs = 43200L;
        }

        deletionLogger.trace("completePartialItemDeletions maxUnclaimedAgeSecs = " + maxUnclaimedAgeSecs); //$NON-NLS-1$
        final long maxUnclaimedAgeMs = maxUnclaimedAgeSecs * 1000L;

        IRepositoryRunnable block = new IRepositoryRunnable() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // Only pending cleanups left unclaimed for longer than this age are taken over by
                // this process.
                ItemCleanup.doAllPendingItemCleanup(txMediator, maxUnclaimedAgeMs);
                return null;
            }
        };
        // The false argument is passed the same way for both cleanup entry points.
        getInternalTransactionService().runInTransaction(false, block);

        deletionLogger.trace("completePartialItemDeletions completes"); //$NON-NLS-1$
    }

    /**
     * Does the job of purging item rows in the Repository database which are old and deleted.
     * <p>
     * This MAY take a while; use it with care...
     * </p>
     * 
     * @throws TeamRepositoryException
     */
    @Override
    public void scrubDeletedItems() throws TeamRepositoryException {
        getTransactionService().checkValidTransaction(1);
        // Purging requires the admin role, while completing partial deletions needs only the user
        // role.
        assertPermission("JazzAdmins"); // $NON-NLS-1$

        // Unlike the cleanup lifespan, this value is not clamped. Zero makes the cutoff the
        // current time, and a negative value puts the cutoff in the future.
        long lifespanInSeconds = getLongConfigProperty(CONFIG_PROPERTY_DELETED_ITEM_CLEANUP_LIFESPAN);
        // This is the cutoff for purging: items deleted before now minus the lifespan. For
        // example, a lifespan of 86400 seconds gives a cutoff 86,400,000 ms ago.
        final Timestamp deletedBeforeMS = new Timestamp(System.currentTimeMillis() - lifespanInSeconds * 1000L);
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ItemCleanup.doOldDeletedItemsCleanup(txMediator, deletedBeforeMS);
                return null;
            }
        });
    }
}
