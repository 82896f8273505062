/*
 * Runs work on a new thread while copying the caller's TeamServiceContext into that thread, so
 * service code sees the same repository, user, contributor and method. The callInBackground path
 * blocks until the result arrives and rethrows the worker's failure on the calling thread.
 * runInBackgroundContext instead starts the thread and returns it at once. Callers must be
 * executing inside a service method, which the asserts check.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import junit.framework.Assert;

@SuppressWarnings("nls")
public class CallableUtils extends Assert {

    /**
     * The foreground context is read on the calling thread and captured, and the wrapper fills the
     * worker's own context from it.
     */
    public static <T> T callInBackgroundContext(final Callable<T> block) throws TeamRepositoryException {
        final TeamServiceContext foregroundTSC = TeamServiceContext.getCurrent();
        assertTrue(foregroundTSC.executingInMethod());
        Callable<T> wrapper = new Callable<T>() {
            @Override
            public T call() throws Exception {
                final TeamServiceContext tsc = TeamServiceContext.getCurrent();
                // The worker must start with no method in progress; clear() resets its context
                // before the fields are copied.
                assertFalse(tsc.executingInMethod());
                tsc.clear();
                tsc.setRepositoryURL(foregroundTSC.getRepositoryURL());
                tsc.setUserid(foregroundTSC.getUserid());
                tsc.setContributorUUID(foregroundTSC.getContributorUUID());
                tsc.setContributorRecordUUID(foregroundTSC.getContributorRecordUUID());
                tsc.setContributorIdentities(foregroundTSC.getContributorIdentities());
                tsc.setTeamService(foregroundTSC.getTeamService());
                tsc.setMethod(foregroundTSC.getMethod());
                return block.call();
            }
        };
        return callInBackground(wrapper);
    }

    /**
     * Runs block in a transaction, read-only when readOnly is true, on the background thread. It
     * goes through the context-copying overload so the transaction sees the caller's identity.
     */
    public static <T> T callInBackgroundContext(final IInternalTransactionService txnSvc, final boolean readOnly, final IRepositoryRunnable<T> block) throws TeamRepositoryException {
        Callable<T> wrapper = new Callable<T>() {
            @SuppressWarnings("synthetic-access")
            @Override
            public T call() throws Exception {
                return txnSvc.runInTransaction(readOnly, block);
            }
        };
        return callInBackgroundContext(wrapper);
    }

    /**
     * Blocks on future.get(). TeamRepositoryException, Error and RuntimeException from the worker
     * are rethrown unchanged, and any other checked exception becomes a JUnit failure.
     */
    public static <T> T callInBackground(final Callable<T> block) throws TeamRepositoryException {
        FutureTask<T> future = new FutureTask<T>(block);
        new Thread(future).start();
        T result;
        try {
            result = future.get();
        } catch (InterruptedException e) {
            fail("Should not have been interrupted");
            throw new IllegalStateException();  // can't happen - fail always throws
        } catch (ExecutionException ex) {
            try {
                // Unwraps the worker's exception so callers see its original type instead of
                // ExecutionException.
                throw ex.getCause();
            } catch (TeamRepositoryException ex2) {
                throw ex2;
            } catch (Error ex2) {
                throw ex2;
            } catch (RuntimeException ex2) {
                throw ex2;
            } catch (Throwable ex2) {
                ex2.printStackTrace();
                fail("Didn't expect this exception: " + ex2);
                throw new IllegalStateException();  // can't happen - previous statement always throws
            }
        }
        return result;
    }

    /**
     * Nothing waits here: failures in block are printed to System.err and swallowed. Callers must
     * join the returned thread and check results themselves.
     */
    public static Thread runInBackgroundContext(final Runnable block, String threadName) {
        final TeamServiceContext foregroundTSC = TeamServiceContext.getCurrent();
        assertTrue(foregroundTSC.executingInMethod());
        Thread t = new Thread(block, threadName) {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                final TeamServiceContext tsc = TeamServiceContext.getCurrent();
                assertFalse(tsc.executingInMethod());
                tsc.clear();
                try {
                    tsc.setRepositoryURL(foregroundTSC.getRepositoryURL());
                    tsc.setUserid(foregroundTSC.getUserid());
                    tsc.setContributorUUID(foregroundTSC.getContributorUUID());
                    tsc.setContributorRecordUUID(foregroundTSC.getContributorRecordUUID());
                    tsc.setContributorIdentities(foregroundTSC.getContributorIdentities());
                    tsc.setTeamService(foregroundTSC.getTeamService());
                    tsc.setMethod(foregroundTSC.getMethod());
                    super.run();
                } catch (Throwable th) {
                    th.printStackTrace(System.err);
                } finally {
                    // Leaves the worker's context empty whether block finished or failed.
                    tsc.clear();
                }
            }
        };
        t.start();
        return t;
    }

}
