package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.model.StepResultUpdateStatus;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {
    
    public static boolean IS_ACTUALSTEPRESULT_MUST = false;
    
    
    /**
     * Applies one step result, and optionally result-level changes, to an execution result and
     * saves what changed. It returns the step as a DTO that carries the result's state id. With
     * skipStepUpdate set, no step is touched, finalApplyStep stays true and the returned DTO is
     * empty apart from that state id.
     */
    private ExecutionElementResultDTO doApplyStep(IExecutionResultRestService.ParamsPostStepExecution params) 
                         throws TeamRepositoryException {
        
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        boolean needToManageTestedByUpdates = false;
        
        IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
        IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaHandle, 
                new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        
        IProjectAreaHandle projectArea = processArea.getProjectArea();
        
        // #1 Make sure that all parameters are in order
        if (params.executionResult == null || (params.stepIndex != null && params.stepIndex < 0)) {
        	// A missing result id or a negative index returns null instead of throwing. A null
        	// index is allowed here, because stepItemId may be used instead.
        	return null;
        }
        
        boolean isResultModified = false;
        // #2 Fetch the ExecutionResult entity, either from the current state, or the latest state depending
        // if the state ID has been passed in
        IExecutionResultHandle handle = (IExecutionResultHandle) getItemHandle(
                IExecutionResult.ITEM_TYPE, params.executionResult, params.resultStateId);
        
        IExecutionResult result = null;
        if (RestUtils.isParameterSet(params.resultStateId)) {
            result = (IExecutionResult) fetchState(handle);
        } else {
            result = (IExecutionResult) fetchItem(handle, null);
        }
        
        IExecutionElementResultHandle elementResultH = null;        
        
        // for security check project area should be same
        IProcessArea erProcessArea = (IProcessArea) rSvc.fetchItem(result.getProcessArea(), 
                new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        
        // The result must belong to the project area named in the request. Otherwise the call is
        // refused before any permission check or change.
        if (!erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea)) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_6")); //$NON-NLS-1$
        }
        
        // Check the permission on the testcase execution record, not the ExecutionResult
        ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) rSvc.fetchItem(result.getExecutionRecord(), null);
        
        // Permission is checked against the execution record's process area, which can differ from
        // the result's own.
        permSvc.assertPermissionProcessAreaHandle(
                ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", //$NON-NLS-1$
                "execute"); //$NON-NLS-1$
        
        // final step apply is the flag which set to true when all the steps have results in the TER Result
        boolean finalApplyStep = true;

        //working copy
        IExecutionResult workingCopy = (IExecutionResult) result.getWorkingCopy();
        
        
        //remove the iteration step results
        if (params.iterations != null && params.iterations > 0) {
            // Only a reduction is acted on. An equal or larger iteration count leaves the steps
            // and the count unchanged.
            if (params.iterations < workingCopy.getIterations()) {
                // Step results are taken to be laid out iteration after iteration, each of equal
                // size. With 12 step results over 3 iterations, iterationSize is 4. A request for
                // 2 iterations keeps indexes 0..7 and discards 8..11. Integer division drops any
                // remainder.
                int iterationSize = workingCopy.getStepResults().size()  / workingCopy
                        .getIterations();
                List<IExecutionElementResultHandle> discardStepResults = new ArrayList<IExecutionElementResultHandle>();
                // subList is a view of the live step list, so it is copied before removeAll
                // changes that list.
                discardStepResults.addAll(workingCopy.getStepResults().subList(iterationSize * params.iterations, workingCopy.getStepResults().size()));
                workingCopy.getStepResults().removeAll(discardStepResults);

                if (discardStepResults != null) {
                    for (IExecutionElementResultHandle elementResult : discardStepResults) {
                        ((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(elementResult, erProcessArea);
                        // A deleted event is raised for each discarded step before its item is
                        // deleted, so TRS consumers see the removal.
                        itemSvc.deleteItemInTxn(elementResult);
                    }
                }
                
                needToManageTestedByUpdates = true;
                workingCopy.setIterations(params.iterations);
                isResultModified = true;
            }           
        }
        
        IExecutionElementResult elementResult = null;
        IExecutionResultStateService.DefaultExecutionState resolvedType = null;
        if (!params.skipStepUpdate) {
            
            if (params.resultElementStateTypeId != null) {
                resolvedType = IExecutionResultStateService.DefaultExecutionState.getStateById(params.resultElementStateTypeId);
            }
            
	        // #3 Fetch by index the corresponding element result
	        Integer stepIndex;
	        // When stepItemId is given it wins over stepIndex, and the index is derived from it.
	        if (RestUtils.isParameterSet(params.stepItemId)) {
	            stepIndex = getElementResultIndexFromResult(workingCopy, UUID.valueOf(params.stepItemId));
	            if (stepIndex == null) {
	                throw new TeamRepositoryException(new StringBuilder("Testcase Result step not found with id ").append(params.stepItemId).toString()); //$NON-NLS-1$
	            }
	            elementResultH = (IExecutionElementResultHandle) workingCopy.getStepResults().get(stepIndex);
	        } else {
	            if (params.stepIndex == null) {
	                throw new TeamRepositoryException(Messages.getClientString(
	                        "ExecutionResultRestService.19", new Object[] { workingCopy.getName() })); //$NON-NLS-1$
	            }
	            // An index past the end of the step list fails here with the list's out-of-bounds
	            // exception. The range is only checked from below.
	            elementResultH = (IExecutionElementResultHandle) workingCopy.getStepResults().get(params.stepIndex);
	            stepIndex = params.stepIndex;
	        }
	        
	        
	        elementResult = (IExecutionElementResult) rSvc.fetchItem(elementResultH, null).getWorkingCopy();
 
	        // #4 Update the element with the corresponding fields
	        long startTime = (params.startTime != 0 ? params.startTime : System.currentTimeMillis());
	        long endTime = (params.endTime != 0 ? params.endTime : startTime);
	        
	        
	        // An unknown state type id resolves to null and leaves the step's result unchanged.
	        if (params.resultElementStateTypeId != null && resolvedType != null) {
	            elementResult.setResult(resolvedType.getId());
	        }
 
	        if (RestUtils.isParameterSet(params.stepType)) {
	            elementResult.setStepType(params.stepType);
	        }
 
	        ///set keywordType
	       if(params.keywordStepType != null)
	       {
	    	   elementResult.setKeywordType(KeywordStepType.get(params.keywordStepType));
	       }
	       
	        if (params.actualResult != null) {
	            // A blank or whitespace-only actual result clears the stored one. A null actual
	            // result leaves it as it was.
	            if (params.actualResult.trim().length() > 0) {
	                // Unescape the actual result, including escaped unicode characters
	                String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(params.actualResult));
	                elementResult.setActualResultCD(createContentDeferred( 
	                		unescapedActualResult,
	                        "application/xhtml+xml")); //$NON-NLS-1$
	            } else {
	                elementResult.setActualResultCD(null);
	            }
	        // else, actual result has not been sent, so do not modify
	        // User might be calling step-update here it needs not to have actual result
	        } else {
	        	// For manual & hybrid needs to add actual result while updating the step results
	            boolean isKeywordStep = (IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(elementResult.getStepType()));
	        	// This only throws when the static flag is set and the step is neither
	        	// keyword-driven nor from a remote script, and it has no stored actual result. The
	        	// message shows the step number 1-based.
	        	if(IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(workingCopy) && !isKeywordStep && (elementResult.getActualResultCD()) == null) {
		            throw new TeamRepositoryException(Messages.getClientString(
		                    "ExecutionResultRestService.30", new Object[]{stepIndex+1})); //$NON-NLS-1$
		        }
	        }
 
	        // Find out if every step has been run, so we know if we should set the endtime
	        // on the execution result
	        List<IExecutionElementResultHandle> stepResults = result.getStepResults();
	        // The step list comes from the fetched result, not the working copy. For the step
	        // being updated, the in-memory copy is checked so that its new result counts. NOTRUN
	        // keyword and information steps do not block completion. Any other NOTRUN step means
	        // the run is not finished.
	        for (IExecutionElementResultHandle stepResultH : stepResults) {
	            if (stepResultH.sameItemId(elementResult)) {
	                if (elementResult.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())
	                        && (!(elementResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) &&
	                                (!(elementResult.getStepType().equals(IManualExecutionScript.INFORMATION_ELEMENT_TYPE))))) {
	                    finalApplyStep = false;
	                    break;
	                }
	            } else {
	                IExecutionElementResult stepResult = (IExecutionElementResult) rSvc.fetchItem(stepResultH, null);
	                if (stepResult.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())
	                        && (!(stepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) && ((!(stepResult.getStepType().equals(IManualExecutionScript.INFORMATION_ELEMENT_TYPE)))))) {
	                    finalApplyStep = false;
	                    break;
	                }
	            }
	        }
 
	        // Only set the end time on the final step
	        if (finalApplyStep) {
	            workingCopy.setEndTime(endTime);
	            isResultModified = true;
	        }
 
	        // Only set the starttime on the first step
	        if (stepIndex == 0 && workingCopy.getStartTime() == 0) {
	            workingCopy.setStartTime(startTime);
	            isResultModified = true;
	        }
 
	        elementResult.setStartTime(startTime);
	        elementResult.setEndTime(endTime);
	        
	        // The tester is recorded only when the step's state was sent, not for text-only edits.
	        if (RestUtils.isParameterSet(params.resultElementStateTypeId)) {
	            elementResult.setTestedBy(getAuthenticatedContributor());
	            
	        }
 
	        if (RestUtils.isParameterSet(params.expectedResult)) {
	            elementResult.setExpectedResultCD(createContentDeferred(
	            		params.expectedResult,
	                    "application/xhtml+xml")); //$NON-NLS-1$
	        }
	        
	        if (RestUtils.isParameterSet(params.description)) {
	            elementResult.setDescriptionCD(createContentDeferred(
	            		params.description,
	                    "application/xhtml+xml")); //$NON-NLS-1$
	        }
	        if (params.comment != null) {
	            elementResult.setComment2(params.comment);
	        }
	        // Step custom attributes (CA and CAV)
	        if (params.customAttributeJson != null)
	        {
	            // Clear values as new values will be added later below
	            elementResult.getEnumeratedCustomAttributeValues().clear();
	            
  
	            IVersionedExecutionScriptHandle vScriptHandle = result.getVScript();
	            if (vScriptHandle != null) {
	                IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptHandle,
	                        new String[]{ IVersionedExecutionScript.EXECUTION_SCRIPT_PROPERTY });
	                IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
	                if (script instanceof IManualExecutionScript) {
	                    IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
	                    List<ICustomAttribute> requiredAttributes = PlanningRestUtil.getRequiredCustomAttributeForManualStep(
	                            (IManualExecutionScript) script, rSvc, manualScriptSvc);
	                    ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
	                    PlanningRestUtil.processExtendedCustomAttributes(elementResult, 
	                            params.customAttributeJson.toString(), 
	                            rSvc, 
	                            valueSvc, 
	                            (IContentService) getService(IContentService.class),
	                            (IMappingContentService) getService(IMappingContentService.class),	                            
	                            (ICustomAttributeRestService) getService(ICustomAttributeRestService.class),
	                            projectArea,
	                            requiredAttributes);
	                }
	            }
	            
	        }
 
	        if (RestUtils.isParameterSet(params.compare)) {
	            elementResult.setCompare(params.compare);
	        }
 
	        if (RestUtils.isParameterSet(params.removeStepAttachmentItemIds)) {
	            removeStepAttachments(workingCopy, elementResult, params.removeStepAttachmentItemIds);
	        }
 
	        if (RestUtils.isParameterSet(params.addStepAttachmentItemIds)) {
	            addStepAttachments(workingCopy, elementResult, params.addStepAttachmentItemIds);
	        }
	        
	        // Step properties
	        if (RestUtils.isParameterSet(params.stepPropsJsonString)) {
	            try {
	                List<IPropertyEntry> propertiesStep = null;
	                List<IPropertyEntry> propertiesStepLocal = new ArrayList<IPropertyEntry>();
	                propertiesStep = fromJSONStringToProperties(params.stepPropsJsonString);
	                if (propertiesStep != null) {
	                    // Delete the work item to test step links that are no longer part of the properties
	                    removeStepWorkItemLinkIfNotPartOfProperty (elementResult, propertiesStep);
	                    elementResult.getProperties().clear();
	                    // The work item's title is kept in "key"; truncate it for work item properties
	                    for (IPropertyEntry property : propertiesStep) {
	                        // Properties without a type are dropped.
	                        if(property.getPropertyType() != null) {	                            
	                            if (property.getPropertyType().equals("rtcdefectView") //$NON-NLS-1$
	                                    || property.getPropertyType().equals("rtctestitemView")) { //$NON-NLS-1$
	                                // Only work-item view properties have their key, which holds
	                                // the title, truncated.
	                                property.setKey(StringUtils.truncateSmall(property.getKey()));
	                            }
	                            propertiesStepLocal.add(property);
	                        }
	                    }
	                    elementResult.getProperties().addAll(propertiesStepLocal);
	                }
	            } catch (Exception e) {
	                LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR2", new Object[] { //$NON-NLS-1$ //$NON-NLS-2$
	                    params.stepPropsJsonString });
	            }
	        }
 
	        // Save element result
	        elementResult = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, elementResult);
	        
	        if (result != null) {
	            // Archived results get a deleted event instead of a modified one, so TRS never
	            // exposes a step of an archived result as live.
	            if (result.isArchived()) {
	                // TRS update with delete event for an archived result
	                ((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(elementResult, erProcessArea);
	            } else {
	                // TRS update with modified event
	                ((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(elementResult, erProcessArea);
	                
	            }
	        }
	        needToManageTestedByUpdates = true;
	    }//End of skipstep update if 
        
        // Update fields on result entity
        if (RestUtils.isParameterSet(params.owner)) {
            IContributorHandle owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(
                    params.owner);
            // An unknown user id is ignored silently and the owner stays unchanged.
            if (owner != null) {
                workingCopy.setOwner(owner);
                isResultModified = true;
            }
        }
 
        if (RestUtils.isParameterSet(params.machine)) {
            workingCopy.setMachine(params.machine);
            isResultModified = true;
        }
  
        IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
        IExecutionResultStateHandle resultStateHandle = null;
 
        if (RestUtils.isParameterSet(params.resultState)) {
  
            resultStateHandle = resultStateSvc.findStateById(params.resultState, projectArea);
            
            // Nothing happens when the requested state is unknown or already current, so pause
            // timing is not disturbed.
            if (resultStateHandle != null && !resultStateHandle.sameItemId(workingCopy.getState())) {
                
                String pausedId = IExecutionResultStateService.DefaultExecutionState.PAUSED.getId();
              
                IExecutionResultState currState = (IExecutionResultState)((IRepositoryItemService)getService(IRepositoryItemService.class))
                        .fetchItem(workingCopy.getState(), IRepositoryItemService.COMPLETE);
                boolean currIsPaused = currState.getId().equalsIgnoreCase(pausedId);
                
                // Entering PAUSED starts the timer. Leaving PAUSED adds the elapsed pause to the
                // total. For example, pausedAt 1000, now 4000 and a prior duration of 500 give
                // 3500, and pausedAt is reset to 0.
                if (params.resultState.equalsIgnoreCase(pausedId) && !currIsPaused) {
                    // Start the paused timer
                    workingCopy.setPausedAtTime(System.currentTimeMillis());
                } else if (currIsPaused) {
                    // Get the paused timer start time
                    // deduct from the current time
                    long lastPaused = workingCopy.getPausedAtTime();
                    long curTime = System.currentTimeMillis();
                    // A zero pause start, or a clock that has not moved forward, adds nothing and
                    // leaves the timer as it is.
                    if (lastPaused > 0 && (curTime > lastPaused)) {
                        long totalPausedTime = workingCopy.getPausedDuration() + (curTime - workingCopy.getPausedAtTime());
                        // add delta to the total paused time
                        workingCopy.setPausedDuration(totalPausedTime);
                        // clear pausedAtTime
                        workingCopy.setPausedAtTime(0);
                    }
                }
                
                workingCopy.setState(resultStateHandle);
                isResultModified = true;
            }
        } else {
            // Go ahead and roll up the element results
            resultStateHandle = ExecutionRestServiceUtil.rollupState(resultStateSvc, rSvc, workingCopy.getStepResults(),
                    projectArea);
 
            workingCopy.setState(resultStateHandle);
            isResultModified = true;
        }
        
        // Points and counts are recomputed only when a valid step state was applied.
        if (params.resultElementStateTypeId != null && resolvedType != null) {
            // Compute the points and counts by default step
            ExecutionRestServiceUtil.fillPointsAndCountsByStep(workingCopy, projectArea, workingCopy.getWeight(),
                    true, true, rSvc, optSvc);
            isResultModified = true;
        }

        if (params.isStepUpdated) {
            workingCopy.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
            isResultModified = true;
        }
        
        if (RestUtils.isParameterSet(params.removeAttachmentItemIds)) {
            removeAttachments(workingCopy, params.removeAttachmentItemIds);
            isResultModified = true;
        }

        if (RestUtils.isParameterSet(params.addAttachmentItemIds)) {
            addAttachments(workingCopy, params.addAttachmentItemIds);
            isResultModified = true;
        }	
       	  
        // Tested-by data is refreshed after any step change or iteration trim, before the result
        // is saved.
        if (needToManageTestedByUpdates) {
        		manageTestedByUpdates(rSvc,workingCopy);
        }
        
        if (isResultModified) {
            if (finalApplyStep) {
            	// Always save when all steps are executed
	            if (workingCopy.getBuildRecord() != null && !workingCopy.isCurrentForBuild()) {
	                workingCopy = ((IExecutionResultService)getService(IExecutionResultService.class))
	                        .setCurrentForBuildAndSaveResult(workingCopy, false);
	            } else {
	                workingCopy = getExecutionResultService().save(workingCopy, false);
	            }
            } else {
            	// finalApplyStep is always false on this branch.
            	workingCopy = getExecutionResultService().save(workingCopy, finalApplyStep);
            }
        }
        
        if (finalApplyStep) {
            // The record is re-fetched after the result is saved, so its working copy is built
            // from the latest state.
            ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ter, null);
            ter = (ITestcaseExecutionRecord) ter.getWorkingCopy();
            
            // The record points at this result only once every runnable step has a result.
            if (ter.getCurrentResult(rSvc) == null || !ter.getCurrentResult(rSvc).sameItemId(workingCopy)) {
                ter.setCurrentResult(workingCopy);
            }
            
            // An unchanged result is still made current for its build when the run is complete.
            if (!isResultModified && workingCopy.getBuildRecord() != null && !workingCopy.isCurrentForBuild()) {
                workingCopy = ((IExecutionResultService)getService(IExecutionResultService.class))
                          .setCurrentForBuildAndSaveResult(workingCopy, false);
            }
            
            
            // Time spent is written to the record only when the project option is on. The record
            // is saved only in that case.
            if (ExecutionRestServiceUtil.isAutomaticallyCalculateTimeSpentAfterTCERExecution(projectArea.getItemId(), optSvc)) {
                ter.setTimeSpent(ExecutionRestServiceUtil.calculateTimeSpent(workingCopy, rSvc));
                ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).save(ter);
            }
            notifyPointOrStateUpdated(projectArea, handle);
        } 

        // Defects are linked after the save, one at a time, against the saved working copy.
        if (params.defectIds != null && params.defectIds.length > 0) {
            for (int i = 0 ; i < params.defectIds.length; i++) {
                getExecutionResultService().linkDefect(workingCopy, params.defectIds[i]);
            }
        }
        // Update the keyword execution log in case of an automated keyword based test case
        if(RestUtils.isParameterSet(params.variableJson) && params.isAutomatedKeywordExecution){
            // Keyword variables are appended to the matching adapter request. When no request is
            // found they are dropped.
            IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(projectArea, workingCopy);
            if(request != null){
                IAdapterRequestRestService.ParamsPostRequest paramsRequest = new IAdapterRequestRestService.ParamsPostRequest();
                paramsRequest.projectAreaItemId = projectArea.getItemId().getUuidValue(); 
                paramsRequest.itemId = request.getItemId();
                paramsRequest.variableJson = params.variableJson;
                paramsRequest.appendVariableMap = true;
                ((IAdapterRequestRestService) getService(IAdapterRequestRestService.class)).postCreateRequest(paramsRequest);
            }
           
        }


        ExecutionElementResultDTO elementResultDto = null; 
        
        if (params.skipStepUpdate) {
        	elementResultDto= RestFactory.eINSTANCE.createExecutionElementResultDTO();
        } else {
        	 if (elementResult==null)
 	        {
 	        	// Apart from skipStepUpdate, a step was always fetched above, so reaching here
 	        	// without one is an internal error.
 	        	throw new NullPointerException();
 	        }
	        

	        boolean includeStepDescription = false;
	        boolean includeExpectedResult = false;
	        // Description and expected result appear in the DTO only when the project lets manual
	        // execution update steps.
	        if ( PlanningRestUtil.isUpdateStepsInManualExecution(optSvc, processArea.getProjectArea().getItemId()))
	        {
	    	   // If the options are set to update step results, include the description and expected result
	    	   includeStepDescription = true;
	    	   includeExpectedResult = true;
	        }
	        
	        Set<Integer> datapoolRowNumberSet = new TreeSet<Integer>();

	        elementResultDto = executionElementResultToDTO(rSvc, null, null, null, result, elementResult, datapoolRowNumberSet,
	                includeStepDescription, includeExpectedResult, false);
        }
        // A modified result reports the state id of the freshly saved copy. Otherwise it reports
        // the state of the result as originally fetched.
        if (isResultModified) {
            elementResultDto.setResultStateId(CommonUtils.resolveStateIdValue(workingCopy,rSvc));
        } else {
            elementResultDto.setResultStateId(CommonUtils.resolveStateIdValue(result, rSvc));
        }
        return elementResultDto;

}
}
