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
import com.ibm.rqm.execution.common.service.IExecutionResultStateService.DefaultExecutionState;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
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
import com.ibm.rqm.planning.common.service.IColumnMappingService.ArtifactType;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.IWorkflowService.WorkflowType;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.HashMap;
import java.util.Map;

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants {

  private final IExecutionResult helperCreateResult(IProjectAreaHandle projAreaHandle,
                                                    IAuditEventService auditService,
                                                    IInternalOslcService internalOslcSvc,
                                                    ILinkService linkService,
                                                    IBuildDefinitionService buildDefSvc,
                                                    IRepositoryItemService rSvc,
                                                    ITestcaseExecutionRecord ter,
                                                    IVersionedExecutionScript vScript,
                                                    IContributorHandle ownerH,
                                                    ParametersPostExecute params,
                                                    IBuildRecordHandle buildRecHandle,
                                                    boolean executeWithoutExecution) throws TeamRepositoryException {
    // Validate parameters
    if (ter == null) {
      // A result cannot exist without its execution record, which supplies the process area,
      // configuration, weight and linked artifacts.
      throw new TeamRepositoryException("Testcase Execution Record is required to execute a testcase"); //$NON-NLS-1$
    }

    // ensure the authenticated user has permission
    IPermissionService permSvc = getService(IPermissionService.class);
    IProcessAreaHandle processAreaHandle = ter.getProcessArea();
    // Permission is checked before any item is built, so an unauthorised caller fails without side
    // effects.
    permSvc.assertPermissionProcessAreaHandle(processAreaHandle, "com.ibm.rqm.execution.result.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$

    IExecutionResultService resultSvc = getService(IExecutionResultService.class);

    // create the result object
    IExecutionResult execResult = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
    execResult.setExecutionRecord(ter);
    execResult.setConfiguration(ter.getConfiguration());
    TestArtifactCommon.setCreationDate(execResult);

    // A start time of 0 means not supplied and falls back to the current time; the end time
    // follows the same rule.
    if (params.startTime != 0) {
      execResult.setStartTime(params.startTime);
    } else {
      execResult.setStartTime(System.currentTimeMillis());
    }

    IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle);

    // Set the workflow state
    IWorkflowService wfSvc = getService(IWorkflowService.class);
    StateInfo stateInfo = wfSvc.getInitialStateInfo(projectArea, WorkflowType.TESTCASERESULT.name());
    execResult.setWorkflowState(stateInfo.getId());

    // set state if we have one available
    IExecutionResultStateService resultStateSvc = getService(IExecutionResultStateService.class);
    String resultStepStateId = null;
    IExecutionResultState resultState = null;
    if (params.state != null) {
      resultState = resultStateSvc.findStateById(params.state, projectArea);
      // An unknown state id fails the whole request rather than falling back to a default state.
      if (resultState == null) {
        throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1", //$NON-NLS-1$
                                                                   new Object[] { params.state }));
      } else {
        execResult.setState(resultState);
      }
      // Step results inherit a state mapped from the overall result state, so steps and result
      // stay consistent.
      DefaultExecutionState stepState = ExecutionRestServiceUtil.mapResultStateToStepResult(resultState);
      resultStepStateId = stepState.getId();

      if (params.endTime != 0) {
        execResult.setEndTime(params.endTime);
      } else {
        // Set the endtime to the currentTime
        execResult.setEndTime(System.currentTimeMillis());
      }
      // Clamp the end time to the start time so a result never ends before it began. For example,
      // a caller start of 5000 with a current time of 4000 stores 5000 for both.
      if (execResult.getEndTime() < execResult.getStartTime()) {
        // the end time must not precede the start time
        execResult.setEndTime(execResult.getStartTime());
      }
    } else {
      IExecutionResultStateHandle stateHandle = ExecutionRestServiceUtil.getExecutionStateHandle(resultStateSvc,
                                                                                                DefaultExecutionState.IN_PROGRESS,
                                                                                                projectArea);
      execResult.setState(stateHandle);
      // Without a caller-supplied state, the result stays in progress and generated steps start as
      // not run.
      resultStepStateId = "com.ibm.rqm.execution.common.state.notrun"; //$NON-NLS-1$
    }
    // The initial workflow state set above is only a default. This call applies the requested
    // workflow state, if any, on top of it.
    setState(projectArea, execResult, params.workflowState, WorkflowType.TESTCASERESULT, params.isWebUI);

    if (vScript != null) {
      execResult.setVScript(vScript);
      // An explicit script state from the caller wins. Otherwise the result records the state of
      // the versioned script, and that value is what the script fetch below resolves.
      execResult.setScriptState((params.scriptStateId != null) ? params.scriptStateId.getUuidValue() : vScript.getVersionStateId().getUuidValue());
      // lets store the historical records
      IExecutionScript testScript = (IExecutionScript) getService(IRepositoryItemService.class).fetchItem(vScript.getExecutionScript(), null);
      execResult.setHistoricalTestScript(testScript);
    }

    execResult.setName(params.resultName);
    IVersionedTestCaseHandle vTestCaseHandle = ter.getTestCase();

    if (vTestCaseHandle != null) {
      execResult.setTestCase(vTestCaseHandle);

      // lets store the historical records
      IVersionedTestCase vTestCase = (IVersionedTestCase) getService(IRepositoryItemService.class).fetchItem(vTestCaseHandle, null);

      // The versioned handle is stored alongside the underlying test case, so the result keeps a
      // historical copy even if the test case changes later.
      ITestCase testCase = (ITestCase) getService(IRepositoryItemService.class).fetchItem(vTestCase.getTestCase(), null);
      execResult.setHistoricalTestCase(testCase);
    }

    if (params.machineItemId != null) {
      LabResourceHandle testExecutedOn = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(params.machineItemId, null);
      execResult.setExecutedOn(testExecutedOn);
    }

    // set the weight from the TCER
    int weight = ter.getWeight();
    // Points are whole units of this weight. Each percent is converted as percent * weight / 100
    // with integer division, so 50% of weight 3 gives 150 / 100 = 1. A null, zero or negative
    // percent passes null instead of 0, and the returned flag later decides whether points are
    // derived.
    execResult.setWeight(weight);

    // create points, null if not provided
    boolean isPointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(execResult, (params.pointsPassedPercent != null && params.pointsPassedPercent.intValue() > 0)
                                                                                             ? params.pointsPassedPercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsFailedPercent != null && params.pointsFailedPercent.intValue() > 0)
                                                                                             ? params.pointsFailedPercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsAttemptedPercent != null && params.pointsAttemptedPercent.intValue() > 0)
                                                                                             ? params.pointsAttemptedPercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsBlockedPercent != null && params.pointsBlockedPercent.intValue() > 0) ? params.pointsBlockedPercent * weight
                                                                                                                                                                 / 100 : null,
                                                                             (params.pointsInconclusivePercent != null && params.pointsInconclusivePercent.intValue() > 0)
                                                                                             ? params.pointsInconclusivePercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsPermFailedPercent != null && params.pointsPermFailedPercent.intValue() > 0)
                                                                                             ? params.pointsPermFailedPercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsDeferredPercent != null && params.pointsDeferredPercent.intValue() > 0) ? params.pointsDeferredPercent * weight
                                                                                                                                                                   / 100 : null);

    // set the phase
    if (ter.getPhase() != null) {
      execResult.setPhase(ter.getPhase());
    }

    IVersionedTestPlanHandle vTestPlanHandle = ter.getTestPlan();
    if (vTestPlanHandle != null) {
      execResult.setVTestPlan(ter.getTestPlan());

      // lets store the historical records
      IVersionedTestPlan vTestplan = (IVersionedTestPlan) getService(IRepositoryItemService.class).fetchItem(vTestPlanHandle, null);
      // The test plan is handled the same way: the versioned handle plus a historical copy of the
      // plan.
      ITestPlan testPlan = (ITestPlan) getService(IRepositoryItemService.class).fetchItem(vTestplan.getTestPlan(), null);
      execResult.setHistoricalTestPlan(testPlan);
    }

    // set owner
    execResult.setOwner((ownerH != null) ? ownerH : getAuthenticatedContributor());
    execResult.setOriginator(execResult.getOwner());

    // I want the executed by to be the person who ran this
    execResult.setProcessArea(processAreaHandle);
    execResult.getTestedBy().add(getAuthenticatedContributor());

    // set the attributes
    if (params.execResultCustomAttributesJson != null) {
      processCustomAttributes(execResult, params.execResultCustomAttributesJson);
    }

    // Attach the build
    if (buildRecHandle != null) {
      // The build record link is attached before saving, so the saved result already carries it.
      ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projAreaHandle, rSvc, buildRecHandle, execResult, auditService, internalOslcSvc, linkService, buildDefSvc, true);
    }

    // fetch the script state recorded on the result
    IExecutionScript scriptState = null;
    if (vScript != null) {
      // The handle pairs the script's item id with the state id stored on the result at line 145.
      // The fetch therefore reads that exact historical state rather than the current script, and
      // every script is addressed through the manual script item type.
      IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(),
                                                                                                                       UUID.valueOf(execResult.getScriptState()));
      scriptState = (IExecutionScript) getService(IRepositoryItemService.class).fetchState(scriptStateH, null);
    }

    // attach the channel handle
    ChannelHandle channelH = null;
    // The same channel handle is passed into step generation, so steps and result share the
    // channel.
    if (RestUtils.isParameterSet(params.channelId)) {
      channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(params.channelId, null);
      execResult.getChannels().add(channelH);
    }

    // Add datapool and scriptstate
    if (scriptState != null) {
      // get the datapool associated with the execution script
      IItemReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(scriptState);
      ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);

      ILinkCollection links = linkSvc.findLinksBySource("com.ibm.rqm.datapool.linkType.executionScript", sourceRef).getAllLinksFromHereOn(); //$NON-NLS-1$
      if (links.size() > 0) {
        // Only the first datapool link from the script state is used; any further links are
        // ignored.
        ILink link = (ILink) links.iterator().next();
        IDatapoolHandle dpHandle = (IDatapoolHandle) link.getTargetRef().resolve();
        execResult.setDatapool(dpHandle);

        // The datapool state id is captured so the result keeps pointing at the datapool content
        // as it was at execution time.
        IDatapool dp = (IDatapool) rSvc.fetchItem(dpHandle, null);
        execResult.setDatapoolStateId(dp.getStateId());
      }

      // generate step results
      boolean replaceExecutionVariables = executeWithoutExecution || params.isOfflineExecution;
      generateStepResults(execResult,
                          scriptState,
                          ter.getTestCase(),
                          resultStepStateId,
                          params.resolveStepRequirements,
                          replaceExecutionVariables,
                          params.datapoolRows,
                          channelH,
                          processAreaHandle);
    }

    // create points
    if (executeWithoutExecution && !isPointsProvided) {
      // compute from steps
      if (execResult.getStepResults().size() > 0) {
        // Points are derived only for an execute-without-execution request that supplied no
        // points. Step results take priority, and the state is used only when no steps were
        // generated. When no state parameter was given, resultState is still null here.
        ExecutionRestServiceUtil.fillPointsAndCountsByStep(execResult, ter.getWeight(), true, true, rSvc);
      } else {
        // we have no steps so we fill from state
        ExecutionRestServiceUtil.fillPointsByState(execResult, ter.getWeight(), resultState);
      }
    }

    // set execution variables
    if (executeWithoutExecution || params.isOfflineExecution) {
      // collect the variable values
      Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();
      // Supplied variable JSON replaces population from the script, test case and suite entirely.
      // The suite JSON is parsed into the same map here and again after this block.
      if (params.variableJson != null) {
        ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.variableJson);
        // Handle suite variables
        if (params.suiteVariableJson != null) {
          ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.suiteVariableJson);
        }
      } else {
        // populate the variables from the script, the test case and, if given, the test suite
        ITestSuiteExecutionRecord tser = null;
        // Only the variable properties of the test case are fetched, which is enough for
        // populating the map.
        IVersionedTestCase vTestCase = (IVersionedTestCase) rSvc.fetchItem(ter.getTestCase(), null);
        ITestCase testCaseWithVarMap = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(),
                                                                  new String [] { ITestCase.VARIABLE_MAP_PROPERTY,
                                                                                  ITestCase.ARTIFACT_EXECUTION_VARIABLE_PROPERTY });

        ITestSuite ts = null;
        // Suite variables are gathered only when a result group id is given. Otherwise a null
        // suite is passed and only script and test case variables are populated.
        if (params.ergItemId != null) {
          IExecutionResultGroupHandle ergh = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(params.ergItemId, null);
          IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergh, null);
          tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(),
                                                            new String [] { ITestSuiteExecutionRecord.VERSIONED_SUITE_PROPERTY,
                                                                            ITestSuiteExecutionRecord.NAME_PROPERTY,
                                                                            ITestSuiteExecutionRecord.ID_PROPERTY });
          IVersionedTestSuite vts = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
          ts = (ITestSuite) rSvc.fetchItem(vts.getTestSuite(),
                                           new String [] { ITestSuite.VARIABLE_MAP_PROPERTY,
                                                           ITestSuite.ARTIFACT_EXECUTION_VARIABLE_PROPERTY });
        }
        ExecutionVariableUtil.populateVariableMap(varMap, scriptState, testCaseWithVarMap, ts, null, this.getItemService());
      }

      // apply the suite variables
      if (params.suiteVariableJson != null) {
        // Suite variables are applied last, after any population or test case JSON.
        ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.suiteVariableJson);
      }

      // update the result with the variables
      ExecutionRestServiceUtil.updateVariablesInResult(execResult, false, varMap, resultSvc, getItemService());
    }

    // create notes
    if (RestUtils.isParameterSet(params.notes)) {
      // Notes are stored as XHTML content.
      execResult.setContent(createIContent(params.notes, "application/xhtml+xml")); //$NON-NLS-1$
    }

    // categories
    IColumnMappingService columnMapper = getService(IColumnMappingService.class);
    // Default categories are set first. An explicit category list then replaces them, and
    // script-less runs without a list must already satisfy the required categories.
    columnMapper.setDefaultCategories(execResult, ArtifactType.EXECUTIONRESULT, projectArea);
    if (params.categories != null) {
      columnMapper.replaceCategoriesCollection(execResult, ArtifactType.EXECUTIONRESULT, projectArea, params.categories, params.sortableCategories);
    } else if (params.isScriptLessExecution) {
      // script-less executions must have the required categories set
      columnMapper.assertRequiredCategoriesAreSet(execResult, ArtifactType.EXECUTIONRESULT, projectArea);
    }

    // Save the result
    execResult = resultSvc.save(execResult, true);

    // return the executionResult created
    return execResult;
  }

}
