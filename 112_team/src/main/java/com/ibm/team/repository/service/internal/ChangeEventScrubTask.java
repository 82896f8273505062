/*
 * Scheduled task that first deletes expired change events and then trims named categories down to
 * a configured maximum count. Each step records its start and end times and catches any Throwable,
 * so a failure becomes message text rather than ending the task. After each step it saves a public
 * change event describing the outcome. The per-category limits come from the maxEntries
 * configuration property in the form "category,max;category,max", which the configuration
 * validator checks under the same key.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.sql.Timestamp;

/**
 * Scrubber task that removes old change events
 * 
 */
@AwareOfApplicationMigrationMode
public class ChangeEventScrubTask extends AbstractAutoScheduledTask implements IAsynchronousTask {

    private static String TASK_ID = "ChangeEventScrubber"; //$NON-NLS-1$
    /**
     * Resolves to "ChangeEventScrubber.maxEntries", and the validator reads the same key.
     */
    public static String MAX_ENTRIES_PROPERTY = TASK_ID + ".maxEntries"; //$NON-NLS-1$
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.service.async.AbstractAutoScheduledTask#runTask()
     */
    @Override
    public void runTask() throws TeamRepositoryException {
        int eventsDeleted =0;
        String eventMsg=null;
        try {
            String startTime = DateUtils.formatTimeRFC3339(new Timestamp(System.currentTimeMillis()));
            eventsDeleted=getChangeEventService().scrub();
            String endTime = DateUtils.formatTimeRFC3339(new Timestamp(System.currentTimeMillis()));
            eventMsg=NLS.bind(Messages.getServerString("ChangeEventScrubTask.ScrubbingComplete"), startTime, new Object[]{endTime, eventsDeleted}); //$NON-NLS-1$

        } catch (Throwable ex) { // trap everything so the scrubber is not terminated
            // On failure, the saved event carries the exception message in place of the times and
            // the deleted count.
            eventMsg=NLS.bind(Messages.getServerString("ChangeEventScrubTask.ErrorRunningScrubber"),ex.getMessage());		 //$NON-NLS-1$
        }
        // Runs whether the scrub succeeded or failed. A failure while saving this event is not
        // caught, so it leaves runTask before the per-category pass.
        createChangeEvent(Messages.getServerString("ChangeEventScrubTask.ExpiredEventsDeleted"), eventMsg); //$NON-NLS-1$
        
        // Per-category trimming runs only after the expiry scrub and its event have completed.
        processMaxEntries();
    }


	private void createChangeEvent(String title, String message) throws TeamRepositoryException
	{
		//now notify anyone who is monitoring our scrubbing
        IChangeEvent ce = IChangeEvent.FACTORY.newInstance(null);
        // Category and owner namespace are both the change event service's class name, and the
        // context is set to public below, so the event is not tied to any restricted context.
        ce.setCategory(IChangeEventService.class.getName());
        ce.setDescription(message);
        ce.setOwnerNamespace(IChangeEventService.class.getName());
        ce.setTitle(title);
        ce.setItem(null); // TODO: this is a system event, not an item. What handle do we use?
        ce.setContextId(IContext.PUBLIC);
        ce.setAuthor(getAuthenticatedContributor());
        getChangeEventService().save(ce);
	}

	private void processMaxEntries() throws TeamRepositoryException {
		String maxValue=getStringConfigProperty(MAX_ENTRIES_PROPERTY);
		// An absent or empty property skips the per-category pass entirely.
		if (maxValue!=null && maxValue.length()>0){
			String entries[] = maxValue.split(";"); //$NON-NLS-1$
			for (String entry : entries) {
				String catAndMax[] = entry.split(","); //$NON-NLS-1$
				// Entries that do not split into exactly two parts are skipped without notice, so
				// "alpha" or "alpha,1,2" is ignored. By contrast, "alpha,100;beta,50" trims two
				// categories and saves two events.
				if (catAndMax.length == 2) {
					String category = catAndMax[0].trim();
					// This parse sits outside the try, so a non-integer maximum throws
					// NumberFormatException out of the task and the remaining entries are not
					// processed.
					int max = Integer.parseInt(catAndMax[1].trim());
					
					String eventMsg = null;
		            try {
		                String startTime = DateUtils.formatTimeRFC3339(new Timestamp(System.currentTimeMillis()));
		                // The count returned here goes into the event message together with the
		                // category and both times.
		                int numDeleted = getChangeEventService().scrubExcessiveEntries(category, max);
		                String endTime = DateUtils.formatTimeRFC3339(new Timestamp(System.currentTimeMillis()));
		                eventMsg = NLS.bind(Messages.getServerString("ChangeEventScrubTask.ExcessiveScrubbingComplete"), startTime, new Object[] { endTime, numDeleted, category });  //$NON-NLS-1$
		            } catch (Throwable t) {
		            	eventMsg = NLS.bind(Messages.getServerString("ChangeEventScrubTask.ErrorScrubbingExcessive"), t.getMessage()); //$NON-NLS-1$
		            }
		            
		            // One change event is saved per well-formed entry, whether its trim succeeded
		            // or failed.
		            createChangeEvent(Messages.getServerString("ChangeEventScrubTask.ExcessiveEventsDeleted"), eventMsg); //$NON-NLS-1$
				}
			}
		}
	}
	
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.service.IAsynchronousTask#getTaskId()
     */
    @Override
    public String getTaskId() {
        return TASK_ID;
    }
    
    
    private IChangeEventService getChangeEventService() {
        // The service is looked up on each call rather than held in a field.
        return getService(IChangeEventService.class);
    }
	
}
