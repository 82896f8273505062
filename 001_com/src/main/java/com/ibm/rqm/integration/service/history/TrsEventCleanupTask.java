/*
 * Scheduled task that keeps a current TRS base and removes old change events. On each run where no
 * base creation is in progress, it takes an event cutoff from the configured maximum age, moving
 * it earlier to the modification date of the oldest base's cutoff event. It then creates a base
 * when none exists or the current one is too old, deletes bases past their lifetime, and deletes
 * events older than the cutoff.
 */
package com.ibm.rqm.integration.service.history;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.ITrsBase;
import com.ibm.rqm.history.common.ITrsBaseHandle;
import com.ibm.rqm.history.common.ITrsChangeEvent;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.model.query.BaseTrsBaseQueryModel;
import com.ibm.rqm.history.common.service.ITrsBaseService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.sql.Timestamp;
import java.util.Date;

public class TrsEventCleanupTask extends AbstractAutoScheduledTask {
	
	/**
	 * Used as a millisecond span when the property is unset; 604,800,000 equals 7 × 86,400,000.
	 */
	private static final int defaultMaxAge = 604800000;

	private static final String TASK_ID = "cleanupTrsEvents"; //$NON-NLS-1$
	/**
	 * Read as a number of days by getCutoffDate.
	 */
	private static final String MAX_AGE_PROPERTY_ID = TASK_ID + ".maxAge"; //$NON-NLS-1$
	
	/**
	 * Ascending modification order with a limit of 1 makes the single result the oldest base.
	 */
	private static final IItemQuery OLDEST_BASE_QUERY = createOldestBaseQuery();

	private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.process.deployment"); //$NON-NLS-1$
	private static final Class<TrsEventCleanupTask> CLAZZ = TrsEventCleanupTask.class;	

	private static IItemQuery createOldestBaseQuery() {
		
		BaseTrsBaseQueryModel.TrsBaseQueryModel queryModel = BaseTrsBaseQueryModel.TrsBaseQueryModel.ROOT;
		IItemQuery updatedMembersQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		updatedMembersQuery.orderByAsc(queryModel.modified());
		updatedMembersQuery.distinct();
		updatedMembersQuery.setResultLimit(1);
		return updatedMembersQuery;
	}
	
	protected void runTask() throws TeamRepositoryException {
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITrsBaseService baseSvc = (ITrsBaseService) getService(ITrsBaseService.class);
		ITrsEventService eventSvc = (ITrsEventService) getService(ITrsEventService.class);
		IQualityManagerConfigurationExecutionService configurationExecutionService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		
		// The whole run, including event deletion, is skipped while a base is being created.
		if(!baseSvc.isBaseCreationRunning()) {

			// Determine cutoff date based on earliest event reference

			Date cutoffDate = getCutoffDate();

			// Found before expired bases are deleted below, so its cutoff event still limits event
			// deletion in this run even if that base is removed.
			ITrsBase oldestBase = findOldestBase();

			if (oldestBase != null) {
				ITrsChangeEventHandle cutoffEventHandle = oldestBase.getCutoffEntry();
				if (cutoffEventHandle != null) {
					ITrsChangeEvent cutoffEvent = (ITrsChangeEvent) itemSvc.fetchItem(cutoffEventHandle, IRepositoryItemService.COMPLETE);
					Date cutoffEventModifiedDate = cutoffEvent.modified();
					// The earlier date wins, so events from the oldest base's cutoff event onward
					// are kept.
					if (cutoffEventModifiedDate.before(cutoffDate)) {
						cutoffDate = cutoffEventModifiedDate;
					}
				}
			}

			// Create new base if needed
			
			ITrsBaseHandle currentBase = baseSvc.getCurrentBase();
			// A base is created before old bases are deleted, so the deletion that follows never
			// leaves the repository without a base that was just built.
			if(currentBase == null || baseSvc.isBaseExpiredByMaximumAge(currentBase)) {
				baseSvc.createBase(configurationExecutionService.getAllConfigurations(), eventSvc.findLastChangeEvent());
			}
			
			// Delete expired bases if needed
			
			baseSvc.deleteExpiredBasesByMaximumAge();

			// Delete expired events 
			
			eventSvc.deleteExpiredEvents(new Timestamp(cutoffDate.getTime()));
		}
	}

	private Date getCutoffDate() {
		long now = System.currentTimeMillis();
		// A null value means the property is unset, which selects the default span.
		Integer maxAgeDays = getIntegerConfigProperty(MAX_AGE_PROPERTY_ID);
		long maxAgeMillis;
		if(maxAgeDays == null) {
			maxAgeMillis = defaultMaxAge;
		}
		else if(maxAgeDays < 1) {
			// A span equal to now places the cutoff at time zero (the epoch).
			maxAgeMillis = now;
		}
		else{
			// The multiplication uses long values; for example, 3 days gives 259,200,000 ms.
			maxAgeMillis = maxAgeDays * 24L*60L*60L*1000L; 
		}
		return new Date(now - maxAgeMillis);
	}

	private ITrsBase findOldestBase() throws TeamRepositoryException {	
		
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		// A page size of 1 matches the query's result limit.
		IItemQueryPage page = querySvc.queryItems(OLDEST_BASE_QUERY, IQueryService.EMPTY_PARAMETERS, 1);
		
		ITrsBase base = null;
		
		// Returns null when no base exists, and runTask then keeps the age-based cutoff.
		if(page.getResultSize() > 0) {
			ITrsBaseHandle baseHandle = (ITrsBaseHandle) page.getItemHandles().get(0);
			base = (ITrsBase) itemSvc.fetchItem(baseHandle, IRepositoryItemService.COMPLETE);
		}
		
		return base;
	}

	@Override
	public String getTaskId() {
		return TASK_ID;
	}
	
}
