/*
 * Base class for database-level tests of mediator services. It runs each read or write in its own
 * transaction through the repository database, records the transaction's start and end times, and
 * checks the results with an ItemVerifier. Write, delete and import helpers take an expectSuccess
 * flag: true lets any failure propagate, and false asserts that the call fails. Read helpers fetch
 * current states, historical states or partial states and compare them with expected items. setUp
 * must run before any helper because it supplies the database that runInTransaction uses, and
 * setUp and tearDown suspend and resume scheduled tasks as a pair.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDatabase;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMigrationMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.dataaccess.MediatorUtils;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.tests.generic.ItemVerifier;
import com.ibm.team.repository.service.tests.utils.ModelUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * This class provides helper methods, but no tests.
 * 
 */
abstract public class AbstractRawMediatorServiceTest extends AbstractRemoteServiceTestCase {
    
    // Tolerance in milliseconds used when comparing transaction times
    static final long TIME_EPSILON = 1000;

    /**
     * SQLSTATE class code for integrity constraint violations. It is matched as a prefix, so a
     * state such as "23505" counts as a match.
     */
    static final String SQLSTATE_CLASS_CODE__CONSTRAINT_VIOLATION = "23";
    
    /**
     * Work to run inside one transaction on its JDBC connection. runInTransaction returns whatever
     * the block returns, and a checked exception thrown here reaches that method's caller
     * unchanged.
     */
    public interface ITxnBlock<V> {
        V run(Connection conn) throws Exception;
    }
    
    // Carries checked exceptions out of a repository runnable
    private static class SoftException extends RuntimeException {
        /**
         * Holds the wrapped exception in this field instead of passing it to the superclass
         * constructor. getCause is overridden so that runInTransaction can unwrap it.
         */
        private final Exception cause;

        public SoftException(Exception cause) {
            this.cause = cause;
        }

        public Exception getCause() {
            return cause;
        }
    }

    /**
     * Times in milliseconds taken from the database's transaction time. runInTransaction resets
     * both to zero before each transaction, so if the block throws they stay at zero or hold only
     * the start time.
     */
    private long txnStartTime = 0;
    private long txnEndTime = 0;
    /**
     * Per-test cache of mediator services, keyed by item EClass. itemClassFor turns handle classes
     * into item classes so that a handle and its item share one entry.
     */
    private Map<EClass,IMediatorService> services = new HashMap<EClass,IMediatorService>();
    private ItemVerifier verifier = new ItemVerifier();
    /**
     * Set in setUp. It is null until setUp runs, so every helper that opens a transaction needs
     * setUp to have finished first.
     */
    protected IRepositoryDatabase db;
    /**
     * Reset to false in each setUp. While false, runInTransaction asserts that no transaction is
     * active and clears pending row changes before the block runs.
     */
    private boolean allowNestedTransactions;
    
    protected AbstractRawMediatorServiceTest(String name) {
        super(name);
    }

    /**
     * Looks up the current database from inside a read-uncommitted transaction and keeps it in db.
     * It then pauses the asynchronous task scheduler so that scheduled tasks do not run during the
     * test.
     */
    protected void setUp() throws Exception {
        super.setUp();
        
        allowNestedTransactions = false;
        
        // Get the real DB from the TeamService.
        ITransactionRunnable block = new ITransactionRunnable()
        {
            public Object run() throws TeamRepositoryException
            {
                db = RepositoryDatabase.getCurrentDatabase();
                return null;
            }
        };

        super.runReadUncommittedTransaction(true, block);

        IInternalAsynchronousTaskSchedulerService svc = 
            (IInternalAsynchronousTaskSchedulerService)
            super.getService(IInternalAsynchronousTaskSchedulerService.class);
        svc.suspendScheduledTaskExecution();
    }

    /**
     * Resumes the scheduler that setUp suspended, and does so before the superclass teardown runs.
     */
    protected void tearDown() throws Exception {
        IInternalAsynchronousTaskSchedulerService svc = 
            (IInternalAsynchronousTaskSchedulerService)
            super.getService(IInternalAsynchronousTaskSchedulerService.class);
        svc.resumeScheduledTaskExecution();
        super.tearDown();
    }
    
    protected void setAllowNestedTransactions(boolean allow) {
        this.allowNestedTransactions = allow;
    }
    
    protected long getLastTxnStartTime() {
        return txnStartTime;
    }
    
    protected long getLastTxnEndTime() {
        return txnEndTime;
    }
    
    /**
     * Takes the EClass from the handle's adapter. If that class is a handle class, it is replaced
     * by its item class, so item handles and items resolve to the same key.
     */
    protected EClass itemClassFor(IItemHandle handle) {
        EClass eClass = (EClass) handle.getAdapter(EClass.class);
        if (ModelUtils.isHandle(eClass)) {
            // map a handle class to its item class
            eClass = ModelUtils.handleClassToItemClass(eClass);
        }
        return eClass;        
    }
    
    /**
     * Returns the cached service, or looks it up through the component metadata manager and caches
     * it. A null lookup result is cached as null, but the next call sees null and looks it up
     * again.
     */
    protected IMediatorService serviceFor(EClass eClass) {
        IMediatorService svc = services.get(eClass);
        if (svc != null) {
            return svc;
        }
        svc = getService(IComponentMetadataProviderManagerService.class).getMediatorService(eClass);
        services.put(eClass, svc);
        return svc;
    }

    protected IMediatorService serviceFor(IItemHandle handle) {
        EClass eClass = itemClassFor(handle);
        return serviceFor(eClass);
    }
    
    /**
     * The service must implement IMigrationMediatorService. If it does not, the cast throws
     * ClassCastException.
     */
    protected IMigrationMediatorService migrationServiceFor(EClass eClass) {
        IMediatorService svc = serviceFor(eClass);
        return (IMigrationMediatorService) svc;
    }
    
    protected IMigrationMediatorService migrationServiceFor(ItemHandle handle) {
        EClass eClass = itemClassFor(handle);
        IMediatorService svc = serviceFor(eClass);
        return (IMigrationMediatorService) svc;
    }
   
    /**
     * Same as runInTransaction, but while it runs, logged SQLExceptions whose SQLState starts with
     * one of sqlStates are discarded. For example, passing "23" hides logs for state "23505" and
     * keeps logs for "40001". Exceptions are still thrown to the caller.
     */
    protected <V> V runInTransactionWithFilter(
            final boolean readOnly, final ITxnBlock<V> block, final String... sqlStates)
            throws Exception {
        EliminateExpectedLogs.ILogFilter filter = new EliminateExpectedLogs.ILogFilter() {
            public boolean shouldDiscard(String message, Throwable throwable, Object details) {
                // The cast assumes each filtered throwable is an SQLException, because the filter
                // is registered for SQLException.class below. A null SQLState is never discarded.
                SQLException sqlEx = (SQLException)throwable;
                String eventState = sqlEx.getSQLState();
                if (eventState == null) {
                    return false;
                }
                for (String filterState: sqlStates) {
                    if (eventState.startsWith(filterState)) {
                        return true;
                    }
                }
                return false;
            }
        };
        Callable<V> block2 = new Callable<V>() {
            public V call() throws Exception {
                return runInTransaction(readOnly, block);
            }
        };
        return (V) EliminateExpectedLogs.runWithFilter(block2, SQLException.class, filter);
    }
    
    /**
     * Runs the block in one database transaction and returns its result. It records the
     * transaction time before and after the block in txnStartTime and txnEndTime. A checked
     * exception from the block is wrapped inside the runnable, then unwrapped here, so the caller
     * sees the original exception.
     */
    protected <V> V runInTransaction(final boolean readOnly, final ITxnBlock<V> block)
            throws Exception {
        // Per its message, the assertion requires transaction type 1, meaning no active
        // transaction. setAllowNestedTransactions(true) skips the check so that a helper can run
        // inside another transaction.
        if (!allowNestedTransactions) {
            int type = db.currentTransactionType();
            assertEquals("There should be no active transaction", 1, type);
        }
        this.txnStartTime = 0L;
        this.txnEndTime = 0L;
        // A one-element array lets the anonymous runnable hand the end timestamp back to this
        // method.
        final Timestamp[] tsArray = new Timestamp[1];

        IRepositoryRunnable<V> rrBlock = new IRepositoryRunnable<V>() {
            public V run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
                Connection conn = rdbMediator.getTxConnection();
                // Only a top-level call discards pending changes on the connection. A nested call
                // leaves them to the enclosing transaction.
                if (!allowNestedTransactions) {
                    IRowReceiver.Locator.discardPendingChanges(conn);
                }
                try {
                    // The transaction time is read once before and once after the block. A long
                    // block can therefore give an end time later than the start time, and delete
                    // validation widens that window by TIME_EPSILON on each side.
                    Timestamp ts = IRowReceiver.Locator.getRowReceiver(conn, rdbMediator.getDependencies()).transactionTime();
                    txnStartTime = ts.getTime();
                    V result =  block.run(conn);
                    ts = IRowReceiver.Locator.getRowReceiver(conn, rdbMediator.getDependencies()).transactionTime();
                    txnEndTime = ts.getTime();
                    tsArray[0] = ts;
                    return result;
                } catch (Error ex) {
                    // IRepositoryRunnable.run may throw only TeamRepositoryException. For that
                    // reason Error, RuntimeException and TeamRepositoryException pass through
                    // unchanged, and any other checked exception is wrapped in SoftException.
                    throw ex;
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (TeamRepositoryException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new SoftException(ex);
                }
            }
        };
        try
        {
            // When the block completes normally, tsArray holds the end timestamp, which is read
            // again here.
            V result = (V)db.runInTransaction(readOnly, rrBlock);
            txnEndTime = tsArray[0].getTime();
            return result;
        }
        catch (SoftException ex)
        {
            // Rethrows the exception that the block originally threw, so callers and
            // expectSuccess=false checks see its real type.
            Exception ex2 = ex.getCause();
            throw ex2;
        }
    }
    
    /**
     * When expectSuccess is false, any exception counts as failure and the assertion requires that
     * one was thrown. Constraint-violation SQL logs are filtered during that run, so the expected
     * failure does not add log noise.
     */
    protected void writeNew(final IMediatorService service, final Item item, boolean expectSuccess)
            throws Exception {
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                service.saveNew(conn, item);
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransactionWithFilter(false, block, SQLSTATE_CLASS_CODE__CONSTRAINT_VIOLATION);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected writeNew to fail", expectSuccess, succeeded);
        }
    }

    /**
     * Same as the single-item writeNew, except that the whole list of states for one new item goes
     * to saveNew in one call.
     */
    protected void writeNew(final IMediatorService service, final List<Item> statesOfNewItem,
            boolean expectSuccess)
            throws Exception {
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                service.saveNew(conn, statesOfNewItem);
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransactionWithFilter(false, block, SQLSTATE_CLASS_CODE__CONSTRAINT_VIOLATION);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected writeNew to fail", expectSuccess, succeeded);
        }
    }
    
    /**
     * Uses service.save rather than saveNew. The failure path filters constraint-violation logs in
     * the same way as writeNew.
     */
    protected void write(final IMediatorService service, final Item item, boolean expectSuccess)
            throws Exception {
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                service.save(conn, item);
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransactionWithFilter(false, block, SQLSTATE_CLASS_CODE__CONSTRAINT_VIOLATION);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected write to fail", expectSuccess, succeeded);
        }
    }
    
    /**
     * Replaces oldState with the single new state. Unlike the write helpers, the failure path here
     * does not filter SQL log messages.
     */
    protected void update(final IMediatorService service,
            final Item oldState, final Item newState,
            boolean expectSuccess)
            throws Exception {
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                service.update(conn, oldState, new Item[] {newState});
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransaction(false, block);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected update to fail", expectSuccess, succeeded);
        }
    }

    /**
     * Saves every new state first, then applies the updated states, all within one transaction.
     * Each item's service is chosen by its own class. Each item is marked as not a working copy
     * before it is persisted, and this changes the caller's objects.
     */
    protected void writeStates(final List<Item> newStates, final List<Item> updatedStates,
            final Map<UUID,Item> currentStates,
            boolean expectSuccess) throws Exception {
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                for (Item item : newStates) {
                    IMediatorService service = serviceFor(item);
                    item.setWorkingCopy(false);
                    service.saveNew(conn, item);
                }
                for (Item item : updatedStates) {
                    IMediatorService service = serviceFor(item);
                    item.setWorkingCopy(false);
                    // An updated state without an entry in currentStates is written with save. One
                    // with an entry is written with update against that current state.
                    Item current = currentStates.get(item.getItemId());
                    if (current == null) {
                        service.save(conn, item);
                    } else {
                        service.update(conn, current, new Item[] {item});
                    }
                }
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransaction(false, block);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected writeStates to fail", expectSuccess, succeeded);
        }
    }
    
    /**
     * Deletes one item as the given contributor. When failure is expected, constraint-violation
     * logs are filtered in the same way as for writes.
     */
    protected void delete(final IMediatorService service, final ItemHandle handle,
            final ContributorHandle contributor,
            boolean expectSuccess) throws Exception {
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                service.delete(conn, handle, contributor);
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransactionWithFilter(false, block, SQLSTATE_CLASS_CODE__CONSTRAINT_VIOLATION);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected delete to fail", expectSuccess, succeeded);
        }
    }
    
    /**
     * After a successful delete with validateDeletion set, checks three things. The item must
     * appear exactly once among the deletions within the last transaction's time window. It must
     * not appear among the items modified since time 0. Fetching its current state must not be
     * expected to return anything.
     */
    protected void delete(ItemHandle handle, boolean expectSuccess,
            final ContributorHandle contributor, boolean validateDeletion) throws Exception {
        IMediatorService service = serviceFor(handle);
        delete(service, handle, contributor, expectSuccess);
        if (expectSuccess && validateDeletion) {
            // Widens the window by one second on each side. For example, a transaction from 5000
            // to 5200 gives the range 4000 to 6200.
            long deletedAfter = getLastTxnStartTime()-TIME_EPSILON;
            long deletedBefore = getLastTxnEndTime()+TIME_EPSILON;
            validateDeletedInRange(handle, deletedAfter, deletedBefore);
            findModifiedItemIds(handle, 0L);
            readLatestAndVerify(handle, null);
        }
    }

    /**
     * Deletes every handle through one service inside a single transaction. The failure path does
     * not filter SQL logs.
     */
    protected void delete(final IMediatorService service, final List<ItemHandle> handles,
            final ContributorHandle contributor,
            boolean expectSuccess) throws Exception {
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                for (ItemHandle handle : handles) {
                    service.delete(conn, handle, contributor);
                }
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransaction(false, block);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected delete to fail", expectSuccess, succeeded);
        }
    }

    /**
     * Uses the service of the first handle for the whole list, so all handles are expected to
     * share one item type. An empty list returns without opening a transaction.
     */
    protected void delete(List<ItemHandle> handles, boolean expectSuccess,
            ContributorHandle contributor, boolean validateDeletion) throws Exception {
        if (handles.isEmpty()) {
            return;
        }
        ItemHandle firstHandle = handles.get(0);
        IMediatorService service = serviceFor(firstHandle);
        delete(service, handles, contributor, expectSuccess);
        if (expectSuccess && validateDeletion) {
            // The window is captured before the loop. The repeat deletes below run new
            // transactions that overwrite the recorded times, but the checks still use this first
            // window.
            long deletedAfter = getLastTxnStartTime()-TIME_EPSILON;
            long deletedBefore = getLastTxnEndTime()+TIME_EPSILON;
            for (ItemHandle handle : handles) {
                validateDeletedInRange(handle, deletedAfter, deletedBefore);
                findModifiedItemIds(handle, 0L);
                readLatestAndVerify(handle, null);
                // A second delete of an already deleted item must succeed. Afterwards the item
                // must still appear exactly once among the deletions in the original window.
                delete(handle, true, contributor, false);  // no problem to delete twice
                validateDeletedInRange(handle, deletedAfter, deletedBefore); // no problem
            }
        }
    }
    
    /**
     * Uses ItemImportStatus.ITEM_MAY_EXIST as the default import status.
     */
    protected void importAuditableCurrent(final Auditable item, boolean expectSuccess)
            throws Exception {
        importAuditableCurrent(item, expectSuccess, ItemImportStatus.ITEM_MAY_EXIST);
    }
    
    /**
     * Imports the item's current state through its migration service, which is found from the
     * item's own class. The failure path does not filter SQL logs.
     */
    protected void importAuditableCurrent(final Auditable item,
            boolean expectSuccess, final ItemImportStatus status)
            throws Exception {
        final IMigrationMediatorService service = migrationServiceFor(item);
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                service.importAuditableCurrent(conn, item, status);
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransaction(false, block);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected importAuditableCurrent to fail", expectSuccess, succeeded);
        }
    }
    
    protected void importNewAuditableCurrent(final Auditable item, boolean expectSuccess)
            throws Exception {
        importNewAuditableCurrent(item, expectSuccess, ItemImportStatus.ITEM_MAY_EXIST);
    }
    
    /**
     * Same as importAuditableCurrent but calls importNewAuditableCurrent on the migration service.
     */
    protected void importNewAuditableCurrent(final Auditable item,
            boolean expectSuccess, final ItemImportStatus status)
            throws Exception {
        final IMigrationMediatorService service = migrationServiceFor(item);
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                service.importNewAuditableCurrent(conn, item, status);
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransaction(false, block);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected importNewAuditableCurrent to fail", expectSuccess, succeeded);
        }
    }
    
    protected void importItem(final Item item, boolean expectSuccess)
            throws Exception {
        importItem(item, expectSuccess, ItemImportStatus.ITEM_MAY_EXIST);
    }
    
    /**
     * Imports a plain Item through its migration service, using the expectSuccess checks shared by
     * the other import helpers.
     */
    protected void importItem(final Item item,
            boolean expectSuccess, final ItemImportStatus status)
            throws Exception {
        final IMigrationMediatorService service = migrationServiceFor(item);
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                service.importItem(conn, item, status);
                return null;
            }
        };
        if (expectSuccess) {
            runInTransaction(false, block);
        } else {
            boolean succeeded;
            try {
                runInTransaction(false, block);
                succeeded = true;
            } catch (Exception e) {
                succeeded =  false;
            }
            assertEquals("Expected importItem to fail", expectSuccess, succeeded);
        }
    }
    
    /**
     * Converts both millisecond bounds to Timestamps and collects the deleted item ids within a
     * read-only transaction. The service must return a non-null list.
     */
    protected List<UUID> findDeletedItemIds(final IMigrationMediatorService service,
            long after, long before) throws Exception {
        final Timestamp ts = new Timestamp(after);
        final Timestamp beforeTs = new Timestamp(before);
        final List<UUID> results = new ArrayList<UUID> ();
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                List<UUID> deletedItemIds = service.findDeletedItemIds(conn, ts, beforeTs);
                assertNotNull(deletedItemIds);
                results.addAll(deletedItemIds);
                return null;
            }
        };
        runInTransaction(true, block);
        return results;
    }
    
    /**
     * With deletedBefore equal to 0, deletedAfter is ignored and the item must not appear among
     * deletions from time 0 up to now. Otherwise the item must appear exactly once within the
     * given range.
     */
    protected void findDeletedItemIds(ItemHandle handle, long deletedAfter, long deletedBefore)
            throws Exception {
        if (deletedBefore == 0) {
            // simple test condition
            // !! there may be other deleted items at this time
            int count = wasDeletedAfter(handle, 0L);
            assertEquals(0, count);
         } else {
             validateDeletedInRange(handle, deletedAfter, deletedBefore);
        }
    }    

    private void validateDeletedInRange(ItemHandle handle, long deletedAfter, long deletedBefore) throws Exception {
        int count = wasDeletedBetween(handle, deletedAfter, deletedBefore);
        assertEquals(1, count);
    }

    /**
     * Counts how often the handle's item id occurs among deletions from afterTime up to the
     * current clock. A count of two or more fails the test, so the method returns only 0 or 1.
     */
    private int wasDeletedAfter(ItemHandle handle, long afterTime) throws Exception {
        IMigrationMediatorService migration = migrationServiceFor(handle);
        List<UUID> deletedItemIds = findDeletedItemIds(migration, afterTime, now());
        int found = 0;
        for (UUID uuid : deletedItemIds) {
            if (uuid.equals(handle.getItemId())) {
                ++found;
            }
        }
        if (found >= 2) {
            assertTrue("found is too high: " + found, false);
        }
        return found;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Same counting as wasDeletedAfter, but bounded by an explicit end time instead of the current
     * clock.
     */
    private int wasDeletedBetween(ItemHandle handle, long afterTime, long beforeTime) throws Exception {
        IMigrationMediatorService migration = migrationServiceFor(handle);
        List<UUID> deletedItemIds = findDeletedItemIds(migration, afterTime, beforeTime);
        int found = 0;
        for (UUID uuid : deletedItemIds) {
            if (uuid.equals(handle.getItemId())) {
                ++found;
            }
        }
        if (found >= 2) {
            assertTrue("found is too high: " + found, false);
        }
        return found;
    }
    
    /**
     * Mirrors findDeletedItemIds but queries item ids modified between the two times.
     */
    protected List<UUID> findModifiedItemIds(final IMigrationMediatorService service,
            long after, long before) throws Exception {
        final Timestamp ts = new Timestamp(after);
        final Timestamp beforeTs = new Timestamp(before);
        final List<UUID> results = new ArrayList<UUID> ();
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                List<UUID> modifiedItemIds = service.findItemIdsModifiedBetween(conn, ts, beforeTs);
                assertNotNull(modifiedItemIds);
                results.addAll(modifiedItemIds);
                return null;
            }
        };
        runInTransaction(true, block);
        return results;
    }
    
    /**
     * With whenModified equal to 0, the item must not appear among the items modified from time 0
     * up to now. Otherwise it queries a window of TIME_EPSILON on each side of whenModified; for
     * whenModified 5000 that is 4000 to 6000.
     */
    protected void findModifiedItemIds(ItemHandle handle, long whenModified) throws Exception {
        if (whenModified == 0L) {
            // simple test condition
            // !! there may be other modified items at this time
            int count = wasModifiedBetween(handle, 0L, now());
            assertEquals(0, count);
         } else {
            wasModifiedBetween(handle, whenModified-TIME_EPSILON, whenModified+TIME_EPSILON);
        }
    }    

    /**
     * Counts matches of the handle's item id in the modified list and fails on two or more, so the
     * result is 0 or 1.
     */
    private int wasModifiedBetween(ItemHandle handle, long afterTime, long beforeTime) throws Exception {
        IMigrationMediatorService migration = migrationServiceFor(handle);
        List<UUID> modifiedItemIds = findModifiedItemIds(migration, afterTime, beforeTime);
        int found = 0;
        for (UUID uuid : modifiedItemIds) {
            if (uuid.equals(handle.getItemId())) {
                ++found;
            }
        }
        if (found >= 2) {
            assertTrue("found is too high: " + found, false);
        }
        return found;
    }
    
    protected void readLatestAndVerify(Item currentState) throws Exception {
        readLatestAndVerify(currentState.getItemHandle(), currentState);
    }

    /**
     * The check depends on the handle. For an unmanaged handle, fetching the current state is
     * expected to throw. With a null expectedValue, the fetch runs without checking its result.
     * Otherwise the fetched item must exist and match expectedValue according to the verifier.
     */
    protected void readLatestAndVerify(IItemHandle handle, Item expectedValue) throws Exception {
        IMediatorService service = serviceFor(handle);
        if (handle.isUnmanaged()) {
            try {
                readLatest(service, handle, false);
                fail("Should fail for Versionables");
            } catch (Exception e) {
            }
        } else if (expectedValue == null) {
            readLatest(service, handle, false);
        } else {

            Item actual = readLatest(service, handle, true);
            verifier.verifySimilar(actual, expectedValue);
       }
    }
    
    /**
     * Fetches the complete current state by item id in a read-only transaction. It asserts
     * non-null only when expectExists is true, and otherwise always returns null.
     */
    protected Item readLatest(final IMediatorService service, final IItemHandle handle,
            boolean expectExists) throws Exception {
        ITxnBlock<Item> block = new ITxnBlock<Item>() {
            public Item run(Connection conn) throws Exception {
                return service.fetchCurrent(conn, handle.getItemId(), IMediatorService.COMPLETE);
            }
        };
        if (expectExists) {
            Item item = runInTransaction(true, block);
            assertNotNull(item);
            return item;
        } else {
            runInTransaction(true, block);
            return null;
        }
    }
    
    /**
     * Unmanaged handles are skipped. The features are turned into property names, and the fetched
     * item is compared only on those features.
     */
    protected void readLatestPartialAndVerify(ItemHandle handle, Item expectedValue,
            List<EStructuralFeature> featuresToRetrieve) throws Exception {
        if (handle.isUnmanaged()) {
            return; // not relevant
        }
        IMediatorService service = serviceFor(handle);
        String[] propertiesToRetrieve = getProperties(featuresToRetrieve);
        Item actual = readLatestPartial(service, handle, propertiesToRetrieve);
        verifier.verifySimilar(actual, expectedValue, featuresToRetrieve);       
    }

    protected Item readLatestPartial(final IMediatorService service, final ItemHandle handle,
            final String[] propertiesToRetrieve)
            throws Exception {
        ITxnBlock<Item> block = new ITxnBlock<Item>() {
            public Item run(Connection conn) throws Exception {
                return service.fetchCurrent(conn, handle.getItemId(), propertiesToRetrieve);
            }
        };
        Item item = runInTransaction(true, block);
        assertNotNull(item);
        return item;
    }
    
    /**
     * Collects the item ids in list order, fetches all current states at once, and compares the
     * returned list with itemValues.
     */
    protected void readMultipleCurrents(final IMediatorService service, List<Item> itemValues)
            throws Exception {
        final UUID[] itemIds = new UUID[itemValues.size()];
        for (int i = 0; i < itemValues.size(); ++i) {
            itemIds[i] = itemValues.get(i).getItemId();
        }
        ITxnBlock<List> block = new ITxnBlock<List>() {
            public List run(Connection conn) throws Exception {
                Item[] items = service.fetchMultipleCurrents(conn, itemIds, IMediatorService.COMPLETE);
                assertNotNull(items);
                ArrayList list = new ArrayList(items.length);
                for (int i = 0; i < items.length; ++i) {
                    list.add(items[i]);
                }
                return list;
            }
        };
        List fetchedValues = runInTransaction(true, block);
        verifier.verifySimilar(fetchedValues, itemValues);
    }
    
    /**
     * Fetches every state handle of the item and then the complete items for those handles, adding
     * them to the results list. When expectExists is false, no states may exist. In that case a
     * simple handle is expected to make the call fail, and any other handle is expected to succeed
     * with no states.
     */
    protected List<ItemHandle> fetchAllStates(final IMediatorService service,
            final ItemHandle handle, boolean expectExists) throws Exception {
        final List<ItemHandle> results = new ArrayList<ItemHandle>();
        ITxnBlock block = new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                ItemHandle[] handles = service.fetchAllStates(conn, handle.getItemId());
                assertNotNull(handles);
                if (!expectExists) {
                    assertTrue(handles.length == 0);
                    return null;
                }
                Item[] items = service.fetchMultipleStates(conn, handles,
                        IMediatorService.COMPLETE);
                for (int i = 0; i < items.length; ++i) {
                    results.add(items[i]);
                }
                return null;
            }
        };
        if (expectExists) {
            runInTransaction(true, block);
        } else {
            boolean succeeded;
            try {
                runInTransaction(true, block);
                succeeded = true;
            } catch (Exception e) {
                succeeded = false;
            }
            assertEquals("Expected fetchAllStates to fail", !handle.isSimple(), succeeded);
        }
        return results;
    }
    
    /**
     * An empty expected list or a simple handle means no states should be returned. Otherwise the
     * fetched states are compared with expectedStates.
     */
    protected void fetchAllStatesAndVerify(ItemHandle handle, List<Item> expectedStates)
            throws Exception {
        IMediatorService service = serviceFor(handle);
        if (expectedStates.isEmpty() || handle.isSimple()) {
            List actualStates = fetchAllStates(service, handle, false);
            assertEquals(0, actualStates.size());
        } else {
            List actualStates = fetchAllStates(service, handle, true);
            verifier.verifySimilar(actualStates, expectedStates);
        }
    }

    /**
     * Simple handles are expected to fail with any exception. Other handles run the incremental
     * partial reads in one read-only transaction.
     */
    protected void readStatePartial(final ItemHandle handle,
            final List<Item> expectedStates) throws Exception {
        ITxnBlock block = new ITxnBlock() {

            public Object run(Connection conn) throws Exception {
                readStatePartialTxn(conn, handle, expectedStates);
                return null;
            }
        };
        if (handle.isSimple()) {
            try {
                runInTransaction(true, block);
                fail("Should be unsupported");
            } catch (Exception e) {
            }
        } else {
            runInTransaction(true, block);
        }
    }

    /**
     * Reads successive expected states with a growing property set. The first read requests only
     * the minimal properties, and each later read adds one shuffled optional property. For
     * example, with 2 minimal and 3 optional properties, the reads request 2, 3, 4 and then 5
     * properties. The fourth read must be complete, and then the loop stops, so states after the
     * fourth are never read.
     */
    private void readStatePartialTxn(Connection conn, final ItemHandle handle,
            final List<Item> expectedStates) throws Exception {
        ItemType itemType = ItemUtil.itemTypeFor(handle);
        EClass eClass = itemClassFor(handle);
        IMediatorService service = serviceFor(eClass);
        List minimalPropertyNames = ItemUtil.getMinimalPropertyNames(itemType);
        List optionalPropertyNames = new ArrayList(ItemUtil.getPropertyNames(itemType));
        optionalPropertyNames.removeAll(minimalPropertyNames);
        // The shuffle makes the order in which optional properties are added differ from run to
        // run.
        Collections.shuffle(optionalPropertyNames);
        List propertyNames = new ArrayList(minimalPropertyNames);
        // first time, read just minimal values, then
        //            read minimal plus one at a time
        //            until read minimal and plus all at
        //            once.  Along the way unset all
        //            unrequested values in expected item
        //            and verify that returned item match
    readPartialLoop:    
        for (Iterator iter = expectedStates.iterator(); iter.hasNext();) {
            // Works on the result of copyPersistent. Unsetting optional features below therefore
            // changes that result rather than the entry in expectedStates.
            Item expected = ItemEmfUtils.copyPersistent((Item) iter.next());
            String[] properties = new String[propertyNames.size()];
            propertyNames.toArray(properties);
            Item item = service.fetchState(conn, expected, properties);
            if (item != null) {
                item = MediatorUtils.reduceItemToRequestedProperties(item, properties);
            }
            assertNotNull(item);
            // An item counts as complete only when no optional property is left unrequested.
            assertEquals(optionalPropertyNames.isEmpty(), item.isComplete());
            for (Iterator iterator = optionalPropertyNames.iterator(); iterator.hasNext();) {
                String propName = (String) iterator.next();
                EStructuralFeature propToRemove = eClass.getEStructuralFeature(propName);
                // Every optional property not yet requested must be unset on the fetched item, and
                // it is unset on the expected copy too so that verifySimilar compares only the
                // requested features.
                assertFalse("feature "+propName+"unexpectedly set", ((EObject)item).eIsSet(propToRemove));
                ((EObject)expected).eUnset(propToRemove);
            }
            verifier.verifySimilar(item, expected);
            if (optionalPropertyNames.isEmpty()) {
                break readPartialLoop;
            }
            // Moves the first remaining optional property into the requested set for the next
            // state.
            Object o = optionalPropertyNames.remove(0);
            propertyNames.add(o);
        }
    }
    
    /**
     * For a simple handle, the fetch uses a new handle whose state id equals its item id. Other
     * handles are passed as they are.
     */
    protected Item readState(final ItemHandle handle, final String[] properties) throws Exception {
        final IMediatorService svc = serviceFor(handle);
        ITxnBlock<Item> block = new ITxnBlock<Item>() {
            public Item run(Connection conn) throws Exception {
                if (handle.isSimple()) {
                    return svc.fetchState(conn, handle.getItemType().createItemHandle(handle.getItemId(), handle.getItemId()), properties);
                }
                return svc.fetchState(conn, handle, properties);
            }
        };
        return runInTransaction(true, block);
    }
    
    protected Item readState(final ItemHandle handle) throws Exception {
        return readState(handle, IMediatorService.COMPLETE);
    }
    
    /**
     * Simple items are checked through their current state. Other items are checked by reading
     * their exact state.
     */
    protected void readAndVerifyStates(List<Item> expectedStates) throws Exception {
        for (Item expected : expectedStates) {
            if (expected.isSimple()) {
                readLatestAndVerify(expected);
            } else {
                readAndVerifyState(expected);
            }
        }
    }

    /**
     * Sets the expected item's state id on the handle obtained from it, then reads that exact
     * state and compares it with the expected item.
     */
    protected Item readAndVerifyState(Item expected) throws Exception {
        ItemHandle handle = (ItemHandle) expected.getItemHandle();
        handle.setStateId(expected.getStateId());
        Item actual = readState(handle);
        assertNotNull(actual);
        verifier.verifySimilar(actual, expected);
        return actual;
    }

    protected void readAndVerifyStatesPartial(ItemHandle handle,
            List<EStructuralFeature> featuresToRetrieve, List<Item> expectedStates)
            throws Exception {
        for (Item expectedState : expectedStates) {
            readAndVerifyStatePartial(handle, featuresToRetrieve, expectedState);
        }
    }

    /**
     * Simple handles are skipped, and each remaining state is fetched and checked in its own
     * read-only transaction.
     */
    private void readAndVerifyStatePartial(ItemHandle handle, 
            List<EStructuralFeature> features, Item expectedState)
            throws Exception {
        if (handle.isSimple()) {
            return; // not a test condition
        }
        final EClass eClass = itemClassFor(handle);
        runInTransaction(true, new ITxnBlock() {
            public Object run(Connection conn) throws Exception {
                readAndVerifyStatePartialTxn(conn, eClass, features, expectedState);
                return null;
            }});
    }

    /**
     * Expects fetchState to throw for a simple item and to succeed for any other. On success the
     * item is compared only on the requested features.
     */
    private void readAndVerifyStatePartialTxn(Connection conn, EClass eClass,
            List<EStructuralFeature> features, Item expectedState) throws Exception {
        final boolean isSimple = expectedState.isSimple();
        final IMediatorService service = serviceFor(eClass);
        String[] properties = getProperties(features);
        Item item;
        try {
            item = service.fetchState(conn, expectedState, properties);
            assertFalse(isSimple);
        } catch (Exception e) {
            assertTrue(isSimple);
            return; // expected
        }
        assertNotNull(item);
        verifier.verifySimilar(item, expectedState, features);
    }

    /**
     * The service and the simple flag come from the first item alone. If that item is simple,
     * every item is skipped and no fetch happens. Otherwise all states are fetched in one call and
     * compared with expectedStates.
     */
    protected void readMultipleStatesAndVerify(List<Item> expectedStates) throws Exception {
        if ((expectedStates == null) || expectedStates.isEmpty()) {
            return;
        }
        IMediatorService service = null;
        boolean isSimple = false;
        final List<IItemHandle> ids = new ArrayList<IItemHandle>();
        for (Item item : expectedStates) {
            if (service == null) {
                service = serviceFor(item);
                isSimple = item.isSimple();
            }
            if (isSimple) {
                continue; // not a service test condition
            }
            ids.add(item);
        }
        if (ids.isEmpty()) {
            return;
        }
        final IMediatorService svc = service;
        ITxnBlock<List> block = new ITxnBlock<List>() {
            public List run(Connection conn) throws Exception {
                Item[] items = svc.fetchMultipleStates(conn, ids.toArray(new IItemHandle[ids.size()]),
                        IMediatorService.COMPLETE);
                assertNotNull(items);
                List list = new ArrayList(items.length);
                for (int i = 0; i < items.length; ++i) {
                    list.add(items[i]);
                }
                return list;
            }
        };
        List fetchedValues = runInTransaction(true, block);
        verifier.verifySimilar(fetchedValues, expectedStates);
    }
    
    /**
     * Fetches all expected states with only the given properties, using the first item's service.
     * If the first item is simple, the fetch must throw. Otherwise the results are compared on the
     * requested features only.
     */
    protected void readMultipleStatesPartialAndVerify(final List<Item> expectedStates,
            List<EStructuralFeature> featuresToRetrieve) throws Exception {
        if ((expectedStates == null) || expectedStates.isEmpty()) {
            return;
        }
        final IMediatorService svc = serviceFor(expectedStates.get(0));
        final String[] properties = getProperties(featuresToRetrieve);
        ITxnBlock<List> block = new ITxnBlock<List>() {
            public List run(Connection conn) throws Exception {
                Item[] items = svc.fetchMultipleStates(conn, 
                        expectedStates.toArray(new IItemHandle[expectedStates.size()]),
                        properties);
                assertNotNull(items);
                List list = new ArrayList(items.length);
                for (int i = 0; i < items.length; ++i) {
                    list.add(items[i]);
                }
                return list;
            }
        };
        if (expectedStates.get(0).isSimple()) {
            try {
                runInTransaction(true, block);
                fail("Shouldn't succeed for simple items"); // simple test condition
            } catch (Exception e) {
                return; // yes, we should get here.
            }
        } else {
            List fetchedValues = runInTransaction(true, block);
            verifier.verifySimilar(fetchedValues, expectedStates, featuresToRetrieve);       
        }
    }
    
    /**
     * Keeps persistent, non-transient attributes and drops references. The returned list can be
     * modified, unlike the lists from the feature helpers below.
     */
    protected List<EStructuralFeature> getAllAttributes(EClass eClass) {
        List<EStructuralFeature> featuresToSelect = new ArrayList<EStructuralFeature>();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(eClass);
        for (Iterator i = structuralFeatures.iterator(); i.hasNext();) {
            EStructuralFeature structuralFeature = (EStructuralFeature) i.next();
            if (!structuralFeature.isTransient() && structuralFeature instanceof EAttribute) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return featuresToSelect;
    }
    
    /**
     * Keeps persistent features that are not many-valued, including single references, and returns
     * an unmodifiable list.
     */
    protected List<EStructuralFeature> getAllSingleValuedFeatures(EClass eClass) {
        List<EStructuralFeature> featuresToSelect = new ArrayList<EStructuralFeature>();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(eClass);
        for (Iterator i = structuralFeatures.iterator(); i.hasNext();) {
            EStructuralFeature structuralFeature = (EStructuralFeature) i.next();
            if (!structuralFeature.isMany()) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return Collections.unmodifiableList(featuresToSelect);
    }
    
    protected List<EStructuralFeature> getAllManyValuedFeatures(EClass eClass) {
        List<EStructuralFeature> featuresToSelect = new ArrayList<EStructuralFeature>();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(eClass);
        for (Iterator i = structuralFeatures.iterator(); i.hasNext();) {
            EStructuralFeature structuralFeature = (EStructuralFeature) i.next();
            if (structuralFeature.isMany()) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return Collections.unmodifiableList(featuresToSelect);
    }
    
    /**
     * Picks features at even positions of the persistent feature list. With five features it
     * returns positions 0, 2 and 4, and getOddFeatures returns 1 and 3.
     */
    protected List<EStructuralFeature> getEvenFeatures(EClass eClass) {
        List<EStructuralFeature> featuresToSelect = new ArrayList<EStructuralFeature>();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(eClass);
        for (int i = 0; i < structuralFeatures.size(); ++i) {
            EStructuralFeature structuralFeature = (EStructuralFeature) structuralFeatures.get(i);
            if ((i % 2) == 0) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return Collections.unmodifiableList(featuresToSelect);
    }
    
    protected List<EStructuralFeature> getOddFeatures(EClass eClass) {
        List<EStructuralFeature> featuresToSelect = new ArrayList<EStructuralFeature>();
        List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(eClass);
        for (int i = 0; i < structuralFeatures.size(); ++i) {
            EStructuralFeature structuralFeature = (EStructuralFeature) structuralFeatures.get(i);
            if ((i % 2) == 1) {
                featuresToSelect.add(structuralFeature);
            }
        }
        return Collections.unmodifiableList(featuresToSelect);
    }

    /**
     * Maps each feature to its name in the same order. A null list gives a null array, which the
     * fetch helpers pass on unchanged.
     */
    protected String[] getProperties(List structuralFeatures) {
        if (structuralFeatures == null) {
            return null;
        }
        String [] properties = new String[structuralFeatures.size()];
        for (int i=0; i < structuralFeatures.size(); ++i) {
            EStructuralFeature structuralFeature = (EStructuralFeature) structuralFeatures.get(i);
            properties[i] = structuralFeature.getName();
        }
        return properties;
    }

    /**
     * Checks every structural feature of the object's class, not only persistent ones. A feature
     * must be set exactly when it appears in setFeatures. The method fails the test on the first
     * mismatch and otherwise returns true.
     */
    protected boolean verifyFeaturesSet(IItem item, EObject eObject, List setFeatures) {
        List allFeatures = eObject.eClass().getEAllStructuralFeatures();
        EStructuralFeature feature = null;
        for (int j=0; j < allFeatures.size(); ++j) {
            feature = (EStructuralFeature)allFeatures.get(j);
            if (setFeatures.contains(feature)) {
                if (!eObject.eIsSet(feature)) {
                    fail(feature.getName()+ "should be set "+item.getItemType());
                }
            } else {
                if (eObject.eIsSet(feature)) {
                    fail(feature.getName()+ "should not be set "+item.getItemType());
                }
            }
        }
        return true;
    }

    /**
     * For Item subclasses, adds the item id and state id features when they are missing. The list
     * must accept add, so the unmodifiable lists returned by getAllSingleValuedFeatures,
     * getAllManyValuedFeatures, getEvenFeatures and getOddFeatures cannot be passed here.
     */
    protected void addRequiredFeatures(IItem item, List structuralFeatures) {
        EObject eObject = (EObject) item.getAdapter(EObject.class);
        if (ItemUtil.isSubclass(RepositoryPackage.eINSTANCE.getItem(), eObject.eClass())) {
            addFeatureIfNecessary(structuralFeatures, RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
            addFeatureIfNecessary(structuralFeatures, RepositoryPackage.eINSTANCE.getItemHandle_StateId());
        }
    }
    
    protected void addFeatureIfNecessary(List structuralFeatures, EStructuralFeature structuralFeature) {
        if (!structuralFeatures.contains(structuralFeature)) {
            structuralFeatures.add(structuralFeature);
        }
    }

    /**
     * Deletes each distinct item once as the current contributor and validates each deletion.
     * Handles that repeat an item id are skipped.
     */
    protected void cleanup(Collection<ItemHandle> inputs) throws Exception {
        ContributorHandle contributor = RepositoryFactory.eINSTANCE.createContributorHandle();
        contributor.setItemId(TeamServiceContext.getCurrent().getContributorUUID());

        Set<UUID> deletedItemIds = new HashSet<UUID>();

        for (ItemHandle itemHandle : inputs) {
            UUID itemId = itemHandle.getItemId();
            if (deletedItemIds.contains(itemId)) {
                continue;
            }
            // Rebuilds the handle with a null state id, so the delete and its checks target the
            // item as a whole rather than a particular state.
            itemHandle = (ItemHandle) itemHandle.getItemType().createItemHandle(itemId, null);
            delete(itemHandle, true, contributor, true);
            deletedItemIds.add(itemId);
        }
    }
}
