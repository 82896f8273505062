/*
 * Thread pool that runs asynchronous commands off the request thread. create reads the thread cap
 * from IConfig and builds a pool with no core threads, a SynchronousQueue hand-off and a 60-second
 * idle timeout. Threads are therefore started on demand up to the cap and end after a minute
 * without work. When every thread is busy, the rejection handler logs the saturation and runs the
 * task in the submitting thread, unless the pool has been shut down.
 */
package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*******************************************************************************
 * Executes a connection factory command in a thread as opposed to inline in the
 * request/response cycle.
 * 
 * 
 *
 */
public class AsyncRRSCommandThreadExecutor extends ThreadPoolExecutor
{
    private static final String ASYNC_COMMAND_EXECUTOR_THREAD_NAME = "async-command";
    
    @Override
	protected void afterExecute(Runnable running, Throwable t)
    {
		super.afterExecute(running, t);
		if(running instanceof IRRSServiceCommand)
		{
		}
		
	}
    
    @Override
    protected void beforeExecute(Thread thread, Runnable runnable)
    {
    	if(runnable instanceof IRRSServiceCommand)
		{
		}
		super.beforeExecute(thread, runnable);
    }
    
	
    
    
    
    public static AsyncRRSCommandThreadExecutor create(IInternalServiceProvider internalServiceProvider)
    {
        IConfig c = internalServiceProvider.getService(IConfig.class);
        final int maxThreads = c.getMaxAsyncTaskThreads();

        ThreadFactory threadFactory = RRSConcurrency.makeThreadFactory(ASYNC_COMMAND_EXECUTOR_THREAD_NAME);
        
        AsyncRRSCommandThreadExecutor executor =
            new AsyncRRSCommandThreadExecutor(0, maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
        
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy()
        {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e)
            {
                CommandRunnerService.log.info(
                    "Thread pool '" + ASYNC_COMMAND_EXECUTOR_THREAD_NAME + "' saturated (" + maxThreads + " threads). Executing task in caller's thread");
                super.rejectedExecution(r, e);
            }
        });
        
        return executor;
    }

    
    /**
     * Private so that instances come only from create, which also installs the rejection handler.
     */
    private AsyncRRSCommandThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
        TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
