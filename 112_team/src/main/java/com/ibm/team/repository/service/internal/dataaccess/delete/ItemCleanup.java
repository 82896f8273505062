package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.service.internal.db.util.DBUUID;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDatabase;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.StaticTransactionStatus;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;

/**
 * Keeps track of partially deleted ItemHandles and does cleanup as needed by examining the 
 * transactions that partially deleted the Item. 
 * 
 * doAllPendingItemCleanup seeks out completed transactions from the previously partially
 * deleted items to see whether the cleanup should proceed. If cleanup should proceed, then it is done. 
 * 
 * Lookups go to a local map first and then to the distributed map.
 */
public class ItemCleanup {

    protected static Log logger = LogFactory.getLog(ItemCleanup.class);
    
    /** Records the ids of partially deleted Items across the distributed system */
    private static IDistributedOperationService.IDistributedMap<UUID, UUID> globalPartialDeletions; // is set up by activate()
    
    /** Records all partially deleted Items on this VM, with the transactions that deleted them */
    private static final Map<UUID, PartialDeletionInfo> partialDeletions = new HashMap<UUID, PartialDeletionInfo>();
    
    /**
     * Sets up the distributed map and reloads every unfinished deletion from DELETED_ITEMS into
     * the local map. A warning is logged if this runs while already active; the reload still
     * proceeds. Holding the partialDeletions lock keeps lookups from seeing the map half filled.
     */
    static void activate(IInternalTransactionService txnSvc, IDistributedOperationService distributedOperationService) throws TeamRepositoryException {
        synchronized (partialDeletions) {
            if (repoDb!=null) {
                logger.warn(Messages.getServerString("ItemCleanup.itemActivated"), new IllegalStateException());
            }
            globalPartialDeletions = distributedOperationService.getMap(ItemCleanup.class.getName() + ".globalPartialDeletions", new UUIDKeySerializer(), new SerializeableSerializer<UUID>(ItemCleanup.class.getClassLoader()));
            IRepositoryRunnable<Object> initializer = new CleanupOnStartup();
            txnSvc.runInTransaction(true, initializer);
        }
    }
    
    /**
     * Destroys the distributed map and forgets all local deletion records; repoDb is cleared last
     * so a later activate() can tell it starts fresh.
     */
    static void deactivate() {
        synchronized (partialDeletions) {
            if (repoDb==null) {
                logger.warn(Messages.getServerString("ItemCleanup.itemDeactivated"), new IllegalStateException());
            }
            if (globalPartialDeletions!=null) {
                globalPartialDeletions.destroy();
            }
            partialDeletions.clear();
            repoDb = null;
        }
    }
    
    
    /**
     * Registers the transaction as a deleter of the item in the local map right away; the same
     * transaction added twice is kept once.
     */
    public static void rememberPartialDeletion(final ItemHandle handle, ITransactionStatus txnStatus) {
        final UUID itemId = handle.getItemId();

        //Update the local map
        synchronized(partialDeletions) {
            PartialDeletionInfo pdi = partialDeletions.get(itemId);
            if (pdi==null) {
                pdi = new PartialDeletionInfo(handle);
                partialDeletions.put(itemId, pdi);
            }
            pdi.add(txnStatus);
        }
        
        //Update the global map once the transaction completes
        if (globalPartialDeletions!=null) {
            // The distributed map is only updated after the transaction completes, so other VMs
            // never see a deletion that is still pending. A failure there is only logged, leaving
            // the deletion known on this VM alone.
            txnStatus.addCompleteCallback(new Runnable() {
                public void run() {
                    try {
                        globalPartialDeletions.putIfAbsent(itemId, itemId);
                    } catch (TeamRepositoryException e) {
                        logger.warn(Messages.getServerString("ItemCleanup.LocalPartialDeletionNotRegisteredAsAGlobalPartialDeletion"), e);
                    }
                }
            });
        }
        
    }

    public static int getPartialDeletionStatus(ItemHandle handle) throws TeamRepositoryException {
        UUID itemId = handle.getItemId();
        return getPartialDeletionStatus(itemId);
    }
    
    /** returns one of the PD_STATUS_* values. May block while consulting the distributed map */
    public static int getPartialDeletionStatus(UUID itemId) throws TeamRepositoryException {
        PartialDeletionInfo pdi;
        synchronized(partialDeletions) {
            pdi = partialDeletions.get(itemId);
        }
        
        if (pdi==null) {
            //No matching PartialDeletionInfo locally. See if another VM got the itemId partially deleted! 
            //Otherwise return UNKNOWN
            if (globalPartialDeletions!=null) {
               UUID otherVmDeletion = globalPartialDeletions.get(itemId);
               if (otherVmDeletion!=null) {
                   // Other VMs only publish deletions after their transaction completes, so a hit
                   // here counts as committed.
                   return PD_STATUS_COMMITTED; // The item is partially deleted
               } 
            }
            
            return PD_STATUS_UNKNOWN;
        }
        
        // Uses repoDb set during startup; calling this before activate() or after deactivate()
        // fails on the null database.
        final ITransactionStatus currentTxnStatus = getCurrentTransactionStatus();
        return pdi.computePartialDeletionStatus(currentTxnStatus);
    }

    private static ITransactionStatus getCurrentTransactionStatus() {
        return repoDb.getCurrentTransactionStatus();
    }
    
    /**
     * Returns true if the partial deletion of the item was committed, or is pending in the current transaction.
     * Returns false if the item is not known to be partially deleted, or if the partial deletion is pending
     * in another transaction.
     * @param itemId 
     * @return whether the item counts as partially deleted
     * @throws TeamRepositoryException
     */
    public static boolean isPartiallyDeleted(UUID itemId) throws TeamRepositoryException {
        int pdStatus = getPartialDeletionStatus(itemId);
        return isPartiallyDeleted(pdStatus);
    }
    
    /**
     * Returns true if the partial deletion of the item was committed, or is pending in the current transaction.
     * Returns false if the item is not known to be partially deleted, or if the partial deletion is pending
     * in another transaction.
     * @param handle 
     * @return whether the item counts as partially deleted
     * @throws TeamRepositoryException
     */
    public static boolean isPartiallyDeleted(ItemHandle handle) throws TeamRepositoryException {
        int pdStatus = getPartialDeletionStatus(handle);
        return isPartiallyDeleted(pdStatus);
    }
    
    /**
     * Only a committed deletion, or one pending in the calling transaction, hides the item; a
     * deletion pending elsewhere does not.
     */
    private static boolean isPartiallyDeleted(int pdStatus) {
        if (pdStatus==PD_STATUS_COMMITTED) {
            return true;
        } else if (pdStatus==PD_STATUS_PENDING_THIS_TXN) {
            return true;
        } else if (pdStatus==PD_STATUS_PENDING_OTHER_TXN) {
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * Deletes the DELETED_ITEMS entries that were deleted before the given time.
     */
    public synchronized static void doOldDeletedItemsCleanup(IRepositoryDataMediator txMediator, final Timestamp deletedBefore) throws TeamRepositoryException {
        // Assumes the mediator is the relational kind; any other mediator fails with a
        // ClassCastException.
        IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
        Connection conn = rdbMediator.getTxConnection();
        RepositoryQueryRewriter rewriter = rdbMediator.getQueryRewriter();
        DeletedItemCleanup cleanup = new DeletedItemCleanup(deletedBefore);
        try {
            cleanup.run(conn, rewriter);
        } catch (SQLException e) {
            throw new InternalRepositoryException(e);
        }
    }
    

    /**
     * Goes through memory searching for prior deletions. 
     * If it has completed, cleanup is attempted
     * if positively cancelled, then it is removed from partialDeletions. 
     * @throws TeamRepositoryException 
     */
    public synchronized static void doAllPendingItemCleanup(IRepositoryDataMediator txMediator, long maxUnclaimedAgeMs) throws TeamRepositoryException {
      // Runs in autocommit mode so each background delete is committed on its own, and a failure
      // on one item does not roll back the items cleaned before it.
      IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
      Connection conn = rdbMediator.getTxConnection();
      try {
        conn.setAutoCommit(true);
        conn.setReadOnly(false);
      } catch (SQLException ex) {
          throw new InternalRepositoryException(ex);
      }
      // Unclaimed content older than maxUnclaimedAgeMs is purged before the item sweep.
      txMediator.cleanupUnclaimedContent(maxUnclaimedAgeMs);
        
      // Iterate through the partial deletions
      // If shouldCleanup, delete the item from the repository.
      //TODO we shouldn't do anything that could call out to another VM while holding this lock.
      List<PartialDeletionInfo> cleanThese = new ArrayList<PartialDeletionInfo>();
      // Items are only collected under the lock and cleaned afterwards, so slow database deletes
      // do not block status lookups on other threads. A failing doCleanup ends the sweep, and the
      // items not yet reached are tried on the next run.
      synchronized (partialDeletions) {
          Iterator<Map.Entry<UUID, PartialDeletionInfo>> itr = partialDeletions.entrySet().iterator();
          while (itr.hasNext()) {
            Map.Entry<UUID, PartialDeletionInfo> entry = itr.next();
            PartialDeletionInfo pdi = entry.getValue();
            if (pdi.shouldCleanup()) {
                cleanThese.add(pdi);
            }
            else if (pdi.shouldDiscard()) {
                itr.remove();
                if (globalPartialDeletions!=null) {
                    // Discarded entries, whether rolled back or already cleaned, are also removed
                    // from the distributed map so other VMs stop treating them as deleted.
                    globalPartialDeletions.remove(entry.getKey());
                }
            }
          }
      }
        // Sweep through the PartialDeletionInfos to do the actual cleanup stuff.
      for (PartialDeletionInfo pdi : cleanThese) {
          pdi.doCleanup(rdbMediator, conn);
      }
    }


    /**
     * Marks both states and content as deleted, so CleanupOnStartup no longer reloads this item.
     */
    private static void recordItemDeleteIsComplete(IRdbRepositoryDataMediator rdbMediator, ItemHandle handle) throws SQLException, InternalRepositoryException {
        String sql = "UPDATE {REPOSITORY.DELETED_ITEMS}  SET {STATES_DELETED} = 1, {CONTENT_DELETED} = 1 WHERE {item_uuid} = ?";
        sql = rdbMediator.getQueryRewriter().rewriteQuery(sql);
        Connection conn = rdbMediator.getTxConnection();
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setString(1, handle.getItemId().getUuidValue());
            rdbMediator.getProvider().executeUpdate(ps);
            ps.close();
            ps = null;
        } catch (UncheckedRepositoryException e) {
            TeamRepositoryException tre = e.getCause();
            // An SQLException wrapped in an UncheckedRepositoryException is rethrown as itself so
            // callers can treat every database failure the same way.
            if (tre!=null && tre.getCause() instanceof SQLException) {
                SQLException e2 = (SQLException)tre.getCause();
                throw e2;
            } else {
                throw e;
            }
        } finally {
            if (ps!=null) {
                // Close failures here are ignored so they cannot hide the exception already being
                // thrown.
                try{ ps.close(); ps=null;}catch(SQLException ex){}
            }
        }
    }
    
    /** Partial deletion status values */
    public static final int PD_STATUS_UNKNOWN = 0;
    /**
     * Any other value, including PD_STATUS_UNKNOWN, is treated as not deleted.
     */
    public static final int PD_STATUS_PENDING_THIS_TXN = 1;
    public static final int PD_STATUS_PENDING_OTHER_TXN = 2;
    public static final int PD_STATUS_COMMITTED = 3;

    
    
    /**
     * A marker put into a PartialDeletionInfo after cleanup. It is matched by identity, never by
     * its result.
     */
    private static ITransactionStatus DID_CLEANUP_ITEM = new StaticTransactionStatus();
    private static IRepositoryDatabase repoDb; 

    //Records the ItemHandle itemId, deleter transactions, etc. for a single partially deleted item.
    private static class PartialDeletionInfo {
        
        final ItemHandle handle;
        
        /** used to composite the partial deletion status. If txnStatus==DID_CLEANUP_ITEM, then the cleanup has happened. */
        final List<ITransactionStatus> txns = new ArrayList<ITransactionStatus>();
        
        public PartialDeletionInfo(ItemHandle handle) {
            this.handle = handle;
        }
        
        /**
         * Guarded by the PartialDeletionInfo itself, like the other methods.
         */
        public void add(ITransactionStatus txnStatus) {
            synchronized (this) {
                if (txns.contains(txnStatus)) {
                    return;
                }
                txns.add(txnStatus);
            }
        }
        
        /**
         * Returns the partial deletion status for the item 
         * @param currentTxnStatus the current transaction status. Used to differentiate the case when the item was partially deleted within the current transaction. Can be null
         * @return one of the PD_STATUS_* values
         * @throws IllegalStateException
         */
        private int computePartialDeletionStatus(ITransactionStatus currentTxnStatus) throws IllegalStateException {
            // The first committed deleter settles the result. Otherwise a deleter pending in the
            // current transaction outranks one pending in another, and rolled-back or cancelled
            // deleters count for nothing.
            boolean isPendingOther = false;
            boolean isPendingThis= false;
            synchronized(this) {
                Iterator<ITransactionStatus> itr = txns.iterator();
                while (itr.hasNext()) {
                    ITransactionStatus status = itr.next();
                    if (status.isDone()) {
                        if (getIfSet(status)==Boolean.TRUE) {
                            return PD_STATUS_COMMITTED;
                        } 
                    } else if (status ==  currentTxnStatus) {
                        isPendingThis = true;
                    }
                    else {
                        // another transaction has partially deleted this item.
                        isPendingOther = true;
                    }
                }
            }
            if (isPendingThis) {
                return PD_STATUS_PENDING_THIS_TXN;
            } else if (isPendingOther) {
                return PD_STATUS_PENDING_OTHER_TXN;
            } else {
                // No pending or committed transaction remains.
                return PD_STATUS_UNKNOWN;
            } 
        }
        
        /**
         * 
         * @return true if cleanup has been done, or if all the relevant transactions have rolled back
         */
        public boolean shouldDiscard() {
            // Drops deleters that rolled back or were cancelled. The entry is discarded once
            // cleanup is done or no deleter is left; an entry with an unfinished or committed
            // deleter is kept.
            synchronized(this) {
                Iterator<ITransactionStatus> iterator = txns.iterator();
                txnLoop: while (iterator.hasNext()) {
                    ITransactionStatus txnStatus = iterator.next();
                    if (txnStatus == DID_CLEANUP_ITEM) {
                        return true;
                    }
                    if (txnStatus.isDone()) {
                        Boolean result = getIfSet(txnStatus);
                        if (result==Boolean.TRUE) {
                            //Was completed successfully, we can evaluate to 'cleanup'
                            continue txnLoop;
                        } else {
                            iterator.remove();
                            continue txnLoop;
                        }
                    }
                }
                return txns.isEmpty();
            }
        }
        
        /**
         * 
         * @return true if the item should be cleaned
         */
        public boolean shouldCleanup() {
            // The first committed deleter means cleanup is due. Rolled-back deleters are removed
            // along the way, and finding the cleanup marker clears the list.
            synchronized(this) {
                Iterator<ITransactionStatus> iterator = txns.iterator();
                txnLoop: while (iterator.hasNext()) {
                    ITransactionStatus txnStatus = iterator.next();
                    if (txnStatus.isDone()) {
                        if (txnStatus == DID_CLEANUP_ITEM) {
                            // The item has already been cleaned up, so nothing is left to do.
                            txns.clear();
                            return false;
                        }
                        Boolean result = getIfSet(txnStatus);
                        //Was completed successfully, we can evaluate to 'cleanup'
                        if (result==Boolean.TRUE) {
                            return true;
                        } else {
                            iterator.remove();
                            continue txnLoop;
                        }
                    }
                }
                return false;
            }
        }
        
        // Cleanup the item and record that it is done
        public void doCleanup(IRdbRepositoryDataMediator rdbMediator, Connection conn) throws TeamRepositoryException {
            // Runs the background deletes before recording completion. If recording fails, the
            // entry keeps its committed deleter and is retried on the next sweep.
            ItemType type = (ItemType) handle.getItemType();
            EClass eClass = (EClass) type.getAdapter(EClass.class);
            
            IMediatorService svc = rdbMediator.serviceFor(eClass);
            svc.backgroundDelete(conn, handle);
            try {
                recordItemDeleteIsComplete(rdbMediator, handle);
            } catch (SQLException ex) {
                InternalRepositoryException ex2 = new InternalRepositoryException(ex);
                ex2.setData(handle);
                throw ex2;
            }
            // Replaces all deleters with the marker so the next sweep discards this entry instead
            // of cleaning it again.
            synchronized(this) {
                txns.clear();
                txns.add(DID_CLEANUP_ITEM);
            }
        }

        /**
         * Returns null for unfinished or cancelled transactions. Otherwise it waits on get()
         * through interrupts, then restores the interrupt flag so the caller's thread still sees
         * it.
         */
        private Boolean getIfSet(ITransactionStatus status) {
            if (!status.isDone()) {
                return null;
            }
            if (status.isCancelled()) {
                return null;
            }
            boolean interruptedFlag = Thread.interrupted();
            try {
                for (;;) {
                    try {
                        return status.get();
                    } catch (InterruptedException e) {
                        interruptedFlag = true;
                    }
                }
            }finally {
                if (interruptedFlag) {
                    Thread.currentThread().interrupt();
                }
            }            
        }
    }
    
    //Populate the 'partialDeletions' Map with an entry for every partially deleted item.
    private static class CleanupOnStartup implements IRepositoryRunnable {
        
        public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
            // Also sets repoDb for getCurrentTransactionStatus; this is why that method only works
            // after activate().
            repoDb = RepositoryDatabase.getCurrentDatabase();
            IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
            Connection conn = rdbMediator.getTxConnection();
            // Every reloaded deletion shares one status that stands for a finished transaction, so
            // the next sweep cleans these items.
            final ITransactionStatus done = new StaticTransactionStatus();
            // Rows with either flag still 0 mean the background part of the delete never finished.
            String query = "SELECT {item_uuid}, {item_type_dbid} FROM {REPOSITORY.DELETED_ITEMS} WHERE {content_deleted} = 0 OR {states_deleted} = 0";
            query = rdbMediator.getQueryRewriter().rewriteQuery(query);
            
            final FetchRows fetcher;
            try {
                fetcher = new FetchRows(conn, query, null) {
                    protected void processRow() throws InternalRepositoryException, SQLException {
                        String idString = resultSet().getString(1);
                        int itemTypeDbId = resultSet().getInt(2);
                        ItemHandle handle;
                        try {
                            handle = (ItemHandle) ItemTypesToDBIDs.INSTANCE.getType(itemTypeDbId).createItemHandle(DBUUID.valueOfNullable(idString), null);
                        } catch (InternalRepositoryException e) {
                            // Wrapped so a bad row ends the fetch as an SQL error, which FetchRows
                            // can surface.
                            throw new SQLException(e);
                        }
                        PartialDeletionInfo pdi = new PartialDeletionInfo(handle);
                        pdi.add(done);
                        synchronized(partialDeletions) {
                            partialDeletions.put(handle.getItemId(), pdi);
                        }
                        // Rows are only put into the map.
                    }
                };
            } catch (SQLException ex) {
                throw new InternalRepositoryException(ex);
            }
            
            fetcher.execute();
            return null;
        }
    }
}
