/*
 * Runs diagnostics either on the calling thread or on a new thread, keeping at most one registered
 * run per diagnostic id in activeDiagnostics, which is read and changed only while synchronized on
 * it. A synchronous caller that finds its id already running waits for that run and then returns
 * the stored result instead of starting another run. Cancellation removes entries, marks their
 * monitors canceled and waits for them to finish. deactivate cancels whatever is still running and
 * joins each thread for up to five seconds.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.util.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DiagnosticExecutionService extends AbstractService
                                        implements IDiagnosticExecutionService 
{
    private static final String NLS_ERROR_DURING_TEST_EXECUTION = "DiagnosticExecutionService.ErrorDuringExectuion";

    /**
     * Pairs a run's monitor with its thread; the thread is null for runs made by execute, which
     * use the caller's own thread.
     */
    private class ThreadAndMonitor
    {
        public Thread           thread;
        public WaitableMonitor  monitor;

        public ThreadAndMonitor(Thread thread,WaitableMonitor monitor)
        {
            this.thread=thread;
            this.monitor=monitor;
        }
    }

    /**
     * Keyed by diagnostic id. An entry lives from the start of a run until the run's finally or a
     * cancel removes it. The initial capacity is estimateHashedCollectionSize(10), which is 14.
     */
    private Map<String,ThreadAndMonitor> activeDiagnostics =
        new HashMap<String,ThreadAndMonitor>(
                estimateHashedCollectionSize(10));

    @Override
    protected void deactivate()
    {
        // If diagnostics are in progress at shutdown time,
        // have them cancelled:
        //
        cancelAll(5000);
        super.deactivate();
    }
    
    /**
     * Returns null for a disabled diagnostic. The check and the put happen in one synchronized
     * step, so of two concurrent callers only one registers and runs. The other waits on the first
     * run's monitor and then returns the result stored in IDiagnosticResultService, not the first
     * run's return value.
     */
    public IDiagnosticTestResult execute(final IDiagnostic diagnostic) throws TeamRepositoryException 
    {        
        if (!diagnostic.isEnabled())
            return null;
        
        final String id=diagnostic.getId();
        WaitableMonitor monitor=new WaitableMonitor();
        ThreadAndMonitor tm=new ThreadAndMonitor(null,monitor);
        ThreadAndMonitor oldTm;
        synchronized(activeDiagnostics)
        {
            oldTm=activeDiagnostics.get(id);
            if (oldTm==null)
                activeDiagnostics.put(id,tm);
        }
        
        // This diagnostic is already running: wait for it to complete,
        // then return the result.
        //
        if (oldTm != null)
        {
            try
            {
                oldTm.monitor.blockUntilDone();
            }
            catch(InterruptedException e)
            {
                throw new TeamRepositoryException(e);
            }
            return getResult(id);
        }

        // Cause this diagnostic to run now:
        //
        try
        {
            // done() and the removal in finally happen even if execute throws, so waiters are
            // released and the id can run again.
            return diagnostic.execute(monitor);
        }
        finally
        {
            monitor.done();
            synchronized(activeDiagnostics)
            {
                activeDiagnostics.remove(id);
            }
        }
    }

    public void executeAsynchronously(final IDiagnostic diagnostic)
    {
        if (!diagnostic.isEnabled())
            return;
        
        final String id=diagnostic.getId();
        final WaitableMonitor monitor=new WaitableMonitor();
        // Duplicated here on the calling thread, before the new thread exists, so the diagnostic
        // runs under the caller's service context.
        final TeamServiceContext context=
            TeamServiceContext.duplicateContext();
        
        final Runnable diagnosticRunnable=new Runnable()
        {
            public void run()
            {                
                try
                {
                    // A cancel that arrives before the thread starts its work skips the run
                    // entirely, and the finally still marks the monitor done.
                    if (monitor.isCanceled())
                        return;

                    // Clears the servlet request and response from the copy, so the diagnostic on
                    // the new thread does not use those of the request that started it.
                    context.setHttpServletRequest(null);
                    context.setHttpServletResponse(null);
                        
                    TeamServiceContext saved=
                        TeamServiceContext.setCurrent(context);

                    try
                    {
                        diagnostic.execute(monitor);
                    }
                    finally
                    {
                        TeamServiceContext.setCurrent(saved);
                    }
                }
                catch(TeamRepositoryException e)
                {
                    // Failures are only logged, because no caller is waiting on this thread to
                    // receive an exception.
                    logDiagnosticFailure(id,e);
                }
                finally
                {
                    monitor.done();
                    synchronized(activeDiagnostics)
                    {
                        activeDiagnostics.remove(id);
                    }
                }
            }
        };
        
        // Verify that the diagnostic isn't already running
        // and run it:
        //
        final String THREAD_NAME_SUFFIX="Diagnostic "+id;
        Thread t=null;
        // The lookup and the put share one lock, so a second call for an id that is already
        // running creates no thread and returns silently.
        synchronized(activeDiagnostics)
        {
            if (activeDiagnostics.get(id)==null)
            {
                t=ThreadHelper.createThread(diagnosticRunnable, THREAD_NAME_SUFFIX, getBaseServerDescriptionService());
                ThreadAndMonitor tm=new ThreadAndMonitor(t,monitor);
                activeDiagnostics.put(id,tm);
            }
        }

        // Started outside the lock, so the new thread's finally, which also locks
        // activeDiagnostics, never waits on this method.
        if (t != null)
            t.start();
    }
    
    /**
     * Removes the entry before canceling, so a new run for the id may start while the old one
     * winds down. With timeout 0, Thread.join waits without limit. Returns false when nothing runs
     * under the id or when the wait is interrupted.
     */
    public boolean cancel(String id)
    {
        if (id==null)
            throw new IllegalArgumentException("id must not be null");
        
        ThreadAndMonitor tm;
        synchronized(activeDiagnostics)
        {
            tm=activeDiagnostics.remove(id);
        }

        if (tm==null)
            return false;

        return cancelAndJoinThread(tm, 0);
    }

    public boolean cancelAll()
    {
        return cancelAll(0);
    }

    public Integer getExecutionProgress(String id)
    {
        if (id==null)
            throw new IllegalArgumentException("id must not be null");
        
        ThreadAndMonitor tm;
        synchronized(activeDiagnostics)
        {
            tm=activeDiagnostics.get(id);
        }

        if (tm==null)
            return null;

        // Progress is not tracked; a running diagnostic
        // reports a fixed value:
        //
        return 50;
    }

    /**
     * Returns at once when nothing runs under the id; otherwise it waits for that run's done() and
     * does not return its result.
     */
    public void joinWithDiagnosticInProgress(String id)
                    throws TeamRepositoryException
    {
        ThreadAndMonitor tm;
        synchronized(activeDiagnostics)
        {
            tm=activeDiagnostics.get(id);
        }

        if (tm==null)
            return;

        try
        {
            tm.monitor.blockUntilDone();
        }
        catch(InterruptedException e)
        {
            throw new TeamRepositoryException(e);
        }
    }

    // Cancel all actively running diagnostics,
    // waiting up to the given number of milliseconds
    // for each thread to finish.  Returns false if
    // interrupted while waiting for a cancellation.
    //
    private boolean cancelAll(long timeout)
    {
        // Atomically take note of all active
        // diagnostics and clear the list:
        //
        ArrayList<ThreadAndMonitor> tms;
        // Copies and clears under one lock, so runs registered afterwards are not canceled by this
        // call.
        synchronized(activeDiagnostics)
        {
            tms=new ArrayList<ThreadAndMonitor>(activeDiagnostics.values());
            activeDiagnostics.clear();
        }

        boolean allWereCancelled=true;
        for(ThreadAndMonitor tm : tms)
            if (!cancelAndJoinThread(tm,timeout))
                allWereCancelled=false;

        return allWereCancelled;
    }

    /**
     * Waits for the run's done() and then joins its thread if it has one; a timeout of 0 joins
     * without limit. Returns true even if the join times out, and false only when interrupted.
     */
    private boolean cancelAndJoinThread(ThreadAndMonitor tm, long timeout)
    {
        tm.monitor.setCanceled(true);
        try
        {
            tm.monitor.blockUntilDone();
            if (tm.thread!=null)
                tm.thread.join(timeout);
            return true;
        }
        catch(InterruptedException e)
        {
            // Interrupted while waiting: report that the
            // cancellation did not complete.
            //
            return false;
        }
    }

    private DiagnosticTestResultItem getResult(String id) throws TeamRepositoryException
    {
        return getDiagnosticResultService().getResult(id);
    }
    
    private void logDiagnosticFailure(String id, java.lang.Exception e) 
    {
        String pattern = Messages.getServerString(NLS_ERROR_DURING_TEST_EXECUTION);
        String message = NLS.bind(pattern, id);
        getLog().error(message, e);
    }

    /**
     * Initial HashMap capacity to hold about this many entries under the default 0.75 load factor:
     * 10 gives 40/3 = 13, plus 1, for 14. Zero or less gives 0.
     */
    private int estimateHashedCollectionSize(int capacity)
    {
        if (capacity <= 0)
            return 0;

        int size=((capacity*4)/3)+1;
        return size;
    }

    private IBaseServerDescriptionService getBaseServerDescriptionService()
    {
        return getService(IBaseServerDescriptionService.class);
    }

    private IDiagnosticResultService getDiagnosticResultService()
    {
        return getService(IDiagnosticResultService.class);
    }
}
