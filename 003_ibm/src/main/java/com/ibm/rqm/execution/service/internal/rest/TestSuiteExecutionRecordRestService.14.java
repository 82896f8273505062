package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rational.test.lm.service.IReservationService;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.execution.service.AdapterNotFoundException;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.editor.PropertyJSONUtil;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon
        implements ITestSuiteExecutionRecordRestService, ExecutionConstants {

	    /**
	     * Builds and posts an EXECUTE request for one script of a suite execution record. It picks
	     * an adapter and machine and handles reservations. The request is then attached to the
	     * group's working copy, which is saved and returned. The owner falls back to the
	     * authenticated contributor when null. If the script handle is null, no script or adapter
	     * data is sent.
	     */
	    private IExecutionResultGroup createRequestForScript(
	            IVersionedExecutionScriptHandle scriptHandle, ITestSuiteExecutionRecord tser,
	            IExecutionResultGroup executionGroup, IProjectAreaHandle projectArea,
	            IBuildRecordHandle buildRecordH, boolean isTriggeredBySchedule, UUID executionTaskId,
	            boolean doReserveByArtifactCheck, IContributorHandle owner) throws TeamRepositoryException {

	        IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();
	        postParams.isNew = true;
	        postParams.progress = 0;

	        postParams.projectAreaItemId = projectArea.getItemId().getUuidValue();
	        // use the owner passed in or the authenticated one
	        if (owner != null) {
	            postParams.ownerId = owner.getItemId();
	        } else {
	            postParams.ownerId = getAuthenticatedContributor().getItemId();
	        }
	        // The rest of the method edits and finally saves this working copy, so the adapter id,
	        // execution request and any later changes land on the copy that is returned, not on
	        // the caller's instance.
	        executionGroup = (IExecutionResultGroup) executionGroup.getWorkingCopy();

	        IVersionedExecutionScript vScript = null;
	        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
	        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
	        IReservationRestService reserSvc = (IReservationRestService) getService(
	                IReservationRestService.class);
	        IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
	        IVersionedTestSuite suite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteH,
	                IRepositoryItemService.COMPLETE);
	        postParams.requestType = "EXECUTE";
	        postParams.isTaken = false;

	        boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc,
	                projectArea.getItemId());
	        if (scriptHandle != null) {

	            vScript = (IVersionedExecutionScript) getItemService().fetchItem(scriptHandle, null);
	            IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(
	                    IExecutionScriptService.class);
	            IExecutionScript script = scriptSvc.getExecutionScript(
	                    vScript);

	            UUID reservedByArtifactId = null;
	            // The reserving artifact id is resolved once here and reused by both the adapter
	            // search and every reservation call below. When the artifact check is off it stays
	            // null.
	            if (doReserveByArtifactCheck) {
	                reservedByArtifactId = getReservedByArtifactId(executionGroup.getItemId(),
	                        executionTaskId);
	            }
	            // Only remote scripts get an adapter, a machine reservation and property JSON. For
	            // any other script type, the request carries just the script item id.
	            if (script instanceof IRemoteExecutionScript) {
	                postParams.resourceSharePrefix = ((IRemoteExecutionScript) script)
	                        .getSharePrefix();
	                postParams.resourceFullPath = ((IRemoteExecutionScript) script).getFullPath();
	                postParams.resourceRelativePath = ((IRemoteExecutionScript) script).getRelativePath();

	                IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry paramsGetAdapter = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
	                int adapterId = executionGroup.getScriptExecutionElement().getAdapterId();
	                paramsGetAdapter.id = adapterId;
	                paramsGetAdapter.projectAreaItemId = projectArea.getItemId().getUuidValue();
	                UUID machine = null;
	                boolean executeOnlyReserved = executionGroup.getBooleanExtension("executeOnlyReserved");
	                IToolAdapter selectedAdapter = null;
	                boolean isReservationSuccess = false;
	                // A positive adapter id on the group pins a specific adapter. Zero or a
	                // negative id means an adapter is chosen by search.
	                if (paramsGetAdapter.id > 0) {
	                    IToolAdapter adapters[] = ((IToolAdapterRegistrationRestService) getService(
	                            IToolAdapterRegistrationRestService.class)).getAdapters(paramsGetAdapter);
	                    if (adapters != null && adapters.length > 0) {
	                        postParams.selectedAdapterId = adapters[0].getItemId();
	                        machine = adapters[0].getMachine().getItemId();
	                        selectedAdapter = adapters[0];
	                        executionGroup.getScriptExecutionElement().setAdapterId(selectedAdapter.getId());
	                    }
	                } else {
	                    IToolAdapterRegistrationRestService toolRestSvc = (IToolAdapterRegistrationRestService) getService(
	                            IToolAdapterRegistrationRestService.class);

	                    if (executionGroup.getTestCell() != null) {
	                    }

	                    SimpleExtensionType scriptExtentionType = scriptSvc
	                            .getTypeByIdOrName(
	                                    script.getProcessArea(), script.getScriptType());
	                    String adapterType = scriptExtentionType.getId();
	                    IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script;
	                    ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = null;
	                    // The environment search preference is only looked up when the record has
	                    // a configuration, and otherwise stays null.
	                    if (tser.getConfiguration() != null) {
	                        envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optSvc,
	                                projectArea.getItemId());
	                    }
	                    AssetConfigurationHandle conf = tser.getConfiguration();
	                    // The search asks for one adapter. It honours the test cell, the
	                    // configuration's environment preference, and the reservation rules. With
	                    // queueing on any machine, it prefers machines the owner has already
	                    // reserved.
	                    IToolAdapter[] adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc,
	                            toolRestSvc, optSvc, log, projectArea, conf, adapterType,
	                            remoteScript, executionGroup.getTestCell() != null
	                                    ? executionGroup.getTestCell().getItemId() : null,
	                            1, envSearchPref, false, false, executeOnlyReserved,
	                            isTriggeredBySchedule, reservedByArtifactId,
	                            isAllowTestQueueAnyMachine,
	                            isAllowTestQueueAnyMachine ? "MY_RESERVED_MACHINE_FIRST" : null,
	                            postParams.ownerId);
	                    selectedAdapter = adapters[0];
	                    postParams.selectedAdapterId = selectedAdapter.getItemId();

	                }

	                machine = selectedAdapter.getMachine().getItemId();
	                executionGroup.getScriptExecutionElement().setAdapterId(selectedAdapter.getId());

	                // A direct reservation is tried when the project does not allow queueing on
	                // any machine, or when the owner is the administrator contributor. Other
	                // owners in a queue-anywhere project go through the waiting logic below
	                // instead.
	                if (!isAllowTestQueueAnyMachine || Contributor.ADMIN_UUID.equals(postParams.ownerId)) {

	                    // fail if reserved by someone else when only reserved machines may execute
	                    boolean failIfReservedBySomeoneElse = executionGroup
	                            .getBooleanExtension("executeOnlyReserved");
	                    // When queueing on any machine is allowed, only the administrator reaches
	                    // this point. Reservation then always fails if another user holds the
	                    // machine, whatever the group's executeOnlyReserved flag says.
	                    if (isAllowTestQueueAnyMachine) {
	                        failIfReservedBySomeoneElse = true;
	                    }
	                    
	                    UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc,
	                            reserSvc, selectedAdapter.getMachine(), postParams.ownerId,
	                            failIfReservedBySomeoneElse, null, log,
	                            doReserveByArtifactCheck, reservedByArtifactId, true);
	                    // An empty result means no new reservation was made. Only with the
	                    // artifact check on does the code look for an existing reservation by this
	                    // owner and tag it with the artifact id.
	                    if (reservationUUIDs.length > 0) {
	                        postParams.reservationUUIDs = reservationUUIDs;
	                        isReservationSuccess = true;
	                    } else if (doReserveByArtifactCheck) {
	                        ReservationSummaryDTO reservation = ExecutionRestServiceUtil
	                                .getMachineReservedByUSer(reserSvc,
	                                        selectedAdapter.getMachine().getItemId(), 30, postParams.ownerId,
	                                        doReserveByArtifactCheck, reservedByArtifactId);
	                        if (reservation != null) {

	                            IReservationService reservationSvc = (IReservationService) getService(
	                                    IReservationService.class);
	                            ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation,
	                                    reservedByArtifactId, rSvc, reservationSvc, log);
	                        }
	                    } else if (executeOnlyReserved) {
	                        throw new AdapterNotFoundException(
	                                Messages.getClientString("TestSuiteExecutionRecordRestService.17",
	                                        new Object[] { Integer.valueOf(selectedAdapter.getId()),
	                                                selectedAdapter.getName() }));
	                    }

	                }

	                // requests with no reservation for the owner wait for one, admins reserve directly
	                if (isAllowTestQueueAnyMachine) {

	                    ReservationSummaryDTO reservation = ExecutionRestServiceUtil
	                            .getMachineReservedByUSer(reserSvc, machine, 2, postParams.ownerId,
	                                    doReserveByArtifactCheck, reservedByArtifactId);
	                    // Both conditions are checked before reserving so the administrator does
	                    // not reserve a machine twice. That could happen when the earlier block
	                    // already succeeded, or when a reservation already exists for the owner.
	                    if (!isReservationSuccess && reservation == null
	                            && Contributor.ADMIN_UUID.equals(postParams.ownerId)) {
	                        boolean failIfReservedBySomeoneElse = executionGroup
	                                .getBooleanExtension("executeOnlyReserved");
	                        // Always true here, because this whole block runs only when queueing
	                        // on any machine is allowed.
	                        if (isAllowTestQueueAnyMachine) {
	                            failIfReservedBySomeoneElse = true;
	                        }
	                        UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc,
	                                reserSvc, selectedAdapter.getMachine(), postParams.ownerId,
	                                failIfReservedBySomeoneElse, null, log,
	                                doReserveByArtifactCheck, reservedByArtifactId, true);
	                        postParams.reservationUUIDs = reservationUUIDs;
	                        isReservationSuccess = true;
	                    }

	                    // A new reservation or an existing one for the owner lets the request
	                    // proceed. Only the second case tags the reservation with the artifact id,
	                    // because reservations made above were passed the id directly.
	                    if (!isReservationSuccess && reservation == null) {
	                        postParams.state = "com.ibm.rqm.executionframework.common.requeststate.awaitingreservation";
	                    } else if (doReserveByArtifactCheck && reservation != null) {

	                        IReservationService reservationSvc = (IReservationService) getService(
	                                IReservationService.class);
	                        ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation,
	                                reservedByArtifactId, rSvc, reservationSvc, log);
	                    }
	                }

	                postParams.managedByAdapter = ((IRemoteExecutionScript) script).isManagedByAdapter();
	                List< IPropertyEntry> remoteProperties = ((IRemoteExecutionScript) script)
	                        .getProperties();
	                List< IPropertyEntry> propertiesList = new ArrayList< IPropertyEntry>();
	                // A null or empty property list still produces a JSON string, built from an
	                // empty list.
	                if (remoteProperties != null && remoteProperties.size() > 0) {
	                    propertiesList.addAll(remoteProperties);
	                }
	                try {
	                    String properties = PropertyJSONUtil.createPropertiesJSONString(propertiesList);
	                    postParams.propsJsonString = properties;
	                } catch (MarshallingException e) {
	                    LogUtils.error("com.ibm.rqm.execution.service", e, "TESTSUITE_EXEC_RECORD_REST_SVC_ERROR",
	                            new Object[] { e.getMessage() });

	                }

	            }

	            postParams.scriptItemId = vScript.getItemId().getUuidValue();
	        }

	        postParams.tserItemId = tser.getItemId().getUuidValue();
	        postParams.resultGroupItemId = executionGroup.getItemId().getUuidValue();
	        postParams.executionTaskId = executionTaskId;
	        postParams.isScriptExecution = true;

	        IExecutionResultService resultService = (IExecutionResultService) getService(
	                IExecutionResultService.class);
	        postParams.suiteVariableJson = ExecutionRestServiceUtil
	                .getResultExecutionVariablesAsJSON(executionGroup, getItemService(), resultService);

	        if (buildRecordH != null) {
	            postParams.buildRecordItemId = buildRecordH.getItemId();
	        }

	        // Only the first channel is forwarded to the request, and any further channels are
	        // ignored.
	        List< ChannelHandle> channels = executionGroup.getChannels();
	        if (channels != null && channels.size() > 0) {
	            postParams.channelId = channels.get(0).getItemId();
	        }

	        // The request starts paused when the group is already PAUSED, or is IN_PROGRESS with a
	        // pause pending. This overrides any awaiting-reservation state set above.
	        if ((executionGroup.isPausing()
	                && executionGroup.getState()
	                        .equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()))
	                || executionGroup.getState()
	                        .equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId()))
	        {
	            postParams.state = "com.ibm.rqm.executionframework.common.requeststate.paused";

	        }

	        // The request is created before it is attached to the group. The group is then saved,
	        // so the stored group references the request it launched.
	        IExecutionRequest request = ((IAdapterRequestRestService) getService(
	                IAdapterRequestRestService.class)).postCreateRequest(postParams);

	        executionGroup.getScriptExecutionElement().setExecutionRequest(request);

	        executionGroup = ((IExecutionResultGroupService) getService(IExecutionResultGroupService.class))
	                .save(executionGroup);

	        return executionGroup;
	    }

	    /**
	     * Decides whether the suite runs on a single adapter. Parallel runs inside a test cell may
	     * be spread over several adapters when the project option for distribution is on; in that
	     * case this returns false.
	     */
	    private boolean isRunOnSingleMachine(IOptionRestService optSvc, IProjectAreaHandle projectArea,
	            boolean isParallelExecution, boolean isExecutionInCell) throws TeamRepositoryException {
	        boolean isRunSuiteInSingleAdapter = PlanningRestUtil.isRunSuiteInSingleAdapter(optSvc,
	                projectArea.getItemId());
	        // check to see if we can distribute Parallel execution of items
	        if (isRunSuiteInSingleAdapter && isParallelExecution & isExecutionInCell) {
	            isRunSuiteInSingleAdapter = !PlanningRestUtil.isDistributeTestCellParallelRunInMultipleAdapters(
	                    optSvc, projectArea.getItemId());
	        }
	        return isRunSuiteInSingleAdapter;
	    }

	    /**
	     * Builds and posts an EXECUTE request for a single step of a suite. The request is
	     * returned, not attached to the group. The owner is chosen in this order: the step's own
	     * owner, then the passed owner, then the authenticated contributor.
	     */
	    private IExecutionRequest createRequestForErrorStep(ITestExecutionSuiteElement element,
	            ITestSuiteExecutionRecord tser, IExecutionResultGroup executionGroup,
	            IProjectAreaHandle projectArea, IExecutionRequest previousRequest, IBuildRecordHandle buildRecordH, IContributorHandle owner)
	            throws TeamRepositoryException {
	        IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();

	        postParams.isNew = true;
	        // Step requests start at progress 70, not 0 as script requests do.
	        postParams.progress = 70;
	        postParams.state = "com.ibm.rqm.executionframework.common.requeststate.nottaken";
	        postParams.projectAreaItemId = projectArea.getItemId().getUuidValue();

	        IContributorHandle stepOwnerH = element.getOwner();
	        // A step owner equal to the null contributor id counts as no owner.
	        if (stepOwnerH != null && !stepOwnerH.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)) {
	            postParams.ownerId = stepOwnerH.getItemId();
	        } else if (owner != null) {
	            // use the owner passed in or the authenticated one
	            postParams.ownerId = owner.getItemId();
	        } else {
	            postParams.ownerId = getAuthenticatedContributor().getItemId();
	        }

	        postParams.requestType = "EXECUTE";
	        postParams.isTaken = true;

	        postParams.requestType = "EXECUTE";
	        // These values are what the posted request carries, because they are set last.
	        postParams.isTaken = false;

	        IVersionedExecutionScriptHandle vRemoteScriptHandle = element.getVScript();
	        if (vRemoteScriptHandle != null) {
	            postParams.scriptItemId = vRemoteScriptHandle.getItemId().getUuidValue();
	            // A step with a script is never marked as managed by the adapter.
	            postParams.managedByAdapter = false;
	        }
	        postParams.index = element.getIndex();

	        IExecutionRecordHandle eRecordmHandle = element.getExecutionRecord();
	        postParams.ewiItemId = eRecordmHandle.getItemId().getUuidValue();

	        postParams.tserItemId = tser.getItemId().getUuidValue();
	        postParams.resultGroupItemId = executionGroup.getItemId().getUuidValue();
	        postParams.resultItemId = element.getTaskResult().getItemId().getUuidValue();

	        IExecutionResultService resultService = (IExecutionResultService) getService(
	                IExecutionResultService.class);
	        postParams.suiteVariableJson = ExecutionRestServiceUtil
	                .getResultExecutionVariablesAsJSON(executionGroup, getItemService(), resultService);

	        // When variables are passed between steps, the previous request's variables replace
	        // the suite variables computed above. Each entry becomes an object with a name and a
	        // value; for example, two entries give a two-element array. An empty map keeps the
	        // suite variables.
	        if (executionGroup.isPassVariables() && previousRequest != null
	                && previousRequest.getVariableMap().size() > 0) {
	            JSONArray jsonArray = new JSONArray();
	            Iterator<Map.Entry<String, IVariableValue>> it = previousRequest
	                    .getVariableMap().entrySet().iterator();
	            while (it.hasNext()) {
	                Map.Entry<String, IVariableValue> entry = it.next();
	                JSONObject jsonVariable = new JSONObject();
	                jsonVariable.put("name", entry.getKey());
	                jsonVariable.put("value", entry.getValue().getValue());
	                jsonArray.add(jsonVariable);
	            }
	            postParams.suiteVariableJson = jsonArray.size() > 0 ? jsonArray.toString() : null;

	        }

	        if (buildRecordH != null) {
	            postParams.buildRecordItemId = buildRecordH.getItemId();
	        }

	        List< ChannelHandle> channels = executionGroup.getChannels();
	        if (channels != null && channels.size() > 0) {
	            postParams.channelId = channels.get(0).getItemId();
	        }

	        IExecutionRequest request = ((IAdapterRequestRestService) getService(
	                IAdapterRequestRestService.class)).postCreateRequest(postParams);

	        return request;

	    }

}
