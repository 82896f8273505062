/*
 * Serves REST requests that find, save, lock, archive and snapshot remote execution scripts, each
 * stored as a versioned wrapper that holds a remote script item. Lookups in getExecutionScripts
 * pick one query from the first parameter that is set, and toDTO turns each result into a transfer
 * object with links, categories, variables and copy info. Saves go through postExecutionScript: it
 * checks permission, loads or creates working copies and works out the workflow state and action.
 * It then runs doPostExecutionScript inside an advisable save operation, which passes the item in
 * and out through a shared SaveOperationParameters. A stale save is turned into a message naming
 * who last changed the item.
 */
package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IRemoteExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.IRemoteExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsLock;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RemoteExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.ActionInfo;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.factory.TeamAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Inherits item-handle, link, section, category, state and snapshot helpers from
 * TestArtifactRestCommon and declares no fields, so each call looks up the services it needs
 * through getService.
 */
public class RemoteExecutionScriptRestService extends TestArtifactRestCommon implements
		IRemoteExecutionScriptRestService {

	/**
	 * Runs exactly one lookup, chosen by testing parameters in a fixed order: numeric id,
	 * versionable item id, external id, name, originator, then path. Once an earlier parameter is
	 * set, later ones are ignored. The id and external-id lookups return an empty array when
	 * nothing matches. The versionable lookup always returns a one-element array holding whatever
	 * the repository fetch gave. A request with none of these parameters set fails.
	 */
	public IVersionedExecutionScript[] getExecutionScripts(IRemoteExecutionScriptRestService.ParamsGetExecutionScripts params)
			throws TeamRepositoryException {
		/*
		 * Check scope of request
		 */
		if (!RestUtils.isParameterSet(params.projectAreaItemId)) {
			// A project area is required up front because every query below, except the
			// versionable-item fetch, is scoped to it.
			throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided")); //$NON-NLS-1$
		}

		IProjectAreaHandle projectArea = ProjectAreas.makeHandle(params.projectAreaItemId);

		/*
		 * Find returning objects
		 */
		if (RestUtils.isParameterSet(params.id)) {
			//presumes that params.id is an integer
			IVersionedExecutionScript vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class)).findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id), params.includeArchived, projectArea);
			// Wraps the single match so callers always get an array; a null lookup result becomes
			// an empty array rather than an array holding null.
			return (vScript!= null) ? new IVersionedExecutionScript[] {vScript} : new IVersionedExecutionScript[] {};

		} else if (params.versionableItemId != null) {
			// The handle carries the versionable item id and, when supplied, a state id; with a
			// state id the historical state is fetched, without one the current item is fetched.
			IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle)getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId, params.versionableStateId);
			IVersionedExecutionScript vScript = null;
			if (vScriptHandle.getStateId() != null) {
				vScript = (IVersionedExecutionScript)getItemService().fetchState(vScriptHandle,
					IRepositoryItemService.COMPLETE);
			} else {
				vScript = (IVersionedExecutionScript)getItemService().fetchItem(vScriptHandle,
					IRepositoryItemService.COMPLETE);
			}
			return new IVersionedExecutionScript[] { vScript };

		} else if (RestUtils.isParameterSet(params.externalId)) {
			IVersionedExecutionScript script = getRemoteScriptService()
					.findRemoteScriptByExternalId(params.externalId, params.includeArchived, projectArea);
			return (script != null) ? new IVersionedExecutionScript[] {script} : new IVersionedExecutionScript[] {};

		} else if (RestUtils.isParameterSet(params.name)) {
			return getRemoteScriptService()
					.findAllRemoteScriptWithName(params.name, params.includeArchived, projectArea);

		} else if (RestUtils.isParameterSet(params.originator)) {
			// The originator parameter is read as a contributor UUID and turned into a handle
			// without a state id for the contributor query.
			UUID uuid = UUID.valueOf(params.originator);
			IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
					uuid, null);
			return getRemoteScriptService()
					.findAllRemoteScriptByContributor(contributor, params.includeArchived, projectArea);

		} else if (RestUtils.isParameterSet(params.fullPath)
				|| (RestUtils.isParameterSet(params.sharePrefix) && RestUtils
						.isParameterSet(params.relativePath))) {
			// Path search is taken when a full path is given, or when both share prefix and
			// relative path are given; a share prefix or relative path on its own falls through to
			// the error below.
			return getRemoteScriptService().findAllRemoteScriptByPathAttributes(
					params.fullPath,
					params.sharePrefix,
					params.relativePath,
					params.includeArchived,
					projectArea);

		} else {
			throw new TeamRepositoryException(
					"Please specify parameters indicating which RemoteExecutionScripts to return."); //$NON-NLS-1$
		}
	}

	/**
	 * Runs the same lookup and converts the results; toDTO drops any script whose underlying item
	 * is not a remote script, so this array can be shorter than the lookup's.
	 */
	public ExecutionScriptDTO[] getExecutionScriptsDTO(IRemoteExecutionScriptRestService.ParamsGetExecutionScripts params)
			throws TeamRepositoryException {
		IVersionedExecutionScript[] scripts = getExecutionScripts(params);
		return toDTO(scripts);
	}

	/**
	 * Clears createSnapshot on the shared params, saves the script, then snapshots the saved
	 * version and returns only the snapshot's summary. The save and the snapshot each run their
	 * own permission check, for save and for snapshot creation.
	 */
	public SnapshotInfo postExecutionScriptSnapshot(IRemoteExecutionScriptRestService.ParamsPostExecutionScript params)
			throws TeamRepositoryException {
		params.createSnapshot = false;
		IVersionedExecutionScript vScript = postExecutionScript(params);
		IVersionedExecutionScript snapshot = createSnapshot(params, vScript);
		return createSnapshotInfo(snapshot);
	}

	/**
	 * With createSnapshot set, nothing is saved: the current item named by versionableItemId is
	 * fetched and snapshotted, and the returned DTO describes that item, not the new snapshot.
	 * Otherwise the script is saved normally. The configuration value and process area are passed
	 * on so that toDTO can filter linked work items by configuration.
	 */
	public ExecutionScriptDTO postExecutionScriptDTO(IRemoteExecutionScriptRestService.ParamsPostExecutionScript params)
			throws TeamRepositoryException {
		IVersionedExecutionScript vScript = null;
		if (params.createSnapshot) {
			IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
					.createItemHandle(UUID.valueOf(params.versionableItemId), null);
			vScript = (IVersionedExecutionScript) getItemService().fetchItem(
					vScriptHandle, null);
			createSnapshot(params, vScript);
		} else {
			vScript = postExecutionScript(params);
		}
		return toDTO(vScript, params.gcConfigValue, params.processArea);
	}

	/**
	 * Prepares a save and runs it as the advisable operation com.ibm.rqm.planning.testscript.save,
	 * so that process advisors see the primary actions, secondary actions and secondary areas
	 * gathered here. The working copies go into saveParams before the operation and are read back
	 * afterwards, because run() replaces the item with the saved version.
	 */
	public IVersionedExecutionScript postExecutionScript(IRemoteExecutionScriptRestService.ParamsPostExecutionScript params)
			throws TeamRepositoryException {

		// These lists are filled before the operation starts and read later by the anonymous
		// operation's getActions and related methods, which is why they are final.
		final List<String> actions = new ArrayList<String>();
		final List<String> secondaryActions = new ArrayList<String>();
		final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
		IProjectAreaHandle projectArea = ProjectAreas.makeHandle(params.projectAreaItemId);
		// The project area is the default target area; a team area parameter overrides it for the
		// permission check and as the area the script is moved to.
		IProcessAreaHandle processAreaObj = projectArea;
		if (RestUtils.isParameterSet(params.teamArea)) {
			processAreaObj = TeamAreas.makeHandle(params.teamArea);
		}
		((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(
				processAreaObj, "com.ibm.rqm.planning.testscript.save", params.newScript ? "create" : "edit");

		// The permission check above asks for create or edit depending on newScript; the two
		// references below are then either created or loaded as working copies by the matching
		// branch.
		IRemoteExecutionScript script = null;
		IVersionedExecutionScript vScript = null;
		if (params.newScript) {
			actions.add("create");
			// The duplicate-path check runs only when the caller asks for unique names and
			// supplies a path. Archived scripts are left out of the search (the false argument),
			// so an archived script with the same path does not block creation.
			if (params.supportUniqueName && (RestUtils.isParameterSet(params.fullPath)
					|| RestUtils.isParameterSet(params.sharePrefix)
					&& RestUtils.isParameterSet(params.relativePath))) {
				IVersionedExecutionScript[] scripts = getRemoteScriptService()
						.findAllRemoteScriptByPathAttributes(
								params.fullPath,
								params.sharePrefix,
								params.relativePath,
								false,
								projectArea);
				if (scripts.length > 0) {
					throw new TeamRepositoryException(Messages.getClientString("Planning_RemoteExecutionScriptRestService_1", //$NON-NLS-1$
							new Object[] { params.name }));
				}
			}
			// Creates a new versioned script together with its remote script, then sets the target
			// area on both and the originator on the remote script's full state, so they are saved
			// with it.
			vScript = getRemoteScriptService().createExecutionScript(params.name, params.type, null,
					projectArea);
			vScript.setProcessArea((IProcessAreaHandle) processAreaObj);
			script = (IRemoteExecutionScript) vScript.getExecutionScript().getFullState();
			script.setOriginator(getAuthenticatedContributor());
			script.setProcessArea((IProcessAreaHandle) processAreaObj);
		} else {
			actions.add("edit");
			// Edit branches locate the script by numeric id, external id, versionable item id or
			// remote item id, tried in that order; each branch leaves working copies in vScript
			// and script.
			if (RestUtils.isParameterSet(params.id)) {
				// The archive flag doubles as the include-archived switch, so looking up an
				// archived script by id needs archive set in the request.
				boolean includeArchived = params.archive;
				vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class)).findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id), includeArchived, projectArea);

				if (vScript == null) {
					throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error"));
				}
				// The numeric-id match is used only to learn the remote item id. The remote script
				// is then fetched at params.stateId when given, and the versioned wrapper is
				// derived again from that script's current state, replacing the first match.
				vScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
				String itemId = vScript.getExecutionScript().getItemId().getUuidValue();
				IItemHandle itemHandle = getItemHandle(IRemoteExecutionScript.ITEM_TYPE, itemId, params.stateId);
				script = (IRemoteExecutionScript) getItemService()
				.fetchState((IAuditableHandle) itemHandle,
						IRepositoryItemService.COMPLETE)
						.getWorkingCopy();
				vScript = (IVersionedExecutionScript) ((IExecutionScriptService) getService(IExecutionScriptService.class)).findVersionedTestScriptCurrentState(script, true).getWorkingCopy();
				// Moving the script to another process area records the old area as a secondary
				// area with an edit action, so its process rules are checked too; both objects are
				// then moved to the target area.
				if (!RestUtils.sameUUID(vScript.getProcessArea().getItemId(),
						((IProcessAreaHandle) processAreaObj).getItemId())) {
					secondaryActions.add("edit");
					secondaryAreas.add(makeProcessAreaRepository().read(vScript.getProcessArea(), new String[0]));
				}
				vScript.setProcessArea((IProcessAreaHandle) processAreaObj);
				script.setProcessArea((IProcessAreaHandle) processAreaObj);
			} else if (RestUtils.isParameterSet(params.externalId)) {
				// The external-id branch does not change the area here; any area difference is
				// picked up by the check after the branches.
				vScript = getRemoteScriptService()
						.findRemoteScriptByExternalId(params.externalId, params.archive, projectArea);
				vScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
				script = (IRemoteExecutionScript) ((IExecutionScriptService) getService(IExecutionScriptService.class)).getExecutionScript(vScript).getWorkingCopy();
			} else if (RestUtils.isParameterSet(params.versionableItemId)) {
				IItemHandle itemHandle = getItemHandle(
						IVersionedExecutionScript.ITEM_TYPE,
						params.versionableItemId, params.versionableStateId);
				// The fetched item is cast to a versioned script, and its remote script is then
				// fetched at its current state, because the handle is rebuilt with a null state
				// id.
				IItem item = getUnknownItemTypeItem(itemHandle);
				vScript = (IVersionedExecutionScript) item.getWorkingCopy();
				itemHandle = vScript.getExecutionScript();
				itemHandle = getItemHandle(IRemoteExecutionScript.ITEM_TYPE,
						itemHandle.getItemId().getUuidValue(), null);
				script = (IRemoteExecutionScript) getItemService().fetchItem(itemHandle,
						IRepositoryItemService.COMPLETE).getWorkingCopy();
			} else if (RestUtils.isParameterSet(params.itemId)) {
				IItemHandle itemHandle = getItemHandle(
						IRemoteExecutionScript.ITEM_TYPE, params.itemId, null);
				IItem item = getUnknownItemTypeItem(itemHandle);
				script = (IRemoteExecutionScript) item.getWorkingCopy();
				vScript = (IVersionedExecutionScript) ((IExecutionScriptService) getService(IExecutionScriptService.class)).findVersionedTestScriptCurrentState(script, true).getWorkingCopy();
			}

			//Throw an exception (go no further) if locked
			AutoLockUtil.assertItemNotLocked(script, getItemService());
		}

		// Points the versioned wrapper at the working copy of the remote script, so the save
		// operation carries both.
		vScript.setExecutionScript(script);



		// Uniqueness is checked on the trimmed name, matching the trim applied when
		// doPostExecutionScript stores it.
		if (RestUtils.isParameterSet(params.name)) {
			String trimmed = params.name.trim();
			getRemoteScriptService().nameUniquenessConstraint(projectArea, script, trimmed, false);
		}

		// The new-script and numeric-id branches have already set vScript's area to the target, so
		// only the external-id, versionable-id and item-id branches can add a secondary area here.
		if (!RestUtils.sameUUID(vScript.getProcessArea().getItemId(),
				((IProcessAreaHandle) processAreaObj).getItemId())) {
			secondaryActions.add("edit");
			secondaryAreas.add(makeProcessAreaRepository().read(vScript.getProcessArea(), new String[0]));
		}
		saveParams.setItem(vScript);

		// The state attribute handed to advisors is the script's current state. Only a null or
		// empty current state lets the requested state apply, and a state the workflow does not
		// know falls back to the initial state. Example: a new script with no state and an
		// unrecognised params.state ends up with the initial state's id.
		String state = script.getState();
		if (state == null || state.equals("")) {
			state = params.state;
		}

		//If the state is not valid
		if (!((IWorkflowService) getService(IWorkflowService.class)).isValidState(projectArea,
				IWorkflowService.WorkflowType.TESTSCRIPT.name(), state)) {
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
					.getInitialStateInfo(projectArea, IWorkflowService.WorkflowType.TESTSCRIPT.name());
			state = stateInfo.getId();
		}
		saveParams.addAttribute("state", state);

		// Removing sections is reported as an extra action, so process rules can guard it on its
		// own.
		if (RestUtils.isParameterSet(params.sectionsRemoved)) {
			actions.add("removesection");
		}

		// The workflow action is taken, in order, from: the explicit parameter; for existing
		// scripts given a target state, the action leading from the current state to it; an action
		// recorded by approval tracking; or the static approval-tracking info. The last two also
		// overwrite params.state with that action's target state.
		String workflowAction = null;

		if (RestUtils.isParameterSet(params.workflowAction)) {
			workflowAction = params.workflowAction;
		} else if (!params.isNewItem && !params.newScript
				&& RestUtils.isParameterSet(params.state)) {
			workflowAction = findWorkflowAction(projectArea, script, params.state,
					IWorkflowService.WorkflowType.TESTSCRIPT);
		}
		//If still not found then check if
		//approval tracking captured the workflow action
		if (workflowAction == null) {
			if (RestUtils.isParameterSet(params.approvalTrackingWorkflowAction)) {
				workflowAction = params.approvalTrackingWorkflowAction;
				ActionInfo action = ((IWorkflowService) getService(IWorkflowService.class)).getActionInfo(
						projectArea, IWorkflowService.WorkflowType.TESTSCRIPT.name(), workflowAction);
				params.state = action.getStateInfo().getId(); //Make sure to set state properly
			} else {
				// The static approval-tracking info is read once and then cleared, whether or not
				// it held data, so a later save does not pick it up again.
				ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
				if (info != null) {
					workflowAction = info.getWorkflowAction();
					params.state = info.getTargetState();
				}
				ApprovalTrackingsInfo.unSet();
			}
		}
		// The action is added both as a process action path and as an attribute, so advisors can
		// see it either way.
		if (workflowAction != null) {	
			actions.add(IWorkflowService.WorkflowType.TESTSCRIPT.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction);
		}

		saveParams.addAttribute("workflowType",
				IWorkflowService.WorkflowType.TESTSCRIPT.name());
		// The full process area is read because the server process and the operation need the area
		// object rather than a handle.
		IProcessArea processArea = makeProcessAreaRepository().read(processAreaObj, new String[0]);
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
				.getServerProcess(processArea);
		try {
			// run() does the actual save through doPostExecutionScript, puts the saved version
			// into saveParams and returns no report. getSecondaryActions ignores the area it is
			// asked about, so every secondary area gets the same action list.
			serverProcess.adviseAndExecute(new AdvisableOperation(
					"com.ibm.rqm.planning.testscript.save", saveParams, processArea) {

				@Override
				public IOperationReport run(IBehaviorConfiguration configuration,
						IProgressMonitor monitor) throws TeamRepositoryException {

					IVersionedExecutionScript workingCopy = (IVersionedExecutionScript)saveParams.getItem();
					IVersionedExecutionScript newVersionable = doPostExecutionScript(workingCopy, params);
					saveParams.setItem(newVersionable);
					return null;
				}

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}

				@Override
				public String[] getSecondaryActions(IProcessArea secondaryArea)
						throws TeamRepositoryException {
					return secondaryActions.toArray(new String[secondaryActions.size()]);
				}

				@Override
				public IProcessArea[] getSecondaryProcessAreas() {
					return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
				}
			});

		} catch (TeamOperationCanceledException e) {
			// A cancelled operation, such as one that fails a precondition, is rethrown carrying
			// the report's detailed message, so REST callers see why it was refused.
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}

		vScript = (IVersionedExecutionScript)saveParams.getItem();
		// For a save that results from a merge, the source configuration item is recorded as
		// predecessor on the saved version, after the operation has finished.
		if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
			setPredecessorConfiguration(vScript, params.mergedFromConfigItemId,
					(IRepositoryItemService) getService(IRepositoryItemService.class),
					(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class));
		}
		return vScript;
	}

	/**
	 * Copies request fields onto the remote script's full state, saves the versioned wrapper, then
	 * adds or removes work item links on the saved version. It runs inside the advisable operation
	 * on working copies. Unset parameters leave their fields unchanged, except includeBuiltinVars
	 * and archive, which are always written. A stale save never returns from here, because
	 * processStaleDataException always throws.
	 */
	public IVersionedExecutionScript doPostExecutionScript(IVersionedExecutionScript vScript,
			IRemoteExecutionScriptRestService.ParamsPostExecutionScript params) throws TeamRepositoryException {

		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The project area is derived from the working copy's process area, which may be a team
		// area.
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(itemService,
				vScript.getProcessArea());
		IRemoteExecutionScript script = (IRemoteExecutionScript) vScript.getExecutionScript().getFullState();

		// Saved before setState runs, so autoLockIfNecessary can compare the old state with the
		// requested one.
		String originalState = script.getState();
		script.setIncludeBuiltInVars(params.includeBuiltinVars);

		if (RestUtils.isParameterSet(params.name)) {
			script.setName(params.name.trim());
		}

		if (RestUtils.isParameterSet(params.description)) {
			script.setDescription(params.description);
		}

		// The external id is checked only on creation and only when it differs from the id the
		// script already holds. The constraint's callbacks find versioned scripts with the same
		// external id in any configuration, given this item's id, and read each match's id from
		// its remote script. assertExternalId returns the id that is then stored.
		if (params.newScript && RestUtils.isParameterSet(params.externalId)
				&& !params.externalId.equals(script.getExternalId())) {
			final UUID itemId = script.getItemId();
			ArtifactExternalIdConstraint testexecutionScriptExternalIdConstraint = new ArtifactExternalIdConstraint(
					itemService, (ITransactionService) getService(ITransactionService.class),
					script.getItemType()) {

				@Override
				public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
					IVersionedExecutionScript duplicatedVExecutionScript = (IVersionedExecutionScript) itemService
							.fetchItem(handle, IRepositoryItemService.COMPLETE);
					IExecutionScript duplicatedExecutionScript = (IExecutionScript) itemService
							.fetchItem(duplicatedVExecutionScript.getExecutionScript(),
									IRepositoryItemService.COMPLETE);
					return duplicatedExecutionScript.getExternalId();
				}

				@Override
				public IItemHandle[] findInRepository(boolean includeArchived)
						throws TeamRepositoryException {
					return ((IExecutionScriptService) getService(IExecutionScriptService.class))
							.findDuplicateExecutionScriptsWithExternalIdAsVersionableInAllConfigurations(
									projectArea, itemId, params.externalId, false);
				}
			};
			String externalId = testexecutionScriptExternalIdConstraint
					.assertExternalId(params.externalId);
			script.setExternalId(externalId);
		}

		// An invalid stored state is corrected first, so setState starts from a state the workflow
		// knows.
		fixupInvalidState(script, projectArea, IWorkflowService.WorkflowType.TESTSCRIPT.name());

		setState(projectArea,
				script,
				params.state,
				IWorkflowService.WorkflowType.TESTSCRIPT,
				params.isWebUI);

		// Whether the script gets locked depends on the move from the saved original state to the
		// requested state; the change applies to the script's Locked attribute.
		autoLockIfNecessary(vScript.getProcessArea(), script, originalState,
				params.state, PlanningPackage.eINSTANCE.getExecutionScript_Locked());

		if (RestUtils.isParameterSet(params.fullPath)) {
			script.setFullPath(params.fullPath);
		}

		if (RestUtils.isParameterSet(params.relativePath)) {
			script.setRelativePath(params.relativePath);
		}

		if (RestUtils.isParameterSet(params.sharePrefix)) {
			script.setSharePrefix(params.sharePrefix);
		}

		if (RestUtils.isParameterSet(params.adapterId)) {
			script.setAdapterId(params.adapterId);
		}

		// An unassigned value clears the favourite machine; any other value is read as a lab
		// resource UUID and stored as a handle without a state id.
		if (RestUtils.isParameterSet(params.favoriteMachineItemId)) {
			if (RestUtils.isUnassignedValue(params.favoriteMachineItemId, false)) {
				script.setFavoriteMachine(null);
			} else {
				UUID machineItemId = UUID.valueOf(params.favoriteMachineItemId);
				LabResourceHandle machineH = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE
						.createItemHandle(machineItemId, null);
				script.setFavoriteMachine(machineH);
			}
		}

		if (RestUtils.isParameterSet(params.managedByAdapter)) {
			script.setManagedByAdapter(params.managedByAdapter);
		}

		// Owner failures are logged rather than thrown, so a bad owner id does not abort the save.
		// A new script with no owner given gets the null contributor instead of being left unset.
		try {
			if (RestUtils.isParameterSet(params.ownerId)) {
				script.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
			} else if (script.isNewItem()) {
				script.setOwner((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
						DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
			}
		} catch (Exception e) {
			log.warn("Could not set owner for remote test script", e);
		}

		// Properties are replaced as a whole, not merged. Parsing runs before clear, so a parse
		// failure keeps the existing list and only logs.
		if (RestUtils.isParameterSet(params.propertiesJsonString)) {
			try {
				List<IPropertyEntry> properties = Arrays.asList(fromJSONString(params.propertiesJsonString));
				script.getProperties().clear();
				script.getProperties().addAll(properties);
			} catch (Exception e) {
				log.warn("cannot set properties for remote test script", e);
			}
		}

		List<String> savedSections = new ArrayList<String>();
		// Each section object is merged into the current sections by processSections, and the
		// result replaces the list, so later objects build on earlier ones. Section ids are
		// collected for the default-section step below.
		if (RestUtils.isParameterSet(params.sectionJsonString)) {
			JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
			JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
			for (JSONObject sectionJSON : jObjects) {
				savedSections.add((String) sectionJSON.get("id")); //$NON-NLS-1$
				List<ISection> processedSections = processSections(vScript.getProcessArea(),
						script.getSections(), sectionJSON, "com.ibm.rqm.planning.editor.testScript"); //$NON-NLS-1$
				script.getSections().clear();
				script.getSections().addAll(processedSections);
			}
		}

		// Removed section ids are also counted as saved, so the default sections added below for
		// new scripts skip them.
		if (RestUtils.isParameterSet(params.sectionsRemoved)) {
			List<ISection> sections = removeSections(script.getSections(), params.sectionsRemoved);
			script.getSections().clear();
			script.getSections().addAll(sections);
			savedSections.addAll(Arrays.asList(params.sectionsRemoved));
		}

		// A new script gets every default test-script editor section that the request neither
		// supplied nor removed, built from the default's id, name and description. Example: with
		// defaults A, B and C, A in sectionJsonString and C in sectionsRemoved, only B is added
		// here.
		if (params.newScript) {
			List<Section> defaultSections = EditorExtensionRegistry.getInstance()
					.getEditorDTO("com.ibm.rqm.planning.editor.testScript").getSections(); //$NON-NLS-1$
			for (Section defaultSection : defaultSections) {
				String sectionId = defaultSection.getId();
				if (!savedSections.contains(sectionId)) {
					ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
					section.setId(sectionId);
					section.setName(defaultSection.getName());
					section.setDescription(defaultSection.getDescription());
					script.getSections().add(section);
				}
			}
		}

		// An e-signature captured during approval is added before the audit events are created,
		// and the static holder is then cleared so it is not reused by a later save.
		ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
		if (eSignRecordinfo != null) {
			script.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
		}
		TestArtifactCommon.createAuditEvents(
				(IAuditEventService) getService(IAuditEventService.class),
				vScript,
				params.isWebUI);
		ApprovalESignatureRecordsInfo.unSet();

		IColumnMappingService columnMapper = (IColumnMappingService) getService(
				IColumnMappingService.class);

		// Categories given in the request replace the whole collection. Without them, a new script
		// receives the default categories, and required categories are asserted in every case
		// except a new script created by remote import.
		if (params.categories != null) {
			columnMapper.replaceCategoriesCollection(
					script,
					IColumnMappingService.ArtifactType.TESTSCRIPT,
					projectArea,
					params.categories,
					params.sortableCategories);
		} else {
			if (params.newScript) {
				columnMapper.setDefaultCategories(script, IColumnMappingService.ArtifactType.TESTSCRIPT, projectArea);
			}
			if (!params.newScript || !params.isRemoteImport) {
				columnMapper.assertRequiredCategoriesAreSet(script, IColumnMappingService.ArtifactType.TESTSCRIPT,
						projectArea);
			}
		}

		// The first argument is the negation of appendVariableMap; input parameters always pass
		// true, the same as appendVariableMap being false. Each update is followed by a duplicate
		// check across the script's variables.
		if (RestUtils.isParameterSet(params.variableJson)) {
			ExecutionVariableUtil.fromJsonToVariableMap(!params.appendVariableMap, script.getVariableMap(),
					params.variableJson);
			ExecutionVariableUtil.findDuplicateForExecutionVariable(script, itemService);
		}

		if (params.inputParamJson != null) {
			ExecutionVariableUtil.fromJsonToVariableMap(true, script.getInputParameters(),
					params.inputParamJson);
			ExecutionVariableUtil.findDuplicateForExecutionVariable(script, itemService);
		}

		// Clearing project variables runs before the adds, changes and removals, so one request
		// can clear the list and re-add variables in the same save.
		if (params.removeAllProjectExecutionVariable) {
			script.getExecutionVariables().clear();
		}
		if (RestUtils.isParameterSet(params.addedProjectVariableJson)) {
			ExecutionVariableUtil.addProjectVariableToArtifact(script,
					params.addedProjectVariableJson, itemService);
		}

		if (RestUtils.isParameterSet(params.modifiededProjectVariableJson)) {
			ExecutionVariableUtil.modifyProjectVariableInArtifact(script,
					params.modifiededProjectVariableJson, itemService);
		}

		if (RestUtils.isParameterSet(params.removedProjectVariableJson)) {
			ExecutionVariableUtil.removeProjectVariableFromArtifact(script,
					params.removedProjectVariableJson, itemService);
		}

		if (params.customAttributesJson != null) {
			processCustomAttributes(script, params.customAttributesJson);
		}

		// The archive flag is always written from params.archive, so a save that does not set
		// archive leaves the script unarchived.
		vScript.setArchived(params.archive);

		// On stale data the helper always throws, either the original exception or a message
		// naming who changed the item and when.
		try {
			vScript = getRemoteScriptService().save(vScript);
		} catch (StaleDataException e) {
			processStaleDataException(script, e);
		}

		// Work item links are written after the save, against the saved version. New work items
		// are allowed only when the workflow's initial state is in the draft group. For an
		// existing script any entry marked isNew is refused, and for a new script any entry at all
		// is refused.
		if (RestUtils.isParameterSet(params.workItemsJsonString)) {
			JSONArray jsonArray = JSONUtil.toJSONArray(params.workItemsJsonString);
			JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);

			//New work items may only be created while the initial state is a draft state
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
					.getInitialStateInfo(projectArea, IWorkflowService.WorkflowType.TESTSCRIPT.name());

			if (!params.newScript) {
				for (JSONObject wiJSON : jObjects) {
					Boolean isNewWorkitem = (Boolean)wiJSON.get("isNew"); //$NON-NLS-1$
					if (((isNewWorkitem != null) && isNewWorkitem)
								&& (!IWorkflowService.StateGroupCategory.DRAFT.equals(
										stateInfo.getGroupInfo().getCategory()))) {
						throw new TeamRepositoryException(Messages.getClientString(
								"Planning_ArtifactCreatingNewWorkitemForbidden", //$NON-NLS-1$
								new Object[] { IExecutionScript.ITEM_TYPE.getName() }));
					}
				}
			} else {
				if ((!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory()))
						&& (jObjects.length > 0)) {
					throw new TeamRepositoryException(Messages.getClientString(
							"Planning_ArtifactCreatingNewWorkitemForbidden", //$NON-NLS-1$
							new Object[] { IExecutionScript.ITEM_TYPE.getName() }));
				}
			}

			// Each entry removes or creates one link in turn; the first failure stops the loop,
			// and links already handled stay as they are.
			for (JSONObject wiJSON : jObjects) {
				saveWorkItem(vScript, wiJSON, params.gcConfigValue, params.processArea);
			}

			return vScript;
		}

		return vScript;
	}

	/**
	 * Skips any script whose underlying item is not a remote script, so the result can hold fewer
	 * entries than the input.
	 */
	public ExecutionScriptDTO[] toDTO(IVersionedExecutionScript[] scripts) throws TeamRepositoryException {
		List<ExecutionScriptDTO> dtos = new ArrayList<ExecutionScriptDTO>();
		for (IVersionedExecutionScript vScript : scripts) {
			IExecutionScript script = ((IExecutionScriptService) getService(
					IExecutionScriptService.class)).getExecutionScript(vScript);
			if (script instanceof IRemoteExecutionScript) {
				dtos.add(toDTO(vScript));
			}
		}

		return dtos.toArray(new ExecutionScriptDTO[dtos.size()]);
	}

	private IRemoteExecutionScriptService getRemoteScriptService() {
		return (IRemoteExecutionScriptService) getService(IRemoteExecutionScriptService.class);
	}

	/**
	 * Parses a JSON array of property objects into entries in array order; an empty array gives an
	 * empty result, and any entry without a name fails the whole parse.
	 */
	private IPropertyEntry[] fromJSONString(String jsonString) throws TeamRepositoryException {
		JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
		List<IPropertyEntry> elements = new ArrayList<IPropertyEntry>();
		ListIterator<JSONObject> jsIt = jsArray.listIterator();
		while (jsIt.hasNext()) {
			elements.add(fromJSONObject(jsIt.next()));
		}
		return elements.toArray(new IPropertyEntry[elements.size()]);
	}

	/**
	 * Accepts either propertyName/propertyValue or key/value. The long names win when present and
	 * are turned into text with toString, while the short ones must already be strings. Example:
	 * an object with key "host" and value "a" gives key host, value a and a null property type.
	 */
	private IPropertyEntry fromJSONObject(JSONObject asJSON) throws TeamRepositoryException {
		String type = (String) asJSON.get("propertyType");

		String name = (asJSON.get("propertyName") == null ? (String) asJSON.get("key") : asJSON
				.get("propertyName").toString());
		String value = (asJSON.get("propertyValue") == null ? (String) asJSON.get("value") : asJSON
				.get("propertyValue").toString());
		if (name == null || name.length() == 0) {
			throw new TeamRepositoryException(
					Messages.getClientString(
							"Planning_RemoteExecutionScriptRestService_4", new Object[] { "propertyName" }));
		} else {
			IPropertyEntry element = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
			element.setKey(name);
			element.setPropertyType(type);
			element.setValue(value);
			return element;
		}
	}

	/**
	 * With a null configuration and process area, toDTO takes the unfiltered branch and includes
	 * the source of every related-script link.
	 */
	public ExecutionScriptDTO toDTO(IVersionedExecutionScript vScript) throws TeamRepositoryException {
		return toDTO(vScript, null, null);
	}

	/**
	 * Fills the DTO from the versioned wrapper (archive, purge, ids, modified time, snapshot info,
	 * links) and from its remote script (everything else). A purged item returns early, with only
	 * the archive and purge flags, ids, name, modified time and script type filled in.
	 */
	@SuppressWarnings("deprecation")
	private ExecutionScriptDTO toDTO(IVersionedExecutionScript vScript,
			String gcConfigValue, String processAreaStr) throws TeamRepositoryException {

		IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
		IRemoteExecutionScript script = (IRemoteExecutionScript) scriptSvc.getExecutionScript(vScript);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		RemoteExecutionScriptDTO dto = RestFactory.eINSTANCE.createRemoteExecutionScriptDTO();
		dto.setArchived(vScript.isArchived());
		dto.setPurged(vScript.isPurged());
		dto.setVersionableItemId(vScript.getItemId()
				.getUuidValue());
		dto.setId(script.getId());
		dto.setItemId(script.getItemId()
				.getUuidValue());
		dto.setName(script.getName());

		//Find out the type
		SimpleExtensionType type = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());

		// The modified time is sent as milliseconds since the epoch, written as a decimal string.
		if (vScript.modified() != null) {
			dto.setModified(Long.toString(vScript.modified().getTime()));
		}
		dto.setScriptType(type);
		if (vScript.isPurged()) {
			return dto;
		}

		if (vScript.isSnapshot()) {
			SnapshotInfo snapshotInfo = createSnapshotInfo(vScript);
			dto.setSnapshotInfo(snapshotInfo);
		}

		// Team area id and name are set only when getTeamAreaData returns data; the first element
		// is the id and the second the name.
		String[] teamAreaData = getTeamAreaData(script.getProcessArea());
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		dto.setStateId(script.getStateId()
				.getUuidValue());
		dto.setState(script.getState());
		dto.setLocked(script.isLocked());
		dto.setDescription(script.getDescription());
		if (script.getModifiedBy() != null) {
			IContributor modifiedBy = (IContributor) getItemService().fetchItem(
					vScript.getModifiedBy(), null);
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(modifiedBy));
		}

		dto.setTags(script.getTags());
		dto.setIncludeBuiltinVars(script.isIncludeBuiltInVars());
		dto.setAdapterId((script.getAdapterId()));
		// Only the lab resource's name and internal id are fetched, through a two-property
		// profile.
		LabResourceHandle favoritMachine = script.getFavoriteMachine();
		if (favoritMachine != null) {
			String[] machineProfile = new String[] { LmPackage.eINSTANCE.getLabResource_Name().getName(),
					LmPackage.eINSTANCE.getLabResource_InternalId().getName(), };

			LabResource labResourceNameId = (LabResource) rSvc.fetchItem(favoritMachine,
					machineProfile);
			dto.setFavoriteMachineId(labResourceNameId.getInternalId());
			dto.setFavoriteMachineItemId((favoritMachine.getItemId()));
			dto.setFavoriteMachineName(labResourceNameId.getName());
		}

		dto.setFullPath(script.getFullPath());
		dto.setManagedByAdapter(script.isManagedByAdapter());
		dto.setRelativePath(script.getRelativePath());
		dto.setSharePrefix(script.getSharePrefix());
		IContributor originator = (IContributor) rSvc.fetchItem(
				script.getOriginator(),
				null);
		dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
		IContributor owner = (IContributor) rSvc.fetchItem(
				script.getOwner(),
				null);
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));

		// Entries keep the order of the script's property list.
		if (script.getProperties() != null) {
			dto.getProperties().addAll(propertiesToDTO(script.getProperties()));
		}

		// Work items are the sources of related-script links that target this script. With
		// multi-stream enabled, a configuration given and the link type not stored locally, only
		// sources whose URI also appears in the link index for that configuration are kept, and
		// non-URI sources are dropped. Otherwise every source is kept.
		Collection<ILink> links = getRemoteScriptService().findLinks(vScript,
				LinkEndpoints.RELATED_SCRIPT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
		List<IReference> wiHandles = new ArrayList<IReference>();

		if (isPLEMultiStreamEnabledInProject(processAreaStr) && gcConfigValue != null
				&& !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestScript")) {

			IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(processAreaStr);
			IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
			// The script's OSLC URI is the single target sent to the link index query.
			String[] targetURLs = new String[] { URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, vScript).toString() };

			ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs, gcConfigValue, new String[]{"http://open-services.net/ns/cm#relatedTestScript"});
			Set<String> sourceURLs = new HashSet<String>();

			for (ILinkIndexService.LinkTriple remoteLink : results.links) {
				sourceURLs.add(remoteLink.sourceURL);
			}

			for (ILink link : links) {

				IReference reference = link.getSourceRef();
				if (reference.isURIReference()) {
					IURIReference uriReference = (IURIReference) reference;
					String uri = uriReference.getURI().toString();

					if (sourceURLs.contains(uri)) {
						wiHandles.add(link.getSourceRef());
					}
				}
			}
		} else {
			for (ILink link : links) {
				wiHandles.add(link.getSourceRef());
			}
		}

		TestArtifactWorkItemSummaryDTO[] workItemDTOs = toWorkItemSummaryDTOs(wiHandles.toArray(new IReference[wiHandles
				.size()]));
		List<TestArtifactWorkItemSummaryDTO> allWorkitems = Arrays.asList(workItemDTOs);
		dto.getWorkItems().addAll(allWorkitems);

		dto.getSections().addAll(sectionsToDTOs(script.getSections()));
		dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(script));
		dto.getESignatureRecords().addAll(getESignatureRecordsDTOs(script.getESignatureRecords()));

		// Category handles are resolved to DTOs against the project area that owns the script's
		// process area.
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) script.getCollections().toArray(
				new ICategoryHandle[script.getCollections().size()]);
		IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(
				script.getProcessArea());
		CategoryDTO[] categoryDTOs = categoriesToDTO(
				categoryHandles,
				(ICategoryRestService) getService(ICategoryRestService.class),
				getRemoteScriptService(),
				script,
				projectArea);
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));

		// Variables and input parameters both become name/value entries, in the maps' iteration
		// order.
		Map<String, IVariableValue> varMap = script.getVariableMap();
		Set<String> variables = varMap.keySet();

		for (String variableName : variables) {
			IVariableValue value = varMap.get(variableName);
			VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
			varDto.setName(variableName);
			varDto.setValue(value.getValue());
			dto.getVariableMap().add(varDto);
		}

		Map<String, IVariableValue> inputParamMap = script.getInputParameters();
		Set<String> inputParams = inputParamMap.keySet();

		for (String paramName : inputParams) {
			IVariableValue value = inputParamMap.get(paramName);
			VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
			varDto.setName(paramName);
			varDto.setValue(value.getValue());
			dto.getInputParameters().add(varDto);
		}

		addCopiedArtifactsToDTO(vScript, dto);

		return dto;
	}
	
	/**
	 * Routes copy info into the DTO through callbacks: copied-to links are appended and the
	 * copied-from link is set. The root-artifact callback does nothing, so the DTO carries no root
	 * artifact.
	 */
	private void addCopiedArtifactsToDTO(IVersionableItem versionable, final RemoteExecutionScriptDTO dto) throws TeamRepositoryException {

		
		addCopiedArtifactsToDTO(versionable, new SetCopyInfoOnDTO(this){
			@Override
			public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
				dto.getCopiedToArtifacts().addAll(linkDTOs);
			}

			@Override
			public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedFromArtifact(linkDTO);
			}

			@Override
			public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {
				
			}
		});
	}

	/**
	 * Converts entries one by one, keeping list order; an empty list gives an empty result.
	 */
	private List<ExecutionPropertyDTO> propertiesToDTO(List<IPropertyEntry> properties)
			throws TeamRepositoryException {
		List<ExecutionPropertyDTO> dtos = new ArrayList<ExecutionPropertyDTO>();
		for (Iterator<IPropertyEntry> iterator = properties.iterator(); iterator.hasNext();) {
			IPropertyEntry mapValue = iterator.next();
			dtos.add(propertyToDTO(mapValue.getKey(), mapValue.getPropertyType(), mapValue.getValue()));
		}

		return dtos;
	}

	private ExecutionPropertyDTO propertyToDTO(String propertyName, String propertyType,
			String propertyValue) throws TeamRepositoryException {
		ExecutionPropertyDTO dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
		dto.setPropertyName(propertyName);
		dto.setPropertyType(propertyType);
		dto.setPropertyValue(propertyValue);
		return dto;
	}

	/**
	 * Does nothing without a versionable id. Archive permission is checked on the script's process
	 * area, and a request that matches the current archive flag returns without saving. Otherwise
	 * the execution script service archives or unarchives a working copy, and stale data becomes
	 * the explanatory exception.
	 */
	public void postArchiveTestScript(IRemoteExecutionScriptRestService.ParamsArchive params)
			throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.versionableItemId)) {
			return;
		}
		IVersionedExecutionScript vScript = (IVersionedExecutionScript) ((IRepositoryItemService) getService(
				IRepositoryItemService.class)).fetchItem(getItemHandle(IVersionedExecutionScript.ITEM_TYPE,
				params.versionableItemId, params.stateId),
				IRepositoryItemService.COMPLETE);
		// The remote script is fetched only so that a stale-data failure can report on it.
		IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) ((IExecutionScriptService) getService(IExecutionScriptService.class)).getExecutionScript(vScript);
		((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(
				vScript.getProcessArea(), "com.ibm.rqm.planning.testscript.save", "archive");

		if (params.archive == vScript.isArchived()) {
			return;
		}

		try {
			if (params.archive) {
				((IExecutionScriptService) getService(IExecutionScriptService.class)).archive(
						(IVersionedExecutionScript) vScript.getWorkingCopy());
			} else {
				((IExecutionScriptService) getService(IExecutionScriptService.class)).unarchive(
						(IVersionedExecutionScript) vScript.getWorkingCopy());
			}
		} catch (StaleDataException e) {
			processStaleDataException(remoteScript, e);
		}
	}

	/**
	 * Locks or unlocks through the same advisable save operation id, using a lock or unlock
	 * action. The e-signature fields go into saveParams so advisors can check them. Inside run the
	 * remote script is fetched again, its working copy is marked, saved and audited, and the saved
	 * version is read back from saveParams to build the DTO.
	 */
	public ExecutionScriptDTO postLockTestScript(ParamsLock params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.versionableItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter",
					new Object[] { "versionableItemId" }));
		}
		final List<String> actions = new ArrayList<String>();
		actions.add(params.lock ? "lock" : "unlock"); //$NON-NLS-1$ //$NON-NLS-2$

		final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
		saveParams.addAttribute("esignPassword", params.esignPassword);
		saveParams.addAttribute("esignComment", params.esignComment);
		saveParams.addAttribute("esignReason", params.esignReason);
	
		// The handle is built with the versioned-script item type from a versionable id, and the
		// result is cast to the versioned type.
		IVersionedExecutionScript versionedRemoteExecutionScript = (IVersionedExecutionScript)getItemService().fetchItem(getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId),
				IRepositoryItemService.COMPLETE);
		IExecutionScript script = (IExecutionScript) getItemService().fetchItem(
				versionedRemoteExecutionScript.getExecutionScript(),
				IRepositoryItemService.COMPLETE);

		IProcessArea processArea = makeProcessAreaRepository().read(versionedRemoteExecutionScript.getProcessArea(), new String[0]);
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
				.getServerProcess(processArea);

		saveParams.addAttribute("workflowType",
				IWorkflowService.WorkflowType.TESTSCRIPT.name());
		// The current state is passed unchanged, because locking does not move the script through
		// the workflow.
		saveParams.addAttribute("state", script.getState());

		saveParams.setItem(versionedRemoteExecutionScript);
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testscript.save", saveParams, processArea) {
				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}

				@Override
				public IOperationReport run(IBehaviorConfiguration configuration,
				IProgressMonitor monitor) throws TeamRepositoryException {

					IVersionedExecutionScript versionedRemoteExecutionScriptWorkingCopy = (IVersionedExecutionScript) versionedRemoteExecutionScript
							.getWorkingCopy();

					IExecutionScript remoteExecutionScript = (IExecutionScript) ((IRepositoryItemService) getService(
							IRepositoryItemService.class)).fetchItem(
							versionedRemoteExecutionScriptWorkingCopy.getExecutionScript(),
							null);
					IExecutionScript remoteExecutionScriptWorkingCopy = (IExecutionScript) remoteExecutionScript
							.getWorkingCopy();

					// A signature record is added only when a password was supplied; the record is
					// built from the action, comment and reason alone.
					if (RestUtils.isParameterSet(params.esignPassword)) {
						remoteExecutionScriptWorkingCopy.addESignatureRecord(createESignatureRecord(
								params.esignAction, params.esignComment, params.esignReason));
					}

					remoteExecutionScriptWorkingCopy.setLocked(params.lock);

					versionedRemoteExecutionScriptWorkingCopy
							.setExecutionScript(remoteExecutionScriptWorkingCopy);

					IVersionedExecutionScript remoteExecutionScriptSaved = (IVersionedExecutionScript) getRemoteScriptService()
							.save(versionedRemoteExecutionScriptWorkingCopy);

					// Reason and comment each produce their own signature event, after the save,
					// so both attach to the saved version.
					if (RestUtils.isParameterSet(params.esignPassword)) {
						if (RestUtils.isParameterSet(params.esignReason)) {
							((IAuditEventService) getService(IAuditEventService.class))
							.createSignatureEvent(remoteExecutionScriptSaved, params.esignReason);
						}
						if (RestUtils.isParameterSet(params.esignComment)) {
							((IAuditEventService) getService(IAuditEventService.class))
							.createSignatureEvent(remoteExecutionScriptSaved, params.esignComment);
						}
					}
					if (RestUtils.isParameterSet(params.comment)) {
						((IAuditEventService) getService(IAuditEventService.class))
								.createEvent(remoteExecutionScriptSaved,
										params.comment);
					}
					saveParams.setItem(remoteExecutionScriptSaved);
					return null;
				}

			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}
		IVersionedExecutionScript remoteExecutionScriptSaved = (IVersionedExecutionScript)saveParams.getItem();

		return toDTO(remoteExecutionScriptSaved);
	}

	/**
	 * Checks snapshot-create permission on the project area named in params, reads the project
	 * area from the script's own process area, and hands both to the execution script service.
	 */
	private IVersionedExecutionScript createSnapshot(
			IRemoteExecutionScriptRestService.ParamsPostExecutionScript params,
			IVersionedExecutionScript vScript)throws TeamRepositoryException {
		((IPermissionService) getService(IPermissionService.class))
				.assertPermissionProcessArea(params.projectAreaItemId, "com.ibm.rqm.planning.testscript.snapshot",
						"create");
		IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(
				vScript.getProcessArea());
		return ((IExecutionScriptService) getService(IExecutionScriptService.class)).createSnapshot(
				vScript,
				params.snapshotName,
				params.snapshotDescription,
				projectArea,
				null);
	}

	/**
	 * An entry with isRemoved true removes the link to the work item URI held in summary; any
	 * other entry creates a link to the URI held in id. Both use the related-script link type and
	 * the entry's section id and provider project key.
	 */
	private void saveWorkItem(IVersionedExecutionScript vTestScript,
			JSONObject wiJSON, String gcConfigValue, String processArea)throws TeamRepositoryException {
		String sectionId = (String)wiJSON.get("section"); //$NON-NLS-1$

		String providerProjectKey = (String)wiJSON.get("providerProjectKey"); //$NON-NLS-1$

		Boolean isRemovedWorkitem = (Boolean)wiJSON.get("isRemoved"); //$NON-NLS-1$

		if (isRemovedWorkitem != null && isRemovedWorkitem) {
			String wiUri = (String)wiJSON.get("summary"); //$NON-NLS-1$
			removeUriLink("com.ibm.rqm.planning.linktype.relatedscript", vTestScript, wiUri, sectionId, providerProjectKey,
					(IAuditEventService) getService(IAuditEventService.class), gcConfigValue, processArea, "http://open-services.net/ns/cm#relatedTestScript");
		} else {
			String wiUri = (String)wiJSON.get("id"); //$NON-NLS-1$
			createUriLink("com.ibm.rqm.planning.linktype.relatedscript", vTestScript, wiUri, sectionId, providerProjectKey,
					(IAuditEventService) getService(IAuditEventService.class), gcConfigValue, processArea, "http://open-services.net/ns/cm#relatedTestScript");
		}
	}

	/**
	 * Always throws. Given an exception, it reads the current item and state ids from its message
	 * and rethrows the original if either is missing; given null, it uses the item's own ids. It
	 * then fetches only the modifier and modified time of that state, plus the modifier's name.
	 * Example: a change 3 minutes ago gives "...modified this item about 3 minutes ago.
	 * Refresh...".
	 */
	private void processStaleDataException(IRemoteExecutionScript item,
			StaleDataException e) throws TeamRepositoryException {
		UUID itemId;
		UUID stateId;

		if (e != null) {
			// try parsing the exception message if it exists
			itemId = parseItemId(e.getMessage());
			stateId = parseStateId(e.getMessage());

			if (itemId == null || stateId == null) {
				throw e;
			}
		}
		// else - use the item from method call
		else {
			itemId = item.getItemId();
			stateId = item.getStateId();
		}

		// The handle uses the item's own type with the ids parsed from the message.
		IItemHandle itemHandle = item.getItemType().createItemHandle(
				itemId, stateId);

		IAuditable auditable = (IAuditable) ((IRepositoryItemService) getService(IRepositoryItemService.class))
				.fetchState(
						(IAuditableHandle) itemHandle,
						new String[] {
								IManagedItem.MODIFIED_BY_PROPERTY,
								IManagedItem.MODIFIED_PROPERTY });

		IContributor contributor = (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class))
				.fetchItem(
						auditable.getModifiedBy(),
						new String[] { IContributor.NAME_PROPERTY });

		String relativeTime = getRelativeTime(auditable.modified());

		throw new TeamRepositoryException(
				"You have an older state of this item. " + contributor.getName() + " modified this item " + relativeTime + " " + //$NON-NLS-1$ //$NON-NLS-2$
						"Refresh your editor to pick up the latest changes."); //$NON-NLS-1$
	}

	/**
	 * The constant names are inserted as literal text into the pattern in getResult, so they must
	 * match the field labels in the exception message exactly.
	 */
	private enum ItemIdType {
		itemId, stateId
	}

	private static UUID parseStateId(String message) {
		return getResult(message, ItemIdType.stateId);
	}

	private static UUID parseItemId(String message) {
		return getResult(message, ItemIdType.itemId);
	}

	/**
	 * Finds the first "Current", then lazily the type name, a colon, whitespace, "[UUID ", the
	 * captured value, "]," and whitespace; the captured text becomes the UUID. Example: "Current
	 * ... stateId: [UUID x], " captures x for stateId. With no match the result is null.
	 */
	private static UUID getResult(String message, ItemIdType type) {
		Pattern p = Pattern.compile("Current.*?" + type.name() + ":\\s\\[UUID\\s(.*?)\\],\\s"); //$NON-NLS-1$ //$NON-NLS-2$
		Matcher m = p.matcher(message);
		if (m.find()) {
			String uuid = m.group(1);
			return UUID.valueOf(uuid);
		}

		return null;
	}

	/**
	 * Counts whole minutes elapsed, truncated by integer division. Example: 119 seconds gives 1
	 * and "about one minute ago."; 59 seconds gives 0 and "less than a minute ago."
	 */
	private static String getRelativeTime(Date date) {
		long modified = date.getTime();
		long current = System.currentTimeMillis();
		long minElapsed = (current - modified) / (1000 * 60);

		if (minElapsed == 0) {
			return "less than a minute ago."; //$NON-NLS-1$
		} else if (minElapsed == 1) {
			return "about one minute ago."; //$NON-NLS-1$
		}

		return "about " + minElapsed + " minutes ago."; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Builds a new repository on each call from the current item service; no repository is kept
	 * between calls.
	 */
	private ProcessAreaRepository makeProcessAreaRepository() {
		return ProcessAreaRepository.make(getItemService());
	}

}
