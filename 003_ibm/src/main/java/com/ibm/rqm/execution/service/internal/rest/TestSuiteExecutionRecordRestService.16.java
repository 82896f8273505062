package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.service.IScrudService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHealth;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterSearchResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.common.web.rest.dto.StepAdapterDTO;
import com.ibm.rqm.execution.common.web.rest.dto.StepResultMinimalDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordCurrentResultDTO;
import com.ibm.rqm.execution.service.AdapterNotFoundException;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestSuiteQueryService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptType;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon
        implements ITestSuiteExecutionRecordRestService, ExecutionConstants {
    final class AdapterConfigurationMap {
        Map<UUID, OwnerAdapterMap> confMap = new HashMap<>();
        OwnerAdapterMap defaultAdapterInfo = null;

    }
    final class OwnerAdapterMap {
        Map<UUID, AdapterInformation> ownerMap = new HashMap<>();

    }

    final class AdapterInformation {
        IToolAdapter[] adapters;
        Integer index = 0;
    }



    /**
     * Returns the Tool Adapter search information for each step of the given Suite
     *
     * @param params
     *            {@link ParametersGetTSERAdapter}
     *
     * @return {@link AdapterSearchResultDTO} the Tool Adapter search information for each step of the given Suite
     * @throws TeamRepositoryException
     *             Internal server error
     */
    public AdapterSearchResultDTO getSearchAdaptersForSuiteStepsDTO(final ParametersGetTSERAdapter params)
            throws TeamRepositoryException {

        // Setup service references
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        ITestSuiteExecutionRecordService tserSvc = getService(ITestSuiteExecutionRecordService.class);

        // Build DTO
        // See if we identify a Suite Execution record
        ITestSuiteExecutionRecord tser = null;
        IVersionedTestSuite vSuite = null;
        // The suite is resolved from the first parameter that is set, in this order: TSER item id,
        // TSER id, suite versionable item id, then test suite id.
        if (RestUtils.isParameterSet(params.tserItemId)) {
            ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE
                    .createItemHandle(params.tserItemId, null);
            tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
            vSuite = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
        } else if (params.tserId != null) {
            tser = tserSvc.findTestExecutionSuiteById(params.tserId, false, projectArea);
            vSuite = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);

        } else if (params.suiteVersionableItemId != null) {
            IVersionedTestSuiteHandle vsuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE
                    .createItemHandle(params.suiteVersionableItemId, null);
            vSuite = (IVersionedTestSuite) rSvc.fetchItem(vsuiteH, null);
        } else if (params.testSuiteId != null) {
            vSuite = getService(ITestSuiteQueryService.class).findTestSuiteById(params.testSuiteId, false, projectArea);
        }
        // Reached when no identifying parameter was given or the id-based lookups found nothing.
        if (vSuite == null) {
            throw new TeamRepositoryException(
                    "Parameter not specified correctly, to identify Test Suite for which Adapters to be searched"); //$NON-NLS-1$
        }

        IToolAdapterRegistrationRestService toolRestSvc = getService(IToolAdapterRegistrationRestService.class);

        AdapterSearchResultDTO dto = RestFactory.eINSTANCE.createAdapterSearchResultDTO();
        List<ITestSuiteStep> steps = vSuite.getSteps();

        // Check if we have configuration to be applied for all the steps

        AssetConfigurationHandle searchConfiguration = null;
        // A TSER configuration takes precedence over envConfigItemId; the environment parameter
        // applies only when no TSER was identified.
        if (tser != null) {
            searchConfiguration = (AssetConfigurationHandle) tser.getConfiguration();
            dto.setTserId(tser.getId());
            dto.setTserItemId(tser.getItemId());
        } else if (params.envConfigItemId != null) {
            searchConfiguration = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE
                    .createItemHandle(params.envConfigItemId, null);
        }
        ITestSuite suite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), null);
        dto.setTestSuiteId(suite.getId());
        dto.setTestSuiteName(suite.getName());
        dto.setTestSuiteVerItemId(vSuite.getItemId());

        Map<String, AdapterConfigurationMap> adapterMap = new HashMap<String, AdapterConfigurationMap>();
        IOptionRestService optSvc = getService(IOptionRestService.class);
        IScrudService scrudSvc = getService(IScrudService.class);

        ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optSvc,
                projectArea.getItemId());

        dto.setSearchType(envSearchPref.searchType.name());

        IExecutionScriptService scriptSvc = getService(IExecutionScriptService.class);
        boolean isRunSuiteInSingleAdapter = PlanningRestUtil.isRunSuiteInSingleAdapter(getService(IOptionRestService.class),
                projectArea.getItemId());
        boolean isSameRemoteScript = true;
        String scriptType = null;
        if (isRunSuiteInSingleAdapter) {
            // This pre-scan covers all suite steps, including archived ones and ones not named in
            // stepItemIds, before any step is filtered out below.
            for (ITestSuiteStep step : steps) {
                // If scripts associated with all steps are remote scripts, select the same adapter for all the steps
                IVersionedExecutionScriptHandle vScripthandle = step.getVScript();
                if (vScripthandle == null) {
                    isSameRemoteScript = false;
                    break;
                }

                IVersionedExecutionScript vs = (IVersionedExecutionScript) rSvc.fetchItem(vScripthandle, null);
                IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vs.getExecutionScript(), null);

                if (script instanceof IManualExecutionScript) {
                    isSameRemoteScript = false;
                    break;
                } else if (scriptType == null) {
                    scriptType = script.getScriptType();
                } else if (!scriptType.equals(script.getScriptType())) {
                    isSameRemoteScript = false;
                    break;
                }
            }
        }
        // A single adapter is chosen only when the project option is on and every step has a
        // non-manual script of the same script type; any step without a script turns it off.
        boolean selectSingleAdapter = (isRunSuiteInSingleAdapter & isSameRemoteScript);
        IToolAdapter singleAdapter = null;
        for (ITestSuiteStep step : steps) {
            // A null or empty stepItemIds means all steps; otherwise steps whose internal id is
            // not listed are skipped.
            if (params.stepItemIds != null && params.stepItemIds.length > 0) {
                boolean found = false;
                for (String stepItemId : params.stepItemIds) {
                    if (stepItemId.equals(step.getInternalId().getUuidValue())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
            }
            IVersionedTestCase vTestcase = (IVersionedTestCase) rSvc.fetchItem(step.getVTestCase(), null);
            // Archived test cases produce no entry in the result at all.
            if (vTestcase.isArchived()) {
                continue;
            }

            // The step entry is added before the script checks, so a step whose script cannot be
            // resolved still appears, only without script or adapter details.
            StepAdapterDTO stepDto = RestFactory.eINSTANCE.createStepAdapterDTO();
            dto.getStepAdapters().add(stepDto);
            stepDto.setStepItemId(step.getInternalId().getUuidValue());
            IVersionedExecutionScriptHandle vScriptH = step.getVScript();
            // When the assigned script is not valid for the step, a replacement is looked up; if
            // none is found the step is left without a script.
            if (vScriptH != null && !ExecutionRestServiceUtil.validateSuiteStepScript(rSvc, step, vScriptH)) {
                // Script is not valid for this step
                // Get the valid test script
                vScriptH = ExecutionRestServiceUtil.getValidSuiteStepTestScript(rSvc, step);
            }
            if (vScriptH == null) {
                continue;
            }
            IVersionedExecutionScript vScript = (IVersionedExecutionScript) (vScriptH.hasFullState()
                    ? vScriptH.getFullState()
                    : rSvc.fetchItem(vScriptH, null));
            IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
            stepDto.setScriptId(script.getId());
            stepDto.setScriptVersionableItemId(vScriptH.getItemId());

            ExecutionScriptType adapterType = scriptSvc.getTypeByIdOrName(script.getProcessArea(),
                    script.getScriptType());
            stepDto.setAdapterType(adapterType);
            // Non-remote scripts keep their script and adapter type but get no adapter.
            if (!(script instanceof IRemoteExecutionScript)) {
                continue;
            }
            IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script;
            // Adapter sets are grouped first by adapter type id, then by configuration item id,
            // then by owner item id.
            AdapterConfigurationMap configurationMap = adapterMap.get(adapterType.getId());
            if (configurationMap == null) {
                configurationMap = new AdapterConfigurationMap();
                adapterMap.put(adapterType.getId(), configurationMap);
            }
            // For each script take the configuration of the step if present, otherwise TSER
            AssetConfigurationHandle conf = (AssetConfigurationHandle) step.getConfiguration();
            if (conf == null) {
                conf = searchConfiguration;
            }

            AdapterInformation adaptersInfo = null;
            OwnerAdapterMap ownerAdapterMap = null;
            // With the NO_ENVIRONMENT search type the configuration is ignored and cleared, so the
            // search and the cache both use the default set rather than a configuration-specific
            // one.
            if (conf != null
                    && (!envSearchPref.searchType.equals(ExecutionTaskRestService.EnvironmentSearchTypeEnum.NO_ENVIRONMENT))) {
                // we have configuration so take the set defined for this configuration
                ownerAdapterMap = configurationMap.confMap.get(conf.getItemId());
            } else {
                // we don't have configuration so take the default set
                conf = null;
                ownerAdapterMap = configurationMap.defaultAdapterInfo;
            }

            IContributorHandle owner = getAuthenticatedContributor();
            // A step owner replaces the authenticated user unless it is the null contributor, so
            // adapters are searched and cached per effective owner.
            if (step.getOwner() != null && !step.getOwner().getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)) {
                owner = step.getOwner();
            }

            if (ownerAdapterMap != null) {
                adaptersInfo = ownerAdapterMap.ownerMap.get(owner.getItemId());
            }
            // Once the first remote step has found an adapter in single-adapter mode, every later
            // remote step gets that same adapter without a new search or any favorite machine
            // check.
            if (selectSingleAdapter && singleAdapter != null) {
                addAdapterToStep(rSvc, scrudSvc, stepDto, singleAdapter);
                continue;
            }

            // Queuing on any machine is never allowed when scheduling, whatever the project option
            // says.
            boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());
            // No queuing in case of scheduling
            isAllowTestQueueAnyMachine = isAllowTestQueueAnyMachine && !params.isSchedule;

            if (adaptersInfo == null) {
                // look for the available adapter for the remote script
                IToolAdapter[] adapters = null;
                try {
                    // Passing -1 as the count differs from the favorite machine lookup, which asks
                    // for exactly 1 adapter.
                    adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc, toolRestSvc, optSvc, log,
                            projectArea, conf, adapterType.getId(), remoteScript, null, -1, envSearchPref, true, false,
                            false, false, vSuite.getItemId(), isAllowTestQueueAnyMachine, null, owner.getItemId());
                } catch (AdapterNotFoundException e) {
                    // no adapter available, the step gets none
                }

                // Only the first adapter of the first successful search becomes the shared
                // adapter; a search that finds nothing leaves it unset, so the next step searches
                // again.
                if (selectSingleAdapter && (adapters != null && adapters.length > 0)) {
                    singleAdapter = adapters[0];
                }
                // The result is cached even when no adapter was found, so later steps with the
                // same type, configuration and owner skip the search and get no adapter.
                adaptersInfo = new AdapterInformation();
                adaptersInfo.index = 0;
                adaptersInfo.adapters = adapters;
                // A new owner map is stored under the configuration, or as the default set when
                // there is none, so the cache lookup above can find it for the next step.
                if (ownerAdapterMap == null) {
                    ownerAdapterMap = new OwnerAdapterMap();
                }
                ownerAdapterMap.ownerMap.put(owner.getItemId(), adaptersInfo);
                if (conf != null) {
                    configurationMap.confMap.put(conf.getItemId(), ownerAdapterMap);
                } else {
                    configurationMap.defaultAdapterInfo = ownerAdapterMap;
                }
            } else {
                // populate favorite machine adapter
                IToolAdapter favAdapter = getFavoriteAdapter(adaptersInfo, remoteScript, rSvc, toolRestSvc, optSvc,
                        projectArea, conf, adapterType.getId(), envSearchPref, vSuite.getItemId(),
                        isAllowTestQueueAnyMachine, null, owner.getItemId());
                if (favAdapter != null) {
                    addAdapterToStep(rSvc, scrudSvc, stepDto, favAdapter);
                    continue;
                }
            }
            // For requests to be sent out in round robin fashion among available adapters list
            if (adaptersInfo.adapters != null && adaptersInfo.adapters.length > 0) {
                // The cached list is reused for later steps of the same adapter type,
                // configuration and owner instead of searching again, so one search serves all
                // such steps.
                addAdapterToStep(rSvc, scrudSvc, stepDto, adaptersInfo.adapters[adaptersInfo.index]);
                if (adaptersInfo.adapters.length > 1) {
                    // The cursor advances only when more than one adapter is cached, so steps
                    // sharing a configuration and owner are spread round robin; with 3 adapters
                    // and index 2, the next index is (2 + 1) % 3 = 0, wrapping to the first.
                    adaptersInfo.index = adaptersInfo.index + 1;
                    adaptersInfo.index = adaptersInfo.index % adaptersInfo.adapters.length;
                }
            }

        }

        return dto;
    }

    /**
     * Copies the adapter's identity, health derived from its last heartbeat and polling interval,
     * and its queued request count into the step entry.
     */
    private void addAdapterToStep(final IRepositoryItemService rSvc, final IScrudService scrudSvc,
            final StepAdapterDTO stepDto, final IToolAdapter adapter) throws TeamRepositoryException {
        IToolAdapterHealth health = (IToolAdapterHealth) rSvc.fetchItem(adapter.getHealth(), null);
        stepDto.setAdapterId(adapter.getId());
        stepDto.setAdapterItemId(adapter.getItemId());
        stepDto.setAdapterName(adapter.getName());
        stepDto.setAdapterHostName(adapter.getHostName());
        stepDto.setLastHeartBeat(health.getLastHeartBeat());
        stepDto.setAdapterHealth(ExecutionRestServiceUtil.getAdapterHealth(System.currentTimeMillis(),
                adapter.getPollingInterval(), health.getLastHeartBeat()));

        IAdapterRequestService adapterSvc = getService(IAdapterRequestService.class);
        int inQueue = adapterSvc.findRequestsInQueueByAdapter(adapter, adapter.getProjectArea());
        stepDto.setAdapterRequestsInQueue(inQueue);

    }

    /**
     * Returns the current result of the given TSER
     *
     * @param tserParams
     *            {@link ParametersGetTSER}
     *
     * @return {@link TestSuiteExecutionRecordCurrentResultDTO}
     * @throws TeamRepositoryException
     *             Internal server error
     */
    public TestSuiteExecutionRecordCurrentResultDTO getTestSuiteExecutionRecordCurrentResultDTO(
            final ParametersGetTSER tserParams) throws TeamRepositoryException {
        // Pre-fetch the TSERs
        ITestSuiteExecutionRecord[] vTestExecutionSuites = getTestSuiteExecutionRecords(tserParams);
        // Only the first matching TSER is used; null is returned when none match or when it has no
        // current result.
        if (vTestExecutionSuites == null || vTestExecutionSuites.length == 0) {
            return null;
        }
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        ITestSuiteExecutionRecord tser = vTestExecutionSuites[0];
        TestSuiteExecutionRecordCurrentResultDTO dto = RestFactory.eINSTANCE
                .createTestSuiteExecutionRecordCurrentResultDTO();
        IExecutionResultGroupHandle ergH = tser.getCurrentResult(rSvc);
        if (ergH == null) {
            return null;
        }
        IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergH, null);
        dto.setExecutionResultGroupId(erg.getId());

        List<ITestExecutionSuiteElement> elements = erg.getElements();

        // Each element of the current result group becomes one step result; the result state is
        // filled in only when the element has a task result with a state.
        for (ITestExecutionSuiteElement element : elements) {
            StepResultMinimalDTO stepDto = RestFactory.eINSTANCE.createStepResultMinimalDTO();
            stepDto.setStepInternalId(element.getInternalId().getUuidValue());
            if (element.getVScript() != null) {
                stepDto.setTestScriptVersionableItemId(element.getVScript().getItemId().getUuidValue());
            }
            ITestcaseExecutionRecordHandle terh = (ITestcaseExecutionRecordHandle) element.getExecutionRecord();

            ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) rSvc.fetchItem(terh, null);
            stepDto.setTestCaseVersionableItemId(ter.getTestCase().getItemId().getUuidValue());

            IExecutionResultHandle erh = (IExecutionResultHandle) element.getTaskResult();
            if (erh != null) {
                IExecutionResult er = (IExecutionResult) rSvc.fetchItem(erh, null);
                if (er.getState() != null) {
                    // Fetch the complete result state
                    IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(er.getState(),
                            IRepositoryItemService.COMPLETE);
                    stepDto.setResultStateId(state.getId());
                }
            }
            dto.getStepResults().add(stepDto);
        }

        return dto;

    }

    /**
     * The adapter should be from favorite adapter machine otherwise return null
     */
    private IToolAdapter getFavoriteAdapter(AdapterInformation adaptersInfo, IRemoteExecutionScript remoteScript,
            IRepositoryItemService rSvc, IToolAdapterRegistrationRestService toolRestSvc, IOptionRestService optSvc,
            IProjectAreaHandle projectArea, AssetConfigurationHandle conf, String adapterType,
            ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref, UUID reservedByArtifactId, boolean isAllowTestQueueAnyMachine, String showReservedMachine, UUID ownerId)
            throws TeamRepositoryException {
        // Scripts without a favorite machine never get a favorite adapter, so the caller falls
        // back to round robin.
        LabResourceHandle favoriteMachine = remoteScript.getFavoriteMachine();
        if (favoriteMachine == null) {
            return null;
        }
        // An empty cached list also yields null here without a fresh search.
        if (adaptersInfo.adapters == null || adaptersInfo.adapters.length == 0) {
            // there is no any adapter available
            return null;
        }

        // check available adapters belong to favorite machine
        for (IToolAdapter adapter : adaptersInfo.adapters) {
            // A cached adapter on the favorite machine is preferred before any new search is made.
            if (adapter.getMachine().sameItemId(favoriteMachine)) {
                return adapter;
            }
        }

        // If non belong to favorite machine check one more time as there may be other adapters available in favorite
        // machine
        try {
            // we want favorite machine adapter only.
            IToolAdapter[] favoriteAdapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc, toolRestSvc,
                    optSvc, log, projectArea, conf, adapterType, remoteScript, null, 1, envSearchPref, false, false, false,
                    false, reservedByArtifactId, isAllowTestQueueAnyMachine, showReservedMachine, ownerId);
            if (favoriteAdapters == null || favoriteAdapters.length <= 0) {
                return null;
            }
            IToolAdapter favAdapter = favoriteAdapters[0];
            if (favoriteMachine.sameItemId(favAdapter.getMachine())) {
                return favAdapter;
            }
        } catch (AdapterNotFoundException e) {
            // No adapter found, so there is no favorite adapter
            return null;
        }

        return null;
    }

}
