package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.query.BaseTestSuiteExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusByFieldDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusPointsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusStepCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService, ExecutionConstants {
    
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPlan(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException 
	{
		//make sure test plan item ids were passed, unless only unassigned plans are requested
		if ((pagingParams.vTestPlanItemIds == null || pagingParams.vTestPlanItemIds.length == 0) && pagingParams.includeUnassignedTestPlan == false)
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"vTestPlanItemIds"}));
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
		List<String> planList = new ArrayList<String>();
		if (pagingParams.vTestPlanItemIds != null) {
			for(String plan : pagingParams.vTestPlanItemIds){
				planList.add(plan);
			}
		}
		if(pagingParams.includeUnassignedTestPlan){
			// "Unassigned" is added as a placeholder value so an empty DTO for it is returned even
			// if no records lack a plan.
			planList.add("Unassigned");
		}
		
		// valueList is modified inside getExecutionStatusGroupByField, so each caller passes its
		// own fresh list.
		return getExecutionStatusGroupByField(pagingParams, model.testPlan().itemId(), planList, true);
	}
    
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPhase(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
	{
		//make sure test phases were passed
		if(pagingParams.testPhases == null || pagingParams.testPhases.length == 0)
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"testPhases"}));
		
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
		List<String> phaseList = new ArrayList<String>();
		
		for(String phase : pagingParams.testPhases)
		{
			phaseList.add(phase);
		}
		return getExecutionStatusGroupByField(pagingParams, model.phase().iteration().itemId(), phaseList, true);
	}
	
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByCategory(ITestSuiteExecutionRecordRestService.ParamsTSERGroupByExecutionStatus pagingParams) throws TeamRepositoryException
	{
		//make sure the categories and the category type were passed
		if(pagingParams.categories == null || pagingParams.categories.length == 0 || pagingParams.categoryTypeItemId == null)
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"categories or categoryTypeItemId"}));
		
		IColumnMappingService mapSvc = (IColumnMappingService) getService(IColumnMappingService.class);	
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
		IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);
		ICategoryTypeHandle catTypeHandle = (ICategoryTypeHandle) ICategoryType.ITEM_TYPE.createItemHandle(pagingParams.categoryTypeItemId, null);
		// The field to group by is resolved per category type for this project area; grouping keys
		// are the category item ids.
		IField catTypeNameField = mapSvc.getCategoryItemIdFieldByType(paHandle, IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD, model, catTypeHandle);
		
		List<String> categoryList = new ArrayList<String>();
		// each entry has the form "<categoryTypeId>:<value>,<value>,..."
		for(String category : pagingParams.categories)
		{
			// Splitting with limit 2 keeps any further colons in the value part. An entry without
			// a colon has no element 1; if its type part matches, reading it throws
			// ArrayIndexOutOfBoundsException.
			String [] typeAndValues = category.split(":", 2);
			
			// Entries for other category types are ignored. Duplicate values within or across
			// entries are added once.
			if(pagingParams.categoryTypeItemId.getUuidValue().equals(typeAndValues[0]))
			{
				String categoryDelimitedSet = typeAndValues[1];
				String [] categoryValues = categoryDelimitedSet.split(",");
				
				for (String categoryValue: categoryValues)
				{
					if (!categoryList.contains(categoryValue))
					{
						categoryList.add(categoryValue);
					}
				}    			
			}
		}
		return getExecutionStatusGroupByField(pagingParams, catTypeNameField, categoryList, true);
	}
	
	/**
	 * Groups execution results by the field passed in
	 * @param pagingParams		Passed in Params
	 * @param field				Field to group by.
	 * @param valueList			List of possible values for the given field. Used to populate the returned array with empty DTOs for the returned
	 * 							value list set. This is used so that columns/rollups may be created that don't have results to roll up (only choice is a value)
	 * @param isUUIDField		UUID field or not
	 * @return					one status summary per field value
	 * @throws TeamRepositoryException
	 */
	private ExecutionStatusByFieldDTO[] getExecutionStatusGroupByField(IPagedSearchRestService.PagedSearchParamWrapper pagingParams, IField field, List<String> valueList, boolean isUUIDField) throws TeamRepositoryException 
	{
		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IPagedSearchService searchService = getPagedSearchService();
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel) (searchService.getQueryModel());
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		ArrayList<Object> queryParamList = new ArrayList<Object>();
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		
		query.select(field);
		query.select(model.currentResult().state());
		query.select(model.currentResult().pointsPassed());
		query.select(model.currentResult().pointsFailed());
		query.select(model.currentResult().pointsBlocked());
		query.select(model.currentResult().pointsInconclusive());
		query.select(model.currentResult().pointsAttempted());
		query.select(model.currentResult().weight());
		query.select(model.estimate());
		query.select(model.timeSpent());
		query.select(model.weight());
		query.select(model.currentResult().pointsPermFailed());
		query.select(model.currentResult().pointsDeferred());
		query.select(model.currentResult().scriptStepCountPassed());
    	query.select(model.currentResult().scriptStepCountFailed());
    	query.select(model.currentResult().scriptStepCountBlocked());
    	query.select(model.currentResult().scriptStepCountInconclusive());
    	query.select(model.currentResult().scriptStepCountAttempted());
    	query.select(model.currentResult().scriptStepCountPermFailed());
    	query.select(model.currentResult().scriptStepCountDeferred());
		
    	query.select(model.currentResult().scriptStepCount());
    	query.select(model.vSuite().scriptStepCount());
		query.filter(filterPredicate);
		// Grouping works only because rows arrive sorted by the group field: a group is closed
		// whenever the value changes, so without this ordering the same value would be split into
		// several DTOs.
		query.orderByAsc(field);
		
		// The column positions read below follow this select order: 0 group field, 1 state, 2-6
		// points passed/failed/blocked/inconclusive/attempted, 7 result weight, 8 estimate, 9 time
		// spent, 10 record weight, 11-12 points perm failed/deferred, 13-19 step counts by state,
		// 20 result step count, 21 suite step count. Adding, removing or reordering a select
		// shifts every index used in the loop.
		IDataQueryPage countPage = queryService.queryData(query, queryParamList.toArray(), 512);
		List<ExecutionStatusByFieldDTO>fieldStatusList = new ArrayList<ExecutionStatusByFieldDTO>();
		ExecutionStatusPointsDTO tserPntDTO = null;
		ExecutionStatusCountsDTO tserCntDTO =  null;
		ExecutionStatusStepCountsDTO stepCountsDTO = null;
		ExecutionStatusByFieldDTO dto = null;
		String lastValue = null;
		String newValue = null;
		String stateId = null;
		int totalCount = 0;
		long totalEstimate = 0l;
		long totalTimeSpent = 0l;
		long totalActualTimeSpent = 0l;
		int totalEstimatedTSER = 0;
		           
		int rowPosition;
		while(true){
	    	for(rowPosition = 0; rowPosition < countPage.getSize(); ++rowPosition) {
	    		IDataRow dataRow = countPage.getRow(rowPosition);
	    		if (isUUIDField)
	    		{
	    			UUID itemId = dataRow.getUUID(0);
	    			if (itemId != null)
	    			{
	    				newValue = itemId.getUuidValue();
	    			} else 
	    			{
	    				newValue = "";
	    			}
	    		} else
	    		{
	    			newValue = dataRow.getString(0);  
	    			if (newValue == null)
	    			{
	    				newValue = "";
	    			}
	    		}
	    		
	        	// A change of value closes the open group and starts a new one; null and empty
	        	// field values both map to "" and so fall into one group.
	        	if(lastValue == null || !lastValue.equals(newValue))
	        	{
	        		//was there a value before this one?
	        		if(lastValue != null)
	        		{
	        			tserCntDTO.setTotal(totalCount);
	        			dto.setExecutionStatusCounts (tserCntDTO);
	        			dto.setExecutionStatusPoints (tserPntDTO);
	        			dto.setExecutionStatusStepCount(stepCountsDTO);
	        			dto.setFieldValue(lastValue);
	        			dto.setTotalEstimate(totalEstimate);
	        			dto.setTotalTimeSpent(totalTimeSpent);
	        			dto.setActualTotalTimeSpent(totalActualTimeSpent);
	        			// Percentage of records in the group that have an estimate, rounded.
	        			// Example: 3 estimated out of 7 records gives 300/7 = 42.86, rounded to
	        			// 43.
	        			dto.setEstimatedPercentage(totalEstimatedTSER > 0 ? Math.round((float)(totalEstimatedTSER*100)/totalCount) : 0);
	        			fieldStatusList.add(dto);
	        			// remove this value from the remaining list, the remaining values are added to the return list later
	        			valueList.remove(lastValue);
	        		}
	        		
	        		//set up the DTOs for the new value
	        		tserCntDTO = RestFactory.eINSTANCE.createExecutionStatusCountsDTO();
	        		tserPntDTO = RestFactory.eINSTANCE.createExecutionStatusPointsDTO();
	        		stepCountsDTO = RestFactory.eINSTANCE.createExecutionStatusStepCountsDTO();
	        		dto = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
	        		lastValue = newValue;
	        		totalCount = 0;
	        		totalEstimate = 0l;
	        		totalTimeSpent = 0l;
	        		totalActualTimeSpent = 0l;
	        		totalEstimatedTSER=0;
	        	}
	        	
	        	//use the result weight, however if it is not set we should use the record weight
	        	int weight = (dataRow.getInt(7) > 0) ? dataRow.getInt(7) : dataRow.getInt(10);
	        	tserPntDTO.setTotal(tserPntDTO.getTotal() + weight);
	        	// use the result step count, falling back to the suite step count
	        	int stepCounts = (dataRow.getInt(20) > 0) ? dataRow.getInt(20) : dataRow.getInt(21);
	        	stepCountsDTO.setTotal(stepCountsDTO.getTotal() + stepCounts);
	        	
	        	stateId = dataRow.getString(1);
	        	if(stateId == null){
	        		//not started
	        		tserCntDTO.setNotStarted(tserCntDTO.getNotStarted() + 1);
	        		// A record with no current result counts its whole weight as unattempted and
	        		// adds nothing to the per-state points.
	        		tserPntDTO.setUnAttempted(tserPntDTO.getUnAttempted() + weight);
	        	}else{
	        		//others states
	        		if(IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(stateId)){
	        			tserCntDTO.setPassed(tserCntDTO.getPassed() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.FAILED.getId().equals(stateId)){
	        			tserCntDTO.setFailed(tserCntDTO.getFailed() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId().equals(stateId)){
	        			tserCntDTO.setBlocked(tserCntDTO.getBlocked() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId().equals(stateId)){
	        			tserCntDTO.setInconclusive(tserCntDTO.getInconclusive() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(stateId)){
	        			tserCntDTO.setInProgress(tserCntDTO.getInProgress() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId().equals(stateId)){
	        			tserCntDTO.setPartiallyBlocked(tserCntDTO.getPartiallyBlocked() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId().equals(stateId)){
	        			tserCntDTO.setIncomplete(tserCntDTO.getIncomplete() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId().equals(stateId)){
	        			tserCntDTO.setPermFailed(tserCntDTO.getPermFailed() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId().equals(stateId)){
	        			tserCntDTO.setDeferred(tserCntDTO.getDeferred() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.ERROR.getId().equals(stateId)){
	        			tserCntDTO.setError(tserCntDTO.getError() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(stateId)){
	        			tserCntDTO.setPaused(tserCntDTO.getPaused() + 1);
	        		}
	        		
	        		tserPntDTO.setPassed(tserPntDTO.getPassed() + dataRow.getInt(2));
	        		tserPntDTO.setFailed(tserPntDTO.getFailed() + dataRow.getInt(3));
	        		tserPntDTO.setBlocked(tserPntDTO.getBlocked() + dataRow.getInt(4));
	        		tserPntDTO.setInconclusive(tserPntDTO.getInconclusive() + dataRow.getInt(5));
	        		tserPntDTO.setAttempted(tserPntDTO.getAttempted() + dataRow.getInt(6));
	        		tserPntDTO.setPermFailed(tserPntDTO.getPermFailed() + dataRow.getInt(11));
	        		tserPntDTO.setDeferred(tserPntDTO.getDeferred() + dataRow.getInt(12));
	        		//unattempted
	        		tserPntDTO.setUnAttempted(tserPntDTO.getUnAttempted() + (weight - dataRow.getInt(6)));
	        		
	        		// step counts by state
	        		stepCountsDTO.setPassed(stepCountsDTO.getPassed() + dataRow.getInt(13)); //Passed
	        		stepCountsDTO.setFailed(stepCountsDTO.getFailed() + dataRow.getInt(14)); //Failed
	        		stepCountsDTO.setBlocked(stepCountsDTO.getBlocked() + dataRow.getInt(15)); //Blocked
	        		stepCountsDTO.setInconclusive(stepCountsDTO.getInconclusive() + dataRow.getInt(16)); //Inconclusive
	        		
	        		// Perm Failed and Deferred
	        		stepCountsDTO.setPermFailed(stepCountsDTO.getPermFailed() + dataRow.getInt(18)); // Perm Failed
	        		stepCountsDTO.setDeferred(stepCountsDTO.getDeferred() + dataRow.getInt(19)); // Deferred
	        		
	        		stepCountsDTO.setAttempted(stepCountsDTO.getAttempted() + dataRow.getInt(17));
	        		// Unattempted steps are computed like unattempted points, using the step count
	        		// chosen above.
	        		stepCountsDTO.setUnAttempted(stepCountsDTO.getUnAttempted() + ( stepCounts - dataRow.getInt(17)));
	        	}
	        	
	        	long estimate = dataRow.getLong(8);
	        	// An estimate of -1 or less means none was set; such records do not count toward
	        	// totalEstimate or the estimated percentage.
	        	if(estimate > -1l){
	        		totalEstimate += estimate;
	        		++totalEstimatedTSER;
	        	}
	        	
	        	long timeSpent = dataRow.getLong(9);
	        	if(timeSpent > -1l){
	        		//actual total records the time spent unbounded by the estimate,
	        		//the total time spent is capped by the estimate of each record
	        		totalActualTimeSpent += timeSpent;	
	        		// The timeSpent cap compares against the raw estimate even when no estimate is
	        		// set. In that case a negative estimate makes the capped time negative.
	        		// Example: spent 5 with estimate 3 adds 5 to the actual total and 3 to the
	        		// capped total.
	        		if(timeSpent> estimate){
	        			timeSpent = estimate;
	        		}
	        		totalTimeSpent += timeSpent;
	        	}
	        	++totalCount;
	       }
	    	
	       // The last page is the only place where the final open group is flushed and the result
	       // is returned. Earlier pages fall through to fetch the next page.
	       if(!countPage.hasNext()){
	        	
	        	//after last record is scanned there still is an open record that needs to be stored
	        	if(dto != null){
	        		tserCntDTO.setTotal(totalCount);
	    			dto.setExecutionStatusCounts (tserCntDTO);
	    			dto.setExecutionStatusPoints (tserPntDTO);
	    			dto.setExecutionStatusStepCount(stepCountsDTO);
	    			dto.setFieldValue(lastValue);
	    			dto.setTotalEstimate(totalEstimate);
	    			dto.setTotalTimeSpent(totalTimeSpent);
	    			dto.setActualTotalTimeSpent(totalActualTimeSpent);
	    			dto.setEstimatedPercentage(totalEstimatedTSER > 0 ? Math.round((float)(totalEstimatedTSER*100)/totalCount) : 0);
	    			fieldStatusList.add(dto);
	        		
	    			// the element was in list
	    			boolean isModified = valueList.remove(lastValue);
	    			
	    			// the element was blank
	        		if( !isModified && lastValue.isEmpty())
	        		{
	        			valueList.remove("Unassigned");
	        		}
	        	}
	        	
	        	// handle items in remaining valueList
	        	for (String value:valueList)
	        	{
	        		ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
	    			tmpDTO.setFieldValue(value);
	    			fieldStatusList.add(tmpDTO);        		
	        	}
	        	
	            return fieldStatusList.toArray( new ExecutionStatusByFieldDTO[fieldStatusList.size()] );
	        }
	        
	        // Fetches the next page of at most 512 rows using the same query token. Group state
	        // carries across pages, so a group may span page boundaries.
	        countPage = (IDataQueryPage) queryService.fetchPage(countPage.getToken(), countPage.getNextStartPosition(), 512);
	   }
	}
	
	/**
	 * Rolls up each record independently and returns how many succeeded. A failure on one record
	 * is swallowed so the others still run.
	 */
	public int postBulkRollUpTSERResults(ITestSuiteExecutionRecordRestService.ParamsBulkRollupTSER params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"projectArea"}));
		}
		if (!RestUtils.isParameterSet(params.tserItemIds)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"tserItemIds"}));
		}
		
		int count = 0;
		for (UUID tserItemId : params.tserItemIds) {
			ITestSuiteExecutionRecordRestService.ParamsRollupTSER rollupParam = new ITestSuiteExecutionRecordRestService.ParamsRollupTSER();
			rollupParam.projectArea = params.projectArea;
			rollupParam.tserItemId = tserItemId;
			try {
				postRollUpTSERResults(rollupParam);
				++count;
			} catch (Exception ex) {
				// The record is fetched only for the debug message. If that fetch throws, the
				// exception leaves this method and the remaining ids are not processed.
				if (log.isDebugEnabled()) {
					ITestSuiteExecutionRecordHandle tserh = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(tserItemId, null);
					ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(tserh, null);
					log.debug("Unable to do the roll up for TSER " + tser.getName());
					log.debug(ex.getMessage());
				}
			}
		}
	
		return count;
	}

}
