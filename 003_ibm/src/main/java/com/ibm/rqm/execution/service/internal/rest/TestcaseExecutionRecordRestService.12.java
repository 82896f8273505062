package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.util.ExceptionUtil;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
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
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon
		implements ITestcaseExecutionRecordRestService, ExecutionConstants {

	private ExecutionDTO doPostExecuteDTO(final ParametersPostExecute params) throws TeamRepositoryException {
		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		IProjectAreaHandle projectArea = null;

		final List<String> actions = new ArrayList<String>();
		if (RestUtils.isParameterSet(params.projectArea)) { // we need project area provided at API level
			projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
		} else if (RestUtils.isParameterSet(params.projectAreaAlias)) { // or may be
			final IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);
			projectArea = asvc.getProjectAreaByAlias(params.projectAreaAlias);
			if (projectArea != null) {
				// Writes the resolved UUID back into params so later code that reads
				// params.projectArea sees the same area the alias named.
				params.projectArea = projectArea.getItemId().getUuidValue();
			}
		}

		if (projectArea == null) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided")); //$NON-NLS-1$
		}

		// handle the externalId support.
		if (RestUtils.isParameterSet(params.channelExternalId) && !RestUtils.isParameterSet(params.channelId)) {
			// find the channel by its external Id.
			final ISavedChannelRestService cSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);

			ISavedChannelRestService.SavedChannelParameters cParam = new ISavedChannelRestService.SavedChannelParameters();
			cParam.externalId = params.channelExternalId;
			cParam.projectAreaItemId = projectArea.getItemId();

			ChannelHandle channel = cSvc.getChannelHandle(cParam);

			if (channel == null) {
				throw new TeamRepositoryException(
						Messages.getClientString("Execution_ChannelNotFound", new Object[] { params.channelExternalId })); //$NON-NLS-1$
			} else {
				// The looked-up channel is written into params.channelId so request creation uses
				// it; an explicit channelId always wins over the external id.
				params.channelId = channel.getItemId();
			}
		}
		
		
		if (params.ewiItemId == null && params.ewiId == null) {
			throw new TeamRepositoryException("Required parameter ewiItemId (or ewiId) is missing to execute it");
		}

		ITestcaseExecutionRecord ter = null;
		// The item id takes priority; ewiId is tried only if no record came back from the item id.
		if (params.ewiItemId != null) {
			final ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE
					.createItemHandle(params.ewiItemId, params.ewiStateId);

			// With a state id the exact stored state is fetched, otherwise the current state of
			// the item.
			if (params.ewiStateId != null) {
				ter = (ITestcaseExecutionRecord) rSvc.fetchState(ewiHandle, null);
			} else {
				ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ewiHandle, null);
			}
		}

		// Sometime we need to use id, typically from URL.
		if (ter == null && params.ewiId != null) {
			/**
			 * Search by ID or by EXTERNAL_ID.
			 */
			try {
				// A numeric ewiId is read as the record's id; any other text falls through to the
				// external id lookup. For example "42" searches id 42, "TER-A" searches external
				// ids.
				final Integer terId = Integer.valueOf(params.ewiId);
				ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class))
						.findExecutionWorkitemWithId(terId, false, projectArea);
			} catch (NumberFormatException e) {
				/**
				 * The ewiId is not numeric but we've a value for it.
				 */
				ter = ((ITestcaseExecutionRecordService) getService(
						ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithExternalId(params.ewiId, false,
								false, projectArea);
			}
		}

		if (ter == null) {
			throw new TeamRepositoryException(new StringBuilder()
					.append("TestcaseExecutionRecord not found to start execution for id ") //$NON-NLS-1$
					.append(params.ewiItemId != null ? params.ewiItemId : params.ewiId).toString()); //$NON-NLS-1$
		}

		// A positive scheduleOn only schedules the record and returns null; nothing is executed or
		// created now, so callers must accept a null DTO.
		if (params.scheduleOn != null && params.scheduleOn > 0) {
			scheduleTER(ter, projectArea, params);
			return null;
		}
		// Supplying a state means record a result with that state without running anything: no
		// default script, no script-by-testcase check and no execution request.
		final boolean executeWithoutExecution = params.state != null;

		// check if scriptItemidOrId specified.
		IVersionedExecutionScript vScript = null;
		if (params.scriptItemid != null) {
			final IVersionedExecutionScriptHandle handle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
					.createItemHandle(params.scriptItemid, null);
			vScript = (IVersionedExecutionScript) rSvc.fetchItem(handle, null);
		} else if (params.scriptId != null) {
			vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class))
					.findExecutionScriptWithIdAsVersionable(params.scriptId, false, projectArea);
		} else if (!executeWithoutExecution && ter.getVDefaultScript() != null && !params.isScriptLessExecution) {
			vScript = (IVersionedExecutionScript) rSvc.fetchItem(ter.getVDefaultScript(), null);
		}

		/**
		 * Resolve the build record item id from the build record id.
		 */
		if (params.buildRecordItemId == null && params.buildRecordId != -1) {
			final IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
			getBuildRecordParams.id = params.buildRecordId;
			getBuildRecordParams.projectArea = projectArea.getItemId().getUuidValue();

			try {
				final IBuildRecord[] br = ((IBuildIntegrationRestService) getService(IBuildIntegrationRestService.class))
						.getBuildRecords(getBuildRecordParams);
				if (br != null && br.length > 0) {
					params.buildRecordItemId = br[0].getItemId();
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("No Build record found with id " + params.buildRecordId); //$NON-NLS-1$
			}
		}


		/**
		 * Find the PA from TER and then assert it with the provided PA.
		 */
		ExecutionValidationUtil.assertSameProjectArea(rSvc, ter.getProcessArea(), projectArea);

		final TERExecuteAdvisorParam advisorParam = new TERExecuteAdvisorParam(ter, vScript);
		// The admin contributor bypasses process advice entirely, and its run skips the
		// build-from-request lookup, the userItemId and the automation result links below.
		if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) {
			// Admin user case: execute without process advice.
			ExecutionDTO dto = executeTER(ter, vScript, params, advisorParam);
			updateTERAfterExecute(ter, advisorParam.getER(), params);
			return dto;
		}
		actions.add("execute"); //$NON-NLS-1$

		advisorParam.executeByBuild = params.buildRecordItemId;
		// Without an explicit build, the build of the named request is passed to advisors so they
		// can judge the run by that build.
		if (advisorParam.executeByBuild == null && params.requestId != null) {
			final IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class))
					.findRequestById(params.requestId, projectArea);

			if (request.getBuildRecord() != null) {
				advisorParam.executeByBuild = request.getBuildRecord().getItemId();
			}
		}
		advisorParam.userItemId = getAuthenticatedContributor().getItemId().getUuidValue();

		if (params.autoResultsJson != null) {
			try {
				// The links JSON arrives URL-encoded; if decoding fails it is dropped so no links
				// are added later rather than failing the run.
				params.autoResultsJson = URLDecoder.decode(params.autoResultsJson, "UTF-8"); //$NON-NLS-1$
			} catch (final UnsupportedEncodingException e) {
				LogUtils.error("com.ibm.rqm.execution.service", e, //$NON-NLS-1$
						"TESTCASE_EXEC_RECORD_REST_SVC_ERROR2", //$NON-NLS-1$
						new Object[] { e.getMessage() });
				params.autoResultsJson = null;
			}
		}

		final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(
				IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);

		/**
		 * For process server support.
		 */
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
				.getServerProcess(processArea);
		try {
			// Advisors may veto the operation; the run only happens inside this callback, and its
			// DTO and result are carried back through advisorParam.
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testcase.execute", advisorParam, processArea) { //$NON-NLS-1$

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}

				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
						throws TeamRepositoryException {
					TERExecuteAdvisorParam advParam = advisorParam;
					ExecutionDTO dto = executeTER(advParam.getTER(), advParam.getTestScript(), params, advParam);
					advParam.setDTO(dto);
					return null;
				}
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}

		/**
		 * Automation result links specified in API. Add links to ER.
		 */
		if (params.autoResultsJson != null && advisorParam.getER() != null) {
			addAutomationResultLinksToER(advisorParam.getER(), JSONUtil.toJSONArray(params.autoResultsJson));
		}

		updateTERAfterExecute(ter, advisorParam.getER(), params);

		return advisorParam.getDTO();
	}


	private void addAutomationResultLinksToER(IExecutionResult er, final JSONArray autoResultsJson)
			throws TeamRepositoryException {
		addLinksFromItemToURI(er, autoResultsJson, "com.ibm.rqm.execution.linktype.executedondeployment"); //$NON-NLS-1$

		final IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
		String uris = ""; //$NON-NLS-1$
		for (final Object object : autoResultsJson) {
			final JSONObject link = (JSONObject) object;
			// Each entry uses "uri" if present, otherwise "url"; an entry with neither fails here.
			final String uri = link.get("uri") != null ? link.get("uri").toString() : link.get("url").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			// Builds a comma-separated list for the audit text, e.g. "a,b,c" for three entries.
			if (uris.equals("")) { //$NON-NLS-1$
				uris = uri;
			} else {
				uris = uris + "," + uri; //$NON-NLS-1$
			}
		}
		final String eventS = Messages.getClientString("Execution_ExecutionWorkItemRestService_5", new Object[] { //$NON-NLS-1$
						er.getId(), uris });
		auditSvc.createEvent(er, eventS);
	}

	/**
	 * Executes the TER: creates or finds the execution request and, where applicable, creates the result.
	 */
	private ExecutionDTO executeTER(final ITestcaseExecutionRecord ter, final IVersionedExecutionScript vScript,
			final ParametersPostExecute params, final TERExecuteAdvisorParam advParam)
					throws TeamRepositoryException {
		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
		
		final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(
				IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
		final IProjectAreaHandle projectArea = processArea.getProjectArea();

		final boolean executeWithoutExecution = params.state != null;

		IContributorHandle ownerH = null;
		if (params.owner != null) {
			ownerH = ((IContributorService) getService(IContributorService.class))
					.fetchContributorByUserId(params.owner);
			// The owner may be a user id or a contributor UUID; a value that is neither is
			// rejected.
			if (ownerH == null) { // maybe used UUID
				try {
					final UUID userItemId = UUID.valueOf(params.owner);
					ownerH = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
				} catch (IllegalArgumentException e) {
					throw new TeamRepositoryException(e, new StringBuilder().append("Provided owner id ") //$NON-NLS-1$
							.append(params.owner).append(" is not valid userid").toString()); //$NON-NLS-1$
				}
			}
		}

		IExecutionScript script = null;
		IToolAdapterHandle adapterH = null;
		if (vScript != null) {
			final IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(
					IExecutionScriptService.class);

			// The script is only checked against the test case for real runs; state-only results
			// may use any script.
			if (!executeWithoutExecution) {
				ExecutionValidationUtil.assertValidateScriptByTestcase(rSvc, ter.getTestCase(), vScript);
			}

			script = scriptSvc.getExecutionScript(vScript);

			// An adapter is only validated for remote scripts and only when the caller named one;
			// otherwise adapterH stays null.
			if (script instanceof IRemoteExecutionScript
					&& (params.adapterItemId != null || RestUtils.isParameterSet(params.adapterId))) {
				// Validate that the passed adapter is valid and supported by the script

				// At this point, if we've to find it with ID then projectArea is already available.
				if (params.adapterItemId != null) {
					adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(params.adapterItemId, null);
				} else { // use adapterId for relevant project Area.
					adapterH = ((IToolAdapterRegistrationService) getService(IToolAdapterRegistrationService.class))
							.findToolAdapterById(Integer.valueOf(params.adapterId), projectArea);
				}

				ExecutionValidationUtil.assertValidateAdapterByScript(rSvc, scriptSvc, adapterH,
						(IRemoteExecutionScript) script);
			}
		}

		final ExecutionDTO dto = RestFactory.eINSTANCE.createExecutionDTO();
		IExecutionRequest request = null;

		// Create a new execution request or find the given one
		if (!executeWithoutExecution) {
			// With a requestId the existing request is reused and none of the creation parameters
			// apply.
			if (params.requestId == null) {
				request = helperCreateExecutionRequest(ter, vScript, ownerH, adapterH != null ? adapterH.getItemId() : null, projectArea,
						params.variableJson, params.appendVariableMap, params.testcellItemId, params.buildRecordItemId,
						params.executionTaskId, params.executeOnlyReserved, params.resWindowMin,
						params.isTriggeredBySchedule, params.autoResultsJson, params.channelId, params.ergItemId, params.projectVariableJson);
			} else { // search the request using ID.
				request = ((IAdapterRequestService) getService(IAdapterRequestService.class))
						.findRequestById(params.requestId, projectArea);
			}
			if (request != null) {
				dto.setRequestId(request.getId());
				dto.setRequestState(request.getState());
			}
		}

		// If resultName not specified then provide default.
		// Also, ensure proper uniqueness of the ER.
		if (!RestUtils.isParameterSet(params.resultName)) {
			final String resultName = erSvc.nameUniquenessConstraintForNewResult(projectArea, ter.getName());
			dto.setResultName(resultName);
			params.resultName = resultName;
		}

		// A result is created now only in three cases: a state-only result with no script; a
		// manual script outside a task whose request is absent or has no result yet, or any
		// state-only manual result; a state-only result for a remote script. Other remote runs get
		// their result later from the adapter.
		if (script == null && executeWithoutExecution // 1. generate only state result
				// 2. manual execution result during manual testing.
				|| (script instanceof IManualExecutionScript && !RestUtils.isParameterSet(params.executionTaskId)
						&& (executeWithoutExecution || request == null || request.getTerResult() == null))
				// 3. create/reuse a result for remote adapters only when state specified
				|| (script instanceof IRemoteExecutionScript && executeWithoutExecution)) {
			final IExecutionResult execResult;
			IBuildRecordHandle buildRecHandle = (request != null ? request.getBuildRecord() : null);
			// The request's build wins; the explicit build is used only when the request has none.
			if (buildRecHandle == null && params.buildRecordItemId != null) {
				buildRecHandle = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(params.buildRecordItemId, null);
			}

			final IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
			final IInternalOslcService internalOslcService = (IInternalOslcService) getService(
					IInternalOslcService.class);
			final ILinkService linkService = (ILinkService) getService(ILinkService.class);
			final IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(
					IBuildDefinitionService.class);

			execResult = helperCreateResult(projectArea, auditService, internalOslcService,
					linkService, buildDefSvc, rSvc, ter, vScript, ownerH, params, buildRecHandle,
					executeWithoutExecution);

			if (execResult != null) {
				advParam.setER(execResult);
				// Marks the reused request as taken and links it to this result; state-only runs
				// have no request.
				if (!executeWithoutExecution && request != null) {// make sure request is taken only when reuse the ER
					request = helperUpdateExecutionRequest(request, execResult.getItemId().getUuidValue(),
							"com.ibm.rqm.executionframework.common.requeststate.taken"); //$NON-NLS-1$
				}

				dto.setResultItemId(execResult.getItemId());
				if (params.resolveResult) {
					final IExecutionResultRestService.ParamsToExecResultDTO resultDtoParam = new IExecutionResultRestService.ParamsToExecResultDTO();
					resultDtoParam.resolveInlineImages = params.resolveInlineImages;
					resultDtoParam.resolveStepRequirements = params.resolveStepRequirements;
					dto.setResult(((IExecutionResultRestService) getService(
							IExecutionResultRestService.class)).toDTO(new IExecutionResult[] { execResult },
									resultDtoParam)[0]);
				}
			}
		}

		return dto;
	}

	/**
	 * Saves the record when a result was created, or when it has no owner and the project asks for
	 * one to be assigned.
	 */
	private void updateTERAfterExecute(final ITestcaseExecutionRecord ter, IExecutionResult execResult,
			final ParametersPostExecute params) throws TeamRepositoryException {
		final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(
				IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
		final IProjectAreaHandle projectArea = processArea.getProjectArea();

		IContributorHandle ownerH = null;
		// Resolved the same way as in executeTER: user id first, then UUID.
		if (params.owner != null) {
			ownerH = ((IContributorService) getService(IContributorService.class))
					.fetchContributorByUserId(params.owner);
			if (ownerH == null) { // maybe used UUID
				try {
					final UUID userItemId = UUID.valueOf(params.owner);
					ownerH = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
				} catch (IllegalArgumentException e) {
					throw new TeamRepositoryException(e, new StringBuilder().append("Provided owner id ") //$NON-NLS-1$
							.append(params.owner).append(" is not valid userid").toString()); //$NON-NLS-1$
				}
			}
		}

		/**
		 * We need to save the TER when we created some execution and want to update tester if it is currently not set.
		 */
		final boolean shouldChangeTEROwner = isOwnerUnassigned(ter)
				&& shouldChangeUnassignedOwner(projectArea);

		// Update the ter for any execution or for ter which does not have owner. 
		if (execResult != null || shouldChangeTEROwner) {
			final ParametersPostExecWorkItem paramsPostTER = new ParametersPostExecWorkItem();
			// The update is posted in the record's own team area when it has one, else in its
			// project area.
			if (processArea instanceof ITeamArea) {
				paramsPostTER.teamArea = processArea.getItemId().getUuidValue();
			} else {
				paramsPostTER.projectArea = projectArea.getItemId().getUuidValue();
			}
			paramsPostTER.itemId = ter.getItemId();
			paramsPostTER.currentResult = execResult != null ? execResult.getItemId() : null;
			if(ter.getVDefaultScript() != null) {
				paramsPostTER.defaultScript = ter.getVDefaultScript().getItemId().getUuidValue();
			}
			/**
			 * Assign owner if was unassigned and we know the new executor.
			 */
			if (shouldChangeTEROwner) {
				// An explicit owner takes precedence; otherwise the caller becomes the owner.
				paramsPostTER.owner = (ownerH != null ? ownerH.getItemId().getUuidValue()
						: getAuthenticatedContributor().getItemId().getUuidValue());
			}
			if (params.isWebUI) {
				paramsPostTER.isWebUI = params.isWebUI;
			}

			postWorkItem(paramsPostTER);
		}
	}

	/**
	 * Returns false unless the project preference assignOwner is set; a missing preference means
	 * no automatic assignment.
	 */
	private boolean shouldChangeUnassignedOwner(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		if (getExecutionPreferences(projectArea.getItemId().getUuidValue()).get("assignOwner") != null) { //$NON-NLS-1$
			return getExecutionPreferences(projectArea.getItemId().getUuidValue()).get("assignOwner"); //$NON-NLS-1$
		}

		return false;
	}

	private boolean isOwnerUnassigned(ITestcaseExecutionRecord ter) {
		// A missing owner and the null contributor both count as unassigned.
		if (ter != null && (ter.getOwner() == null || DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(ter.getOwner().getItemId()))) {
			return true;
		}

		return false;
	}

	@Override
	public int postCancelExecution(ITestcaseExecutionRecordRestService.ParametersCancelExecution params)
			throws TeamRepositoryException {
		// Delegates to the result service; any failure, including Errors, is logged and rethrown
		// as a TeamRepositoryException.
		try {
			return ((IExecutionResultRestService) getService(IExecutionResultRestService.class))
					.postCancelExecution(params);
		} catch (Throwable e) {
			log.error(LogUtils.getMessage("com.ibm.rational.test.lm.logging", "EXEC_TCER_SVC_CANCEL_ERROR", //$NON-NLS-1$ //$NON-NLS-2$ 
					new Object[] {}), e);
			throw ExceptionUtil.wrapAsTeamRepositoryException(e);
		}
	}
}
