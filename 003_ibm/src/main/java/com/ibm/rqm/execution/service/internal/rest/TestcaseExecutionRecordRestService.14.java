package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rational.test.lm.service.IReservationService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.datapool.common.web.rest.dto.RecordDTO;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.editor.PropertyJSONUtil;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestcaseExecutionRecordRestService extends
ExecutionArtifactRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants {

	final class KeywordCache {
		IKeyword keyword;
		IExecutionScript keywordScript;
		Map<String, Integer> keyDatapoolMap;
		List<RecordDTO> keyDatapoolRecords;
	}
	
	private IExecutionRequest helperCreateExecutionRequest(IExecutionRecord eRecord,
			IVersionedExecutionScriptHandle scriptHandle, IContributorHandle ownerH, UUID adapterId, 
			IProjectAreaHandle projectArea, String variableJson, boolean appendVariableMap, 
			UUID testcellItemId, UUID buildRecordItemId, UUID executionTaskId, boolean executeOnlyReserved, 
			Integer resWindowMin, boolean isTriggeredBySchedule, String autoResultsJson, 
			UUID channelId, UUID ergId, String projectVariableJson) throws TeamRepositoryException {
		
		IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();
		postParams.isNew = true;
		postParams.progress = 0;
		postParams.projectAreaItemId= projectArea.getItemId().getUuidValue();
		postParams.executionTaskId = executionTaskId;
		postParams.index = 0;		
		postParams.ewiItemId = eRecord.getItemId().getUuidValue();
		postParams.buildRecordItemId = buildRecordItemId;
		// With no explicit owner, the authenticated contributor becomes the owner. Adapter
		// selection and machine reservation both key on this owner.
		postParams.ownerId = (ownerH != null) ? ownerH.getItemId() : getAuthenticatedContributor().getItemId();
		postParams.channelId = channelId;
		
		if (variableJson != null) {
			postParams.variableJson = variableJson;
			postParams.appendVariableMap = appendVariableMap;
		}
		
		if(projectVariableJson!=null){
			postParams.projectVariableJson = projectVariableJson;
			// appendVariableMap is applied whenever either variable JSON is supplied. If both are
			// null, the flag is never copied into the request.
			postParams.appendVariableMap = appendVariableMap;
		}
		if(autoResultsJson!=null){
			postParams.autoResultsJson=autoResultsJson;
		}
		postParams.requestType = "EXECUTE";		
		postParams.isTaken = false;
		
		IVersionedExecutionScript vScript = null;
		if (scriptHandle != null) {
			
			IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
			IExecutionScriptService scriptSvc = getService(IExecutionScriptService.class);
			vScript = (IVersionedExecutionScript) rSvc.fetchItem(scriptHandle, null);
			IExecutionScript script = scriptSvc.getExecutionScript(vScript);
			IOptionRestService optSvc = getService(IOptionRestService.class);
			boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());
			if (script instanceof IRemoteExecutionScript) {
				IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script; 
				// The artifact is resolved before adapter selection because both the adapter
				// search and the later reservation calls take it. The order of precedence is task,
				// then result group's suite, then the record's test case.
				UUID reservedByArtifactId = getReservedByArtifactId(eRecord.getItemId(), ergId, executionTaskId);
			
				if (adapterId == null) {
					IToolAdapterRegistrationRestService toolRestSvc = getService(IToolAdapterRegistrationRestService.class);
					SimpleExtensionType scriptExtentionType = 
							scriptSvc.getTypeByIdOrName(script.getProcessArea(),script.getScriptType());
					String adapterType = scriptExtentionType.getId();
					IOptionRestService optionSvc = getService(IOptionRestService.class);
					ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = null;
					// An adapter search preference is only read when the record has a
					// configuration. Otherwise null is passed and the search runs without one.
					if(eRecord.getConfiguration() != null){
						envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optionSvc, projectArea.getItemId());
					}
						
					IToolAdapter[] adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc, toolRestSvc, optionSvc, log, 
							projectArea, eRecord.getConfiguration(), 
							adapterType, remoteScript, testcellItemId, 1, envSearchPref, false, false, executeOnlyReserved,
							isTriggeredBySchedule, reservedByArtifactId, isAllowTestQueueAnyMachine, isAllowTestQueueAnyMachine?"MY_RESERVED_MACHINES":null, 
							postParams.ownerId);
					// Only one adapter is requested (the count argument is 1), so index 0 is the
					// only one read. An empty array here would throw before any request is
					// created.
					adapterId = adapters[0].getItemId();
				}
				
				postParams.selectedAdapterId = adapterId;
				postParams.resourceSharePrefix = ((IRemoteExecutionScript)script).getSharePrefix();
				postParams.resourceFullPath = ((IRemoteExecutionScript)script).getFullPath();
				postParams.resourceRelativePath = ((IRemoteExecutionScript)script).getRelativePath();
				postParams.managedByAdapter = ((IRemoteExecutionScript)script).isManagedByAdapter();
				
				List<IPropertyEntry> remoteProperties = ((IRemoteExecutionScript)script).getProperties();
				// The list is always non-null, so the JSON conversion receives an empty list
				// rather than null when the script has no properties.
				List<IPropertyEntry> propertiesList = new ArrayList<IPropertyEntry>();
				propertiesList.addAll(remoteProperties != null && remoteProperties.size() > 0 ? 
						remoteProperties : new ArrayList<IPropertyEntry>());
					
				String properties;
				try {
					properties = PropertyJSONUtil.createPropertiesJSONString(propertiesList);	
					postParams.propsJsonString = properties;
				} catch (MarshallingException e) {
					LogUtils.error("com.ibm.rqm.execution.service", e, "TESTCASE_EXEC_RECORD_REST_SVC_ERROR2", new Object[] {e.getMessage()});
				}
				
				//Reserve machine
				IOptionRestService optRestSvc = getService(IOptionRestService.class);
				boolean doReserveByArtifactCheck = getProjectPreferenceValue(optRestSvc, projectArea.getItemId(), "EXECUTION_SYSTEM_CONSTRAINTS", "doReserveByArtifactCheck");
				IToolAdapterHandle adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(adapterId, null);
				IToolAdapter adapter = (IToolAdapter)rSvc.fetchItem(adapterH, null);
				IReservationRestService reserSvc = getService(IReservationRestService.class);
				
				boolean isMachineReserved = false;
				// With the any-machine queue only the admin reserves the machine here
				if(!isAllowTestQueueAnyMachine||getAuthenticatedContributor().getItemId().getUuidValue().equals(Contributor.ADMIN_UUID.getUuidValue()))				
				{
					UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, adapter.getMachine(), postParams.ownerId, 
						executeOnlyReserved, resWindowMin, log, doReserveByArtifactCheck, reservedByArtifactId, true);
					// If executeOnlyReserved is set, getting no reservation aborts the whole
					// request before it is posted. Without that flag, an empty result just leaves
					// reservationUUIDs unset and the request still runs.
					if (reservationUUIDs.length == 0 && executeOnlyReserved) { //Fail execution, we could not reserve lab machine to execute
						throw new TeamRepositoryException("Failed to reserve lab machine for adapter " + adapterId + ":" + adapter.getName()); 
					} else if (reservationUUIDs.length > 0) {
						postParams.reservationUUIDs = reservationUUIDs;
						isMachineReserved = true;
					}
				}
				
				if(isAllowTestQueueAnyMachine){
					UUID currentUser = postParams.ownerId;
					// This looks for a reservation the owner already holds on the adapter's
					// machine. That covers users who skipped the reservation step above.
					ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, adapter.getMachine().getItemId(), 
							2, currentUser, doReserveByArtifactCheck, reservedByArtifactId);
					// If neither a new nor an existing reservation is found, the request is not
					// rejected. It is posted in the awaiting-reservation state instead.
					if(isMachineReserved||reservation!=null)
					{						
						// A reservation made just above without a found existing one keeps its own
						// UUIDs. Only a found reservation replaces postParams.reservationUUIDs,
						// and only when the artifact check preference is on.
						if(doReserveByArtifactCheck&&reservation!=null)
						{
							// Tag the existing reservation with the artifact id and attach it to this request
							IReservationService reservationSvc = getService(IReservationService.class);
							ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc, log);
							postParams.reservationUUIDs=new UUID[]{reservation.getId()};
						}
					}
					else
					{
						postParams.state = "com.ibm.rqm.executionframework.common.requeststate.awaitingreservation";
					}
					
				}
			}
			// scriptItemId is set for any fetched script, remote or not. The adapter, resource and
			// reservation fields are filled only for remote scripts.
			postParams.scriptItemId = vScript.getItemId().getUuidValue();
		}

		IExecutionRequest request = getService(IAdapterRequestRestService.class).postCreateRequest(postParams);
		
		return request;
	}

	
	
	/**
	 * Returns the artifact that reservations are tied to, picking the first non-null source in
	 * this order: task id, the result group's versioned test suite, then the test case of the
	 * execution record. Returns null when all ids are null, or when the group's suite no longer
	 * exists.
	 */
	UUID getReservedByArtifactId(UUID tcerItemId, UUID ergItemId, UUID taskId) throws TeamRepositoryException {
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		UUID rtn = null;
		if (taskId != null) {//Execution task given, use it as artifact
			rtn = taskId;
		} else if (ergItemId != null) { //Execution result group defined, use its test suite as artifact
			IExecutionResultGroupHandle ergh = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(ergItemId, null);
			IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergh, null);
			ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(), new String[] {ITestSuiteExecutionRecord.VERSIONED_SUITE_PROPERTY, ITestSuiteExecutionRecord.NAME_PROPERTY,ITestSuiteExecutionRecord.ID_PROPERTY });
			IVersionedTestSuite vts = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null); 
			// A missing suite does not fall back to the test case. The result stays null.
			if (vts != null) { // test suite exists, use as artifact
				rtn = vts.getItemId();
			}
		} else if (tcerItemId != null) { //Otherwise use the test case of the execution record as artifact
			ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(
					ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(tcerItemId, null), null);
			rtn = tcer.getTestCase().getItemId();
		}
		return rtn;
	}

	/**
	 * Updates the state and result of a previously created execution request.
	 */
	private IExecutionRequest helperUpdateExecutionRequest(IExecutionRequest request, String resultItemId, String state) throws TeamRepositoryException {

		IAdapterRequestRestService.ParamsPostRequest paramsRequest = new IAdapterRequestRestService.ParamsPostRequest();
		paramsRequest.isNew = false;
		paramsRequest.itemId = request.getItemId();
		paramsRequest.projectAreaItemId= request.getProjectArea().getItemId().getUuidValue();
		paramsRequest.resultItemId = resultItemId;
		paramsRequest.state = state;
								
		return getService(IAdapterRequestRestService.class).postCreateRequest(paramsRequest);
	}

}
