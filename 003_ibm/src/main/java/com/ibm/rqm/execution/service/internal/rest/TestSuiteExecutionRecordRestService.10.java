package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestExecutionSuiteScriptElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.TERExecuteAdvisorParam;
import com.ibm.rqm.execution.service.util.ExecutionValidationUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon
                                                 implements ITestSuiteExecutionRecordRestService, ExecutionConstants
{
    /*
     * Runs a test suite execution record: resolves the owner, adapter and script, builds
     * the execution result group, applies variables and channels, and then either records
     * the result directly or starts the execution, saving the record at the end.
     */
    private IExecutionResultGroup executeTSER(ITestSuiteExecutionRecord tser, ParametersExecuteTSER paramsExecute)
                                                                                    throws TeamRepositoryException
    {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);
        IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
        
        IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
        IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);
        // An archived suite version cannot be executed.
        if(vSuite.isArchived())        {
        	throw new TeamRepositoryException(Messages.getClientString("TestSuiteExecutionRecordRestService.18", new Object[]{vSuite.getName()})); 
        }
        
		IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(tser.getProcessArea(), IRepositoryItemService.COMPLETE);
		IProjectAreaHandle projectArea = processArea.getProjectArea();
        IContributorHandle ownerH = null;
        if(paramsExecute.owner != null) {
			ownerH = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(paramsExecute.owner);
			// The owner is tried first as a user id. If no contributor matches, it is parsed as an
			// item UUID. Text that is neither fails the whole call.
			if(ownerH == null) {
				//the owner may be passed as a user item id
				try{
					UUID userItemId = UUID.valueOf(paramsExecute.owner);
					ownerH = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
				}catch(IllegalArgumentException e){
					throw new TeamRepositoryException(e, new StringBuilder("Provided owner id ").append(paramsExecute.owner).append(" is not valid userid").toString());
				}
			}
		}
    	
        TestSuiteUtils tsUtil = new TestSuiteUtils(this, rSvc);
    	//now create executionElement records
		boolean skipScriptlessExecution = false;
		//skipScriptlessExecution should be done only for scheduled execution
		if(paramsExecute.isTriggeredBySchedule){
			// Scriptless elements are skipped only for scheduled runs, and only when the project
			// option says so.
			skipScriptlessExecution = ExecutionRestServiceUtil.skipScriptlessExecutionFromSchedule(projectArea.getItemId().getUuidValue(), optSvc);
		}
		ITestSuite suite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), IRepositoryItemService.COMPLETE);
		boolean isScriptExecution = false;
		//restrict users for script execution only if the script in suite feature is enabled
		if(PlanningRestUtil.isScriptInSuiteEnabled((IOptionRestService) getService(IOptionRestService.class), projectArea.getItemId())){
			isScriptExecution = suite.isScriptExecution();
		}
		IToolAdapterHandle adapterH = null;
		// An adapter item id takes precedence over an adapter id. The adapter id must parse as an
		// integer, or Integer.valueOf throws.
		if(paramsExecute.adapterItemId != null || RestUtils.isParameterSet(paramsExecute.adapterId)){
			if(paramsExecute.adapterItemId != null){
				adapterH = (IToolAdapterHandle)IToolAdapter.ITEM_TYPE.createItemHandle(paramsExecute.adapterItemId, null);
			} else {
				adapterH = ((IToolAdapterRegistrationService)getService(IToolAdapterRegistrationService.class)).findToolAdapterById(Integer.valueOf(paramsExecute.adapterId), projectArea);
			}
		}
		if(isScriptExecution){
			List<IVersionedExecutionScriptHandle> scriptHandles = vSuite.getTestScripts();
			// Script execution needs at least one script, and only the first script of the suite
			// is used, here and when the group and request are built.
			if(scriptHandles == null || scriptHandles.size() == 0){
				throw new TeamRepositoryException(Messages.getClientString("TestSuiteExecutionRecordRestService.20"));
			}
			IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(scriptHandles.get(0), null);
			// An archived first script blocks the run, just as an archived suite does.
			if(vScript.isArchived()){
				throw new TeamRepositoryException(Messages.getClientString("TestSuiteExecutionRecordRestService.21"));
			}
			if(vScript != null){
				IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
				IExecutionScript script = scriptSvc.getExecutionScript(vScript);
				if(script instanceof IRemoteExecutionScript && adapterH != null){
					// The adapter is checked against the script only for remote scripts and only
					// when an adapter was requested.
					ExecutionValidationUtil.assertValidateAdapterByScript(rSvc, scriptSvc, adapterH, (IRemoteExecutionScript) script);
				}
			}
		}
		
		ITestExecutionSuiteElement[] elements = tsUtil.prepareSuiteElementfromJSON(
				tser, paramsExecute.suiteElementsJsonString, projectArea, 
                paramsExecute.skipPasssedElements, skipScriptlessExecution, 
                paramsExecute.calculateDefaultScript, isScriptExecution, adapterH);
    	
		// A suite run with no elements left after preparation, for example when every element was
		// skipped, is rejected.
		if (elements==null || elements.length==0) {
			//no elements ! error		
			throw new TeamRepositoryException(Messages.getClientString("TestSuiteExecutionRecordRestService.0"));		
		}
		// For element-based runs the requested adapter's id overrides each element's own. For
		// script runs the adapter id is taken from the first element instead.
		if(!isScriptExecution && adapterH != null){
			//set adapter id from adapter id handle for all elements
			IToolAdapter adapter = (IToolAdapter) rSvc.fetchItem(adapterH, null);
			for(ITestExecutionSuiteElement element : elements){
				element.setAdapterId(adapter.getId());
			}
		}

		// The admin contributor skips the per-element process check. Everyone else needs the
		// "execute" action allowed for every element, each checked in the process of its own
		// execution record's area. One denial stops the whole suite run before the result group is
		// created.
		if(!getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)){
			for(ITestExecutionSuiteElement element : elements){
		        IExecutionRecordHandle eRecordmHandle = element.getExecutionRecord();
		        ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) getItemService().fetchItem(eRecordmHandle, null);
		        IVersionedExecutionScriptHandle scriptHandle = element.getVScript();
		        IVersionedExecutionScript vScript = null;
		        if(scriptHandle != null){
		        	vScript = (IVersionedExecutionScript) rSvc.fetchItem(scriptHandle, null);
		        }
				TERExecuteAdvisorParam advisorParam = new TERExecuteAdvisorParam(ter, vScript);
				if(vScript != null){
					IExecutionScriptHandle execScriptHandle = vScript.getExecutionScript();
					// Elements backed by a manual script have the advisor check switched off in
					// the parameter.
					if(execScriptHandle != null && execScriptHandle instanceof IManualExecutionScriptHandle){
						advisorParam.setSkipAdvisorCheck(true);
					}			
				}
				advisorParam.executeByBuild = paramsExecute.buildRecordItemId;
		        advisorParam.userItemId = getAuthenticatedContributor().getItemId().getUuidValue();
				final List<String> actions = new ArrayList<String>();
				actions.add("execute"); //$NON-NLS-1$

		        IProcessArea elementProcessArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
		        IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(elementProcessArea);
				try
				{
					// The operation only triggers the advisors, so run() does nothing. A denial
					// arrives as TeamOperationCanceledException and is turned into a
					// TeamRepositoryException carrying the report's detailed message.
					serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testcase.execute", //$NON-NLS-1$
							advisorParam, processArea)
							{
								@Override
								public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException
								{
									return null;
								}
								
								@Override
								public String[] getActions() throws TeamRepositoryException
								{
									return actions.toArray(new String[actions.size()]);
								}
					});
				}catch(TeamOperationCanceledException e){
					IOperationReport report = e.getReport();
					String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					throw new TeamRepositoryException(message, e);
				}
			}
		}

		ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		IExecutionResultGroupService resultGroup = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
		IExecutionResultGroup executionGroup = (IExecutionResultGroup) IExecutionResultGroup.ITEM_TYPE.createItem();
		executionGroup.setProcessArea(tser.getProcessArea());
		TestArtifactCommon.setCreationDate(executionGroup);
		executionGroup.setCreator(getAuthenticatedContributor());
		executionGroup.setOriginator(getAuthenticatedContributor());
		executionGroup.setConfiguration(tser.getConfiguration());
		// Only script runs carry a script element. Otherwise it is cleared explicitly.
		if(isScriptExecution){
			List<IVersionedExecutionScriptHandle> scriptHandles = vSuite.getTestScripts();
			if(scriptHandles != null && scriptHandles.size() > 0){
				ITestExecutionSuiteScriptElement scriptElement = (ITestExecutionSuiteScriptElement)ITestExecutionSuiteScriptElement.HELPER_TYPE.createHelper();
				scriptElement.setAdapterId(elements[0].getAdapterId());
				scriptElement.setVScript(scriptHandles.get(0));
				executionGroup.setScriptExecutionElement(scriptElement);
			}
		}else{
			executionGroup.setScriptExecutionElement(null);
		}
		IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
		columnMapper.setDefaultCategories(executionGroup, IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea);	
		
		//initialize the build record link if specified
		if(paramsExecute.buildRecordItemId != null){
			IBuildRecordHandle buildRecordH = (IBuildRecordHandle)IBuildRecord.ITEM_TYPE.createItemHandle(paramsExecute.buildRecordItemId, null);
			ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, rSvc, buildRecordH, executionGroup, auditService, internalOslcSvc, linkService, buildDefSvc, true);						
		}

		// Missing times default to the current clock, read separately, so a defaulted end can be a
		// few milliseconds after a defaulted start.
		long startTime = paramsExecute.startTime != null ? paramsExecute.startTime : System.currentTimeMillis();
		long endTime = paramsExecute.endTime != null ? paramsExecute.endTime : System.currentTimeMillis();
		executionGroup.setStartTime(startTime);
		// A supplied state means the result is recorded directly with that state and end time, and
		// nothing is executed. Without it the group starts IN_PROGRESS and the end time is not set
		// here.
		boolean executeWithoutExecution = (paramsExecute.state != null);
		String resultStateId = null;
		if (executeWithoutExecution){
			IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
			IExecutionResultState resultState = resultStateSvc.findStateById(paramsExecute.state, projectArea); 
			if (resultState==null) {
				throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1", new Object[]{paramsExecute.state})); 
			}
			resultStateId = resultState.getId();
			executionGroup.setState(resultStateId);
			executionGroup.setEndTime(endTime);
		} else {
			executionGroup.setState(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId());
	    }
		executionGroup.setExecutionRecord(tser);
		String trimmed = Util.trimToSmallString(tser.getName()); 
		// The record name is shortened first and then made unique among result groups in the
		// project area, so the group name can differ from the record name.
		trimmed = resultGroup.nameUniquenessConstraint(projectArea, executionGroup, trimmed, true);
		executionGroup.setName(trimmed);
		executionGroup.setOwner(getAuthenticatedContributor());
		executionGroup.setWeight(tser.getWeight());

		String[] suiteFetchProfile = {
				ITestSuite.SEQUENTIAL_EXECUTION_PROPERTY, 
				ITestSuite.HALT_ON_FAILURE_PROPERTY, 
				ITestSuite.PASS_VARIABLES_PROPERTY,
				ITestSuite.TESTCELL_PROPERTY,
				ITestSuite.STATE_ID_PROPERTY,
				ITestSuite.STATE_PROPERTY,
				ITestSuite.VARIABLE_MAP_PROPERTY, 
				ITestSuite.ARTIFACT_EXECUTION_VARIABLE_PROPERTY
		};
		
		//assign channel
		ChannelHandle channelH = null;
		// A channel item id wins over an external id. An external id must resolve within the
		// project area or the call fails.
		if(RestUtils.isParameterSet(paramsExecute.channelId)){
			channelH = (ChannelHandle)ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(paramsExecute.channelId, null);
			executionGroup.getChannels().add(channelH);
		} else if(RestUtils.isParameterSet(paramsExecute.channelExternalId)){
			ISavedChannelRestService cSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
			ISavedChannelRestService.SavedChannelParameters cParam = new ISavedChannelRestService.SavedChannelParameters();
			cParam.externalId = paramsExecute.channelExternalId;
			cParam.projectAreaItemId = projectArea.getItemId();
			ChannelHandle channel = cSvc.getChannelHandle(cParam);
			if(channel == null){
				throw new TeamRepositoryException(Messages.getClientString("Execution_ChannelNotFound", new Object[]{paramsExecute.channelExternalId})); 
			}
			//set channel to parent result
			executionGroup.getChannels().add(channel);			
		}

	    //Need to refetch suite with such limited property set.
	    ITestSuite suiteLimitedProperty = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), suiteFetchProfile);
		
		//assign project variable
		Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();
		// Variables are layered in order: the suite's own values first, then project variables
		// from JSON, then suite overrides from JSON. A later layer replaces entries with the same
		// name.
		ExecutionVariableUtil.populateVariableMap(varMap, null, null, suiteLimitedProperty, null, rSvc);		
	
		if (paramsExecute.suiteProjectVariableJson != null){
			ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, paramsExecute.suiteProjectVariableJson);
		}

		//set the variable overrides specified in suite if needed
		if (paramsExecute.suiteVariableJson != null){	
			ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, paramsExecute.suiteVariableJson);
		}

		// Explicit request values override the suite settings. If none is given, the suite's
		// stored setting is used.
		if (paramsExecute.isSerialExecution != null){
			executionGroup.setSequentialExecution(paramsExecute.isSerialExecution);
		}else{
			executionGroup.setSequentialExecution(suiteLimitedProperty.isSequentialExecution());
		}
		
		// A requested test cell replaces the suite's test cell. With neither, none is set.
		if (paramsExecute.testcellItemId!= null){
			ResourceCollectionHandle testCellH = (ResourceCollectionHandle)ModeledItemTypes.COLLECTION_ITEM_TYPE.createItemHandle(paramsExecute.testcellItemId, null);
			executionGroup.setTestCell(testCellH);
		}else if(suiteLimitedProperty.getTestCell() != null){
			executionGroup.setTestCell(suiteLimitedProperty.getTestCell());
		}
	
		// Passing variables and halting on failure apply only to sequential runs, so they are left
		// unset otherwise.
		if(executionGroup.isSequentialExecution()) {
			executionGroup.setPassVariables(paramsExecute.passVariables != null ? paramsExecute.passVariables : suiteLimitedProperty.isPassVariables());
			executionGroup.setBooleanExtension("doHaltOnFailure", paramsExecute.haltOnFailure != null ? paramsExecute.haltOnFailure : suiteLimitedProperty.isHaltOnFailure()); //$NON-NLS-1$ 
		}

		executionGroup.setHistoricalTestSuite(suiteLimitedProperty);
		executionGroup.getElements().addAll(Arrays.asList(elements));		
		
		IExecutionResultGroupRestService executionRestService = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
		executionRestService.setPlanAndPhase(executionGroup);
		
		//id passed on to the machine reservations as the reserving artifact
		UUID reservedByArtifactId = getReservedByArtifactId(executionGroup.getItemId(), paramsExecute.executionTaskId); 
		IExecutionResultService resultService = (IExecutionResultService) getService(IExecutionResultService.class);
		// Resolved variables are attached before saving, so the executed or recorded result sees
		// them.
		ExecutionRestServiceUtil.updateVariablesInResult(executionGroup, false, varMap, resultService, getItemService());
		
		if (executeWithoutExecution){ 
			// The variables are read back from the group after they were applied, so the recorded
			// result keeps the resolved values.
			String resolvedSuiteVariableJson = ExecutionRestServiceUtil.getResultExecutionVariablesAsJSON(executionGroup, getItemService(), resultService);
			executionGroup = executeSuiteWithoutExecution(tser, executionGroup, 
					resultStateId, startTime, endTime, paramsExecute.machineItemId, resolvedSuiteVariableJson, paramsExecute.channelId);
		}else { //reserve machines, then save and start the execution.
			UUID[] reservationUUIDs = null;
			boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());
			// Element runs reserve machines per element. Script runs instead go through a script
			// request, with the local build record resolved from the group.
			if(!isScriptExecution){
				//reserve the machines only if the test queue is not allowed to use any machine
				if(!isAllowTestQueueAnyMachine) {
					reservationUUIDs = makeReservations(rSvc, projectArea, executionGroup.getElements(), 
							paramsExecute.resWindowMin, paramsExecute.executeOnlyReserved, reservedByArtifactId);
				}
				// This flag is stored whether or not reservations were made.
				executionGroup.setBooleanExtension("executeOnlyReserved", paramsExecute.executeOnlyReserved);
	        	try{
					// The group is saved first so that the step runs against a persisted item.
					// Sequential runs always begin at element index 0.
					executionGroup = executeSuiteStep(tser, resultGroup.save(executionGroup), 0, projectArea, paramsExecute.isTriggeredBySchedule, 
							paramsExecute.executionTaskId, null); //always start sequential executions at 0
				}catch(Exception e){
					// Reservations exist only when they were made above, which happens only when
					// the queue may not use any machine. They are released before the failure is
					// rethrown. A TeamRepositoryException passes through unchanged; any other
					// exception is wrapped in one.
					if((!isAllowTestQueueAnyMachine || getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) 
							&& reservationUUIDs != null && reservationUUIDs.length > 0 ) {
						endReservation(reservationUUIDs);
					}
					if(e instanceof TeamRepositoryException) {
						throw (TeamRepositoryException)e;
					}
					throw new TeamRepositoryException(e);
				}
			} else {
				IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
				IBuildRecordHandle buildRecordH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionGroup, executionGroup, 
						linkService, integSvc, internalOslcSvc, rSvc);
				IOptionRestService optRestSvc = (IOptionRestService) getService(IOptionRestService.class);
				// Controls whether the script request checks reservations by the reserving
				// artifact.
				boolean doReserveByArtifactCheck = getProjectPreferenceValue(optRestSvc, projectArea.getItemId(), "EXECUTION_SYSTEM_CONSTRAINTS", "doReserveByArtifactCheck");
				List<IVersionedExecutionScriptHandle> scriptHandles = vSuite.getTestScripts();
				if(scriptHandles != null && scriptHandles.size() > 0){
					executionGroup = createRequestForScript(scriptHandles.get(0), tser, 
							resultGroup.save(executionGroup), projectArea, buildRecordH, paramsExecute.isTriggeredBySchedule, 
							paramsExecute.executionTaskId, doReserveByArtifactCheck, null);
				}
			} 
		}
		   
		// Computed from the record as fetched, before the working copy is taken. An unassigned
		// owner is replaced only when the project option allows it. The requested owner is used if
		// one was resolved, otherwise the caller.
		boolean shouldChangeTEROwner = isOwnerUnassigned(tser) && shouldChangeUnassignedOwner(projectArea, optSvc);
		tser = (ITestSuiteExecutionRecord) tser.getWorkingCopy();
		tser.setCurrentResult(executionGroup);
		if(shouldChangeTEROwner){
			tser.setOwner((ownerH != null ) ? ownerH : getAuthenticatedContributor());
		}
			   
		// The record is saved last, pointing at the group returned from execution or recording.
		tserSvc.save(tser);
		return executionGroup;
	}

}
