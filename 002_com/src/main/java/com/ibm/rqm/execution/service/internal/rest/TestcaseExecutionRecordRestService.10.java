package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.HashMap;
import java.util.Map;

/**
 * REST service for test case execution records; it builds and saves execution results for a record
 * and hands cancel requests to the execution result REST service.
 */
public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants {

    /**
     * A project whose execution preferences have no "assignOwner" entry gives false, so unassigned
     * owners stay as they are unless the preference is set.
     */
    private boolean shouldChangeUnassignedOwner(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (getExecutionPreferences(projectArea.getItemId().getUuidValue()).get("assignOwner") != null) { //$NON-NLS-1$
            return getExecutionPreferences(projectArea.getItemId().getUuidValue()).get("assignOwner"); //$NON-NLS-1$
        } else {
            return false;
        }
    }
    
    /**
     * An owner counts as unassigned when it is null or holds the null contributor item ID; a null
     * record gives false, so callers cannot use this to detect a missing record.
     */
    private boolean isOwnerUnassigned(ITestcaseExecutionRecord ter) {
        if (ter != null && (ter.getOwner() == null || DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(ter.getOwner().getItemId()))) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public int postCancelExecution(ParametersCancelExecution params) throws TeamRepositoryException {
        // Cancel does no work here and returns whatever the execution result REST service returns
        // for the same parameters.
        return ((IExecutionResultRestService)getService(IExecutionResultRestService.class)).postCancelExecution(params);
    }

    /**
     * Builds a new execution result for the record and saves it. The record must not be null and
     * the caller needs create permission on result saves in the record's process area. When
     * executeWithoutExecution is set, points and variables are filled here instead of by a real
     * run. Returns the saved item, not the draft built below.
     */
    private final IExecutionResult helperCreateResult(IProjectAreaHandle projAreaHandle, IAuditEventService auditService, IInternalOslcService internalOslcSvc, ILinkService linkService,
            IBuildDefinitionService buildDefSvc, IRepositoryItemService rSvc, ITestcaseExecutionRecord ter, IVersionedExecutionScript vScript, IContributorHandle ownerH, ParametersPostExecute params,
            IBuildRecordHandle buildRecHandle, boolean executeWithoutExecution) throws TeamRepositoryException {
        // Checked before the permission call, because that call reads the record's process area.
        if (ter == null) {
            throw new TeamRepositoryException("Testcase Execution Record is required to execute a testcase"); //$NON-NLS-1$
        }
        IPermissionService permSvc = getService(IPermissionService.class);
        permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.execution.result.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$
        IExecutionResultService resultSvc = getService(IExecutionResultService.class);
        
        // Only the projectArea property is fetched; every later project area lookup goes through
        // this partial item.
        IProcessArea processArea = (IProcessArea) getItemService().fetchItem(ter.getProcessArea(), new String[] { "projectArea" }); //$NON-NLS-1$
        
        IExecutionResult execResult = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
        
        execResult.setExecutionRecord(ter);
        
        // Set Creation Date
        TestArtifactCommon.setCreationDate(execResult);

        // Set Start Time
        if (params.startTime != 0) {
            execResult.setStartTime(params.startTime);
        } else {
            // A start time of 0 is taken as "not given" and replaced with the current time, so an
            // epoch start time cannot be stored.
            execResult.setStartTime(System.currentTimeMillis());
        }

        // get the initial workflow state
        StateInfo stateInfo = getService(IWorkflowService.class).getInitialStateInfo(processArea.getProjectArea(), IWorkflowService.WorkflowType.TESTCASERESULT.name());
        // The workflow state must be set before setState below, which depends on it.
        execResult.setWorkflowState(stateInfo.getId());
        
        IExecutionResultStateService resultStateSvc = getService(IExecutionResultStateService.class);
        IExecutionResultState resultState = null;
        String resultStepStateId = null;
        
        if( params.state != null) {
            // An unknown state ID stops the whole call with an exception; nothing has been saved
            // at that point.
            resultState = resultStateSvc.findStateById(params.state, processArea.getProjectArea());
            if (resultState == null) {
                throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1", new Object[] { params.state })); //$NON-NLS-1$
            }
            execResult.setState(resultState);
            // Map to step result state
            IExecutionResultStateService.DefaultExecutionState stepState = ExecutionRestServiceUtil.mapResultStateToStepResult(resultState);
            // The step state comes from the result state, so step results created later agree with
            // the overall verdict.
            resultStepStateId = stepState.getId();

            // Set End Time
            if (params.endTime != 0) {
                execResult.setEndTime(params.endTime);
            } else {
                execResult.setEndTime(System.currentTimeMillis());
            }
            // The end time is never earlier than the start time. For example, start 5000 and end
            // 4000 gives end 5000.
            if (execResult.getEndTime() < execResult.getStartTime()) {
                execResult.setEndTime(execResult.getStartTime());
            }
        } else {
            // No result state given: the result starts in progress
            IExecutionResultStateHandle stateHandle = ExecutionRestServiceUtil.getExecutionStateHandle(resultStateSvc, IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS,
                    processArea.getProjectArea());
            execResult.setState(stateHandle);

            // With no state given, the result is in progress and its generated steps start as not
            // run.
            resultStepStateId = "com.ibm.rqm.execution.common.state.notrun"; //$NON-NLS-1$
        }

        // Set WorkFlow state if there is one. 
        // Note: SetState must be performed after the workflow state itself is set.
        setState(processArea.getProjectArea(), execResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT, params.isWebUI);

        if (vScript != null) {
            execResult.setVScript(vScript); // the execution result is linked to a specific versioned execution script

            // The script state ID given in the parameters wins over the script's current version
            // state. That ID is also used further down to fetch the script state the steps are
            // built from.
            execResult.setScriptState(params.scriptStateId != null ? params.scriptStateId.getUuidValue() : vScript.getVersionStateId().getUuidValue());

            IExecutionScript testScript = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vScript.getExecutionScript(), null);
            execResult.setHistoricalTestScript(testScript);
        }
        
        if (params.resultName != null) {
            execResult.setName(Util.trimToSmallString(params.resultName));
        } else {
            execResult.setName(Util.trimToSmallString(ter.getName()));
        }

        // This sets the unique name and name normalized properties 
        String generatedUniqueName = getService(IExecutionResultService.class).nameUniquenessConstraint(processArea.getProjectArea(), execResult, execResult.getName(), true);
        execResult.setName(generatedUniqueName);

        // Set the versioned testcase of the Execution Result.
        IVersionedTestCaseHandle vTestCaseHandle = ter.getTestCase();
        if (vTestCaseHandle != null) {
            execResult.setTestCase(vTestCaseHandle);
            IVersionedTestCase vTestCase = (IVersionedTestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestCaseHandle, null);
            ITestCase testCase = (ITestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestCase.getTestCase(), null);
            execResult.setHistoricalTestCase(testCase);
        }

        if (params.machineItemId != null) {
            LabResourceHandle testExecutedOn = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(params.machineItemId, null);
            execResult.setExecutedOn(testExecutedOn);
        }
        
        // copy weight to execution result
        int weight = ter.getWeight(); // weight should also match the total points
        execResult.setWeight(weight);
        
        // Each percentage becomes points through integer arithmetic, rounded down. For example, 33
        // percent of weight 10 gives 330 / 100 = 3. Null, zero or negative percentages are passed
        // as null, meaning not given. The return value tells whether any points were set.
        boolean isPointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(execResult,
                (params.pointsPassedPercent != null && params.pointsPassedPercent > 0) ? params.pointsPassedPercent * weight / 100 : null, // XXX deal with rounding issues           
                (params.pointsFailedPercent != null && params.pointsFailedPercent > 0) ? params.pointsFailedPercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsAttemptedPercent != null && params.pointsAttemptedPercent > 0) ? params.pointsAttemptedPercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsBlockedPercent != null && params.pointsBlockedPercent > 0) ? params.pointsBlockedPercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsInconclusivePercent != null && params.pointsInconclusivePercent > 0) ? params.pointsInconclusivePercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsPermFailedPercent != null && params.pointsPermFailedPercent > 0) ? params.pointsPermFailedPercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsDeferredPercent != null && params.pointsDeferredPercent > 0) ? params.pointsDeferredPercent * weight / 100 : null); // XXX deal with rounding issues
        
        if (ter.getPhase() != null) {
            execResult.setPhase(ter.getPhase());
        }

        // Set the versioned testplan of the ExecutionResult
        IVersionedTestPlanHandle vTestPlanHandle = ter.getTestPlan();
        if (vTestPlanHandle != null) {
            execResult.setVTestPlan(ter.getTestPlan());
            IVersionedTestPlan vTestplan = (IVersionedTestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestPlanHandle, null);
            ITestPlan testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestplan.getTestPlan(), null);
            execResult.setHistoricalTestPlan(testPlan);
        }

        // Owner: the given owner if set, otherwise the current user.
        execResult.setOwner(ownerH != null ? ownerH : getAuthenticatedContributor());

        // Originator: the same as the owner.
        execResult.setOriginator(execResult.getOwner());

        execResult.setProcessArea(ter.getProcessArea());

        // add to set of testers
        execResult.getTestedBy().add(getAuthenticatedContributor());

        if (params.execResultCustomAttributesJson != null) {
            processCustomAttributes(execResult, params.execResultCustomAttributesJson);
        }

        if (buildRecHandle != null) {
            // Set build linkage and other info
            ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projAreaHandle, rSvc, buildRecHandle, execResult, auditService, internalOslcSvc, linkService, buildDefSvc, true);
        }

        // Fetch the state of the script the result was created for
        IExecutionScript scriptState = null;
        if (vScript != null) {
            IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(), UUID.valueOf(execResult.getScriptState()));
            scriptState = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(scriptStateH, null);
        }

        // Points are only derived when none were given. Step results decide the points when
        // present, otherwise the result state does. On the in-progress path, resultState is still
        // null here.
        if (executeWithoutExecution && !isPointsProvided) {
            // Start by looking at detailed step results. Only assign total possible points if there are no detailed results.
            if (execResult.getStepResults().size() > 0) {
                ExecutionRestServiceUtil.fillPointsByStep(execResult, ter.getWeight(), rSvc);
            }
            else {
                ExecutionRestServiceUtil.fillPointsByState(execResult, ter.getWeight(), resultState);
            }
        }

        if (executeWithoutExecution || params.isOfflineExecution) {
            Map<String, IVariableValue> varMap = new HashMap<>();
            // Use incoming set of event variables if provided.
            if (params.variableJson != null) {
                ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.variableJson);
                if (params.suiteVariableJson != null) {
                    ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.suiteVariableJson);
                }
            } else {
                // Else we come up with a set of variables from scratch.
                ITestSuiteExecutionRecord tser = null;
                IVersionedTestCase vTestCase = (IVersionedTestCase) rSvc.fetchItem(ter.getTestCase(), null);
                ITestCase testCaseWithVarMap = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(), new String[] { ITestCase.VARIABLE_MAP_PROPERTY, ITestCase.ARTIFACT_EXECUTION_VARIABLE_PROPERTY });
                ITestSuite ts = null;
                // Suite variables are only included when the run happened inside a suite,
                // identified by the result group ID.
                if (params.ergItemId != null) {
                    // We were in the context of a suite.  Find TSER and TS.
                    IExecutionResultGroupHandle ergh = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(params.ergItemId, null);
                    IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergh, null);
                    tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(),
                            new String[] { ITestSuiteExecutionRecord.VERSIONED_SUITE_PROPERTY, ITestSuiteExecutionRecord.NAME_PROPERTY, ITestSuiteExecutionRecord.ID_PROPERTY });
                    IVersionedTestSuite vts = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
                    ts = (ITestSuite) rSvc.fetchItem(vts.getTestSuite(),
                            new String[] { ITestSuite.VARIABLE_MAP_PROPERTY, ITestSuite.ARTIFACT_EXECUTION_VARIABLE_PROPERTY });
                }
                ExecutionVariableUtil.populateVariableMap(varMap, scriptState, testCaseWithVarMap, ts, null, getItemService());
            }
            
            // The suite JSON is applied again after either branch, so suite values always win in
            // the end. On the JSON branch this repeats the earlier load.
            if (params.suiteVariableJson != null) {
                ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.suiteVariableJson);
            }
            ExecutionRestServiceUtil.updateVariablesInResult(execResult, false, varMap, resultSvc, getItemService());
        }

        ChannelHandle channelH = null;
        if (RestUtils.isParameterSet(params.channelId)) {
            channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(params.channelId, null);
            // The channel handle is also passed to step generation below.
            execResult.getChannels().add(channelH);
        }

        if (scriptState != null) {

            IItemReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(scriptState);
            ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);
            // Only the first linked datapool is used; any further links are ignored.
            ILinkCollection links = linkSvc.findLinksBySource("com.ibm.rqm.datapool.linkType.executionScript", sourceRef).getAllLinksFromHereOn(); //$NON-NLS-1$
            if (links.size() > 0) {
                ILink link = (ILink) links.iterator().next();
                IDatapoolHandle dpHandle = (IDatapoolHandle) link.getTargetRef().resolve();
                execResult.setDatapool(dpHandle);
                IDatapool dp = (IDatapool) rSvc.fetchItem(dpHandle, null);
                execResult.setDatapoolStateId(dp.getStateId());
            }
            boolean replaceExecutionVariables = executeWithoutExecution || params.isOfflineExecution;
            // Step results are generated only when a script state exists, so script-less runs get
            // no steps here. Variables are replaced in the steps exactly when they were filled
            // above.
            generateStepResults(execResult, scriptState, ter.getTestCase(), resultStepStateId, params.resolveStepRequirements, replaceExecutionVariables, params.datapoolRows, channelH, processArea);

        }

        if (RestUtils.isParameterSet(params.notes)) {
            execResult.setContent(createIContent(params.notes, "application/xhtml+xml")); //$NON-NLS-1$
        }

        // Retrieve and set the categories for the instance
        IColumnMappingService columnMapper = getService(IColumnMappingService.class);
        // Default categories are set first; given categories then replace them.
        columnMapper.setDefaultCategories(execResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, processArea.getProjectArea());

        if (params.categories != null) {
            columnMapper.replaceCategoriesCollectionNEW(execResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, processArea.getProjectArea(), params.categories, params.sortableCategories);
        } else { 
            // Required categories are only checked for script-less runs that supply no categories.
            if (params.isScriptLessExecution) columnMapper.assertRequiredCategoriesAreSet(execResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, processArea.getProjectArea()); 
        }

        // Save the execution result and return it.
        execResult = resultSvc.save(execResult);

        return execResult;

    }


}
