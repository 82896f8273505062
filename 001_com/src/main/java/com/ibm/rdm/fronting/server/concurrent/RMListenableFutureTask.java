/*
 * Makes a FutureTask usable as a Guava ListenableFuture. Listeners given to addListener are kept
 * in an ExecutionList and fired from done(), which FutureTask calls once the task completes, fails
 * or is cancelled. run and runAndReset each time the wrapped command under the "AsyncTasks"
 * counter, named by the command's class or its INameable name and stopped with its ICommentable
 * comment when it has one. getCommand returns the original callable or runnable.
 */
package com.ibm.rdm.fronting.server.concurrent;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.ListenableFuture;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.core.tasks.internal.ICommentable;
import com.ibm.rdm.fronting.server.core.tasks.internal.INameable;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.ICounterService;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.sun.istack.internal.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.LogFactory;

public class RMListenableFutureTask<V> extends FutureTask<V> implements
        ListenableFuture<V> {

    /**
     * Listeners added before execute() is called are queued; those added afterwards run at once on
     * their executor.
     */
    private final ExecutionList executionList = new ExecutionList();
    /**
     * The callable or runnable given at construction; it supplies the counter name and comment.
     */
    private final Object command;

    RMListenableFutureTask(Callable<V> callable) {
        super(callable);
        command = callable;
    }

    /**
     * result is what get returns when the runnable finishes normally; it may be null.
     */
    RMListenableFutureTask(Runnable runnable, @Nullable V result) {
        super(runnable, result);
        command = runnable;
    }

	public Object getCommand() {
		return command;
	}
	
    public void addListener(Runnable listener, Executor exec) {
        executionList.add(listener, exec);
    }

    @Override
    public void run() {
        String name = command.getClass().getName();
        if (command instanceof INameable) {
            name = ((INameable)command).getName();
        }
        // The service is looked up per run, and timing is skipped (run stays null) when it is
        // absent.
        Optional<ICounterService> service = ServiceManager.getServiceImmediately(this.getClass(), ICounterService.class);
        TimeCounter.Run run = null;
        if (service.isPresent()) {
            TimeCounter timer = (TimeCounter) service.get().createCounter("AsyncTasks", TimeCounter.class, name, null, ICounter.Unit.Time);
            run = timer.start();
        } else {
            LogFactory.getLog(RMListenableFutureTask.class).debug("Could not find counter service, not logging time");
        }
        try {
            // FutureTask.run stores the outcome and calls done(), so listeners are dispatched
            // before the timer below is stopped.
            super.run();
        } finally {
            if (run != null) {
                if (command instanceof ICommentable) {
                    String comment = ((ICommentable)command).getComment();
                    run.stop(comment);
                } else {
                    run.stop();
                }
            }
        }
    }

    /*runAndReset() is used for periodic tasks; its return value decides whether the task is scheduled again*/
    @Override
    protected boolean runAndReset() {
    	boolean returnValue;
        String name = command.getClass().getName();
        if (command instanceof INameable) {
            name = ((INameable)command).getName();
        }
        
    	// Unlike run, this gets the service from CounterService.getInstance instead of
    	// ServiceManager and has no absence check, so stop is always called.
    	TimeCounter timer = (TimeCounter) CounterService.getInstance()
    			.createCounter("AsyncTasks", TimeCounter.class, name, null,
    					ICounter.Unit.Time);
    	TimeCounter.Run run = timer.start();
    	try {
			// Returns true only if the task ran without throwing and was not cancelled; success
			// leaves the future incomplete, so done() is not called.
			returnValue = super.runAndReset(); 
        }
    	finally{
    		if (command instanceof ICommentable) {
                String comment = ((ICommentable)command).getComment();
                run.stop(comment);
            } else {
                run.stop();
            }
    	}
    	return returnValue;
    }

    @Override
    protected void done() {
        // Runs every queued listener; FutureTask calls done() once per completion.
        executionList.execute();
    }
}
