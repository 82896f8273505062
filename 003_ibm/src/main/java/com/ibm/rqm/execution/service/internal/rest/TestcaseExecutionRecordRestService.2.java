package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.DatapoolDTO;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * RQM Execution REST services for Test Case Execution Record Item
 * 
 */
public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants
{
    @Override
    public ExecutionResultSummaryDTO postRollUpTCERResults(final ITestcaseExecutionRecordRestService.ParamsRollupTCER params) throws TeamRepositoryException
    {
        // Check required parameter
        if (!RestUtils.isParameterSet(params.projectArea))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object []{"projectArea"}));
        }

        if (!RestUtils.isParameterSet(params.tcerItemId))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object []{"tcerItemId"}));
        }

        final IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
        IExecutionResultRestService erRSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
    	IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
    	IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
    	IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
    	ILinkService linkService = (ILinkService) getService(ILinkService.class);
    	IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);   	
    	IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
    	IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);
    	
    	final ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.tcerItemId, null), null);
    	
    	IExecutionResult[] ers = null; 
    	if (RestUtils.isParameterSet(params.resultItemIds))
		{
			IExecutionResultHandle[] erhs = new IExecutionResultHandle[params.resultItemIds.length];
			int index = 0;
			for(UUID erItemId : params.resultItemIds)
			{
				erhs[index++] = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(erItemId, null);
			}
			IItem[] items = rSvc.fetchItems(erhs, null);

			IExecutionResult[] executionResults = new IExecutionResult[items.length];
			index = 0;
			for (IItem item : items)
			{
				executionResults[index++] = (IExecutionResult) item;
			}

			// sort results with most recent first
			Arrays.sort(executionResults, new Comparator<IExecutionResult>()
			{
				@Override
				public int compare(IExecutionResult er1, IExecutionResult er2)
				{
					// Orders by descending id, so index 0 holds the newest result; later steps
					// read ers[0] as the latest run.
					if (er1.getId() < er2.getId())
					{
						return 1;
					}
					else if (er1.getId() > er2.getId())
					{
						return -1;
					}
					return 0;
				}
			});
			
			List<IExecutionResult> erList =new ArrayList<IExecutionResult> ();
			for(IExecutionResult er : executionResults)
			{
				IExecutionResultStateHandle stateh = er.getState();
				if(stateh != null)
				{
					IExecutionResultState state = (IExecutionResultState) rSvc.fetchItem(stateh, null);
					// In-progress results are left out of the roll-up, and so are results that
					// have no state at all.
					if(!IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(state.getId()))
					{
						erList.add(er);
					}
				}
			}
			ers = erList.toArray(new IExecutionResult[erList.size()]);			
		}
		else
		{
			// Without explicit ids, every result of this record in the project area is loaded,
			// with no limit on the count.
			ers= erSvc.findExecutionResultOrderById(tcer, false, projectArea, Integer.MAX_VALUE, true);
		}
    	
    	// The roll-up needs at least one result; an empty selection is reported as an error.
    	if (!RestUtils.isParameterSet(ers))
    	{
    		throw new TeamRepositoryException(Messages.getClientString("TCER_Rollup.2"));
    	}
    	
    	// The newest result's versioned script decides the roll-up, and only manual scripts can be
    	// rolled up.
    	final IVersionedExecutionScriptHandle vScriptHandle = ers[0].getVScript();
    	if (vScriptHandle == null)
    	{
    		throw new TeamRepositoryException(Messages.getClientString("TCER_Rollup.1"));
    	}
    	IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptHandle, null);
    	IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
    	if(!(script instanceof IManualExecutionScript))
    	{
    		throw new TeamRepositoryException(Messages.getClientString("TCER_Rollup.4"));
    	}
    	IExecutionResult result = null;
    	// When the newest result is already the record's last roll-up, it is returned as is and no
    	// new roll-up result is created.
    	if(ers[0].sameItemId(tcer.getLastRollupResult(rSvc)))
    	{
    		result = ers[0];
    	}
        else
        {
		    // check permission
		    final IManualExecutionScript manual = (IManualExecutionScript)script;
		    // The save permission is checked before any new result is built, so an unauthorised
		    // caller gets no new item.
		    permSvc.assertPermissionProcessAreaHandle(tcer.getProcessArea(), "com.ibm.rqm.execution.result.save", "rollup");
		
		    // create empty, unsaved results
		    final IExecutionResult executionResult = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
		
		    TestArtifactCommon.setCreationDate(executionResult);
		    executionResult.setRollupResult(true);
		    executionResult.setProcessArea(tcer.getProcessArea());
		    executionResult.setOriginator(getAuthenticatedContributor());
		    executionResult.setOwner(getAuthenticatedContributor());
		    executionResult.setConfiguration(tcer.getConfiguration());
		    executionResult.setExecutionRecord(tcer);
		    executionResult.setWeight(tcer.getWeight());
		
		    String trimmed = Util.trimToSmallString(tcer.getName());
		    // The record name is trimmed first and then made unique in the project area, so the
		    // roll-up name can differ from the record name.
		    trimmed = erSvc.nameUniquenessConstraint(projectArea, executionResult, trimmed, true);
		    executionResult.setName(trimmed);
			
		    IVersionedTestCase vCase = (IVersionedTestCase)rSvc.fetchItem(tcer.getTestCase(), null);
		    ITestCase testcase =(ITestCase) rSvc.fetchItem(vCase.getTestCase(), null);
		    
		    executionResult.setHistoricalTestCase(testcase);
		    executionResult.setTestCase(vCase);
		    executionResult.setHistoricalTestCase(testcase);
		    executionResult.setVScript(vScript);
		    executionResult.setHistoricalTestScript(manual);
		    
		    if (tcer.getTestPlan() != null)
		    {
		        executionResult.setVTestPlan(tcer.getTestPlan());
		        IVersionedTestPlan vPlan = (IVersionedTestPlan)rSvc.fetchItem(tcer.getTestPlan(), null);
		        ITestPlan plan = (ITestPlan)rSvc.fetchItem(vPlan.getTestPlan(), null);
		        executionResult.setHistoricalTestPlan(plan);
		    }
		
		    if (tcer.getPhase() != null)
		    {
		        executionResult.setPhase(tcer.getPhase());
		    }
		    String datapoolItemId = null;
		    // The roll-up takes its datapool from the newest result only.
		    if (ers[0].getDatapool() != null)
		    {
		    	datapoolItemId = ers[0].getDatapool().getItemId().getUuidValue();
		    	executionResult.setDatapool(ers[0].getDatapool());
		    }
		    
	    	final String dpItemId = datapoolItemId;
			final IExecutionResult[] resultsForRollup = ers; 
			
			// Start roll up operation in  transaction
	        result = (IExecutionResult) runInTransaction(false, new ITransactionRunnable<IExecutionResult>()
	        {
		        public IExecutionResult run() throws TeamRepositoryException
		        {
		        	// results whose step results were taken for the roll up, keyed by item id
		            HashMap<String, IExecutionResult> resultUsedForRollUp = new HashMap<String, IExecutionResult>();
		            List<IExecutionElementResult> newElements = new ArrayList<IExecutionElementResult>();
		            
		            int datapoolIteration = 0;
		                    		
		            Map<String, IExecutionElementResult> elementResultMap = new HashMap<String, IExecutionElementResult>();
		            Set<Integer> datapoolRowNumberSet = new TreeSet<Integer>();
		            
		        	// Step results of the newest result set the step count. With a datapool they
		        	// hold every row's steps one after another.
		        	List<IExecutionElementResultHandle> elementsForLastResult = resultsForRollup[0].getStepResults();
		            int numberOfStep = elementsForLastResult.size();     
		            int numberOfDatapoolRows = 0;
		            
		            if (dpItemId != null)
		            {
		            	for (IExecutionElementResultHandle elementForLastResultH : elementsForLastResult)
		            	{
		            		IExecutionElementResult elementForLastResult = (IExecutionElementResult)rSvc.fetchItem(elementForLastResultH, null);
		            		// These fetched elements are cached by item id, so the step loop below
		            		// does not fetch them again.
		            		elementResultMap.put(elementForLastResultH.getItemId().getUuidValue(), elementForLastResult);
		            		// Row number 0 is not counted as a datapool row.
		            		if (elementForLastResult.getDatapoolRowNumber() != 0)
		            		{
		            			datapoolRowNumberSet.add(elementForLastResult.getDatapoolRowNumber());
		            		}
		            	}
		            	// Turns the total element count into steps per row. For example, 12 step
		            	// results over 3 distinct rows give 4 steps.
		            	numberOfStep = numberOfStep / datapoolRowNumberSet.size();
		
		    	    	// read the datapool
		    			IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
		    			
		    			datapoolParam.isDataRequired = true;
		    			datapoolParam.isIterationRequired = true;
		    			datapoolParam.includeArchived = false;
		    			
		    			datapoolParam.showRowNumber = true;
		    			datapoolParam.itemId = dpItemId;
		    			IDatapoolRestService dpSvc = (IDatapoolRestService) getService(IDatapoolRestService.class);
		    			DatapoolDTO[] datapools = dpSvc.getDatapoolDTOs(datapoolParam);
		    			
		    			// Row filtering is used only when exactly one datapool comes back;
		    			// otherwise the row count stays 0 and elements are not filtered by row.
		    			if ((datapools != null) && (datapools.length == 1))
		    			{
		    				numberOfDatapoolRows = datapools[0].getRecords().size();
		    			}
		            }
		            
		            List<IExecutionResult> resultsToConsiderForRollup = new ArrayList<IExecutionResult>(); 
		            Map<Integer, Integer> resultStepIndexMap = new HashMap<Integer, Integer>();
		            for (IExecutionResult er : resultsForRollup)
		            {
		                // Only results run with the same versioned script as the newest result are
		                // considered.
		                if (vScriptHandle.sameItemId(er.getVScript()))
		                {
		                	int resultSize = er.getStepResults().size();
		                	// A result counts only if its step results are a whole multiple of the
		                	// step count. For example, with 4 steps, 8 elements fit and 6 do not.
		                	if((resultSize % numberOfStep) == 0)
		                	{
			                    resultsToConsiderForRollup.add(er);
			                    // Each result keeps its own cursor into its step results, starting
			                    // at 0.
			                    resultStepIndexMap.put(er.getId(), 0);	
		                	}
		                	else
		                	{
		                		// step count does not match the latest result; stop collecting older results
		                		break;
		                	}
		                }
		            }
		            
		            // The body runs at least once. With datapool rows, the iterations go from 0 up
		            // to and including numberOfDatapoolRows.
		            do
		            {
			            for (int i = 0; i < numberOfStep; i++)
			            {
			                // search in results for roll up
			                boolean found = false;
			                IExecutionElementResult rollupElement = null;
			                IExecutionResult rolledUpResult = null;
			                for (IExecutionResult er : resultsToConsiderForRollup)
			                {
			                	List<IExecutionElementResultHandle> elements = er.getStepResults();
			                	// The cursor points at the next unused step result of this result.
			                	int index = resultStepIndexMap.get(er.getId());
			                	if (index >= elements.size()){
			                		continue;
			                	}
			                	IExecutionElementResultHandle elementH = elements.get(index);
			                	IExecutionElementResult element = elementResultMap.get(elementH.getItemId().getUuidValue());
			                	if (element == null)
			                	{
			                		element = (IExecutionElementResult)rSvc.fetchItem(elementH, null);
			                		elementResultMap.put(elementH.getItemId().getUuidValue(), element);
			                	}
			                	
			                	// Elements of another datapool iteration are skipped without
			                	// moving the cursor, so they are met again in their own iteration.
			                	if((numberOfDatapoolRows > 0) && (element.getDatapoolRowNumber() != datapoolIteration))
			                	{
			                		continue;
			                	}
			                	
			                	// The cursor moves even after a winner is found, so all results
			                	// stay in step for the next step index.
			                	resultStepIndexMap.put(er.getId(), index+1);
			                	if (found)
			                	{
			                		continue;
			                	}
			                	
			                	// Elements with no result string are passed over and cannot be
			                	// chosen.
			                	if (element.getResult() == null) // just in case
			                	{
			                		continue;
			                	}
			                	
			                	// The first usable element, which comes from the newest result, is
			                	// the fallback when no later rule picks another one.
			                	if (rollupElement == null)
			                	{
			                		rollupElement = element;
			                		rolledUpResult = er;
			                	}
			                	
			                	String result = element.getResult();
			                	// The first element with a final state wins, and since results run
			                	// newest first, the newest final state is kept. Later results
			                	// still move their cursor but cannot replace it.
			                	if (result.equals(IExecutionResultStateService.DefaultExecutionState.PASSED.getId()) || result.equals(IExecutionResultStateService.DefaultExecutionState.FAILED.getId()) || 
			                			result.equals(IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId()) 
			                			|| result.equals(IExecutionResultStateService.DefaultExecutionState.ERROR.getId()) || result.equals(IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId())
			                				|| result.equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId()) || result.equals(IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId())
			                					|| result.equals(IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId())
			                	)
			                	{   
			                		rollupElement = element;
			                		rolledUpResult = er;
			                		found = true;
			                	}
			                	else if (rollupElement.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId()) &&
			                			result.equals(IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId()))
			                	{
			                		
			                		// An older deferred step result replaces a not-run fallback.
			                		rollupElement = element;
			                		rolledUpResult = er;
			                	}
			                }
			                
			                if (rolledUpResult != null)
			                {
			                	 // Each source result is recorded once, however many steps it
			                	 // supplied.
			                	 if (resultUsedForRollUp.get(rolledUpResult.getItemId().getUuidValue()) == null){
				                   resultUsedForRollUp.put(rolledUpResult.getItemId().getUuidValue(), rolledUpResult);
			                }
			                // The roll-up gets a clone, so the source result's own step result
			                // stays as it was.
			                IExecutionElementResult cloneElementResult = erSvc.cloneExecutionElementResult(rollupElement);
			                newElements.add(cloneElementResult);
			                }
			            }
			         	datapoolIteration++;
			         	
		            } while (datapoolIteration <= numberOfDatapoolRows);

		            // add the rolled-up step results
		            executionResult.getStepResults().addAll(newElements);

		            // Set Iterations
		            executionResult.setIterations(newElements.size()/numberOfStep);
		            
		            // Set State
		            IExecutionResultStateService resultStateSvc = (IExecutionResultStateService)getService(IExecutionResultStateService.class);
		            // The overall state is derived from the rolled-up step results only.
		            IExecutionResultState resultState = ExecutionRestServiceUtil.rollupStateForExecutionResult(resultStateSvc, rSvc, newElements, projectArea);
		            executionResult.setState(resultState);

		        	// fill points and counts by step
		    		ExecutionRestServiceUtil.fillPointsAndCountsByStepForExecutionResult(newElements, executionResult, tcer.getWeight(), true, true, rSvc);

		            // link starting test execution results
		            List<IExecutionResult> rollupResults = new ArrayList<IExecutionResult> ();
		            IBuildRecordHandle buildHandle = null;
		            for (IExecutionResult er : resultsForRollup)
		            { 
		            	// Going through resultsForRollup keeps rollupResults newest first, so
		            	// rollupResults.get(0) is the newest source.
		            	IExecutionResult rollup = resultUsedForRollUp.get(er.getItemId().getUuidValue());
		               if (rollup != null)
		               {
		                   rollupResults.add(rollup);
		                   IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), rollup, rollup, linkService, integSvc, internalOslcSvc, rSvc);
		                   // The newest source sets the build. Any later source with a different
		                   // build, or with none, clears it, so a build is linked only when every
		                   // source agrees.
		                   if (rollupResults.size() == 1)
		                   {
		                	   buildHandle = (IBuildRecordHandle)brH;
		                   }
		                   else if ((brH != null) && !brH.sameItemId(buildHandle) || (brH == null))
		                   {
		                	   buildHandle = null;
		                   }
		               }
		            }
		            
		            //Set StartTime and END Time
		            long startTime = rollupResults.get(0).getStartTime();
		            for(IExecutionResult er : rollupResults) {
		            	if(er.getStartTime() < startTime){
		            		startTime = er.getStartTime();
		            	}
		            }
		            long endTime = rollupResults.get(0).getEndTime();
		            for(IExecutionResult er : rollupResults) {
		            	if(er.getEndTime() > endTime){
		            		endTime = er.getEndTime();
		            	}
		            }
		            executionResult.setStartTime(startTime);
		            executionResult.setEndTime(endTime);		        		
		            
		            // Links the roll-up back to every result that supplied at least one step.
		            executionResult.getRollupFromPreviousResults().addAll(rollupResults);

		            // Tested-by is cleared and then rebuilt from the rolled-up step results alone.
		            executionResult.getTestedBy().clear();
		            
		            for(IExecutionElementResultHandle elementResultHandle : executionResult.getStepResults()){
		            	IExecutionElementResult elementResult = (IExecutionElementResult)rSvc.fetchItem(elementResultHandle, null);
		            	executionResult.updateTestedBy(elementResult);
		            }
		            
		            if (buildHandle != null)
		            {
		            	// The build link is set only when all sources share one build.
		            	ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, rSvc, buildHandle, executionResult, auditService, internalOslcSvc, linkService, buildDefSvc, true);
		            }

		            IExecutionResult newExecutionResult = erSvc.save(executionResult, true); 
		            ITestcaseExecutionRecord workingCopy = (ITestcaseExecutionRecord) tcer.getWorkingCopy();
		            // A project option decides whether the roll-up also becomes the record's
		            // current result.
		            if (PlanningRestUtil.isSetRollupResultAsCurrentResult(optSvc, projectArea.getItemId())) {
		                workingCopy.setCurrentResult(executionResult);
		            }

		            // Recording the last roll-up lets a later call with the same newest result
		            // return it without rolling up again.
		            workingCopy.setLastRollupResult(executionResult);

		            ((ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class)).save(workingCopy);

		            // The saved result is returned, which is what ends up in the summary DTO.
		            return newExecutionResult;
		        }
		    });
        }		
        
        IExecutionResultRestService.ParamsToExecResultDTO dtoParams = new IExecutionResultRestService.ParamsToExecResultDTO();
        
        // Every related artifact is left unresolved, so the summary carries only the result's own
        // fields.
        dtoParams.resolveMinimalTestCase = false;
        dtoParams.resolveTestCase = false;
        dtoParams.resolveTestPlan = false;
        dtoParams.resolveTestPhase = false;
        dtoParams.resolveCategories = false;
        dtoParams.resolveTER = false;
        dtoParams.resolveBuild = false;
        dtoParams.resolveOwner = false;
        dtoParams.resolveOriginator = false;
        dtoParams.resolveChannel = false;
        dtoParams.resolveESignatureRecords = false;
        dtoParams.resolveProperties = false;
    	
    	ExecutionResultSummaryDTO[] dtos = erRSvc.toSummaryDTO(new IExecutionResult[] {result}, dtoParams);
        // One result goes in, so the single DTO is returned.
        return dtos[0]; 
    }
}
