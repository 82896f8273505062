/*
 * Schedules repeating asynchronous tasks and runs on-demand post-transaction tasks. Extension
 * descriptors arrive through activated and deactivated, which record scheduled tasks and write
 * each one's next start time into one of two state maps: an in-memory map for node-scoped tasks or
 * a map from the distributed operation service for cluster-scoped ones. A thread started in
 * activate repeatedly scans both maps, claims due entries with a conditional replace, hands them
 * to the task manager, then waits on a latch released by the append signals or the next due time.
 * Admin listeners, guarded by a read-write lock, hear of task additions, removals and state
 * changes, and a suspend counter pauses queueing without dropping schedules.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.distributed.InMemoryMap;
import com.ibm.team.jfs.app.distributed.InMemorySignal;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptorListener;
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
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.distributed.RepoDistributedMapWrapper;
import com.ibm.team.repository.service.internal.distributed.RepoDistributedSignalWrapper;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.scheduler.AsynchronousTaskManager;
import com.ibm.team.repository.service.internal.scheduler.AsynchronousTaskRegistry;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskDescriptor;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;
import com.ibm.team.repository.service.internal.util.SerializeableSerializer;
import com.ibm.team.repository.service.internal.util.ThreadHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * Acts as the registry's descriptor listener, the public scheduling API and the admin API at once,
 * so all four roles share the same task maps and listener set.
 */
public class AsynchronousTaskSchedulerService extends AbstractService implements IExtensionServiceElementDescriptorListener<IAsynchronousTask>, IAsynchronousTaskSchedulerService, IInternalAsynchronousTaskSchedulerService, IAsynchronousTaskSchedulerAdminService {
    
    private static final String NLS_ERROR_CREATING_TASK= "AsynchronousTaskSchedulerService.ErrorCreatingTask"; //$NON-NLS-1$
    private static final String NLS_ERROR_NO_SUCH_TASK = "AsynchronousTaskSchedulerService.NoSuchTask"; //$NON-NLS-1$
    /**
     * Optional integer setting; when present it is passed to the task manager as the asynchronous
     * pool size during activate.
     */
    private static final String CONFIG_PROPERTY_ASYNC_POOL_SIZE_PROPERTY_NAME = "scheduler.async.poolsize"; //$NON-NLS-1$
    /**
     * Comma-separated list of componentId.taskId entries, read only when migration mode is on.
     */
    private static final String CONFIG_PROPERTY_ALLOWED_TASKS = "scheduler.allowed.tasks"; //$NON-NLS-1$

    
    private static Log LOGGER= LogFactory.getLog("com.ibm.team.repository.service.internal.scheduler"); //$NON-NLS-1$
    
    /**
     * Created and started in activate with this service as its listener, and cleared in
     * deactivate.
     */
    private AsynchronousTaskRegistry registry;
    
    /**
     * Scheduled tasks known on this node, keyed by component and task id; the queueing loop walks
     * this map, so a task absent here is never queued even if a state entry exists for it.
     */
    private ConcurrentMap<ComponentTaskPair, IScheduledTask> activatedTasks;
    /**
     * Registered post-transaction tasks; executeTaskNow wraps an entry from here rather than
     * running it directly.
     */
    private ConcurrentMap<ComponentTaskPair, IPostOutermostTransactionTask> postOutermostTransactionTasks;
    
    /**
     * Receives every task that is queued, both due scheduled tasks and post-transaction wrappers,
     * and is stopped in deactivate.
     */
    private IAsynchronousTaskManager taskManager;
    
    // list of all tasks that are allowed to run during migration Mode.  Enumerated as componentId.taskId
    private List<String> allowedServices;
    
    /**
     * Configuration flag only; duringMigration() also honours a system property, so use that
     * method for decisions.
     */
    private boolean duringMigration;
    
    /**
     * Guarded by listenLock: writers add or remove under the write lock, notifiers iterate under
     * the read lock.
     */
    private Set<ISchedulerAdminListener> listeners= new HashSet<ISchedulerAdminListener>(2);

    /**
     * Static so a missing-annotation error is logged once per implementation class across all
     * instances; access is synchronized on the set itself.
     */
    private static final Set<String> previouslyWarnedTasks = new HashSet<String>();
    
    /**
     * Number of outstanding suspend calls; while above zero the loop skips due tasks. It is null
     * outside the active period, which suspend and resume report as IllegalStateException.
     */
    private AtomicInteger suspendCount;
    /**
     * Volatile because deactivate sets it to null from another thread, and that null is the loop's
     * stop condition.
     */
    private volatile Thread schedulingThread;

    /**
     * Local signal wakes only this node's loop; it is triggered for node-scoped schedule changes,
     * on the final resume and on shutdown.
     */
    private IDistributedOperationService.IDistributedSignal localAppendSignal;
    /**
     * Cluster-wide signal named after this class, triggered when a cluster-scoped schedule is
     * added.
     */
    private IDistributedOperationService.IDistributedSignal globalAppendSignal;

    /**
     * Next-start and running state for node-scoped tasks, held in memory on this node only.
     */
    private IDistributedOperationService.IDistributedMap<ComponentTaskPair, TaskState> localTasks;
    /**
     * State for cluster-scoped tasks, obtained from the distributed operation service with
     * serializers for keys and TaskState values.
     */
    private IDistributedOperationService.IDistributedMap<ComponentTaskPair, TaskState> globalTasks;

	/**
	 * Created in activate; addAdminListener holds the write lock while replaying tasks, which
	 * works because a ReentrantReadWriteLock lets the write holder also take the read lock inside
	 * the notify methods.
	 */
	private ReadWriteLock listenLock;

    
    /**
     * Re-enables a known task and gives it a fresh start time even if it is currently marked
     * running; a valid id whose task is not in activatedTasks is silently ignored.
     */
    public void schedule(String componentId, String taskId) throws TeamRepositoryException {
    	validateComponentAndTask(componentId, taskId);
		
    	ComponentTaskPair qualifiedId = new ComponentTaskPair(componentId, taskId);
		IScheduledTask task= activatedTasks.get(qualifiedId);
		if(task != null) {
			if(LOGGER.isDebugEnabled()) {
				String template= Messages.getServerString("AsynchronousTaskSchedulerService.SchedulingTask"); //$NON-NLS-1$
				String message= NLS.bind(template, taskId, new Object[] {componentId, Long.valueOf(task.getFixedDelay())});
				LOGGER.debug(message);
			}
			
			// The flag must be cleared first, because addTaskToSchedule treats a cancelled task as
			// a request to drop its state.
			task.setCancelled(false);
			// Passing true removes a running state entry so the fresh putIfAbsent can succeed; a
			// waiting entry is left as it is.
			addTaskToSchedule(qualifiedId, task, true);
		}
    }
    
    /**
     * Removes the task's state from both maps and from the task manager without waiting for a run
     * in progress; validation throws for unknown ids.
     */
    public void unschedule(String componentId, String taskId) throws TeamRepositoryException {
    	
    	validateComponentAndTask(componentId, taskId);
    	
    	ComponentTaskPair qualifiedId = new ComponentTaskPair(componentId, taskId);
		IScheduledTask task= activatedTasks.get(qualifiedId);
		if(task != null) {
			if(LOGGER.isDebugEnabled()) {
				String template= Messages.getServerString("AsynchronousTaskSchedulerService.UnschedulingTask"); //$NON-NLS-1$
				String message= NLS.bind(template, taskId, new Object[] {componentId});
				LOGGER.debug(message);
			}
			// false means a running execution is not awaited, unlike deactivated which passes
			// true.
			removeTaskFromSchedule(qualifiedId, task, false);
		}
    	
    }
    
    @Override
	protected void activate() {
    	// All maps, the lock and the counter must exist before registry.start(), since the
    	// registry reports descriptors back to this listener and activated uses them.
    	listenLock = new ReentrantReadWriteLock();
    	allowedServices = new ArrayList<String>(17);
		activatedTasks= new ConcurrentHashMap<ComponentTaskPair, IScheduledTask>();
		postOutermostTransactionTasks= new ConcurrentHashMap<ComponentTaskPair, IPostOutermostTransactionTask>();
        // When migration mode is on, only the configured allow-list may be scheduled; see
        // addTaskToSchedule.
        duringMigration = getBooleanConfigProperty("scheduler.migration.mode.enabled"); //$NON-NLS-1$
        
        if (duringMigration()) {
            String fullyQualifiedIdsString = getStringConfigProperty(CONFIG_PROPERTY_ALLOWED_TASKS);
            onlyAllowTheseTasksToRun(fullyQualifiedIdsString);
        }
        
        suspendCount = new AtomicInteger(0);
		
		IComponentService componentService= getService(IComponentService.class);
		ICounterService counterService= getService(ICounterService.class);
		
		// Node-scoped signal and map are plain in-memory objects wrapped to the same distributed
		// interfaces, so the scheduling code treats both scopes alike.
		localAppendSignal = new RepoDistributedSignalWrapper(new InMemorySignal());
		localTasks = new RepoDistributedMapWrapper<ComponentTaskPair, TaskState>(new InMemoryMap<ComponentTaskPair, TaskState>());
		
		IDistributedOperationService operationService = getService(IDistributedOperationService.class);
		try {
			globalAppendSignal = operationService.getSignal(getClass().getName() + ".globalAppendSignal"); //$NON-NLS-1$
			globalTasks = operationService.getMap(getClass().getName() + ".globalTasks", new ComponentTaskPairKeySerializer(), new SerializeableSerializer<TaskState>(getClass() //$NON-NLS-1$
				.getClassLoader()));
		} catch (TeamRepositoryException e) {
			// Without the cluster signal and map the service cannot schedule anything, so the
			// failure aborts activation unchecked.
			throw new RuntimeException(e);
		}
		
		IBaseServerDescriptionService descriptionService = getService(IBaseServerDescriptionService.class);
		taskManager= AsynchronousTaskManager.create(counterService, descriptionService);
		// A missing setting leaves the task manager's own pool size in place.
		Integer poolSize = getIntegerConfigProperty(CONFIG_PROPERTY_ASYNC_POOL_SIZE_PROPERTY_NAME);
		if (poolSize!=null) {
			taskManager.setAsynchronousTaskPoolSize(poolSize);
		}
		
		// The registry is told whether this server runs in a cluster and gets this service as the
		// target for activated and deactivated calls.
		registry= new AsynchronousTaskRegistry(componentService, this, operationService.isInCluster());
		registry.start();
		final ITimeService timeService = getService(ITimeService.class);
		// The queueing thread starts last so it never scans before the maps, signals and task
		// manager exist.
		schedulingThread = ThreadHelper.createThread(new Runnable() {
		        @Override
                public void run() {
		            runQueueingLoop(timeService);
		        }
		    }, "Asynchronous task scheduler", descriptionService); //$NON-NLS-1$
		schedulingThread.start();
	}

   @Override
    protected void deactivate() {
		// Registry and task manager stop before the fields are cleared, so no new descriptor
		// callbacks or task runs arrive on half-torn-down state.
		registry.stop();
		taskManager.stop();
		globalTasks = null;
		localTasks = null;
		registry= null;
		taskManager= null;
		allowedServices= null;
		listenLock= null;
		suspendCount = null;
		activatedTasks = null;
		postOutermostTransactionTasks = null;
		Thread tempThread = schedulingThread;
		// Clearing the field before interrupting ends the while condition in runQueueingLoop; the
		// interrupt and the local trigger both release a latch await so the loop sees it.
		schedulingThread = null;
		tempThread.interrupt();
        try {
            localAppendSignal.trigger();
        } catch (TeamRepositoryException e) {
            LOGGER.warn("Error updating the local append value", e); //$NON-NLS-1$
        }
        try {
		    // Waits for the loop to exit; an interrupt of this thread is logged rather than
		    // rethrown.
		    tempThread.join();
		} catch (InterruptedException e) {
		    getLog().warn("The scheduling thread did not stop cleanly.", e); //$NON-NLS-1$
		}

    }


    /**
     * Keeps rescanning until deactivate clears schedulingThread. A scan error is logged and
     * followed by a one-minute pause (60 * 1000 ms) before retrying; an interrupt, including one
     * during that pause, just returns to the loop condition.
     */
    private void runQueueingLoop(ITimeService service) {
        while(schedulingThread != null) {
            try {
                try {
                    runQueueingLoopOnce(service);
                } catch (TeamRepositoryException e) {
                    getLog().warn(Messages.getServerString("AsynchronousTaskSchedulerService.ErrorDuringTaskScheduling"), e); //$NON-NLS-1$
                    Thread.sleep(60 * 1000);
                }
            } catch(InterruptedException e) {
                // ignore
            }
        }
    }
    
    /**
     * Scans one state map for activated tasks and queues those that are due. Entries missing from
     * the map or already marked running are skipped. It returns the earliest future start seen, or
     * null if none, plus whether any due task was held back by a suspend.
     */
    private QueueResult queuePendingTasks(ITimeService service, IDistributedOperationService.IDistributedMap<ComponentTaskPair, TaskState> taskMap) throws TeamRepositoryException {
        boolean skippedDueToSuspend = false;
        Date nextTaskDate = null;
        for(Map.Entry<ComponentTaskPair, IScheduledTask> localTask : activatedTasks.entrySet()) {
            ComponentTaskPair taskKey = localTask.getKey();
            IScheduledTask task = localTask.getValue();
            // Every activated task is looked up in both maps by the caller, but each one is placed
            // in only one map according to its cluster policy, so the other lookup finds nothing.
            TaskState taskState = taskMap.get(taskKey);
            if(taskState != null && taskState.getRunningDate() == null) {
                Date now = new Date(service.getCurrentTimeMillis());
                Date taskStartDate = taskState.getNextStartDate();
                // Example: a start 5 s ahead of now is not due and becomes the candidate wake-up
                // time if it is earlier than any start already seen.
                if(taskStartDate.compareTo(now) > 0) {
                    if(nextTaskDate == null || taskStartDate.compareTo(nextTaskDate) < 0) {
                        nextTaskDate = taskStartDate;
                    }
                } else {
                    // A null counter means the service is deactivating, which is handled like a
                    // suspend: the due task is left untouched for a later scan.
                    if(suspendCount == null || suspendCount.get() > 0) {
                        skippedDueToSuspend = true;
                        continue;
                    }
                    TaskState newState = taskState.startTask(now);
                    // The conditional replace acts as the claim: the task is queued only when the
                    // stored state still equals the one just read, so a concurrent scan that
                    // already moved it to running does not queue it again.
                    if(taskMap.replace(taskKey, taskState, newState)) {
                        try {
                            taskWaiting(taskKey.getComponentId(), taskKey.getTaskId(), TaskType.SCHEDULED);
                            taskManager.addAsynchronousTask(task);
                        } catch(TeamRepositoryException e) {
                            getLog().warn("An unexceptected TeamRepositoryException was thrown.", e); //$NON-NLS-1$
                        }
                    }
                }
            }
        }
        return new QueueResult(skippedDueToSuspend, nextTaskDate);
    }
    
    /**
     * Performs one scan and then blocks until either signal fires or the earliest next start
     * arrives. The latch is registered on both signals before scanning so a trigger raised while
     * the maps are being read can still release the wait, and it is unregistered in finally
     * whatever the outcome.
     */
    private void runQueueingLoopOnce(ITimeService service) throws TeamRepositoryException, InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        globalAppendSignal.watch(latch);
        localAppendSignal.watch(latch);
        try {
            QueueResult globalResult = queuePendingTasks(service, globalTasks);
            QueueResult localResult = queuePendingTasks(service, localTasks);
            
            QueueResult mergedResult = globalResult.merge(localResult);
            
            Date now = new Date(service.getCurrentTimeMillis());
            Date nextTaskDate = mergedResult.getNextTaskDate();
            long howLongToSleep;
            if(nextTaskDate == null) {
                // -1 marks an unbounded wait: no task has a future start, so only a signal can
                // wake the loop.
                howLongToSleep = -1;
            } else {
                
                howLongToSleep = nextTaskDate.getTime() - now.getTime();
                // A start that became due while scanning gives zero or negative time, so the
                // method returns and the caller rescans at once.
                if(howLongToSleep <= 0) {
                    return;
                }
            }

            // Held-back tasks need no timed wake-up: the final resume triggers the local signal,
            // so the wait becomes unbounded.
            if(mergedResult.getSkippedDueToSuspend()) {
                // Execution was resumed in the meantime, so queue the skipped tasks right away
                if(suspendCount != null && suspendCount.get() <= 0) {
                    // The counter already fell to zero during the scan, so return and rescan
                    // instead of waiting for a trigger that may already have fired.
                    return;
                }
                howLongToSleep = -1;
            }
            
            if(howLongToSleep == -1) {
                latch.await();
            } else {
                // Example: next start 30 s away gives a 30000 ms bounded await; a signal arriving
                // earlier ends it sooner.
                latch.await(howLongToSleep, TimeUnit.MILLISECONDS);
            }
        } finally {
            globalAppendSignal.unwatch(latch);
            localAppendSignal.unwatch(latch);
        }
    }

    /**
     * Resolves the task's descriptor and picks the state map and signal from its cluster policy;
     * without a descriptor, or when the migration-annotation check fails, nothing is scheduled.
     */
    private void addTaskToSchedule(ComponentTaskPair qualifiedId, IScheduledTask task,
    		boolean replaceRunningTask) throws TeamRepositoryException {
    	IAsynchronousTaskDescriptor descriptor =
    		registry.getAsynchronousTaskDescriptor(qualifiedId.getComponentId(), qualifiedId.getTaskId());
    	
    	if (descriptor != null) {
    		
    		if (! ensureTaskIsAwareOfApplicationMigrationMode(descriptor.getExtensionServiceElementDescriptor())) {
    			return;
    		}

    		IAsynchronousTaskDescriptor.ClusterPolicy clusterPolicy = descriptor.getClusterPolicy();
    		// Defaults to the cluster map and signal, which any policy not matched by the switch
    		// keeps.
    		IDistributedOperationService.IDistributedMap<ComponentTaskPair, TaskState> taskMap = globalTasks;
    		IDistributedOperationService.IDistributedSignal lastUpdate = globalAppendSignal;
    		switch (clusterPolicy) {
    		case SCOPED_TO_NODE:
    			taskMap = localTasks;
    			lastUpdate = localAppendSignal;
    			break;
    		case SCOPED_TO_CLUSTER:
    			taskMap = globalTasks;
    			lastUpdate = globalAppendSignal;
    			break;
    		}

    		addTaskToSchedule(qualifiedId, task, replaceRunningTask, taskMap, lastUpdate);
    	}
    }

	/**
	 * Applies one scheduling request to the chosen map. A cancelled task has its state removed, a
	 * task blocked by migration mode is reported unscheduled, and a fixed delay of -1 leaves the
	 * map untouched.
	 */
	private void addTaskToSchedule(ComponentTaskPair qualifiedId, IScheduledTask task,
			boolean replaceRunningTask, IDistributedOperationService.IDistributedMap<ComponentTaskPair, TaskState> taskMap,
			IDistributedOperationService.IDistributedSignal lastUpdate) throws TeamRepositoryException {
		String componentId = qualifiedId.getComponentId();
    	String taskId = qualifiedId.getTaskId();
		if (task.isCancelled()) {
			TaskState taskState = taskMap.get(qualifiedId);
			if (taskState != null) {
				taskMap.remove(qualifiedId, taskState);
			}
			taskCancelled(componentId, taskId, TaskType.SCHEDULED);
    		return;
    	}
    	
        if (duringMigration()) {
            // The id is built as componentId.taskId to match the allow-list entries;
            // String.valueOf turns a null component id into the text null.
            String id = new StringBuilder(String.valueOf(componentId)).append('.').append(taskId).toString();
            if (!allowedServices.contains(id)) {
                taskUnscheduled(componentId, taskId, TaskType.SCHEDULED);
                return;
            }
        }

    	// Fixed delay is in seconds: a delay of 300 at a current time of T gives a next start of T
    	// plus five minutes.
    	long delay= task.getFixedDelay();
    	if(delay != -1 ) {
    		ITimeService timeService= getTimeService();
    		Calendar cal= Calendar.getInstance();
    		cal.setTimeInMillis(timeService.getCurrentTimeMillis());
    		cal.add(Calendar.SECOND, (int) delay);
    		
    		TaskState newState = new TaskState(cal.getTime(), null);
    		// When replacing, only a running entry is removed; a waiting entry stays, so the
    		// putIfAbsent below fails and its existing start time is kept.
    		if (replaceRunningTask) {
    			TaskState state = taskMap.get(qualifiedId);
                if (state != null && state.getRunningDate() != null) {
                    taskMap.remove(qualifiedId, state);
                }
    		}
    		// Listeners are notified and the signal triggered only when a new entry was actually
    		// inserted, which wakes the queueing loop to consider the new start time.
    		if (taskMap.putIfAbsent(qualifiedId, newState) == null) {
    			getLog().debug(NLS.bind("The task {0} has been scheduled to execute at {1}.", qualifiedId.getQualifiedId(), new Object[] {cal.getTime()})); //$NON-NLS-1$
                taskScheduled(componentId, taskId, TaskType.SCHEDULED);
                lastUpdate.trigger();
    		}
    	}
	}

	private ITimeService getTimeService() {
		return getService(ITimeService.class);
	}
    
    /**
     * Clears the task's state from both maps because the caller does not say which scope it used,
     * then removes it from the task manager. Listeners hear NOT_SCHEDULED in finally, even when
     * the removal is interrupted.
     */
    private void removeTaskFromSchedule(ComponentTaskPair qualifiedId, IScheduledTask task, boolean waitForRunningTasks)
            throws TeamRepositoryException {
        removeTaskFromSchedule(qualifiedId, task, globalTasks);
        removeTaskFromSchedule(qualifiedId, task, localTasks);
        
        try {
            taskManager.removeAsynchronousTask(task, waitForRunningTasks);
        } catch (InterruptedException e) {
            String message = NLS.bind(Messages.getServerString("AsynchronousTaskSchedulerService.FailedToRemoveTask"), qualifiedId //$NON-NLS-1$
                .getQualifiedId());
            // An interrupt while waiting for running executions is reported as a checked
            // TeamRepositoryException naming the task.
            throw new TeamRepositoryException(message, e);
        } finally {
            taskUnscheduled(qualifiedId.getComponentId(), qualifiedId.getTaskId(), TaskType.SCHEDULED);
        }
    }
	/**
	 * Removes the entry only if it still holds the state just read; only on success is the task
	 * marked cancelled, so a concurrent change leaves the flag alone.
	 */
	private void removeTaskFromSchedule(ComponentTaskPair qualifiedId, IScheduledTask task,
			IDistributedOperationService.IDistributedMap<ComponentTaskPair, TaskState> taskMap) throws TeamRepositoryException {
		TaskState taskState = taskMap.get(qualifiedId);
        if (taskState != null) {
            boolean removed = taskMap.remove(qualifiedId, taskState);
            if (removed) {
                task.setCancelled(true);
                getLog().debug(NLS.bind(Messages.getServerString("AsynchronousTaskSchedulerService.RemovedJob"), qualifiedId //$NON-NLS-1$
                    .getTaskId()));
            }
        }
	}

    /**
     * Validates the component and task Ids passed to this from an admin context. If the
     * componentId or taskId are not valid, then this method will throw.
     * @param componentId the component id of the task to validate.
     * @param taskId the task id of the task to validate.
     */
    private void validateComponentAndTask(String componentId, String taskId) {
    	// Both failures are unchecked RuntimeExceptions, so callers declaring
    	// TeamRepositoryException do not see them as such.
    	IComponentService componentService= getService(IComponentService.class);
    	
    	boolean isValid = componentService.isValidComponent(componentId);
    	if (! isValid) {
        	throw new RuntimeException("Invalid component id specified for asynchronous task. Component Id: '"  //$NON-NLS-1$
            		+ componentId + "', Task Id: '" + taskId + "'"); //$NON-NLS-1$ //$NON-NLS-2$
    	
    	}
    	
    	IAsynchronousTaskDescriptor descriptor =
    		registry.getAsynchronousTaskDescriptor(componentId, taskId);
    	if (descriptor == null) {
        	throw new RuntimeException("Invalid task id specified for asynchronous task. Component Id: '"  //$NON-NLS-1$
        		+ componentId + "', Task Id: '" + taskId + "'"); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    }
	
    
	/**
	 * Check whether or not the scheduled task should run.
	 * @param descriptor the task descriptor
	 * @return <code>true</code> if the task should run or <code>false</code> otherwise.
	 * @throws TeamRepositoryException if there was a problem determining if the task should run or not.
	 */
	private boolean ensureTaskIsAwareOfApplicationMigrationMode(final IExtensionServiceElementDescriptor<IAsynchronousTask> descriptor) 
			throws TeamRepositoryException {
		
		// Only a server that identifies itself as this kind of server through the description
		// service enforces the annotation; elsewhere every task passes.
		IServerDescriptionService descriptionService;
		try {
			descriptionService = getService(IServerDescriptionService.class);
		} catch (IllegalArgumentException e) {
			// Indicates the server description service is not registered.
			// As this service is only registered on a server, we just return true.
			return true;
		}
		
		if (! descriptionService.isThisJazzTeamServer()) {
			return true;
		}
		
		Class<IAsynchronousTask> taskClass;
		
		try {
			taskClass = descriptor.getImplementationClass();
		} catch (ClassNotFoundException e) {
			// An implementation class that cannot be loaded makes scheduling fail with an
			// unchecked internal exception rather than skipping the task.
			throw new InternalRepositoryException(e);
		}
		
		AwareOfApplicationMigrationMode annotation = taskClass.getAnnotation(AwareOfApplicationMigrationMode.class);

		if (annotation == null) {
			String taskClassName = taskClass.getName();
			// Holding the set's monitor makes the contains-then-add step atomic, so concurrent
			// activations of the same class log only one error; later calls return false without
			// logging.
			synchronized(previouslyWarnedTasks) {
				if (previouslyWarnedTasks.contains(taskClassName)) {
					return false;
				}
				LOGGER.error(NLS.bind("The async task {0} is registered in the JTS, but does not have the AwareOfApplicationMigrationMode annotation on it's implementation class. " //$NON-NLS-1$
						+ "This task will not be scheduled for execution. Please see adoption item 151552 for details of how to fix this.", taskClassName)); //$NON-NLS-1$
				previouslyWarnedTasks.add(taskClassName);
				return false;
			}
		}
		return true;
	}
    
	/**
	 * Called by the registry for each contributed task. Scheduled tasks are stored, announced to
	 * listeners and scheduled without displacing an existing state entry, so a start time already
	 * in a shared map survives; post-transaction tasks are only recorded. Any other task type is
	 * ignored.
	 */
	public void activated(IExtensionServiceElementDescriptor<IAsynchronousTask> descriptor) {
		try {
			IAsynchronousTask task= descriptor.getImplementation();
			String taskId= task.getTaskId();
			String componentId= task.getComponentId();
			ComponentTaskPair pair= new ComponentTaskPair(componentId, taskId);
			
			if(task instanceof IScheduledTask) {
				IScheduledTask scheduledTask= (IScheduledTask) task;
				activatedTasks.put(pair, scheduledTask);
				notifyListenerOfScheduledTaskAdded(componentId, taskId, scheduledTask.getRunAsUserId(), scheduledTask.getFixedDelay());
    			// Clears a cancel flag that may remain from an earlier deactivation of the same
    			// task instance, which addTaskToSchedule would otherwise treat as a removal.
    			scheduledTask.setCancelled(false);
    			try {
					addTaskToSchedule(pair, scheduledTask, false);
				} catch (TeamRepositoryException e) {
					String template= Messages.getServerString("AsynchronousTaskSchedulerService.FailedToScheduleTask"); //$NON-NLS-1$
			        String message= NLS.bind(template, taskId, new Object[] {componentId});
					LOGGER.error(message, e);
				}
			} else if(task instanceof IPostOutermostTransactionTask) {
				postOutermostTransactionTasks.put(pair, (IPostOutermostTransactionTask) task);
				notifyListenersOfPostOutermostTransactionTaskAdded(componentId, taskId);
			}
		} catch (TeamServiceRegistryException e) {
			String template= Messages.getServerString(NLS_ERROR_CREATING_TASK);
	        // The message names the implementation class attribute, because the task instance
	        // itself could not be obtained.
	        String message= NLS.bind(template, descriptor.getImplementationClassAttribute(), new Object[]{});
			LOGGER.error(message, e);
		}
	}

	/**
	 * Mirrors activated. The scheduled task leaves activatedTasks first so the queueing loop stops
	 * considering it, is marked cancelled, and its state is removed while waiting for any running
	 * execution to finish.
	 */
	public void deactivated(IExtensionServiceElementDescriptor<IAsynchronousTask> descriptor) {
		try {
			IAsynchronousTask task= descriptor.getImplementation();
			String taskId= task.getTaskId();
			String componentId= task.getComponentId();
			ComponentTaskPair qualifiedId= new ComponentTaskPair(componentId, taskId);
			if(task instanceof IScheduledTask) {
				activatedTasks.remove(qualifiedId);
				IScheduledTask scheduledTask= (IScheduledTask) task;
				scheduledTask.setCancelled(true);
				notifyListenerOfScheduledTaskRemoved(componentId, taskId);
				try {
					removeTaskFromSchedule(qualifiedId, scheduledTask, true);
				} catch (TeamRepositoryException e) {
					String template= Messages.getServerString("AsynchronousTaskSchedulerService.FailedToUnscheduleTask"); //$NON-NLS-1$
			        String message= NLS.bind(template, taskId, new Object[] {componentId});
					LOGGER.error(message, e);
				}
			} else if(task instanceof IPostOutermostTransactionTask) {
				postOutermostTransactionTasks.remove(qualifiedId);
				notifyListenersOfPostOutermostTransactionTaskRemoved(componentId, taskId);
			}
		} catch (TeamServiceRegistryException e) {
			String template= Messages.getServerString(NLS_ERROR_CREATING_TASK);
	        String message= NLS.bind(template, descriptor.getImplementationClassAttribute(), new Object[]{});
			LOGGER.error(message, e);
		}
	}

	/**
	 * Runs a registered post-transaction task on the task manager with the given transaction
	 * outcome and parameters, impersonating the given contributor; ids are validated first and an
	 * unregistered task id yields a TeamRepositoryException.
	 */
	public void executeTaskNow(String componentId, String taskId, EObject[] parameters, boolean success, boolean wasReadOnly,
			String contributorId, UUID contributorHandle, UUID contributorRecordHandle, UUID[] contributorIdentities)
			throws TeamRepositoryException {
		
		validateComponentAndTask(componentId, taskId);
		
		IPostOutermostTransactionTask task = null; 
		try {
			task = newPostOutermostTransactionTask(componentId, taskId, parameters, success, wasReadOnly, contributorId, contributorHandle, contributorRecordHandle, contributorIdentities);
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}
		
		if(task == null) {
			String pattern= Messages.getServerString(NLS_ERROR_NO_SUCH_TASK);
			String message= NLS.bind(pattern, taskId, new Object[] {componentId});
			throw new TeamRepositoryException(message);
		}

		// Listeners see WAITING before the wrapper is handed to the task manager, and RUNNING once
		// it starts executing.
		taskWaiting(componentId, taskId, TaskType.POST_TRANSACTION);
		taskManager.addAsynchronousTask(task);
	}
	
	/**
	 * Registers a listener and immediately replays the currently known post-transaction and
	 * scheduled tasks to it, all under the write lock so no add or remove notification can slip
	 * between registration and replay.
	 */
	public void addAdminListener(ISchedulerAdminListener listener) {
		if(listener == null) {
			throw new IllegalArgumentException("listener must not be null"); //$NON-NLS-1$
		}
		
		Lock writeLock = listenLock.writeLock();
		writeLock.lock();
		try {
			listeners.add(listener);
			notifyListenerOfPostOutermostTransactionTasks(listener);
			notifyListenerOfScheduledTasks(listener);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Removal takes the write lock, so it waits for any notification loop in progress to finish.
	 */
	public void removeAdminListener(ISchedulerAdminListener listener) {
		Lock writeLock = listenLock.writeLock();
		writeLock.lock();
		try {
			listeners.remove(listener);
		} finally {
			writeLock.unlock();
		}
	}
	
	private void taskRunning(String componentId, String taskId, TaskType taskType) throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.RUNNING, taskType);
	}

	private void taskCancelled(String componentId, String taskId, TaskType taskType) throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.CANCELLED, taskType);
	}

	private void taskScheduled(String componentId, String taskId, TaskType taskType) throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.SCHEDULED, taskType);
	}
	
	private void taskUnscheduled(String componentId, String taskId, TaskType taskType) throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.NOT_SCHEDULED, taskType);
	}

	private void taskError(String componentId, String taskId, Throwable error, TaskType taskType) throws TeamRepositoryException {
		String message= NLS.bind(Messages.getServerString("AsynchronousTaskSchedulerService.ExceptionInScheduledTask"), componentId //$NON-NLS-1$
			+ '.' + taskId);
		LOGGER.error(message, error);
		notifyListenerOfStateChange(componentId, taskId, error, ISchedulerAdminListener.STATES.ERROR, taskType);
	}

	private void taskWaiting(String componentId, String taskId, TaskType taskType) throws TeamRepositoryException {
		notifyListenerOfStateChange(componentId, taskId, null, ISchedulerAdminListener.STATES.WAITING, taskType);
	}

	/**
	 * Sends one state change to every listener, routed by task type. Ids are validated only when
	 * listeners exist, so an invalid id throws a RuntimeException only if someone is listening.
	 */
	public void notifyListenerOfStateChange(String componentId, String taskId, Throwable t, ISchedulerAdminListener.STATES state,
			TaskType taskType) throws TeamRepositoryException {
		
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			if(! listeners.isEmpty()) {
				// Example: during migration-mode rejection the component and task are already
				// known to the registry, so validation passes and listeners receive NOT_SCHEDULED.
				validateComponentAndTask(componentId, taskId);
			}
			
			for (Iterator<ISchedulerAdminListener> iter = listeners.iterator(); iter.hasNext();) {
				ISchedulerAdminListener listener = iter.next();
				switch (taskType) {
				case SCHEDULED:
					listener.scheduledTaskUpdate(componentId, taskId, state);
					if (t != null) {
						// Only the throwable's message reaches listeners; the full error was
						// logged by taskError.
						listener.setError(componentId, taskId, t.getMessage());
					}
					break;
				case POST_TRANSACTION:
					listener.postOutermostTransactionTaskUpdate(componentId, taskId, state);
					if (t != null) {
						listener.setError(componentId, taskId, t.getMessage());
					}
					break;
				default:
					throw new TeamRepositoryException(NLS.bind("Unknown task type: {0}.", taskType)); //$NON-NLS-1$
				}
			}
		} finally {
			lock.unlock();
		}
		
	}
	
	/**
	 * Replays post-transaction tasks to the single new listener; called from addAdminListener
	 * while that thread also holds the write lock.
	 */
	private void notifyListenerOfPostOutermostTransactionTasks(ISchedulerAdminListener listener) {
		
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (Iterator<ComponentTaskPair> iter = postOutermostTransactionTasks.keySet().iterator(); iter.hasNext();) {
				ComponentTaskPair pair = iter.next();
				listener.addPostOutermostTransactionTask(pair.getComponentId(), pair.getTaskId());
			}
		} finally {
			lock.unlock();
		}
		
	}
	
	/**
	 * Replays each activated scheduled task to the new listener with its run-as user and fixed
	 * delay.
	 */
	private void notifyListenerOfScheduledTasks(ISchedulerAdminListener listener) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (Iterator<Map.Entry<ComponentTaskPair, IScheduledTask>> iter = activatedTasks.entrySet().iterator(); iter.hasNext();) {
				
				Map.Entry<ComponentTaskPair, IScheduledTask> entry = iter.next();
				
				IScheduledTask task = entry.getValue();
				ComponentTaskPair pair = entry.getKey();
				listener.addScheduledTask(pair.getComponentId(), pair.getTaskId(), task.getRunAsUserId(), task.getFixedDelay());
			}
		} finally {
			lock.unlock();
		}
	}

	private void notifyListenersOfPostOutermostTransactionTaskAdded(String componentId, String taskId) {
		
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (Iterator<ISchedulerAdminListener> iter = listeners.iterator(); iter.hasNext();) {
				ISchedulerAdminListener listener = iter.next();
				listener.addPostOutermostTransactionTask(componentId, taskId);
			}
		} finally {
			lock.unlock();
		}
		
	}

	/**
	 * Tells every registered listener about one newly activated scheduled task.
	 */
	public void notifyListenerOfScheduledTaskAdded(String componentId, String taskId, String runAsUser, long fixedDelay) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (Iterator<ISchedulerAdminListener> iter = listeners.iterator(); iter.hasNext();) {
				ISchedulerAdminListener listener = iter.next();
				listener.addScheduledTask(componentId, taskId, runAsUser, fixedDelay);
			}
		} finally {
			lock.unlock();
		}
	}

	private void notifyListenersOfPostOutermostTransactionTaskRemoved(String componentId, String taskId) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (Iterator<ISchedulerAdminListener> iter = listeners.iterator(); iter.hasNext();) {
				ISchedulerAdminListener listener = iter.next();
				listener.removePostOutermostTransactionTask(componentId, taskId);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Tells every registered listener that one scheduled task was deactivated.
	 */
	public void notifyListenerOfScheduledTaskRemoved(String componentId, String taskId) {
		Lock lock = listenLock.readLock();
		lock.lock();
		try {
			for (Iterator<ISchedulerAdminListener> iter = listeners.iterator(); iter.hasNext();) {
				ISchedulerAdminListener listener = iter.next();
				listener.removeScheduledTask(componentId, taskId);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Builds a one-shot wrapper around the registered task that carries the call's parameters,
	 * outcome and contributor. Returns null when no task is registered for the pair, which
	 * executeTaskNow turns into an exception.
	 */
	private IPostOutermostTransactionTask newPostOutermostTransactionTask(String componentId, String taskId,
			final EObject[] parameters, final boolean success, final boolean wasReadOnly, final String contributorId, final UUID contributorHandle, final UUID contributorRecordHandle, final UUID[] contributorIdentities) throws TeamServiceRegistryException {
		final ComponentTaskPair pair= new ComponentTaskPair(componentId, taskId);
		final IPostOutermostTransactionTask transactionTask= postOutermostTransactionTasks.get(pair);
		if(transactionTask == null) {
			return null;
		}
		
		// The repository URL is read from the calling context when the wrapper is built and
		// reapplied inside the impersonated context when it runs.
		final String repoUrl = TeamServiceContext.getCurrent().getRepositoryURL();
		IPostOutermostTransactionTask newTask=
			new IPostOutermostTransactionTask() {
				
				public void transactionFailed(EObject[] data) {
					transactionTask.transactionFailed(data);
				}
				public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
					transactionTask.transactionSucceeded(data, wasReadOnly);
				}
				
				public void executeTask() throws TeamRepositoryException {
					// The impersonation is pushed before any callback and popped in finally, so
					// the previous context is restored even on failure.
					TeamServiceContext saved = setupContext(contributorId, contributorHandle, contributorRecordHandle, contributorIdentities);
					try {
						taskRunning(getComponentId(), getTaskId(), TaskType.POST_TRANSACTION);
						if(success) {
							this.transactionSucceeded(parameters, wasReadOnly);
						} else {
							this.transactionFailed(parameters);
						}
					} catch (Throwable t) {
						// Every Throwable is caught, logged and reported as ERROR to listeners, so
						// a failing task does not throw out of executeTask.
						taskError(getComponentId(), getTaskId(), t, TaskType.POST_TRANSACTION);
					} finally {
						tearDownContext(saved);
					}
				}

				public String getTaskId() {
					return pair.getTaskId();
				}

				public String getComponentId() {
					return pair.getComponentId();
				}
				
				private final TeamServiceContext setupContext(String contributorId, 
						UUID contributorHandle, 
						UUID contributorRecordHandle, 
						UUID[] contributorIdentities) throws TeamRepositoryException {
					TeamServiceContext saved;
					saved = TeamServiceContext.pushImpersonation(contributorId,
							contributorHandle,
							contributorRecordHandle,
							contributorIdentities);
					TeamServiceContext.getCurrent().setRepositoryURL(repoUrl);
					return saved;
				}
				
				private final void tearDownContext(TeamServiceContext saved) throws InternalRepositoryException {
					TeamServiceContext.popImpersonation(saved);
				}
			};
		
		return newTask;
	}
	

	/**
	 * Splits the setting on commas and trims each part; example "a.x, b.y" yields a.x and b.y, and
	 * empty parts between consecutive commas produce no entry.
	 */
	private void onlyAllowTheseTasksToRun(String fullyQualifiedIdsString) {
		StringTokenizer tokenizer = new StringTokenizer(fullyQualifiedIdsString, ","); //$NON-NLS-1$
		int count = tokenizer.countTokens();
		for (int i = 0; i < count; i++) {
			allowedServices.add(tokenizer.nextToken().trim());
		}
	}
	
	/**
	 * Migration mode holds if either the configuration flag or the system property named below is
	 * true.
	 */
	private boolean duringMigration() {
	    // If -Dcom.ibm.team.repository.service.internal.migratingRepository is specified, it's reasonable to
	    // assume that this is a migration, regardless of the configuration setting.
        if (duringMigration ||  Boolean.getBoolean("com.ibm.team.repository.service.internal.migratingRepository")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * Each call must be matched by one resume; while the count is above zero the loop queues no
     * due tasks, though it still tracks their start times.
     */
    public void suspendScheduledTaskExecution() {
        AtomicInteger i = suspendCount;
        if(i == null) {
            throw new IllegalStateException("Service is not active"); //$NON-NLS-1$
        }
        // The check guards against the counter having wrapped past the largest int into negative
        // values.
        int value = i.incrementAndGet();
        assertSuspended(value);
    }


    private void assertSuspended(int value) {
        if (value < 1) {
            throw new IllegalStateException("Suspend count should be at least 1, not " + value); //$NON-NLS-1$
        }
    }

    /**
     * Decrements the suspend count and wakes the loop when the last suspend is released. Example:
     * count 2 gives getAndDecrement 2, count 1, no trigger; the next call gives 1, count 0, and
     * triggers the local signal so held-back tasks are queued.
     */
    public void resumeScheduledTaskExecution() {
        AtomicInteger i = suspendCount;
        if(i == null) {
            throw new IllegalStateException("Service is not active"); //$NON-NLS-1$
        }
        // Checking before decrementing stops an unmatched resume from pushing the count below
        // zero.
        int value = i.get();
        assertSuspended(value);
        
        value = i.getAndDecrement();
        assertSuspended(value);
        
        if(value == 1) {
            try {
                localAppendSignal.trigger();
            } catch (TeamRepositoryException e) {
                LOGGER.warn("Error updating the local append value", e); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Reports only the configuration flag, not the system property that duringMigration() also
     * consults.
     */
    public boolean schedulerMigrationModeEnabled() {
        return duringMigration;
    }
    
    /**
     * Outcome of scanning one state map: whether a due task was held back by a suspend, and the
     * earliest future start seen, or null.
     */
    static class QueueResult {
        
        private final boolean skippedDueToSuspend;
        private final Date nextTaskDate;

        public QueueResult(boolean skippedDueToSuspend, Date nextTaskDate) {
            this.skippedDueToSuspend = skippedDueToSuspend;
            this.nextTaskDate = nextTaskDate;
        }
        
        public Date getNextTaskDate() {
            return nextTaskDate;
        }
        
        public boolean getSkippedDueToSuspend() {
            return skippedDueToSuspend;
        }
        
        /**
         * Combines the two scans: held back if either was, and the earlier of the two next starts,
         * with null meaning none. Example: times T+5s and T+2s merge to T+2s; T+5s and null merge
         * to T+5s.
         */
        public QueueResult merge(QueueResult other) {
            boolean mergedSkip = this.skippedDueToSuspend || other.skippedDueToSuspend;
            Date mergedNextDate;
            if(this.nextTaskDate != null) {
                if(other.nextTaskDate != null) {
                    if(this.nextTaskDate.before(other.nextTaskDate)) {
                        mergedNextDate = this.nextTaskDate;
                    } else {
                        mergedNextDate = other.nextTaskDate;
                    }
                } else {
                    mergedNextDate = this.nextTaskDate;
                }
            } else {
                mergedNextDate = other.nextTaskDate;
            }
            return new QueueResult(mergedSkip, mergedNextDate);
        }
    }

}
