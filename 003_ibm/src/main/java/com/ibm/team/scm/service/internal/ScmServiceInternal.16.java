package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.InvalidWorkspaceOperationException;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.ClonedChangeSet;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalWorkspaceData;
import com.ibm.team.scm.service.internal.compare.RemoteWorkspaceData;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import com.ibm.team.scm.service.internal.utils.DiscardImpl;
import com.ibm.team.scm.service.internal.utils.FoldersBaselineMapUtility;
import com.ibm.team.scm.service.internal.utils.GapUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmServiceInternal implements IScmService, IScmFsService,
        IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {
    private final ScmTransactionContext rtc;

    public void initializeMostRecentBaselinesAffecting(IWorkspaceHandle target, IComponentHandle component,
            IBaselineHandle[] baselines, IFolderHandle[] folders, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Read access to this component in the target workspace is required before the baseline
        // map is initialized.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(target, new IComponentHandle[] { component });
        FoldersBaselineMapUtility.initialize(rtc, this, rtc.fetchLatest(target), component, baselines, folders);
    }

    public SiloedWorkspaceOperationDescriptor adviseGapScenario(GapDescription description,
            ISynchronizationTimes[] syncTimes, ServiceHistoryProvider universe, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        return GapUtil.advise(description, rtc);
    }

    public ContributorRefreshResult updateLocks(LockParameter parm, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        return null;
    }

    public ContributorRefreshResult getContributorState(ContributorRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle createItem)
            throws TeamRepositoryException {
        return ContributorUtils.getContributorState(refreshParameter, rtc);
    }

    public ConfigurationHandle historyGetConfiguration(ChangeHistoryHandle chh) throws TeamRepositoryException {
        // The change history's item id is used to look up the history graph node, and that node's
        // hash selects the configuration.
        HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(chh.getItemId());
        return rtc.getConfigForHistoryGraphNode(hgn.getHashIdentifier());
    }

    public ConfigurationHandle getConfiguration(String hash, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Cancellation is checked before the lookup, so a cancelled monitor fails without reading
        // anything.
        rtc.checkCancelled(monitor);
        return rtc.getConfigForHistoryGraphNode(hash);
    }

    public ConfigurationHandle getConfigurationForComponentEntry(ComponentEntryHandle handle,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        ComponentEntry entry = rtc.fetchLatest(handle);
        return rtc.getConfigForComponentEntry(entry);
    }

    public ComponentEntry[] getComponentEntries(IWorkspaceHandle wh, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        // Passing no components checks access to the workspace alone; components the caller may
        // not read are filtered out below instead of failing the call.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(wh, new IComponentHandle[0]);
        // Records a dependency on the workspace's time so the result is tied to the workspace
        // state it was read from.
        rtc.addWorkspaceTimeDependency(rtc.fetchLatest(wh));
        final List<ComponentEntry> result = new ArrayList<ComponentEntry>();
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        WorkspaceUtils.forEachWorkspaceComponentEntry(wh, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            @Override
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
                // Entries whose component fails the managed-item check are skipped silently. The
                // visitor always returns true so every entry is visited.
                if (validator.validateManagedItem(component)) {
                    rtc.addChangeHistoryTimeDependency(wce);
                    HistoryGraphNode node = rtc.fetchHistoryGraphNode(wce.getHistoryGraphNode());
                    // point the entry's change history at the current history graph node
                    if (!wce.getChangehistory().getItemId().equals(node.getId())) {
                        wce.getChangehistory().setItemId(node.getId());
                    }
                    result.add(wce);
                }
                return true;
            }
        });
        return result.toArray(new ComponentEntry[result.size()]);
    }

    public ComponentOwnerHandle getComponentOwnerRecord(ComponentHandle component) throws TeamRepositoryException {
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(component);
        return ComponentUtils.findOwner(component, rtc);
    }

    public IChangeSetHandle createChangeSetForStream(IWorkspaceHandle workspaceHandle,
            IComponentHandle componentHandle, String changeSetComment, ICommitParameter commitInstruction,
            WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        List<IComponentHandle> componentFilter = Collections.singletonList(componentHandle);
        // The workspace and component are locked before the refresh parameter is set up and before
        // anything is read from the stream.
        lock(null, Collections.singletonMap(workspaceHandle, componentFilter));
        AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, componentFilter, false, rtc);
        IWorkspace stream = rtc.fetchLatest(workspaceHandle);
        // Only streams are accepted; a repository workspace is rejected here, before any read
        // access check or commit work.
        if (!stream.isStream()) {
            throw new InvalidWorkspaceOperationException(Messages.getString("ScmServiceInternal.19")); //$NON-NLS-1$
        }
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(stream, componentHandle, rtc);
        if (entry == null) {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        ReadAccessUtils.getFactory().getValidator(rtc)
                .checkReadAccess(workspaceHandle, new IComponentHandle[] { componentHandle });
        CommitParameter instruction = (CommitParameter) commitInstruction;
        List<IVersionableHandle> toCheck = new ArrayList<IVersionableHandle>();
        toCheck.addAll(instruction.getItemsToDelete());
        toCheck.addAll(instruction.getItemsToSaveVersionables());
        toCheck.addAll(instruction.getItemsToMarkAsMerged());
        // This check runs before the reverts and subtree deletes are added to toCheck, so only
        // deletes, saves and mark-as-merged items are tested for hierarchical component changes;
        // moving it below changes what is rejected.
        assertNoHierarchicalComponentsChange(workspaceHandle, componentHandle, toCheck);
        toCheck.addAll(instruction.getItemsToRevert());
        List deleteSubtree = instruction.getFoldersToDeleteSubtree();
        toCheck.addAll(deleteSubtree);
        ConfigurationHandle config = rtc.getConfigForComponentEntry(entry);
        Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(config, toCheck, null, 2);
        // Deleting a folder subtree touches every descendant, so the descendants' selections are
        // merged in and their locks are checked too, not just the folder's.
        if (!deleteSubtree.isEmpty()) {
            selections.putAll(rtc.retrieveStateSelectionsForItemsAndDescendants(config, deleteSubtree));
        }
        // before we create the change set, validate all locks after retrieving the selections:
        UUID currentContributor = rtc.getLoggedInContributorHandle().getItemId();
        // Lock rule per item: an item with a state must be locked by the caller. An item with no
        // state passes if it is unlocked or locked by the caller. Any failure aborts before a
        // change set is created.
        for (StateSelection ss : selections.values()) {
            UUID state = ss.getState();
            UUID lockedBy = ss.getLockedBy();
            if (state != null) {
                // make sure the item is locked by us
                if (!currentContributor.equals(lockedBy)) {
                    String pathOrNull = ConfigurationUtils.getPathOrNull(config, ss.getItem(), rtc);
                    Set<UUID> explicitlyReferenced = ConfigUtil.getItemIds(toCheck);
                    // Items the caller named get the not-locked message. Items reached only as
                    // descendants of a deleted folder get a different message, so the user can
                    // tell which one blocked the commit.
                    if (explicitlyReferenced.contains(ss.getItem().getItemId())) {
                        throwItemNotLocked(pathOrNull, config, ss.getItem());
                    } else {
                        // Implicitly added as a descendant of a deleted folder
                        if (pathOrNull != null) {
                            throw new TeamRepositoryException(NLS.bind(
                                    Messages.getString("ScmServiceInternal.21"), pathOrNull)); //$NON-NLS-1$
                        }
                        // Enrich log but leave message unchanged
                        TeamRepositoryException tre = new TeamRepositoryException(Messages
                                .getString("ScmServiceInternal.29")); //$NON-NLS-1$
                        // The exception is logged with item details first; the message shown to
                        // the user stays generic.
                        ConfigurationUtils.logUnknownPath(tre, config, ss.getItem(), rtc);
                        throw tre;
                    }
                }
            } else if (lockedBy != null) {
                // make sure the item is not locked by anyone else
                if (!currentContributor.equals(lockedBy)) {
                    String pathOrNull = ConfigurationUtils.getPathOrNull(config, ss.getItem(), rtc);
                    throwItemNotLocked(pathOrNull, config, ss.getItem());
                }
            }
        }
        CreateChangeSetOperation createOperation = new CreateChangeSetOperation(workspaceHandle, componentHandle,
                changeSetComment, false, HistoricEntry.OperationKind.CREATE_CHANGE_SET_STREAM, rtc);
        WorkspaceItemResult workspaceItemResult = (WorkspaceItemResult) createOperation.run(monitor);
        ChangeSet cs = (ChangeSet) workspaceItemResult.getItem();
        // The commit writes into the change set just created, not into whatever target the
        // caller's instruction held.
        commitInstruction.setTargetChangeSet(cs);
        CommitOperation commit = new CommitOperation(workspaceHandle,
                new ICommitParameter[] { commitInstruction }, rtc);
        commit.run(monitor);
        // close the new change set:
        CloseChangeSetsOperation closeOp = new CloseChangeSetsOperation(workspaceHandle,
                Collections.singletonList(cs), rtc, true, true, HistoricEntry.OperationKind.CREATE_CHANGE_SET_STREAM);
        closeOp.run(monitor);
        // discard the change set from the stream again:
        DiscardImpl.internalDiscardComponentChangeSets(workspaceHandle, false, Collections.singletonList(rtc
                .fetchLatest(cs)), ScmDtoFactory.eINSTANCE.createUpdateReport(), HistoricEntry.OperationKind.DISCARD, rtc);
        // The returned handle names a change set that has been committed, closed and then
        // discarded, so the stream no longer holds it.
        return (IChangeSetHandle) cs.getItemHandle();
    }

    /**
     * Always throws. When the path is known it goes into the message; otherwise a generic message
     * is used and the unknown path is logged against the exception.
     */
    private void throwItemNotLocked(String pathOrNull, ConfigurationHandle config,
            IVersionableHandle iVersionableHandle) throws TeamRepositoryException {
        if (pathOrNull != null) {
            throw new TeamRepositoryException(NLS.bind(Messages.getString("ScmServiceInternal.20"), pathOrNull)); //$NON-NLS-1$
        } else {
            TeamRepositoryException tre = new TeamRepositoryException(Messages.getString("ScmServiceInternal.28")); //$NON-NLS-1$
            ConfigurationUtils.logUnknownPath(tre, config, iVersionableHandle, rtc);
            throw tre;
        }
    }

    public TransferChangeSetsResult transferChangesFromRemoteRepository(IChangeSetHandle[] sourceChangeSets,
            RemoteRepoDescriptor remoteDescriptor, ContributorRefreshParameter currentState,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        lockComponentsForChangeSetsAndSuspendedSet(null, new IChangeSetHandle[0], true);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(sourceChangeSets);
        TransferChangeSetsResult result = ScmDtoFactory.eINSTANCE.createTransferChangeSetsResult();
        boolean incrementedTimeAlready = false;
        // Active change sets are copied, and the copy (not the source) is recorded as suspended.
        // Inactive ones are returned as they are. An empty array yields a result with only
        // contributor info.
        for (IChangeSetHandle csh : sourceChangeSets) {
            ChangeSet cs = rtc.fetchLatest(csh);
            // Active change sets are cloned and recorded as suspended
            if (cs.isActive()) {
                cs = ChangeSetUtils.cloneActiveChangeSet(cs, rtc);
                ClonedChangeSet cloned = ScmDtoFactory.eINSTANCE.createClonedChangeSet();
                cloned.setSourceChangeSetHandle(csh);
                cloned.setTargetChangeSet(cs);
                result.getClonedChangeSets().add(cloned);
                IChangeSetHandle newCsHandle = (IChangeSetHandle) cs.getItemHandle();
                SuspendUtils.createSuspendedRecord(newCsHandle, rtc);
                // The suspended time is bumped at most once per call, however many active change
                // sets are cloned. For example, three active sets give three suspended records and
                // one increment.
                if (!incrementedTimeAlready) {
                    SuspendUtils.incrementSuspendedTime(rtc);
                    incrementedTimeAlready = true;
                }
            } else {
                // Otherwise, put in change set list to replicate in new context
                result.getReplicatedChangeSets().add(cs);
            }
        }
        ContributorRefreshResult contributorState = ContributorUtils.getContributorState(currentState, rtc);
        result.setContributorInfo(contributorState);
        return result;
    }

    public IBaselineSet cloneBaselineSetFromRemoteRepository(IBaselineSetHandle sourceBaselineSet,
            IWorkspaceHandle owningWorkspace, RemoteRepoDescriptor remoteDescriptor,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        BaselineSet baselineSet;
        IBaselineSet sourceBaseline = rtc.fetchLatest(sourceBaselineSet);
        // A new baseline set is built in this repository. Creator and creation date come from the
        // current user and transaction, not from the source; name, comment and baselines are
        // copied.
        baselineSet = ScmFactory.eINSTANCE.createBaselineSet();
        rtc.initAndAddNewItem(baselineSet);
        baselineSet.setCreator(rtc.getLoggedInContributorHandle());
        baselineSet.setCreationDate(rtc.getTransactionTime());
        baselineSet.setRealName(sourceBaseline.getName());
        baselineSet.setComment(sourceBaseline.getComment());
        baselineSet.setOwner(owningWorkspace);
        // Only the baseline references are copied; the baselines themselves are not duplicated.
        baselineSet.getBaselines().addAll(sourceBaseline.getBaselines());
        // The new set is registered with the owning workspace after it is fully populated.
        BaselineUtils.addBaselineSet(owningWorkspace, baselineSet, rtc);
        return baselineSet;
    }

    public IAcceptCombinedUpdateReport prepareAcceptCombinedUpdateReport(IWorkspaceHandle localHandle,
            IWorkspaceHandle remoteHandle, RemoteRepoDescriptor remoteRepoDescriptor, int flags,
            IComponentHandle[] componentFilter, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Sync times are validated before any workspace data is built, so bad input fails before
        // there is anything to dispose.
        validateSyncTimes(syncTimes);
        // An empty component filter turns filtering off rather than matching nothing.
        ComponentFilter filter = new ComponentFilter(componentFilter, componentFilter.length > 0);
        LocalWorkspaceData data = new LocalWorkspaceData(0, rtc, localHandle, filter);
        IWorkspaceData remoteData;
        if (remoteRepoDescriptor == null) {
            // Without a remote repository, the remote side is a local workspace.
            remoteData = new LocalWorkspaceData(1, rtc, remoteHandle, filter);
        } else {
            remoteData = new RemoteWorkspaceData(remoteHandle, remoteRepoDescriptor, filter, true, rtc);
        }
        IWorkspace w = rtc.fetchLatest(localHandle);
        boolean isStream = w.isStream();
        // Workspaces always get an update report. Streams get one only when bit 0x40 is set in
        // flags; for example, flags 0x41 includes it and 0x01 does not.
        boolean includeUpdateReport = !isStream || (flags & 0x40) != 0;
        // Both sides are disposed even when the comparison throws.
        try {
            AcceptCombinedUpdateReport report = HistoryGraphUtil.compareWorkspaces(data, remoteData,
                    remoteRepoDescriptor, flags, includeUpdateReport, rtc, monitor);
            return report;
        } finally {
            data.dispose();
            remoteData.dispose();
        }
    }

    public HistoryGraphNodesDTO fetchHistoryGraphNodes(String hash, IRepositoryProgressMonitorHandle monitorHandle)
            throws TeamRepositoryException {
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(hash);
        HistoryGraphNodesDTO historyGraphNodes = ScmDto2Factory.eINSTANCE.createHistoryGraphNodesDTO();
        int counter = 0;
        try {
            // At most 50 nodes are returned per call, even if the iterator has more. An iterator
            // with no nodes yields an empty DTO.
            while ((iterator.hasNext(2 * 1024)) && (counter < 50)) {
                HistoryGraphNode next = iterator.next(2 * 1024);
                HistoryGraphNodeDTO node = ScmDto2Factory.eINSTANCE.createHistoryGraphNodeDTO();
                node.setAncestorHash(next.getAncestorHash());
                node.setHashIdentifier(next.getHashIdentifier());
                node.setChangeSetId(next.getChangeSetId());
                node.setChangeSetStateId(next.getChangeSetStateId());
                node.setRank(next.getRank());
                historyGraphNodes.getNodes().add(node);
                counter++;
            }
        } finally {
            // Closed even if building a DTO fails, so the iterator is not left open.
            iterator.close();
        }
        return historyGraphNodes;
    }

    public java.util.List<IVersionable> fetchRemoteVersionables(java.util.List<IVersionableHandle> handles,
            RemoteRepoDescriptor remoteDescriptor) throws TeamRepositoryException {
        // This always fails with a TeamRepositoryException wrapping an IllegalStateException;
        // callers get no versionables from here.
        throw new TeamRepositoryException(new IllegalStateException("Should not be reachable")); //$NON-NLS-1$
    }
}
