package com.ibm.team.repository.service.internal.scheduler;

import com.ibm.team.repository.service.IAsynchronousTask;

/**
 * Use this service to run tasks asynchronously (possibly in a background thread).  
 */
public interface IAsynchronousTaskManager {
    
    /**
     * Values passed above this are clamped to it by setAsynchronousTaskPoolSize.
     */
    public static final int MAX_POOL_SIZE = 100;
    
    /**
     * Adds an asynchronous task to the end of the queue of tasks to run
     * @param asyncTask The task to add
     * @throws IllegalStateException If the manager is not running
     */
    public void addAsynchronousTask(IAsynchronousTask asyncTask);
    
    /**
     * Removes an asynchronous task from the queue of tasks to run
     * @param asyncTask The task to remove.
     * @param waitForRunningTasks if true, invoking thread will wait for the task, if currently running, to finish.
     * @throws InterruptedException If the current thread is interrupted while waiting for running tasks to finish.
     * @throws IllegalArgumentException If asyncTask is null
     * @throws IllegalStateException If the manager is not running
     */
    public void removeAsynchronousTask(IAsynchronousTask asyncTask, boolean waitForRunningTasks) throws InterruptedException;
    
    /**
     * returns the list of tasks currently being executed
     * @return The currently running tasks, possibly empty but never null.
     */
    public IAsynchronousTask[] getActiveAsynchronousTasks();

    /**
     * Returns the number of asynchronous task threads the manager should try to have running. Will be the same as the last
     * call to setAsynchronousTaskPoolSize. If the manager is not running the value will be 0.
     */
    public int getAsynchronousTaskPoolSize();
    
    /**
     * Group of the runner threads, created as a daemon group so it is destroyed once its last
     * thread ends.
     */
    public ThreadGroup getThreadGroup();
    
    /**
     * Sets the number of threads used to run asynchronous tasks.
     * @param count The number of threads to run tasks.
     * @throws IllegalArgumentException If count is less than zero, or count is zero and the manager is in the running state 
     * @throws IllegalStateException If the manager is stopping and count is not zero
     */
    public void setAsynchronousTaskPoolSize(int count);
    
    /**
    * Blocks until all asynchronous task runners threads have been stopped
    */
   public void stop();
   
   /**
    * Stops the manager and waits up to the given time for all asynchronous task runner threads to stop.
    * 
    * @param millis The amount of time to wait.
    * @return True if the manager stopped itself in the given time, otherwise false 
    */
   public boolean stop(int millis);
   
   /**
    * Set the amount of time stop() should wait for running async tasks to end.
    * 
    * @param maximumTimeInMillis
    */
   public void setForceStop(long maximumTimeInMillis);
    
    /**
     * Only while running can tasks be added or removed, and the pool size must then stay above
     * zero.
     */
    public boolean isRunning();
    
    /**
     * During stopping the only pool size accepted is zero; stopped is reached once the last runner
     * has left.
     */
    public boolean isStopping();
    public boolean isStopped();

}
