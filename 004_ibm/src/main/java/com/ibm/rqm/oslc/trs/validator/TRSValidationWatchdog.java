/*
 * Periodic task that starts the TRS comparison on its own thread after a run has been requested
 * through the shared TRSValidationProgress flags. On its first tick it clears those flags once. On
 * every tick it acts only when an archive job handler exists and reports no archive pending or in
 * progress. It then either honours a pending stop request or starts a comparison thread if none is
 * alive. In both cases it drops the start flag.
 */
package com.ibm.rqm.oslc.trs.validator;

import com.ibm.rqm.oslc.archive.TRSArchiveRestoreJobHandler;
import com.ibm.rqm.oslc.common.ITRSComparatorService;
import com.ibm.rqm.process.trs.validation.TRSValidationProgress;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.service.internal.TeamServiceContext;

public class TRSValidationWatchdog extends AbstractAutoScheduledTask {
	
	/**
	 * True until the first runTask, so progress properties left from before are cleared exactly
	 * once.
	 */
	private boolean shouldCleanup = true;
	/**
	 * Set by runValidation and reset to null by the worker itself when compare returns or fails,
	 * so this task runs at most one comparison thread at a time.
	 */
	private Thread comparisonThread = null;
	private TRSValidationProgress progress;


	@Override
	protected void activate() {
		super.activate();
		progress = TRSValidationProgress.getProgressInstance(getService(IDistributedOperationService.class));
	}

	@Override
	public String getTaskId() {
		return "TRSValidationWatchdog";
	}
	
	@Override
	protected void runTask() throws TeamRepositoryException {
		
		if (shouldCleanup){
			progress.clearAllProperties();
			shouldCleanup = false;
		}
		
		TRSArchiveRestoreJobHandler archiveJobManager = TRSArchiveRestoreJobHandler.getExistingInstance();
		
		// When no handler instance exists yet, or an archive job is busy, the start request stays
		// pending for a later tick.
		if (archiveJobManager != null && !archiveJobManager.isArchivePendingOrInProgress() && progress.getStartTRSValidation()){
			// A stop request overrides the pending start: the stop flag is reset and the start
			// flag is dropped without running a comparison.
			if (progress.isComparisonStopped()){
				progress.setStopComparison(false);
			} 
			else if (comparisonThread == null){	
				runValidation();
				
			}
			progress.setStartTRSValidation(false);
		}
			
	}
	
	private void runValidation(){

		if (comparisonThread == null){
			Runnable compareRunnable = createComparisonRunnable();
			comparisonThread = new Thread(compareRunnable);
			comparisonThread.start();
		}
		

	}

	private Runnable createComparisonRunnable() {
		final ITRSComparatorService service = (ITRSComparatorService) getService(ITRSComparatorService.class);
		// The context copy and the config flag are taken on the scheduling thread, and the worker
		// then installs the context on itself.
		final TeamServiceContext context = TeamServiceContext.duplicateContextForBackground();
		final boolean autoCleanup = getBooleanConfigProperty("TRSValidationWatchdog.automaticCleanup");
	
		Runnable compareRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					TeamServiceContext.setCurrent(context);
					service.compare(autoCleanup, false);
				} catch (Exception e) { 
					// Any failure makes the worker interrupt the comparison with true before
					// logging.
					service.interruptComparison(true);
					TRSEventLogger.LOGGER.error("Error while running the validation." ,e);
				}
				
				// Reached after success or failure, so a later tick can start a new comparison
				// thread.
				comparisonThread = null;
				progress.setStartTRSValidation(false);
			}
		};
		
		return compareRunnable;
	}

	

}
