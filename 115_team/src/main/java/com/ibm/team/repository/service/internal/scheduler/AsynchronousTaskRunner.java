/*
 * Runs one worker thread that keeps taking tasks from an AsynchronousTaskManager and executing
 * them. The constructor creates and starts the thread in the manager's thread group. run loops on
 * getNextTask until it gets null, calls taskFinished after every task, and always calls
 * removeTaskRunner on exit so the manager can replace the runner or mark itself stopped. Each task
 * runs under an admin service context with its start time appended to the thread name, and both
 * are undone afterwards. The runner records its current task so the manager can force-stop the
 * thread through killThreadIfRunningTask.
 */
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes tasks.
 * 
 */
public class AsynchronousTaskRunner implements Runnable {
    
    /**
     * Only read and advanced inside the synchronized getNextID, so each runner gets a distinct
     * number starting at 0.
     */
    private static int ID = 0;
    
    private static Log LOGGER = LogFactory.getLog("com.ibm.team.repository.service.internal.scheduler"); //$NON-NLS-1$
    private static final String NO_TASK_NAME = "no task"; //$NON-NLS-1$
    
    private final AsynchronousTaskManager asyncTaskManager;
    private final ICounterService counterService;
    private Thread thread;
    /**
     * Guarded by this runner's monitor, which is held both in setCurrentTask and in
     * killThreadIfRunningTask.
     */
    private IAsynchronousTask currentTask; //the task currently being executed

    //Separates the original thread name from the task start time appended while a task runs.
    private static final String THREAD_NAME_EXTRA_INFO_SEPARATOR = " @@ "; //$NON-NLS-1$
    
    /**
     * Returns the next runner id
     * @return the next available id
     */
    private synchronized static int getNextID() {
        int result = ID;
        ID++;
        return result;
    }

    static AsynchronousTaskRunner create(AsynchronousTaskManager asyncTaskManager, ICounterService counterService, IBaseServerDescriptionService descriptionService) {
        return new AsynchronousTaskRunner(asyncTaskManager, counterService, descriptionService);
    }

    private AsynchronousTaskRunner(AsynchronousTaskManager asyncTaskManager, ICounterService counterService, IBaseServerDescriptionService descriptionService) {
        this.asyncTaskManager = asyncTaskManager;
        this.counterService = counterService;
        // The thread starts inside the constructor, so run may already be waiting for tasks before
        // create returns.
        this.thread = ThreadHelper.createThread(asyncTaskManager.getThreadGroup(),
                this,
                "AsynchronousTaskRunner-" + getNextID(), //$NON-NLS-1$
                descriptionService);
        // Set explicitly to non-daemon, so a live runner keeps the JVM running until it leaves its
        // loop.
        thread.setDaemon(false);
        thread.start();
    }
    

    private void logError(String message, Throwable t) {
        LOGGER.error(message, t);
    }

    private void logInfo(String msg) {
        LOGGER.info(msg);
    }

    /**
     * Falls back to System.err if building or logging the message throws, and swallows failures of
     * that too, so reporting never raises a further exception.
     */
    private void logUncaughtException(Throwable e, IAsynchronousTask task) {
        String taskName = NO_TASK_NAME;
        try {
            if (null != task) {
                taskName = task.getTaskId();
            }
            String msgPattern = Messages.getServerString("AsynchronousTaskRunner.TaskThrewException"); //$NON-NLS-1$
            String message = NLS.bind(msgPattern, taskName);
            logError(message, e);
        } catch (Throwable t2) {
            try {
                System.err.println("ERROR: Got an exception while trying to log an uncaught exception in thread " + Thread.currentThread().getName() + " for asynchronous task: " + taskName);  //$NON-NLS-1$//$NON-NLS-2$
                t2.printStackTrace(System.err);
                if (null != e) {
                    System.err.println("Original uncaught exception:"); //$NON-NLS-1$
                    e.printStackTrace(System.err);
                } else {
                    System.err.println("Original exception was null"); //$NON-NLS-1$
                }
            } catch (Throwable t3) {
                try {
                    System.err.println("ERROR: Got nested exceptions trying to log an uncaught exception"); //$NON-NLS-1$
                } catch (Throwable t4) {
                    //give up
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Null means either a terminator was dequeued or the wait was interrupted while
                // the manager is stopping or stopped.
                IAsynchronousTask task = asyncTaskManager.getNextTask();
                if (null == task) {
                    break; //terminator received or manager shutting down
                }
                try {
                    runTask(task);
                } finally {
                    // Runs even when runTask rethrows, so the task always leaves the manager's
                    // current list and waiters in removeAsynchronousTask are woken.
                    asyncTaskManager.taskFinished(task);
                }
            }
            logInfo("Task runner: " + this + " got a null task. Shutting down"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Throwable t) {
            // A failing task ends this runner. The wrapped exception is logged and rethrown, and
            // removeTaskRunner then sees poolSize plus pending terminators above the runner count
            // and starts a replacement.
            logUncaughtException(t, null);
            throw new RuntimeException(t);
        } finally {
            // Cleared before deregistering, so a later killThreadIfRunningTask call finds no
            // thread to stop.
            thread = null;
            asyncTaskManager.removeTaskRunner(this);
        }
    }
    
    private void setCurrentTask(IAsynchronousTask newCurrent) {
        synchronized (this) {
            this.currentTask = newCurrent;
        }
    }
    
    private void runTask(IAsynchronousTask nextTask) {
        // One counter per task id, in the same group as the manager's queued counts.
        IRangeCounter elapsedCounter = counterService.createRangeCounter(
            AsynchronousTaskManager.COUNTER_GROUP_ASYNCHRONOUS_TASKS, 
            nextTask.getTaskId(), 
            "elapsed time (seconds)"); //$NON-NLS-1$
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(NLS.bind(Messages.getServerString("AsynchronousTaskRunner.StartingAsynchTask"), //$NON-NLS-1$
                    nextTask.getComponentId(), nextTask.getTaskId()));
        }
        long timeStart = System.currentTimeMillis();
        //run the task as the admin user in a cleared context
        TeamServiceContext tsc = TeamServiceContext.duplicateContext();
        tsc.clear();
        tsc.setUserid("ADMIN"); //$NON-NLS-1$
        tsc.setContributorUUID(Contributor.ADMIN_UUID);
        tsc.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
        tsc.setContributorIdentities(new UUID[] {Contributor.ADMIN_UUID});
        tsc.setScenario(nextTask);
        TeamServiceContext oldTSC = TeamServiceContext.setCurrent(tsc);
        String originalThreadName = null;
        try {
        	// Set inside the try so the finally clears it even if renaming or the task fails.
        	setCurrentTask(nextTask);
        	originalThreadName = addExtraInfoToThreadName();
        	nextTask.executeTask();
        
        } catch (Throwable exception) {
            logUncaughtException(exception, nextTask);
            // Rethrowing makes the failure end the run loop of this runner.
            throw new RuntimeException(exception);
        } finally {
            // Cleanup has its own try, so a cleanup failure is only logged and does not replace
            // the task's exception.
            try {
            	restoreThreadName(originalThreadName);
            	setCurrentTask(null);
                tsc.clear();
                TeamServiceContext.setCurrent(oldTSC);
                long timeEnd = System.currentTimeMillis();
                long timeElapsed = timeEnd - timeStart;
                // Elapsed milliseconds become seconds, so 2500 ms is recorded as 2.5.
                counterService.updateCounter(elapsedCounter, timeElapsed / 1000.0);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(NLS.bind(Messages.getServerString("AsynchronousTaskRunner.CompletingAsynchTask"), //$NON-NLS-1$
                            nextTask.getComponentId(), nextTask.getTaskId()));
                }
            } catch (Throwable t) {
                logUncaughtException(t, null);
            }
        }
    }

    //Appends the task start time to the thread name so the age of the running task is visible.
    private String addExtraInfoToThreadName() {
    	String currentName = Thread.currentThread().getName();
    	// Returning null here, or on a SecurityException, tells restoreThreadName to leave the
    	// name unchanged.
    	if (currentName.indexOf(THREAD_NAME_EXTRA_INFO_SEPARATOR) != -1) {
    		return null; //name already carries a start time
    	}
		String requestTime = getRequestTime();
		// For example, a thread named AsynchronousTaskRunner-3 that starts a task at 14:05 becomes
		// "AsynchronousTaskRunner-3 @@ 14:05".
		String newName = NLS.bind("{0}{1}{2}", currentName, new Object[]{THREAD_NAME_EXTRA_INFO_SEPARATOR, requestTime}); //$NON-NLS-1$
		try {
			Thread.currentThread().setName(newName);
			return currentName;
		} catch (SecurityException se) {
			return null;
		}	
    }
    
    private String getRequestTime() {
        // Gives hours and minutes only, in the default time zone, with no date.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");  //$NON-NLS-1$
		Date d = new Date();
        return formatter.format(d);
	}

	private void restoreThreadName(String originalName) {
		try {
			if (null != originalName) {
				Thread.currentThread().setName(originalName);
			}
		} catch (SecurityException se) {
			// keep the current name
		}
    	
    }
    
    /**
     * If the passed in task is the one being run by this runner, kill this thread.
     * 
     * @param taskToKill The task potentially run by this runner which should be forcefully stopped
     * @return true if the thread was stopped
     */
    public boolean killThreadIfRunningTask(IAsynchronousTask taskToKill) {
        synchronized(this) {
            // Matches the task by identity. A non-null thread means run has not reached its
            // finally block. True is returned once stop has been called, without waiting for the
            // thread to end, and the manager then drops the task from its current list.
            if (currentTask == taskToKill && null != thread) {
                thread.stop();
                return true;
            }
            return false;
        }
    }
}
