/*
 * Tests the internal transaction service by nesting test runnables that each open one kind of
 * transaction: exclusive, write, read-only or read-uncommitted. Each test builds its chain from
 * the innermost block outward and then calls runInTransaction on the outermost. Each block's run
 * checks the JDBC connection settings, runs its nested block inside its own transaction, checks
 * the settings again and passes the nested result back up. When a block expects a
 * TransactionNestingException it catches it and returns its own value, so the test's random
 * expected value still reaches assertEquals. Before any test runs, setUp makes sure an exclusive
 * lock can be taken.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.utils.TestInformationDumper;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionNestingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tests the internal transaction service.
 */
public class InternalTransactionServiceTests extends AbstractRepositoryServiceTest {
    
    /**
     * Used only when an exclusive-lock attempt times out, to log the timeout and a dump of all
     * threads.
     */
    private static final Log LOGGER = LogFactory.getLog(InternalTransactionServiceTests.class);
    
    /**
     * Gives each test a random expected value, so a match proves the value was carried through
     * every nested block rather than being a fixed constant.
     */
    private static final Random rnd = new Random();
    
    /**
     * Root log level saved by enableTrace so disableTrace can restore it; it is null whenever
     * trace is off.
     */
    private Level rootLogLevel = null;
    /**
     * Guards enableTrace and disableTrace so the level is saved once and restored once, however
     * many retries call them.
     */
    private boolean traceEnabled = false;
    
    /**
     * The name is handed to the base test class unchanged.
     */
    public InternalTransactionServiceTests(String name) {
        super(name);
    }
    
    @Override
    public void setUp() throws Exception {
    	// The lock probe below calls getService, so it runs only after the base setup has
    	// finished.
    	super.setUp();
    	
    	// DO NOT REMOVE THIS CHECK !!!!!!!!!
        // Test probably can't succeed if we can't get an exclusive lock.
        ensureCanGetExclusiveLock(); 
    }
    
    /** 
     * Ensures a test can get an exclusive lock on the repository.
     * 
     * This will discover the inability to get an exclusive lock
     * and fail the test immediately in setUp().
     */
    private void ensureCanGetExclusiveLock() throws Exception {
            // The finally puts the log level back whether the loop returns early, runs out of
            // retries or an exception escapes from canGetExclusiveLock.
            try {
                // Up to 5 attempts are made. After the first timeout, trace logging is switched on
                // so that the later attempts log at TRACE. Any exception other than a timeout
                // leaves the loop on the first attempt and skips the remaining retries.
                int numRetries = 5;
                for(int i = 0; i < numRetries; ++i) {
                    if(canGetExclusiveLock()) {
                        return;
                    } else {
                        enableTrace();
                    }
                }
            } finally {
                disableTrace();
            }
            // This is reached only when all 5 attempts timed out; fail throws, so setUp stops and
            // the test body never runs.
            fail("Could not ensure test can get an exclusive lock.");
    }
    
    /**
     * Only the first call records the current root level. A second call while trace is on does
     * nothing, so the saved level is the original one and never TRACE.
     */
    private void enableTrace() {
        if(traceEnabled == false) {
            rootLogLevel = Logger.getRootLogger().getLevel();
            Logger.getRootLogger().setLevel(Level.TRACE);
            traceEnabled = true;
        }
    }
    
    /**
     * Clearing both fields lets a later enableTrace save the level again from scratch.
     */
    private void disableTrace() {
        if(traceEnabled) {
            Logger.getRootLogger().setLevel(rootLogLevel);
            rootLogLevel = null;
            traceEnabled = false;
        }
    }
    
    /**
     * Returns true if the test can acquire an exclusive lock on the repository.
     * If this method returns false the test will have caused a timeout.
     * If another exception occurs it is propagated out and fails the test.
     */
    private boolean canGetExclusiveLock() throws Exception {
        // An exclusive block with no nested block and a return value of 0: its run only validates
        // the connection and returns 0, so the call succeeds as soon as the lock is granted.
        IInternalTransactionService service = getService(IInternalTransactionService.class);        
        AbstractTxnTestRunnable block = new ExclusiveRunnable(service, false, null, 0);
        try {
            block.runInTransaction();
            return true;
        } catch (Exception e) {
            // The timeout may be wrapped one or more levels deep inside the service's exceptions,
            // so the whole cause chain is searched.
            if(isTimeoutException(e)) {
                LOGGER.error("Timed out while trying to get an exclusive lock", e); 
                TestInformationDumper.dumpAllThreadsToLog(LOGGER);
                return false;
            } else {
                // A non-timeout failure is not worth retrying, so it is wrapped and rethrown, and
                // that fails setUp.
                throw new Exception("Unexpected exception while trying to get exclusive lock.", e);
            }
        }
    }
    
    /**
     * Returns true if the exception corresponds to a TimeoutException.
     * Recursively walks the cause stack until it finds a TimeoutException or it runs out of causes.
     */
    private boolean isTimeoutException(Throwable exception) {
        // The chain ends when getCause returns null, which gives false. Example: a
        // TeamRepositoryException whose cause is a TimeoutException returns true on the second
        // call.
        if(exception == null) {
            return false;
        }
        if(exception instanceof TimeoutException) {
            return true;
        }
        return isTimeoutException(exception.getCause());
    }
    
    /**
     * Ensures that when an exclusive transaction is in-progress all others are blocked.
     */
    public void testExclusiveTxnBlocksAllOthers() throws Exception {
        // Four background blocks of every transaction kind are started while an exclusive
        // transaction is held, and each one must fail with a timeout.
        IInternalTransactionService service = getService(IInternalTransactionService.class);
        Integer expectedResult = rnd.nextInt();
        
        // Still null when the background blocks are built, so each of them is a leaf with a null
        // return value.
        AbstractTxnTestRunnable block = null;
        
        // Create the set of runnables to trigger in the background while exclusive is running.
        AbstractTxnTestRunnable[] bgBlocks = {
                new ExclusiveRunnable(service, false, block, null),
                new WriteRunnable(service, false, block, null),
                new ReadOnlyRunnable(service, false, block, null, true),      
                new ReadUncommittedRunnable(service, false, block, null, true, true)
        };
        // Sits inside the exclusive transaction as its nested block. Its overridden
        // runInTransaction starts the background threads and returns expectedResult only if every
        // one of them timed out.
        block = new BackgroundTimeoutsRunnable(expectedResult, bgBlocks);
        
        // Finally set the block to the exclusive block.
        block = new ExclusiveRunnable(service, false, block, null);
        // The exclusive block validates its connection, runs the background check while holding
        // the lock, validates again and returns expectedResult.
        Integer actualResult = block.runInTransaction();
        
        assertEquals(expectedResult, actualResult);
    }
    
    /**
     * A single write block with no nesting, whose run returns the expected value directly.
     */
    public void testWriteTxn() throws Exception {
        IInternalTransactionService service = getService(IInternalTransactionService.class);
        Integer expectedResult = rnd.nextInt();
        
        AbstractTxnTestRunnable block = null;
        
        block = new WriteRunnable(service, false, block, expectedResult);
        Integer actualResult = block.runInTransaction();
        
        assertEquals(expectedResult, actualResult);
    }
    
    /**
     * A single read-only block that also asserts the connection is read-only.
     */
    public void testReadTxn() throws Exception {
        IInternalTransactionService service = getService(IInternalTransactionService.class);
        Integer expectedResult = rnd.nextInt();
        
        AbstractTxnTestRunnable block = null;
        
        block = new ReadOnlyRunnable(service, false, block, expectedResult, true);
        Integer actualResult = block.runInTransaction();
        
        assertEquals(expectedResult, actualResult);
    }
    
    /**
     * A single read-uncommitted block that asserts the connection is read-only and uses the
     * provider's read-uncommitted isolation level.
     */
    public void testReadUncommittedTxn() throws Exception {
        IInternalTransactionService service = getService(IInternalTransactionService.class);
        Integer expectedResult = rnd.nextInt();
        
        AbstractTxnTestRunnable block = null;
        
        block = new ReadUncommittedRunnable(service, false, block, expectedResult, true, true);
        Integer actualResult = block.runInTransaction();
        
        assertEquals(expectedResult, actualResult);
    }
     
    /**
     * A read-only request nested inside a write transaction must succeed. The inner block does not
     * assert read-only, so it checks only that the isolation is read committed.
     */
    public void testReadTxnInsideWriteTxn() throws Exception {
        IInternalTransactionService service = getService(IInternalTransactionService.class);
        Integer expectedResult = rnd.nextInt();
        
        AbstractTxnTestRunnable block = null;
        
        // Set explicitly to false since we expect to remain read-write.
        block = new ReadOnlyRunnable(service, false, block, expectedResult, false);
        
        // Set false since we allow nested calls to a write operation.
        block = new WriteRunnable(service, false, block, null);
        
        Integer actualResult = block.runInTransaction();
        
        assertEquals(expectedResult, actualResult);
    }
    
    /**
     * A write request nested directly inside a read-only transaction must throw
     * TransactionNestingException. The inner block catches it and returns expectedResult, which
     * the outer read-only block then passes back.
     */
    public void testWriteTxnInsideReadTxn() throws Exception {
        IInternalTransactionService service = getService(IInternalTransactionService.class);
        Integer expectedResult = rnd.nextInt();
        
        AbstractTxnTestRunnable block = null;
        
        // Nest a WriteRunnable inside a ReadOnlyRunnable.  
        // We expect a TransactionNestingException to be thrown.
        block = new WriteRunnable(service, true, block, expectedResult);
        
        // Set expectedReadOnly=true since we expect to be read-only beneath.
        block = new ReadOnlyRunnable(service, false, block, null, true);
        
        // The outer read-only block validates its connection again after the inner failure, so the
        // rejected nested write must not have changed the read-only settings.
        Integer actualResult = block.runInTransaction();
        
        assertEquals(expectedResult, actualResult);
    }
            
    /**
     * Even with a write transaction outermost, a write nested directly under a read-only request
     * still expects a nesting exception. The outer write itself must not throw.
     */
    public void testWriteTxnInsideReadTxnInsideWriteTxn() throws Exception {
        IInternalTransactionService service = getService(IInternalTransactionService.class);
        Integer expectedResult = rnd.nextInt();
        
        AbstractTxnTestRunnable block = null;
        
        // Nest a WriteRunnable inside a ReadOnlyRunnable.  
        // We expect a TransactionNestingException to be thrown.
        block = new WriteRunnable(service, true, block, expectedResult);
        
        // Set expectedReadOnly=false since we expect to be read-write beneath.
        block = new ReadOnlyRunnable(service, false, block, null, false);
        
        // Set expectNestingException=false, because the WriteRunnable inside the ReadOnlyRunnable is at a 
        // higher-level and onces it succeeds it set remaining write transactions as allowed.
        block = new WriteRunnable(service, false, block, null);
        
        Integer actualResult = block.runInTransaction();
        
        assertEquals(expectedResult, actualResult);
    } 
    
    
    /**
     * Four levels, each nested inside a stronger kind of transaction, all succeed. The innermost
     * read-uncommitted block expects read committed, because it runs inside the exclusive
     * transaction's read-committed connection.
     */
    public void testReadUncommittedTxnInsideReadTxnInsideWriteTxnInsideExclusiveTxn() throws Exception {
        IInternalTransactionService service = getService(IInternalTransactionService.class);
        Integer expectedResult = rnd.nextInt();
        
        AbstractTxnTestRunnable block = null;
        
        // Set explicitly to false since other transactions can proceed beneath read-uncommitted.
        block = new ReadUncommittedRunnable(service, false, block, expectedResult, false, false);
        
        // Set explicitly to false since we expect to remain read-write.
        block = new ReadOnlyRunnable(service, false, block, null, false);
        
        // Set explicitly to false since we allow nested calls to a write operation.
        block = new WriteRunnable(service, false, block, null);
        
        // Set explicitly to false since exclusive can proceed beneath
        block = new ExclusiveRunnable(service, false, block, null);
        
        Integer actualResult = block.runInTransaction();
        
        assertEquals(expectedResult, actualResult);
    }
    
    /**
     * An exclusive request nested inside a read-uncommitted transaction must throw
     * TransactionNestingException. The inner block turns that into expectedResult.
     */
    public void testExclusiveTxnInsideReadUncommittedTxn() throws Exception {
        IInternalTransactionService service = getService(IInternalTransactionService.class);
        Integer expectedResult = rnd.nextInt();
        
        AbstractTxnTestRunnable block = null;
        
        // A TransactionNestingException will be thrown since Exclusive transactions cannot be nested.
        block = new ExclusiveRunnable(service, true, block, expectedResult);
        block = new ReadUncommittedRunnable(service, false, block, null, true, true);
        Integer actualResult = block.runInTransaction();
        
        assertEquals(expectedResult, actualResult);
    }
    
    /**
     * Test queuing of post transaction actions. 
     * Ensure they are notified whether the transaction succeeded, read-only or not, or failed.
     * @throws TeamRepositoryException 
     */
    public void testQueuePostOutermostTransactionSyncExecutor() throws TeamRepositoryException { 
        
        // Each assert runs right after runInTransaction returns, so the executor queued inside the
        // body must already have been called when the call returns, including when it returned by
        // throwing.
        final IInternalTransactionService txnService = getService(IInternalTransactionService.class);

        // Shared with the executor, which clears it and adds exactly one entry, so the size is 1
        // after each transaction and the entry names how the transaction ended.
        final List<String> values = new LinkedList<String>();
        final IPostOutermostTransactionSyncExecutor passExecutor = new IPostOutermostTransactionSyncExecutor() {
            
            public void transactionSucceeded(boolean wasReadOnly) {
                values.clear();
                if (wasReadOnly) {
                    values.add("readOnly");
                } else {
                    values.add("write");
                }                
            }
            
            public void transactionFailed() {
                values.clear();
                values.add("failed");
            } 
        };
        
        
        // Queues the executor and returns the list size as it stands at that moment; the tests
        // ignore the returned value.
        IRepositoryRunnable passExecutorRunnable = new IRepositoryRunnable<Integer>() {
            public Integer run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txnService.queuePostOutermostTransactionSyncExecutor(passExecutor);
                return values.size();
            } 
        };
        
        // Queues the same executor and then throws, so the transaction fails after the executor
        // was registered.
        IRepositoryRunnable failExecutorRunnable = new IRepositoryRunnable<Integer>() {
            public Integer run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txnService.queuePostOutermostTransactionSyncExecutor(passExecutor);
                throw new TeamRepositoryException("Failed");
            } 
        };
        
        
        // No inner transaction
        txnService.runInTransaction(true, passExecutorRunnable);
        // A read-only transaction must report wasReadOnly as true.
        assertEquals(1, values.size());
        assertEquals("readOnly", values.get(0));
        
        // No inner transaction
        txnService.runInTransaction(false, passExecutorRunnable);
        // A read-write transaction must report wasReadOnly as false.
        assertEquals(1, values.size());
        assertEquals("write", values.get(0));
                        
        // Fail
        try {
            // The thrown exception is expected and swallowed. The assertions below still require
            // transactionFailed to have replaced the previous "write" entry.
            txnService.runInTransaction(true, failExecutorRunnable);
        } catch (TeamRepositoryException e) { 
        }
        assertEquals(1, values.size());
        assertEquals("failed", values.get(0));
        
    }

	/**
	 * Holds a write transaction open on a background thread, records a time while that transaction
	 * is still open, and asserts that the earliest write start time is strictly before it.
	 */
	public void testGetEarliestWriteTransactionStartTime() throws Exception{
		// It starts with zero permits, so the transaction body blocks in acquire until release is
		// called below.
		final Semaphore sem = new Semaphore(0);
		
		final ITransactionRunnable<?> txnRunMe = new ITransactionRunnable<Object>(){
			public Object run() throws TeamRepositoryException {
				try{
					sem.acquire();
				}catch (InterruptedException e) {
				}
				return null;
			}
		};
		
		Runnable runMe = new Runnable(){
			public void run() {
				try{
					((ITransactionService) getService(ITransactionService.class))
						.runInTransaction(false, txnRunMe);
				}catch (TeamRepositoryException e) {
				}
			}
		};
		// The thread opens a write transaction and then blocks inside it on the semaphore.
		Thread th = new Thread(runMe);
		th.start();
		
		// The first sleep gives the thread time to start its transaction. The second gives a 500
		// ms gap, so a start time taken before currentTime is clearly earlier.
		Thread.sleep(500);
		
		long currentTime = System.currentTimeMillis();
		
		Thread.sleep(500);
		
		long earliestTxnTime = getService(IInternalTransactionService.class).getEarliestWriteTransactionStartTime();
		
		assertTrue(earliestTxnTime < currentTime);
		
		// Releasing the permit lets the blocked body return so the background transaction can
		// finish. The join then waits for the thread to end.
		sem.release();
		
		th.join();
	}

    // Abstract Test Block
    private static abstract class AbstractTxnTestRunnable implements IRepositoryRunnable {
        final IInternalTransactionService service;
        final boolean expectNestingException;
        final AbstractTxnTestRunnable nestedBlock;
        final Integer valueToReturn;
        
        public AbstractTxnTestRunnable(IInternalTransactionService service, boolean expectNestingException, AbstractTxnTestRunnable nestedBlock, Integer valueToReturn) {
            this.service = service;
            this.expectNestingException = expectNestingException;
            this.nestedBlock = nestedBlock;
            this.valueToReturn = valueToReturn;
        }
        
        /**
         * When expectNestingException is set, execute must throw TransactionNestingException. fail
         * throws an AssertionFailedError, which the catch does not handle, so a missing exception
         * fails the test. A caught nesting exception is replaced by valueToReturn.
         */
        public Integer runInTransaction() throws TeamRepositoryException {
            Integer actualResult = null;
            if(expectNestingException) {
                try {
                    actualResult = execute();
                    fail("Expected a TransactionNestingException");
                } catch (TransactionNestingException e) {
                    actualResult = valueToReturn;
                }
            } else {
                actualResult = execute();
            }
            return actualResult;
        }
        
        /**
         * The service calls this inside the transaction opened by execute. Validating before and
         * after the nested call also catches a nested transaction that leaves this connection's
         * settings changed.
         */
        public final Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        	
            // Validate that the txMediator is set to expectations of my type.
            validate(txMediator);
            
            if(nestedBlock == null) {
                return valueToReturn;
            } else {
                // This starts the nested block's own transaction while this one is still open,
                // which is how every nesting case in the tests is produced.
                Integer nestedResult = nestedBlock.runInTransaction();
                
                // Validate that the txMediator is set to expectations of my type.
                validate(txMediator);
                
                return nestedResult;
            }
            
        }
        
        /**
         * Execute a transaction using type specific methods on IInternalTransactionService.
         */
        protected abstract Integer execute() throws TeamRepositoryException;
        
        /**
         * Validate that the transaction mediator preconditions are as expected for the receiving type.
         */
        protected abstract void validate(IRepositoryDataMediator txMediator) throws InternalRepositoryException;

    }
    
    // ExclusiveRunnable
    private static class ExclusiveRunnable extends AbstractTxnTestRunnable {
        public ExclusiveRunnable(IInternalTransactionService service,
                                 boolean expectNestingException,
                                 AbstractTxnTestRunnable nestedBlock, Integer valueToReturn) {
            super(service, expectNestingException, nestedBlock, valueToReturn);
        }

        @Override
        protected Integer execute() throws TeamRepositoryException {
            // Passes this runnable to the service, so run is called under the exclusive lock. The
            // cast holds because run only ever returns an Integer or null.
            Object result = service.runExclusive(this);
            return (Integer)result;
        }
        
        @Override
        protected void validate(IRepositoryDataMediator txMediator) throws InternalRepositoryException { 
            // An exclusive transaction must be read-write, use explicit commit and use read
            // committed, the same as a write transaction.
            InternalTransactionServiceTests.validateIsReadWrite(txMediator);
            InternalTransactionServiceTests.validateIsExplicitCommit(txMediator);
            InternalTransactionServiceTests.validateReadCommitted(txMediator);
        }
    }
    
    // WriteRunnable
    private static class WriteRunnable extends AbstractTxnTestRunnable {
        public WriteRunnable(IInternalTransactionService service,
                             boolean expectNestingException, 
                             AbstractTxnTestRunnable nestedBlock, Integer valueToReturn) {
            super(service, expectNestingException, nestedBlock, valueToReturn);
        }

        @Override
        protected Integer execute() throws TeamRepositoryException {
            // false asks the service for a read-write transaction.
            Object result = service.runInTransaction(false, this);
            return (Integer)result;
        }
        
        @Override
        protected void validate(IRepositoryDataMediator txMediator) throws InternalRepositoryException {
            InternalTransactionServiceTests.validateIsReadWrite(txMediator);
            InternalTransactionServiceTests.validateIsExplicitCommit(txMediator);
            InternalTransactionServiceTests.validateReadCommitted(txMediator);
        }
    }
    
    // ReadOnlyRunnable
    private static class ReadOnlyRunnable extends AbstractTxnTestRunnable {
        /**
         * Set to false when the block is nested in a write transaction, where the connection is
         * expected to remain read-write.
         */
        final boolean expectReadOnly;
        public ReadOnlyRunnable(IInternalTransactionService service,
                                boolean expectNestingException, 
                                AbstractTxnTestRunnable nestedBlock, Integer valueToReturn,
                                boolean expectReadOnly) {
            super(service, expectNestingException, nestedBlock, valueToReturn);
            this.expectReadOnly = expectReadOnly;
        }

        @Override
        protected Integer execute() throws TeamRepositoryException {
            // true asks the service for a read-only transaction.
            Object result = service.runInTransaction(true, this);
            return (Integer)result;
        }
        
        @Override
        protected void validate(IRepositoryDataMediator txMediator) throws InternalRepositoryException {
            if(expectReadOnly) {
                InternalTransactionServiceTests.validateIsReadOnly(txMediator);
            }  
            // Isolation is checked whether or not read-only is expected.
            InternalTransactionServiceTests.validateReadCommitted(txMediator);
        }
    }

    // ReadUncommittedRunnable
    private static class ReadUncommittedRunnable extends AbstractTxnTestRunnable {
        final boolean expectReadOnly;
        /**
         * When false, the block expects read committed, as happens when it is nested inside a
         * stronger transaction.
         */
        final boolean expectReadUncommitted;
        public ReadUncommittedRunnable(IInternalTransactionService service,
                                       boolean expectNestingException, 
                                       AbstractTxnTestRunnable nestedBlock,
                                       Integer valueToReturn,
                                       boolean expectReadOnly,
                                       boolean expectReadUncommitted) {
            super(service, expectNestingException, nestedBlock, valueToReturn);
            this.expectReadOnly = expectReadOnly;
            this.expectReadUncommitted = expectReadUncommitted;
        }

        @Override
        protected Integer execute() throws TeamRepositoryException {
            // Asks the service for a read-uncommitted transaction, passing this runnable as the
            // body.
            Object result = service.runReadUncommittedTransaction(this);
            return (Integer)result;
        }
        
        @Override
        protected void validate(IRepositoryDataMediator txMediator) throws InternalRepositoryException { 
            if(expectReadOnly) {
                InternalTransactionServiceTests.validateIsReadOnly(txMediator);
            }
            if(expectReadUncommitted) {
               InternalTransactionServiceTests.validateIsReadUncommitted(txMediator);
            } else {
               InternalTransactionServiceTests.validateReadCommitted(txMediator);
            }
        }
    }

    // BackgroundTimeOutsRunnable
    private static class BackgroundTimeoutsRunnable extends AbstractTxnTestRunnable {
        
        /**
         * Each block here runs on its own thread while the enclosing exclusive transaction is
         * held, and each one must time out.
         */
        private final AbstractTxnTestRunnable[] nestedBlocks;
        
        public BackgroundTimeoutsRunnable(Integer valueToReturn, AbstractTxnTestRunnable ... nestedBlocks) {
            // It takes no service and no nested block because the overridden runInTransaction
            // never opens a transaction of its own.
            super(null, false, null, valueToReturn);
            assertNotNull(nestedBlocks);
            this.nestedBlocks = nestedBlocks;
        }


        @Override
        public Integer runInTransaction() throws TeamRepositoryException {

            // Start all the background threads
            List<Thread> threads = new ArrayList<Thread>();
            List<FutureTask<Integer>> futures = new ArrayList<FutureTask<Integer>>();
            
            for(AbstractTxnTestRunnable nestedRunnable: nestedBlocks) {
                final AbstractTxnTestRunnable finalBlock = nestedRunnable;
                // Each block must end in a TeamRepositoryException whose direct cause is a
                // TimeoutException, and only then does it yield valueToReturn. Unlike
                // isTimeoutException, only the first cause is examined, and any other exception is
                // rethrown.
                Callable<Integer> bgBlock = new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        Integer result = null;
                        try {
                            result = finalBlock.runInTransaction();
                            // fail throws an AssertionFailedError that escapes call; future.get
                            // below then reports it as an ExecutionException.
                            fail("Expected the nestedBlock to fail.");
                        } catch(TeamRepositoryException ex) {
                            Throwable cause = ex.getCause();
                            if(cause instanceof TimeoutException) {
                                result = valueToReturn;
                            } else {
                                throw ex;
                            }
                        }
                        return result;
                    }
                };
                
                // Wrapping each Callable in a FutureTask run on a plain Thread lets its result or
                // failure be collected with get.
                FutureTask<Integer> future = new FutureTask<Integer>(bgBlock);
                futures.add(future);
                Thread thread = new Thread(future);
                thread.start();
                threads.add(thread);
            }
            
            // Wait for them all to complete so we can validate before exclusive completes.
            for(FutureTask<Integer> future: futures) {
                Integer result = null;
                try {
                    // Blocks while the exclusive transaction is still open, so every background
                    // attempt has to time out against that lock before this block returns.
                    result = future.get();
                } catch (InterruptedException ex) {
                    throw new TeamRepositoryException(ex);
                } catch (ExecutionException ex) {
                    // Failures on a background thread, including assertion failures, arrive here
                    // wrapped and are rethrown, which fails the enclosing test.
                    throw new TeamRepositoryException(ex);
                }               
                // A null or other result would mean a background block returned without timing
                // out.
                assertEquals(valueToReturn, result);
            }
            
            // Final step: wait for them all to complete so None is left hanging before we return
            for(Thread thread: threads) {
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                    throw new TeamRepositoryException(ex);
                }
            }
            
            // This is the test's expected value, which the enclosing exclusive block returns as
            // its result.
            return valueToReturn;
        }
      
        @Override
        protected Integer execute() throws TeamRepositoryException {
            fail("Shouldn't get here.");
            return null;
        }
        
        @Override
        protected void validate(IRepositoryDataMediator txMediator) {
            fail("Shouldn't get here.");
        }
         
    }
    
    /**
     * Non-RDB mediators are skipped without any check. The expected level comes from the database
     * provider, so it can differ between databases. Comparing names instead of ints makes a
     * failure message readable.
     */
    protected static void validateIsReadUncommitted(IRepositoryDataMediator txMediator) throws InternalRepositoryException {
        
        // Only can validate isolation on RDB mediators
        
        if(txMediator instanceof IRdbRepositoryDataMediator) {
            IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
	        Connection conn = rdbMediator.getTxConnection();
            try {
                int expected = getDbProvider().readUncommitted();
                int actual = conn.getTransactionIsolation();
                assertEquals(isolationName(expected), isolationName(actual));
            } catch (SQLException ex) {
                // This fails with the SQLException shown in the assertion message, rather than
                // letting a checked exception escape.
                assertEquals(null, ex);
            }   
        }
        
    }    
    
    /**
     * The expected level is the standard JDBC read-committed constant, not a value taken from the
     * provider.
     */
    protected static void validateReadCommitted(IRepositoryDataMediator txMediator) throws InternalRepositoryException {
        
        // Only can validate isolation on RDB mediators
        
        if(txMediator instanceof IRdbRepositoryDataMediator) {
            IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
            Connection conn = rdbMediator.getTxConnection();
            try {
                int expected = Connection.TRANSACTION_READ_COMMITTED;
                int actual = conn.getTransactionIsolation();
                assertEquals(isolationName(expected), isolationName(actual));
            } catch (SQLException ex) {
                assertEquals(null, ex);
            }
        }
        
    } 
    
    protected static void validateIsReadOnly(IRepositoryDataMediator txMediator) throws InternalRepositoryException {
        
        // Only can validate on RDB mediators
        
        if(txMediator instanceof IRdbRepositoryDataMediator) {
            IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
            Connection conn = rdbMediator.getTxConnection();
            try {
            	final String product = conn.getMetaData().getDatabaseProductName();
				if (!product.toLowerCase(Locale.ENGLISH).contains("sql server"))
					assertTrue(conn.isReadOnly());
            } catch (SQLException ex) {
                assertEquals(null, ex);
            }
        }
        
    } 
    
    /**
     * Asserts the transaction connection is not read-only, checking RDB mediators only.
     */
    protected static void validateIsReadWrite(IRepositoryDataMediator txMediator) throws InternalRepositoryException {
        
        // Only can validate on RDB mediators
        
        if(txMediator instanceof IRdbRepositoryDataMediator) {
            IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
            Connection conn = rdbMediator.getTxConnection();
            try {
                assertTrue(!conn.isReadOnly());
            } catch (SQLException ex) {
                assertEquals(null, ex);
            }
        }
        
    } 

    /**
     * Asserts that autocommit is on, using the same RDB-only pattern as the other checks.
     */
    protected static void validateIsAutoCommit(IRepositoryDataMediator txMediator) throws InternalRepositoryException {
        
        // Only can validate on RDB mediators
        
        if(txMediator instanceof IRdbRepositoryDataMediator) {
            IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
            Connection conn = rdbMediator.getTxConnection();
            try {
                assertTrue(conn.getAutoCommit());
            } catch (SQLException ex) {
                assertEquals(null, ex);
            }
        }
        
    } 
    
    /**
     * Asserts that autocommit is off, so the transaction must be committed explicitly.
     */
    protected static void validateIsExplicitCommit(IRepositoryDataMediator txMediator) throws InternalRepositoryException {
        
        // Only can validate on RDB mediators
        
        if(txMediator instanceof IRdbRepositoryDataMediator) {
            IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
            Connection conn = rdbMediator.getTxConnection();
            try {
                assertTrue(!conn.getAutoCommit());
            } catch (SQLException ex) {
                assertEquals(null, ex);
            }
        }
    }
    
    /**
     * Supplies the expected read-uncommitted level for whichever database is current.
     */
    private static IDbProvider getDbProvider() {
        return RepositoryDatabase.getCurrentDatabase().getDbProvider();
    }

    /**
     * Turns JDBC isolation constants into names used in assertion messages. Any other value, such
     * as 3, gives "unknown (3)".
     */
    private static String isolationName(int level) {
        switch(level) {
            case Connection.TRANSACTION_NONE: return "none";
            case Connection.TRANSACTION_READ_COMMITTED: return "read committed";
            case Connection.TRANSACTION_READ_UNCOMMITTED: return "read uncommitted";
            case Connection.TRANSACTION_REPEATABLE_READ: return "repeatable read";
            case Connection.TRANSACTION_SERIALIZABLE: return "serializable";
            default: return "unknown (" + level + ")";
        }
    }
    /**
     * Opens a write transaction, calls getNewContrib in it and then runs a separate write
     * transaction through runInNewTransaction that calls getNewContrib again. The test passes if
     * neither call throws.
     */
    public void testNewTransactionAfterMediatorUser() throws TeamRepositoryException{
    	
    	getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable() {

			public Object run() throws TeamRepositoryException {
				getNewContrib();
				((IInternalTransactionService)getService(IInternalTransactionService.class)).runInNewTransaction(false, new ITransactionRunnable(){

					public Object run() throws TeamRepositoryException {
						getNewContrib();
						return null;
					}
					
				});
				return null;
			}

		});
    }
}
