package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.TERExecuteAdvisorParam;
import com.ibm.rqm.execution.service.util.ExecutionValidationUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants {

    private ITestcaseExecutionRecordService getTestcaseExecutionRecordService() {
        return (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
    }

    /**
     * Entry point for running a test case execution record. The project area is resolved here only
     * so the call can run under the default configuration when needed. doPostExecuteDTO resolves
     * it again inside that context.
     */
    public ExecutionDTO postExecuteDTO(final ParametersPostExecute params) throws TeamRepositoryException {
        IProjectAreaHandle pa = null;
        if (RestUtils.isParameterSet(params.projectArea)) {
            pa = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
        } else if (RestUtils.isParameterSet(params.projectAreaAlias)) {
            IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);
            pa = asvc.getProjectAreaByAlias(params.projectAreaAlias);
        }
        IQualityManagerConfigurationService configService = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
        return (ExecutionDTO) configService.executeWithDefaultConfigurationConfigurationIfNecessary(new Callable<ExecutionDTO>() {

            @Override
            public ExecutionDTO call() throws Exception {
                return doPostExecuteDTO(params);
            }

        }, pa);
    }

    private ExecutionDTO doPostExecuteDTO(final ParametersPostExecute params) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectAreaHandle projectArea = null;
        final List<String> actions = new ArrayList<String>();
        if (RestUtils.isParameterSet(params.projectArea)) {
            projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
        } else if (RestUtils.isParameterSet(params.projectAreaAlias)) {
            IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);
            projectArea = asvc.getProjectAreaByAlias(params.projectAreaAlias);
            //We need the project area itemId later in the code
            if(projectArea != null) {
                // Later steps read params.projectArea as a UUID string, for example the build
                // record lookup. When the caller gave only an alias, the resolved item id is
                // copied back into params.
                params.projectArea = projectArea.getItemId().getUuidValue();
            }
        }

        if (projectArea == null) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided"));
        }

        // An external channel id is resolved only when no channel item id was given, so an
        // explicit channelId always takes precedence.
        if (RestUtils.isParameterSet(params.channelExternalId) && !RestUtils.isParameterSet(params.channelId)) {
            ISavedChannelRestService cSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
            ISavedChannelRestService.SavedChannelParameters cParam = new ISavedChannelRestService.SavedChannelParameters();
            cParam.externalId = params.channelExternalId;
            cParam.projectAreaItemId = projectArea.getItemId();
            ChannelHandle channel = cSvc.getChannelHandle(cParam);
            if (channel == null) {
                throw new TeamRepositoryException(Messages.getClientString("Execution_ChannelNotFound", new Object[] { params.channelExternalId }));
            }
            params.channelId = channel.getItemId();
        }

        if (params.ewiItemId == null && params.ewiId == null) {
            throw new TeamRepositoryException("Required parameter ewiItemId (or ewiId) is missing to execute it");
        }

        ITestcaseExecutionRecord ter = null;
        if (params.ewiItemId != null) {
            // With a state id, the exact historical state of the record is fetched. Without one,
            // the current state is fetched.
            ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.ewiItemId, params.ewiStateId);
            if (params.ewiStateId != null) {

                ter = (ITestcaseExecutionRecord) rSvc.fetchState(ewiHandle, null);
            } else {
                ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ewiHandle, null);
            }
        }
        // ewiId is used only when ewiItemId is absent or found nothing. A value that parses as an
        // integer, such as "42", is treated as the numeric id. Anything else, such as "TER-A", is
        // looked up as an external id.
        if (ter == null && params.ewiId != null) { // resolve through id or extid
            try {
                //resolve by id
                Integer terId = Integer.valueOf(params.ewiId);
                ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithId(terId, false, projectArea);
            } catch (NumberFormatException e) {
                // resolve by external id
                ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithExternalId(params.ewiId, false, false, projectArea);
            }
        }
        if (ter == null) {
            throw new TeamRepositoryException("TestcaseExecutionRecord not found to start execution for id " + (params.ewiItemId != null ? params.ewiItemId : params.ewiId));
        }
        // A positive scheduleOn only schedules the record. Nothing is executed and the caller
        // receives null instead of a DTO.
        if (params.scheduleOn != null && params.scheduleOn > 0) {
            scheduleTER(ter, projectArea, params);
            return null;
        }
        // When a state is supplied, a result is recorded directly with that state and no execution
        // request is created.
        boolean executeWithoutExecution = params.state != null;
        final IVersionedExecutionScript vScript;
        if (params.scriptItemid != null) {
            IVersionedExecutionScriptHandle handle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(params.scriptItemid, null);
            vScript = (IVersionedExecutionScript) rSvc.fetchItem(handle, null);
        } else if (params.scriptId != null) {
            vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class)).findExecutionScriptWithIdAsVersionable(params.scriptId, false, projectArea);
        } else if (!executeWithoutExecution && ter.getVDefaultScript() != null && !(params.isScriptLessExecution)) {
            vScript = (IVersionedExecutionScript) rSvc.fetchItem(ter.getVDefaultScript(), null);
        } else {
            vScript = null;
        }
        // if buildRecordId is provided, fetch corresponding build record
        if (params.buildRecordItemId == null) {
            // A buildRecordId of -1 means no build id was given. Only the first matching record is
            // used. Any lookup failure is reported as a missing build record, while an empty
            // result leaves buildRecordItemId null without an error.
            if (params.buildRecordId != -1) {
                IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
                getBuildRecordParams.id = params.buildRecordId;
                getBuildRecordParams.projectArea = projectArea.getItemId().getUuidValue();
                try {
                    IBuildRecord[] br = ((IBuildIntegrationRestService) getService(IBuildIntegrationRestService.class)).getBuildRecords(getBuildRecordParams);
                    if (br != null && br.length > 0) {
                        params.buildRecordItemId = br[0].getItemId();
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("No Build record found with id " + params.buildRecordId);
                }
            }
        }

        // Runs before anything is created, so a record from another project area is rejected even
        // when its id was passed directly.
        ExecutionValidationUtil.assertSameProjectArea(rSvc, ter.getProcessArea(), projectArea);

        final TERExecuteAdvisorParam advisorParam = new TERExecuteAdvisorParam(ter, vScript);
        // The admin contributor skips process advice entirely. The "execute" action and the build
        // and user fields on advisorParam are therefore set only for other users. Automation
        // result links are also never added on this path.
        if (this.getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) {
            ExecutionDTO dto = executeTER(ter, vScript, params, advisorParam);
            // update advisorParam.execResult.TER owner
            updateTERAfterExecute(ter, advisorParam.getER(), params);
            return dto;
        }
        actions.add("execute");

        advisorParam.executeByBuild = params.buildRecordItemId;
        // An explicit build record takes precedence. Otherwise the build attached to an existing
        // execution request is passed to the advisors.
        if (advisorParam.executeByBuild == null && params.requestId != null) {
            IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findRequestById(params.requestId, projectArea);
            if (request.getBuildRecord() != null) {
                advisorParam.executeByBuild = request.getBuildRecord().getItemId();
            }
        }
        advisorParam.userItemId = this.getAuthenticatedContributor().getItemId().getUuidValue();

        // The automation results arrive URL-encoded. If decoding fails, they are dropped, so no
        // result links or audit event are added later.
        if (params.autoResultsJson != null) {
            try {
                params.autoResultsJson = URLDecoder.decode(params.autoResultsJson, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtils.error("com.ibm.rqm.execution.service", e, "TESTCASE_EXEC_RECORD_REST_SVC_ERROR2", new Object[] { e.getMessage() }); //$NON-NLS-1$
                params.autoResultsJson = null;
            }
        }
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
        try {
            // Advisors registered for this operation id run before executeTER. If one of them
            // vetoes, nothing is executed and the report details become the thrown message.
            serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testcase.execute", advisorParam, processArea) {
                @Override
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    TERExecuteAdvisorParam advParam = advisorParam;
                    ExecutionDTO dto = executeTER(advParam.getTER(), advParam.getTestScript(), params, advParam);
                    advParam.setDTO(dto);
                    return null;
                }

                @Override
                public String[] getActions() throws TeamRepositoryException {
                    return actions.toArray(new String[actions.size()]);
                }

            }

            );
        } catch (TeamOperationCanceledException e) {
            IOperationReport report = e.getReport();
            String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
            throw new TeamRepositoryException(message, e);
        }
        // Links are added only after the advised operation has finished, and only when it actually
        // created a result. A run that only queued a request gets no links.
        if (params.autoResultsJson != null && advisorParam.getER() != null) {
            addAutomationResultLinksToER(advisorParam.getER(), JSONUtil.toJSONArray(params.autoResultsJson));
        }

        // update advisorParam.execResult.TER owner
        updateTERAfterExecute(ter, advisorParam.getER(), params);
        return advisorParam.getDTO();
    }

    /**
     * Each entry must carry "uri", or failing that "url". An entry with neither fails on toString.
     * The audit text joins the values with commas, for example "a,b".
     */
    private void addAutomationResultLinksToER(IExecutionResult er, JSONArray autoResultsJson) throws TeamRepositoryException {
        addLinksFromItemToURI(er, autoResultsJson, "com.ibm.rqm.execution.linktype.executedondeployment");

        // record an audit event on the ER listing the linked automation results
        IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
        String uris = "";
        for (Object object : autoResultsJson) {
            JSONObject link = (JSONObject) object;
            String uri = link.get("uri") != null ? link.get("uri").toString() : link.get("url").toString();
            if (uris.equals("")) {
                uris = uri;
            } else {
                uris = uris + ',' + uri;
            }
        }
        String eventS = Messages.getClientString(
                "Execution_ExecutionWorkItemRestService_5", new Object[] { er.getId(), uris }); //$NON-NLS-1$
        auditSvc.createEvent(er, eventS);
    }

    /**
     * Creates or reuses an execution request and, when the script kind allows it, creates the
     * execution result immediately. The result is stored on advParam so callers can reach it after
     * the advised operation.
     */
    @SuppressWarnings("nls")
    private ExecutionDTO executeTER(ITestcaseExecutionRecord ter, IVersionedExecutionScript vScript, final ParametersPostExecute params, TERExecuteAdvisorParam advParam)
            throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        boolean executeWithoutExecution = params.state != null;
        IContributorHandle ownerH = null;
        // The owner is first matched as a user id. If that fails, it is parsed as a contributor
        // item UUID. A value that is neither is rejected.
        if (params.owner != null) {
            ownerH = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
            if (ownerH == null) {
                try {
                    UUID userItemId = UUID.valueOf(params.owner);
                    ownerH = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
                } catch (IllegalArgumentException e) {
                    throw new TeamRepositoryException(e, "Provided owner id " + params.owner + " is not valid userid");
                }
            }
        }

        final IExecutionScript script;
        IToolAdapterHandle adapterH = null;
        if (vScript != null) {
            IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
            ExecutionValidationUtil.assertValidateScriptByTestcase(rSvc, ter.getTestCase(), vScript);

            script = scriptSvc.getExecutionScript(vScript);
            // An adapter is considered only for remote scripts, and only when the caller named
            // one. adapterItemId takes precedence over adapterId.
            if (script instanceof IRemoteExecutionScript && (params.adapterItemId != null || RestUtils.isParameterSet(params.adapterId))) {
                if (params.adapterItemId != null) {
                    adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(params.adapterItemId, null);
                } else {
                    adapterH = ((IToolAdapterRegistrationService) getService(IToolAdapterRegistrationService.class)).findToolAdapterById(Integer.valueOf(params.adapterId), projectArea);
                }
                ExecutionValidationUtil.assertValidateAdapterByScript(rSvc, scriptSvc, adapterH, (IRemoteExecutionScript) script);
            }
        } else {
            script = null;
        }

        ExecutionDTO dto = RestFactory.eINSTANCE.createExecutionDTO();
        IExecutionRequest request = null;
        // When a state is supplied, no request is created or looked up, so dto carries no request
        // fields.
        if (!executeWithoutExecution) {
            if (params.requestId == null) {
                request = helperCreateExecutionRequest(ter, vScript, ownerH, adapterH != null ? adapterH.getItemId() : null, projectArea, params.variableJson, params.appendVariableMap,
                        params.testcellItemId, params.buildRecordItemId, params.executionTaskId, params.executeOnlyReserved, params.resWindowMin, params.isTriggeredBySchedule,
                        params.autoResultsJson, params.channelId, params.ergItemId, params.projectVariableJson);
            } else {
                request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findRequestById(params.requestId, projectArea);
            }
            if (request != null) {
                dto.setRequestId(request.getId());
                dto.setRequestState(request.getState());
            }
            int uniqueIdForName = ((IExecutionResultService) getService(IExecutionResultService.class)).processUniqueId(projectArea, IExecutionResult.ITEM_TYPE.getName(), ter.getName());
            // -1 means no unique suffix is available for the result name. In that case the DTO
            // field is left unset.
            if (uniqueIdForName != -1) {
                dto.setUniqueIdForResultName(uniqueIdForName);
            }
        }

        // Because && binds tighter than ||, a result is created in three cases. The first is no
        // script with a state supplied. The second is a manual script with no execution task,
        // where either a state was supplied or there is no request or result to reuse. The third
        // is a remote script with a state supplied.
        if ((script == null && executeWithoutExecution) //
                || script instanceof IManualExecutionScript && //
                (!RestUtils.isParameterSet(params.executionTaskId)) && // no execution task
                ((executeWithoutExecution || request == null || request.getTerResult() == null)) // no request to execute or request is not associated with any result. 

                || (script instanceof IRemoteExecutionScript && executeWithoutExecution)) {

            // The build recorded on the request takes precedence over the one passed in params.
            IBuildRecordHandle buildRecHandle = request != null ? request.getBuildRecord() : null;
            if (buildRecHandle == null && params.buildRecordItemId != null) {
                buildRecHandle = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(params.buildRecordItemId, null);
            }
            IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
            IInternalOslcService internalOslcService = (IInternalOslcService) getService(IInternalOslcService.class);
            ILinkService linkService = (ILinkService) getService(ILinkService.class);
            IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);

            IExecutionResult execResult = helperCreateResult(projectArea, auditService, internalOslcService, linkService, buildDefSvc, rSvc, ter, vScript, ownerH, params, buildRecHandle,
                    executeWithoutExecution);

            if (execResult != null) {
                advParam.setER(execResult);
                if (!executeWithoutExecution && request != null) {
                    // The request is marked as taken by this result, so it is not picked up again.
                    request = helperUpdateExecutionRequest(request, execResult.getItemId().getUuidValue(), "com.ibm.rqm.executionframework.common.requeststate.taken");
                }

                dto.setResultItemId(execResult.getItemId());
                if (params.resolveResult) {
                    IExecutionResultRestService.ParamsToExecResultDTO resultDtoParam = new IExecutionResultRestService.ParamsToExecResultDTO();
                    resultDtoParam.resolveInlineImages = params.resolveInlineImages;
                    resultDtoParam.resolveStepRequirements = params.resolveStepRequirements;
                    // toDTO takes an array. The single result maps to element 0.
                    dto.setResult(((IExecutionResultRestService) getService(IExecutionResultRestService.class)).toDTO(new IExecutionResult[] { execResult }, resultDtoParam)[0]);
                }
            }
        }
        return dto;
    }

    /**
     * Stores the new current result on the record and may assign its owner. The owner parameter is
     * resolved with the same rules as in executeTER.
     */
    private void updateTERAfterExecute(ITestcaseExecutionRecord ter, IExecutionResult execResult, final ParametersPostExecute params) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        IContributorHandle ownerH = null;
        if (params.owner != null) {
            ownerH = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
            if (ownerH == null) {
                try {
                    UUID userItemId = UUID.valueOf(params.owner);
                    ownerH = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
                } catch (IllegalArgumentException e) {
                    throw new TeamRepositoryException(e, "Provided owner id " + params.owner + " is not valid userid");
                }
            }
        }
        // The owner changes only when the record has no owner and the project is configured to
        // fill in unassigned owners.
        boolean shouldChangeTEROwner = isOwnerUnassigned(ter) && shouldChangeUnassignedOwner(projectArea);

        // If no result was created and the owner does not change, the record is not written at
        // all.
        if (execResult != null || shouldChangeTEROwner) {
            ParametersPostExecWorkItem paramsPostTER = new ParametersPostExecWorkItem();
            // The record is posted against its own team area when it has one. Otherwise it is
            // posted against the project area.
            if (processArea instanceof ITeamArea) {
                paramsPostTER.teamArea = processArea.getItemId().getUuidValue();
            } else {
                paramsPostTER.projectArea = projectArea.getItemId().getUuidValue();
            }
            paramsPostTER.itemId = ter.getItemId();
            paramsPostTER.currentResult = execResult != null ? execResult.getItemId() : null;
            if (ter.getVDefaultScript() != null) {
                paramsPostTER.defaultScript = ter.getVDefaultScript().getItemId().getUuidValue();
            }
            if (shouldChangeTEROwner) {
                // When no owner was given, the authenticated caller becomes the owner.
                paramsPostTER.owner = ownerH != null ? ownerH.getItemId().getUuidValue() : this.getAuthenticatedContributor().getItemId().getUuidValue();
            }

            postWorkItem(paramsPostTER);
        }
    }

}
