package com.ibm.team.repository.service.internal.scheduler;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.util.ThreadHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A worker that creates and starts its own non-daemon thread in the constructor. It pulls tasks
 * from the manager until getNextTask() returns null, then removes itself from the manager.
 */
public class AsynchronousTaskRunner implements Runnable {
	private static Log LOGGER = LogFactory.getLog("com.ibm.team.repository.service.internal.scheduler");  //$NON-NLS-1$
	private final AsynchronousTaskManager asyncTaskManager;
	private Thread thread;
	private IAsynchronousTask currentTask;
	private final ICounterService counterService;

	/**
	 * Used only to give each thread a unique name suffix, for example AsynchronousTaskRunner-0,
	 * -1, and so on. Access is synchronized because runners may be created concurrently.
	 */
	private static int   ID = 0;
	private static synchronized int getNextID() {
		int result = ID;
		ID += 1;
		return result;
	}

	/**
	 * Creates and initializes a new AsynchronousTaskRunner
	 * @param asyncTaskManager
	 * @return a new AsynchronousTaskRunner
	 */
	static AsynchronousTaskRunner create(AsynchronousTaskManager asyncTaskManager, ICounterService counterService, IBaseServerDescriptionService descriptionService) {
		return new AsynchronousTaskRunner(asyncTaskManager, counterService, descriptionService);
	}
	
	/**
	 * Creates and initializes a new AsynchronousTaskRunner 
	 * @param asyncTaskManager
	 */
	private AsynchronousTaskRunner(AsynchronousTaskManager asyncTaskManager, ICounterService counterService, IBaseServerDescriptionService descriptionService) {
		this.asyncTaskManager = asyncTaskManager;
		this.counterService = counterService;
		this.thread = ThreadHelper.createThread(asyncTaskManager.getThreadGroup(), this, 
				"AsynchronousTaskRunner-" + getNextID(), //$NON-NLS-1$
				descriptionService); 
		// A non-daemon thread keeps the JVM alive while a task is still running.
		this.thread.setDaemon(false);
		// The thread starts before the constructor returns, so run() may run before create() hands
		// the object back.
		this.thread.start();
	}
	
	/**
	 * Logs the given error and exception
	 */
	private void logError(final String msg, final Throwable exception) {
		LOGGER.error(msg, exception); 
	}
	
	/**
	 * Called when the task threw an uncaught exception
	 * @param exception
	 * @param task
	 */
	private void logUncaughtException(Throwable exception, IAsynchronousTask task) {
		String pattern = Messages.getServerString("AsynchronousTaskRunner.TaskThrewException"); //$NON-NLS-1$
		String taskId = task.getTaskId();
		String message = NLS.bind(pattern, taskId);
		logError(message, exception);
	}
	
	public void run() {
		// Get the next task to run, runs it, and notifies the manager
		// to allow to schedule more, if there is a task and if needed.
		// Only finishes when our AsynchronousTaskManager says there is
		// nothing left for us to do.
		try {
			while (true) {
				IAsynchronousTask asyncTask = this.asyncTaskManager.getNextTask();
				if (asyncTask == null) {
					return;
				}
				try {
					runTask(asyncTask);
				} finally {
					// taskFinished is called even when runTask fails, so the manager's bookkeeping
					// stays correct.
					this.asyncTaskManager.taskFinished(asyncTask);
				}
			}
		} finally {
			// This thread no longer able to run tasks, remove this thread from
			// the associated task manager's list of task runners.
			this.thread = null;
			this.asyncTaskManager.removeTaskRunner(this);
			
		}
	}
	
	private void setCurrentTask(IAsynchronousTask newCurrent) {
		synchronized (this) {
			this.currentTask = newCurrent;
		}
	}

	private void runTask(IAsynchronousTask task) {
		IRangeCounter counterElapsed = this.counterService.createRangeCounter("asynchronous tasks", task.getTaskId(), "elapsed time (seconds)"); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(NLS.bind(Messages.getServerString("AsynchronousTaskRunner.StartingAsynchTask"), task.getComponentId(), new Object[] {task.getTaskId()})); //$NON-NLS-1$  
		}
		long timeStart = System.currentTimeMillis();
		// run the task as the administrator in a fresh service context
		@SuppressWarnings("deprecation")
		TeamServiceContext tsc = TeamServiceContext.duplicateContext();
		// Clearing the duplicated context drops the caller's identity before the administrator
		// identity is set.
		tsc.clear();
		tsc.setUserid("ADMIN"); //$NON-NLS-1$
		tsc.setContributorUUID(Contributor.ADMIN_UUID);
		tsc.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
		tsc.setContributorIdentities(new UUID[] { Contributor.ADMIN_UUID });
		TeamServiceContext savedContext = TeamServiceContext.setCurrent(tsc);
		try {
			this.setCurrentTask(task);
			task.executeTask();
		} catch (Throwable exception) { 
			logUncaughtException(exception, task);
		} finally {
			this.setCurrentTask(null);
			// The current task is cleared first, so a kill request that arrives after this point
			// no longer targets this thread.
			tsc.clear();
			TeamServiceContext.setCurrent(savedContext);

			long timeElapsed = System.currentTimeMillis() - timeStart;
			// Milliseconds are converted to seconds, for example 2500 ms is recorded as 2.5.
			this.counterService.updateCounter(counterElapsed, timeElapsed / 1000.0);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(NLS.bind(Messages.getServerString("AsynchronousTaskRunner.CompletingAsynchTask"), task.getComponentId(), new Object[] {task.getTaskId()})); //$NON-NLS-1$  
			}
		}
		return;
	}
	
	@SuppressWarnings("deprecation")
	public boolean killThreadIfRunningTask(IAsynchronousTask taskToKill) {
		// Synchronized with setCurrentTask, so the check and the stop see the same currentTask.
		// The thread is stopped only if it is running exactly this task instance.
		synchronized (this) {
			if (currentTask == taskToKill && this.thread != null) {
				thread.stop();
				return true;
			}
			return false;
		}
	}
	
}
