package com.ibm.team.filesystem.rcp.core.internal.rest;

import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.util.CommitUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ConflictResolutionUtil;
import com.ibm.team.filesystem.client.internal.rest.util.DeliverUtil;
import com.ibm.team.filesystem.client.internal.rest.util.SuspendResumeDiscardChangeSetUtil;
import com.ibm.team.filesystem.client.internal.rest.util.UndoChangesUtil;
import com.ibm.team.filesystem.client.internal.rest.util.WorkspaceUpdateUtil;
import com.ibm.team.filesystem.client.internal.snapshot.ISnapshot;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReport;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAutoMerge;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeLogCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInComponentRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInVersionablesRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompareCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsContext;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliver;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDiscardChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveSuspendedChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveAsMerged;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveWithProposed;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResumeChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSuspendChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoCheckedInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoLocalChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceUpdate;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CheckInResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DeliverResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DiscardResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.ResumeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.SuspendResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoCheckedInChangesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoLocalChangesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.WorkspaceUpdateResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveAsMergedResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveAutoMergeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveWithProposedEvaluationDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveWithProposedResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.changelog.BaseChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changelog.ChangeLogCustomizer;
import com.ibm.team.filesystem.rcp.core.internal.changelog.CsvChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changelog.GenerateChangeLogOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComparePathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CopyFileAreaPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.LocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncViewDTOUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class FilesystemRestClient extends JSONReceiver implements IFilesystemRestClient {
	
	@Override
	public CheckInResultDTO postCheckInChanges(ParmsCheckInChanges parms, IProgressMonitor progress)
			throws TeamRepositoryException {

		CheckInResultDTO result = CommitUtil.checkInChanges(parms, progress);

		// Auto check-in is re-armed only after a check-in that was not cancelled, and only while
		// auto-save is on. Otherwise contexts keep their last error and stay disarmed.
		if (!result.isCancelled() && ComponentSyncModel.getInstance().getLocalSynchronizationManager().getAutoSave()) {
			// Versionable requests take precedence. When both arrays are non-empty, the component
			// list is ignored for re-arming. Both arrays must be non-null, because their lengths
			// are read without a check.
			if (parms.versionables.length > 0) {
				for (ParmsCheckInVersionablesRequest request: parms.versionables) {
					reArmAutoCheckin(ComponentSyncModel.getInstance().getComponentSyncContexts(
							request.workspace.getWorkspaceConnection(progress),
							request.getComponentHandle()));
				}
			} else if (parms.components.length > 0) {
				for (ParmsCheckInComponentRequest request: parms.components) {
					reArmAutoCheckin(ComponentSyncModel.getInstance().getComponentSyncContexts(
							request.workspace.getWorkspaceConnection(progress),
							request.getComponentHandle()));
				}
			} else { // checkin all workspaces
				reArmAutoCheckin(ComponentSyncModel.getInstance().getComponentSyncContexts());
			}
		}

		return result;
	}

	/**
	 * The last error is cleared before arming, so a re-armed source starts without a stale
	 * failure. Contexts without a local change source are skipped.
	 */
	private void reArmAutoCheckin(IComponentSyncContext[] contexts) {
		for (IComponentSyncContext context : contexts) {
			LocalChangeSource lcs = (LocalChangeSource) context.getLocalChangeSource();
			if (lcs != null) {
				lcs.setAutoCheckinLastError(null);
				lcs.setAutoCheckinArmed(true);
			}
		}
	}

	@Override
	public UndoCheckedInChangesResultDTO postUndoCheckedInChanges(ParmsUndoCheckedInChanges parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return UndoChangesUtil.undo(parms, progress);
	}

	@Override
	public UndoLocalChangesResultDTO postUndoLocalChanges(ParmsUndoLocalChanges parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return UndoChangesUtil.undo(parms, progress);
	}

	@Override
	public WorkspaceUpdateResultDTO postWorkspaceUpdate(ParmsWorkspaceUpdate parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return WorkspaceUpdateUtil.workspaceUpdate(parms, getSyncViewProxy(), progress);
	}

	@Override
	public DeliverResultDTO postDeliver(ParmsDeliver parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return DeliverUtil.deliver(parms, getSyncViewProxy(), progress);
	}

	@Override
	public ResolveAutoMergeResultDTO postAutoResolve(ParmsAutoMerge parms, IProgressMonitor monitor) throws TeamRepositoryException {
		return ConflictResolutionUtil.autoResolve(parms, getSyncViewProxy(), monitor);
	}

	@Override
	public ResolveAsMergedResultDTO postResolveAsMerged(ParmsResolveAsMerged parms, IProgressMonitor monitor) throws TeamRepositoryException {
		return ConflictResolutionUtil.resolveAsMerged(parms, getSyncViewProxy(), monitor);
	}

	@Override
	public ResolveWithProposedResultDTO postResolveWithProposed(ParmsResolveWithProposed parms, IProgressMonitor monitor)
	throws TeamRepositoryException {
		return ConflictResolutionUtil.resolveWithProposed(parms, getSyncViewProxy(), monitor);
	}

	@Override
	public ResolveWithProposedEvaluationDTO getResolveWithProposed(ParmsResolveWithProposed parms, IProgressMonitor monitor)
	throws TeamRepositoryException {
		return ConflictResolutionUtil.evaluateResolveWithProposed(parms, getSyncViewProxy(), monitor);
	}

	@Override
	public SuspendResultDTO postSuspendChangeSets(ParmsSuspendChangeSets parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return SuspendResumeDiscardChangeSetUtil.suspend(parms, progress);
	}

    @Override
    public ResumeResultDTO postResumeChangeSets(ParmsResumeChangeSets parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return SuspendResumeDiscardChangeSetUtil.resume(parms, progress);
    }

    @Override
    public DiscardResultDTO postDiscardChangeSets(ParmsDiscardChangeSets parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return SuspendResumeDiscardChangeSetUtil.discard(parms, progress);
    }

	@Override
	public void postRemoveSuspendedChangeSets(ParmsRemoveSuspendedChangeSets parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		SuspendResumeDiscardChangeSetUtil.removeSuspended(parms, progress);
	}

	/**
	 * This maps a REST context to the history reference that compareHistories expects. It returns
	 * null for a null context or an unrecognised type, and callers must handle that.
	 */
	public static IHistoryReference createHistoryReference(ParmsContext parms) throws TeamRepositoryException {
		if (parms == null) return null;

		ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);

		if ("historyreference".equals(parms.type)) {
			// A "historyreference" context needs both a workspace id in itemId and a component id
			// in subContext.itemId. A missing subContext fails here.
			WorkspaceComponentState result = ScmDto2Factory.eINSTANCE.createWorkspaceComponentState();
			result.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.itemId), null));
			result.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.subContext.itemId), null));
			result.setState(parms.state);
			return result;
		} else if ("workspace".equals(parms.type)) {
			return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.itemId), null);
		} else if ("snapshot".equals(parms.type)) {
			return (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.itemId), null);
		}
		return null;
	}

	private String compareCEHistoryReference(ParmsCompareCE parms, List<IComponentHandle> includedComponents, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		final ITeamRepository repo1 = CommonUtil.getTeamRepository(parms.context1.repositoryUrl);
		final ITeamRepository repo2 = parms.context2 == null ? repo1 : CommonUtil.getTeamRepository(parms.context2.repositoryUrl);

		IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo1);

		IHistoryReference localReference = createHistoryReference(parms.context1);
		IHistoryReference remoteReference = createHistoryReference(parms.context2);

		// Only context1 must yield a reference. A null context2, or one whose type is not
		// recognised, gives a null remote reference, and compareHistories receives it as is.
		if (localReference == null) {
			throw new IllegalArgumentException("parms.context1 is not a history reference");
		}

		// compareHistories gets an empty list instead of null when postCompareCE selected no
		// components. This happens when neither component nor includedComponents was given.
		if (includedComponents == null) {
			includedComponents = Collections.emptyList();
		}

		// The flag set passed to compareHistories stays fixed for every Change Explorer history
		// comparison. Its meaning is defined by the workspace manager, not here, so change it only
		// together with that contract.
		int flags = 135;

		// The three later children take 5 each, so with this 85 the budget of 100 is fully spent,
		// as 85 + 5 + 5 + 5 = 100. Keep the sum at 100 when rebalancing.
		IChangeHistorySyncReport syncReport = wm.compareHistories(localReference, remoteReference, flags, includedComponents, progress.newChild(85));
		SnapshotSyncReport comparison = SnapshotSyncReport.createFrom(syncReport, new IRepositoryResolver() {
			
			@Override
			public ITeamRepository getRepoFor(String uri, UUID id) throws TeamRepositoryException {
				// A sync report can name items from two repositories. Any repository id that does
				// not match repo1 resolves to repo2, which equals repo1 when there is no second
				// context, so lookups never fail here.
				return repo1.getId().equals(id) ? repo1 : repo2;
			}
		});
		SnapshotId snapshotId1 = SyncViewDTOUtil.getSnapshotId(repo1, parms.context1, progress.newChild(5));
		SnapshotId snapshotId2 = SyncViewDTOUtil.getSnapshotId(repo2, parms.context2, progress.newChild(5));
		String comparisonName = SyncViewDTOUtil.computeComparisonName(snapshotId1, snapshotId2, progress.newChild(5));
		// The comparison is stored as server-side Change Explorer state, and only its UUID string
		// goes back. getChangeLogEntryDto later reads it back through inputID.
		return ChangeExplorerRestState.createState(repo1, comparisonName, comparison, snapshotId1, snapshotId2).getId().getUuidValue();
	}

	@Override
	public String postCompareCE(ParmsCompareCE parms, IProgressMonitor monitor)
			throws TeamRepositoryException {
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.context1.repositoryUrl);

		List<IComponentHandle> componentHandles = null;

		// A single component takes precedence over includedComponents. If both are empty or
		// absent, the list stays null, and the history path treats that as an empty list.
		if (parms.component != null) {
			UUID uuid = UUID.valueOf(parms.component);
			IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, uuid, null);
			componentHandles = Collections.singletonList(componentHandle);
		} else if (parms.includedComponents != null && parms.includedComponents.length > 0) {
			componentHandles = new ArrayList<IComponentHandle>(parms.includedComponents.length);

			for (String componentId: parms.includedComponents) {
				UUID uuid = UUID.valueOf(componentId);
				IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, uuid, null);
				componentHandles.add(componentHandle);
			}
		}

		// Both a missing second context and a "historyreference" context on either side go through
		// the history comparison, because it accepts a null remote reference. Only two item
		// contexts, such as workspace or snapshot, reach compareCE, which dereferences context2
		// without a null check.
		if ("historyreference".equals(parms.context1.type) || parms.context2 == null || "historyreference".equals(parms.context2.type)) {
			return compareCEHistoryReference(parms, componentHandles, monitor);
		} else {
			return compareCE(parms, componentHandles, monitor);
		}
	}

	private String compareCE(ParmsCompareCE parms, List<IComponentHandle> includedComponents, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		final ITeamRepository repo1 = CommonUtil.getTeamRepository(parms.context1.repositoryUrl);
		final ITeamRepository repo2 = CommonUtil.getTeamRepository(parms.context2.repositoryUrl);
		
		// These lookups use the raw monitor rather than a SubMonitor child, so their work does not
		// count toward the budget of 100. That budget splits as 10 + 10 + 80.
		SnapshotId snapshotId1 = SyncViewDTOUtil.getSnapshotId(repo1, parms.context1, monitor);
		SnapshotId snapshotId2 = SyncViewDTOUtil.getSnapshotId(repo2, parms.context2, monitor);
		ISnapshot snapshot1 = snapshotId1.getSnapshot(progress.newChild(10));
		ISnapshot snapshot2 = snapshotId2.getSnapshot(progress.newChild(10));
		
		SnapshotSyncReport comparison = SnapshotSyncReport.compare(snapshot1, snapshot2, includedComponents, progress.newChild(80));
		String comparisonName = SyncViewDTOUtil.computeComparisonName(snapshot1, snapshot2);

		ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.createState(repo1, comparisonName, comparison, snapshotId1, snapshotId2);
		return state.getId().getUuidValue();
	}

	public ChangeLogEntryDTO getChangeLogCE(ParmsChangeLogCE parms, IProgressMonitor progress)
    throws TeamRepositoryException {
	    ChangeLogCustomizer customizer = createChangeLogCustomizer(parms);
	    ChangeLogEntryDTO dto = getChangeLogEntryDto(parms, customizer, progress);
	    return dto;
    }

	/**
	 * Path resolution depends on what the stored comparison was built from. Each side that has a
	 * snapshot id resolves paths through that snapshot.
	 */
	private ChangeLogEntryDTO getChangeLogEntryDto(ParmsChangeLogCE parms, ChangeLogCustomizer customizer, IProgressMonitor progress)
	        throws TeamRepositoryException {
		
		UUID inputId = UUID.valueOf(parms.inputID);
		// inputID must be the id returned by postCompareCE. The state is used without a null
		// check.
		ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(inputId);
		
		GenerateChangeLogOperation clOp = new GenerateChangeLogOperation();
		
		SnapshotPathResolver outgoingPathResolver = null;
		if (state.getSnapshotId1() != null) {
			outgoingPathResolver = SnapshotPathResolver.create(state.getSnapshotId1());
		}
		SnapshotPathResolver incomingPathResolver = null;
		if (state.getSnapshotId2() != null) {
			incomingPathResolver = SnapshotPathResolver.create(state.getSnapshotId2());
		}

		IPathResolver localPathResolver = null;
		// The local file area is consulted only when neither side has a snapshot id.
		if (state.getSnapshotId1() == null && state.getSnapshotId2() == null) {
			localPathResolver = CopyFileAreaPathResolver.create();
		}

		// The local, outgoing and incoming resolvers may each be null. At least one is set,
		// because the local resolver fills the case where both snapshot ids are missing.
		IPathResolver pathResolver = new ComparePathResolver(true, localPathResolver, outgoingPathResolver, incomingPathResolver);

		clOp.setChangeLogRequest(state.getRepository(), state.getSyncReport(), pathResolver, customizer);
		ChangeLogEntryDTO dto = clOp.run(progress);
		return dto;
	}

	private ChangeLogCustomizer createChangeLogCustomizer(ParmsChangeLogCE parms) {
		ChangeLogCustomizer customizer = new ChangeLogCustomizer();
		customizer.setFlowsToInclude(getFlowType(parms.flowDirection))
			.setIncludeDirection(parms.includeDirection)
			.setPruneEmptyDirections(parms.pruneEmptyDirections)
			.setIncludeComponents(parms.includeComponents)
			.setPruneUnchangedComponents(parms.pruneUnchangedComponents)
			.setIncludeBaselines(parms.includeBaselines)
			.setIncludeChangeSets(parms.includeChangeSets)
			.setIncludeWorkItems(parms.includeWorkItems)
			.setIncludeOslcLinks(parms.includeOslcLinks)
			.setWorkItemRerootDepth(parms.workitemRerootDepth)
			.setIncludePaths(parms.includePaths)
			.setIncludeVersionIdentifiers(parms.includeVersionIdentifiers)
			.setIncludeFullVersionIdentifiers(parms.showFullVersionIDs)
			.setOutputInCSV(parms.outputInCSV);
		return customizer;
	}

	/**
	 * Direction nodes are configurable only for CSV output. The plain visitor keeps its own
	 * default for them.
	 */
	private BaseChangeLogEntryVisitor createChangeLogVisitor(ParmsChangeLogCE parms) {
		BaseChangeLogEntryVisitor visitor = parms.outputInCSV ? new CsvChangeLogEntryVisitor() : new BaseChangeLogEntryVisitor();
		if (parms.outputInCSV)
			visitor.setShowDirectionNodes(parms.showDirectionNodes);
		visitor.setShowComponents(parms.includeComponents);
		visitor.setShowBaselines(parms.includeBaselines);
		visitor.setShowBaselineCreator(parms.showBaselineCreator);
		visitor.setShowBaselineCreationDate(parms.showBaselineCreationDate);
		visitor.setShowChangeSets(parms.includeChangeSets);
		visitor.setShowChangeSetCreator(parms.showChangeSetCreator);
		visitor.setShowChangeSetCreationDate(parms.showChangeSetCreationDate);
		visitor.setShowChangeSetWorkItems(parms.showChangeSetWorkItems);
		visitor.setShowChangeSetOslcLinks(parms.showChangeSetOslcLinks);
		visitor.setShowWorkItems(parms.includeWorkItems);
		visitor.setShowOslcLinks(parms.includeOslcLinks);
		visitor.setShowVersionables(parms.showVersionables);
		visitor.setShowVersionIDs(parms.showVersionIDs);
		visitor.setShowFullVersionIDs(parms.showFullVersionIDs);
		visitor.setShowItemIds(parms.showItemIDs);
		visitor.setContributorFormat(parms.contribFormat);
		visitor.setDateFormat(parms.dateFormat);
		return visitor;
	}
}
