package com.ibm.rdm.fronting.server.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for managing RRS's concurrent operations.
 *
 */
public class RRSConcurrency
{
    private static final int SHUTDOWN_TIMEOUT = 30; // seconds
    private static Log INTERNALLOGGER = LogFactory.getLog(RRSConcurrency.class.getName());
    
    private static List<ExecutorService> services = new ArrayList<ExecutorService>();
    private static Object SYNC = new Object();
    
    public static void registerExecutor(ExecutorService service) {
    	synchronized(SYNC) {
    	  services.add(service);
    	}
    }
    
    public static void shutdownAll() {
    	List<ExecutorService> all;
    	synchronized(SYNC) {
	      // The list is swapped out under the lock so executors registered during shutdown go into
	      // the new list and are not shut down by this call.
	      all = services;
	      services = new ArrayList<ExecutorService>();
    	}
    	// Executors are shut down one after another, so the total wait can reach 30 seconds for
    	// each registered executor.
    	for (ExecutorService executorService : all) {
    		shutdown(executorService);
		}
    }

    /**
     * Shut down a thread pool, waiting a finite amount of time for running
     * threads to wrap up.
     * @param threadPool
     */
    private static void shutdown(ExecutorService threadPool) {
    	threadPool.shutdown();
    	try {
			// Waits up to SHUTDOWN_TIMEOUT seconds for running tasks before interrupting them with
			// shutdownNow.
			if (!threadPool.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS)) {
				INTERNALLOGGER.warn("Executor thread pool did not shutdown within " + SHUTDOWN_TIMEOUT + " seconds. Forcing immediate shutdown. Some tasks may still be running or waiting to run.");
				threadPool.shutdownNow();
			}
		} catch (InterruptedException e) {
			// The interrupt status is not restored; the pool is still forced down.
			INTERNALLOGGER.warn("Interrupted while waiting for executor thread pool to shutdown. Forcing immediate shutdown. Some tasks may still be running or waiting to run.");
			threadPool.shutdownNow();
		}    	
    }
    /**
     * Construct a ThreadFactory for named daemon threads.
     * @param factoryName prefix of name to assign to threads created in pool.
     * @return ThreadFactory that can create named daemon threads
     */
    public static ThreadFactory makeThreadFactory(String factoryName) {
        return new RRSDaemonThreadFactory(factoryName);
    }

    private static class RRSDaemonThreadFactory implements ThreadFactory {

        private final String factoryName;
        private AtomicInteger threadNumber = new AtomicInteger(0);

        public RRSDaemonThreadFactory(String name) {
            factoryName = name;
        }

        public synchronized Thread newThread(Runnable runnable) {
            StringBuilder sb = new StringBuilder();
            // Names take the form "RRS-<factoryName>-<n>" with n starting at 1, e.g.
            // "RRS-index-1".
            sb.append("RRS").append('-').append(factoryName).append('-').append(threadNumber.incrementAndGet()); //$NON-NLS-1$
            Thread t = new Thread(runnable, sb.toString());
            // Daemon threads do not keep the JVM alive if shutdownAll is never called.
            t.setDaemon(true);
            return t;
        }

    }

}
