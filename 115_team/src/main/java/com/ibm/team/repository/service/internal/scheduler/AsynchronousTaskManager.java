package com.ibm.team.repository.service.internal.scheduler;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IInterruptibleAsynchronousTask;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the ability to run tasks asynchronously in a pool of runner threads.
 */
public class AsynchronousTaskManager implements IAsynchronousTaskManager {

    private static final Log LOG = LogFactory.getLog(AsynchronousTaskManager.class);

    public static final String COUNTER_GROUP_ASYNCHRONOUS_TASKS = "asynchronous tasks"; //$NON-NLS-1$
    private static final int STATE_RUNNING = 1;
    private static final int STATE_STOPPING = 2;
    private static final int STATE_STOPPED = 3;

    /**
     * Read without a lock by isRunning, isStopping and isStopped, so it must stay volatile.
     */
    private volatile int state; //should always be modified while holding taskRunnersChanged lock
    private final BlockingQueue<IAsynchronousTask> readyToRunTasks = new LinkedBlockingQueue<IAsynchronousTask>(); //queued tasks
    private final List<IAsynchronousTask> currentTasks = Collections.synchronizedList(new LinkedList<IAsynchronousTask>()); //tasks which are being executed
    private final List<AsynchronousTaskRunner> taskRunners = Collections.synchronizedList(new LinkedList<AsynchronousTaskRunner>());

    //When both locks are needed they must be taken in this order:  taskRunnersChanged followed by taskQueuesChanged.
    private final Object taskRunnersChanged = new Object(); //protects taskRunners, poolSize, and state
    private final Object taskQueuesChanged = new Object(); //protects {readyToRunTasks, currentTasks, pendingTerminators}
    
    private int poolSize = 0;
    /**
     * Counts TERMINATOR entries queued but not yet taken by a runner; removeTaskRunner adds it to
     * poolSize to tell a requested exit from an unexpected one.
     */
    private int pendingTerminators = 0;
    private final ThreadGroup threadGroup;
    /**
     * Passed straight to Object.wait, where 0 means no timeout.
     */
    private volatile long maximumStopWaitTime = 0L;  // 0 = wait forever, otherwise set to maximum wait time in milliseconds
    /**
     * Marker for waitForTaskToComplete only; it is never handed to Object.wait, where a negative
     * timeout would throw.
     */
    private final static long WAIT_FOREVER = -1L;

    private final ICounterService counterService;
    private final IBaseServerDescriptionService descriptionService;
    
    /**
     * Shared sentinel compared by identity; a runner that takes it from the queue exits, one
     * terminator per runner to be removed.
     */
    private static final IAsynchronousTask TERMINATOR = new IAsynchronousTask() {

        public String getTaskId() {
            return null;
        }
        public String getComponentId() {
            return null;
        }
        public void executeTask() throws TeamRepositoryException {
            //do nothing
        }
        
    };
    
    public static AsynchronousTaskManager create(ICounterService counterService, IBaseServerDescriptionService descriptionService) {
        return new AsynchronousTaskManager(counterService, descriptionService);
    }
    
    private ICounterService getCounterService() {
        return counterService;
    }
    
    private AsynchronousTaskManager(ICounterService counterService, IBaseServerDescriptionService descriptionService) {
        this.counterService = counterService;
        this.descriptionService = descriptionService;
        // Starting in STOPPED lets setAsynchronousTaskPoolSize accept the initial size without the
        // running-state checks and without logging a resize.
        state = STATE_STOPPED;
        threadGroup = new ThreadGroup("AsynchronousTaskManager");
        threadGroup.setDaemon(true);
        setAsynchronousTaskPoolSize(5); //creates ThreadRunner threads
        // Must come after the runners are created: while RUNNING, addTaskRunner's caller would
        // log, and a zero size would be rejected.
        state = STATE_RUNNING; //after creating ThreadRunners above so error won't be thrown
    }
    
    private IScalarCounter getQueueStat(IAsynchronousTask task, ICounterService counters) {
        return counters.createScalarCounter(
            COUNTER_GROUP_ASYNCHRONOUS_TASKS, 
            task.getTaskId(), 
            "queued count"); //$NON-NLS-1$
    }

    private void decrementQueueCount(IAsynchronousTask task) {
        ICounterService counters = getCounterService();
        if (null == counters) {
            return;
        }
        IScalarCounter queueStat = getQueueStat(task, counters);
        counters.decrementCounter(queueStat, 1);
    }

    /**
     * Adds an asynchronous task to the end of the queue of tasks to run
     */
    @Override
    public void addAsynchronousTask(IAsynchronousTask asyncTask) {
        if (null == asyncTask) {
            throw new IllegalArgumentException("asyncTask must not be null"); //$NON-NLS-1$
        }
        // Reads the volatile state without the queue lock; a task added while stop begins may
        // still be queued after the terminators.
        if (!isRunning()) { //NB:  it's important that this check be outside the taskQueuesChanged lock
            throw new IllegalStateException("AsynchronousTaskManager is not in a state to add new work"); //$NON-NLS-1$
        }
        appendTask(asyncTask);
        ICounterService counters = getCounterService();
        if (null != counters) {
            IScalarCounter queueStat = getQueueStat(asyncTask, counters);
            counters.incrementCounter(queueStat, 1);
        }
    }

    /**
     * Logs the message together with the stack of the caller.
     */
    private void logWithStackTrace(String msg) {
        Thread t = Thread.currentThread();
        StringBuilder sb = new StringBuilder(msg);
        sb.append("\nThread: ").append(t.getName()).append("\nFrom:\n"); //$NON-NLS-1$//$NON-NLS-2$
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int i = 0;
        String myClass = getClass().getName();
        // Skips frames up to the first frame of this class, so the log shows only the callers
        // below it; if none matches, nothing is appended.
        for (; i < stackTrace.length; i++) {
            if (myClass.equals(stackTrace[i].getClassName())) {
                break;
            }
        }
        for (i++; i < stackTrace.length; i++) {
            sb.append("\t").append(stackTrace[i].toString()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        LOG.info(sb.toString());
    }
    
    /**
     * Blocks until all runners stop. All currently running tasks are allowed to complete before all task runners
     * stop. This method will wait a maximum amount of time to complete, as defined by maximumStopWaitTime.
     * If the maximumStopWaitTime is zero then this method will block until all active tasks complete.
     */
    public void stop() {
        stop(maximumStopWaitTime);
    }

    private void stop(long maxWait) {
        synchronized(taskRunnersChanged) {
            // A second or concurrent stop returns at once, even while a first stop is still
            // waiting.
            if(!isRunning()) return;

            LOG.debug("AsynchronousTaskManager.stop()"); //$NON-NLS-1$
            state = STATE_STOPPING;
            // Terminators go to the end of the queue, so tasks queued before stop still run before
            // the runners exit.
            setAsynchronousTaskPoolSize(0); //queues a terminator for every runner

            //wait until stopped or time expired
            long startTime = System.currentTimeMillis( );	// get start time now
            while( true ) {
                try  {
                    if( isStopped( ) ) {
                        break;
                    }
                    // Woken by removeTaskRunner's notifyAll; with maximumStopWaitTime 0 this waits
                    // until a runner leaves.
                    taskRunnersChanged.wait( maxWait );
                    if( maxWait > 0 ) {
                        long currentTime = System.currentTimeMillis( );
                        long waitTime    = currentTime - startTime;
                        // With a limit of 5000 ms, a wake at 5001 ms since start ends the loop
                        // even if runners remain.
                        if( waitTime > maxWait ) {
                            break;
                        }
                    }
                } catch( InterruptedException ie ) {
                    break; // tasks are still being executed but we have done all the waiting we are going to do
                }
            }
        }
        // Runs outside the runner lock, so the state may already have changed to STOPPED by the
        // time tasks are listed.
        if( !isStopped( ) ) {
            LOG.info( "AsynchronousTaskManager.stop() exceeded the maximum wait time.  The following tasks are still running and may cause an exception to be thrown:" ); //$NON-NLS-1$
            IAsynchronousTask activeAsynchronousTasks[] = getActiveAsynchronousTasks( );
            for( IAsynchronousTask activeTask : activeAsynchronousTasks ) {
                String taskId = activeTask.getTaskId( );
                LOG.info( taskId );				
            }
        }
    }
    
    public boolean stop(int timeoutInMillis) {
        long start = System.currentTimeMillis();
        long limit = Math.max(1L, timeoutInMillis);
        long max = maximumStopWaitTime;
        stop(max > 0 && max < limit ? max : limit);
        timeoutInMillis -= (int) (System.currentTimeMillis() - start);
        int poll = 100;
        // Polls in 100 ms steps, e.g. 250 ms gives three sleeps; an interrupt is swallowed and the
        // loop goes on.
        while (!isStopped() && timeoutInMillis > 0) { 
            try {
                Thread.sleep(poll);
            } catch (InterruptedException e) { /* no-op */ }
            timeoutInMillis -= poll;
        }
        return isStopped();
    }
    
    public void setForceStop(long timeoutInMillis) {
        maximumStopWaitTime = timeoutInMillis;
    }

    /**
     * Returns the number of asynchronous task threads the manager should try to have running.
     * @return If the manager is running, will be the same as the last call to setAsynchronousTaskPoolSize. If the manager is not running the
     * value will be 0.
     */
    public int getAsynchronousTaskPoolSize() {
        synchronized(taskRunnersChanged) {
            return poolSize;
        }
    }

    /**
     * Sets the number of threads used to run asynchronous tasks.
     * @param count The number of threads to run tasks.
     */
    public void setAsynchronousTaskPoolSize(int count) {
        synchronized(taskRunnersChanged) {
            //While stopping, only a pool size of zero is allowed.
            if (isStopping() && count != 0) {
                throw new IllegalStateException("The pool size cannot be set to a non-zero value while the manager is stopping"); //$NON-NLS-1$
            }
            
            // Values above MAX_POOL_SIZE are clamped silently rather than rejected.
            if (count > MAX_POOL_SIZE) {
                count = MAX_POOL_SIZE;
            }
            // Zero is accepted only outside the running state, which stop relies on; the
            // non-short-circuit & gives the same result here.
            if (count < 0 || (count == 0 & isRunning())) {
                throw new IllegalArgumentException("pool size must be greater than zero"); //$NON-NLS-1$
            }
            int diff = count - poolSize;
            // Set before runners change, so a runner ending now is judged against the new size in
            // removeTaskRunner.
            poolSize = count;
            if (0 == diff) {
                return; //no change
            }
            if (isRunning()) {
                logWithStackTrace(new StringBuilder("Changing pool size to: ").append(count).toString()); //$NON-NLS-1$
            } 
            if (diff > 0) {
                for (int i = 0; i < diff; i++) {
                    addTaskRunner();
                }
                // Wakes stop's wait so it rechecks state after runners are added.
                taskRunnersChanged.notifyAll();
            } else { //need fewer threads
                diff = -diff;
                for (int i = 0; i< diff; i++) {
                    // Shrinking never stops a thread directly; each idle runner exits when it
                    // takes one terminator.
                    appendTask(TERMINATOR);
                }
            }
        }
    }

    /**
     * Must be called while holding the taskRunnersChanged lock.
     */
    private void addTaskRunner() {
        // The runner's thread starts inside create, so it may call back into this manager before
        // being added to taskRunners.
        AsynchronousTaskRunner runner = AsynchronousTaskRunner.create(this, getCounterService(), getServerDescriptionService());
        taskRunners.add(runner);
    }

    private IBaseServerDescriptionService getServerDescriptionService() {
        return descriptionService;
    }

    /**
     * Queues the task and wakes up the runners.
     * @param task
     */
    private void appendTask(IAsynchronousTask task) {
        // Taking this lock inside taskRunnersChanged keeps the required lock order.
        synchronized(taskQueuesChanged) {
            readyToRunTasks.add(task);
            if (TERMINATOR == task) {
                pendingTerminators++;
            }
            taskQueuesChanged.notifyAll(); //wake up runners
        }
    }

    /**
     * returns the list of tasks currently being executed
     * @return The list of tasks being executed, possibly empty but never null.
     */
    public IAsynchronousTask[] getActiveAsynchronousTasks() {
        //This list is authoritative, there is no need to hold any locks while building this array
        return currentTasks.toArray(new IAsynchronousTask[currentTasks.size()]);
    }

    /**
     * Get the current set of runners.
     * @return A snapshot of the current set of runners.
     */
    private AsynchronousTaskRunner[] getTaskRunners() {
        return taskRunners.toArray(new AsynchronousTaskRunner[taskRunners.size()]);
    }
    
    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }
    
    public boolean isRunning() {
        if (STATE_RUNNING == state) {
            return true;
        }
        return false;
    }

    public boolean isStopping() {
        if (STATE_STOPPING == state) {
            return true;
        }
        return false;
    }

    public boolean isStopped() {
        if (STATE_STOPPED == state) {
            return true;
        }
        return false;
    }
    
    /**
     * Blocks until a new task is ready to be executed.
     * @return the task to execute or null if the runner should shut down
     */
    /*package*/ IAsynchronousTask getNextTask() {
        while (true) {
            try {
                synchronized(taskQueuesChanged) {
                    IAsynchronousTask task;
                    // A loop used as a single poll: each branch returns on the first task taken.
                    while (null != (task = readyToRunTasks.poll())) {
                        if (TERMINATOR == task) {
                            pendingTerminators--;
                            return null;
                        }
                        // The queued count drops when a task starts, not when it ends.
                        decrementQueueCount(task);
                        currentTasks.add(task);
                        taskQueuesChanged.notifyAll(); //wake up waiters in removeAsynchronousTask
                        return task;
                    }
                    taskQueuesChanged.wait();
                }
            } catch (InterruptedException e) {
                //give up only when shutting down
                if (isStopped() || isStopping()) {
                    return null;
                }
            }
        }
    }

    /**
     * Ensures proper sequencing for currentTasks
     * @param task
     */
    /*package*/ void taskFinished(IAsynchronousTask task) {
        synchronized(taskQueuesChanged) {
            currentTasks.remove(task);
            taskQueuesChanged.notifyAll(); //wake up waiters in removeAsynchronousTask
        }
    }

    public void removeTaskRunner(AsynchronousTaskRunner taskRunner) {
        synchronized(taskRunnersChanged) {
            taskRunners.remove(taskRunner);
            synchronized(taskQueuesChanged) {
                // Fewer runners than poolSize plus the pending terminators means this one ended
                // without taking a terminator, so a replacement is started.
                if (poolSize + pendingTerminators > taskRunners.size()) {
                    //a runner ended without being asked to; replace it
                    addTaskRunner();
                }
            }
            if (taskRunners.isEmpty()) {
                //last runner gone
                LOG.debug("AsynchronousTaskManager: no runners left, STOPPED"); //$NON-NLS-1$
                // The empty check follows the replacement above, so STOPPED is set only when no
                // runner was replaced.
                state = STATE_STOPPED;
            }
            taskRunnersChanged.notifyAll();
        }
    }
    
    /**
     * Remove the given task from the set of tasks to execute. If the task is currently running and waitForRunningTasks is true,
     * will block until it completes or is stopped.
     * @param asyncTask The task to remove
     * @throws InterruptedException
     */
    public void removeAsynchronousTask(IAsynchronousTask asyncTask, boolean waitForRunningTasks) throws InterruptedException {
        if (null == asyncTask) {
            throw new IllegalArgumentException("asyncTask must not be null"); //$NON-NLS-1$
        }
        if (!isRunning()) {
            throw new IllegalStateException("AsyncTaskManager is not in a state to remove work"); //$NON-NLS-1$
        }
        
        // Held for the whole wait below; Object.wait releases it so runners can finish and notify.
        synchronized(taskQueuesChanged) {
            boolean removed = readyToRunTasks.remove(asyncTask);
            if (removed) { //only fire if there was a change
                taskQueuesChanged.notifyAll(); //wake up waiters in removeAsynchronousTask
                ICounterService counters = getCounterService();
                if (null != counters) {
                    IScalarCounter queueStat = getQueueStat(asyncTask, counters);
                    counters.decrementCounter(queueStat, 1);
                }
            }
            // A task that is both queued and running loses its queued copy and is also waited for.
            if (currentTasks.contains(asyncTask) && waitForRunningTasks) {
                if (asyncTask instanceof IInterruptibleAsynchronousTask) {    // so we can cancel the task cleanly if it allows
                    try {
                        killRunningTask (asyncTask);
                    } catch (Throwable t) {
                        LOG.warn(NLS.bind("An unexpected error occurred while trying to stop the async task {0}.{1}.", asyncTask.getComponentId(), asyncTask.getTaskId()), t); //$NON-NLS-1$
                    }
                } else {
                    waitForTaskToComplete(asyncTask, WAIT_FOREVER);
                }    
            }
        }
    }
    
    /**
     * Wait for the given task to no longer be in the current list.  The {@link #taskQueuesChanged} lock should be held when this method
     * is called; otherwise, the current list could change before this method ever executes.
     * 
     * @param asyncTask The task to wait for.
     * @param maxWaitTime The maximum time to wait for the task to finish.
     * @return <code>true</code> if the task completed or <code>false</code> if the maximum wait time has elapsed
     */
    private boolean waitForTaskToComplete(IAsynchronousTask asyncTask, final long maxWaitTime) {
        long start = System.currentTimeMillis();
        try {
            while (currentTasks.contains(asyncTask)) {
                if (maxWaitTime == WAIT_FOREVER) {
                    taskQueuesChanged.wait();
                } else {
                    // Always waits at least 1 ms, because wait(0) would mean forever; e.g. a 3000
                    // ms limit after 2500 ms waits 500 ms.
                    long timeToWait = Math.max(1L, maxWaitTime - Math.min(System.currentTimeMillis() - start, maxWaitTime));
                    taskQueuesChanged.wait(timeToWait);
                    if (((System.currentTimeMillis() - start) >= maxWaitTime) && currentTasks.contains(asyncTask)){
                        //if the wait return because the maximum wait time has elapsed and the task is still running, return false
                        return false;
                    }
                }
            }
        } catch (InterruptedException e) {
            //this is ok
            return false;
        }
        return true;
    }
    
    /**
     * Asks the given interruptible task to stop, and if it is unable to stop fast enough (or at all), kills the AsynchronousTaskRunner thread currently running it.
     * This method assumes that the {@link #taskQueuesChanged} lock is held.
     * 
     * @param asyncTask The interruptible asynchronous task to kill.
     */
    private void killRunningTask(IAsynchronousTask asyncTask) {
        IInterruptibleAsynchronousTask iTask = (IInterruptibleAsynchronousTask) asyncTask;
        
        //first ask the running task to politely stop executing
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug(NLS.bind("Requesting that the async task {0}.{1} stop executing.", asyncTask.getComponentId(), asyncTask.getTaskId())); //$NON-NLS-1$
            }
            
            iTask.stopExecuting();
        } catch (Throwable t) {
            LOG.warn(NLS.bind(Messages.getServerString("AsynchronousTaskManager.ErrorRequestingStop"), asyncTask.getComponentId(), asyncTask.getTaskId()), t); //$NON-NLS-1$
        }
        
        // -1 means never force the task; any other value is a wait in milliseconds before killing.
        int waitBeforeKill = iTask.shouldKillAfter();
        
        if (waitBeforeKill == -1) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(NLS.bind("The async task {0}.{1} will never be forcefully stopped because it reported that should never be stopped.", asyncTask.getComponentId(), asyncTask.getTaskId())); //$NON-NLS-1$
            }
            
            //In this case, waiting indefinitely or waiting for the task to stop itself should be the same thing.
            waitForTaskToComplete(asyncTask, WAIT_FOREVER);
        } else {
            //now we wait a while for the task to stop on its own
            if (LOG.isDebugEnabled()) {
                LOG.debug(NLS.bind("The async task {0}.{1} will be stopped if it does not stop gracefully after {2} seconds.", 
                        asyncTask.getComponentId(), asyncTask.getTaskId(), (waitBeforeKill / 1000))); //$NON-NLS-1$
            }
            
            // Raised to at least 1 ms, so 0 or a negative value other than -1 still gives a short
            // grace period.
            if (waitForTaskToComplete(asyncTask, Math.max(1, waitBeforeKill))){
                return;
            }
            
            //here the task is still running, so we must take more drastic measures
            for (AsynchronousTaskRunner runner : getTaskRunners()) {
                boolean killed = runner.killThreadIfRunningTask(asyncTask);
                
                if (killed) {
                    // Removed here because the stopped runner's own taskFinished may come too late
                    // for waiters.
                    currentTasks.remove(asyncTask);
                    taskQueuesChanged.notifyAll(); //wake up waiters in removeAsynchronousTask
                    //the killed runner is replaced when it calls removeTaskRunner
                    LOG.warn(NLS.bind(Messages.getServerString("AsynchronousTaskManager.TaskForcefullyStopped"), //$NON-NLS-1$
                            asyncTask.getComponentId(), asyncTask.getTaskId(), (waitBeforeKill / 1000)));
                }
            }
        }
    }
}
