/*
 * Coordinates a one-time initialization across cluster nodes, using a named distributed string
 * value as a state flag that moves from unset to INITIALIZING to INITIALIZED. Calling init() tries
 * to claim the flag with compare-and-set. The winner schedules a task that runs the supplied
 * Runnable and then marks the flag INITIALIZED, while every other caller schedules a task that
 * polls the value once a second. Both paths count down the same one-count latch, which callers
 * await.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class ClusterSafeInitializer {
    private String name;
    private Runnable initializer;
    /**
     * One-count latch shared by both task types; a countDown after it reaches zero has no effect.
     */
    private CountDownLatch init;
    
    
	public ClusterSafeInitializer(String name, Runnable initializer) {
        this.name = name;
        this.initializer = initializer;
        this.init = new CountDownLatch(1);
    }
    
    private class InternalInit extends Task {
		@Override
		public String getName() {
			return "Once-per-cluster initializer";
		}

		@Override
		protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
			
			try {
                // Exceptions from the initializer are printed and swallowed, and the finally block
                // still marks INITIALIZED, so pollers on other nodes do not wait forever after a
                // failed run.
                initializer.run();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The shared status is updated before the local latch opens, so local waiters are
                // released only after other nodes can see completion.
                setInitialized();
                init.countDown();
            }
			return RDMStatus.OK;
		}
    	
    }
    
    private class AwaitInit extends Task {
		@Override
		public String getName() {
			return "Once-per-cluster initializer wait";
		}

		@Override
		protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
			// Another node or instance claimed the initialization; waiters here are released once
			// it has stored INITIALIZED.
			while (!"INITIALIZED".equals(getInitStatus().get()))
				Thread.sleep(1000);
			init.countDown();
			return RDMStatus.OK;
		}
    	
    }
    
    protected IDistributedValue<String, DistributedOperationException> getInitStatus() {
        Activator activator = Activator.getInstance();
        IDistributedDataService dds = (IDistributedDataService) activator.getService(IDistributedDataService.class);
        try {
            // The holder is looked up again on every call, keyed by name, and a
            // DistributedOperationException is rethrown unchecked.
            return dds.getValueHolder(name, new StringValueSerializer());
        } catch (DistributedOperationException e) {
        	throw Throwables.propagate(e);
        }

    }
    
    protected boolean shouldInitialize() {
        try {
            // A non-null value means some caller already claimed the flag, so the swap is not
            // attempted; if two nodes both read null, compareAndSet lets only one succeed.
            String old = getInitStatus().get();
            // only the node that wins the transition from "unset" runs the initializer
            if (old == null && getInitStatus().compareAndSet(old, "INITIALIZING")) 
                return true;
        } catch (DistributedOperationException e) {
        	throw Throwables.propagate(e);
        }
        return false;
    }
    
    protected void setInitialized() {
        try {
            // This only logs a warning when the status is no longer INITIALIZING, and it does not
            // throw.
            if (!getInitStatus().compareAndSet("INITIALIZING", "INITIALIZED"))
                LogFactory.getLog(getClass()).warn("Could not set state to initialized");
        } catch (DistributedOperationException e) {
        	throw Throwables.propagate(e);
        }
    }
    
    /**
     * Returns the same latch on every call; it is counted down when this instance's initializer has
     * run or, if another node or instance claimed the initialization, once the status reads
     * INITIALIZED.
     */
    public CountDownLatch init() {
    	// Each call rechecks the shared status; a call made after completion schedules a waiting
    	// task that reads INITIALIZED on its first check and opens the latch without sleeping.
    	if (shouldInitialize())
    		new InternalInit().schedule();
    	else
    		new AwaitInit().schedule();
    	return init;
    }
}
