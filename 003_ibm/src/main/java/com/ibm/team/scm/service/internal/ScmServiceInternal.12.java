package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.scm.common.CompletedChangeSetException;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.query.BaseBaselineSetQueryModel;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.DetermineAncestorHintsOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScmServiceInternal implements IScmService, IScmFsService,  IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    private final ScmTransactionContext rtc;

    /**
     * Always throws; callers must use setWorkspaceOwnerAndVisibility instead.
     */
    public IWorkspace setWorkspaceVisibility(IWorkspaceHandle workspace, CustomVisibility visibility,
                    IAuditableHandle optionalContext, ISynchronizationTimes[] syncTimes,
                    IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new TeamRepositoryException(new IllegalStateException("This should never be called - ScmService should forward calls to setWorkspaceOwnerAndVisibility()"));
    }

    public IWorkspace setWorkspaceOwnerAndVisibility(IWorkspaceHandle wsHandle, IAuditableHandle newOwner, IReadScope newVisibility,
                    ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException {
        // The workspace is locked before the read check and fetch, so the working copy is taken
        // from the state that later writes in this transaction build on.
        rtc.lock(Collections.singleton(wsHandle), null, null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(wsHandle);
        validateSyncTimes(syncTimes);
        final IWorkspace fetchedWsState = rtc.fetchLatest(wsHandle);
        Workspace copy = (Workspace)rtc.getWorkingCopy(fetchedWsState);
        // Mode 1 is the mode stored for a team-area-private scope (see below). Such a workspace
        // registered a read access context with its team area owner, which must be released before
        // the owner or visibility changes. This runs before the enable step below, so when the old
        // and new owner are the same team area, the context ends up enabled again rather than
        // removed.
        if (copy.getReadPermissionMode() == 1 && copy.getOwner() != null &&
                        copy.getOwner() instanceof ITeamAreaHandle) {
            // Remove a dependency on the old owner
            final IProcessServerService pss = (IProcessServerService)rtc.service(IProcessServerService.class);
            pss.disableTeamAreaReadAccessContext((ITeamAreaHandle)copy.getOwner(), computeReadAccessClientNameFor(wsHandle));
        }
        if (newVisibility instanceof TeamAreaPrivateScope) {
            // Add a dependency on the new owner
            final IProcessServerService pss = (IProcessServerService)rtc.service(IProcessServerService.class);
            // The cast requires newOwner to be a team area handle whenever the new visibility is
            // team-area private; any other owner fails here with a ClassCastException.
            pss.enableTeamAreaReadAccessContext((ITeamAreaHandle)newOwner, computeReadAccessClientNameFor(wsHandle));            
        }
        // Captured before the scope mapping below overwrites them, so the visibility event check
        // can compare old and new values.
        final int oldPerms = copy.getReadPermissionMode();
        final UUID oldContext = copy.getCustomContext();
        
        // Maps each scope to a (read permission mode, custom context) pair: process area 0/null,
        // team area private 1/null, public 0/CUSTOM_PUBLIC, private 0/CUSTOM_PRIVATE,
        // contributor-deferring 0/scope item id, access group 2/group id. The first matching
        // instanceof wins, so keep this order if a scope type implements several interfaces. A
        // null or unrecognised scope throws IllegalArgumentException.
        if (newVisibility instanceof IProcessAreaScope) {
            copy.setReadPermissionMode(0);
            copy.setCustomContext(null);
        } else if (newVisibility instanceof ITeamAreaPrivateScope) {
            copy.setReadPermissionMode(1);
            copy.setCustomContext(null);
        } else if (newVisibility instanceof IPublicScope) {
            copy.setReadPermissionMode(0);
            copy.setCustomContext(ReadAccessUtils.CUSTOM_PUBLIC);
        } else if (newVisibility instanceof IPrivateScope) {
            copy.setReadPermissionMode(0);
            copy.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        } else if (newVisibility instanceof IContributorDeferringScope) {
            copy.setReadPermissionMode(0);
            copy.setCustomContext(((IContributorDeferringScope)newVisibility).getScope().getItemId());
        } else if (newVisibility instanceof IAccessGroupScope) {
            copy.setReadPermissionMode(2);
            copy.setCustomContext(((IAccessGroupScope)newVisibility).getAccessGroupId());
        } else
            throw new IllegalArgumentException();
        // Read before setOwner so the owner event below can compare the two owners.
        final IAuditableHandle oldOwner = copy.getOwner();
        copy.setOwner(newOwner);
        // Checked after both visibility and owner are set, so constraints see the final state.
        ValidationUtils.checkPropertyConstraints(copy);
        // Owner events are posted only for streams and only when the owner item actually changes.
        // Both owners are cast to ProcessArea, so a stream owner must be a process area.
        if (copy.isStream() && !oldOwner.sameItemId(newOwner)) {
            ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.OWNER_PROPERTY, null);
            final ProcessArea prevPa = (ProcessArea)rtc.fetchLatest(oldOwner);
            final ProcessArea pa = (ProcessArea)rtc.fetchLatest(newOwner);
            // The second owner event, naming the old owner, is posted only when the owner moves to
            // a different project area.
            if (!prevPa.getProjectArea().sameItemId(pa.getProjectArea())) {
                // the owner moved to another project area; also post an owner event naming the old owner
                ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.OWNER_PROPERTY, (IProcessAreaHandle)oldOwner);
            }
        }
        if (copy.isStream()) {
            boolean needEvent;
            // Posts a visibility event when the mode changed or the context changed, comparing in
            // a null-safe way. For example, mode 0 with context null going to mode 0 with
            // CUSTOM_PUBLIC posts an event; mode 0/null staying 0/null does not.
            if (oldPerms == copy.getReadPermissionMode()) {
                if (oldContext == null)
                    needEvent = copy.getCustomContext() != null;
                else
                    needEvent = !(oldContext.equals(copy.getCustomContext()));
            } else {
                needEvent = true;
            }
            if (needEvent) {
                ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.VISIBILITY_PROPERTY, null);
            }
        }
        return copy;
    }

	public IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String desiredDescription,
                    ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Rejected before any lock is taken. The description itself is passed through unchecked.
        if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
        rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);
        validateSyncTimes(syncTimes);
        final IWorkspace fetchedWsState = rtc.fetchLatest(workspace);
        Workspace copy = (Workspace)rtc.getWorkingCopy(fetchedWsState);
		copy.setDescription(desiredDescription);
        if (copy.isStream()) {
            ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.DESCRIPTION_PROPERTY, null);
        }
		return copy;
    }
    
    public IWorkspace setWorkspaceOwner(IWorkspaceHandle workspace, IAuditableHandle desiredOwner, ISynchronizationTimes[] syncTimes,
                    IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Always throws.
        throw new TeamRepositoryException(new IllegalStateException("This should never be called."));
    }

    public IChangeSetHandle getCurrentChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, 
                                                              ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);
        final ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        // A component that is not in the workspace yields null rather than an exception.
        if (entry == null) {
            return null;
        }
        // Records the entry's change history state as a dependency of this transaction.
        rtc.addChangeHistoryTimeDependency(entry);
        return entry.getCurrentChangeSet();
    }

    public WorkspaceRefreshResult setCurrentChangeSet(
            IWorkspaceHandle workspaceHandle,
            IChangeSetHandle changeSetHandle,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null || changeSetHandle == null) 
            throw new TeamRepositoryException(new IllegalArgumentException());
        // The components touched by the change set are locked before the refresh parameter is
        // built from them.
        List<IComponentHandle> components = lockComponentsForChangesets(workspaceHandle, false, changeSetHandle);
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        validateSyncTimes(syncTimes);

        final IComponentHandle component = rtc.fetchLatest(changeSetHandle).getComponent();
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, component);

        // only a change set that is still active in the component's history can become current
        final String historyGraphNode = WorkspaceUtils.getHistoryGraphNode(workspaceHandle, component, rtc);

        // Only a change set still active in the component's history graph node may become current;
        // otherwise this throws CompletedChangeSetException.
        if (!ItemUtil.itemInCollection(changeSetHandle, rtc.activeChangeSetHandles(historyGraphNode)))
            throw new CompletedChangeSetException(Messages.getString("ScmServiceInternal.13")); //$NON-NLS-1$
        
        ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
        if (e == null) {
            ComponentUtils.throwNotInWorkspaceException(component, rtc);
            return null;
        }
        rtc.addChangeHistoryTimeDependency(e);
        // The change history state is advanced on the working copy so that anything depending on
        // the old state sees a change.
        e = (ComponentEntry)rtc.getWorkingCopy(e, HistoricEntry.OperationKind.SET_CURRENT);
        e.setChangeHistoryState(ScmTransactionContext.getNextTime(e.getChangeHistoryState()));
        e.setCurrentChangeSet(changeSetHandle);
        // The refresh covers only the locked components.
        return WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);
    }

    public WorkspaceRefreshResult unsetCurrentChangeSet(
            IWorkspaceHandle workspaceHandle,
            IComponentHandle componentHandle,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        if (workspaceHandle == null || componentHandle == null) 
            throw new TeamRepositoryException(new IllegalArgumentException());
        List<IComponentHandle> components = Collections.singletonList(componentHandle);
        // Only the workspace's entry for this one component is locked, not the workspace item
        // itself.
        rtc.lock(Collections.EMPTY_LIST, Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST, null, null);        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState,  components, false, rtc);
        validateSyncTimes(syncTimes);
        ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        if (e == null) {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        rtc.addChangeHistoryTimeDependency(e);
        e = (ComponentEntry)rtc.getWorkingCopy(e, HistoricEntry.OperationKind.UNSET_CURRENT);
        // Both changes are made on the same working copy, so their order here does not matter.
        e.setCurrentChangeSet(null);
        e.setChangeHistoryState(ScmTransactionContext.getNextTime(e.getChangeHistoryState()));
        return WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);
    }

    public IBaselineSet addBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet,
               ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // Null handles are rejected before the sync times are validated.
        if (workspaceHandle == null || baselineSet == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        validateSyncTimes(syncTimes);
        BaselineSet copy = BaselineUtils.addBaselineSet(workspaceHandle, baselineSet, rtc);
        return copy;
    }

    public IBaselineSetHandle[] getBaselineSets(IWorkspaceHandle handle,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(handle);
 
        BaseBaselineSetQueryModel.BaselineSetQueryModel m = BaseBaselineSetQueryModel.BaselineSetQueryModel.ROOT;
        IItemQuery q = (IItemQuery)IItemQuery.FACTORY.newInstance(m);
        q.filter(m.owner().itemId()._eq(q.newUUIDArg()));
        // At most 2048 baseline set handles are returned per workspace.
        q.setResultLimit(2048);
        List<IBaselineSetHandle> items = QueryUtils.queryItemHandles(rtc, q, handle.getItemId());
        if (items.size() == 0) {
            // no baseline sets found; make sure the workspace exists
            WorkspaceUtils.retrieve(handle, rtc);
        }
        return items.toArray(new IBaselineSetHandle[items.size()]);
    }

    public void removeBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
 
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);
        validateSyncTimes(syncTimes);

        // A missing workspace is tolerated so that a baseline set can still be removed after its
        // workspace is gone.
        IWorkspace workspace = null;
        try {
            workspace = (IWorkspace)rtc.fetchLatest(workspaceHandle);
        } catch (ItemNotFoundException e) {
            // the workspace may be gone; the baseline set is removed anyway
        }
        // The baseline set is fetched before deletion because the stream event needs its state.
        IBaselineSet bs = (IBaselineSet)rtc.fetchLatest(baselineSet);
        if (workspace != null && workspace.isStream()) {
            ScmChangeEventUtils.notifyPostRemoveBaselineSet(rtc, workspace, bs);
        }
        rtc.delete(baselineSet);
    }
    
    /**
     * The monitor is not passed on.
     */
    public IVersionable fetchState(IVersionableHandle itemStateHandle, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        return ((IScmItemService)rtc.service(IScmItemService.class)).fetchState(itemStateHandle, properties);
    }

    public IVersionable[] fetchStates(IVersionableHandle[] itemStateHandles, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        return ((IScmItemService)rtc.service(IScmItemService.class)).fetchStates(itemStateHandles, properties);
    }

    @Override
    public IVersionable[] configurationFetch(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles, String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        return retrieveItemsFromConfig(configProvider, versionableItemHandles, properties, null);
    }

    public ComponentizedFetchResult[] configurationBatchFetch(final ServiceConfigurationProvider[] configProviders, ComponentizedFetchParameter[] toFetch, final String[] properties, final ISynchronizationTimes[] syncTimes,
                    IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // Provider i is paired with toFetch[i], so toFetch needs at least as many entries as
        // configProviders; otherwise this throws ArrayIndexOutOfBoundsException.
        ComponentizedFetchResult[] result = new ComponentizedFetchResult[configProviders.length];
        for (int i = 0; i < configProviders.length; ++i) {
            ComponentizedFetchParameter parm = toFetch[i];
            Versionable[] items = retrieveItemsFromConfig(configProviders[i],
                            (IVersionableHandle[])parm.getHandles().toArray(new IVersionableHandle[parm.getHandles().size()]),
                            properties, syncTimes);
            ComponentizedFetchResult r = ScmDtoFactory.eINSTANCE.createComponentizedFetchResult();
            // States and item ids are appended together, so index k of both lists refers to the
            // same versionable.
            for (Versionable v : items) {
                r.getStates().add(v);
                r.getItemIds().add(v.getItemId());
            }
            result[i] = r;
        }
        return result;
    }

    public ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // two steps, get the root folder for every component in the workspace
        // then get all the immediate children for the root folder in every component in the workspace
        final Map<UUID,ConfigurationHandle> componentIdToConfigurationMap = new HashMap<UUID, ConfigurationHandle>();
        WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, false, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            @Override
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {            
                rtc.addConfigurationTimeDependency(wce);
                // Keyed by component item id, so if a component appears twice, the later entry
                // replaces the earlier one. The order of the result follows HashMap iteration, not
                // the order of the workspace's components.
                componentIdToConfigurationMap.put(wce.getComponent().getItemId(), rtc.getConfigForComponentEntry(wce));
                return true;
            }
        });

        final int size = componentIdToConfigurationMap.size();
        final ComponentizedFolderEntryReport[] result = new ComponentizedFolderEntryReport[size];
        int i = 0;
        for (Map.Entry<UUID, ConfigurationHandle> entry : componentIdToConfigurationMap.entrySet()) {
            ComponentizedFolderEntryReport perComp = ScmDtoFactory.eINSTANCE.createComponentizedFolderEntryReport();
            perComp.setComponent((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));
            ConfigurationHandle configHandle = entry.getValue();
            IFolderHandle root = getRootFolderFromConfig(configHandle);
            // A single root is passed in, so the report for it is at index 0.
            FolderEntryReport folderEntryReport = internalBasicChildEntries(configHandle, Collections.singletonList(root))[0];
            perComp.setReport(folderEntryReport);
            result[i++] = perComp;
        }
        return result;
    }

    public IFolder configurationRootFolder(ServiceConfigurationProvider configProvider, String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        IFolderHandle pickList = configurationRootFolderHandle(configProvider, null, null);
        return (IFolder)fetchState(pickList, properties, null);
    }

    public IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        // The ancestor search needs both the configuration and the history triple for the same
        // provider.
        final DetermineAncestorHintsOperation.HistoryTriple triple = DetermineAncestorHintsOperation.getHistoryTriple(rtc, configProvider);
        DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, configHandle, triple, versionableItemHandles);
        return op.run(monitor);
    }

}
