/*
 * Tests the diagnostic execution service under concurrency: a second execution of a diagnostic
 * with the same id must not finish while the first is held, a running diagnostic can be cancelled
 * by id or through cancelAll, and joinWithDiagnosticInProgress must block until the diagnostic
 * ends. SemaphoreControlledDiagnostic instances are given semaphores that the test releases, so
 * the test decides when each one proceeds. ParallelExecution runs each service call on a daemon
 * thread, gives it a 500 ms head start, and stores failures in a one-slot error array the test
 * reads after joining. Ordering depends on these sleeps, so results are timing-sensitive.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.internal.diagnostic.IDiagnosticExecutionService;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.concurrent.Semaphore;

public class IDiagnosticExecutionServiceTest extends AbstractRemoteServiceTestCase {
    /**
     * Upper bound in milliseconds on each join; a thread still alive after it is caught by the
     * isAlive assertions.
     */
    public final static long WAIT_TIME = 10000l;

    /**
     * Each instance owns one thread: a static factory builds it, then the test calls start, join
     * and the checks in that order.
     */
    private static class ParallelExecution {
        private Thread th;
        /**
         * Written by the worker thread and read by the test thread; once the worker has ended,
         * join makes the write visible.
         */
        private final String[] errorString = new String[1];
        public ParallelExecution() {
        }

        /**
         * A TeamRepositoryException from execute becomes the error string; any other throwable
         * ends the thread without recording anything.
         */
        public static ParallelExecution executeDiagnostic(final IDiagnostic diag, String threadName,
                final IDiagnosticExecutionService des, IBaseServerDescriptionService bsds) {
            final ParallelExecution pe = new ParallelExecution();
            Runnable runMe = new Runnable() {
                public void run() {
                    try {
                        des.execute(diag);
                    } catch (TeamRepositoryException e) {
                        pe.errorString[0] = "Exception thrown executing diagnostic:  " + e.getMessage();
                    }
                }
            };
            // The thread is built through ThreadHelper with the server description service, and is
            // a daemon so a thread left blocked does not keep the JVM running.
            pe.th = ThreadHelper.createThread(runMe, threadName, bsds);
            pe.th.setDaemon(true);
            return pe;
        }

        /**
         * A null id selects cancelAll; otherwise cancel(id) runs and a false result becomes
         * "Nothing was cancelled". fail() here throws on the worker thread and ends it; the tests
         * check only errorString.
         */
        public static ParallelExecution cancelDiagnostic(final String id, String threadName,
                final IDiagnosticExecutionService des, IBaseServerDescriptionService bsds) {
            final ParallelExecution pe = new ParallelExecution();
            Runnable runMe = new Runnable() {
                public void run() {
                    if (id == null) {
                        try {
                            des.cancelAll();
                        } catch (TeamRepositoryException e) {
                            fail(e.getMessage());
                        }
                    } else {
                        try {
                            boolean cancelled = des.cancel(id);
                            if (!cancelled) {
                                pe.errorString[0] = "Nothing was cancelled";
                            }
                        } catch (TeamRepositoryException e) {
                            fail(e.getMessage());
                        }
                    }
                }
            };
            pe.th = ThreadHelper.createThread(runMe, threadName, bsds);
            pe.th.setDaemon(true);
            return pe;
        }

        /**
         * The worker thread stays inside joinWithDiagnosticInProgress until the diagnostic with
         * this id finishes; the test observes that through isAlive.
         */
        public static ParallelExecution joinWithDiagnostic(final String id, String threadName,
                final IDiagnosticExecutionService des, IBaseServerDescriptionService bsds) {
            final ParallelExecution pe = new ParallelExecution();
            Runnable runMe = new Runnable() {
                public void run() {
                    try {
                        des.joinWithDiagnosticInProgress(id);
                    } catch (TeamRepositoryException e) {
                        fail(e.getMessage());
                    }
                }
            };
            pe.th = ThreadHelper.createThread(runMe, threadName, bsds);
            pe.th.setDaemon(true);
            return pe;
        }

        /**
         * The 500 ms sleep gives the new thread time to reach its service call before the caller
         * continues; an interrupt cuts the wait short without notice.
         */
        public void start() {
            th.start();
            try {
                // give the thread a chance to run before returning
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        public void join() throws InterruptedException {
            // Returns after WAIT_TIME even if the thread is still running, so callers follow it
            // with isAlive checks.
            th.join(WAIT_TIME);
        }

        public boolean isAlive() {
            return th.isAlive();
        }

        public String getErrorString() {
            return errorString[0];
        }
    }

    public IDiagnosticExecutionServiceTest(String aName) {
        super(aName);
    }
    
    public void testConcurrentExecutionsDisallowed() throws Exception {
        // The first diagnostic gets one semaphore that the test releases later; the second gets an
        // empty array. Both share one id.
        final Semaphore[] sems = new Semaphore[1];
        sems[0] = new Semaphore(0);
        String id = "com.ibm.team.repository.service.tests.internal.diagnostic.IDiagnosticExecutionServiceTest.testConcurrentExecutionsDisallowed";
        SemaphoreControlledDiagnostic firstDiag = new SemaphoreControlledDiagnostic(sems, id);
        SemaphoreControlledDiagnostic secondDiag = new SemaphoreControlledDiagnostic(new Semaphore[0], id);
        ParallelExecution first = ParallelExecution.executeDiagnostic(firstDiag, "IDiagnosticExecutionServiceTest testCancel() execute diagnostic", getDiagnosticExecutionService(), getBaseServerDescriptionService());
        first.start();
        ParallelExecution second = ParallelExecution.executeDiagnostic(secondDiag, "IDiagnosticExecutionServiceTest testCancel() execute diagnostic", getDiagnosticExecutionService(), getBaseServerDescriptionService());
        second.start();
        // Checked 500 ms after the second thread started, while the first diagnostic is still
        // held.
        assertTrue("Second diagnostic ran before it should have", second.isAlive());
        
        // Releasing the only permit lets the first diagnostic proceed, after which the second is
        // expected to complete.
        sems[0].release();
        first.join();
        second.join();

        if (first.getErrorString() != null) {
            fail(first.getErrorString());
        }
        if (second.getErrorString() != null) {
            fail(second.getErrorString());
        }

        assertFalse("first thread never finished", first.isAlive());
        // One more second of grace before checking that the second thread has finished.
        Thread.sleep(1000);
        assertFalse("second thread never finished", second.isAlive());
        // Errors the diagnostic recorded itself; a recorded throwable is kept as the cause,
        // otherwise a plain assertion failure is raised.
        if (firstDiag.getErrorMessage() != null) {
            if (firstDiag.getErrorThrowable() != null) {
                throw new TeamRepositoryException(firstDiag.getErrorMessage(), firstDiag.getErrorThrowable());
            }
            fail(firstDiag.getErrorMessage());
        }
        if (secondDiag.getErrorMessage() != null) {
            if (secondDiag.getErrorThrowable() != null) {
                throw new TeamRepositoryException(secondDiag.getErrorMessage(), secondDiag.getErrorThrowable());
            }
            fail(secondDiag.getErrorMessage());
        }
    }

	/**
     * Cancels a diagnostic while it is running.
     * @throws Exception
     */
    public void testCancel() throws Exception {
		// Only sems[0] is released in this test; sems[1] keeps zero permits.
		final Semaphore[] sems = new Semaphore[2];
        sems[0] = new Semaphore(0);
        sems[1] = new Semaphore(0);
		SemaphoreControlledDiagnostic diag = new SemaphoreControlledDiagnostic(sems, "com.ibm.team.repository.service.tests.internal.diagnostic.IDiagnosticExecutionServiceTest.testCancel");
		ParallelExecution executeDiag = ParallelExecution.executeDiagnostic(diag, "IDiagnosticExecutionServiceTest testCancel() execute diagnostic", getDiagnosticExecutionService(), getBaseServerDescriptionService());        
        executeDiag.start();
        // Started after the diagnostic's 500 ms head start, so the cancel targets an execution
        // already in progress; if nothing was cancelled, the error string fails the test.
        ParallelExecution cancellation = ParallelExecution.cancelDiagnostic(diag.getId(), "IDiagnosticExecutionServiceTest testCancel() cancel diagnostic", getDiagnosticExecutionService(), getBaseServerDescriptionService());
        cancellation.start();
        // The release comes after the cancellation has been issued.
        sems[0].release();
        executeDiag.join();
        cancellation.join();
        if (executeDiag.getErrorString() != null) {
            fail(executeDiag.getErrorString());
        }
        if (cancellation.getErrorString() != null) {
            fail(cancellation.getErrorString());
        }
        
        assertFalse("diagnostic thread never finished", executeDiag.isAlive());
        assertFalse("cancellation thread never finished", cancellation.isAlive());
        if (diag.getErrorMessage() != null) {
            if (diag.getErrorThrowable() != null) {
                throw new TeamRepositoryException(diag.getErrorMessage(), diag.getErrorThrowable());
            }
            fail(diag.getErrorMessage());
        }
	}
    
    public void _testCancelAsync() throws Exception {
        final Semaphore[] sems = new Semaphore[2];
        sems[0] = new Semaphore(0);
        sems[1] = new Semaphore(0);
        SemaphoreControlledDiagnostic diag = new SemaphoreControlledDiagnostic(sems, "com.ibm.team.repository.service.tests.internal.diagnostic.IDiagnosticExecutionServiceTest.testCancelAsync");
        
        // executeAsynchronously runs the diagnostic on the service's side, so only the
        // cancellation thread is joined and the diagnostic's outcome is read from its recorded
        // error.
        getDiagnosticExecutionService().executeAsynchronously(diag);
        ParallelExecution cancellation = ParallelExecution.cancelDiagnostic(diag.getId(), "IDiagnosticExecutionServiceTest testCancelAsync() cancel diagnostic", getDiagnosticExecutionService(), getBaseServerDescriptionService());
        cancellation.start();
        sems[0].release();
        cancellation.join();
        if (cancellation.getErrorString() != null) {
            fail(cancellation.getErrorString());
        }
        
        assertFalse("cancellation thread never finished", cancellation.isAlive());
        if (diag.getErrorMessage() != null) {
            if (diag.getErrorThrowable() != null) {
                throw new TeamRepositoryException(diag.getErrorMessage(), diag.getErrorThrowable());
            }
            fail(diag.getErrorMessage());
        }
    }
    
    /**
     * Cancels two thread-run diagnostics and one asynchronous one with a single cancelAll. On SQL
     * Server it returns at once and passes without checking anything.
     */
    public void testCancelAll() throws Exception {
        // not run on SQL Server
        if (isSqlServer()) {
            return;
        }
        
        final Semaphore[] sems0 = new Semaphore[2];
        sems0[0] = new Semaphore(0);
        sems0[1] = new Semaphore(0);
        SemaphoreControlledDiagnostic diag0 = new SemaphoreControlledDiagnostic(sems0, "com.ibm.team.repository.service.tests.internal.diagnostic.IDiagnosticExecutionServiceTest.testCancelAll 0");
        final Semaphore[] sems1 = new Semaphore[2];
        sems1[0] = new Semaphore(0);
        sems1[1] = new Semaphore(0);
        SemaphoreControlledDiagnostic diag1 = new SemaphoreControlledDiagnostic(sems1, "com.ibm.team.repository.service.tests.internal.diagnostic.IDiagnosticExecutionServiceTest.testCancelAll 1");
        
        final Semaphore[] semsAsync = new Semaphore[2];
        semsAsync[0] = new Semaphore(0);
        semsAsync[1] = new Semaphore(0);
        SemaphoreControlledDiagnostic diagAsync = new SemaphoreControlledDiagnostic(semsAsync, "com.ibm.team.repository.service.tests.internal.diagnostic.IDiagnosticExecutionServiceTest.testCancelAll 2");
        
		ParallelExecution executeDiag0 = ParallelExecution.executeDiagnostic(diag0, "IDiagnosticExecutionServiceTest testCancelAll() execute diagnostic 0", getDiagnosticExecutionService(), getBaseServerDescriptionService());        
        executeDiag0.start();
        ParallelExecution executeDiag1 = ParallelExecution.executeDiagnostic(diag1, "IDiagnosticExecutionServiceTest testCancelAll() execute diagnostic 1", getDiagnosticExecutionService(), getBaseServerDescriptionService());        
        executeDiag1.start();
        getDiagnosticExecutionService().executeAsynchronously(diagAsync);
        // A null id makes the cancellation thread call cancelAll.
        ParallelExecution cancellation = ParallelExecution.cancelDiagnostic(null, "IDiagnosticExecutionServiceTest testCancelAsync() cancel diagnostic", getDiagnosticExecutionService(), getBaseServerDescriptionService());
        cancellation.start();
        // Releases come 500 ms apart in the order diag0, diag1, async.
        sems0[0].release();
        Thread.sleep(500);
        sems1[0].release();
        Thread.sleep(500);
        semsAsync[0].release();
        // The asynchronous diagnostic has no thread here; it is checked only through its recorded
        // error below.
        executeDiag0.join();
        executeDiag1.join();
        cancellation.join();
        if (executeDiag0.getErrorString() != null) {
            fail(executeDiag0.getErrorString());
        }
        if (executeDiag1.getErrorString() != null) {
            fail(executeDiag1.getErrorString());
        }
        if (cancellation.getErrorString() != null) {
            fail(cancellation.getErrorString());
        }
        
        assertFalse("diagnostic thread 0 never finished", executeDiag0.isAlive());
        assertFalse("diagnostic thread 1 never finished", executeDiag1.isAlive());
        assertFalse("cancellation thread never finished", cancellation.isAlive());
        if (diag0.getErrorMessage() != null) {
            if (diag0.getErrorThrowable() != null) {
                throw new TeamRepositoryException(diag0.getErrorMessage(), diag0.getErrorThrowable());
            }
            fail(diag0.getErrorMessage());
        }
        if (diag1.getErrorMessage() != null) {
            if (diag1.getErrorThrowable() != null) {
                throw new TeamRepositoryException(diag1.getErrorMessage(), diag1.getErrorThrowable());
            }
            fail(diag1.getErrorMessage());
        }
        if (diagAsync.getErrorMessage() != null) {
            if (diagAsync.getErrorThrowable() != null) {
                throw new TeamRepositoryException(diagAsync.getErrorMessage(), diagAsync.getErrorThrowable());
            }
            fail(diagAsync.getErrorMessage());
        }
    }

    /**
     * Matches the connection pool provider's name against "sqlserver", ignoring case.
     */
    private boolean isSqlServer() {
        return "sqlserver".equalsIgnoreCase(getService(IConnectionPoolService.class).getProvider().getName());
    }

    /**
     * Test to make sure that joinWithDiagnosticInProgress() actually joins
     * @throws Exception
     */
    public void testJoinWithDiagnosticInProgress() throws Exception {
		final Semaphore[] sems = new Semaphore[1];
        sems[0] = new Semaphore(0);
		SemaphoreControlledDiagnostic diag = new SemaphoreControlledDiagnostic(sems, "com.ibm.team.repository.service.tests.internal.diagnostic.IDiagnosticExecutionServiceTest.testJoinWithDiagnosticInProgress");
		ParallelExecution executeDiag = ParallelExecution.executeDiagnostic(diag, "IDiagnosticExecutionServiceTest testJoinWithDiagnosticInProgress() execute diagnostic", getDiagnosticExecutionService(), getBaseServerDescriptionService());        
        executeDiag.start();
        // Started while the diagnostic is still held, so the join call should block.
        ParallelExecution join = ParallelExecution.joinWithDiagnostic(diag.getId(), "IDiagnosticExecutionServiceTest testJoinWithDiagnosticInProgress() join with diagnostic", getDiagnosticExecutionService(), getBaseServerDescriptionService());
        join.start();
        
        // After 500 ms the join thread must still be alive, since the diagnostic has not been
        // released.
        Thread.sleep(500);
        assertTrue("join returned prematurely", join.isAlive());
        sems[0].release();
        // Gives the join thread time to return once the diagnostic completes.
        Thread.sleep(500);
        executeDiag.join();
        assertFalse("diagnostic thread never finished", executeDiag.isAlive());
        assertFalse("join should have returned", join.isAlive());
        // Final bounded join of the join thread; the assertions above have already decided the
        // result.
        join.join();     
	}

    private IBaseServerDescriptionService getBaseServerDescriptionService() {
        return getService(IBaseServerDescriptionService.class);
    }

    private IDiagnosticExecutionService getDiagnosticExecutionService() {
        return getService(IDiagnosticExecutionService.class);
    }

}
