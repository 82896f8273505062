package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IInterruptibleAsynchronousTask;

/**
 * Test implementation of IAsynchronousTask and IInterruptibleAsynchronousTask used in scheduled service executor unit tests.
 */
public class LongRunningTask extends AbstractService implements IAsynchronousTask, IInterruptibleAsynchronousTask {
	/**
	 * isRunning synchronization token, but used as the flag controlling the main
	 * thread.
	 */
	private final boolean[] isRunning = new boolean[1];
	
	/**
	 * true when stopExecuting is not supposed to actually stop the thread.
	 */
	private final boolean runAwayTask;
	
	/**
	 * The number of milliseconds the worker polling thread should wait after it was requested
	 * to stop executing before it gives up and leaves the thread running.
	 */
	private final int shouldKillAfter;
	
	/**
	 * Default to a not-runAway thread and wait 5 seconds to kill.
	 */
	public LongRunningTask() {
		this(false);
	}
	
	/**
	 * Default to wait 5 seconds for the thread to stop or we assume
	 * it won't stop executing.
	 * 
	 * @param runAwayTask
	 */
	public LongRunningTask(final boolean runAwayTask) {
		this(runAwayTask, 5000);
	}
	
	/**
	 * @param runAwayTask
	 * @param shouldKillAfter
	 */
	public LongRunningTask(final boolean runAwayTask, final int shouldKillAfter) {
		this.runAwayTask = runAwayTask;
		this.shouldKillAfter = shouldKillAfter;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.IAsynchronousTask#getTaskId()
	 */
	public String getTaskId() {
		return "longRunningTask";
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.IAsynchronousTask#getComponentId()
	 */
	public String getComponentId() {
		return "com.ibm.team.repository.service.tests";
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.IAsynchronousTask#executeTask()
	 */
	@Override
	public void executeTask() throws TeamRepositoryException {
		// The single-element array is both the lock and the flag, so every read and write of
		// isRunning[0] must happen while holding it.
		synchronized(this.isRunning) {
			// A second concurrent executeTask would share the same flag, so overlapping runs are
			// rejected instead of silently merged.
			if(this.isRunning[0]) {
				throw new IllegalArgumentException("The LongRunningTask should only be scheduled on at a time");
			}
			this.isRunning[0] = true;
			
			// Wakes any thread blocked in waitTillRunning once the flag is set; without this it
			// could wait forever.
			this.isRunning.notifyAll();
			// Loops on the flag rather than a single wait so spurious wakeups and interrupts do
			// not end the task; only stopExecuting clearing the flag does.
			while(this.isRunning[0]) {
				try {
					this.isRunning.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Blocks until the task has begun executing.  Should be run outside of the thread
	 * that actually begins running the task or it will block forever.
	 */
	public void waitTillRunning() {
		// Returns only after executeTask has set the flag, which lets a test know the task is
		// really in progress before asking it to stop.
		synchronized(this.isRunning) {
			while(!this.isRunning[0]) {
				try {
					this.isRunning.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}	

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.IInterruptibleAsynchronousTask#shouldKillAfter()
	 */
	public int shouldKillAfter() {
		return this.shouldKillAfter;
	}

	/**
	 * Causes the task to stop looping by clearing the flag and notifying the
	 * executing thread.  Will always return.
	 * 
	 * Also returns promptly in the case of runaway threads.
	 */
	public void stopExecuting() {
		// A runaway task ignores the request and keeps blocking, which lets tests exercise the
		// executor's shouldKillAfter timeout.
		if (this.runAwayTask) {
			return;
		}
		
		synchronized(this.isRunning) {
			/*
			 * Not really expected to be waiting here since if this is being called someone
			 * must believe that the LongRunningTask has been running for a while and
			 * is waiting for the isRunning flag to change.
			 */
			this.isRunning[0] = false;
			// notifyAll wakes both the executing thread and any waitTillRunning callers; each
			// rechecks the flag under the lock.
			this.isRunning.notifyAll();
		}
	}
}
