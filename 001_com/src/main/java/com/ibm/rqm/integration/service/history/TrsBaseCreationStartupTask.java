/*
 * Runs once as an auto-scheduled task to create the initial base when none exists. It looks up the
 * base, event and configuration services. Only when no base creation is already running and the
 * current base is null does it create a base from all configurations and the last change event.
 * Repository failures are logged rather than rethrown, so the closing trace is still written.
 */
package com.ibm.rqm.integration.service.history;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.async.OneTimeAutoScheduledTask;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.ITrsBaseHandle;
import com.ibm.rqm.history.common.service.ITrsBaseService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.team.repository.common.TeamRepositoryException;

public class TrsBaseCreationStartupTask extends OneTimeAutoScheduledTask {
	
	private final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.process.deployment"); //$NON-NLS-1$
	public static final String TASK_ID = "trsBaseCreationStartupTask"; //$NON-NLS-1$
	
	@Override
	protected void activate() {
		super.activate();
	}
	
	public String getTaskId() {
		return TASK_ID;
	}

	protected void run() {
		logger.trace(TrsBaseCreationStartupTask.class, "run", "Task 'trsBaseCreationStartupTask' started"); //$NON-NLS-1$ //$NON-NLS-2$
		
		try {
			ITrsBaseService trsBaseService = getService(ITrsBaseService.class);
			ITrsEventService trsEventService = getService(ITrsEventService.class);
			IQualityManagerConfigurationExecutionService configurationExecutionService = getService(IQualityManagerConfigurationExecutionService.class);
			
			// The running check comes first so no second creation starts while one is underway.
			// The null check then skips creation when a base already exists.
			if (!trsBaseService.isBaseCreationRunning()) {
				ITrsBaseHandle currentBaseHandle = trsBaseService.getCurrentBase();
				if (currentBaseHandle == null) {
					// Both arguments are fetched at this point, just before creation, from the
					// configuration and event services.
					trsBaseService.createBase(configurationExecutionService.getAllConfigurations(), trsEventService.findLastChangeEvent());
				}
			}
		} catch (TeamRepositoryException t) {
			logger.error(TrsBaseCreationStartupTask.class, "run", "Error occurred when creating the initial TRS2 base", t); //$NON-NLS-1$ //$NON-NLS-2$
		}
		logger.trace(TrsBaseCreationStartupTask.class, "run", "Task 'trsBaseCreationStartupTask' ended"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
