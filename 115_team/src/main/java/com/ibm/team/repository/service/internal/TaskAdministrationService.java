/*
 * Keeps an in-memory record of asynchronous task states reported through scheduler admin
 * callbacks, and turns that record into a TaskAdministrationDTO on request. activate creates the
 * maps and registers this object as an admin listener, so it must run before any callback arrives.
 * Each callback builds the key componentId + "." + taskId and writes one or more maps.
 * getTaskAdministrationDTO reads those maps to build one DTO per task. The post-transaction map is
 * guarded by its own monitor, the three scheduled-task maps by the scheduledTasksState monitor,
 * and the error map by lock.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.PostOutermostTransactionTaskDTO;
import com.ibm.team.repository.service.internal.dto.ScheduledTaskDTO;
import com.ibm.team.repository.service.internal.dto.TaskAdministrationDTO;
import com.ibm.team.repository.service.internal.dto.TaskStates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as the scheduler admin listener and as the source of the administration DTO, so one set of
 * maps serves both roles.
 */
public class TaskAdministrationService extends AbstractService implements ITaskAdministrationService, ISchedulerAdminListener{

	/**
	 * Holds the state of each post-outermost-transaction task, keyed by its qualified id; writers
	 * lock this map itself.
	 */
	private Map<String,STATES> postTransactionTasks; //taskId, state
	private Map<String,STATES> scheduledTasksState; //taskId, state
	/**
	 * The delay map and the run-as map are filled together with scheduledTasksState and under its
	 * monitor, so every state key has entries here once addScheduledTask has run for it.
	 */
	private Map<String,Long> scheduledTasksFixedDelay; //taskId, delay
	private Map<String,String> scheduledTasksRunAsUser;//taskId, runAsUserId
	/**
	 * Holds the latest stack trace per qualified id; both fetch methods read it so any task kind
	 * can carry an error.
	 */
	private Map<String, String> errors; // taskId, stacktrace
	private Object lock;
	
	//Initialise the task maps and register as admin listener
	@Override
	protected void activate() {

		
		// The lock is created before the maps because setError and the post-transaction fetch
		// synchronize on it.
		lock = new Object();
		synchronized(lock){
				postTransactionTasks = new HashMap<String,STATES>(19);
				scheduledTasksState = new HashMap<String, STATES>(19);
				scheduledTasksFixedDelay = new HashMap<String, Long>(19);
				scheduledTasksRunAsUser = new HashMap<String, String>(19);
							
				errors = new HashMap<String, String>(39);
			
			// Registration comes after the maps are built, so a callback that arrives right after
			// registering finds them ready.
			getAdminService().addAdminListener(this);
		}
		
	}

	@Override
	protected void deactivate() {
		
		synchronized(lock){
			// The listener is removed before the maps are dropped, inside the same lock, so
			// setError cannot interleave with teardown.
			getAdminService().removeAdminListener(this);
			
			//Throw all of the tasks into the rubbish and hope that the garbage collector empties the bin
			errors = null;
			scheduledTasksState = null;
			postTransactionTasks = null;
			scheduledTasksFixedDelay = null;
			scheduledTasksRunAsUser = null;
			lock = null;
		}//synchronized
	}

	private IAsynchronousTaskSchedulerAdminService getAdminService() {
		
		return getService(IAsynchronousTaskSchedulerAdminService.class);
	}
	
	//Listen to the TaskScheduleAdminService here
	public void addPostOutermostTransactionTask(String componentId, String taskId) {
		
		// Tasks are keyed by component and task id together, so equal task ids from different
		// components stay apart.
		final String fullyQualifiedTaskId = getQualifiedTaskId(componentId, taskId);
		
		synchronized(postTransactionTasks){
			// A newly added task starts as NOT_SCHEDULED; adding the same id again resets its
			// state.
			postTransactionTasks.put(fullyQualifiedTaskId, STATES.NOT_SCHEDULED);
		}//synch
		
	}

	public void addScheduledTask(String componentId, String taskId, String runAsUser,  long fixedDelay) {
		
		
		final String fullyQualifiedTaskId = getQualifiedTaskId(componentId, taskId);
		
		synchronized(scheduledTasksState){
			// All three maps are written under one monitor, so the fetch, which holds that same
			// monitor, sees the state, delay and run-as user for a key together.
			scheduledTasksState.put(fullyQualifiedTaskId, STATES.NOT_SCHEDULED);
			scheduledTasksFixedDelay.put(fullyQualifiedTaskId, fixedDelay);
			scheduledTasksRunAsUser.put(fullyQualifiedTaskId, runAsUser);
		}//synch
		
	}

	public void postOutermostTransactionTaskUpdate(String componentId, String taskId, STATES state) {
		
		final String fullyQualifiedTaskId = getQualifiedTaskId(componentId, taskId);
		
		synchronized(postTransactionTasks){
			// put also inserts an id that was never added, so an update can create an entry.
			postTransactionTasks.put(fullyQualifiedTaskId, state);
		}//synch
		
	}

	public void removePostOutermostTransactionTask(String componentId, String taskId) {
		
		final String fullyQualifiedTaskId = getQualifiedTaskId(componentId, taskId);
		
		synchronized(postTransactionTasks){
			postTransactionTasks.remove(fullyQualifiedTaskId);
		}//Synch
		
	}

	public void removeScheduledTask(String componentId, String taskId) {
		
		
		final String fullyQualifiedTaskId = getQualifiedTaskId(componentId, taskId);
		
		
		synchronized(scheduledTasksState){
			// Only the state map drives the listing, so once the key is removed here the task no
			// longer appears in the DTO.
			scheduledTasksState.remove(fullyQualifiedTaskId);
		}//Synch
		
		
	}

	public void scheduledTaskUpdate(String componentId, String taskId, STATES state) {
		
		final String fullyQualifiedTaskId = getQualifiedTaskId(componentId, taskId);
		
		synchronized(scheduledTasksState){
			// As with the post-transaction update, an unknown id is inserted rather than rejected.
			scheduledTasksState.put(fullyQualifiedTaskId, state);
		}
		
	}

	public void setError(String componentId, String taskId, String stacktrace) {
		
		final String fullyQualifiedTaskId = getQualifiedTaskId(componentId, taskId);
		
		synchronized(lock){
			// A later stack trace for the same id replaces the earlier one.
			errors.put(fullyQualifiedTaskId, stacktrace);
		}//Synch
		
	}
	
	private String getQualifiedTaskId(String componentId, String taskId){
		
		// For example, ("core", "sync") gives "core.sync"; String.valueOf turns a null componentId
		// into "null".
		return new StringBuilder(String.valueOf(componentId)).append('.').append(taskId).toString();
	}
	/**
	 * Scheduled tasks are gathered first, then post-transaction tasks, each under its own monitor,
	 * so the result is two separate snapshots, not one atomic view.
	 */
	public TaskAdministrationDTO getTaskAdministrationDTO()	throws TeamRepositoryException {
		TaskAdministrationDTO taskAdministrationDTO = DtoFactory.eINSTANCE.createTaskAdministrationDTO();

		Collection<ScheduledTaskDTO> scheduledTaskDTOs = fetchAllScheduledTaskDTOs();
		taskAdministrationDTO.getScheduledTaskDTOs().addAll(scheduledTaskDTOs);
		
		Collection<PostOutermostTransactionTaskDTO> postOutermostTransactionTaskDTOs = fetchAllPostOutermostTransactionTaskDTOs();
		taskAdministrationDTO.getScheduledTaskDTOs().addAll(postOutermostTransactionTaskDTOs);

		return taskAdministrationDTO;
	}

	private Collection<ScheduledTaskDTO> fetchAllScheduledTaskDTOs() {
		
		synchronized(scheduledTasksState){
			// The list is presized to the number of tasks, since one DTO is made per key.
			final int size = scheduledTasksState.size();
			final Collection<ScheduledTaskDTO> scheduledTasks = new ArrayList<ScheduledTaskDTO>(size);
			final Iterator<String> it = scheduledTasksState.keySet().iterator();
			while(it.hasNext()){
				final String taskId = it.next();
				final ScheduledTaskDTO dto = DtoFactory.eINSTANCE.createScheduledTaskDTO();
				
				// Internal states map one-to-one onto DTO literals; NOT_SCHEDULED becomes CREATED
				// and WAITING becomes WAITING_TO_RUN.
				switch(scheduledTasksState.get(taskId)){
				case CANCELLED: dto.setState(TaskStates.CANCELLED_LITERAL);
				break;
				case ERROR: dto.setState(TaskStates.ERROR_LITERAL);
				
				break;
				case SCHEDULED: dto.setState(TaskStates.SCHEDULED_LITERAL);
				break;
				case WAITING: dto.setState(TaskStates.WAITING_TO_RUN_LITERAL);
				break;
				case RUNNING: dto.setState(TaskStates.RUNNING_LITERAL);
				break;
				case NOT_SCHEDULED: dto.setState(TaskStates.CREATED_LITERAL);
				break;
				
				}//switch
				dto.setTaskId(taskId);
				// A stack trace is set only if setError recorded one under the same qualified id.
				final String errorMessage = errors.get(taskId);
				if(errorMessage != null)
					dto.setStackTrace(errorMessage);
				// The stored Long is unboxed here; addScheduledTask writes it along with the state
				// entry.
				dto.setFixedDelay(scheduledTasksFixedDelay.get(taskId).longValue());
				dto.setRunAsUserId(scheduledTasksRunAsUser.get(taskId));
				
				scheduledTasks.add(dto);
			}//while
			return scheduledTasks;
		}//Synch
	}

	private Collection<PostOutermostTransactionTaskDTO> fetchAllPostOutermostTransactionTaskDTOs() {
		
		// Writers of postTransactionTasks synchronize on the map itself, not on lock, so the map
		// monitor is held here as well as lock while the keys are iterated.
		synchronized(lock){
		synchronized(postTransactionTasks){
			final int size = postTransactionTasks.size();
			final Collection<PostOutermostTransactionTaskDTO> postTasks = new ArrayList<PostOutermostTransactionTaskDTO>(size);
			final Iterator<String> it = postTransactionTasks.keySet().iterator();
			while(it.hasNext()){
				final String taskId = it.next();
				final PostOutermostTransactionTaskDTO dto = DtoFactory.eINSTANCE.createPostOutermostTransactionTaskDTO();

				// Same state mapping as for scheduled tasks, so both kinds report the same
				// literals.
				switch(postTransactionTasks.get(taskId)){
				case CANCELLED: dto.setState(TaskStates.CANCELLED_LITERAL);
				break;
				case ERROR: dto.setState(TaskStates.ERROR_LITERAL);
				
				break;
				case SCHEDULED: dto.setState(TaskStates.SCHEDULED_LITERAL);
				break;
				case WAITING: dto.setState(TaskStates.WAITING_TO_RUN_LITERAL);
				break;
				case RUNNING: dto.setState(TaskStates.RUNNING_LITERAL);
				break;
				case NOT_SCHEDULED: dto.setState(TaskStates.CREATED_LITERAL);
				break;
				
				}//switch
				dto.setTaskId(taskId);
				// The errors map is read under lock here, the same monitor setError uses to write
				// it.
				final String errorMessage = errors.get(taskId);
				if(errorMessage != null)
					dto.setStackTrace(errorMessage);
				
				postTasks.add(dto);
			}//while
			// The new list is returned, so later changes to the maps do not alter a DTO already
			// built.
			return postTasks;
		}
		}//Synch
	}

}
