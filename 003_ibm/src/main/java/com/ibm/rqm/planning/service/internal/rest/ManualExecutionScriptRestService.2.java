package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.ServiceUtils;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.ActionInfo;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;

public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements IManualExecutionScriptRestService, IPagedSearchParticipant {


	public ExecutionScriptDTO postExecutionScriptDTO(final ParamsPostExecutionScript params) throws TeamRepositoryException {

		IVersionedExecutionScript vScript = null;
		if (params.createSnapshot) {
			vScript = createSnapshotForExecutionScript(params);
		} else {
			vScript = postExecutionScript(params);
		}

		return toDTO(vScript, params, false);
	}

	public IVersionedExecutionScript createSnapshotForExecutionScript(final ParamsPostExecutionScript params) throws TeamRepositoryException {
		IVersionedExecutionScript vScript = null;
		final IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(UUID.valueOf(params.versionableItemId), null);
		vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, null);

		createSnapshot(params, vScript);

		return vScript;
	}


	@Override
	public IVersionedExecutionScript postExecutionScript(final ParamsPostExecutionScript params) throws TeamRepositoryException {

		if (params.createSnapshot) {
			return createSnapshotForExecutionScript(params);
		}

		final ProcessAreaRepository processRepository = makeProcessAreaRepository();
		final IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		final IProcessArea processContext = processRepository.read(processContextHandle, new String[0]);

		final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(repositoryItemService, processContextHandle);

		final IQualityManagerConfigurationExecutionService qmConfigExeSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);

		final List<String> actions = new ArrayList<String>();
		final List<String> secondaryActions = new ArrayList<String>();
		final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();

		// Parameters for the advised save operation.
		final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();

		// Get the initial items (script and versioned script).
		actions.add(params.newScript ? "create" : "edit"); //$NON-NLS-1$//$NON-NLS-2$
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		final IProjectAreaHandle projectArea = processContext.getProjectArea();

		IManualExecutionScript script = null;
		IVersionedExecutionScript vScript = null;
		if (params.newScript) {
			actions.add("create");
			vScript = ((IManualExecutionScriptService) getService(IManualExecutionScriptService.class)).createExecutionScript(params.name, params.type, projectArea);
			script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();
		} else {
			actions.add("edit");
			if (RestUtils.isParameterSet(params.draftId)) {
				// Editing a draft.
				vScript = getDraftItem(projectArea, params.draftId, null);
				script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();
			} else if (RestUtils.isParameterSet(params.id)) {
				final boolean includeArchived = params.archive;
				vScript = getExecutionScriptService().findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id), includeArchived, projectArea);
				if (vScript == null) {
					throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error")); //$NON-NLS-1$
				} else {
					final String itemId = vScript.getExecutionScript().getItemId().getUuidValue();
					final IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemId, params.stateId);
					script = (IManualExecutionScript) rSvc.fetchState((IAuditableHandle) itemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
					vScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
				}

			} else if (RestUtils.isParameterSet(params.externalId)) {
				final boolean includeArchived = params.archive;
				vScript = ((IManualExecutionScriptService) getService(IManualExecutionScriptService.class)).findManualScriptByExternalId(params.externalId, includeArchived, projectArea);
				if (vScript == null) {
					throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error")); //$NON-NLS-1$
				} else {
					final String itemId = vScript.getExecutionScript().getItemId().getUuidValue();
					final IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemId, params.stateId);
					script = (IManualExecutionScript) rSvc.fetchState((IAuditableHandle) itemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
					vScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
				}

			} else if (RestUtils.isParameterSet(params.itemId)) {
				IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, params.itemId, params.stateId);
				final IItem item = getUnknownItemTypeItem(itemHandle);
				// An item id may point at either the versioned wrapper or the script itself; both
				// branches end with a working copy of each.
				if (item.getItemType().equals(IVersionedExecutionScript.ITEM_TYPE)) {
					// Got a versionable script.
					vScript = (IVersionedExecutionScript) item.getWorkingCopy();
					itemHandle = vScript.getExecutionScript();
					itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), params.stateId);
					script = (IManualExecutionScript) rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				} else {
					script = (IManualExecutionScript) item.getWorkingCopy();
					vScript = (IVersionedExecutionScript) getExecutionScriptService().findVersionedTestScriptCurrentState(script, true).getWorkingCopy();
				}
			} else if (RestUtils.isParameterSet(params.versionableItemId)) {

				IItemHandle itemHandle = getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId, params.versionableStateId);

				final IItem item = getUnknownItemTypeItem(itemHandle);
				vScript = (IVersionedExecutionScript) item.getWorkingCopy();
				itemHandle = vScript.getExecutionScript();
				// The script is fetched without a state id here, so it is the current script even
				// when a specific versionable state was requested.
				itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), null);
				script = (IManualExecutionScript) rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
			}

			// Saving only the versionable with its current script yields a new state without
			// applying any other request parameters, advisors or audit events.
			if (params.incrementStateOnly) {

				vScript.setExecutionScript(script);
				vScript = getExecutionScriptService().saveExecutionScript(vScript);
				return vScript;
			}

			// Is this crossing a process area boundary?
			if (!RestUtils.sameUUID(vScript.getProcessArea().getItemId(), processContextHandle.getItemId())) {
				secondaryActions.add("edit");
				secondaryAreas.add(processRepository.read(vScript.getProcessArea(), new String[0]));
			}

		}

		// At this point there should be a valid 'script'.

		// Is it being renamed?
		String workflowAction = null;
		if (RestUtils.isParameterSet(params.name)) {
			// Be very certain that the name does not collide with another.
			final String trimmed = params.name.trim();
			// Names are compared after trimming, so a name differing only by surrounding
			// whitespace still counts as a collision.
			getExecutionScriptService().nameUniquenessConstraint(projectArea, script, trimmed, false);
		}

		// Is the state being changed?
		if (RestUtils.isParameterSet(params.workflowAction)) {
			workflowAction = params.workflowAction;
		} else if (!params.newScript && !params.newScript && RestUtils.isParameterSet(params.state)) {
			workflowAction = findWorkflowAction(projectAreaHandle, script, params.state, IWorkflowService.WorkflowType.TESTSCRIPT);
		}

		// With no action from the request, the approval tracking action or the thread-bound
		// approval info supplies both action and target state.
		if (workflowAction == null) {
			if (RestUtils.isParameterSet(params.approvalTrackingWorkflowAction)) {
				workflowAction = params.approvalTrackingWorkflowAction;
				final ActionInfo action = ((IWorkflowService) getService(IWorkflowService.class)).getActionInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name(), workflowAction);
				params.state = action.getStateInfo().getId();
			} else {
				final ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
				if (info != null) {
					workflowAction = info.getWorkflowAction();
					params.state = info.getTargetState();
				}
				// The thread-bound approval info is cleared whether or not it was present so it
				// cannot leak into a later request on the same thread.
				ApprovalTrackingsInfo.unSet();

			}
		}

		if (workflowAction != null) {

			actions.add(IWorkflowService.WorkflowType.TESTSCRIPT.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction);

		}

		// Is it being archived or unarchived?
		if (vScript.isArchived() != params.archive) {
			actions.add("archive");
		}

		// Have any new sections been created?
		if (!params.newScript) {
			if (RestUtils.isParameterSet(params.sectionJsonString)) {
				final JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
				final JSONObject[] jObjects = jsonArray.toArray(new JSONObject[jsonArray.size()]);
				// One unknown section id is enough to require the create section permission, so
				// the scan stops at the first.
				for (final JSONObject sectionJSON : jObjects) {
					final String sectionId = (String) sectionJSON.get("id");
					final ISection section = findSection(script, sectionId);
					if (section == null) {
						actions.add("create section");
						break;
					}
				}
			}
		}
		//Check sections are being removed
		if (RestUtils.isParameterSet(params.sectionsRemoved)) {
			actions.add("removesection");
		}

		// Access control check.
		vScript.setExecutionScript(script);
		String oldState = script.getState();
		// A new or unstated script has no stored state yet; the requested state stands in so the
		// advisor check below still has something to validate.
		if (oldState == null || oldState.isEmpty()) {
			oldState = params.state;
		}

		// A state unknown to the project's test script workflow falls back to the workflow's
		// initial state rather than failing the save.
		if (!((IWorkflowService) getService(IWorkflowService.class)).isValidState(projectAreaHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name(), oldState)) {
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name());
			oldState = stateInfo.getId();
		}

		// The save operation is advised with the script's prior state, not the requested one, so
		// preconditions judge the transition from where the script is now.
		saveParams.addAttribute("state", oldState);
		saveParams.addAttribute("workflowAction", workflowAction);
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSCRIPT.name());
		saveParams.setItem(vScript);

		final IProcessArea processArea = processRepository.read(processContextHandle, new String[0]);
		final IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);

		try {
			// Every entry in actions is checked by process advisors before run executes; a
			// canceled operation surfaces as a TeamRepositoryException carrying the report's
			// detailed message.
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testscript.save", saveParams, processArea) {

				@Override
				public IOperationReport run(final IBehaviorConfiguration configuration, final IProgressMonitor monitor) throws TeamRepositoryException {
					final IVersionedExecutionScript workingCopy = (IVersionedExecutionScript) saveParams.getItem();
					// The save runs with the request's component as the active subcomponent, so
					// configuration-aware reads and writes inside doPostExecutionScript target
					// that component.
					final IVersionedExecutionScript newVersionable = (IVersionedExecutionScript) qmConfigExeSvc.runWithActiveSubcomponentUUID(new Callable<IVersionedExecutionScript>() {
						@Override
						public IVersionedExecutionScript call() throws Exception {
							return doPostExecutionScript(workingCopy, params);
						}
					}, params.componentUUID);

					// The saved versionable is handed back through saveParams because the
					// anonymous operation cannot assign to the enclosing local; it is read back
					// after adviseAndExecute returns.
					saveParams.setItem(newVersionable);
					return null;
				}

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}

				@Override
				public String[] getSecondaryActions(final IProcessArea secondaryArea) throws TeamRepositoryException {
					return secondaryActions.toArray(new String[secondaryActions.size()]);
				}

				@Override
				public IProcessArea[] getSecondaryProcessAreas() {
					return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);

				}
			});
		} catch (final TeamOperationCanceledException e) {
			final IOperationReport report = e.getReport();
			final String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message);
		}

		// After a successful advised run this is the freshly saved versionable, not the working
		// copy prepared above.
		vScript = (IVersionedExecutionScript) saveParams.getItem();

		// set configuration.
		if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {

			final IConfigurationAwareRepositoryItemService configRepositoryItemService = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);
			setPredecessorConfiguration(vScript, params.mergedFromConfigItemId, repositoryItemService, configRepositoryItemService);
		}

		if (!params.isWebUI) {
			final IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
			auditSvc.createEvent(vScript, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
		}
		return vScript;
	}

	private IVersionedExecutionScript doPostExecutionScript(IVersionedExecutionScript vScript, final ParamsPostExecutionScript params) throws TeamRepositoryException {
		// At least one of process area or project area must be given; the process context is
		// resolved from them.
		if (!RestUtils.isParameterSet(params.processArea) && !RestUtils.isParameterSet(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided"));
		}

		final ProcessAreaRepository processRespository = makeProcessAreaRepository();
		final IProcessArea processArea = processRespository.read(ProcessUtil.getProcessContextHandle(params), new String[0]);

		// Copy the request parameters onto the script.
		final List<String> auditEvents = new ArrayList<String>();
		final List<IExecutionElement2> scriptSteps = new ArrayList<IExecutionElement2>();
		vScript = marshallParamsToExecutionScript(processArea, params, auditEvents, scriptSteps);

		final IManualExecutionScript script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();


		// An e-signature recorded for this request on the current thread is attached to the script
		// before it is saved, then cleared.
		ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();

		if (eSignRecordinfo != null) {
			script.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
		}

		TestArtifactCommon.createAuditEvents((IAuditEventService) getService(IAuditEventService.class), vScript, params.isWebUI);
		ApprovalESignatureRecordsInfo.unSet();

		// Save the changes.
		try {
			vScript.setExecutionScript(script);
			// The manual script service save is used only when steps were marshalled or an
			// elements payload was sent; otherwise the plain execution script save suffices.
			if (scriptSteps.isEmpty() && !RestUtils.isParameterSet(params.elementsJsonString)) {

				vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class)).saveExecutionScript(vScript);
			} else {
				vScript = ((IManualExecutionScriptService) getService(IManualExecutionScriptService.class)).save(vScript, script, scriptSteps);
			}
		} catch (final StaleDataException e) {
			// A concurrent modification is reported through processStaleDataException instead of
			// propagating the raw exception.
			processStaleDataException(script, e);
		}

		// Marshalled audit events are recorded only for existing scripts.
		if (!params.newScript && !params.newScript ) {
			final IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
			for (final String event : auditEvents) {
				auditSvc.createEvent(vScript, event);
			}
		}

		if (RestUtils.isParameterSet(params.workItemsJsonString)) {

			final JSONArray jsonArray = JSONUtil.toJSONArray(params.workItemsJsonString);
			final JSONObject[] jObjects = jsonArray.toArray(new JSONObject[jsonArray.size()]);
			// New work items are allowed only when the test script workflow's initial state
			// belongs to the draft category; for a new script any work item at all is refused
			// otherwise.
			final StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(processArea.getProjectArea(), IWorkflowService.WorkflowType.TESTSCRIPT.name());
			if (!params.newScript) {
				for (final JSONObject wiJSON : jObjects) {
					final Boolean isNewWorkitem = (Boolean) wiJSON.get("isNew");
					if (isNewWorkitem != null && isNewWorkitem) {
						if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory())) {
							throw new TeamRepositoryException(Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", IExecutionScript.ITEM_TYPE.getName()));
						}
					}

				}
			} else if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory()) && jObjects.length > 0) {
				// cannot create test scripts with work items if the state is not in DRAFT category
				throw new TeamRepositoryException(Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", IExecutionScript.ITEM_TYPE.getName()));
			}
			// Work items are saved only after the script itself has been saved, so they link to
			// the new versionable.
			for (final JSONObject wiJSON : jObjects) {
				saveWorkItem2(vScript, wiJSON, params.gcConfigValue, params.processArea);
			}
		}

		if (!params.isWebUI) {
			final IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
			auditSvc.createEvent(vScript, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
		}
		return vScript;
	}

	private void updateExeScriptkeywords(final IManualExecutionScript script, final List<IExecutionElement2> scriptElement2s) throws TeamRepositoryException {

		// An empty or null step list leaves the used keywords untouched rather than clearing them.
		if (scriptElement2s == null || scriptElement2s.isEmpty()) {
			return;
		}

		script.getUsedKeywords().clear();

		// ind is the 1-based position in the full list, counting archived steps too, so the error
		// names the step as the user sees it; for example a cycle in the third element reports 3
		// even if the second is archived.
		int ind = 1;
		for (final IExecutionElement2 elem2 : scriptElement2s) {
			if (!elem2.isArchived()) {
				final IKeywordHandle keyH = (IKeywordHandle) elem2.getKeyword();
				// Each keyword is added once even when several steps use it.
				if (null != keyH && !ServiceUtils.isContainedInList(keyH.getItemId(), script.getUsedKeywords())) {
					script.getUsedKeywords().add(keyH);

					final IKeyword keyword = (IKeyword) getItemService().fetchItem(keyH, IRepositoryItemService.COMPLETE);
					final IVersionedExecutionScriptHandle vManualScriptH = keyword.getVManualScript();

					// A keyword backed by a manual script that leads back to this script would
					// recurse without end, so the save is refused.
					if (null != vManualScriptH && checkCyclicKeywordRecursive(getItemService(), script, vManualScriptH)) {
						throw new TeamRepositoryException(Messages.getClientString("ManualExecutionScriptRestService.9", ind));

					}
				}
			}
			ind++;
		}

	}

}
