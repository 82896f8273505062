package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.ContributorDeferringScope;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.PrivateScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service implementation for {@link IScmService}.
 */
public class ScmServiceInternal implements
        IScmService,
        IScmFsService,
        IScmHistoryGraphNodeService,
        IScmHistoryValidationService, IScmConfigurationValidationService {

    /**
     * Transaction context behind every lookup, lock, fetch and event in this class.
     */
    private final ScmTransactionContext rtc;

    /**
     * Brings the history of one component in the target workspace into line with the same
     * component in a source workspace. It refuses when either side holds conflicts, and it reports
     * the update together with a refresh of the target.
     */
    public WorkspaceUpdateReportResult harmonizeWorkspaceHistory(IWorkspaceHandle workspaceHandle,
            IWorkspaceHandle sourceWorkspaceHistory,
            RemoteRepoDescriptor remoteDescriptor, IComponentHandle componentHandle, 
            WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // One list is shared by the lock, the refresh parameter and the final refresh, so all
        // three cover exactly this component.
        List<IComponentHandle> componentList = Collections.singletonList(componentHandle);
        Map<IWorkspaceHandle,Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle,Collection<IComponentHandle>>();
        toLock.put(workspaceHandle,componentList);
        // A non-null remote descriptor marks the source as remote. Then only the target's
        // component is locked here.
        if (remoteDescriptor == null) {
            toLock.put(sourceWorkspaceHistory,componentList);
        }
        
        // The lock is taken before any component entry is read, so the conflict checks and the
        // accept below see the same state.
        rtc.lock(null,toLock,null,Collections.EMPTY_LIST,null,null);
        
        // Captured before the accept so that the refresh at the end is computed against the state
        // this call started from.
        WorkspaceRefreshParameter parm =
                AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, componentList, false, rtc);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[] {componentHandle});
        

        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        // throwNotInWorkspaceException must throw; if it returned, the conflict check below would
        // dereference a null entry.
        if (ce == null) {
            rtc.fetchLatest(workspaceHandle);
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        // A target component with unresolved conflicts is refused before anything is accepted.
        if (!ce.getConflicts().isEmpty()) {
            String message = NLS.bind(Messages.getString("ScmServiceInternal.24"), ComponentUtils.nameTag(componentHandle, rtc), new Object[0]); //$NON-NLS-1$
            throw WorkspaceUtils.getConflictExceptionFactory().createException(message, componentHandle);
        }
        
        ComponentEntry remoteCE = WorkspaceUtils.findComponentEntryForComponentInWorkspace(sourceWorkspaceHistory, componentHandle, rtc);
        if (remoteCE == null) {
            rtc.fetchLatest(sourceWorkspaceHistory);

            throw ComponentUtils.newComponentNotInWorkspaceException(componentHandle, rtc);
        }
        // Source conflicts are reported by kind. A stream gets a wrapped IllegalStateException,
        // and a workspace gets a conflict exception naming both the component and the workspace.
        if (!remoteCE.getConflicts().isEmpty()) {
            IWorkspace target = rtc.fetchLatest(sourceWorkspaceHistory); 
            if (target.isStream()) {
                throw new TeamRepositoryException(new IllegalStateException(Messages.getString("ScmServiceInternal.25"))); //$NON-NLS-1$
            } else {
                String message = NLS.bind(Messages.getString("ScmServiceInternal.26"), new Object[] {ComponentUtils.nameTag(componentHandle, rtc), WorkspaceUtils.nameTag(sourceWorkspaceHistory, rtc)}, new Object[0]); //$NON-NLS-1$
                throw WorkspaceUtils.getConflictExceptionFactory().createException(message, componentHandle);
            }
        }
        
        // initialize optionalSource
        AcceptImpl.SourceWorkspace optional =
            new AcceptImpl.SourceWorkspace(WorkspaceUtils.retrieve(sourceWorkspaceHistory, rtc), Collections.EMPTY_LIST, remoteDescriptor != null);
        
        // initialize description of operation
        HarmonizeHistoryOperationDescriptor op = ScmDtoFactory.eINSTANCE.createHarmonizeHistoryOperationDescriptor();
        // The descriptor records the source workspace and component as the operation being
        // performed.
        op.setWorkspace(sourceWorkspaceHistory);
        op.setComponent(componentHandle);
        
        // perform update
        UpdateReport updateReport = AcceptImpl.acceptCombined(rtc.fetchLatest(workspaceHandle),
                32,
                optional,
                new AcceptImpl.BaselineOrComponentEntry[] { 
                    new AcceptImpl.BaselineOrComponentEntry(remoteCE) 
                },
                new IChangeSetHandle[0],
                op,
                rtc,
                monitor).updateReport;

        // Remote repository info is attached to the report only for a remote source.
        if (remoteDescriptor != null) {
            updateReport.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteDescriptor.getRepoURI(), remoteDescriptor.getRepoRoot()));
        }

        WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(updateReport);

        // refresh
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, componentList, true, rtc));

        return result;
    }

    public ComponentEntry getComponentEntry(IWorkspaceHandle workspace, IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[] {componentHandle});
        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, componentHandle, rtc);
        if (ce == null) {
            rtc.fetchLatest(workspace);
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        // Registers the entry's change history as a time dependency of this transaction before the
        // entry is returned.
        rtc.addChangeHistoryTimeDependency(ce);
        // re-fetch the history graph node and update the change history id if it differs
        HistoryGraphNode node = rtc.fetchHistoryGraphNode(ce.getHistoryGraphNode());
        // This mutates the returned entry in place, so callers see the graph node's id even when
        // the stored id differs.
        if (! ce.getChangehistory().getItemId().equals(node.getId())) {
            ce.getChangehistory().setItemId(node.getId());
        }
        return ce;
    }    
    
    /**
     * The component's UUID string is the client name for team area read access contexts. Enabling
     * and disabling must derive it the same way, or an old context stays enabled.
     */
    private String computeReadAccessClientNameFor(IItemHandle item) {
        return item.getItemId().getUuidValue();
    }
    
 
    /**
     * Maps a read scope to a permission mode: 0 for private, public, contributor-deferring and
     * process-area scopes, 1 for team-area-private, and 2 for access groups. The tests run in
     * order, so a scope matching an earlier type gets that earlier mode.
     */
    private static int findReadPermissionModeFor(IReadScope scope) throws TeamRepositoryException {
        if (scope instanceof PrivateScope) {
            return 0;
        }
        if (scope instanceof PublicScope) {
            return 0;
        }
        if (scope instanceof ContributorDeferringScope) {
            return 0;
        }
        if (scope instanceof ProcessAreaScope) {
            return 0;
        }
        if (scope instanceof TeamAreaPrivateScope) {
            return 1;
        }
        if (scope instanceof AccessGroupScope) {
            return 2;
        }
        // A null scope fails every test and reaches this throw, where getClass raises a
        // NullPointerException.
        throw new TeamRepositoryException(new IllegalArgumentException("Unknown scope: " + scope.getClass().getName())); //$NON-NLS-1$
    }
    
    
    /**
     * Changes a component's owner and read scope on its owner record, then emits change events to
     * the affected process areas or contributor.
     */
    public IComponent setComponentOwnerAndVisibility(IComponentHandle componentHandle,
            IAuditableHandle newOwnerHandle, IReadScope newScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) 
            throws TeamRepositoryException {
        
        // Sync times are validated before any item is read.
        validateSyncTimes(syncTimes);
        
        // The checked component is reused below for event names and as the event subject.
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
        
        ComponentOwnerHandle coHandle = ComponentUtils.findOwner(componentHandle, rtc);
        ComponentOwner workingCopy = (ComponentOwner)rtc.getWorkingCopy(rtc.fetchLatest((ISimpleItemHandle) coHandle));

        
        // Old owner, mode and context are captured before the working copy is changed, because the
        // events report both old and new values.
        IAuditableHandle oldOwner = workingCopy.getOwner();
        int oldReadPermissionMode = workingCopy.getReadPermissionMode();
        
        UUID oldReadContext = workingCopy.getCustomContext();
                
        workingCopy.setOwner(newOwnerHandle);
        workingCopy.setReadPermissionMode(findReadPermissionModeFor(newScope));
        // Mode 1 is team-area-private. A team area that owned the component before loses its read
        // access context for it.
        if (workingCopy.getReadPermissionMode() == 1 &&
            workingCopy.getOwner() != null &&
            (oldOwner instanceof ITeamAreaHandle)) {
            IProcessServerService pss = (IProcessServerService)rtc.service(IProcessServerService.class);
            pss.disableTeamAreaReadAccessContext((ITeamAreaHandle)oldOwner, computeReadAccessClientNameFor(componentHandle));
        }

        
        // The new owner must be a team area handle for this scope, or the cast fails.
        if (newScope instanceof TeamAreaPrivateScope) {
            IProcessServerService pss = (IProcessServerService)rtc.service(IProcessServerService.class);
            pss.enableTeamAreaReadAccessContext((ITeamAreaHandle)newOwnerHandle, computeReadAccessClientNameFor(componentHandle));
        }
        
        UUID newReadContext = null;
        
        // Team-area-private and process-area scopes leave the custom context null.
        if (newScope instanceof PublicScope) {
            newReadContext = ReadAccessUtils.CUSTOM_PUBLIC;
        } else if (newScope instanceof PrivateScope) {
            newReadContext = ReadAccessUtils.CUSTOM_PRIVATE;
        } else if (newScope instanceof ContributorDeferringScope) {
            newReadContext = ((ContributorDeferringScope) newScope).getScope().getItemId();
        } else if (newScope instanceof AccessGroupScope) {
            newReadContext = ((AccessGroupScope) newScope).getAccessGroupId();
        } else {
            newReadContext = null;
        }
        
        workingCopy.setCustomContext(newReadContext);

        
        // newOwnerHandle must be non-null. Ownership counts as changed when the item ids differ.
        boolean isOwnerChange = !newOwnerHandle.sameItemId(oldOwner);

        Map<String, String> eventExtensions = null;

        // Extensions are built only when owner, context or mode changed. Otherwise eventExtensions
        // stays null, and the contributor branch below emits no event for the new owner.
        if (isOwnerChange || oldReadContext != newReadContext || oldReadPermissionMode != workingCopy.getReadPermissionMode()) {
            eventExtensions = new HashMap<String, String>();
            eventExtensions.put("com.ibm.team.scm.extension.new.read.permission.mode", String.valueOf(workingCopy.getReadPermissionMode())); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.new.read.permission.context", newReadContext != null ? newReadContext.getUuidValue() :null); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.new.owner", newOwnerHandle.getItemId().getUuidValue()); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.new.owner.type", newOwnerHandle.getItemType().getName()); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.old.read.permission.context", oldReadContext != null ? oldReadContext.getUuidValue() : null); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.old.read.permission.mode", String.valueOf(oldReadPermissionMode)); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.old.owner", oldOwner.getItemId().getUuidValue()); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.old.owner.type", oldOwner.getItemType().getName()); //$NON-NLS-1$
        }
        
        // Property constraints are checked before the cancel check and before any event is
        // created.
        ValidationUtils.checkPropertyConstraints(workingCopy);

        rtc.checkCancelled(monitor);

        String title = Messages.getString(isOwnerChange?"ScmServiceInternal.ComponentOwnerChange":"ScmServiceInternal.ComponentVisibilityChange"); //$NON-NLS-1$ //$NON-NLS-2$
        // Title is cut to the length allowed for change event titles.
        title = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY, title);
        if (newOwnerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea) rtc.fetchLatest(newOwnerHandle);
            IProcessArea oldArea = null;
            // A failure to fetch the old area is swallowed. The old area then counts as absent,
            // which makes this an owner change with no event for the old area.
            try {
                oldArea = oldOwner instanceof IProcessAreaHandle ? (IProcessArea) rtc.fetchLatest(oldOwner) : null;
            }
            catch(TeamRepositoryException ex) { }

            // Under a process area owner, only a move to another project area counts as an owner
            // change. Moving between areas of one project area is reported as a visibility change.
            isOwnerChange = oldArea == null || !oldArea.getProjectArea().sameItemId(processArea.getProjectArea());
            String desc = null;
            if (isOwnerChange) {
                desc = NLS.bind(Messages.getString("ScmServiceInternal.18"), new Object[] {sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), sanitize(processArea.getName())}, new Object[0]); //$NON-NLS-1$
            } else {
                desc = NLS.bind(Messages.getString("ScmServiceInternal.ComponentVisibility"), new Object[] {sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), sanitize(ReadAccessUtils.toString(newScope))}, new Object[0]); //$NON-NLS-1$
            }
            desc = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.DESCRIPTION_PROPERTY, desc);
            

            ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, desc, processArea, 15724800000L, null, eventExtensions); //$NON-NLS-1$
            // The old area is also notified, but only when the project area really changed.
            if ((oldArea != null) && isOwnerChange) {
                ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, desc, oldArea, 15724800000L, null, null); //$NON-NLS-1$
            }
        }
        else {
            String desc = null;
            if (isOwnerChange) {
                desc = NLS.bind(Messages.getString("ScmServiceInternal.OwnerChange"),  //$NON-NLS-1$
                        sanitize(rtc.getLoggedInContributor().getName()), new Object[]{ sanitize(component.getName())});
            } else {
                desc = NLS.bind(Messages.getString("ScmServiceInternal.ComponentVisibility"), new Object[] {sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), sanitize(ReadAccessUtils.toString(newScope))}, new Object[0]); //$NON-NLS-1$
            }
            desc = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.DESCRIPTION_PROPERTY, desc);
            // The new owner is cast to a contributor here. Any TeamRepositoryException from
            // fetching or from event creation is swallowed, so the component is still returned.
            try {
                IContributor newOwner = (IContributor)rtc.fetchLatest(newOwnerHandle);
                if (eventExtensions != null) {
                    ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, desc, null, 15724800000L, newOwner, eventExtensions); //$NON-NLS-1$
                }
                // When ownership leaves a process area for a contributor, the old area gets its
                // own event describing the move.
                IProcessArea oldArea = (oldOwner instanceof IProcessAreaHandle) ? (IProcessArea) rtc.fetchLatest(oldOwner) : null;
                if (oldArea != null) {
                    desc = NLS.bind(Messages.getString("ScmServiceInternal.37"), new Object[] { //$NON-NLS-1$
                            sanitize(rtc.getLoggedInContributor().getName()),
                            sanitize(component.getName()),
                            sanitize(oldArea.getName()),
                            sanitize(newOwner.getName())
                            }, new Object[0]);
                    desc = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY, desc);

                    ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, desc, oldArea, 15724800000L, null, null); //$NON-NLS-1$
                }
            } catch (TeamRepositoryException e) {
            }
        }
        
        return component;
    }
    
    public void setPermissions(IVersionableHandle[] versionables,
            IComponentHandle componentHandle, 
            IPermissionContextProvider contextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        
        // granular item permissions are not supported
        throw new UnsupportedOperationException();
    }
    
    public void configurationSetSubtreePermissions(ServiceConfigurationProvider configurationProvider, IVersionableHandle[] versionables, IPermissionContextProvider contextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
     
        // granular item permissions are not supported
        throw new UnsupportedOperationException();
    }
    
    public IVersionablePermissionsReport[] getPermissions(IVersionableHandle[] versionables,
            IComponentHandle componentHandle, 
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        
        // granular item permissions are not supported
        throw new UnsupportedOperationException();
    }

    /**
     * Does not do any read access checking.
     */
    public IVersionableHandle trustedGetChildByName(ServiceConfigurationProvider configuration, IFolderHandle parentFolder, String name) throws TeamRepositoryException {
        
        // Child states are read from the configuration's view of the single parent folder.
        ConfigurationHandle configurationHandle = ConfigurationUtils.getConfigurationHandle(rtc, configuration);
        
        Collection<StateSelection> selections = ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(
                configurationHandle, 
                Collections.singletonList(parentFolder), 
                rtc);
        
        // The first child whose name matches exactly, case included, is returned. A null name
        // matches nothing, and the method returns null when no child matches.
        for (StateSelection selection : selections) {
            if (selection.getName().equals(name)) {
                VersionableHandle h = SCMItemUtil.newVersionableHandle(selection.getItem(), false);
                // The handle carries the selected state, not just the item.
                h.setStateId(selection.getState());
                CompatibilityUtil.checkItems(new IVersionableHandle[] {h});
                return h;
            }
        }
        return null;
    }
    
    /**
     * Does not do any read access checking.
     */
    public IConsolidatedChangesReport getConsolidatedChanges(IChangeSetHandle[] changeSetHandles, IPagedFetchDescriptor pageDescriptor, IRepositoryProgressMonitorHandle monitor) 
    throws TeamRepositoryException {
        return new ConsolidatedChangeSetsReportGenerator().getConsolidatedChanges(rtc, changeSetHandles, pageDescriptor, monitor);
    }
    

    /**
     * Does not do any read access checking.
     */
    public IConsolidatedChangeSetsPathReport calculateParentPaths(IContextHandle context, IChangeSetHandle[] changeSets, UUID[] parentIds, IVersionableHandle[] changedItems, IRepositoryProgressMonitorHandle monitor) 
    throws TeamRepositoryException {
        
        // the components come from the workspace or baseline context
        IComponentHandle[] components = null;
        // Only workspace and baseline contexts supply components. Any other context passes null
        // components to the generator.
        if (context instanceof IWorkspaceHandle) {
            IWorkspaceHandle ws = (IWorkspaceHandle) context;
            components = getComponentsForWorkspace(ws, null);
        }
        if (context instanceof IBaselineHandle) {
            IBaselineHandle bl = (IBaselineHandle) context;
            // A baseline context contributes exactly one component, the baseline's own.
            IBaseline baseline = (IBaseline) rtc.fetchCurrent(bl);
            components = new IComponentHandle[] { baseline.getComponent() };
        }
        return new ConsolidatedChangeSetsReportGenerator().calculateParentPaths(rtc, context, components, changeSets, parentIds, changedItems, monitor);
    }
 
    public Merger.ScmIterator<HistoryGraphNode> getGraphNodesAffectingVersionableItems(String historyHash, IVersionableHandle[] versionableHandles)  throws TeamRepositoryException {
        return rtc.getGraphNodesAffectingVersionableItemsIterator(historyHash, versionableHandles, true);
    }
        
}
