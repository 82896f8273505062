package com.ibm.rqm.execution.service.internal.rest;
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
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {
	
	public static boolean IS_ACTUALSTEPRESULT_MUST = false;

    private ExecutionElementResultDTO doApplyStep(ParamsPostStepExecution params) throws TeamRepositoryException {
    	ExecutionElementResultDTO elementResultDto = null;
    	IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
    	IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);

    	boolean needToManageTestedByUpdates = false;

    	IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaHandle, new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		IProjectAreaHandle projectArea = processArea.getProjectArea();
		
		// This runs after the process area fetch, so a bad process context fails before these
		// argument checks. A null result id or a negative step index returns null instead of
		// throwing.
		if (params.executionResult == null || (params.stepIndex != null && params.stepIndex < 0)) {
			return null;
		}
		
		boolean isResultModified = false;
		IExecutionResultHandle handle = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, params.executionResult, params.resultStateId);
		IExecutionResult result = null;
		//Fetch stateItem or ItemItem
		if (RestUtils.isParameterSet(params.resultStateId)) {
			result = (IExecutionResult) fetchState(handle);
		} else {
			result = (IExecutionResult) fetchItem(handle, null);
		}
		
		IExecutionElementResultHandle elementResultH = null;
		IProcessArea erProcessArea = (IProcessArea) rSvc.fetchItem(result.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		// This rejects a result whose project area differs from the one the caller named.
		if (!erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_6")); //$NON-NLS-1$
		}
		ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) rSvc.fetchItem(result.getExecutionRecord(), null);
		
        permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$
		
		boolean finalApplyStep = true;//Stays true unless some non-keyword step is still NotRun.
		//always get new working copy
		IExecutionResult workingCopy = (IExecutionResult) result.getWorkingCopy();
		
		// Iterations can only be reduced here. A value that is null, zero, negative, or not below
		// the current count leaves the step results and the iteration count untouched.
		if(params.iterations!=null && params.iterations > 0 && params.iterations < workingCopy.getIterations()) {
			// remove redudant step results.
			int iterationSize = workingCopy.getStepResults().size() / (workingCopy.getIterations());
			// Each iteration holds the same number of step results, so keeping the first
			// iterations is a prefix cut. Example: 12 step results over 3 iterations gives 4 per
			// iteration; with params.iterations 2, entries 8 through 11 are dropped.
			List<IExecutionElementResultHandle> discardStepResults = workingCopy.getStepResults().subList(iterationSize*(params.iterations), workingCopy.getStepResults().size());
			workingCopy.getStepResults().removeAll(discardStepResults);
			needToManageTestedByUpdates = true;
			workingCopy.setIterations(params.iterations);
			isResultModified = true;
		}
		
		IExecutionElementResult elementResult = null;
		Integer stepIndex;
		IExecutionResultStateService.DefaultExecutionState resolvedType = null;
		
		if (!params.skipStepUpdate) {
			
			//Resolve the stateType if it's not null
			if (params.resultElementStateTypeId != null) {
				resolvedType = IExecutionResultStateService.DefaultExecutionState.getStateById(params.resultElementStateTypeId);
			}
			
			if (RestUtils.isParameterSet(params.stepItemId)) {
				stepIndex = getElementResultIndexFromResult(workingCopy, UUID.valueOf(params.stepItemId));
				if (stepIndex == null) {
					throw new TeamRepositoryException("Testcase Result step not found with id " + params.stepItemId);
				}
				elementResultH = (IExecutionElementResultHandle) workingCopy.getStepResults().get(stepIndex);
			} else {
				if (params.stepIndex != null) {
					elementResultH = (IExecutionElementResultHandle) workingCopy.getStepResults().get(params.stepIndex);
					stepIndex = params.stepIndex;
				} else {
					throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.19", new Object[]{workingCopy.getName()})); //$NON-NLS-1$
				}
			}
			// The step is edited on its own working copy and saved separately from the result
			// working copy, which is saved later.
			elementResult = (IExecutionElementResult) rSvc.fetchItem(elementResultH, null).getWorkingCopy();
			// A zero start time means now, and a zero end time means the same as the start, so an
			// untimed step has zero duration.
			long startTime = params.startTime != 0 ? params.startTime : System.currentTimeMillis();
			long endTime = params.endTime != 0 ? params.endTime : startTime;
			
			//Set stateType for the result
			if (params.resultElementStateTypeId != null && resolvedType != null) {
				elementResult.setResult(resolvedType.getId());
			}
			
			if (RestUtils.isParameterSet(params.stepType)) {
				elementResult.setStepType(params.stepType);
			}

			if (params.keywordStepType != null) {
				elementResult.setKeywordType(KeywordStepType.get(params.keywordStepType));
			}
			
			if(params.actualResult != null) {
				// A blank but non-null actual result clears the stored one, while a null one keeps
				// it.
				if(params.actualResult.trim().length() > 0) {
					String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(params.actualResult));
					elementResult.setActualResult(createIContent(unescapedActualResult, "application/xhtml+xml")); //$NON-NLS-1$
				} else {
					elementResult.setActualResult(null);
				}
				
			} else {
				// check if allow null actualResult ( only when workitem execution needs actualresult must )
				boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(elementResult.getStepType());
				// A missing actual result is an error only when the global flag is set, the result
				// has no remote script, the step is not a keyword step, and the step has no stored
				// actual result.
				if (IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(workingCopy) && !isKeywordStep && elementResult.getActualResult() == null) {
					// no actual result provided and it's not keyword type
					throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{stepIndex + 1})); //$NON-NLS-1$
				}
			}
			List<IExecutionElementResultHandle> stepResults = result.getStepResults();
			// This loop walks the stored step results of the fetched result, not the working copy.
			// For the step being applied it checks the new state, so that step is judged by the
			// incoming value rather than the stored one. The loop stops at the first non-keyword
			// step still NotRun.
			for (IExecutionElementResultHandle stepResultH : stepResults) {
				// When the step being applied matches and is not NotRun, the check falls through
				// to the stored copy below. That copy may still hold the old NotRun state, which
				// would also clear finalApplyStep.
				if (stepResultH.sameItemId(elementResult) && elementResult.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN) && !elementResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {
					finalApplyStep = false;
					break;
				}
				IExecutionElementResult stepResult = (IExecutionElementResult) rSvc.fetchItem(stepResultH, null);
				if (stepResult.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN) && !stepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {
					finalApplyStep = false;
					break;
				}
			}
			
			if (finalApplyStep) {
				workingCopy.setEndTime(endTime);
				isResultModified = true;
			}
			// The result start time is taken from the first step only, and only if none has been
			// set yet.
			if (stepIndex == 0 && workingCopy.getStartTime() == 0) {
				workingCopy.setStartTime(startTime);
				isResultModified = true;
			}
			elementResult.setStartTime(startTime);
            elementResult.setEndTime(endTime);
			// The tester is recorded only when a step state was supplied.
			if (RestUtils.isParameterSet(params.resultElementStateTypeId)) {
            	elementResult.setTestedBy(getAuthenticatedContributor());
            }
            if (RestUtils.isParameterSet(params.expectedResult)) {
            	elementResult.setExpectedResult(createIContent(params.expectedResult, "application/xhtml+xml")); //$NON-NLS-1$
            }
            if (RestUtils.isParameterSet(params.description)) {
            	elementResult.setDescription(createIContent(params.description, "application/xhtml+xml")); //$NON-NLS-1$
            }
            if (params.comment != null) {
            	elementResult.setComment2(params.comment);
            }
            if (params.customAttributeJson != null) {
            	// The enumerated custom attribute values are cleared first, so the JSON replaces
            	// them instead of merging with them.
            	elementResult.getEnumeratedCustomAttributeValues().clear();
        		ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
        		PlanningRestUtil.processCustomAttributesWithEnumeration(elementResult, params.customAttributeJson.toString(), rSvc, valueSvc);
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
			// Step properties replace the existing ones, but entries of type rtcdefectView are
			// dropped. Errors while parsing or copying are logged and do not stop the step from
			// being saved.
			if (RestUtils.isParameterSet(params.stepPropsJsonString) ) {
				try {
					List<IPropertyEntry> propertiesStep = null;

				    List<IPropertyEntry> propertiesStepLocal = new ArrayList<IPropertyEntry>();
					propertiesStep = fromJSONStringToProperties(params.stepPropsJsonString);
					if(propertiesStep != null) {
						elementResult.getProperties().clear();
						//Add properties of passed old step to new step
				        
						// If user wants to add defects through applyStepResult, ignore them
						for(IPropertyEntry property : propertiesStep){
							if(property.getPropertyType() != null && property.getPropertyType().equals("rtcdefectView")) //$NON-NLS-1$
								continue;
							else
								propertiesStepLocal.add(property);
						}
						elementResult.getProperties().addAll(propertiesStepLocal);
					}
				}
				catch (Exception e) {
					LogUtils.error("com.ibm.rqm.execution.service", e,  "EXEC_RESULT_REST_SVC_ERROR2", new Object[]{params.stepPropsJsonString});
				}
			}
			
	        elementResult = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, elementResult);
	        ((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(elementResult, erProcessArea);
	        
	        // The tested-by bookkeeping runs whenever a step was saved or iterations were cut.
	        needToManageTestedByUpdates = true;
		}
		
		if (RestUtils.isParameterSet(params.owner)) {
			IContributorService csvc = (IContributorService) getService(IContributorService.class);
			IContributorHandle owner = csvc.fetchContributorByUserId(params.owner);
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
			if (resultStateHandle != null && !resultStateHandle.sameItemId(workingCopy.getState())) {
				String pausedId = IExecutionResultStateService.DefaultExecutionState.PAUSED.getId();
				// The current state is fetched only to compare its id with PAUSED. Leaving PAUSED
				// adds the elapsed pause to the running total. Example: a pause duration of 5000
				// ms, paused at time T and resumed at T+3000, gives a total of 8000 ms.
				IExecutionResultState currState = (IExecutionResultState) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(workingCopy.getState(), IRepositoryItemService.COMPLETE);
				boolean currIsPaused = currState.getId().equalsIgnoreCase(pausedId);
				if (params.resultState.equalsIgnoreCase(pausedId) && !currIsPaused) {
					workingCopy.setPausedAtTime(System.currentTimeMillis());
				} else if (currIsPaused) {
					long lastPaused = workingCopy.getPausedAtTime();
					long curTime = System.currentTimeMillis();
					// The paused-at time is reset to 0 only after it has been added to the total,
					// so a second resume cannot count the same interval twice. A clock that ran
					// backward leaves both values as they are.
					if (lastPaused > 0 && curTime > lastPaused) {
						// 0 means un-paused.
						long totalPausedTime = (workingCopy.getPausedDuration() + (curTime - workingCopy.getPausedAtTime()));
						workingCopy.setPausedDuration(totalPausedTime);
						workingCopy.setPausedAtTime(0);
					}
				}
				workingCopy.setState(resultStateHandle);
				isResultModified = true;
			}
		} else {
			// If no explicit state is given, the result state is always recomputed from the step
			// results, and the result is always saved.
			resultStateHandle = ExecutionRestServiceUtil.rollupState(resultStateSvc, rSvc, workingCopy.getStepResults(), projectArea);
			workingCopy.setState(resultStateHandle);
			isResultModified = true;
		}
		
		if (params.resultElementStateTypeId != null && resolvedType != null) {
			ExecutionRestServiceUtil.fillPointsAndCountsByStep(workingCopy, workingCopy.getWeight(), true, true, rSvc);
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
		
		if (needToManageTestedByUpdates) {
			manageTestedByUpdates(rSvc, workingCopy);
		}

		// The result is saved only when something on the working copy changed. A step-only update
		// with an explicit, unchanged state skips the save.
		if (isResultModified) {
			workingCopy = this.getExecutionResultService().save(workingCopy, false);
		}
		
		
		// Update ExecutionWorkItems currentFinalResult property
		if (finalApplyStep) {
			ExecutionRestServiceUtil.setEWICurrentResult(rSvc, ter, handle);
			
			// Send notifications for new point
			notifyPointOrStateUpdated(projectArea, handle);
		}
		
		if (params.defectIds != null && params.defectIds.length > 0) {
			for (int i = 0; i < params.defectIds.length; i++) {
				this.getExecutionResultService().linkDefect(workingCopy, params.defectIds[i]);
			}
		}
		
		// Variables are appended to the execution request only for automated keyword runs that
		// have a matching request.
		if (RestUtils.isParameterSet(params.variableJson) && params.isAutomatedKeywordExecution) {
			// Append the variables to the result's execution request
			IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(projectArea, workingCopy);
			if (request != null) {
				IAdapterRequestRestService.ParamsPostRequest paramsRequest = new IAdapterRequestRestService.ParamsPostRequest();
				paramsRequest.projectAreaItemId = projectArea.getItemId().getUuidValue();
				paramsRequest.itemId = request.getItemId();
				paramsRequest.variableJson = params.variableJson;
				paramsRequest.appendVariableMap = true;
				((IAdapterRequestRestService)getService(IAdapterRequestRestService.class)).postCreateRequest(paramsRequest);
			}
		}
		
		if (params.skipStepUpdate) {
			elementResultDto = RestFactory.eINSTANCE.createExecutionElementResultDTO();
		} else {
			// With step updates enabled, the code above always assigns elementResult.
			if (elementResult == null) {
				throw new NullPointerException();
			}
			Set<Integer> datapoolRowNumberSet = new TreeSet<>();
			elementResultDto = executionElementResultToDTO(rSvc, null, null, null, elementResult, datapoolRowNumberSet, false, false, false);
		}
		
		// The state id comes from the saved working copy when it changed, otherwise from the
		// fetched result.
		if (isResultModified) {
			elementResultDto.setResultStateId(CommonUtils.resolveStateIdValue(workingCopy, rSvc));
		} else {
			elementResultDto.setResultStateId(CommonUtils.resolveStateIdValue(result, rSvc));
		}
		return  elementResultDto;
    	
    	
    }

    
    public ExecutionResultDTO[] getExecutionResultDTOs(ParamsGetExecResult params) throws TeamRepositoryException {		
		return toDTO(getExecutionResult(params), params);
	}

	public ExecutionResultSummaryDTO[] getExecutionResultSummaryDTOs(ParamsGetExecResult params)
			throws TeamRepositoryException {
		// Summaries never include archived results, whatever the caller asked for.
		params.includeArchived =  false;
		ExecutionResultSummaryDTO[] dtos = toSummaryDTO(getExecutionResult(params), params);
		return dtos;
	}


	@SuppressWarnings("unchecked")
	private void updateTestCaseMap(HashMap<UUID, ITestCase> mapTestCase, IExecutionResult[] results)
			throws TeamRepositoryException {

		HashMap<UUID, IItemHandle> vtcHandles = new HashMap<UUID, IItemHandle>();
		for (IExecutionResult er : results) {
			IVersionedTestCaseHandle vtch = er.getTestCase();
			// Versioned test cases already in the map are skipped, and duplicates collapse by item
			// id.
			if (vtch != null && !mapTestCase.containsKey(vtch.getItemId()))  {
				vtcHandles.put(vtch.getItemId(), vtch);
			}
		}
		if (vtcHandles.size() > 0) {
			IItemHandle[] vtchs = vtcHandles.values().toArray(new IItemHandle[vtcHandles.size()]);
			IItem[] vtcs = getItemService().fetchItems(vtchs, IRepositoryItemService.COMPLETE);
			List<IItemHandle> tcHandleList = new ArrayList<IItemHandle>();
			// versioned test case ids, kept parallel to tcHandleList
			List<UUID> vtcIdList = new ArrayList<UUID>();
			// fetchItems returns items in the same order as the handles, so index i maps back to
			// vtchs[i]. Null entries are skipped, which is why the ids are gathered into their own
			// list that stays aligned with tcHandleList.
			for (int i = 0; i < vtcs.length; i++) {
				IItem item = vtcs[i];
				if (item != null) {
					IVersionedTestCase vtc = (IVersionedTestCase) item;
					tcHandleList.add(vtc.getTestCase());
					vtcIdList.add(vtchs[i].getItemId());
				}
			}

			if (tcHandleList.size() > 0) {
				IItemHandle[] tcHandles = tcHandleList.toArray(new IItemHandle[tcHandleList.size()]);
				IItem[] tcs = getItemService().fetchItems(tcHandles, IRepositoryItemService.COMPLETE);
				for (int i = 0; i < tcs.length; i++) {
					// The map key is the versioned test case id, and the value is its test case.
					mapTestCase.put(vtcIdList.get(i), (ITestCase)tcs[i]);
				}
			}
		}
	}

}
