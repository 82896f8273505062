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
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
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

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon
        implements ITestcaseExecutionRecordRestService, ExecutionConstants {

    private IExecutionRequest helperCreateExecutionRequest(IExecutionRecord eRecord,
            IVersionedExecutionScriptHandle scriptHandle,
            IContributorHandle ownerH,
            UUID adapterId,
            IProjectAreaHandle projectArea,
            String variableJson,
            boolean appendVariableMap,
            UUID testcellItemId,
            UUID buildRecordItemId,
            UUID executionTaskId,
            boolean executeOnlyReserved,
            Integer resWindowMin,
            boolean isTriggeredBySchedule,
            String autoResultsJson,
            UUID channelId,
            UUID ergId,
            String projectVariableJson) throws TeamRepositoryException {

        // Build out the execution request. Only assign a machine if the test script is a remote test.
        IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();

        // A new request starts untaken, at progress 0 and index 0, with request type EXECUTE set
        // below.
        postParams.isNew = true;
        postParams.progress = 0;
        postParams.projectAreaItemId = projectArea.getItemId().getUuidValue();
        postParams.executionTaskId = executionTaskId;
        postParams.index = 0;
        postParams.ewiItemId = eRecord.getItemId().getUuidValue();
        postParams.buildRecordItemId = buildRecordItemId;
        // Without an explicit owner, the request belongs to the authenticated caller, and that
        // owner id is then used for adapter selection and machine reservation.
        postParams.ownerId = ownerH != null ? ownerH.getItemId() : getAuthenticatedContributor().getItemId();
        postParams.channelId = channelId;

        // Add variable JSON if any variables were included.
        if (variableJson != null) {
            postParams.variableJson = variableJson;
            postParams.appendVariableMap = appendVariableMap;
        }

        // Add project scoped variable JSON if any variables were included.
        if (projectVariableJson != null) {
            postParams.projectVariableJson = projectVariableJson;
            postParams.appendVariableMap = appendVariableMap;
        }

        // Add automatic results JSON if provided
        if (autoResultsJson != null) {
            postParams.autoResultsJson = autoResultsJson;
        }

        // Build out state and request type
        postParams.requestType = "EXECUTE";
        postParams.isTaken = false;    // Not taken

        // vScript stays null when no script handle is given, in which case the request carries no
        // script, adapter or reservation details.
        IVersionedExecutionScript vScript = null;
        if (scriptHandle != null) {
            IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
            IExecutionScriptService scriptSvc = (IExecutionScriptService) this.getService(IExecutionScriptService.class);
            vScript = (IVersionedExecutionScript) rSvc.fetchItem(scriptHandle, null);
            IExecutionScript script = scriptSvc.getExecutionScript(vScript);

            IOptionRestService optSvc = (IOptionRestService) this.getService(IOptionRestService.class);
            boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());

            if (script instanceof IRemoteExecutionScript) {
                IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script;
                // The reservation artifact is resolved before the adapter search because both the
                // search and the reservation calls below key on it.
                UUID reservedByArtifactId = getReservedByArtifactId(eRecord.getItemId(), ergId, executionTaskId);
                if (adapterId == null) {
                    // Find the best available adapter for this request
                    IToolAdapterRegistrationRestService toolRestSvc = (IToolAdapterRegistrationRestService) this.getService(IToolAdapterRegistrationRestService.class);

                    SimpleExtensionType scriptExtentionType = scriptSvc.getTypeByIdOrName(projectArea, script.getScriptType());
                    String adapterType = scriptExtentionType.getId();
                    IOptionRestService optionSvc = (IOptionRestService) this.getService(IOptionRestService.class);
                    ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = null;
                    // An environment search preference is only looked up when the record has a
                    // configuration; otherwise null is passed to the adapter search.
                    if (eRecord.getConfiguration() != null) {
                        envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optionSvc, projectArea.getItemId());
                    }
                    IToolAdapter[] adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc, toolRestSvc, optionSvc, this.getLog(),
                            projectArea, eRecord.getConfiguration(), adapterType, remoteScript, testcellItemId, 1,
                            envSearchPref, false, false,
                            executeOnlyReserved, isTriggeredBySchedule, reservedByArtifactId,
                            isAllowTestQueueAnyMachine, isAllowTestQueueAnyMachine ? "MY_RESERVED_MACHINES" : null,
                            postParams.ownerId);
                    // The search asks for one adapter, so only the first entry is used; an empty
                    // result array would throw here before any request is saved.
                    adapterId = adapters[0].getItemId();
                }
                postParams.selectedAdapterId = adapterId; // Store the new selected machine

                // Populate the script parameters and store back onto the request object.
                postParams.resourceSharePrefix = ((IRemoteExecutionScript) script).getSharePrefix();
                postParams.resourceFullPath = ((IRemoteExecutionScript) script).getFullPath();
                postParams.resourceRelativePath = ((IRemoteExecutionScript) script).getRelativePath();
                postParams.managedByAdapter = ((IRemoteExecutionScript) script).isManagedByAdapter();

                List<IPropertyEntry> remoteProperties = ((IRemoteExecutionScript) script).getProperties();
                List<IPropertyEntry> propertiesList = new ArrayList<IPropertyEntry>();
                // Properties are copied into a fresh list so an empty list, never null, reaches
                // the JSON conversion.
                if ((remoteProperties != null) && (remoteProperties.size() > 0)) {
                    propertiesList.addAll(remoteProperties);
                }
                try {
                    String properties = PropertyJSONUtil.createPropertiesJSONString(propertiesList);
                    postParams.propsJsonString = properties;
                } catch (MarshallingException e) {
                    LogUtils.error("com.ibm.rqm.execution.service",
                            e,
                            "TESTCASE_EXEC_RECORD_REST_SVC_ERROR2", new Object[]{e.getMessage()});
                }

                IOptionRestService optRestSvc = (IOptionRestService) this.getService(IOptionRestService.class);
                // This project preference decides whether reservations are matched against the
                // resolved artifact in addition to the user.
                boolean doReserveByArtifactCheck = this.getProjectPreferenceValue(optRestSvc, projectArea.getItemId(),
                        "EXECUTION_SYSTEM_CONSTRAINTS",
                        "doReserveByArtifactCheck");
                // The adapter is fetched whether it was passed in or just selected, since
                // reservation works on its machine.
                IToolAdapterHandle adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(adapterId, null);
                IToolAdapter adapter = (IToolAdapter) rSvc.fetchItem(adapterH, null);
                boolean isMachineReserved = false;
                IReservationRestService reserSvc = (IReservationRestService) this.getService(IReservationRestService.class);
                // Reservation is attempted only when queuing on any machine is off, or when the
                // caller is the admin contributor; with queuing on any machine enabled, ordinary
                // users rely on an existing reservation looked up below.
                if (!isAllowTestQueueAnyMachine || getAuthenticatedContributor().getItemId().getUuidValue().equals(Contributor.ADMIN_UUID.getUuidValue())) {
                    UUID reservationUUID = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, adapter.getMachine(), postParams.ownerId,
                            executeOnlyReserved, resWindowMin, this.getLog(), doReserveByArtifactCheck, reservedByArtifactId, true);
                    // A missing reservation is fatal only when executeOnlyReserved is set;
                    // otherwise the request is still created, just without a reservation id.
                    if ((reservationUUID == null) && executeOnlyReserved) {
                        // Would have reserved, but couldn't
                        throw new TeamRepositoryException("Failed to reserve lab machine for adapter " + adapterId + ":" + adapter.getName());
                    }

                    if (reservationUUID != null) {
                        postParams.reservationUUID = reservationUUID;
                        // The machine was successfully reserved
                        isMachineReserved = true;
                    }
                }

                if (isAllowTestQueueAnyMachine) {
                    UUID currentUser = postParams.ownerId;
                    ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, adapter.getMachine().getItemId(), 2,
                            currentUser, doReserveByArtifactCheck, reservedByArtifactId);

                    // If neither this method reserved the machine nor a matching reservation was
                    // found, the request waits in the awaiting-reservation state instead of
                    // failing; otherwise, when artifact checking is on, the found reservation is
                    // tagged with the artifact and its id replaces any id set by the reservation
                    // attempt above.
                    if (!isMachineReserved && (reservation == null)) {
                        postParams.state = "com.ibm.rqm.executionframework.common.requeststate.awaitingreservation";
                    } else {
                        if (doReserveByArtifactCheck && reservation != null) {
                            IReservationService reservationSvc = (IReservationService) this.getService(IReservationService.class);
                            ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc, this.getLog());
                            postParams.reservationUUID = reservation.getId();
                        }
                    }
                }

            }

            // Link the request to the script we will be executing
            postParams.scriptItemId = vScript.getItemId().getUuidValue();

        }

        // Save the request to the repository.
        IExecutionRequest request = ((IAdapterRequestRestService) this.getService(IAdapterRequestRestService.class)).postCreateRequest(postParams);

        // Return the newly saved request.
        return request;
    }

    UUID getReservedByArtifactId(UUID tcerItemId, UUID ergItemId, UUID taskId) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

        // Resolve the artifact the reservation is tied to: task, test suite or test case
        UUID rtn = null;
        // Precedence is task, then result group, then test case record; the first non-null id wins
        // even if later ones are also given.
        if (taskId != null) {
            rtn = taskId;
        } else if (ergItemId != null) {
            // Locate the test suite execution record of the result group.
            IExecutionResultGroupHandle ergh = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(ergItemId, null);
            IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergh, null);
            ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(),
                    new String[] {
                            ITestSuiteExecutionRecord.VERSIONED_SUITE_PROPERTY,
                            ITestSuiteExecutionRecord.NAME_PROPERTY,
                            ITestSuiteExecutionRecord.ID_PROPERTY
            });
            // Locate the versioned test suite
            IVersionedTestSuite vts = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
            // For a result group the versioned suite's id is returned; if the suite cannot be
            // fetched the result stays null rather than falling back to the test case.
            if (vts != null) {
                rtn = vts.getItemId();
            }
        } else if (tcerItemId != null) {
            ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(tcerItemId, null), null);
            // For a plain test case record, the reservation is tied to the test case itself, not
            // the execution record.
            rtn = tcer.getTestCase().getItemId();
        }
        return rtn;
    }

    /**
     * Updates an existing execution request with the given result and state,
     * instead of posting a new one.
     */
    private IExecutionRequest helperUpdateExecutionRequest(IExecutionRequest request, String resultItemId, String state) throws TeamRepositoryException {
        // isNew false with the existing itemId makes postCreateRequest update that request rather
        // than create another one.
        IAdapterRequestRestService.ParamsPostRequest paramsRequest = new IAdapterRequestRestService.ParamsPostRequest();

        paramsRequest.isNew = false;
        paramsRequest.itemId = request.getItemId();
        paramsRequest.projectAreaItemId = request.getProjectArea().getItemId().getUuidValue();
        paramsRequest.resultItemId = resultItemId;
        paramsRequest.state = state;

        return ((IAdapterRequestRestService) this.getService(IAdapterRequestRestService.class)).postCreateRequest(paramsRequest);
    }

    /**
     * Per-keyword lookup holder: the keyword, its script and datapool data, kept together so they
     * are resolved once.
     */
    final class KeywordCache {
        IKeyword keyword;
        IExecutionScript keywordScript;
        Map<String, Integer> keyDatapoolMap;
        List<RecordDTO> keyDatapoolRecords;
    }
}
