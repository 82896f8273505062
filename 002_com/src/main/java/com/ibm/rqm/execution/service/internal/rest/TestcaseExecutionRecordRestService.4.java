package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.ExecutionRecordType;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants{
	
	/**
	 * Updates or creates an ITestcaseExecutionRecord
	 * 
	 * @param params the post parameters of the execution work item
	 * @throws TeamRepositoryException
	 * @throws DuplicateResourceException 
	 */
	private ITestcaseExecutionRecord helperPostWorkItem(ParametersPostExecWorkItem params) throws TeamRepositoryException, DuplicateResourceException {
		List<String> actions = new ArrayList<String>();
		List<String> secondaryActions = new ArrayList<String>();
		List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		SaveOperationParameters<ITestcaseExecutionRecord> saveParams = new SaveOperationParameters<ITestcaseExecutionRecord>();
		boolean newTER = params.newExecutionWorkItem;
		if(newTER && !RestUtils.isParameterSet(params.testCase)){
			throw new TeamRepositoryException("Testcase is required for creating TER");
		}
		IRepositoryItemService rSvc = (IRepositoryItemService)  getService(IRepositoryItemService.class);
		//a bulk update of an existing record resolves the team area,
		//which may also be "Unassigned"
		IProcessAreaHandle processContextHandle = null;
		// A bulk update of an existing record resolves the process context from the team area
		// name. Any other request resolves it from the parameters.
		if(params.isBulkUpdate && !newTER){
			processContextHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.projectArea);
			if("Unassigned".equalsIgnoreCase(params.teamArea)) {
				//"Unassigned" means no team area
				params.teamArea = null;
			}
		}else {
			processContextHandle = ProcessUtil.getProcessContextHandle(params);
		}
		
		ITestcaseExecutionRecord ter = null;
		ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) 
				getService(ITestcaseExecutionRecordService.class);
		if(newTER){
			actions.add("create");
			
			ter = (ITestcaseExecutionRecord) ITestcaseExecutionRecord.ITEM_TYPE.createItem();
			TestArtifactCommon.setCreationDate(ter);
							
			ter.setERecordType(ExecutionRecordType.EXECUTIONWORKITEM_LITERAL);
			ter.setProcessArea(processContextHandle);
			ter.setOriginator(getAuthenticatedContributor());
		}else{
			actions.add("edit");

			ParametersGetExecWorkItem paramsGet = new ParametersGetExecWorkItem();
			paramsGet.id = params.id;
			paramsGet.projectArea = params.projectArea;
			paramsGet.teamArea = params.teamArea;
			paramsGet.externalId = params.externalId;
			paramsGet.itemId = params.itemId;
		
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				paramsGet.ewiStateId = params.ewiStateId;
			}		
			// Looks up the existing record from the identifiers of the request. An empty result
			// fails the edit.
			ITestcaseExecutionRecord[] executionWIs = getWorkItem(paramsGet);
			if (executionWIs.length == 0) {
				throw new TeamRepositoryException(Messages.getClientString(
						Messages
								.getClientString("Execution_ExecutionWorkItemRestService_4")));
			}	
			ter = executionWIs[0];
			
			// Only saves a working copy of the fetched record so its version advances. State
			// check, process advice and all field changes are skipped.
			if( params.incrementStateOnly ) {
				
					ter = (ITestcaseExecutionRecord) ter.getWorkingCopy();
					// increment version and return 
					return (ITestcaseExecutionRecord) terSvc.save( ter );					
			}
			
		}
		
		// An edit that carries a state id must match the current state of the record, otherwise
		// the request is rejected as stale before anything is changed.
		if( !newTER && RestUtils.isParameterSet( params.ewiStateId ) ) {
			if (!params.ewiStateId.equals(CommonUtils.resolveStateId(ter, rSvc))) {
				throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), ter, null);
			}
		}
		
		saveParams.setItem(ter);
		
		//a bulk update may leave the team area unresolved;
		//fall back to the record's own process area
		if(params.isBulkUpdate && processContextHandle == null) {
			processContextHandle = ter.getProcessArea();
		}
		
		// A process context that differs from the record's own process area adds that area as a
		// secondary area for the "edit" action, so both areas advise the save.
		IProcessArea processArea = (IProcessArea) getItemService().fetchItem(processContextHandle, new String[]{"projectArea"});
		if(!RestUtils.sameUUID(processArea.getItemId(), ter.getProcessArea().getItemId())) {
			secondaryActions.add("edit");
			secondaryAreas.add((IProcessArea)getItemService().fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE));
		}
		IServerProcess serverProcess = ((IProcessServerService)getService(IProcessServerService.class)).getServerProcess(processArea);
		// Saves by the administrator skip adviseAndExecute, so no process preconditions or
		// follow-up actions run.
		if(getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)){
			// admin saves without process advice
			ITestcaseExecutionRecord newItem = doPostTestcaseExecutionRecord(ter, processArea, params);
			saveParams.setItem(newItem);
		}else{
			try {
				final IProcessArea _processArea = processArea;
				// saveParams carries the item into and out of the operation. run replaces it with
				// the saved record, which is read back after the advice completes.
				serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.ewi.save",//$NON-NLS-1$
						saveParams, processArea) {
							public IOperationReport run(
									IBehaviorConfiguration configuration,
									IProgressMonitor monitor)
									throws TeamRepositoryException {
								ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)saveParams.getItem();
								ITestcaseExecutionRecord newItem = doPostTestcaseExecutionRecord(ter, _processArea, params);
								saveParams.setItem(newItem);
								return null;
							}
							public String[] getActions() throws TeamRepositoryException {
								return (String[]) actions.toArray(new String[actions.size()]);
							}
							public String[] getSecondaryActions(IProcessArea secondaryArea)
									throws TeamRepositoryException {
								return (String[]) secondaryActions.toArray(new String[secondaryActions.size()]);
							}
							public IProcessArea[] getSecondaryProcessAreas() {
								return (IProcessArea[]) secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
							}
						});
			} catch (TeamOperationCanceledException e) {
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
				throw new TeamRepositoryException(message, e);
			}
		}
		// Each save path leaves its result in saveParams, so this reads the same place whichever
		// path ran.
		ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord)saveParams.getItem();
		// refetch the saved record
		tcer = (ITestcaseExecutionRecord)rSvc.fetchItem(tcer, null);

		// Predecessor configuration is set only after the save and the refetch, on the stored
		// record.
		if(RestUtils.isParameterSet(params.mergedFromConfigItemId)){
			setPredecessorConfiguration(tcer, params.mergedFromConfigItemId, rSvc, 
					 	(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class));
		}
		return tcer; 
	}
	/**
	 * Computes plan, phase, configuration and test case for the record, saves it through modifyTER
	 * with retries, then updates blocking defect links and may record an audit event.
	 */
	private ITestcaseExecutionRecord doPostTestcaseExecutionRecord(
			ITestcaseExecutionRecord ter, IProcessArea processArea, 
			ParametersPostExecWorkItem params) throws TeamRepositoryException {
		ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) 
				getService(ITestcaseExecutionRecordService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService)  getService(IRepositoryItemService.class);
		AssetConfigurationHandle configurationH = null;
		ITestPhaseHandle phase = null;
		IVersionedTestPlanHandle vPlanH = null;
		IVersionedTestCaseHandle vTestCaseH =  null;
		//Check if this TER was supposed to be unplanned to a plan
		//or determine any plan/phase to null was set
		boolean setNullPlan = RestUtils.isUnassignedValue(params.testPlanItemId, false);
		boolean setNullPhase =  setNullPlan 
				|| RestUtils.isUnassignedValue(params.testPhase, false);
		
		boolean isPlanChanged = false;
		boolean isPhaseChanged = false;
		boolean newTER = params.newExecutionWorkItem;
		//IF its a new TER: then both plan and phase are still null right now 
		//ELSE: TER exist and need to compare.
		if(!newTER) {
			IVersionedTestPlanHandle vCurrentPlanH = ter.getTestPlan();
			if (vCurrentPlanH == null) {
				//plan parameter is set but current plan does not exist -> plan added
				if (RestUtils.isParameterSet(params.testPlanItemId)) {
					 isPlanChanged = true;
				}
			} else {
				//setNullPlan is true but current plan is not null -> plan removed
				//or plan parameter is set and not equal to current plan uuid -> plan changed
				if (setNullPlan) {
					isPlanChanged = true;
				}
				
				if(RestUtils.isParameterSet(params.testPlanItemId) 
						&& !vCurrentPlanH.getItemId().getUuidValue().equals(params.testPlanItemId)) {
					isPlanChanged = true;
				}
			}
			
			ITestPhaseHandle currentPhase = ter.getPhase();
			if (currentPhase == null) {
				//phase parameter is set but current phase does not exist -> phase added
				if (RestUtils.isParameterSet(params.testPhase)) {
					 isPhaseChanged = true;
				}
			} else {
				//setNullPhase is true but current phase is not null -> phase removed
				//or phase parameter is set and not equal to current phase uuid -> phase changed
				if (setNullPhase) {
					isPhaseChanged = true;
				}
				
				if(RestUtils.isParameterSet(params.testPhase) 
						&& !currentPhase.getItemId().getUuidValue().equals(params.testPhase)) {
					isPhaseChanged = true;
				}
			}
		}else {
			isPlanChanged = true;
			isPhaseChanged = true;
		}
		
		//Set the variable value for plan
		//if TER is set as unplanned then pass the value as null. DO NOTHING
		if(RestUtils.isParameterSet(params.testPlanItemId) && !setNullPlan){
			UUID uuid = UUID.valueOf(params.testPlanItemId);
			vPlanH = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(uuid, null);
		}else if (!newTER && !setNullPlan) {
			vPlanH = ter.getTestPlan();
		}
		
		// The configuration of an existing record may only be repeated, never changed. An existing
		// record without a configuration accepts the given one.
		if(params.testConfig != null) {
			if (!newTER) {
				AssetConfigurationHandle currentConfigH = ter.getConfiguration();
				if (currentConfigH != null &&
						!currentConfigH.getItemId().getUuidValue().equals(params.testConfig)) {			
					throw new TeamRepositoryException("Can not change configuration of a exiting test case execution record");
				}
			} 
			UUID configurationId = UUID.valueOf(params.testConfig);
			configurationH = (AssetConfigurationHandle)
					ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(configurationId, null);			
		} else if (!newTER) {
			configurationH = ter.getConfiguration();
		}

		// Same precedence as the plan: explicit phase, then the record's current phase, and null
		// when the phase was cleared.
		if(params.testPhase != null && !setNullPhase){
			UUID uuid = UUID.valueOf(params.testPhase);
			phase = (ITestPhaseHandle) ITestPhase.ITEM_TYPE.createItemHandle(uuid, null);
		}else if (!newTER && !setNullPhase) {
			phase = ter.getPhase();
		}
		
		// a new record takes the test case from the parameters,
		// an existing one keeps its own.
		if(newTER){
			if(params.testCase == null){
				throw new TeamRepositoryException("testCase is a required parameter to create new Testcase Execution Record.");
			}
			vTestCaseH =  (IVersionedTestCaseHandle) 
					getItemHandle(IVersionedTestCase.ITEM_TYPE, params.testCase, params.testcaseStateId);
		}else{
			vTestCaseH =  ter.getTestCase();
		}
		
		ITestcaseExecutionRecord existingEWI = null;
		boolean done = false;
		int exceptionCount = 0;
		// Each attempt calls modifyTER again, with the record fetched afresh after a conflict on
		// an existing record. Stale data and bucket lock collisions share one counter, so the
		// tenth failure of either kind ends the loop with an exception.
		do {
			try {
				ter = modifyTER(ter, vTestCaseH, vPlanH, processArea, setNullPlan, phase, setNullPhase,
						configurationH, isPlanChanged, isPhaseChanged, params);
				done = true;
			} catch (StaleDataException e) {
				if (++exceptionCount >= 10) {
					throw new TeamRepositoryException("Exceeded BucketLockService retry threshold", e);
				}
				
				// A fetched record with the same state as before means the conflict was not caused
				// by a newer save, so retrying would fail the same way and the original exception
				// is rethrown. A new record has nothing to refetch and is simply retried.
				if (!newTER) {
					UUID oldState = CommonUtils.resolveStateId(ter, rSvc);
					ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ter, null);
					if (CommonUtils.resolveStateId(ter, rSvc).equals(oldState)) {
						throw (e);
					} 
					// When the caller named a state, a record moved on past it by someone else is
					// reported as stale rather than silently overwritten.
					if (RestUtils.isParameterSet(params.ewiStateId)) {
						if (!CommonUtils.resolveStateId(ter, rSvc).equals(params.ewiStateId)) {
							throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), ter, e);
						}
					}  
				} 
			} catch (BucketLockCollisionException e) {
				if (++exceptionCount >= 10) {
					throw new TeamRepositoryException("Exceeded BucketLockService retry threshold", e.getLocalizedMessage());
				} 
				if (!newTER) {
					ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ter, null);
					if (RestUtils.isParameterSet(params.ewiStateId) &&
							!CommonUtils.resolveStateId(ter, rSvc).equals(params.ewiStateId)) {
						throw ExecutionRestServiceUtil.decorateStaleDataException(rSvc, ter, null);
					}
				}
				// On a lock collision another request may have created a record for the same test
				// case, plan, phase and configuration. A match with a different item id ends the
				// request with that record as a duplicate.
				existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(vTestCaseH, 
						vPlanH, phase, configurationH, false, processArea.getProjectArea());
				if (existingEWI != null && !existingEWI.sameItemId(ter)) {
					// there was a conflicting ewi while we did the POST.  This is probably a duplicate.
					throw new DuplicateResourceException(existingEWI);
				}
			}
		} while (!done);
		
		// Defect links are added and removed only after the record has been saved successfully.
		// Null or empty id arrays are skipped.
		if(params.addDefectIds != null && params.addDefectIds.length > 0 ) {
			for(int i=0;i < params.addDefectIds.length; i++) {
				terSvc.linkBlockingDefect(ter, params.addDefectIds[i]);
			}
		}
		if(params.removeDefectIds != null && params.removeDefectIds.length > 0 ) {
			for(int i=0;i < params.removeDefectIds.length; i++) {
				terSvc.removeLinkBlockingDefect(ter, params.removeDefectIds[i]);
			}
		}
				
		// Only for a new record and only when the project preference is on are work items tested
		// by the test case linked as blocking. The preference value is unboxed, so it must be
		// present.
		if(newTER && (Boolean) getExecutionPreferences(processArea.getProjectArea().getItemId().getUuidValue()).get("blockOnPlanitems")) {
			IVersionedTestCase vTestcase = (IVersionedTestCase)rSvc.fetchItem(ter.getTestCase(), null);
			
			List<IURIReference> blockingDefectsFromtestCase = getWIRefsTestedByTestCase(vTestcase); 		
			if (blockingDefectsFromtestCase.size() > 0){
				linkBlockingDevWorkItems(ter, blockingDefectsFromtestCase);			
			}
		}
		
		// Only requests that did not come from the web UI create an audit event.
		if(!params.isWebUI){
			((IAuditEventService) getService(IAuditEventService.class)).createEvent(ter, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));	//$NON-NLS-1$
		}
		
		return ter;
	}
}
