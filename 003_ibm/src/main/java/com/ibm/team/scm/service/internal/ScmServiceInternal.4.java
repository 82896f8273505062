package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalWorkspaceData;
import com.ibm.team.scm.service.internal.compare.RemoteWorkspaceData;
import com.ibm.team.scm.service.internal.content.VersionedContentService;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.DiscardImpl;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Serves SCM, file-system, history-graph and validation service calls, doing all repository access
 * through the transaction context held in rtc.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    private final ScmTransactionContext rtc;

    // Child entries of the root folder of the configuration
    public FolderEntryReport configurationChildEntriesForRoot(ServiceConfigurationProvider configProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Sync times are validated before the configuration is resolved, so a bad request fails
        // before any lookup.
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        IFolderHandle root = getRootFolderFromConfig(configHandle);
        // Only one folder is asked for, so the single report sits at index 0 of the returned
        // array.
        return internalBasicChildEntries(configHandle, Collections.singletonList(root))[0];
    }
    public WorkspaceItemResult createChangeSet(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, String comment, boolean setCurrent, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }


    public static IVersionableHandle[] internalRetrieveChildHandlesFromConfig(
            ConfigurationHandle configHandle,
            IVersionableHandle versionableItemHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // The returned array is sized and ordered by these selections, and each handle carries
        // both the child's item id and its selected state id.
        Collection selections =
            ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(
                    configHandle, Collections.singleton(versionableItemHandle), rtc);
        VersionableHandle[] childHandles = new VersionableHandle[selections.size()];
        int ndx = 0;
        for (Iterator iter = selections.iterator(); iter.hasNext();) {
            StateSelection ss = (StateSelection)iter.next();
            VersionableHandle h = SCMItemUtil.newVersionableHandle(ss.getItem(), false);
            h.setStateId(ss.getState());
            childHandles[ndx++] = h;
        }
        return childHandles;
    }

    public static Map<UUID, StateSelection> internalRetrieveStateSelectionsForItemsAndChildren(
            ConfigurationHandle configHandle,
            Collection/*<IVersionableHandle>*/ mainItemHandles,
            Collection/*<IVersionableHandle>*/ extraItemHandles,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        Map<UUID, StateSelection> result =
            rtc.retrieveStateSelections(configHandle, mainItemHandles,
                    null,
                    6);
        return result;
    }

    public static Map<UUID, StateSelection> internalRetrieveStateSelectionsForItems(
            ConfigurationHandle configHandle,
            Collection/*<IVersionableHandle>*/ versionableItemHandles,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        Map<UUID, StateSelection> result =
            rtc.retrieveStateSelections(configHandle,
                                versionableItemHandles,
                                null,
                                2);
        return result;
    }

    /**
     * Saves the given array of versionable items and returns an
     * array of updated versionable items that have been persisted.
     * Deleted items are returned unchanged.
     *
     * @param versionableItems Array of versionable items to save.
     * @return Updated instances of saved versionable items.
     * @throws TeamRepositoryException
     * @see #internalSaveVersionable(ScmTransactionContext, Versionable, ContributorHandle, boolean)
     */
    public static Versionable[] internalSaveVersionables(ScmTransactionContext rtc, Versionable[] versionableItems, ContributorHandle contributor) throws TeamRepositoryException {
        // The result stays index-aligned with the input: result[i] is the saved form of
        // versionableItems[i], or the same object if that item is deleted.
        Versionable result[] = new Versionable[versionableItems.length];
        List<Versionable> toClaim = new ArrayList<Versionable>(versionableItems.length);
        for (Versionable v : versionableItems) {
            if (!isDeleted(v)) toClaim.add(v);
        }
        // Content references are checked and finalized once for the whole batch, so each save
        // below passes false and does not repeat the work per item.
        VersionedContentService.checkAndFinalizeContentReferences(
                toClaim,
                rtc.service(IScmItemService.class),
                rtc.repositoryItemService(),
                rtc.service(IComponentMetadataProviderManagerService.class),
                rtc.getLoggedInContributor(),
                (IRdbRepositoryDataMediator) rtc.getScmMediator().mediator());
        for (int i = 0; i < versionableItems.length; i++) {
            Versionable vitem = versionableItems[i];
            // Deleted items are never saved, because internalSaveVersionable rejects them.
            if (!isDeleted(vitem)) {
                result[i] = internalSaveVersionable(rtc, vitem, contributor, false);
            } else
                result[i] = vitem;
        }
        return result;
    }

    /**
     * Saves the given versionable item and returns the updated versionable item
     * that has been persisted.
     *
     * @param versionableItem Versionable item to save, must not be deleted.
     * @param finalizeContentReferences whether to check and finalize the content
     * references of the item before saving it.
     * @return Updated instance of saved versionable item.
     * @throws TeamRepositoryException
     */
    private static Versionable internalSaveVersionable(ScmTransactionContext rtc, Versionable versionableItem, ContributorHandle contributor, boolean finalizeContentReferences) throws TeamRepositoryException {
        // Precondition: a deleted item is refused with IllegalArgumentException before anything is
        // written.
        if (isDeleted(versionableItem)) throw new IllegalArgumentException();
        try {
            IInternalContentService contentService = rtc.service(IInternalContentService.class);
            IRepositoryDataMediator mediator = rtc.getScmMediator().mediator();
            if (finalizeContentReferences) {
                VersionedContentService.checkAndFinalizeContentReferences(
                        Collections.singletonList(versionableItem),
                        rtc.service(IScmItemService.class),
                        rtc.repositoryItemService(),
                        rtc.service(IComponentMetadataProviderManagerService.class),
                        rtc.getLoggedInContributor(),
                        (IRdbRepositoryDataMediator) mediator);
            }
            // Saving yields the id of the new state; the handle built from the item id and that
            // state id fetches the complete persisted state, not the caller's copy.
            UUID stateId = mediator.saveItemInTxn(
                    versionableItem,
                    rtc.getLoggedInContributor(),
                    contentService);
            VersionableHandle h =
                (VersionableHandle)versionableItem.getItemType().createItemHandle(
                        versionableItem.getItemId(), stateId);
            return (Versionable)mediator.fetchState(h, IRepositoryDataMediator.COMPLETE);
        } catch (InternalRepositoryException e) {
            // Callers see only TeamRepositoryException, with the internal exception as its cause.
            throw new TeamRepositoryException(e);
        }
    }

    private static boolean isDeleted(IVersionable vitem) {
        // A versionable counts as deleted only when its state id is ItemUtil.DELETED_UUID.
        return ItemUtil.DELETED_UUID.equals(vitem.getStateId());
    }

    public WorkspaceUpdateReportResult discardChangeSets(IWorkspaceHandle workspaceHandle, boolean preflight, IChangeSetHandle[] changeSetHandles, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // In preflight no components are locked and parm stays null, so hasCurrentPorts below gets
        // an empty component list and no refresh is done.
        WorkspaceRefreshParameter parm = null;
        List<IComponentHandle> components = Collections.emptyList();

        if (!preflight) {
           try {
               // Locking happens before the refresh parameter is built and before anything is
               // discarded.
               components = lockComponentsForChangesets(workspaceHandle, true, changeSetHandles);
            } catch(ComponentNotInWorkspaceException e) {
                //we validate the changeSets are in the history and if not throw this exception instead
                IChangeSet cs = ChangeSetUtils.validateChangeSetComponentsInWorkspace(workspaceHandle, changeSetHandles, rtc);
                // A change set missing from the history gets the more specific not-in-history
                // exception; otherwise the original exception is rethrown unchanged.
                if(cs != null) {
                    throw ChangeSetUtils.NOT_IN_HISTORY_FACTORY.createException(Messages.getString("DiscardImpl.0"), cs);
                } else {
                    throw e; //keep original exception
                }
            }
           // The refresh parameter is taken after locking and before the discard, so the refresh
           // below reports what the discard changed.
           parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        }
        validateSyncTimes(syncTimes);
        // check read access to the components of the change sets
        Set<IComponentHandle> componentsOfChangeSets = ChangeSetUtils.componentsOfChangeSets(changeSetHandles,rtc);
        // Read access to every component touched by the change sets is checked before any discard.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentsOfChangeSets.toArray(new IComponentHandle[componentsOfChangeSets.size()]));
        // Patch checks run only when the workspace has current patches for the locked components.
        IUpdateReport ur = discardChangeSetsInternal(workspaceHandle, preflight, changeSetHandles, rtc.hasCurrentPorts(workspaceHandle, components), HistoricEntry.OperationKind.DISCARD);
        WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(ur);
        // now refresh the workspace to get current state
        if(!preflight) {
            result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        }

        //close the discarded change sets that are still active
        if(!preflight && !CompatibilityUtil.isPure30Client()) {
            Map<UUID, List<ChangeSet>> changeSetsMap= ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
            for (Iterator iter = changeSetsMap.values().iterator(); iter.hasNext();) {
                List<ChangeSet> csets= (List<ChangeSet>) iter.next();
                List<ChangeSet> activeOnly = new ArrayList<ChangeSet>();
                for(ChangeSet cs: csets) {
                    if(cs.isActive()) {
                        activeOnly.add(cs);
                    }
                }
                if(!activeOnly.isEmpty()) {
                    CloseChangeSetsOperation op = new CloseChangeSetsOperation(workspaceHandle,
                            activeOnly, rtc, false, false, HistoricEntry.OperationKind.DISCARD);
                    op.run(monitor);
                    // Cancellation is checked after each component's close, so change sets closed
                    // in earlier components stay closed.
                    rtc.checkCancelled(monitor);
                }
            }
        }

        return result;
    }

    /**
     * Discards the given change sets from the workspace, component by component.
     * When patches are checked, a change set that is the target of a current
     * patch, or that has changes, in a component with a current patch causes a
     * {@link PatchInProgressException}.
     *
     * @param workspaceHandle
     * @param preflight
     * @param changeSetHandles
     * @param checkForPatches
     * @param operationKind
     * @return the update report to build
     * @throws TeamRepositoryException
     */
    private IUpdateReport discardChangeSetsInternal(IWorkspaceHandle workspaceHandle, boolean preflight, IChangeSetHandle[] changeSetHandles, boolean checkForPatches, HistoricEntry.OperationKind operationKind) throws TeamRepositoryException {
        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
        // The workspace time is recorded as the state before any component is discarded.
        updateReport.setStateBefore(workspace.getTime());
        Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
        // Every component is checked for a patch before any discard starts, so a
        // PatchInProgressException leaves nothing discarded by this call.
        if (checkForPatches) {
            for (Map.Entry<UUID, List<ChangeSet>> entry : changeSetsMap.entrySet()) /* for each component */ {
                UUID componentId = entry.getKey();
                IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
                ICurrentPatch currentPatch = rtc.fetchCurrentPort(workspace, componentHandle);
                if (currentPatch != null) { // there is a patch
                    List<ChangeSet> changeSets = entry.getValue();
                    for (ChangeSet changeSet : changeSets) { // for each changeset in the component
                        // A change set that is the patch's target blocks the discard even when it
                        // has no changes.
                        if (currentPatch.getTargetChangeSet() != null && changeSet.sameItemId(currentPatch.getTargetChangeSet())) {
                            throw new PatchInProgressException(Messages.getString("ScmServiceInternal.35"));
                        }
                        // Inside a component with a current patch, only change sets with no
                        // changes may be discarded.
                        if (!changeSet.getChanges().isEmpty()) {
                            throw new PatchInProgressException(Messages.getString("ScmServiceInternal.36"));
                        }
                    } // for each changeset in the component
                }
            } // for each component
        }
        for (Iterator changeSetIter = changeSetsMap.values().iterator(); changeSetIter.hasNext();) {
            List changeSets = (List) changeSetIter.next();
            // Change sets are discarded one component group at a time, all into the same report.
            DiscardImpl.internalDiscardComponentChangeSets(workspace, preflight, changeSets, updateReport, operationKind, rtc);
        }
        return updateReport;
    }

    /**
     * Maps each entry's change set item id to its change set; an empty collection gives an empty
     * map.
     */
    public static Map tableForChangeHistoryEntries(Collection collection) {
        Map result = new HashMap();
        for (Iterator it = collection.iterator(); it.hasNext();) {
            ChangeHistoryEntry entry = (ChangeHistoryEntry)it.next();
            // A second entry for the same change set throws IllegalArgumentException rather than
            // replacing the first.
            if (result.put(entry.getChangeSet().getItemId(), entry.getChangeSet()) != null) {
                throw new IllegalArgumentException();
            }
        }
        return result;
    }

    public IChangeSetHandle[] changeSetsInWorkspace(final IWorkspaceHandle workspaceHandle, IChangeSetHandle[] csHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // If some handles cannot be found, this stays empty and the missing change sets are
        // dropped below.
        Set<IComponentHandle> componentsOfChangeSets = Collections.emptySet();
        try {
          componentsOfChangeSets = ChangeSetUtils.componentsOfChangeSets(csHandles, rtc);
        } catch(ItemNotFoundException e) {
            //ignore, just filter out missing ones below
        }
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentsOfChangeSets.toArray(new IComponentHandle[componentsOfChangeSets.size()]));
        Workspace workspace = rtc.fetchLatest(workspaceHandle);
        // The result depends on the workspace time just fetched.
        rtc.addWorkspaceTimeDependency(workspace);
        List<IChangeSetHandle> returnCsHandles = new ArrayList<IChangeSetHandle>();

        //by component
        Map<IComponentHandle, Set<IChangeSet>> byComponent = new TreeMap<IComponentHandle, Set<IChangeSet>>(ItemUtil.itemIdComparator);
        for (IChangeSetHandle csHandle : csHandles) {
            ChangeSet changeSet;
            try{
                changeSet = rtc.fetchLatest(csHandle);
            } catch(ItemNotFoundException e) {
                //do not block the entire method just because one changeSet is not there. Just filter out the one item not found
                continue;
            }

            Set setForComponent = byComponent.get(changeSet.getComponent());
            if (setForComponent == null) {
                setForComponent = new HashSet<IChangeSet>();
                byComponent.put(changeSet.getComponent(), setForComponent);
            }
            setForComponent.add(changeSet);
        }
        //go through groups by component, find which in history
        for (Map.Entry<IComponentHandle, Set<IChangeSet>> entry : byComponent.entrySet()) {
            IComponentHandle component = entry.getKey();
            String componentHGN = null;
            try {
                componentHGN = WorkspaceUtils.getHistoryGraphNode(workspace, component, rtc);
            } catch(ComponentNotInWorkspaceException e) {
                //do not block the entire method just because one component is not there.
                //Just filter out the one component which is not there and move to the next one.
                continue;
            }
            // Only change sets found in the component's history graph are returned.
            returnCsHandles.addAll(HistoryGraphUtil.changeSetsInHistory(componentHGN, entry.getValue(), rtc));
        }

        return returnCsHandles.toArray(new IChangeSetHandle[returnCsHandles.size()]);

    }

    public IChangeSetHandle[] changeSetsInBaseline(IBaselineHandle baselineHandle, IChangeSetHandle[] csHandles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Unlike changeSetsInWorkspace, change sets are not fetched here first, and there is no
        // grouping by component.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        Baseline baseline = rtc.fetchLatest(baselineHandle);
        List<IChangeSetHandle> returnCsHandles = HistoryGraphUtil.changeSetsInHistory(baseline.getHistoryGraphNode(), Arrays.asList(csHandles), rtc);
        return returnCsHandles.toArray(new IChangeSetHandle[returnCsHandles.size()]);
    }

    public IChangeHistorySyncReport compareWorkspaces(IWorkspaceHandle localHandle, IWorkspaceHandle remoteHandle, RemoteRepoDescriptor remoteRepoDescriptor, int flags, IComponentHandle[] excludedComponentsArray, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // with flag 0x80 the given components are included instead of excluded
        boolean inclusion = ((flags & 0x80) != 0) && excludedComponentsArray.length > 0;
        ComponentFilter filter = new ComponentFilter(excludedComponentsArray, inclusion);
        LocalWorkspaceData data = new LocalWorkspaceData(0, rtc, localHandle, filter);
        IWorkspaceData remoteData;
        // With no remote descriptor, both workspaces are read from this repository.
        if (remoteRepoDescriptor == null) {
            remoteData = new LocalWorkspaceData(1, rtc, remoteHandle, filter);
        } else {
            remoteData = new RemoteWorkspaceData(remoteHandle, remoteRepoDescriptor, filter, false, rtc);
        }

        try {

            AcceptCombinedUpdateReport report = HistoryGraphUtil.compareWorkspaces(data, remoteData, remoteRepoDescriptor, flags, false, rtc, monitor);
            return report.getSyncReport();
        } finally {
            data.dispose();
            remoteData.dispose();
        }
    }

}
