/*
 * Runs repository work inside database transactions. A caller passes an IRepositoryRunnable to one
 * of the run methods, which builds a Transaction of the matching kind and records it in a
 * thread-local. For an outermost transaction it takes the shared or the exclusive side of one
 * ReentrantReadWriteLock, then calls startTransaction, run and finishTransaction on a connection
 * from the connection pool service and a mediator from the pool. A transaction started while
 * another is current on the same thread is nested: it reuses the outer mediator and Status, takes
 * no lock and never commits. Status is the outcome record shared by a whole chain; its done hook
 * runs the complete callbacks and hands queued post-transaction tasks to the scheduler. The
 * subclasses differ in connection setup, in commit versus rollback and in type code, and their
 * inheritance order decides which kinds may nest in which.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.FutureValue;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDatabase;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.counters.ICounterService;

import java.lang.ref.ReferenceQueue;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * Provides access to the repository database through transactions that are run via a {@link IRepositoryRunnable}. Read and write
 * transactions share a parallel lock; exclusive transactions take the exclusive side of the same read/write lock.
 * <p>
 * Transactions cannot be nested in general. Some special cases are provided since nesting certain transaction types is useful.
 */
public class RepositoryDatabase implements IRepositoryDatabase {
    /**
     * Localized messages are looked up once, when the class loads; several take NLS.bind arguments
     * such as class names, a connection hash or a timeout.
     */
    static final String NO_CURRENT_DB_MSG = Messages.getServerString("RepositoryDatabase.noCurrentDb"); //$NON-NLS-1$
    static final String INNER_RUNNING_BEFORE_OUTER_STARTED_MSG = Messages.getServerString("RepositoryDatabase.innerTxRunningBeforeOuter"); //$NON-NLS-1$
    static final String INNER_RUNNING_AFTER_OUTER_FINISHED_MSG = Messages.getServerString("RepositoryDatabase.innerTxRunnintAfterOuter"); //$NON-NLS-1$
	static final String UNABLE_TO_GET_LOCK_MSG = Messages.getServerString("RepositoryDatabase.unableToGetLock"); //$NON-NLS-1$
	static final String INTERRUBPTED_WAITINGFOR_LOCK_MSG = Messages.getServerString("RepositoryDatabase.waitingForLock"); //$NON-NLS-1$
	static final String INNER_TX_CANNOT_BE_NESTED_MSG = Messages.getServerString("RepositoryDatabase.cannotBeNested"); //$NON-NLS-1$	
    static final String TX_BEGINNING_MSG = Messages.getServerString("RepositoryDatabase.beginningOne"); //$NON-NLS-1$
    static final String FAILED_TXN_MODE_MSG = Messages.getServerString("RepositoryDatabase.failedToPrepare"); //$NON-NLS-1$
    static final String TX_FAILED_TO_COMPLETE_MSG = Messages.getServerString("RepositoryDatabase.failedToComplete"); //$NON-NLS-1$
    static final String SQLWARNING_MSG = Messages.getServerString("RepositoryDatabase.sqlWarning"); //$NON-NLS-1$
    static final String FAILED_TO_LOG_SQL_MSG = Messages.getServerString("RepositoryDatabase.failedToLog"); //$NON-NLS-1$
    static final String TX_COMPLETING_MSG = Messages.getServerString("RepositoryDatabase.completingOne"); //$NON-NLS-1$
    static final String FAILED_TO_COMPLETE_TX_MSG = Messages.getServerString("RepositoryDatabase.failedToCompleteDbTx"); //$NON-NLS-1$
    /**
     * Plain markers written to the debug log just before a rollback or a commit, so transaction
     * boundaries stand out in the log.
     */
    static final String ROLLBACK_MARKER = ">>>>>>>>>>>>>>>>>>REPO ROLLBACK<<<<<<<<<<<<<<<<<<<<<<"; //$NON-NLS-1$
    static final String COMMIT_MARKER = ">>>>>>>>>>>>>>>>>>REPO COMMIT<<<<<<<<<<<<<<<<<<<<<<"; //$NON-NLS-1$
    static final String CALL_FROM_TX_THREAD_MSG = Messages.getServerString("RepositoryDatabase.callFromTxThread"); //$NON-NLS-1$
    static final String CALL_TX_END_ONCE_MSG = Messages.getServerString("RepositoryDatabase.callEndOnce"); //$NON-NLS-1$
    static final String CALL_ONLY_DURING_TX_MSG = Messages.getServerString("RepositoryDatabase.callDuringTx"); //$NON-NLS-1$
    static final String POST_TX_ERROR_MSG = Messages.getServerString("RepositoryDatabase.errorInPostTxTask"); //$NON-NLS-1$
    static final String REF_QUEUE_MSG = Messages.getServerString("RepositoryDatabase.refQueue"); //$NON-NLS-1$
    
    /**
     * Outcome of one outermost transaction and of every transaction nested in it, since nested
     * transactions share the outer instance. The Boolean value is TRUE after a commit, or after
     * the read rollback of a read transaction; it is FALSE otherwise. Calls that change it must
     * come from the creating thread, which isCreatorThread checks.
     */
    private static class Status extends FutureValue<Boolean> implements ITransactionStatus {
        /**
         * Tasks queued during the transaction; the list is set to null at the end of done, and
         * after that the isDone check in queuePostOutermostTransactionTask keeps new tasks out.
         */
        private Collection<Task> pendingPostOutermostTasks;
        private Collection<Runnable> onCompleteRunnables;
        /**
         * Set by txnEnding just before commit or rollback, so that isDone(true) on another thread
         * knows an outcome is imminent and waits for it.
         */
        private volatile boolean atEndOfTxn;
        /**
         * Type code of the outermost transaction, so a nested transaction of another kind does not
         * change whether tasks are treated as read-only.
         */
        private final byte txnType;
        private IInternalAsynchronousTaskSchedulerService schedulerService;
        /**
         * Shared object referenced by every MemoryAnchor handed out. It is set to null in done, so
         * createMemoryAnchor returns null once the transaction is over.
         */
        private volatile Object memoryAnchor;
        
        /**
         * The constructor runs inside the Transaction constructor, so
         * outermostTransaction.getType() is called on a partly built object; this works only
         * because every getType returns a constant.
         */
        public Status(  IInternalAsynchronousTaskSchedulerService scheduler, 
                        Transaction outermostTransaction) {
            this.pendingPostOutermostTasks = new LinkedList<Task>();
            this.onCompleteRunnables = new LinkedList<Runnable>();
            this.atEndOfTxn = false;
            this.memoryAnchor = new Object();
            this.schedulerService = scheduler;
            this.txnType = outermostTransaction.getType();
        }
        
        public byte transactionType() {
            return this.txnType;
        }

        /**
         * You cannot cancel a Status since this indicates the final state of a transaction, you can only wait on and
         * retrieve completion. 
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        /**
         * Marks the start of commit or rollback; a second call on the same status throws, so each
         * outermost transaction ends through exactly one completeTransaction.
         */
        public void txnEnding() {
            if (!this.isCreatorThread()) {
                throw new IllegalStateException(CALL_FROM_TX_THREAD_MSG);
            }
            if (this.atEndOfTxn) {
                throw new IllegalStateException(CALL_TX_END_ONCE_MSG);
            }
            this.atEndOfTxn = true;
        }

        public void txnSucceeded() {
            if (!this.isCreatorThread()) {
                throw new IllegalStateException(CALL_FROM_TX_THREAD_MSG);
            }
            super.set(Boolean.TRUE);
        }

        /**
         * Sets FALSE only if no outcome exists yet, so the call is harmless after txnSucceeded.
         * Example: commit succeeds, TRUE is set, and the txnComplete in the finally block returns
         * early; commit throws, txnSucceeded is skipped, and this sets FALSE. Because nested
         * transactions share the status, an inner block's failure cannot override the outcome
         * already recorded.
         */
        public void txnComplete() {
            // we ignore sub-transaction failures since only the oldest transaction status can 
            // complete the overall dbRunnable
            if (this.isDone()) {
                return;
            }
            if (!this.isCreatorThread()) {
                throw new IllegalStateException("Must only call from txn thread!"); //$NON-NLS-1$
            }
            super.set(Boolean.FALSE);
        }

        /**
         * Captures the caller's contributor identity from TeamServiceContext now, so the scheduler
         * later runs the task as that contributor rather than reading the context when done runs.
         * Calls from another thread, or after the outcome is known, throw
         * UnsupportedOperationException.
         */
        public void queuePostOutermostTransactionTask(String componentId, String taskId, EObject[] parameters) {
            if (!this.isCreatorThread()) {
                throw new UnsupportedOperationException(CALL_FROM_TX_THREAD_MSG);
            }
            if (this.isDone()) {
                throw new UnsupportedOperationException(CALL_ONLY_DURING_TX_MSG);
            }
            TeamServiceContext tsc = TeamServiceContext.getCurrent();
            UUID contributorHandle = tsc.getContributorUUID();
            UUID contributorRecordHandle = tsc.getContributorRecordUUID();
            UUID[] contributorIdentities = tsc.getContributorIdentities();
            String contributorId = tsc.getUserid();
            Task task = new Task( componentId,
                                  taskId,
                                  parameters,
                                  contributorId,
                                  contributorHandle,
                                  contributorRecordHandle,
                                  contributorIdentities);            
            this.pendingPostOutermostTasks.add(task);
        }
        
        /**
         * Completion hook: succeeded is true only when the stored value is Boolean.TRUE. Callbacks
         * run first, then each queued task is handed to executeTaskNow with that flag. A task that
         * throws TeamRepositoryException is logged and skipped, so the remaining tasks still run.
         */
        @Override protected void done() {
            this.memoryAnchor = null;
            boolean succeeded = this.getIfSet() == Boolean.TRUE;
            // 4 is the write transaction type
            boolean readOnly = this.transactionType() != 4;
            for (Runnable runnable : this.onCompleteRunnables) {
                runnable.run();
            }
            IInternalAsynchronousTaskSchedulerService scheduler = this.schedulerService;                        
            for (Task task : this.pendingPostOutermostTasks) {
                String componentId = task.getComponentId();
                String taskId = task.getTaskId();
                EObject[] parameters = task.getParameters();
                UUID contributorHandle = task.getContributorHandle();
                UUID contributorRecordHandle = task.getContributorRecordHandle();
                UUID[] contributorIdentities = task.getContributorIdentities();
                String contributorId = task.getContributorId();
                try {                
                    scheduler.executeTaskNow(componentId, 
                                             taskId, 
                                             parameters, 
                                             succeeded, 
                                             readOnly, 
                                             contributorId,
                                             contributorHandle,
                                             contributorRecordHandle,
                                             contributorIdentities);
                } catch (TeamRepositoryException e) {
                    String message = NLS.bind(POST_TX_ERROR_MSG, taskId, componentId);
                    logger.error(message, e);
                }
            }
            // Dropping the task list and scheduler ends this status's references to them after the
            // single run of the queue.
            this.pendingPostOutermostTasks = null;
            this.schedulerService = null;
        }
        
        /**
         * With waitIfEnding false this is a plain check. With true it blocks in get only when
         * txnEnding has already been called, that is, when commit or rollback is under way, and
         * then reports the outcome. Before txnEnding it returns false at once rather than waiting
         * for the transaction body.
         */
        public boolean isDone(boolean waitIfEnding) throws InterruptedException {
            boolean result = this.isDone();
            if (result) {
                return true;
            }
            if (!waitIfEnding) {
                return false;
            }
            if (!this.atEndOfTxn) {
                return false;
            }
            this.get();
            return this.isDone();
        }

        /**
         * A null queue is rejected even when the anchor is already gone; a null return means the
         * transaction has completed.
         */
        public <T> MemoryAnchor<T> createMemoryAnchor(T context, ReferenceQueue<Object> queue) {
            if (queue == null) {
                throw new IllegalArgumentException(REF_QUEUE_MSG);
            }
            Object anchor = this.memoryAnchor;
            if (anchor == null) {
                return null;
            }
            return new MemoryAnchor<T>(context, anchor, queue);
        }    
        
        /**
         * Callbacks run in done, in the order they were added.
         */
        public void addCompleteCallback(Runnable runnable) {
            this.onCompleteRunnables.add(runnable);
        }

    }
    
    private static Log logger = LogFactory.getLog(RepositoryDatabase.class);

    /**
     * The innermost transaction of the current thread; nested transactions link back to their
     * enclosing one through outerTxn, so this value is the head of a chain.
     */
    private static final ThreadLocal<Transaction> threadLocalTransaction = new ThreadLocal<Transaction>();
    
    /**
     * Source of mediators for outermost transactions; nested ones reuse the outer mediator and
     * never touch the pool.
     */
    private final RdbMediatorPool mediatorPool;
    
    private static Transaction getCurrentTransaction() {
        return threadLocalTransaction.get();
    }
    
    private static void setCurrentTransaction(Transaction txn) {
        threadLocalTransaction.set(txn);
    }
    
    /**
     * Get the currently running database in the current thread.
     * 
     * @return The current database and never null.
     * @throws IllegalStateException If the current thread is not running a transaction.
     * @see {@link #runInTransaction(boolean, IRepositoryRunnable)}
     */
    public static IRepositoryDatabase getCurrentDatabase() {
        // Any transaction in the chain answers, since the constructor requires nested transactions
        // to use the same database as their outer one.
        Transaction txn = getCurrentTransaction();
        if (txn == null) {
            throw new IllegalStateException(NO_CURRENT_DB_MSG);
        }
        return txn.database;
    }
    
    /**
     * Read and write transactions take the read side, so many run at once; runExclusive takes the
     * write side and waits until every one of them has released.
     */
    private final ReadWriteLock parallelOrExclusiveLock = new ReentrantReadWriteLock();
    /**
     * Taken from the mediator pool, so waiting for the lock and waiting for a mediator share one
     * limit.
     */
    private final int maxWaitMilliseconds;
    private final IInternalAsynchronousTaskSchedulerService schedulerService;
    private final IDbProvider provider;
    private final IConnectionPoolService connectionPoolService;
    
    /**
     * The mediator pool is built here from the same metadata service that supplies the db provider
     * and mediator dependencies.
     */
    public RepositoryDatabase(  IComponentMetadataProviderManagerService cmpms, 
                                int maxEntries, 
                                int maxWaitMs, 
                                ICounterService counterService,
                                IInternalAsynchronousTaskSchedulerService scheduler,
                                IConnectionPoolService connectionService,
                                IDistributedOperationService distributedOperationService) throws TeamRepositoryException {
        this.mediatorPool = new RdbMediatorPool(cmpms, maxEntries, maxWaitMs, counterService, distributedOperationService);
        this.maxWaitMilliseconds = this.mediatorPool.getMaxWaitMilliseconds();
        this.schedulerService = scheduler;
        this.provider = cmpms.getMediatorDependencies().getDbProvider();
        this.connectionPoolService = connectionService;
        this.mediatorDependencies = cmpms.getMediatorDependencies();
    }

    private final MediatorDependencies mediatorDependencies;

    public boolean hasJPIMappings() throws TeamRepositoryException {
        return mediatorDependencies.hasJPIMappings();
    }
    
    public IInternalAsynchronousTaskSchedulerService getScheduler() {
        return this.schedulerService;
    }
    
    /**
     * Deactivates the mediator pool; lock state and thread-locals are left as they are.
     */
    public void stop() {
        this.mediatorPool.deactivate();
    }

    public IDbProvider getDbProvider() {
        return this.provider;
    }
    
    /**
     * Returns 1 when the thread has no transaction; otherwise the innermost transaction's code (2,
     * 4 or 8).
     */
    public byte currentTransactionType() {
        Transaction txn = getCurrentTransaction();
        if (txn == null) {
            // no active transaction
            return 1;
        }
        return txn.getType();
    }
    
    /**
     * Walks outerTxn to the root of the chain. Example: a read transaction nested in a write
     * transaction reports 2 from currentTransactionType but 4 here.
     */
    public byte outermostTransactionType() {
        Transaction txn = getCurrentTransaction();
        if (txn == null) {
            // no active transaction
            return 1;
        }
        while (txn.outerTxn != null) {
            txn = txn.outerTxn;
        }
        return txn.getType();
    }
    
    public ITransactionStatus getCurrentTransactionStatus() {
        Transaction txn = getCurrentTransaction();
        if (txn == null) {
            return null;
        }
        return txn.getStatus();
    }
    
    /**
     * Returns false when no transaction is current, so the caller must run the task itself;
     * otherwise the task goes to the shared Status and runs only after the outermost transaction
     * completes.
     */
    public boolean queuePostOutermostTransactionTask(String componentId, 
                                                     String taskId, 
                                                     EObject[] parameters) {
        Transaction txn = getCurrentTransaction();
        if (txn == null) {
            return false;
        }
        Status status = txn.getStatus();
        status.queuePostOutermostTransactionTask(componentId, taskId, parameters);
        return true;
    }

    /**
     * Hiding the current transaction makes runInTransaction treat the new one as outermost, with
     * its own Status, lock acquisition, mediator and commit. The finally block restores the
     * previous chain even when the new transaction fails.
     */
    public <E> E runInNewTransaction(boolean readOnly, final IRepositoryRunnable<E> txBlock)
            throws TeamRepositoryException {
        Transaction oldTransaction = getCurrentTransaction();
        try {
            setCurrentTransaction(null);
            return runInTransaction(readOnly, txBlock);
        } finally {
            setCurrentTransaction(oldTransaction);
        }
    }

    /**
     * Both read and write choose the shared lock; the lock is used only if this turns out to be an
     * outermost transaction.
     */
    public <E> E runInTransaction(boolean readOnly, final IRepositoryRunnable<E> txBlock) throws TeamRepositoryException {
        Lock parallelLock = getParallelLock();
        Transaction outerTxn = getCurrentTransaction();
        Transaction<E> txn; 
        	
        if (readOnly)
        	txn = new ReadTransaction<E>(this, outerTxn, txBlock);
        else
        	txn = new WriteTransaction<E>(this, outerTxn, txBlock);
        
        return runTransaction(txn, parallelLock);
    }
    
    public <E> E runInReadUncommittedTransaction(IRepositoryRunnable<E> txBlock) throws TeamRepositoryException {
        Lock parallelLock = getParallelLock();
        Transaction outerTxn = getCurrentTransaction();
        Transaction<E> txn = new ReadUncommittedTransaction<E>(this, outerTxn, txBlock);
        return runTransaction(txn, parallelLock);
    }
    
    /**
     * Nested inside another transaction the write lock is not taken; the nesting check in the
     * Transaction constructor rejects this call unless the outer transaction is also exclusive.
     */
    public <E> E runExclusive(IRepositoryRunnable<E> txBlock) throws TeamRepositoryException {
        Lock exclusiveLock = getExclusiveLock();
        Transaction outerTxn = getCurrentTransaction();
        Transaction<E> txn = new WriteExclusiveTransaction<E>(this, outerTxn, txBlock);
        return runTransaction(txn, exclusiveLock);
    }

    /**
     * Outermost path in order: publish the transaction, acquire the lock, then start, run and
     * finish on the current connection, release the lock, post-process, restore the thread-local,
     * and finally close the status. The last step gives the status FALSE if nothing set it, such
     * as a lock timeout or a failure before commit, so callbacks and queued tasks still run in
     * done.
     */
    private <E> E runTransaction(final Transaction<E> txn, Lock txnLock) throws TeamRepositoryException {
        E result;
        if (txn.outerTxn == null) {
            Transaction oldTransaction = getCurrentTransaction();
            setCurrentTransaction(txn);
            Status status = txn.getStatus();
            try {
                try {
                    // tryLock stays outside the try that unlocks; if it fails, the lock was never
                    // held and the unlock is correctly skipped.
                    tryLock(txnLock, this.maxWaitMilliseconds);
                    try {
                        result = this.connectionPoolService.withCurrentConnection(new IConnectionRunnable<E>() {
                            public E run(Connection txConnection) throws TeamRepositoryException {
                                txn.startTransaction(txConnection);
                                E result = txn.run();
                                txn.finishTransaction();
                                return result;
                            }
                        });
                    } finally {
                        txnLock.unlock();
                    }
                    // postProcess runs after the lock is released but while this transaction is
                    // still the thread's current one.
                    txn.postProcess();
                } finally {
                    setCurrentTransaction(oldTransaction);
                }
            } finally {
                status.txnComplete();
            }
        } else {           
            // A nested block may only run while the outer block is executing: after run set
            // startedTxBlock and before it set finishedTxBlock.
            if (!txn.outerTxn.startedTxBlock) {
                throw new InternalRepositoryException(INNER_RUNNING_BEFORE_OUTER_STARTED_MSG);
            }
            if (txn.outerTxn.finishedTxBlock) {
                throw new InternalRepositoryException(INNER_RUNNING_AFTER_OUTER_FINISHED_MSG);
            }                
            setCurrentTransaction(txn);            
            try {
                txn.startedTxBlock = true;
                // The inner block runs directly on the shared mediator and connection; there is no
                // separate commit, so its changes commit or roll back with the outermost
                // transaction, and its exceptions propagate into the outer block.
                result = txn.txBlock.run(txn.txMediator);                
            } finally {
                txn.finishedTxBlock = true;
                setCurrentTransaction(txn.outerTxn);
            }
        }
        return result;
    }

    private Lock getExclusiveLock() {
        return this.parallelOrExclusiveLock.writeLock();
    }
    
    private Lock getParallelLock() {
        return this.parallelOrExclusiveLock.readLock();
    }
    
    /**
     * A timeout throws InternalRepositoryException wrapping a TimeoutException with the wait in
     * milliseconds. Example: with timeoutMs 30000, the message reports 30000. On interrupt the
     * flag is set again before throwing, so callers further up still see the interrupt.
     */
    private static void tryLock(Lock lock, int timeoutMs) throws InternalRepositoryException {
        try {
            if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new InternalRepositoryException(new TimeoutException(
                        NLS.bind(UNABLE_TO_GET_LOCK_MSG, Integer.valueOf(timeoutMs))));
            }
        } catch (InterruptedException e) {
            // re-assert interrupted status
            Thread.currentThread().interrupt();
            throw new InternalRepositoryException(INTERRUBPTED_WAITINGFOR_LOCK_MSG);
        }
    }    

    /**
     * One unit of work and, for outermost instances, its connection lifecycle. mediatorPool is
     * null for nested instances, so startTransaction, finishTransaction and failed's mediator
     * release can only run on outermost ones.
     */
    private static abstract class Transaction<E> {
        protected final RepositoryDatabase database;
        protected final RdbMediatorPool mediatorPool;
        
        protected final IRepositoryRunnable<E> txBlock;
        protected final Transaction outerTxn;
        protected final Status status;
        
        protected IRdbRepositoryDataMediator txMediator;
        protected Connection txConnection;
        private boolean startedTxBlock = false;
        /**
         * Volatile, as nested checks on the same thread and status readers may look at it; it is
         * set in a finally block, so it is true even after a failed run.
         */
        private volatile boolean finishedTxBlock = false;
        
        protected Transaction(RepositoryDatabase database, Transaction outerTxn, IRepositoryRunnable<E> txBlock) throws TeamRepositoryException {
            if (database == null) {
                throw new IllegalArgumentException();
            }
            if (txBlock == null) {
                throw new IllegalArgumentException();
            }
            this.txBlock = txBlock;
            
            this.database = database;

            if (outerTxn != null) {
                if (database != outerTxn.database) {
                    throw new IllegalArgumentException();
                }
                // The outer transaction must already have a mediator, which startTransaction sets,
                // so nesting inside a transaction that has not started is rejected here.
                if (outerTxn.txMediator == null) {
                    throw new IllegalArgumentException();
                }

                // Nesting is allowed when the inner class is the outer class or a subclass of it.
                // With the chain WriteExclusive, Write, Read, ReadUncommitted: read inside write
                // passes, since Write is a superclass of Read; write inside read fails; exclusive
                // inside write fails; read uncommitted fits inside all four kinds.
                Class innerTxnClass = this.getClass();
                Class outerTxnClass = outerTxn.getClass();
                if (!outerTxnClass.isAssignableFrom(innerTxnClass)) {
                    throw new TransactionNestingException(
                            NLS.bind(INNER_TX_CANNOT_BE_NESTED_MSG, innerTxnClass.getName(), outerTxnClass.getName()));
                }

                this.outerTxn = outerTxn;
                this.mediatorPool = null;
                this.txMediator = outerTxn.txMediator;
                this.status = outerTxn.status;
                
            } else {
                this.mediatorPool = database.mediatorPool;
                this.outerTxn = null;
                // Only the outermost transaction creates a Status; nested ones took the outer one
                // above.
                this.status = new Status(database.getScheduler(), this);
                
            }
        }

        public Status getStatus() {
            return this.status;
        }
        
        public abstract byte getType();
        
        /** Takes a mediator from the pool, binds it to the connection and prepares the connection for this transaction type */
        public void startTransaction(Connection connection) throws TeamRepositoryException  {
            boolean prepared = false;
            try {
                this.txMediator = this.mediatorPool.getMediator();
                this.txMediator.setTxConnection(connection);                    
                this.txConnection = connection;

                if (logger.isDebugEnabled()) {
                    String msg = NLS.bind(TX_BEGINNING_MSG, this.getClass().getName(), Integer.valueOf(this.txConnection.hashCode()));
                    logger.debug(msg);
                }
                    
                // possible exceptions messages are generated from here
                this.txConnection.clearWarnings();
                this.prepareConnection();
                prepared = true;
            }
            catch (SQLException e) {
                throw new TeamRepositoryException(FAILED_TXN_MODE_MSG, e);
            } finally {
                if (!prepared) {
                    this.failed(true);
                }
            }
        }
        
        protected abstract void prepareConnection() throws SQLException, InternalRepositoryException;
        
        /** Runs through the runnable block that is the dbRunnable passed in */
        public E run() throws TeamRepositoryException {
            boolean completed = false;
            try {
                this.startedTxBlock = true;
                E result = this.txBlock.run(this.txMediator);
                completed = true;
                return result;
            }
            catch (UncheckedRepositoryException e) {
                // Unwraps the checked exception that a block smuggled out in an
                // UncheckedRepositoryException, so callers see the original.
                TeamRepositoryException tre = e.getCause();
                throw tre;
            }
            catch (StaleDataException e) {
                // Low noise message
                throw e;
            }
            catch (TeamRepositoryException e) {
                logger.debug(NLS.bind(TX_FAILED_TO_COMPLETE_MSG, e));
                throw e;
            }
            finally {
                this.finishedTxBlock = true;
                if (!completed) {
                    this.failed(false);
                }
            }
        }
        
        /** Commits or rolls back the transaction on the server and returns the database mediator to the pool */
        public void finishTransaction() throws TeamRepositoryException {
            try {
                if (logger.isDebugEnabled()) {
                    String msg = NLS.bind(TX_COMPLETING_MSG, this.getClass().getName(), Integer.valueOf(this.txConnection.hashCode())); 
                    logger.debug(msg);
                }
                this.notifyOfPrepareToComplete();
                this.completeTransaction();
                this.notifyOfCompletedSuccessfully();                
                try {
                    this.logWarnings();
                } catch (SQLException e) {
                    logger.error(FAILED_TO_LOG_SQL_MSG, e);
                }
                this.txConnection = null;
            } catch (SQLException e) {
            	try {
            		this.logWarnings();
            	} catch (SQLException e2) {
            		logger.error(FAILED_TO_LOG_SQL_MSG, e2);
            	}
                throw new TeamRepositoryException(FAILED_TO_COMPLETE_TX_MSG, e);
            } catch (UncheckedRepositoryException e) {
            	try {
            		this.logWarnings();
            	} catch (SQLException e2) {
            		logger.error(FAILED_TO_LOG_SQL_MSG, e2);
            	}
                TeamRepositoryException tre = e.getCause();
                throw tre;
            } finally {
            	// A connection that is still set means the transaction did not complete
            	if (this.txConnection != null)
            		this.failed(false);
            }
			this.mediatorPool.releaseMediator(this.txMediator);
            this.txMediator = null;            
        }
        
		/**
		 * Logs the connection's warning chain only when debug logging is on and a connection is
		 * still attached.
		 */
		private void logWarnings() throws SQLException {
			if (logger.isDebugEnabled() && this.txConnection != null) {
			    for (SQLWarning warning = this.txConnection.getWarnings(); warning != null; warning = warning.getNextWarning()) {
			        logger.debug(NLS.bind(SQLWARNING_MSG, warning.getLocalizedMessage()));
			    }
			}
		}
        
        protected abstract void completeTransaction() throws SQLException, TeamRepositoryException;
        
        /** Runs any post-processing that may be necessary to the correct state after completion of the transaction */
        public void postProcess() throws TeamRepositoryException {
            // default is to do nothing
        }
        
        /**
         * Records FALSE if no outcome is set yet, runs the notifyOfFailed hook, then rolls back
         * unless discard is set or the connection is in auto-commit. If the rollback throws,
         * discard becomes true so a mediator with an unknown connection state is discarded rather
         * than pooled. The mediator reference is cleared so a second call does nothing with it.
         */
        private void failed(boolean discard) {
            this.getStatus().txnComplete();
            
            this.notifyOfFailed();
            
            if (this.txConnection != null && !discard) {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug(ROLLBACK_MARKER);
                    }
                    
                    if (!this.txConnection.getAutoCommit()) {
                        this.txConnection.rollback();
                    }
                } catch (Exception e) {
                    discard = true;
                }
            }

            try {
                if (this.txMediator != null) {
                    this.txMediator.rolledBack();
                    if (discard) {
                        this.mediatorPool.discardMediator(this.txMediator);
                    } else {
                        this.mediatorPool.releaseMediator(this.txMediator);
                    }
                    this.txMediator = null;
                }
            } catch (InternalRepositoryException e) {
                //Ignore any exceptions during rollback
            }
        }
        
        protected void notifyOfPrepareToComplete() throws TeamRepositoryException {
            // default is to do nothing
        }

        protected void notifyOfCompletedSuccessfully() {
            // default is to do nothing
        }
        
        protected void notifyOfFailed() {
            // default is to do nothing
        }
        
        protected IDbProvider getDbProvider() {
        	return this.database.getDbProvider();
        }
        
    };
    
    /**
     * Read-write with auto-commit off at read committed; it commits on completion. It is the root
     * of the nesting chain, so it accepts every other kind nested inside it.
     */
    static private class WriteExclusiveTransaction<E> extends Transaction<E> {
        
        protected WriteExclusiveTransaction(RepositoryDatabase database, Transaction outerTxn, IRepositoryRunnable<E> txBlock) throws TeamRepositoryException {
            super(database, outerTxn, txBlock);
        }
        
        protected void prepareConnection() throws SQLException, InternalRepositoryException  {
            this.txConnection.setAutoCommit(false);
            this.txConnection.setReadOnly(false);
            this.txConnection.setTransactionIsolation(getDbProvider().readCommitted());
        }
        
        /**
         * preCommitNotify runs before txnEnding, and postCommitNotify runs only after a successful
         * commit, because a commit failure leaves through the finally block after txnComplete sets
         * FALSE. Example: commit throws SQLException, the status becomes FALSE, and
         * finishTransaction then rolls back through failed(false).
         */
        protected void completeTransaction() throws SQLException, TeamRepositoryException  {
            if (logger.isDebugEnabled()) {
                logger.debug(COMMIT_MARKER);
            }
            this.txMediator.preCommitNotify();
            try {
                this.getStatus().txnEnding();
                this.txConnection.commit();
                this.getStatus().txnSucceeded();
            } finally {
                this.getStatus().txnComplete();
            }
            this.txMediator.postCommitNotify();
        }
        
        public byte getType() {
            // write transaction
            return 4;
        }
        
    }

    /**
     * Same connection setup and commit as the exclusive kind, and the same type 4; it exists as a
     * separate class so the nesting check can keep exclusive transactions out of ordinary write
     * ones.
     */
    static private class WriteTransaction<E> extends WriteExclusiveTransaction<E>{
        
        protected WriteTransaction(RepositoryDatabase database, Transaction outerTxn, IRepositoryRunnable<E> txBlock) throws TeamRepositoryException{
            super(database, outerTxn, txBlock);
        }
        
        public byte getType() {
            // write transaction
            return 4;
        }
    }
    
    static private class ReadTransaction<E> extends WriteTransaction<E> {
        
        protected ReadTransaction(RepositoryDatabase database, Transaction outerTxn, IRepositoryRunnable<E> txBlock) throws TeamRepositoryException{
            super(database, outerTxn, txBlock);
        }

        /**
         * setReadOnly can raise warnings, which are cleared so they are not logged as transaction
         * warnings. The provider decides whether read transactions run in auto-commit.
         */
        protected void prepareConnection() throws SQLException, InternalRepositoryException  {
            this.txConnection.setReadOnly(true);
            this.txConnection.clearWarnings();   // clear all warnings related to READ ONLY 
            getDbProvider().setAutoCommitForReadTransactions(this.txConnection);
            this.txConnection.setTransactionIsolation(getDbProvider().readCommitted());
        }

        /**
         * A read never commits: it rolls back unless the provider left auto-commit on, and the
         * status still becomes TRUE, meaning the read finished. The mediator is told of the
         * rollback afterwards, once the status holds its outcome.
         */
        protected void completeTransaction() throws SQLException {
            if (logger.isDebugEnabled()) {
                logger.debug(ROLLBACK_MARKER);
            }
            
            try {
                this.getStatus().txnEnding();
                if (!this.txConnection.getAutoCommit()) {
                    this.txConnection.rollback();
                }
                this.getStatus().txnSucceeded();
            } finally {
                this.getStatus().txnComplete();
            }

            this.txMediator.rolledBack();
        }
        
        /**
         * Type 2 makes done report readOnly true to queued tasks.
         */
        public byte getType() {
            // read transaction
            return 2;
        }
    }
    
    /**
     * Read-only at read uncommitted with auto-commit forced off, so the rollback inherited from
     * the read kind always runs. Being the deepest class, it can nest in any other kind, and only
     * another read-uncommitted transaction can nest in it.
     */
    static private class ReadUncommittedTransaction<E> extends ReadTransaction<E>{
        protected ReadUncommittedTransaction(RepositoryDatabase database, Transaction outerTxn, IRepositoryRunnable<E> txBlock) throws TeamRepositoryException{
            super(database, outerTxn, txBlock);
        }
        
        protected void prepareConnection() throws SQLException, InternalRepositoryException  {
            this.txConnection.setAutoCommit(false);
            this.txConnection.setReadOnly(true);
            this.txConnection.setTransactionIsolation(getDbProvider().readUncommitted());
        }
        
        /**
         * Type 8 is not 4, so done treats tasks queued under this kind as read-only.
         */
        @Override
        public byte getType() {
            // read uncommitted transaction
            return 8;
        }
    }
    
    /**
     * Holds a queued post-transaction task with the contributor identity captured at queue time;
     * the parameter and identity arrays are stored by reference, not copied.
     */
    private static class Task {
        private final String componentId;
        private final String taskId;
        private final EObject[] parameters;
        private final String contributorId;
        private final UUID contributorHandle;
        private final UUID contributorRecordHandle;
        private final UUID[] contributorIdentities;
        
        public Task(String componentId, String taskId, EObject[] parameters, String contributorId, UUID contributorHandle, UUID contributorRecordHandle, UUID[] contributorIdentities) {
            this.componentId = componentId;
            this.taskId = taskId;
            this.parameters = parameters;
            this.contributorHandle = contributorHandle;
            this.contributorRecordHandle = contributorRecordHandle;
            this.contributorIdentities = contributorIdentities;
            this.contributorId = contributorId;
        }

        public String getComponentId() {
            return componentId;
        }

        public String getTaskId() {
            return taskId;
        }

        public EObject[] getParameters() {
            return parameters;
        }

        public String getContributorId() {
			return contributorId;
		}

		public UUID getContributorHandle() {
            return contributorHandle;
        }

        public UUID getContributorRecordHandle() {
            return contributorRecordHandle;
        }
        
        public UUID[] getContributorIdentities() {
            return contributorIdentities;
        }
    }
}
