/*
 * Wraps a Guava ListeningExecutorService so that each task passed to execute or submit runs inside
 * the JazzContext captured on the submitting thread and, when a counter service is available, is
 * timed under the "AsyncTasks" time counter. The submit methods do not call the delegate's submit:
 * they decorate the task, wrap it in an RMListenableFutureTask and hand that to the delegate's
 * execute, so the caller gets that task back as its future. RMListenableFutureTask.run starts its
 * own counter run as well, so a submitted task passes two timing points. getWrappedExecutorService
 * unwraps nested wrappers, and the four invokeAll/invokeAny methods throw
 * UnsupportedOperationException.
 */
package com.ibm.rdm.fronting.server.concurrent;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ForwardingListeningExecutorService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.core.tasks.internal.ICommentable;
import com.ibm.rdm.fronting.server.core.tasks.internal.INameable;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.ICounterService;
import com.ibm.rdm.fronting.server.counter.TimeCounter;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RMForwardingListeningExecutorService extends
        ForwardingListeningExecutorService implements IWrappedExecutorService {

    // Target of every forwarded call and of the execute calls made by the submit methods.
    private final ListeningExecutorService listening;

    protected RMForwardingListeningExecutorService(ListeningExecutorService listening) {
        this.listening = listening;
    }

    @Override
    protected ListeningExecutorService delegate() {
        return listening;
    }

    @Override
    public ExecutorService getWrappedExecutorService() {
		// Unwrapping recurses through wrappers: for this wrapper around another such wrapper
		// around a plain pool P, the result is P.
		if (listening instanceof IWrappedExecutorService) {
			return ((IWrappedExecutorService) listening).getWrappedExecutorService();
		}
		return listening;
    }
    
    protected <T> Callable<T> decorate(final Callable<T> task) {
        // Captured here on the submitting thread when the task is decorated, not when it runs, so
        // the worker thread sees the submitter's context.
        final JazzContext context = JazzContext.capture();
        return new IWrappedCallable<T>() {
            public T call() throws Exception {
                // The timer starts before the context is installed and may be null when no counter
                // service exists.
                TimeCounter.Run start = start(task);
                try {
                    context.makeCurrent();
                    return task.call();
                } finally {
                    // In finally so that the timer stops and the context is restored even when the
                    // task throws.
                    end(start, task);
                    context.restore();
                }
            }
        
            // Exposes the undecorated task, so code holding the wrapper can reach what was
            // actually submitted.
            public Callable<T> getWrappedCallable() {
            	return task;
            }
        };
    }

    protected Runnable decorate(final Runnable task) {
        final JazzContext context = JazzContext.capture();
        return new IWrappedRunnable() {
            public void run() {
                TimeCounter.Run start = start(task);
                try {
                    context.makeCurrent();
                    task.run();
                } finally {
                    end(start, task);
                    context.restore();
                }
            }
            public Runnable getWrappedRunnable() {
            	return task;
			}            
        };
    }
    
    // Uses the task's class name unless it is INameable. The counter service is looked up on every
    // call, and null is returned when it is absent, which end must accept.
    private TimeCounter.Run start(Object task) {
        String name = task.getClass().getName();
        if (task instanceof INameable) {
            name = ((INameable)task).getName();
        }
        Optional<ICounterService> service = ServiceManager.getServiceImmediately(this.getClass(), ICounterService.class);
        TimeCounter.Run run = null;
        if (service.isPresent()) {
            TimeCounter timer = (TimeCounter) service.get().createCounter("AsyncTasks", TimeCounter.class, name, null, ICounter.Unit.Time);
            run = timer.start();
        } else {
            LogFactory.getLog(RRSConcurrency.class).debug("Could not find counter service, not logging time");
        }
        return run;
    }
    
    // A null run means no counter service was found, so nothing is stopped. The ICommentable
    // comment is read here, after the task has run.
    private void end(TimeCounter.Run run, Object task) {
        if (run != null) {
            if (task instanceof ICommentable) {
                String comment = ((ICommentable) task).getComment();
                run.stop(comment);
            } else {
                run.stop();
            }
        }
    }

    // super.execute forwards to the delegate; decoration happens first so the context is captured
    // on the caller's thread.
    public void execute(Runnable command) {
        super.execute(decorate(command));
    }

	@Override
	public <T> ListenableFuture<T> submit(Callable<T> task) {
        // Building the future here rather than through delegate().submit means the returned future
        // supports addListener and does its own timing in run.
        Callable<T> decorate = decorate(task);
        RMListenableFutureTask<T> ftask = new RMListenableFutureTask<T>(
                decorate);
        delegate().execute(ftask);
        return ftask;
	}

    @Override
    public ListenableFuture<?> submit(Runnable task) {
        Runnable decorate = decorate(task);
        // A plain Runnable completes with a null result.
        RMListenableFutureTask<?> ftask = new RMListenableFutureTask(decorate, null);
        delegate().execute(ftask);
        return ftask;
    }

    @Override
    public <T> ListenableFuture<T> submit(Runnable task, T result) {
        Runnable decorate = decorate(task);
        RMListenableFutureTask<T> ftask = new RMListenableFutureTask<T>(decorate, result);
        delegate().execute(ftask);
        return ftask;
    }

	// Bulk submission is not supported; callers must submit tasks one at a time.
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
			throws InterruptedException {
		throw new UnsupportedOperationException("Not implemented");
	}

	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
			long timeout, TimeUnit unit) throws InterruptedException {
	    throw new UnsupportedOperationException("Not implemented");
	}

	public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
			throws InterruptedException, ExecutionException {
        throw new UnsupportedOperationException("Not implemented");	    
	}

	public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout,
			TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException {
        throw new UnsupportedOperationException("Not implemented");
	}
}
