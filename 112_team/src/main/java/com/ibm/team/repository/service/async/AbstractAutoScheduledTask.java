package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.IScheduledTask;
import com.ibm.team.repository.service.internal.IAsynchronousTaskSchedulerAdminService;
import com.ibm.team.repository.service.internal.ISchedulerAdminListener;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract Implementation of IScheduledTask with some default fields for implementations based on 
 * fixed-delay execution times.  Several public methods are final and cannot be
 * extended in order to ensure uniform implementation by all subclasses.
 */
public abstract class AbstractAutoScheduledTask extends AbstractService implements IScheduledTask {

    /**
     * If the task has been cancelled by the system.  Based on the result of setupContext
     */
	private boolean isCancelled = false;
	
    /**
     * Suffix appended to the task id to form the fixed delay configuration property name
     */
    private static final String FIXED_DELAY_PROPERTY_NAME = ".fixedDelay";

    /**
     * Subclasses are created through service discovery. The constructor sets nothing; the
     * cancelled flag starts false.
     */
    protected AbstractAutoScheduledTask() {
    }
    
    /**
     * Reads the fixed delay from the configuration on every call.
     * @return the configured fixed delay, or -1 if the property is not defined
     */
    public long getFixedDelay() {
    	// The property name is the task id plus ".fixedDelay", e.g. "myTask.fixedDelay".
    	String fixedDelayPropertyName = getFixedDelayPropertyName();
    	Long fixedDelayValue = getLongConfigProperty(fixedDelayPropertyName);
    	if(fixedDelayValue == null) {
 			final String pattern = Messages.getServerString("AbstractAutoScheduledTask.FixedDelayPropertyIsNotDefined"); //$NON-NLS-1$	
			final String message = NLS.bind(pattern,fixedDelayPropertyName);
			LOGGER.error(message);
			// A value of -1 means the delay is missing. This path logs an error on every call and
			// never throws.
			return -1l; // do not schedule any service for execution!
    	} else {
    		return fixedDelayValue;
    	}
    }

	/**
	 * Returns the list of pre-requisite services that are needed by the scheduled task.
	 * Services might contain or make use of scheduled tasks and these dependencies
	 * are expressed here.
	 * 
	 * By default the following services are declared as pre-requisites for the schedule task:
	 * <ul><li>{@link IAsynchronousTaskSchedulerAdminService}<li>
	 * <li>{@link IAsynchronousTaskSchedulerService}<li></ul>
	 * @return list of class objects identifying the interfaces that declares the pre-requisite 
	 * services needed by the scheduled task.
	 */
	public static List<Class<?>> getRequiredPrerequisiteServiceClasses() {
		// The capacity of 3 leaves room for one extra prerequisite to be added by the caller.
		List<Class<?>> classes = new ArrayList<Class<?>>(3);
		classes.add(IAsynchronousTaskSchedulerAdminService.class);
		classes.add(IAsynchronousTaskSchedulerService.class);
		return classes;
	}
	
	/**
	 * Do not extend this method, a final implementation is provided.
	 * @return the ComponentId to use for the Scheduled Task.
	 */
	@Override
	public final String getComponentId() {
		return super.getComponentId();
	}

	/**
	 * @return the user id the task runs as
	 */
	public final String getRunAsUserId() {
		// Every auto-scheduled task runs as ADMIN. The method is final, so subclasses cannot
		// change the user.
		return "ADMIN";
	}
	
	/**
	 * Do not extend this method, a final implementation is provided.
	 * Executes {@link #runTask()} after notifying the {@link IAsynchronousTaskSchedulerAdminService}
	 * that this task is {@link ISchedulerAdminListener.STATES#RUNNING}.
	 */
	public final void executeTask() 	throws TeamRepositoryException{
		
		String componentId = getComponentId();
		String taskId = getTaskId();
		
        try {
	        // setup the repository URL
        	boolean setupSucceeded = setupContext();
        	// Listeners hear RUNNING only after the context is set. If no repository URL was
        	// found, setupContext has returned false and the task must already be cancelled.
        	if(setupSucceeded) {
    			getAdminService().notifyListenerOfStateChange(componentId, 
    					taskId, null, ISchedulerAdminListener.STATES.RUNNING, 
    					IAsynchronousTaskSchedulerAdminService.TaskType.SCHEDULED);
				runTask();
			} else if(!isCancelled()) {
				// State should be isCancelled if not setup succeeded
				throw new IllegalStateException(
						"The scheduled task failed to be setup, but was not canceled");
			}
		} catch(final Throwable t) {
        	// Catches Throwable, errors included, so that one failed run is logged and handled and
        	// does not escape the scheduler thread.
        	String message;
        	if( shouldRescheduleOnThrowable(t)) {
				 // rescheduling after a recoverable throwable
				String template = Messages.getServerString("AbstractAutoScheduledTask.ExceptionExecutingTaskRestart"); //$NON-NLS-1$ 
				message = NLS.bind(template,taskId,componentId);
			} else {
				// don't reschedule
				String template = Messages.getServerString("AbstractAutoScheduledTask.ExceptionExecutingTask"); //$NON-NLS-1$
				message = NLS.bind(template,taskId,componentId);
				// An error that is not recoverable cancels the task; the finally block then skips
				// rescheduling, and listeners are told ERROR.
				setCancelled(true);
				getAdminService().notifyListenerOfStateChange(componentId, 
						taskId, t, ISchedulerAdminListener.STATES.ERROR,
						IAsynchronousTaskSchedulerAdminService.TaskType.SCHEDULED);
			}
			getLog().error(message, t);
		}
        finally {
        	// this task is not canceled so reschedule
        	if(!isCancelled()) {
        		// Runs after success, after a recoverable throwable and after a skipped run, for
        		// as long as the task is not cancelled. Each run schedules the next one.
        		getScheduler().schedule(componentId, taskId);
        	}
        }
    }	

	/**
	 * Returns true on OutOfMemoryError. May be overridden if necessary.
	 */
	protected boolean shouldRescheduleOnThrowable(Throwable t) {
		// By default only OutOfMemoryError counts as recoverable. Every other Throwable,
		// TeamRepositoryException included, cancels the task for good.
		if(t instanceof OutOfMemoryError) {
			return true;
		}
		return false;
	}
	
	/**
	 * Getter for the services administration of the scheduling service
	 * @return the service administration component
	 */
	private final IAsynchronousTaskSchedulerAdminService getAdminService() {
		return getService(IAsynchronousTaskSchedulerAdminService.class);
	}
	
	/**
	 * Performs the setup on the TeamServiceContext required to run this scheduled task.
	 * Invoked prior to the {@link IAsynchronousTaskSchedulerAdminService} being notified.
	 * @return true if the context was set up
	 */
	private final boolean setupContext() throws TeamRepositoryException {
		// get the first repository
		String firstRepoURL = TeamServiceContext.getFirstRepoURL(this);
		// Without a repository URL the context is not set, and the task neither runs nor is marked
		// cancelled here.
		if(firstRepoURL != null) {
			final TeamServiceContext tsc =  TeamServiceContext.getCurrent();
			tsc.setRepositoryURL(firstRepoURL);
			tsc.setUserid(getRunAsUserId());
			return true;
		}
		else {
			// if the firstRepoURL is null, then there is nothing to do
			return false;
		}
	}
	
	/**
	 * @return if this scheduled task is cancelled
	 */
	public final boolean isCancelled() {
		return isCancelled;
	}

	/**
	 * Setter for canceling this task.
	 */
	public void setCancelled(boolean isCancelled) {
		// Not final. It is not synchronized and the flag is not volatile, so a change made from
		// another thread may not be seen.
		this.isCancelled = isCancelled;
	}
	
	/**
	 * @return The task's id
	 */
	public abstract String getTaskId();

	/**
	 * Method to actually implement the logic to be executed in the repository context.
	 * The task runs as the user returned by {@link #getRunAsUserId()}.
	 * @throws TeamRepositoryException
	 */
	protected abstract void runTask() throws TeamRepositoryException;
 
	/**
	 * @return the property corresponding to this tasks configurable fixed delay.  
	 */
	private final String getFixedDelayPropertyName() {
    	// The result is never cached; getTaskId is called again each time the name is built.
    	return new StringBuilder().append(getTaskId()).append(FIXED_DELAY_PROPERTY_NAME).toString();
	}

	/**
	 * Getter for the scheduling service
	 * @return the service used for scheduling the task
	 */
	private final IAsynchronousTaskSchedulerService getScheduler() {
		return getService(IAsynchronousTaskSchedulerService.class);
	}
	
	
	private final static Log LOGGER = LogFactory.getLog(AbstractAutoScheduledTask.class);
}
