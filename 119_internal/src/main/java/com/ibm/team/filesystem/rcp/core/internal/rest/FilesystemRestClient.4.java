package com.ibm.team.filesystem.rcp.core.internal.rest;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.ignore.JazzIgnoreFile;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ISyncViewProxy;
import com.ibm.team.filesystem.client.internal.rest.util.IgnoresUtil;
import com.ibm.team.filesystem.client.internal.rest.util.RefreshUtil;
import com.ibm.team.filesystem.client.internal.rest.util.WorkspaceUtil;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReport;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeLogCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeallocateCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetWorkspaceDetails;
import com.ibm.team.filesystem.client.rest.parameters.ParmsIgnoreLocationList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsIgnoreRuleList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsOpenCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPutComponent;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPutWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRecomputeLocalChanges;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.FilesystemRestClientDTOignoresFactory;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoreRulesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.GetWorkspaceDetailsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.PutWorkspaceResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changelog.BaseChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changelog.BufferedChangeLogOutput;
import com.ibm.team.filesystem.rcp.core.internal.changelog.ChangeLogCustomizer;
import com.ibm.team.filesystem.rcp.core.internal.changelog.ChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SyncCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncViewDTOUtil;
import com.ibm.team.filesystem.rcp.core.operations.IgnoreOperation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.util.ItemId;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class FilesystemRestClient extends JSONReceiver implements
		IFilesystemRestClient {

	public String getChangeLogString(ParmsChangeLogCE parms,
			IProgressMonitor monitor) throws TeamRepositoryException {

		// The same customizer configures both the DTO fetch and the buffered output, so the two
		// stay consistent.
		ChangeLogCustomizer customizer = createChangeLogCustomizer(parms);
		ChangeLogEntryDTO dto = getChangeLogEntryDto(parms, customizer, monitor);

		BufferedChangeLogOutput buf = new BufferedChangeLogOutput(customizer);
		BaseChangeLogEntryVisitor visitor = createChangeLogVisitor(parms);
		visitor.setOutput(buf);
		ChangeLogEntryVisitor.acceptInto(dto, visitor);

		// The customized text is turned into bytes with the platform default charset and then
		// decoded back with the same charset.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write(buf.getOutput().getBytes());
		} catch (IOException e) {
			throw new FileSystemException(e);
		}

		return outputStream.toString();
	}

	private FlowType getFlowType(String flowType) {
		// Any value other than "incoming" or "outgoing", including null, maps to Both.
		if ("incoming".equals(flowType))
			return FlowType.Incoming;
		if ("outgoing".equals(flowType))
			return FlowType.Outgoing;
		return FlowType.Both;
	}

	public String postOpenCE(ParmsOpenCE parms, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Of the 100 units, 30 go to computing the description and 40 to the sync report. The
		// remaining 30 are never reported.
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		final ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
		List <ItemId<IChangeSet>> itemIds = ScmRestServiceUtil.createItemIds(parms.changeSetItemIds, IChangeSet.ITEM_TYPE);
		String comparisonName = SyncViewDTOUtil.computeChangeSetInputDescription(
				itemIds, repo, progress.newChild(30));
		SnapshotSyncReport comparison = SnapshotSyncReport.generateSyncReport(
				repo, Collections.EMPTY_LIST, itemIds, progress.newChild(40));

		ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.createState(repo,
				comparisonName, comparison, null, null);

		// The returned id is the handle that postDeallocateCE later takes as inputID to release
		// this state.
		return state.getId().getUuidValue();
	}

	public void postDeallocateCE(ParmsDeallocateCE parms,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// The caller must pass the id string that postOpenCE returned. UUID.valueOf parses that
		// string.
		UUID uuid = UUID.valueOf(parms.inputID);
		ChangeExplorerRestState.deallocateState(uuid);
	}

	public GetWorkspaceDetailsResultDTO getWorkspaceDetails(
			ParmsGetWorkspaceDetails parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return WorkspaceUtil.getWorkspaceDetails(parms, progress);
	}

	public PutWorkspaceResultDTO postPutWorkspace(ParmsPutWorkspace parms, IProgressMonitor progress) throws TeamRepositoryException {
		 ISyncViewProxy syncViewProxy = getSyncViewProxy();
		 return WorkspaceUtil.putWorkspace(parms, syncViewProxy, progress);
	}

	private ISyncViewProxy getSyncViewProxy(){
		 return new ISyncViewProxy() {
				// Incoming collaboration is set before outgoing. If the incoming call throws, the
				// outgoing setting is left unchanged.
				public void setWorkspaceCollaboration(IWorkspace resolvedWorkspace,
						IWorkspaceConnection newCurrentIncomingHandle,
						IWorkspaceConnection newCurrentOutgoingHandle, boolean persist, IProgressMonitor monitor)
						throws TeamRepositoryException {
						FileSystemResourcesPlugin.getActiveWorkspaceManager()
								.setWorkspaceIncomingCollaboration(resolvedWorkspace, newCurrentIncomingHandle, persist, monitor);
						FileSystemResourcesPlugin.getActiveWorkspaceManager()
								.setWorkspaceOutgoingCollaboration(resolvedWorkspace, newCurrentOutgoingHandle, persist, monitor);
				}

				public void setWorkspaceIncomingCollaboration(IWorkspace resolvedWorkspace,
						IWorkspaceConnection newCurrentHandle, boolean persist, IProgressMonitor monitor)
						throws TeamRepositoryException {
						FileSystemResourcesPlugin.getActiveWorkspaceManager().setWorkspaceIncomingCollaboration(resolvedWorkspace, newCurrentHandle, persist, monitor);
				}

				public void setWorkspaceOutgoingCollaboration(IWorkspace resolvedWorkspace,
						IWorkspaceConnection newCurrentHandle, boolean persist, IProgressMonitor monitor)
						throws TeamRepositoryException {
						FileSystemResourcesPlugin.getActiveWorkspaceManager().setWorkspaceOutgoingCollaboration(resolvedWorkspace, newCurrentHandle, persist, monitor);
				}

				public ILogicalConflictReport getLogicalConflictReport(IWorkspaceConnection workspace,
						IProgressMonitor monitor) throws TeamRepositoryException {
					return SyncCache.get().fetch(workspace, monitor).logicalConflictReport;
				}

				public IChangeHistorySyncReport getCompareReport(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace, IProgressMonitor monitor) throws TeamRepositoryException {
					// The comparison uses the flags currently configured on the shared sync model,
					// so the report follows the user's compare settings.
					int flags = ((ComponentSyncModel) ComponentSyncModel.getInstance()).getCompareToFlags();
					return SyncCache.get().fetch(sourceWorkspace, targetWorkspace, flags, monitor).syncReport;
				}

				public void refresh(boolean full, IProgressMonitor monitor) throws TeamRepositoryException {
					ComponentSyncModel.getInstance().refresh(full, monitor);
				}

				public Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>> getComponentHierarchyChildren(
						Map<IWorkspaceConnection, List<IComponentHandle>> workspacesToComponents, boolean forDeliver,
						List<ComponentSyncDTO> conflictingComponents, List<ComponentSyncDTO> multipleParticipants) {

					List<IComponentSyncContext> conflictingComponentsList = new ArrayList < IComponentSyncContext > ();
					List<IComponentSyncContext> multipleParticipantsList = new ArrayList < IComponentSyncContext > ();

					List<IComponentSyncContext> selection = new ArrayList < IComponentSyncContext > ();
					// All selected workspaces and components are flattened into a single selection
					// list before the hierarchy query runs.
					final ComponentSyncModel model = (ComponentSyncModel) FileSystemResourcesPlugin.getComponentSyncModel();
					for (Map.Entry < IWorkspaceConnection, List <IComponentHandle >> entry : workspacesToComponents.entrySet()) {
						IWorkspaceConnection workspaceConnection = entry.getKey();
						List < IComponentHandle > components = entry.getValue();
						Map < UUID, List < IComponentSyncContext >> syncContexts = model.getComponentSyncContexts(workspaceConnection, components);
						for (List < IComponentSyncContext > syncContext: syncContexts.values()) {
							selection.addAll(syncContext);
						}
					}
					 Collection < IComponentSyncContext > componentHierarchyChildren = com.ibm.team.filesystem.rcp.core.internal.changes.model.WorkspaceUpdateUtil
							.getComponentHierarchyChildren(selection, forDeliver, conflictingComponentsList, multipleParticipantsList);

					 for (IComponentSyncContext syncContext: conflictingComponentsList) {
						 // Conflicts and multi-participant components are returned through the
						 // caller's lists, which are appended to and not cleared first.
						 ComponentSyncDTO componentSyncDTO = SyncViewDTOUtil.getComponentSyncDTO(syncContext, null);
						 conflictingComponents.add(componentSyncDTO);
					}

					for (IComponentSyncContext syncContext: multipleParticipantsList) {
						 ComponentSyncDTO componentSyncDTO = SyncViewDTOUtil.getComponentSyncDTO(syncContext, null);
						 multipleParticipants.add(componentSyncDTO);
					}

					Map < IWorkspaceConnection, Map < IWorkspaceConnection, List < IComponentHandle >>> result = componentSyncContextsToMap(componentHierarchyChildren, forDeliver);

					return result;
				}

				// The result is grouped first by the local outgoing workspace and then by flow
				// target. The target is the remote outgoing place for deliver and the remote
				// incoming place otherwise.
				private Map < IWorkspaceConnection, Map < IWorkspaceConnection, List < IComponentHandle >>> componentSyncContextsToMap(Collection < IComponentSyncContext > syncContexts, boolean useOutgoingFlowTarget) {
					Map < IWorkspaceConnection, Map < IWorkspaceConnection, List < IComponentHandle >>> result = new HashMap < IWorkspaceConnection, Map < IWorkspaceConnection, List < IComponentHandle >>>();
					for (IComponentSyncContext syncContext: syncContexts) {
						 IWorkspaceConnection localWorkspaceConnection = syncContext.getOutgoingTeamPlace();
						 IWorkspaceConnection flowTargetWorkspaceConnection = useOutgoingFlowTarget ? syncContext.getRemoteOutgoingTeamPlace() : syncContext.getRemoteIncomingTeamPlace();
						 IComponent componentHandle = syncContext.getComponent();
						 Map < IWorkspaceConnection, List < IComponentHandle >> flowTargetToComponentMap = result.get(localWorkspaceConnection);
						 // Inner maps and lists are created lazily, so only pairs that actually
						 // have components appear in the result.
						 if (flowTargetToComponentMap == null) {
							 flowTargetToComponentMap = new HashMap < IWorkspaceConnection, List < IComponentHandle >> ();
							 result.put(localWorkspaceConnection, flowTargetToComponentMap);
						 }
						 List < IComponentHandle > components = flowTargetToComponentMap.get(flowTargetWorkspaceConnection);
						 if (components == null) {
							 components = new ArrayList < IComponentHandle > ();
							 flowTargetToComponentMap.put(flowTargetWorkspaceConnection, components);
						 }
						 components.add(componentHandle);
					}
					return result;
				}
			};
	}

	public void postDeleteWorkspace(ParmsDeleteWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException {
		final SubMonitor progress = SubMonitor
				.convert(monitor, 100);

		final ITeamRepository repo = CommonUtil
				.getTeamRepository(parms.workspace.repositoryUrl);

		final IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.workspace.workspaceItemId), null);

		final IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);

		if (parms.peerWorkspace != null) {
			final IWorkspace workspace = (IWorkspace) repo.itemManager()
					.fetchCompleteItem(workspaceHandle, 0, progress.newChild(10));
			// The backup workspace is used only when the item being deleted is a stream. For an
			// ordinary workspace, a supplied peer is ignored and control falls through to a plain
			// delete.
			if (workspace.isStream()) {
				// Stream deletion with a backup requires both items to come from the same
				// repository, because the peer handle is resolved against this repository.
				if (!parms.workspace.repositoryUrl
						.equals(parms.peerWorkspace.repositoryUrl)) {
					throw new IllegalArgumentException(
							"Backup workspace must be from same repository");
				}
				IWorkspaceHandle peerWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.peerWorkspace.workspaceItemId), null);

				final IWorkspaceConnection peerWorkspaceConnection = SCMPlatform
						.getWorkspaceManager(repo)
						.getWorkspaceConnection(peerWorkspaceHandle, progress.newChild(10));
				wm.safelyDeleteStream(workspaceHandle,
						peerWorkspaceConnection, progress.newChild(80));
				// Return here so the stream is not also passed to deleteWorkspace below.
				return;
			}
		}
		// This path is reached when no peer is given, or when the target is not a stream. It uses
		// a fresh 100-unit child even if 10 units were already spent fetching the item.
		wm.deleteWorkspace(workspaceHandle, progress.newChild(100));
	}

	public void postPutComponent(ParmsPutComponent parms, IProgressMonitor monitor)
			throws TeamRepositoryException {
		WorkspaceUtil.putComponent(parms, monitor);
	}

	public void getRecomputeLocalChanges(ParmsRecomputeLocalChanges parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		RefreshUtil.recomputeLocalChanges(parms, progress);
	}

	public IgnoreRulesDTO getIgnorePatterns(ParmsIgnoreLocationList parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		IgnoreRulesDTO toReturn = FilesystemRestClientDTOignoresFactory.eINSTANCE.createIgnoreRulesDTO();
		populateIgnoreRulesDTO(toReturn, parms.sandboxRoot, parms.paths, parms.recurseIntoSubdirectories, progress);
		return toReturn;
	}

	private void populateIgnoreRulesDTO(IgnoreRulesDTO toReturn, String sandboxRoot, String[] paths, boolean recurse, IProgressMonitor progress)
			throws TeamRepositoryException, FileSystemException {
		// Work is one unit for loading the default ignore provider plus one unit per requested
		// path, so an empty path array still completes after the provider is loaded.
		final SubMonitor monitor = SubMonitor.convert(progress, Messages.FilesystemRestClient_GET_IGNORE_RULES_TASKNAME, paths.length + 1);
		final DefaultIgnoreProvider dip = DefaultIgnoreProvider.getDefault(monitor.newChild(1));
		final ISandbox sandbox = SharingManager.getInstance().getSandbox(
				new PathLocation(new Path(sandboxRoot)), false);
		for (String path : paths) {
			final SubMonitor pathMonitor = monitor.newChild(1);
			pathMonitor.beginTask(NLS.bind(Messages.FilesystemRestClient_GET_IGNORE_RULES_RUNNING_ON_DIRECTORY, path), recurse ? 2 : 1);
			// Each path is resolved relative to the sandbox root as a folder.
			IShareable shareable = sandbox.findShareable(new RelativeLocation(new Path(path).segments()), ResourceType.FOLDER);
			JazzIgnoreFile ignoreFile;
			try {
				// A failure to locate the ignore file is rethrown with the requested path added to
				// the message, so the caller can tell which entry failed.
				ignoreFile = dip.getIgnoreFileForFolder(shareable.getSandbox(), shareable.getLocalPath(), false, pathMonitor.newChild(1));
			} catch (FileSystemException e) {
				throw new FileSystemException("Cannot find ignore file for " + path, e); //$NON-NLS-1$
			}
			// Subdirectories are only visited when this folder has an ignore file
			if (ignoreFile != null) {
				// Rules from every visited folder are appended to the same DTO list in visit
				// order, so the result is a flat list and duplicates are not removed.
				for (Object rule : ignoreFile.getRules()) {
					toReturn.getRules().add(IgnoresUtil.translateRule((IgnoreRule) rule));
				}
				if (recurse) {
					// Once recursion is known to apply, the path budget is rescaled to 100: 1 for
					// the type check, 1 for the listing, 95 for examining children and 5 for the
					// recursive call, leaving 2 unused.
					pathMonitor.setWorkRemaining(100);
					IFileStorage storage = ((Shareable) shareable).getFileStorage();
					ResourceType type = shareable.getResourceType(pathMonitor.newChild(1));
					if (type == ResourceType.FOLDER) {
						Collection<IFileStorage> children;
						try {
							children = storage.getChildren(true, pathMonitor.newChild(1));
						} catch (FileSystemException e) {
							throw new FileSystemException("Recurse failed. Cannot find listing of " + shareable.getFullPath().toString(), e); //$NON-NLS-1$
						}
						ArrayList<String> childPaths = new ArrayList<String>(children.size());
						// Each child is budgeted two units, but only folder children consume one,
						// through the ignore check. For example, 10 children get 20 units, and at
						// most 10 of them are used.
						final SubMonitor iterMonitor = pathMonitor.newChild(95).setWorkRemaining(children.size() * 2);
						for (IFileStorage child : children) {
							// Only folder children are collected. A folder that itself matches an
							// ignore rule is skipped, so its subtree is never visited.
							if (child.getResourceType(progress) == ResourceType.FOLDER) {
								IShareable childAsShareable = child.getShareable();
								if (childAsShareable.shouldBeIgnored(iterMonitor.newChild(1))) {
									continue;
								}
								childPaths.add(childAsShareable.getLocalPath().toString());
							}
						}
						// The recursive call passes true, so the walk continues through every
						// non-ignored subfolder. It stops below any folder that has no ignore
						// file, because the rule collection and recursion happen only when an
						// ignore file exists.
						populateIgnoreRulesDTO(toReturn, sandboxRoot, childPaths.toArray(new String[childPaths.size()]), true, pathMonitor.newChild(5));
					}
				}
				pathMonitor.done();
			}
		}
		monitor.done();
	}

	public void postAddIgnorePatterns(ParmsIgnoreRuleList parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		// Work is one unit for validation, one for setting the rules, and the rule count for
		// execute, which receives the parent monitor.
		final SubMonitor monitor = SubMonitor.convert(progress, parms.rules.length + 2);
		final IgnoresUtil.ValidatedIgnoreRuleList val = IgnoresUtil.validateIgnoreRuleList(parms, "postAddIgnorePatterns", monitor.newChild(1)); //$NON-NLS-1$
		IgnoreOperation op = new IgnoreOperation();
		op.setIgnoreRules(val.wc, val.compHandle, val.rules, monitor.newChild(1));
		op.execute(monitor);
	}

}
