/*
 * Builds the ordered suite elements for a test suite execution record. Optional per-step JSON is
 * first parsed into ExecutionData keyed by the step's internal id. When asked, the test case and
 * script pairs whose latest result passed are collected from the record's current result group.
 * createTCERForTSER then walks the versioned suite's steps and, for each step it keeps, finds or
 * creates a test case execution record and attaches a script, an owner and an adapter.
 * checkTSERsynchWithTCER walks the same steps and reports whether any kept step lacks a matching
 * record.
 */
package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionValidationUtil;
import com.ibm.rqm.planning.common.IRemoteExecutionScriptHandle;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TestSuiteUtils {

    /**
     * JSON key for the script's external id, consulted only when the object has no usable
     * testScriptId.
     */
    private static final String PROP_ELEMENT_TESTSCRIPT_XTRNL_ID = "testScriptExternalId";
    /**
     * Used to look up other services and, when the record has no owner, the authenticated
     * contributor.
     */
    private final AbstractService service;
    /**
     * Repository access used to fetch each handle (adapters, scripts, suites, test cases, results,
     * contributors, configurations) read in these methods.
     */
    private final IRepositoryItemService itemService;

    /**
     * Per-step choices read from one JSON object. internalId is matched against a suite step's
     * internal id UUID string. excludeStep drops the step, noScriptExecution leaves the element
     * without a script, adapterId stays null unless given, and vScriptH is an explicitly chosen
     * script.
     */
    final class ExecutionData {
        String internalId;
        boolean excludeStep = false;
        Integer adapterId;
        IVersionedExecutionScriptHandle vScriptH;
        boolean noScriptExecution = false;
    }

    public TestSuiteUtils(AbstractService service, IRepositoryItemService itemService) {
        this.service = service;
        this.itemService = itemService;
    }

    /**
     * With isScriptExecution set, the JSON and passed-result steps are skipped and both maps stay
     * empty, so every step falls through to the suite's single script in createTCERForTSER.
     * Otherwise the JSON choices and the optional passed-pair skip list are handed on as the two
     * maps.
     */
    public ITestExecutionSuiteElement[] prepareSuiteElementfromJSON(ITestSuiteExecutionRecord tser, String elementsJsonString, IProjectAreaHandle projectArea, boolean skipPasssedElements, boolean skipScriptlessExecution, boolean calculateDeafaultScript, boolean isScriptExecution, IToolAdapterHandle adapterH) throws TeamRepositoryException {
        
    	// -1 means no adapter handle was passed; executionDataFromJSONObject then reads an
    	// adapterId from each JSON object instead of forcing this one.
    	int adapterId = -1;
    	if(adapterH != null) {
    		IToolAdapter adapter = (IToolAdapter) itemService.fetchItem(adapterH,null);
    		adapterId = adapter.getId();
    	}
    	
    	Map<String, ExecutionData> execDataMap = new HashMap<>();
        Map<String, List<String>> passedElement = new HashMap<>();

        // A null JSON string leaves both maps empty, so every step uses the default script logic
        // and no step is skipped.
        if(elementsJsonString != null && !isScriptExecution) {
            JSONArray jsArray = JSONUtil.toJSONArray(elementsJsonString);

            Iterator<JSONObject> iterator = jsArray.iterator();
            while (iterator.hasNext()) {

                JSONObject stepData = iterator.next();
                ExecutionData execData = executionDataFromJSONObject(stepData, projectArea, itemService, this.service, adapterId);

                // Here a step with no explicit script, or whose explicit script is archived, is
                // marked excluded instead of being sent to default script calculation.
                if(skipScriptlessExecution) {

                    if(execData.vScriptH == null) {
                        execData.excludeStep = true;
                    }else {
                        IVersionedExecutionScript vScript = (IVersionedExecutionScript) itemService.fetchItem(execData.vScriptH, null);
                        if(vScript.isArchived()) {
                            execData.excludeStep = true;
                        }
                    }
                }

                // Keyed by the step's internal id; if two objects carry the same id, the later one
                // replaces the earlier.
                execDataMap.put(execData.internalId, execData);
            }

            if(!isScriptExecution) {
                //collect the test case/script pairs whose latest result is PASSED, so that their steps are skipped
                IRepositoryItemService rSvc = itemService;
                if(skipPasssedElements) {
                    //get the latest rs for 'tser'
                    IExecutionResultStateService resultStateSvc = this.service.getService(IExecutionResultStateService.class);

                    // If the record has no current result group, nothing is added to the skip
                    // list.
                    IExecutionResultGroupHandle ergH = tser.getCurrentResult(itemService);
                    if(ergH != null) {
                        IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergH, null);
                        List<ITestExecutionSuiteElement> elements = erg.getElements();

                        for (ITestExecutionSuiteElement element : elements) {

                            IExecutionResultHandle erh = (IExecutionResultHandle) element.getTaskResult();
                            if(erh != null) {
                                IExecutionResult er = (IExecutionResult) rSvc.fetchItem(erh, null);
                                IExecutionResultStateHandle ersh = er.getState();
                                // The state is resolved in the project area and compared by id, so
                                // only the built-in PASSED state counts as passed.
                                IExecutionResultState ers = resultStateSvc.findState(ersh.getItemId(), projectArea);

                                if(IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(ers.getId())) {
                                    // Both this map and the lookup in createTCERForTSER key on the
                                    // test case item id UUID string. The value lists script UUID
                                    // strings, with "-1" for a result run without a script. For
                                    // example, a passed result for test case A without a script
                                    // gives A -> ["-1"]; a later step for A with no script then
                                    // builds "-1" and is skipped.
                                    List<String> scriptList = passedElement.get(er.getTestCase().getItemId().getUuidValue());
                                    if(scriptList == null) {
                                        scriptList = new ArrayList<String>();
                                    }
                                    if(er.getVScript() != null) {
                                        scriptList.add(er.getVScript().getItemId().getUuidValue());
                                    }else {
                                        scriptList.add("-1");
                                    }
                                    passedElement.put(er.getTestCase().getItemId().getUuidValue(), scriptList);
                                }
                            }
                        }			
                    }

                }
            }
        }

        // The passed pairs are passed as overrideScriptForTCER, where they act as the skip list
        // for steps that have no JSON entry.
        List<ITestExecutionSuiteElement> testSuiteElements = createTCERForTSER(tser, projectArea, execDataMap, passedElement, calculateDeafaultScript, isScriptExecution);   
        return testSuiteElements.toArray(new ITestExecutionSuiteElement[testSuiteElements.size()]);
    } 

    /**
     * 
     * @param tser
     * @param projectArea
     * @param execDataMap
     * @param overrideScriptForTCER - test case ids mapped to script ids ("-1" for none) whose steps are skipped
     * @throws TeamRepositoryException
     */
    public List<ITestExecutionSuiteElement> createTCERForTSER(ITestSuiteExecutionRecord tser, IProjectAreaHandle projectArea, Map<String, ExecutionData> execDataMap, Map<String, List<String>> overrideScriptForTCER, boolean calculateDeafaultScript, boolean isScriptExecution) throws TeamRepositoryException {
        // Fails before any lookup or record creation if the record's process area belongs to a
        // different project area.
        ExecutionValidationUtil.assertSameProjectArea(itemService, 
                ProcessAreaRepository.make(itemService).readProjectAreaProperty(tser.getProcessArea()), projectArea);
        List<ITestExecutionSuiteElement> testSuiteElements = new ArrayList<ITestExecutionSuiteElement>();
        ITestcaseExecutionRecordRestService terRestSvc = this.service.getService(ITestcaseExecutionRecordRestService.class);	
        IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
        IVersionedTestSuite vSuite = (IVersionedTestSuite) itemService.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);
        List<ITestSuiteStep> steps = vSuite.getSteps();

        // normalizedIndex counts only elements actually added and becomes each element's index, so
        // indexes stay contiguous. For example, with steps A, B (excluded) and C, A gets 0 and C
        // gets 1.
        Integer currentIndex = 0, normalizedIndex = 0;

        // Records posted during this call, grouped by test case item id. A later step with the
        // same test case, plan, phase and configuration reuses one of them before the service is
        // queried, so one call does not post two records for the same combination.
        HashMap<UUID, ArrayList<ITestcaseExecutionRecord>> allCreatedTCERs = new HashMap<>();
        IVersionedExecutionScriptHandle singleScript = null;
        // In script execution, the suite's first test script becomes the script of every step. It
        // stays null when the suite has none.
        if(isScriptExecution && vSuite.getTestScripts() != null && vSuite.getTestScripts().size() > 0) {
            singleScript = (IVersionedExecutionScriptHandle) vSuite.getTestScripts().get(0);
        }

        String tserName = tser.getName();

        for(ITestSuiteStep vStep : steps){
            IVersionedTestCaseHandle vTestCaseH = vStep.getVTestCase();
            IVersionedTestCase vTestCase = (IVersionedTestCase) itemService.fetchItem(vTestCaseH, null);
            // Archived test cases yield no element and advance neither index.
            if(!vTestCase.isArchived()) {

                ExecutionData execData = null;

                if(execDataMap != null) {
                    execData = execDataMap.get(vStep.getInternalId().getUuidValue());											
                }

                // A step that has a JSON entry is never checked against the passed-pair list; only
                // its own excludeStep flag can drop it.
                if(execData != null) {
                    if(execData.excludeStep) {
                        currentIndex ++;
                        continue;
                    }
                }else {
                    List<String> scriptList = null;
                    if(overrideScriptForTCER != null) {
                        scriptList = overrideScriptForTCER.get(vStep.getVTestCase().getItemId().getUuidValue());
                    }

                    if(scriptList != null) {
                        // "-1" stands for a step without a script, matching how passed results
                        // without a script were recorded.
                        String scriptId = vStep.getVScript() != null ? vStep.getVScript().getItemId().getUuidValue() : "-1";
                        if(scriptList.contains(scriptId)) {
                            currentIndex ++;
                            continue;
                        }					
                    }
                }

                IVersionedTestPlanHandle vTestplanH = tser.getTestPlan();
                ITestPhaseHandle phase = tser.getPhase();
                IItemHandle configurationH = vStep.getConfiguration();

                IContributorHandle stepOwnerH = vStep.getOwner();

                // The step's own configuration wins; the record's configuration is the fallback
                // and may also be null.
                if(configurationH == null) {
                    configurationH = tser.getConfiguration();
                }

                IVersionedExecutionScriptHandle vScriptH = null;
                if(!isScriptExecution) {
                    // steps marked for execution without a script keep no script
                    if(execData == null || !execData.noScriptExecution) {
                        if(execData != null && execData.vScriptH != null) {
                            vScriptH = execData.vScriptH;
                            ExecutionValidationUtil.assertValidateScriptByTestcase(itemService, vTestCase, vScriptH);
                        }else {
                            if(calculateDeafaultScript) {
                                // The default is computed from the step's current script rather
                                // than taken as stored.
                                vScriptH = vStep.getDefaultTestScript(itemService, vStep.getVScript(), false);									
                            }else {
                                vScriptH = vStep.getVScript();
                            }

                            if(vScriptH != null) {
                                if(!ExecutionRestServiceUtil.validateSuiteStepScript(itemService, vStep, vScriptH)) {
                                    vScriptH = ExecutionRestServiceUtil.getValidSuiteStepTestScript(itemService, vStep);
                                }
                            }
                        }
                    }
                }else {
                    vScriptH = singleScript;
                }

                ITestExecutionSuiteElement element = (ITestExecutionSuiteElement) ITestExecutionSuiteElement.HELPER_TYPE.createHelper();

                element.setIndex(normalizedIndex);
                // The test case is already known to be unarchived here, so this holds only when
                // the suite itself is not archived. An archived suite therefore produces no
                // elements.
                if (vSuite.isArchived() == vTestCase.isArchived()) {
                    ITestcaseExecutionRecord ter = null;
                    // Looks first among records created earlier in this call, matching plan, phase
                    // and configuration by item reference.
                    ArrayList<ITestcaseExecutionRecord> caseCreatedTCERs = allCreatedTCERs.get(vTestCaseH.getItemId());
                    if(caseCreatedTCERs != null) {
                        for(ITestcaseExecutionRecord tcer : caseCreatedTCERs) {
                            if(RestUtils.sameItemReference(vTestplanH, tcer.getTestPlan()) && 
                                    RestUtils.sameItemReference(phase, tcer.getPhase()) && 
                                    RestUtils.sameItemReference(configurationH, tcer.getConfiguration())){
                                ter = tcer;
                                break;
                            }
                        }
                    }

                    if(ter == null) {
                        ITestcaseExecutionRecordService tcerSvc= this.service.getService(ITestcaseExecutionRecordService.class);
                        // The false flag differs from checkTSERsynchWithTCER, which passes the
                        // record's isClonedForSnapshot value for the same lookup.
                        ter = tcerSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(vTestCaseH, vTestplanH, phase, configurationH, false, projectArea);
                    }

                    if(ter == null) {

                        //Check for the configuration's existence, if deleted, set to null
                        if(configurationH != null) {
                            // A deleted configuration is dropped, so the new record has no
                            // configuration and its name gets no configuration suffix.
                            AssetConfiguration assetConfiguration = (AssetConfiguration) itemService.fetchItem(configurationH, null);
                            if(assetConfiguration.isDeleted()) {
                                configurationH = null;
                            }
                        }

                        ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem param = new ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem();
                        // Asks the REST service for a new record and, through buildUniqueName, for
                        // a unique name.
                        param.newExecutionWorkItem = true;
                        param.buildUniqueName = true;

                        param.testCase = vTestCaseH.getItemId().getUuidValue();

                        ITestCase testCase = (ITestCase) itemService.fetchItem(vTestCase.getTestCase(), new String[] {ITestCase.NAME_PROPERTY});
                        // Name is the test case name, then "_" and the configuration name, then
                        // "_" and the phase name only when the execution record's name contains
                        // "_" plus that phase name. For example, test case "Login", configuration
                        // "Win", phase "P1" and record name "Suite_P1" give "Login_Win_P1".
                        StringBuilder name = new StringBuilder(testCase.getName());
                        if(configurationH != null) {
                            param.testConfig = configurationH.getItemId().getUuidValue();
                            name = name.append("_").append(ExecutionRestServiceUtil.getConfigurationName(itemService,(AssetConfigurationHandle) configurationH));
                        }
                        if(vTestplanH != null) {
                            param.testPlanItemId = vTestplanH.getItemId().getUuidValue();
                            // The phase is sent only together with a test plan; without a plan
                            // neither is set.
                            param.testPhase = phase != null ? phase.getItemId().getUuidValue() : null;
                            if(phase != null) {
                                ITestPhase testPhase = (ITestPhase) itemService.fetchItem(phase, null);
                                String phaseName = testPhase.getName();
                                if(tserName.contains("_"+phaseName)) {
                                    name = name.append("_").append(phaseName);
                                }
                            }
                        }

                        param.projectArea = projectArea.getItemId().getUuidValue();
                        // The team area is set only when the record's process area is a team area;
                        // the project area is always sent.
                        if(ProcessUtil.isTeamArea(itemService, tser.getProcessArea().getItemId())) {
                            param.teamArea = tser.getProcessArea().getItemId().getUuidValue();
                        }
                        param.defaultScript = vScriptH != null ? vScriptH.getItemId().getUuidValue() : null; 
                        IContributor contributorUserId = null;
                        // Owner user id comes from the step owner unless it is null or the null
                        // contributor id; otherwise it comes from the record owner, or the
                        // authenticated contributor when the record has none. Only the user id
                        // property is fetched.
                        if(stepOwnerH != null && !stepOwnerH.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID) ) {
                            contributorUserId = (IContributor) itemService.fetchItem(stepOwnerH, new String[]{IContributor.USERID_PROPERTY});
                        }else {
                            contributorUserId = (IContributor) itemService.fetchItem(tser.getOwner() != null ? tser.getOwner()  : this.service.getAuthenticatedContributor(), new String[]{IContributor.USERID_PROPERTY});
                        }

                        param.owner = contributorUserId.getUserId();

                        param.name = name.toString();

                        // Creates the record through the REST service and returns it for use as
                        // the element's execution record.
                        ter = terRestSvc.postWorkItem(param);

                        // Remembers the new record so later steps with the same combination reuse
                        // it.
                        if(caseCreatedTCERs == null) {
                            caseCreatedTCERs = new ArrayList<>();
                            allCreatedTCERs.put(vTestCaseH.getItemId(), caseCreatedTCERs);
                        }
                        caseCreatedTCERs.add(ter);
                    }

                    // The element owner is the step owner handle whenever it is non-null;
                    // otherwise it is the record owner, or the authenticated contributor when the
                    // record has none.
                    IContributorHandle contributorH = tser.getOwner() != null ? tser.getOwner() : this.service.getAuthenticatedContributor();

                    element.setOwner(stepOwnerH != null ? stepOwnerH : contributorH);
                    element.setExecutionRecord(ter);

                    if(vScriptH != null) {
                        IVersionedExecutionScript vTestScript = (IVersionedExecutionScript) itemService.fetchItem(vScriptH, null);

                        //If provided validate that script and execution_adapter are associated
                        if(execData != null && execData.adapterId != null) {
                            // Runs only when an adapter id reached ExecutionData, either from the
                            // JSON or from the adapter handle given to
                            // prepareSuiteElementfromJSON.
                            IToolAdapterRegistrationService adapterSvc = this.service.getService(IToolAdapterRegistrationService.class);
                            IExecutionScriptService scriptSvc = this.service.getService(IExecutionScriptService.class);

                            ExecutionValidationUtil.assertValidateAdapterByScript(itemService, adapterSvc, scriptSvc, projectArea, execData.adapterId, (IRemoteExecutionScriptHandle)vTestScript.getExecutionScript());
                        }

                        // The script is attached only when its archived state matches the suite's;
                        // otherwise the element is still added, but without a script.
                        if (vSuite.isArchived() == vTestScript.isArchived()) {
                            element.setVScript(vScriptH);				
                        }
                    }

                    if(execData != null && execData.adapterId != null) {
                        element.setAdapterId(execData.adapterId);
                    }

                    testSuiteElements.add(element);
                    // Both counters advance only for added elements; the excluded and skipped
                    // branches above advance only currentIndex.
                    currentIndex ++;
                    normalizedIndex ++;
                }
            }
        }
        return testSuiteElements;
    }

    /**
     * Returns true at the first unarchived, fetchable test case step with no matching execution
     * record, and false otherwise. Test cases that cannot be found are ignored. The same
     * project-area check as in createTCERForTSER runs first.
     */
    public boolean checkTSERsynchWithTCER(ITestSuiteExecutionRecord tser, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        ExecutionValidationUtil.assertSameProjectArea(itemService, 
                ProcessAreaRepository.make(itemService).readProjectAreaProperty(tser.getProcessArea()), projectArea);
        boolean synchRequired = false;
        IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
        IVersionedTestSuite vSuite = (IVersionedTestSuite) itemService.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);
        ITestcaseExecutionRecord ter = null;

        IVersionedTestPlanHandle vTestplanH = null;
        ITestPhaseHandle phase = null;
        List<ITestSuiteStep> steps = vSuite.getSteps();

        for(ITestSuiteStep vStep : steps)
        {
            IVersionedTestCaseHandle vTestCaseH = vStep.getVTestCase();
            IVersionedTestCase vTestCase = null;
            try {
                // A test case that no longer exists leaves vTestCase null and its step is passed
                // over.
                vTestCase = (IVersionedTestCase) itemService.fetchItem(vTestCaseH, null);
            }catch(ItemNotFoundException e) {
                // a missing test case is skipped
            }

            if(vTestCase != null) {
                if(!vTestCase.isArchived()) {
                    vTestplanH = tser.getTestPlan();
                    phase = tser.getPhase();
                    IItemHandle configurationH = vStep.getConfiguration();

                    if(configurationH == null) {
                        configurationH = tser.getConfiguration();
                    }

                    ITestcaseExecutionRecordService tcerSvc= this.service.getService(ITestcaseExecutionRecordService.class);
                    // The lookup takes the record's snapshot clone flag, whereas the creation path
                    // always passes false.
                    ter = tcerSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(vTestCaseH, vTestplanH, phase, configurationH, tser.isClonedForSnapshot(), projectArea);

                    if(ter == null)
                    {
                        // One missing record is enough; the remaining steps are not checked.
                        synchRequired = true;
                        break;
                    }
                }
            }
        }

        return synchRequired;
    }

    /**
     * Reads the keys excludeStep, internalId, noScriptExecution, adapterId, testScriptId and
     * testScriptExternalId, each through toString. Boolean.valueOf treats anything other than
     * "true" (ignoring case) as false. A non-numeric adapterId makes Integer.valueOf throw
     * NumberFormatException.
     */
    private ExecutionData executionDataFromJSONObject(JSONObject asJSON, IProjectAreaHandle projectArea, IRepositoryItemService itemService, AbstractService service, int toolAdapterId) throws TeamRepositoryException{
        ExecutionData execData = new ExecutionData();
        boolean excludeStep = asJSON.get("excludeStep") != null ? Boolean.valueOf(asJSON.get("excludeStep").toString()) : false;
        String elementId = asJSON.get("internalId") != null ? asJSON.get("internalId").toString() : null;

        // Without a usable internalId, the entry is stored under a null key and no step lookup
        // will find it.
        if(RestUtils.isParameterSet(elementId))
            execData.internalId = elementId;

        execData.excludeStep = excludeStep;

        // Excluded steps return early without reading script or adapter keys.
        if(excludeStep) {
            return execData;
        }

        boolean noScriptExecution = asJSON.get("noScriptExecution") != null ? Boolean.valueOf(asJSON.get("noScriptExecution").toString()) : false;
        execData.noScriptExecution = noScriptExecution;

        if(!noScriptExecution) {

            // An adapter handle given to prepareSuiteElementfromJSON overrides any adapterId in
            // the JSON.
            if(toolAdapterId == -1) {
                String adapterId = asJSON.get("adapterId") != null ? asJSON.get("adapterId").toString() : null;	
                if(RestUtils.isParameterSet(adapterId))
                    execData.adapterId = Integer.valueOf(adapterId);    
            }else {
                execData.adapterId = toolAdapterId;
            }
            String scriptid = asJSON.get("testScriptId") != null ? asJSON.get("testScriptId").toString() : null;
            String scriptExternalId = asJSON.get(PROP_ELEMENT_TESTSCRIPT_XTRNL_ID) != null ? asJSON.get(PROP_ELEMENT_TESTSCRIPT_XTRNL_ID).toString() : null;

            // testScriptId takes precedence; the external id is read only when testScriptId is not
            // set.
            if(RestUtils.isParameterSet(scriptid)){
                IVersionedExecutionScript vScript = null;
                try {
                    // If the id cannot be made into a UUID handle, the catch treats it as a
                    // numeric script id in the project area.
                    IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle)IVersionedExecutionScript.ITEM_TYPE.createItemHandle(UUID.valueOf(scriptid), null);
                    vScript = (IVersionedExecutionScript) itemService.fetchItem(vScriptHandle, null);
                }catch (IllegalArgumentException e) {
                    // not a UUID, treat it as a numeric script id
                    IExecutionScriptService scriptSvc = service.getService(IExecutionScriptService.class);
                    vScript = scriptSvc.findExecutionScriptWithIdAsVersionable(Integer.valueOf(scriptid),false,projectArea);
                }

                // The fetched or found script item serves as the handle; a null result from the
                // finder leaves no explicit script, so default script logic applies.
                execData.vScriptH = vScript;	
            }else if(RestUtils.isParameterSet(scriptExternalId)) {
                IExecutionScriptService scriptSvc = service.getService(IExecutionScriptService.class);
                IVersionedExecutionScript[] scripts = scriptSvc.findAllExecutionScriptByExternalId(scriptExternalId,false,projectArea);
                // When several scripts share the external id, the first returned one is used.
                execData.vScriptH = scripts[0];
            }			
        }		

        return execData;
    }   
}
