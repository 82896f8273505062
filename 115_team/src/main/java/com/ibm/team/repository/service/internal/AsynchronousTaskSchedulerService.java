package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.distributed.InMemorySignal;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptorListener;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IPostOutermostTransactionTask;
import com.ibm.team.repository.service.IScheduledTask;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.scheduler.AsynchronousTaskManager;
import com.ibm.team.repository.service.internal.scheduler.AsynchronousTaskRegistry;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskDescriptor;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.emf.ecore.EObject;

public class AsynchronousTaskSchedulerService extends
		AbstractService
		implements
		IExtensionServiceElementDescriptorListener<IAsynchronousTask>,
		IAsynchronousTaskSchedulerService,
		IInternalAsynchronousTaskSchedulerService,
		IAsynchronousTaskSchedulerAdminService
{
	
	private static final String NLS_ErrorCreatingTask = "AsynchronousTaskSchedulerService.ErrorCreatingTask"; //$NON-NLS-1$
	private static final String NLS_ErrorExitingReadOnlyMode = "AsynchronousTaskSchedulerService.ErrorExitingReadOnlyMode"; //$NON-NLS-1$
	private static final String NLS_ExceptionInScheduledTask = "AsynchronousTaskSchedulerService.ExceptionInScheduledTask"; //$NON-NLS-1$
	private static final String NLS_FailedToRemoveTask = "AsynchronousTaskSchedulerService.FailedToRemoveTask"; //$NON-NLS-1$
	private static final String NLS_FailedToScheduleTask = "AsynchronousTaskSchedulerService.FailedToScheduleTask"; //$NON-NLS-1$
	private static final String NLS_FailedToUnscheduleTask = "AsynchronousTaskSchedulerService.FailedToUnscheduleTask"; //$NON-NLS-1$
	private static final String NLS_MigrationInProgress = "AsynchronousTaskSchedulerService.MigrationInProgress"; //$NON-NLS-1$
	private static final String NLS_NoSuchTask = "AsynchronousTaskSchedulerService.NoSuchTask"; //$NON-NLS-1$
	private static final String NLS_RemovedJob = "AsynchronousTaskSchedulerService.RemovedJob"; //$NON-NLS-1$
	private static final String NLS_SchedulingTask = "AsynchronousTaskSchedulerService.SchedulingTask"; //$NON-NLS-1$
	private static final String NLS_UnschedulingTask = "AsynchronousTaskSchedulerService.UnschedulingTask"; //$NON-NLS-1$

	private static final String CONFIG_PROPERTY_ASYNC_POOL_SIZE_PROPERTY_NAME = "scheduler.async.poolsize";
	
	private static final String CONFIG_PROPERTY_ALLOWED_TASKS = "scheduler.allowed.tasks"; //$NON-NLS-1$

	private static final JazzLog log = JazzLog.getLog(
			"com.ibm.team.repository.service.internal.scheduler",
			AsynchronousTaskSchedulerService.class);

	private static final Messages messages = Messages
	.getMessages(AsynchronousTaskSchedulerService.class);

	
	// The table of all known tasks and the components which define them.
	// The registry is created on start up.
	private volatile AsynchronousTaskRegistry registry;
	
	// The set of tasks which are activated. This map is populated by the
	// activation notifications from the registry: the 'activated' and
	// 'deactivated' methods add to and remove from the map.
	private final ConcurrentMap<ComponentTaskPair, IScheduledTask> activatedTasks = new ConcurrentHashMap<ComponentTaskPair, IScheduledTask>();
	
	private final ConcurrentMap<ComponentTaskPair, IPostOutermostTransactionTask> postOutermostTransactionTasks =  new ConcurrentHashMap<ComponentTaskPair, IPostOutermostTransactionTask>();
	
	// The task and thread management is responsibility of this component
	private volatile IAsynchronousTaskManager taskManager;
	
	private final ConcurrentMap<ComponentTaskPair, IScheduledTask> tasksSuspendedDuringReadOnlyMode = new ConcurrentHashMap<ComponentTaskPair, IScheduledTask>();
	private volatile Thread readOnlyModePollingThread;
	
	private final List<String> allowedServices = new ArrayList<String>( 17 );

	/**
	 * The value -1 means the service is not active, 0 means running, and any positive value counts
	 * nested suspend calls that are still waiting for a resume.
	 */
	private final AtomicInteger suspendCount = new AtomicInteger( -1 );

	private static final int READ_ONLY_MODE_POLLING_THREAD_INTERVAL = 5000; // 5 seconds
	
	
	public void schedule(String componentId, String taskId)
			throws TeamRepositoryException {
		validateComponentAndTask(componentId, taskId);
		
		ComponentTaskPair qualifiedId = new ComponentTaskPair(componentId, taskId );
		IScheduledTask task = activatedTasks.get(qualifiedId);
		if (task != null) {
			if (log.isDebugEnabled())
				log.debugMsg(NLS_SchedulingTask, 
						new Object[] { taskId, componentId, task.getFixedDelay() });
			
			task.setCancelled(false);
			addTaskToSchedule(qualifiedId, task, true);
		}

	}

	public void unschedule(String componentId, String taskId)
			throws TeamRepositoryException {
		validateComponentAndTask(componentId, taskId);
		
		ComponentTaskPair qualifiedId = new ComponentTaskPair(componentId, taskId );
		IScheduledTask task = activatedTasks.get(qualifiedId);
		if (task != null) {
			log.debugMsg(NLS_UnschedulingTask, new Object[] { taskId, componentId });
			removeTaskFromSchedule(qualifiedId, task, false);
		}

	}

	@Override
	protected void activate() 
	{
		allowedServices.clear();
		
		activatedTasks.clear();
		postOutermostTransactionTasks.clear();
		tasksSuspendedDuringReadOnlyMode.clear();
		
		final IBaseServerDescriptionService descriptionService = getService( IBaseServerDescriptionService.class );
		
		if ( getBooleanConfigProperty( "scheduler.migration.mode.enabled" ) ) //$NON-NLS-1$
		{
			log.warnMsg( NLS_MigrationInProgress );

			final String fullyQualifiedIdsString = getStringConfigProperty( CONFIG_PROPERTY_ALLOWED_TASKS );
			onlyAllowTheseTasksToRun( fullyQualifiedIdsString );
		}
		else
		{
			try
			{
				if ( isGlobalServerRenameInProgress() )
				{
					// An empty list allows no task at all, so while the rename is in progress
					// every scheduled task is held in tasksSuspendedDuringReadOnlyMode.
					onlyAllowTheseTasksToRun( "" );
					
					readOnlyModePollingThread = ThreadHelper.createThread(
						new Runnable()
						{
							public void run()
							{
								log.debug( "The scheduler read-only mode polling thread started." );
								
								// The loop ends when deactivate clears this field, or returns once
								// the rename has finished and the held tasks have been
								// rescheduled.
								while ( readOnlyModePollingThread != null )
								{
									try
									{
										// Interrupts are ignored here; deactivate interrupts the
										// sleep only so the null check on the field above is seen
										// sooner.
										Thread.sleep( READ_ONLY_MODE_POLLING_THREAD_INTERVAL );
									}
									catch ( InterruptedException e )
									{
										// ignore
									}
									
									try
									{
										log.debug( "The scheduler read-only mode polling thread is checking the read-only mode state." );
										
										if ( isGlobalServerRenameInProgress() )
										{	
											continue;
										}
										
										rescheduleTasksAfterExitingReadOnlyMode();
										
										log.debug( "The scheduler read-only mode polling thread exited." );

										return;
									}
									catch ( TeamRepositoryException e )
									{
										// On failure the loop keeps polling and tries again after
										// the next interval.
										log.errorMsg( NLS_ErrorExitingReadOnlyMode, e );
									}
								}
							}
						}, 
						"Asynchronous scheduler read-only mode polling thread",
						descriptionService );
					
					readOnlyModePollingThread.start();
				}
			}
			catch ( TeamRepositoryException e )
			{
				// A failure to read the rename state aborts activation.
				throw new RuntimeException( e );
			}
		}
		
		// Only from here on do suspend and resume calls succeed; before this point the count is
		// still -1 from construction or from a previous deactivate.
		suspendCount.set( 0 );
		
		final IComponentService componentService = getService( IComponentService.class );
		final ICounterService counterService = getService( ICounterService.class );
		
		//	We must clear the existing local task queue - otherwise this may
		// be left over from a previous activation.
		localTasks.clear();

		// Work out our cluster node id.
		IDistributedOperationService operationService = getService (IDistributedOperationService.class);
		clusterNodeId = operationService.humanReadableNodeId();

		//  Create the task manager
		taskManager = AsynchronousTaskManager.create( counterService, descriptionService );
		
		// When the property is not set, the pool size stays at the task manager's default.
		final Integer poolSize = getIntegerConfigProperty( CONFIG_PROPERTY_ASYNC_POOL_SIZE_PROPERTY_NAME );
		if ( poolSize != null )
		{
			taskManager.setAsynchronousTaskPoolSize( poolSize );
		}
		
		// Create the active registry of background tasks.
		registry = new AsynchronousTaskRegistry(componentService, this, operationService.isInCluster());
		// Starting the registry delivers activated callbacks that call addTaskToSchedule, so the
		// task manager, clusterNodeId and localTasks must already be ready at this point.
		registry.start();

		// Start the local tasks scheduling thread
		// from this point, tasks which are pending this local node shall be
		// scheduled for execution.
		localTasksSchedulingThread = ThreadHelper.createThread(
				new Runnable() { public void run() { runQueueingLoop(); } },
				"Asynchronous local task scheduler", //$NON-NLS-1$
				descriptionService );
		localTasksSchedulingThread.start();
	}

    /**
     * Stops the registry, the task manager and the scheduling threads, and
     * clears the local task state.
     */
	@Override
	protected void deactivate()
	{
		// The registry is stopped first so no new activations arrive while the task manager and
		// the threads are torn down.
		registry.stop();
		
		stopTaskManager();
		
		localTasks.clear();
		
		registry = null;
		taskManager = null;
		
		allowedServices.clear();
		
		suspendCount.set( -1 );

		activatedTasks.clear();
		postOutermostTransactionTasks.clear();
		
		// Shut down the local task scheduling thread.
		final Thread tempLocalTaskThread = localTasksSchedulingThread; 
		// The field is cleared before the interrupt so the queueing loop sees null and leaves its
		// while loop.
		localTasksSchedulingThread = null;
		tempLocalTaskThread.interrupt();

		// The signal is triggered as well, in case the thread is waiting on a latch and the
		// interrupt alone does not reach it.
		localAppendSignal.trigger();
		try {
			tempLocalTaskThread.join();
		}
		catch ( InterruptedException e ) {
			log.warn("The scheduling thread (local) did not stop cleanly.", e );
		}
		
		if ( readOnlyModePollingThread != null )
		{
			final Thread tempReadOnlyModePollingThread = readOnlyModePollingThread; 
			// Clearing the field is the exit condition of the polling loop; the interrupt ends its
			// sleep early.
			readOnlyModePollingThread = null;
			tempReadOnlyModePollingThread.interrupt();
			
			try {
				tempReadOnlyModePollingThread.join();
			}
			catch ( InterruptedException e ) {
				log.warn("The scheduling read-only mode polling thread did not stop cleanly.", e );
			}
		}
		
		tasksSuspendedDuringReadOnlyMode.clear();
	}
	
	private void stopTaskManager()
	{
		// Outside test mode the manager waits for running tasks without a limit; in test mode it
		// forces a stop after 30 seconds.
		if ( ! shouldWaitForTaskShutdown() )
		{
			taskManager.setForceStop( getShutdownWaitTime() );
		}
		taskManager.stop();
	}
	
	/**
	 * 
	 * @return if tasks should be allowed to shutdown cleanly
	 */
	private boolean shouldWaitForTaskShutdown()
	{
		final boolean isServerInTestMode = Boolean.parseBoolean( System.getProperty( "com.ibm.team.repository.testMode" ) ); //$NON-NLS-1$
		
		return ! isServerInTestMode;
	}

	/**
	 * @return the number of milliseconds to wait for running tasks to complete
	 */
	private long getShutdownWaitTime()
	{
		// 30 seconds, expressed in milliseconds.
		return 30 * 1000;
	}
	
	/**
	 * Loop repeatedly until we've been de-activated, re-evaluating the tasks
	 * that need to be run and when.
	 */
	private void runQueueingLoop()
	{
		while ( localTasksSchedulingThread != null )
		{
			try
			{
				runQueueingLoopOnce();
			}
			catch ( InterruptedException e )
			{
				// Returning sends us back round the outer while loop
				// If the service has been deactivated then the scheduling
				// thread field will be null.
			}
		}

	}
	
	/**
	 * Result of one queuing pass: whether any due task was held back by a suspend, and the
	 * earliest future start date seen.
	 */
	static class QueueResult {
		private final boolean skippedDueToSuspend;
		private final Date nextTaskDate;
		public QueueResult(boolean skippedDueToSuspend, Date nextTaskDate) {
			super();
			this.skippedDueToSuspend = skippedDueToSuspend;
			this.nextTaskDate = nextTaskDate;
		}
		
		/**
		 * @return the next task date; may be null
		 */
		public Date getNextTaskDate() {
			return nextTaskDate;
		}
		public boolean getSkippedDueToSuspend() {
			return skippedDueToSuspend;
		}
		
		/**
		 * Merge this QueueResult with another QueueResult - produces
		 * a new QueueResult which represents state of queuing as of both
		 * this QueueResult and other.
		 * @param other
		 * @return the merged result
		 */
		public QueueResult merge(QueueResult other) {
			// Skipped flags combine with OR and the earlier of the two dates wins, so for example
			// 10:05 merged with 10:02 gives 10:02, and a null date yields to any non-null one.
			boolean mergedSkip = skippedDueToSuspend | other.skippedDueToSuspend;
			Date mergedNextDate = null;
			// Remember, next task date is the next (earliest) date the task
			// is *scheduled * to run, so we want to return the earliest of
			// the two times in this case
			if (nextTaskDate != null) {
				if (other.nextTaskDate != null) {
					if (nextTaskDate.before(other.nextTaskDate)) {
						mergedNextDate = nextTaskDate;
					} else {
						mergedNextDate = other.nextTaskDate;
					}
				} else {
					mergedNextDate = nextTaskDate;
				}
			} else {
				mergedNextDate = other.nextTaskDate;
			}
			return new QueueResult(mergedSkip, mergedNextDate);
		}
		
	}
	
	private QueueResult queuePendingTasks() {
		boolean skippedDueToSuspend = false;
		Date nextTaskDate = null;
		Date now = new Date(System.currentTimeMillis());
		
		for (Map.Entry<ComponentTaskPair, IScheduledTask> localTask : activatedTasks.entrySet()) {
			ComponentTaskPair taskKey = localTask.getKey();
			IScheduledTask task = localTask.getValue();

			// Get the task state.
			TaskState taskState = null;
			
			// First check the snapshot
			taskState = futureTasksMapCache.get(taskKey);
			// A cached entry is trusted only while its start date is still in the future; once
			// due, the live entry in localTasks is read so a concurrent reschedule or unschedule
			// is seen.
			if (taskState == null || taskState.getNextStartDate().compareTo(now) <= 0) {
				// Fall back to the current tasks map
				taskState = localTasks.get(taskKey);
			}

			// Make sure state is valid, and task is not running.
			// It would be rare that we got here if the task went from null (not there) to running in the
			// 2 statements above, but it could happen so check anyway.
			if (taskState == null || taskState.getRunningDate() != null) {
				continue;
			}

			Date taskStartDate = taskState.getNextStartDate();
			
			// Tasks not yet due are cached and the earliest start date is tracked, so the caller
			// can sleep exactly until the next one is due.
			if (taskStartDate.compareTo(now) > 0) {
				futureTasksMapCache.put(taskKey, taskState);
				if (nextTaskDate == null ||
					taskStartDate.compareTo(nextTaskDate) < 0) {
					nextTaskDate = taskStartDate;
				}
				continue;
			}

			// Can we schedule a new task?
			if (suspendCount.get() == 0) {
				// Yes - the task is due, so drop it from the future task cache
				futureTasksMapCache.remove(taskKey);
		
				// We set the task to be running and then replace it in the map, after that
				// we can use @task@ to add it to the task queue
				TaskState newState = taskState.startTask(now);
		
				// See if this is still the state we think it is
				// - this is to cope with the unschedule calling right now...
				if (!localTasks.replace(taskKey, taskState, newState)) {
					continue;
				}
		
				try {
					taskWaiting(taskKey.getComponentId(), taskKey.getTaskId(), TaskType.SCHEDULED);
					taskManager.addAsynchronousTask(task);
				}
				catch (TeamRepositoryException e) {
					getLog().warn("An unexceptected TeamRepositoryException was thrown.", e);
				}
				continue;
			}
	
			// Scheduling suspended
			skippedDueToSuspend = true;
		}
		
		// A null next date means no task is waiting on time, and the caller then sleeps until
		// signalled.
		return new QueueResult(skippedDueToSuspend, nextTaskDate);
	}
	
	// Signal triggered whenever the local task schedule changes, to wake up
	// the queueing loop.
	private final InMemorySignal localAppendSignal = new InMemorySignal();

	/**
	 * The clustered node id for this server instance.
	 */
	private volatile String clusterNodeId; 
	
	/*
	 * The scheduling thread for tasks pending for the local node.
	 * This thread is responsible for checking the local tasks for tasks whose
	 * next-start-date is in the past, and assigning these tasks to the task manager
	 * for execution.
	 */
	private volatile Thread localTasksSchedulingThread;
	
	/**
	 * Queues all due tasks once, then waits until the next task is due or the
	 * schedule changes.
	 */
	private void runQueueingLoopOnce() throws InterruptedException 
	{
		// The latch is registered before queuing so a trigger that fires while tasks are being
		// queued still wakes the wait that follows instead of being lost.
		CountDownLatch latch = new CountDownLatch(1);
		
		localAppendSignal.watch(latch);
		try
		{
		
			// Add all future tasks which don't have a running date that is pending
			QueueResult result = queuePendingTasks();
			
			// Try to wait for the next time we would need to queue tasks.
			// If no tasks, wait forever...
				Date now = new Date(System.currentTimeMillis());
			long howLongToSleep;
			Date nextTaskDate = result.getNextTaskDate();
				if (nextTaskDate == null) {
					// A value of -1 means wait without a timeout until the signal fires.
					howLongToSleep = -1;
				} else {
					// Could have a really small wait...
					howLongToSleep = nextTaskDate.getTime() - now.getTime();
					// Already processed all tasks that can be run
					if (howLongToSleep <= 0) {
					// Returning here makes the outer loop run another pass at once, because a task
					// became due while this pass was running.
					return;
				}
			}
				
			// When a due task was skipped because of a suspend, the wait has no timeout; resuming
			// from a count of one triggers the signal that ends it.
			if (result.getSkippedDueToSuspend()) {
				// Now suspended - see if we are suspended
				if (suspendCount.get() == 0) {
					// no - task another pass over the queue
					return;
				} else {
					// Wait forever - we'll be notified when resume is called
					howLongToSleep = -1;
				}
			}
			
			if (howLongToSleep == -1) {
				latch.await();
			} else {
				latch.await(howLongToSleep, TimeUnit.MILLISECONDS);
			}
		} finally {
			// Always unwatched, even when the wait is interrupted, so stale latches do not pile up
			// in the signal.
			localAppendSignal.unwatch(latch);
		}
	}


	
	/**
     * Call to (re)schedule a task that must be regularly executed.
     * 
	 * @param task the task to be scheduled
	 * @param replaceRunningTask true if the running task should be replaced,
	 * false if the running task should be left as is
	 * @throws TeamRepositoryException
	 */
	private void addTaskToSchedule(ComponentTaskPair qualifiedId, IScheduledTask task, boolean replaceRunningTask) 
				throws TeamRepositoryException
	{
		IAsynchronousTaskDescriptor descriptor = registry.getAsynchronousTaskDescriptor(
													qualifiedId.getComponentId(), 
													qualifiedId.getTaskId());
		if (descriptor != null) {
			if ( ensureTaskIsAwareOfApplicationMigrationMode( descriptor.getExtensionServiceElementDescriptor() ) )
		{
			// A descriptor that is missing, or whose class lacks the migration annotation on the
			// JTS, is silently not scheduled.
			addTaskToSchedule(qualifiedId, task, replaceRunningTask, localTasks, localAppendSignal);
		}
	}
	}
	
    private void addTaskToSchedule(ComponentTaskPair qualifiedId, IScheduledTask task, boolean replaceRunningTask,
    		ConcurrentHashMap<ComponentTaskPair, TaskState> taskMap, InMemorySignal lastUpdate) 
            throws TeamRepositoryException
	{
		String componentId = qualifiedId.getComponentId();
		String taskId = qualifiedId.getTaskId();
		
		// A cancelled task loses its pending entry and only listeners are told; nothing is
		// scheduled.
		if ( task.isCancelled() )
		{
			// See if the task is active in the tasksMap
			TaskState taskState = taskMap.get(qualifiedId);
			if (taskState != null)
			{
				// Remove this task state
				//  - we don't care if the remove was a success, or if someone has already removed
				taskMap.remove(qualifiedId, taskState);
			}

			// notify the listeners.
			taskCancelled(componentId, taskId, TaskType.SCHEDULED);
			return;
		}
		
		if ( isReadOnlyMode() )
		{	
			final String id = new StringBuilder().append( componentId ).append( '.' ).append( taskId ).toString();

			// Ids are matched as "componentId.taskId" against the configured allowed list.
			if ( ! allowedServices.contains( id ) )
			{
				// Tasks are only remembered for rescheduling while a rename is in progress;
				// blocked during plain migration they are just reported as unscheduled.
				if ( isGlobalServerRenameInProgress() )
				{
					if ( log.isDebugEnabled() )
					{
						log.debug( "Suspending task in read-only mode: {0}", qualifiedId.getQualifiedId() );
					}
					
					tasksSuspendedDuringReadOnlyMode.put( qualifiedId, task );					
				}
				
				taskUnscheduled( componentId, taskId, TaskType.SCHEDULED );
				
				return;
			}
		}
		

		long delay = task.getFixedDelay();
		// A fixed delay of -1 leaves the task out of the local schedule entirely.
		if (delay != -1) {
			// A fixed delay of -1 means the task is not scheduled here.
			Calendar nextStartDateCalendar = Calendar.getInstance();
			nextStartDateCalendar.setTimeInMillis( System.currentTimeMillis() );
			// The delay is in seconds; for example a delay of 300 started at 10:00:00 gives a next
			// start of 10:05:00.
			nextStartDateCalendar.add( Calendar.SECOND, (int)delay );
			TaskState newState = new TaskState(nextStartDateCalendar.getTime(), null, clusterNodeId);
			
			// Remove our task locally from cached map
			futureTasksMapCache.remove(qualifiedId);
			
			if ( replaceRunningTask) {
				// see if the context is previously scheduled
				TaskState state = taskMap.get(qualifiedId);
				// Only a running entry is removed; a pending one is left in place so the
				// putIfAbsent below keeps its existing start date.
				if (state != null && state.getRunningDate() != null) {
					// Remove this task state. This map entry was a running task, and we want to remove
					// it, otherwise the new task will never replace the old running task.
					taskMap.remove(qualifiedId, state);
				}
			}

			// If an entry is already present nothing changes and no listener is notified, so a
			// duplicate schedule call keeps the original time.
			if (taskMap.putIfAbsent(qualifiedId, newState) == null) {
				if (log.isDebugEnabled())
					log.debug("The task {0} has been scheduled to execute at {1}.",
							new Object[] { qualifiedId.getQualifiedId(), nextStartDateCalendar.getTime() });
				taskScheduled(componentId, taskId, TaskType.SCHEDULED);
				// Wakes the queueing loop so a start date earlier than the one it is sleeping for
				// is honoured.
				lastUpdate.trigger();
			}
		}
	}
	
	/**
     * Remove the given task from the schedule and from the task manager.
     * 
     * @param task
     *            the task to be removed.
     * @param waitForRunningTasks
     *            whether to wait for running instances of the task.
     * @throws TeamRepositoryException
     *             if the task cannot be unscheduled.
     */
	private void removeTaskFromSchedule(ComponentTaskPair qualifiedId, IScheduledTask task, boolean waitForRunningTasks) 
				throws TeamRepositoryException {
		removeTaskFromSchedule(qualifiedId, task, localTasks);
		
		// Remove from the running tasks
		try
		{
			// Now if the task is running, allow it a graceful shutdown
			taskManager.removeAsynchronousTask( task, waitForRunningTasks );
		}
		catch (InterruptedException e) {
			String message = messages.getServerString( NLS_FailedToRemoveTask, qualifiedId.getQualifiedId() );
			throw new TeamRepositoryException( message, e );
		} finally {
			// notify the listeners.
			taskUnscheduled(qualifiedId.getComponentId(), qualifiedId.getTaskId(), TaskType.SCHEDULED);
		}

	}
	
	private void removeTaskFromSchedule(ComponentTaskPair qualifiedId, IScheduledTask task,
    		ConcurrentHashMap<ComponentTaskPair, TaskState> taskMap) {
		// See if the task is active in the tasksMap
		TaskState taskState = taskMap.get(qualifiedId);
		if (taskState != null)
		{
			// Remove this task state
			boolean removed = taskMap.remove(qualifiedId, taskState);
			// The task is marked cancelled only when this call removed the entry, so a concurrent
			// remove does not cancel a task twice.
			if (removed) {
				task.setCancelled(true);
			}
			if (removed && log.isDebugEnabled()) {
				log.debugMsg( NLS_RemovedJob, new Object[] { qualifiedId.getTaskId() } );
			}
		}
	}

	private void validateComponentAndTask(final String componentId, final String taskId)
	throws TeamRepositoryException
	{
		final IComponentService componentService = getService( IComponentService.class );

		final boolean isValid = componentService.isValidComponent(componentId);
		if ( !isValid )
		{
			final String template = "Invalid component id specified for asynchronous task. Component Id: ''{0}'', Task Id: ''{1}''"; //$NON-NLS-1$
			final String message = NLS.bind(template, componentId, taskId);
			throw new TeamRepositoryException(message);
		}

		IAsynchronousTaskDescriptor descriptor = registry.getAsynchronousTaskDescriptor(componentId, taskId);
		if (descriptor == null)
		{
			final String template = "Invalid task id specified for asynchronous task. Component Id: ''{0}'', Task Id: ''{1}''"; //$NON-NLS-1$
			final String message = NLS.bind(template, componentId, taskId);
			throw new TeamRepositoryException(message);
		}
	}
	
	private static final Set<String> previouslyWarnedTasks = new HashSet<String>();

	private boolean ensureTaskIsAwareOfApplicationMigrationMode( final IExtensionServiceElementDescriptor<IAsynchronousTask> descriptor )
	throws TeamRepositoryException
	{
		final IServerModeService serverModeService;
		try
		{
			// getService throws IllegalArgumentException when the caller's scope cannot reach the
			// service; the task is then allowed.
			serverModeService = getService( IServerModeService.class );
		}
		catch ( IllegalArgumentException e )
		{
			// The scope of the task that's asking us to check this is too low for the service its trying to use, so just return true
			return true;
		}

		// The annotation is only required on a Jazz Team Server; on other servers every task is
		// allowed.
		if(!serverModeService.isThisJazzTeamServer()){
			return true;
	}
	
		Class<IAsynchronousTask> taskClass;
		try {
			taskClass = descriptor.getImplementationClass();
		} catch (ClassNotFoundException e) {
			throw new InternalRepositoryException(e);
		} //this does NOT instantiate the class
		AwareOfApplicationMigrationMode annotation = taskClass.getAnnotation(AwareOfApplicationMigrationMode.class);
		if(annotation == null){
			String taskClassName = taskClass.getName();
			// The set is static and shared by all instances, so the lock guards it across services
			// and each class is logged once per JVM.
			synchronized(previouslyWarnedTasks){
				// Only warn once per task class; the task is still not scheduled
				if(previouslyWarnedTasks.contains(taskClassName)){
					return false;
				}
				
				log.error("The async task {0} is registered in the JTS, but does not have the AwareOfApplicationMigrationMode annotation on it's implementation class. This task will not be scheduled for execution. Please see adoption item 151552 for details of how to fix this." , taskClassName ); //$NON-NLS-1$
				previouslyWarnedTasks.add( taskClassName );
			}

			return false;
		}
		
		return true;
	}

	public void activated(IExtensionServiceElementDescriptor<IAsynchronousTask> descriptor) {
		try {
			IAsynchronousTask task = descriptor.getImplementation();
			final String taskId = task.getTaskId();
			final String componentId = task.getComponentId();
			ComponentTaskPair pair = new ComponentTaskPair(componentId, taskId );
			// schedule this task
			if ( task instanceof IScheduledTask) {
				IScheduledTask scheduledTask = (IScheduledTask)task;
				// The task is put into the map before it is scheduled, because schedule and
				// unschedule only act on tasks found in activatedTasks.
				activatedTasks.put(pair, scheduledTask);
				notifyListenerOfScheduledTaskAdded(componentId, taskId, scheduledTask.getRunAsUserId(), scheduledTask.getFixedDelay());
				// clear any previous cancellation
				scheduledTask.setCancelled(false);
				try {
					boolean replaceExisting = false;
					// Existing entries are not replaced on activation, so a running instance is
					// left to finish.
					addTaskToSchedule(pair, scheduledTask, replaceExisting);
				}
				catch (TeamRepositoryException e) {
					log.errorMsg( NLS_FailedToScheduleTask, new Object[] { taskId, componentId } );
				}
			} else 
			if ( task instanceof IPostOutermostTransactionTask ) {
				postOutermostTransactionTasks.put(pair, (IPostOutermostTransactionTask)task);
				notifyListenersOfPostOutermostTransactionTaskAdded( componentId, taskId );
			}
		}
		catch ( TeamServiceRegistryException e )
		{
			log.errorMsg( NLS_ErrorCreatingTask, e, descriptor.getImplementationClassAttribute() );
		}
	}
	
	public void deactivated(	IExtensionServiceElementDescriptor<IAsynchronousTask> descriptor ) {
		try {
			IAsynchronousTask task = descriptor.getImplementation();
			final String taskId = task.getTaskId();
			final String componentId = task.getComponentId();
			ComponentTaskPair qualifiedId = new ComponentTaskPair(componentId, taskId );
			// unschedule this task
			if ( task instanceof IScheduledTask) {
				// Removed first so that the queueing loop and schedule calls stop seeing the task
				// before it is cancelled.
				activatedTasks.remove(qualifiedId);
				IScheduledTask scheduledTask = (IScheduledTask)task;
				//
				//   Remove this task definitively.
				//
				scheduledTask.setCancelled( true );
				notifyListenerOfScheduledTaskRemoved( componentId, taskId );
				try
				{
					// Waits for running instances, so deactivation blocks until they stop.
					removeTaskFromSchedule(qualifiedId, scheduledTask, true);
			} catch (TeamRepositoryException e) {
				log.errorMsg( NLS_FailedToUnscheduleTask, e, new Object[] { taskId, componentId } );
			}
			} else 
			if ( task instanceof IPostOutermostTransactionTask ) {
				postOutermostTransactionTasks.remove(qualifiedId);
				notifyListenersOfPostOutermostTransactionTaskRemoved( componentId, taskId );
			}
		}
		catch ( TeamServiceRegistryException e )
				{
			log.errorMsg( NLS_ErrorCreatingTask, e, descriptor.getImplementationClassAttribute() );
		}
	}

	
	public void executeTaskNow(final String componentId, 
						final String taskId, 
						final EObject[] parameters,
						final boolean success,
						final boolean wasReadOnly,
						final String contributorId,
						final UUID contributorHandle,
						final UUID contributorRecordHandle,
						final UUID[] contributorIdentities) 
						
					throws TeamRepositoryException 
	{
		validateComponentAndTask(componentId, taskId);
		
		IPostOutermostTransactionTask task = null;
		task = newPostOutermostTransactionTask(componentId, taskId, parameters, success, wasReadOnly, contributorId, contributorHandle, contributorRecordHandle, contributorIdentities );

		// Validate that we found the task
		if ( task == null) {
			// we didn't find a task with the task id specified.
			String message = messages.getServerString(NLS_NoSuchTask, taskId, componentId);
			throw new TeamRepositoryException(message);
		}
		
		// We have a task - schedule it to run now
			taskWaiting( componentId, taskId, TaskType.POST_TRANSACTION );
		// Post-transaction tasks skip the local schedule and are handed straight to the task
		// manager.
		taskManager.addAsynchronousTask(task);
	}
	
	private final ReadWriteLock listenLock = new ReentrantReadWriteLock();

	// safe listeners
	private final Set<ISchedulerAdminListener> listeners = new HashSet<ISchedulerAdminListener>( 2 );
	private final ConcurrentHashMap<ComponentTaskPair, TaskState> localTasks = new ConcurrentHashMap<ComponentTaskPair, TaskState>();
	private final ConcurrentHashMap<ComponentTaskPair, TaskState> futureTasksMapCache = new ConcurrentHashMap<ComponentTaskPair, TaskState>();

	/**
	 * Register an administrative listener of the task schedule
	 * @param listener the listener to be added. Must not be <code>null</code>.
	 * @throws IllegalArgumentException if the supplied listener is null.
	 */
	public void addAdminListener(ISchedulerAdminListener listener) {
		if ( listener == null )
			throw new IllegalArgumentException("listener must not be null"); //$NON-NLS-1$
		final Lock writeLock = listenLock.writeLock();
		writeLock.lock();
		try {
			listeners.add(listener);
			// Sent under the write lock so the new listener gets the current task lists before any
			// later add or remove notification reaches it.
			notifyListenerOfPostOutermostTransactionTasks(listener);
			notifyListenerOfScheduledTasks(listener);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Remove a previously registered listener.
	 * @param listener the listener to be removed
	 */
	public void removeAdminListener(ISchedulerAdminListener listener) {
		final Lock writeLock = listenLock.writeLock();
		writeLock.lock();
		try  {
			listeners.remove(listener);
		} finally {
			writeLock.unlock();
		}
	}

	private void taskRunning(final String componentId,
			final String taskId, TaskType taskType)
			throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.RUNNING, taskType);
	}
	
	private void taskCancelled(final String componentId,
			final String taskId, TaskType taskType)
			throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.CANCELLED, taskType);
	}

	private void taskScheduled(final String componentId,
			final String taskId, TaskType taskType)
			throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.SCHEDULED, taskType);
	}

	private void taskUnscheduled(final String componentId,
			final String taskId, TaskType taskType)
			throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.NOT_SCHEDULED, taskType);
	}

	private void taskError(final String componentId,
			final String taskId, Throwable error, TaskType taskType)
			throws TeamRepositoryException {
		log.errorMsg( NLS_ExceptionInScheduledTask, error, 
				new StringBuilder().append( componentId ).append( '.' ).append( taskId ).toString() );
		notifyListenerOfStateChange(componentId, taskId, error, ISchedulerAdminListener.STATES.ERROR, taskType);
	}

	private void taskWaiting(final String componentId,
			final String taskId, TaskType taskType)
			throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.WAITING, taskType);
	}


	public void notifyListenerOfStateChange(String componentId, String taskId, Throwable t, ISchedulerAdminListener.STATES state, TaskType taskType) throws TeamRepositoryException {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			if (!listeners.isEmpty()) {
				// Validation is done only when there are listeners, so an invalid id throws only
				// if someone would be notified.
				validateComponentAndTask(componentId, taskId);
			}
			for (ISchedulerAdminListener listener : listeners) {
				switch(taskType) {
				case SCHEDULED :
					listener.scheduledTaskUpdate(componentId, taskId, state);
					if (t != null) {
						listener.setError(componentId, taskId, t.getMessage());
					}
					
					break;
				case POST_TRANSACTION :
					listener.postOutermostTransactionTaskUpdate(componentId, taskId, state);
					if (t != null) {
						listener.setError(componentId, taskId, t.getMessage());
					}
					break;
				default:
					throw new TeamRepositoryException(NLS.bind("Unknown task type: {0}.", taskType));
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
		 * Notify the given listener of all unexecuted post-transaction tasks.
		 * @param listener
		 */
	private void notifyListenerOfPostOutermostTransactionTasks(ISchedulerAdminListener listener) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for  ( ComponentTaskPair pair : postOutermostTransactionTasks.keySet() ) {
				listener.addPostOutermostTransactionTask(pair.getComponentId(), pair.getTaskId());
			}
		}
		finally {
			lock.unlock();
		}
	}

	private void notifyListenerOfScheduledTasks(ISchedulerAdminListener listener) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (Map.Entry<ComponentTaskPair, IScheduledTask> entry : activatedTasks.entrySet()) {
				IScheduledTask task = entry.getValue();
				ComponentTaskPair pair = entry.getKey();
				listener.addScheduledTask(pair.getComponentId(), pair.getTaskId(), task.getRunAsUserId(), task.getFixedDelay());
			}
		}
		finally {
			lock.unlock();
		}
	}

	private void notifyListenersOfPostOutermostTransactionTaskAdded(String componentId, String taskId) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (ISchedulerAdminListener listener : listeners) {
				listener.addPostOutermostTransactionTask(componentId, taskId);
			}
		} finally {
			lock.unlock();
		}
	}

	public void notifyListenerOfScheduledTaskAdded(String componentId, String taskId, String runAsUser, long interval) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (ISchedulerAdminListener listener : listeners) {
				listener.addScheduledTask(componentId, taskId, runAsUser, interval);
			}
		} finally {
			lock.unlock();
		}
	}

	private void notifyListenersOfPostOutermostTransactionTaskRemoved(String componentId, String taskId) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (ISchedulerAdminListener listener : listeners) {
				listener.removePostOutermostTransactionTask(componentId, taskId);
			}
		} finally {
			lock.unlock();
		}
	}

	public void notifyListenerOfScheduledTaskRemoved(String componentId, String taskId) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (ISchedulerAdminListener listener : listeners) {
				listener.removeScheduledTask(componentId, taskId);
			}
		} finally {
			lock.unlock();
		}
	}
	

	/**
	 * Return a new task, or null if the task cannot be initialized.
	 * 
	 * @param componentId
	 * @param taskId
	 * @param parameters
	 * @param success
	 * @param wasReadOnly
	 * @param contributorId
	 * @param contributorHandle
	 * @param contributorRecordHandle
	 * @param contributorIdentities
	 * @return the new task, or null
	 */
	private IPostOutermostTransactionTask newPostOutermostTransactionTask(
			final String componentId,
			final String taskId,
			final EObject[] parameters,
			final boolean success,
			final boolean wasReadOnly,
			final String contributorId, 
			final UUID contributorHandle, 
			final UUID contributorRecordHandle, 
			final UUID[] contributorIdentities) 
	{
		
			final ComponentTaskPair pair = new ComponentTaskPair(componentId, taskId);
		// Returns null when no such post-transaction task has been activated; the caller turns
		// this into a NoSuchTask error.
		final IPostOutermostTransactionTask transactionTask = postOutermostTransactionTasks.get(pair);
		if (transactionTask == null)
		{
			return null;
		}
		
		// The repository URL is captured on the calling thread so that it can be restored in the
		// context of the worker thread.
		final String repoUrl = TeamServiceContext.getCurrent().getRepositoryURL();
		final IPostOutermostTransactionTask newTask =
			new IPostOutermostTransactionTask()
			{
				public void transactionFailed(EObject[] data) {
					transactionTask.transactionFailed(data);
				}

				public void transactionSucceeded(EObject[] data,
						boolean wasReadOnlyBoolean) {
						transactionTask.transactionSucceeded(data, wasReadOnlyBoolean);
				}
	
				public void executeTask() throws TeamRepositoryException 
				{
					final TeamServiceContext saved =
						setupContext(contributorId, contributorHandle, contributorRecordHandle, contributorIdentities);		
					try
					{
						AsynchronousTaskSchedulerService.this.taskRunning(getComponentId(), getTaskId(), TaskType.POST_TRANSACTION);
	
					if (success) {
						transactionSucceeded(parameters, wasReadOnly);
					} else {
						transactionFailed(parameters);
					}
				}
					catch (Throwable t) {
						AsynchronousTaskSchedulerService.this.taskError(getComponentId(), getTaskId(), t, TaskType.POST_TRANSACTION);
						return;
					}
					finally
					{
						// The impersonation is always popped, even after a failure, so the worker
						// thread is not left in the contributor's context.
						tearDownContext(saved);
					}
				}

				public String getTaskId()
				{
					return pair.getTaskId();
				}

				public String getComponentId()
				{
					return pair.getComponentId();
				}

				private final TeamServiceContext setupContext(
						final String contribId,
						final UUID contribHandle, 
						final UUID contribRecordHandle,
						final UUID[] contribIdentities)
				throws TeamRepositoryException
				{
					final TeamServiceContext saved =
						TeamServiceContext.pushImpersonation(contribId, contribHandle, contribRecordHandle, contribIdentities);
	
					TeamServiceContext.getCurrent().setRepositoryURL(repoUrl);
	
					return saved;
				}
					
				private final void tearDownContext(TeamServiceContext saved)
				throws InternalRepositoryException
				{
					TeamServiceContext.popImpersonation(saved);
				}
			};
		
		return newTask;
	}

	private void onlyAllowTheseTasksToRun( final String fullyQualifiedIdsString )
	{
		// Tokens are split on commas and trimmed; an empty or comma-only string adds nothing, so
		// no task is allowed.
		final StringTokenizer tokenizer = new StringTokenizer( fullyQualifiedIdsString, "," ); //$NON-NLS-1$
		
		final int count = tokenizer.countTokens();
		for ( int i = 0; i < count; i++ )
		{
			allowedServices.add( tokenizer.nextToken().trim() );
		}
	}

	private boolean isReadOnlyMode() throws TeamRepositoryException
	{
		// The system property is read through Boolean.getBoolean, so only a value of "true", in
		// any letter case, turns read-only mode on.
		final boolean isReadOnlyMode = isMigrationInProgress() || Boolean.getBoolean( "com.ibm.team.repository.service.internal.migratingRepository" ) || isGlobalServerRenameInProgress();//$NON-NLS-1$   

		return isReadOnlyMode;
	}

	public void suspendScheduledTaskExecution()
	{
		int value = suspendCount.get();
		// Suspending is refused while the count is -1, that is, before activate or after
		// deactivate.
		if ( value > -1 )
		{
			value = suspendCount.incrementAndGet();
			
			assertSuspended( value );
		}
		else
		{
			throw new IllegalStateException( "Service is not active" ); //$NON-NLS-1$
		}	
	}
	
	private void assertSuspended( final int value )
	{
		if ( value < 1 )
		{
			throw new IllegalStateException( new StringBuilder().append( "Suspend count should be at least 1, not " ).append( value ).toString() );//$NON-NLS-1$
		}
	}

	public void resumeScheduledTaskExecution()
	{
		int value = suspendCount.get();

		if ( value > -1 )
		{
			// Resuming when the count is already 0 throws, so a resume is never allowed to drive
			// the count below 0.
			assertSuspended( value );

			// getAndDecrement returns the value before the decrement, so a result of 1 means this
			// call brought the count down to 0.
			value = suspendCount.getAndDecrement();
			
			assertSuspended( value );
			
			if ( value == 1 )
			{
				// We have now transitioned from suspended to unsuspended, so we need to wake anyone up to process tasks
				localAppendSignal.trigger();
			}
		}
		else
		{
			throw new IllegalStateException( "Service is not active" ); //$NON-NLS-1$
		}
	}

	public boolean schedulerMigrationModeEnabled()
	{
		return isMigrationInProgress();
	}
	
	private boolean isMigrationInProgress()
	{
		return getBooleanConfigProperty( "scheduler.migration.mode.enabled" ); //$NON-NLS-1$
	}
	
	private void rescheduleTasksAfterExitingReadOnlyMode() throws TeamRepositoryException
	{
		log.debug( "Rescheduling {0} tasks after exiting read-only mode", tasksSuspendedDuringReadOnlyMode.size() );
		
		// Rescheduling does not replace running entries, and a task still blocked on the allowed
		// list is only reported as unscheduled.
		for ( final Map.Entry<ComponentTaskPair, IScheduledTask> entry : tasksSuspendedDuringReadOnlyMode.entrySet() )
		{
			addTaskToSchedule( entry.getKey(), entry.getValue(), false );
		}
		
		// Cleared after the loop; a task held again during the loop is removed too, and would then
		// not be rescheduled.
		tasksSuspendedDuringReadOnlyMode.clear();
	}
	
	private boolean isGlobalServerRenameInProgress() 
	throws TeamRepositoryException
	{
		return getGlobalServerRenameInProgressService().isApplicationRenameInProgress();
	}
	
	private IGlobalServerRenameProgressService getGlobalServerRenameInProgressService()
	{
		return getService( IGlobalServerRenameProgressService.class );
	}
}
