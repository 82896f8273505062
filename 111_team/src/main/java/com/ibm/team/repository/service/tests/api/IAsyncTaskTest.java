/*
 * Exercises the asynchronous task scheduler in two ways: remote checks that run inside a test
 * service and return an error string, and local checks against a task manager built for each test.
 * setUp looks up the test service plus the counter and server-description services, then creates
 * the manager from the latter two; tearDown stops it so its worker threads do not outlive the
 * test. The local tests queue many tasks, resize the worker pool and remove tasks while they run.
 * They wait on the workers through stop with a timeout, a latch, or a polling loop.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.scheduler.AsynchronousTaskManager;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.internal.LongRunningTask;
import com.ibm.team.repository.tests.common.service.IAsyncTestService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class IAsyncTaskTest extends AbstractRemoteServiceTestCase {
	
    /**
     * Created in setUp and stopped in tearDown, so no test sees tasks or pool size changes left by
     * another.
     */
    private IAsynchronousTaskManager asyncTaskManager;
    private IAsyncTestService asyncService;

    public IAsyncTaskTest() {
        super();
    }

    public IAsyncTaskTest(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
        asyncService= getService(IAsyncTestService.class);
        assertNotNull("Cannot continue without an IAsyncTestService", asyncService);
        ICounterService counterService= getService(ICounterService.class);
        IServerDescriptionService descriptionService= getService(IServerDescriptionService.class);
        asyncTaskManager= AsynchronousTaskManager.create(counterService, descriptionService);
    }

    protected void tearDown() throws Exception {
        super.tearDown();
        asyncTaskManager.stop();
    }
    
    public void testServiceContext() throws TeamRepositoryException {
        // The service returns null when its checks pass; otherwise the returned text serves both
        // as the failure message and as the non-null value that fails the assertion.
        String errorMessage= asyncService.testAyncServiceContext();
        assertNull(errorMessage, errorMessage);
    }
    
    public void testPostTransactionTasks() throws TeamRepositoryException {
        String errorMessage= asyncService.testPostTransactionTasks();
        assertNull(errorMessage, errorMessage);
    }

    /**
     * Verify that N tasks each incrementing a counter increment it
     * exactly N times, once for each task execution.
     */
    public void test_BasicTaskProcessing() {
        // AtomicInteger is needed because the tasks increment the counter from several worker
        // threads at once.
        AtomicInteger counter= new AtomicInteger(0);
        int tasksCount= 1000;
        IAsynchronousTask[] tasks= new IAsynchronousTask[tasksCount];
        for (int i= 0; i < tasks.length; i++) {
            tasks[i]= new AsyncTaskCounter(counter);
        }
        for (int i= 0; i < tasks.length; i++) {
            asyncTaskManager.addAsynchronousTask(tasks[i]);
        }
        // Stopping with a 5000 ms limit is the point at which all queued tasks must be done; only
        // after it returns true is the counter expected to equal all 1000 tasks.
        boolean stopped= asyncTaskManager.stop(5000);
        assertTrue("tasks hung", stopped);
        assertEquals("Counter value wrong", tasksCount, counter.get());
    }
    
    public void test_ExceptionsInTasks() {
    	// suppress the scheduler's logging of the expected task exceptions
    	EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterByLoggerName("com.ibm.team.repository.service.internal.scheduler", null);
    	EliminateExpectedLogs.installFilter(filter);
    	try {
	        int tasksCount= 1000;
	        IAsynchronousTask[] tasks= new IAsynchronousTask[tasksCount];
	        for (int i= 0; i < tasks.length; i++) {
	            tasks[i]= new AsyncTaskThrowsException();
	        }
	        for (int i= 0; i < tasks.length; i++) {
	            asyncTaskManager.addAsynchronousTask(tasks[i]);
	        }
	        // The test passes only if 1000 tasks that each throw still let the manager shut down
	        // within 1000 ms.
	        boolean stopped= asyncTaskManager.stop(1000);
	        assertTrue("tasks hung", stopped);
    	} finally {
    		EliminateExpectedLogs.uninstallFilter(filter);
    	}
    }
    
    public void test_PoolSizeBounds() {
        boolean passed= false;
        try {
            // Zero and negative sizes must throw IllegalArgumentException, but a size above the
            // cap is clamped rather than rejected: asking for 200 leaves the pool at 100.
            asyncTaskManager.setAsynchronousTaskPoolSize(-1);
        } catch (IllegalArgumentException e) {
        	passed= true;
        }
        assertTrue("negative pool size accepted", passed);
        passed= false;
        try {
            asyncTaskManager.setAsynchronousTaskPoolSize(0);
        } catch (IllegalArgumentException e) {
        	passed= true;
        }
        assertTrue("pool size == 0 accepted", passed);
        asyncTaskManager.setAsynchronousTaskPoolSize(200);
        assertEquals("Pool size > max accepted", 100, asyncTaskManager.getAsynchronousTaskPoolSize());
    }
    
    public void test_PoolSizeChanges() {
        int poolSizeInitial= asyncTaskManager.getAsynchronousTaskPoolSize();
        int poolSizeMax= 100;
        asyncTaskManager.setAsynchronousTaskPoolSize(poolSizeInitial);
        assertEquals("pool size change problem", poolSizeInitial, asyncTaskManager.getAsynchronousTaskPoolSize());
        // Steps the size up one at a time from 1 to the cap of 100, then back down to 1, checking
        // that each value is reported exactly as set.
        for (int i= 1; i <= poolSizeMax; i++) {
            asyncTaskManager.setAsynchronousTaskPoolSize(i);
            assertEquals("pool size change problem", i, asyncTaskManager.getAsynchronousTaskPoolSize());
        }
        for (int i= poolSizeMax; i > 0; i--) {
            asyncTaskManager.setAsynchronousTaskPoolSize(i);
            assertEquals("pool size change problem", i, asyncTaskManager.getAsynchronousTaskPoolSize());
        }
    }
    
    /**
     * Verify that the actual number of threads in the task's ThreadGroup matches the configured pool size
     */
    public void test_PoolSizeChangeCountThreads() {
    	String message = "# of threads in threadgroup doesn't match poolSize";
        // The thread group must hold one active thread per pool slot, both at the initial size and
        // right after growing to 100.
        assertEquals(message, asyncTaskManager.getAsynchronousTaskPoolSize(), asyncTaskManager.getThreadGroup().activeCount());
        asyncTaskManager.setAsynchronousTaskPoolSize(100);
        assertEquals(message, 100, asyncTaskManager.getThreadGroup().activeCount());
        asyncTaskManager.setAsynchronousTaskPoolSize(1);
        // be patient waiting for the reduction
        int tries= 0;
        do {
        	sleep(1000);
        } while ((++tries <= 5) && asyncTaskManager.getThreadGroup().activeCount() != 1);
        assertEquals(message, 1, asyncTaskManager.getThreadGroup().activeCount());
    }


    /**
     * Verify that unscheduling a task within its run() body works
     * 
     * @throws InterruptedException
     */
    public void testUnschedule_uninterruptableRunningTask() throws InterruptedException {
    	// The latch lets the test remove the task while its run body is executing, before the task
    	// goes on to schedule another.
    	CountDownLatch latch= new CountDownLatch(1);
    	AsyncTaskScheduleAnother task= new AsyncTaskScheduleAnother(asyncTaskManager, latch); 
        asyncTaskManager.addAsynchronousTask(task);
        // wait for task to run
        latch.await();
        // should have time to do the following before tasks tries to schedule itself
        asyncTaskManager.removeAsynchronousTask(task, true);
    }
    
    public void testUnschedule_interruptRunningTask() throws InterruptedException {
    	LongRunningTask task= new LongRunningTask();
        asyncTaskManager.addAsynchronousTask(task);
        // Waiting until the task is running makes the removal hit a task that is executing rather
        // than one still queued.
        task.waitTillRunning();
        asyncTaskManager.removeAsynchronousTask(task, true);
    }
    
    public void testUnschedule_killOutOfControlTask() throws InterruptedException {
    	// Same add, wait and remove sequence as the test above, with the task built with its flag
    	// set.
    	LongRunningTask task= new LongRunningTask(true);
        asyncTaskManager.addAsynchronousTask(task);
        task.waitTillRunning();
        asyncTaskManager.removeAsynchronousTask(task, true);
    }
    
    public void testUnschedule_killOutOfControlTaskImmediate() throws InterruptedException {
    	// Same sequence again, with the flag set and a second argument of 0.
    	LongRunningTask task= new LongRunningTask(true, 0);
        asyncTaskManager.addAsynchronousTask(task);
        task.waitTillRunning();
        asyncTaskManager.removeAsynchronousTask(task, true);
    }

    /**
     * An interrupt is swallowed, so it only cuts one wait short and the polling loop carries on.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e1) {};
    }

}
