/*
 * Turns the client's in-memory synchronization model (workspace contexts, component contexts,
 * activity sources, baselines, change sets, folders, changes, unresolved conflicts and local
 * changes) into a tree of EMF DTOs for a REST client, and finds model elements again by the
 * numeric id stored in each DTO. A second path builds change-set DTOs without the model: change
 * sets are fetched from a repository and turned into configuration changes and descriptions. Those
 * become parsed patches, and each patch's file operations are paired into change DTOs grouped by
 * parent folder. Most DTO ids are the hashCode of the model object they came from, which is what
 * find searches for. The listener helpers queue refresh and new-change-set notifications on a
 * server notification channel when the sync model or a watched workspace changes.
 */
package com.ibm.team.filesystem.rcp.core.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.ClientConfigurationChangeFactory;
import com.ibm.team.filesystem.client.internal.calm.OslcLinkUtil;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.era.EraSyncReport;
import com.ibm.team.filesystem.client.internal.era.EraSyncReportFragment;
import com.ibm.team.filesystem.client.internal.namespace.BaselineNamespace;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.rest.util.ConflictResolutionUtil;
import com.ibm.team.filesystem.client.internal.rest.util.CoreUtil;
import com.ibm.team.filesystem.client.internal.rest.util.Pair;
import com.ibm.team.filesystem.client.internal.rest.util.PortsDTOUtil;
import com.ibm.team.filesystem.client.internal.snapshot.ComponentSyncReportFragment;
import com.ibm.team.filesystem.client.internal.snapshot.ISnapshot;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSetsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsContext;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveChangeSet;
import com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.rest.client.patch.CurrentPatchDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.BaselineSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeFolderSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSetSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ConflictSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.FilesystemRestClientDTOsyncFactory;
import com.ibm.team.filesystem.common.internal.rest.client.sync.LocalChangeSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.OslcLinkDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncViewDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.UnresolvedFolderSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.WorkItemSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.WorkspaceSyncDTO;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentBaselineUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ConfigurationChangeFactory;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkWrapper;
import com.ibm.team.filesystem.rcp.core.internal.patches.AbstractStateChangeOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.MoveFileOp;
import com.ibm.team.filesystem.rcp.core.internal.patches.ParsedFilePatch;
import com.ibm.team.filesystem.rcp.core.internal.patches.ParsedPatch;
import com.ibm.team.filesystem.rcp.core.patches.PatchOp;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.repository.rcp.common.collection.IFilter;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.events.IChangeHistoryEvent;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Static helpers with no fields, so each call works only from its arguments and from the shared
 * component sync model.
 */
public class SyncViewDTOUtil {

    /**
     * Registers one anonymous listener on nine properties of the ComponentSyncModel singleton.
     * Every batch of events on any of them queues a single refresh notification that carries no
     * event detail, so the client must re-read the whole view through getSyncView. The listener is
     * not returned to the caller.
     */
    public static void startSyncViewRefreshNotification(IServerNotificationChannel notifier) {
        IListener listener = new IListener() {
            @Override
            public void handleEvents(List events) {
                // Events in the batch are not inspected, so a batch holding several events still
                // queues one notification.
                notifier.queueNotification("SyncViewDTORefreshNotification", IFilesystemRestClient.SyncViewDTORefreshEvent.TYPE,
                    new IFilesystemRestClient.SyncViewDTORefreshEvent());
            }
        };
        IComponentSyncModel csm = ComponentSyncModel.getInstance();
        csm.addGenericListener("currentActivity", listener);
        csm.addGenericListener("loggedIn", listener);
        csm.addGenericListener("refreshedRemoteCompleted", listener);
        csm.addGenericListener("refreshedRemoteProgress", listener);
        csm.addGenericListener("shareablesChangedRefreshed", listener);
        csm.addGenericListener("loadedComponents", listener);
        csm.addGenericListener("refreshedUnresolvedCompleted", listener);
        csm.addGenericListener("workspaceSyncContexts", listener);
        csm.addGenericListener("componentSyncContexts", listener);
    }

    /**
     * Builds the root DTO. Its id is the model's hashCode, and its workspaces appear in the order
     * sortByName gives: first by local workspace name, then by remote connection name, both
     * ignoring case.
     */
    public static SyncViewDTO getSyncView(IComponentSyncModel csm) {
        SyncViewDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createSyncViewDTO();
        result.setId(csm.hashCode());
        // sortByName reorders the array returned by getWorkspaceSyncContexts in place before the
        // loop iterates it.
        for (IWorkspaceSyncContext wsc : sortByName(csm.getWorkspaceSyncContexts())) {
            result.getWorkspaces().add(getWorkspaceSyncDTO(wsc));
        }
        return result;
    }

    /**
     * Depth-first search for the model element whose id equals the given value, walking the same
     * tree the DTO builders export. An element matches when its hashCode equals id, which is the
     * id most builders store. A conflict item also matches on getId, the id getConflictSyncDTO
     * stores. Returns the first match in traversal order, or null. element must not be null, since
     * hashCode is called on it.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object find(Object element, int id) {
        // Collections are only containers: their own hashCode is never compared, and each member
        // is searched in iteration order until one yields a result.
        if (element instanceof Collection) {
            Collection<?> collection = (Collection<?>) element;
            for (Iterator<?> iterator = collection.iterator(); iterator.hasNext();) {
                Object object = (Object) iterator.next();
                Object result = find(object, id);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }
        // This check runs before any type dispatch, so every element kind can match by hashCode,
        // including leaves such as local changes and remote change summaries.
        if (element.hashCode() == id) {
            return element;
        }
        // Conflict items are leaves: after the getId check, nothing below them is searched.
        if (element instanceof IConflictItem) {
            IConflictItem ci = (IConflictItem) element;
            if (ci.getId() == id) {
                return ci;
            }
            return null;
        }
        if (element instanceof IComponentSyncModel) {
            IComponentSyncModel model = (IComponentSyncModel) element;
            return find(Arrays.asList(model.getWorkspaceSyncContexts()), id);
        }
        if (element instanceof IWorkspaceSyncContext) {
            IWorkspaceSyncContext wsc = (IWorkspaceSyncContext) element;
            return find(Arrays.asList(wsc.getComponentSyncContexts()), id);
        }
        // Builds a two-entry list so that the activity sources are searched before the unresolved
        // source, both through the Collection branch.
        if (element instanceof IComponentSyncContext) {
            IComponentSyncContext csc = (IComponentSyncContext) element;
            List children = new ArrayList();
            children.add(csc.getActivitySources());
            children.add(csc.getUnresolvedSource());
            return find(children, id);
        }
        // Same pattern: a source's activities are searched before its baselines.
        if (element instanceof IActivitySource) {
            IActivitySource source = (IActivitySource) element;
            List children = new ArrayList();
            children.add(source.getActivities());
            children.add(source.getBaselines());
            return find(children, id);
        }
        if (element instanceof IUnresolvedSource) {
            IUnresolvedSource source = (IUnresolvedSource) element;
            return find(source.getFolders(), id);
        }
        if (element instanceof IUnresolvedFolder) {
            IUnresolvedFolder folder = (IUnresolvedFolder) element;
            return find(folder.getItems(), id);
        }
        // An unresolved item's conflict items are searched before its local changes. Local changes
        // match only by hashCode, the id getLocalChangeSyncDTO stores.
        if (element instanceof IUnresolvedItem) {
            IUnresolvedItem item = (IUnresolvedItem) element;
            List children = new ArrayList();
            children.add(item.getConflictItems());
            children.add(item.getLocalChanges());
            return find(children, id);
        }
        if (element instanceof IBaselineGroup) {
            IBaselineGroup baseline = (IBaselineGroup) element;
            return find(baseline.getActivities(), id);
        }
        if (element instanceof IRemoteActivity) {
            IRemoteActivity activity = (IRemoteActivity) element;
            List children = new ArrayList();
            children.add(activity.getFolders());
            children.add(activity.getWorkItems());
            return find(children, id);
        }
        // A folder's children are the changes its activity lists for it, the same list
        // getChangeFolderSyncDTO exports.
        if (element instanceof IActivityFolder) {
            IActivityFolder folder = (IActivityFolder) element;
            return find(folder.getActivity().getChanges(folder), id);
        }
        // Any other type, such as a work item or a remote change summary, matches only through the
        // hashCode test above.
        return null;
    }

    /**
     * Fills one workspace DTO from the local connection and the remote connection descriptor. It
     * then appends a DTO for each component context, in the order the component sortByName gives.
     */
    static WorkspaceSyncDTO getWorkspaceSyncDTO(IWorkspaceSyncContext wsc) {
        WorkspaceSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createWorkspaceSyncDTO();
        result.setId(wsc.hashCode());
        ITeamRepository teamRepository = wsc.teamRepository();
        result.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
        result.setRepositoryUrl(teamRepository.getRepositoryURI());
        result.setRepositoryLoggedIn(teamRepository.loggedIn());
        result.setWorkspaceName(wsc.getLocal().getName());
        result.setWorkspaceItemId(wsc.getLocal().getResolvedWorkspace().getItemId().getUuidValue());
        result.setIsStream(wsc.getLocal().isStream());
        ConnectionFacade remoteConnectionDescriptor = wsc.getRemoteConnectionDescriptor();
        // targetWorkspace refers to the same descriptor object and is used only for the target
        // workspace item id.
        ConnectionFacade targetWorkspace = remoteConnectionDescriptor;
        result.setTargetWorkspaceName(remoteConnectionDescriptor.getName());
        result.setTargetRepositoryId(remoteConnectionDescriptor.id.getUuidValue());
        result.setTargetRepositoryUrl(remoteConnectionDescriptor.getRepositoryURI());
        // When the target team repository cannot be obtained, the target is reported as logged out
        // instead of failing the whole view.
        try {
            result.setTargetRepositoryLoggedIn(remoteConnectionDescriptor.getTeamRepository().loggedIn());
        } catch (TeamRepositoryException e) {
            result.setTargetRepositoryLoggedIn(false);
        }
        result.setTargetWorkspaceItemId(targetWorkspace.getContextHandle().getItemId().getUuidValue());
        for (IComponentSyncContext csc : sortByName(wsc.getComponentSyncContexts())) {
            result.getComponents().add(getComponentSyncDTO(csc));
        }
        return result;
    }

    /**
     * Builds the full component DTO. It fills connection and baseline details for both sides, then
     * the change sets and baselines of the outgoing source and of the incoming source, then the
     * suspended change sets and the unresolved folders. Activities without a change set are
     * dropped from every list.
     */
    @SuppressWarnings("unchecked")
    public static ComponentSyncDTO getComponentSyncDTO(IComponentSyncContext csc) {
        ComponentSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createComponentSyncDTO();
        result.setId(csc.hashCode());
        result.setComponentName(csc.getComponent().getName());
        result.setComponentItemId(csc.getComponent().getItemId().getUuidValue());
        // Each of the six type flags set in this method is true for exactly one code of
        // csc.getType(): 1 private, 2 both, 3 local added, 4 local removed, 5 target added, 6
        // target removed. Any other code leaves all six false.
        result.setPrivateType(csc.getType() == 1);
        result.setBothType(csc.getType() == 2);
        result.setReplaced(ComponentSyncUtil.isReplaced(csc));
        // loaded is the inverse of ComponentSyncUtil.isDisconnected.
        result.setLoaded(!ComponentSyncUtil.isDisconnected(csc));
        IConnection outgoingConnection = csc.getOutgoingConnection();
        result.setLocalAddedType(csc.getType() == 3);
        result.setLocalRemovedType(csc.getType() == 4);
        result.setLocalRepositoryId(outgoingConnection.teamRepository().getId().getUuidValue());
        result.setLocalRepositoryUrl(outgoingConnection.teamRepository().getRepositoryURI());
        result.setLocalRepositoryLoggedIn(outgoingConnection.teamRepository().loggedIn());
        IWorkspaceConnection outgoingWorkspaceConnection = csc.getOutgoingTeamPlace();
        result.setLocalWorkspaceItemId(outgoingConnection.getContextHandle().getItemId().getUuidValue());
        result.setLocalWorkspaceName(outgoingConnection.getName());
        // The outgoing team place may be null; the stream flag is then false instead of failing.
        result.setIslocalStream(outgoingWorkspaceConnection != null && outgoingWorkspaceConnection.isStream());
        // getBaselineSyncDTO(IBaseline) returns null for a null baseline, so the local and remote
        // baselines may be absent from the DTO.
        result.setLocalBaseline(getBaselineSyncDTO(csc.getLocalBaseline()));
        ConnectionFacade incomingConnection = csc.getIncomingConnection();
        result.setTargetAddedType(csc.getType() == 5);
        result.setTargetRemovedType(csc.getType() == 6);
        result.setTargetRepositoryId(incomingConnection.id.getUuidValue());
        result.setTargetRepositoryUrl(incomingConnection.getRepositoryURI());
        // Same fallback as for the workspace: if the target repository cannot be obtained, it is
        // marked logged out.
        try {
            result.setTargetRepositoryLoggedIn(incomingConnection.getTeamRepository().loggedIn());
        } catch (TeamRepositoryException e) {
            result.setTargetRepositoryLoggedIn(false);
        }
        IWorkspaceConnection incomingWorkspaceConnection = csc.getIncomingTeamPlace();
        result.setTargetWorkspaceItemId(incomingConnection.getContextHandle().getItemId().getUuidValue());
        result.setTargetWorkspaceName(incomingConnection.getName());
        result.setIsTargetStream(incomingWorkspaceConnection != null && incomingWorkspaceConnection.isStream());
        result.setRemoteBaseline(getBaselineSyncDTO(csc.getRemoteBaseline()));
        for (IRemoteActivity activity : (List<IRemoteActivity>) csc.getOutgoingActivitySource().getActivities()) {
            ChangeSetSyncDTO changeSetSyncDTO = getChangeSetSyncDTO(activity);
            if (changeSetSyncDTO != null) {
                result.getOutgoingChangeSetsAfterBasis().add(changeSetSyncDTO);
            }
        }
        // Baseline groups are exported whether or not they are resolved; only resolved groups
        // carry their change sets.
        for (IBaselineGroup group : (List<IBaselineGroup>) csc.getOutgoingActivitySource().getBaselines()) {
            result.getOutgoingBaselines().add(getBaselineSyncDTO(group));
        }
        for (IRemoteActivity activity : (List<IRemoteActivity>) csc.getIncomingActivitySource().getActivities()) {
            ChangeSetSyncDTO changeSetSyncDTO = getChangeSetSyncDTO(activity);
            if (changeSetSyncDTO != null) {
                result.getIncomingChangeSetsAfterBasis().add(changeSetSyncDTO);
            }
        }
        for (IBaselineGroup group : (List<IBaselineGroup>) csc.getIncomingActivitySource().getBaselines()) {
            result.getIncomingBaselines().add(getBaselineSyncDTO(group));
        }
        for (IRemoteActivity activity : (List<IRemoteActivity>) csc.getSuspendedActivitySource().getActivities()) {
            ChangeSetSyncDTO changeSetSyncDTO = getChangeSetSyncDTO(activity);
            if (changeSetSyncDTO != null) {
                result.getSuspended().add(changeSetSyncDTO);
            }
        }
        // Folders are copied into a new array and sorted there by path, ignoring case, so the
        // unresolved source's collection keeps its order.
        for (IUnresolvedFolder folder : sortUnresolvedFoldersByName(csc.getUnresolvedSource().getFolders())) {
            result.getUnresolved().add(getUnresolvedFolderSyncDTO(folder));
        }
        // The current outgoing change set is looked up only when an outgoing workspace connection
        // exists; a null handle leaves the field unset.
        IChangeSetHandle current = outgoingWorkspaceConnection == null ? null : outgoingWorkspaceConnection.getCurrentChangeSet(csc.getComponent());
        if (current != null) {
            result.setCurrentOutgoingChangeSetItemId(current.getItemId().getUuidValue());
        }
        ICurrentPatch currentPatch = csc.getCurrentPatch();
        if (currentPatch != null) {
            CurrentPatchDTO dto = PortsDTOUtil.asCurrentPortDTO(currentPatch);
            result.setCurrentPatch(dto);
        }
        result.setAcceptQueueSize(csc.getAcceptQueueSize());
        return result;
    }

    /**
     * Converts a baseline group, recording its baseline and the ancestor baseline. Change sets are
     * included only when the group is resolved. Otherwise changeSetsResolved stays false and the
     * list stays empty, which is why getChangeSetsBaseline resolves a group before converting it.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static BaselineSyncDTO getBaselineSyncDTO(IBaselineGroup group) {
        BaselineSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createBaselineSyncDTO();
        result.setId(group.hashCode());
        result.setBaselineName(group.getBaseline().getName());
        result.setBaselineId(group.getBaseline().getId());
        result.setBaselineItemId(group.getBaseline().getItemId().getUuidValue());
        result.setPreviousBaselineName(group.getAncestor().getName());
        result.setPreviousBaselineItemId(group.getAncestor().getItemId().getUuidValue());
        List<IRemoteActivity> activities = null;
        result.setChangeSetsResolved(false);
        result.setCreationDate(HistoryBin.formatDif(group.getBaseline().getCreationDate(), true, true));
        // getChangeSetSyncDTO returns null for activities that lack a change set, and these are
        // skipped. So a resolved group can report fewer change sets than it has activities.
        if (group.getResolve()) {
            activities = group.getActivities();
            for (Iterator iterator = activities.iterator(); iterator.hasNext();) {
                IRemoteActivity activity = (IRemoteActivity) iterator.next();
                {
                    ChangeSetSyncDTO changeSetSyncDTO = getChangeSetSyncDTO(activity);
                    if (changeSetSyncDTO != null) {
                        result.getChangeSets().add(changeSetSyncDTO);
                    }
                }
            }
            result.setChangeSetsResolved(true);
            return result;
        }
        return result;
    }

    /**
     * Lighter conversion for a bare baseline, with no ancestor and no change sets. Unlike the
     * group form, the id is the baseline's own numeric id rather than a hashCode, so it equals
     * baselineId.
     */
    static BaselineSyncDTO getBaselineSyncDTO(IBaseline baseline) {
        if (baseline == null) {
            return null;
        }
        BaselineSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createBaselineSyncDTO();
        result.setId(baseline.getId());
        result.setBaselineName(baseline.getName());
        result.setBaselineId(baseline.getId());
        result.setBaselineItemId(baseline.getItemId().getUuidValue());
        result.setChangeSetsResolved(false);
        result.setCreationDate(HistoryBin.formatDif(baseline.getCreationDate(), true, true));
        return result;
    }


    /**
     * Returns null when the activity has no change set, and every caller drops that null.
     * Otherwise it fills the comment, ids, counts, author, dates, work items, OSLC links and
     * changes per folder. Ported change sets also get their source information.
     */
    @SuppressWarnings("unchecked")
    static ChangeSetSyncDTO getChangeSetSyncDTO(IRemoteActivity activity) {
        IChangeSet changeSet = activity.getChangeSet();
        if (changeSet == null) {
            return null;
        }
        ChangeSetSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createChangeSetSyncDTO();
        result.setId(activity.hashCode());
        result.setChangeSetComment(changeSet.getComment());
        result.setChangeSetItemId(changeSet.getItemId().getUuidValue());
        // Repository fields are filled only when the change set's origin is a team repository;
        // otherwise they stay unset.
        if (changeSet.getOrigin() instanceof ITeamRepository) {
            ITeamRepository teamRepository = (ITeamRepository) changeSet.getOrigin();
            result.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
            result.setRepositoryUrl(teamRepository.getRepositoryURI());
        }
        // When the activity reports errorChanges, every change of the change set is counted as
        // hidden; otherwise the count is zero. For example, a change set with 7 changes and
        // errorChanges true gives 7.
        result.setHiddenChanges(activity.errorChanges() ? changeSet.changes().size() : 0);
        List<IRemoteChangeSummary> changes = activity.getChanges();
        int missingChanges = 0;
        // Counts the summaries with change type 32, the same flag that getChangeSyncDTO exports as
        // missingDetails. For three summaries flagged 32, 4 and 32, the count is 2.
        for (IRemoteChangeSummary summary : changes) {
            if (summary.getChangeSummary().isChangeType(32)) {
                missingChanges++;
            }
        }
        result.setInaccessibleChanges(missingChanges);
        result.setIsActive(changeSet.isActive());
        result.setAuthorContributorItemId(changeSet.getAuthor().getItemId().getUuidValue());
        // The numeric date is set only when the modification time is non-null; the formatted date
        // below is computed either way.
        if (activity.getModified() != null) {
            result.setLastChangeDate(activity.getModified().getTime());
        }
        result.setLastChangeFormattedDate(HistoryBin.formatDif(activity.getModified(), true, true));
        // The author item id comes from the change set's author, but the author name comes from
        // whoever last modified the activity. The name is left unset when that contributor is
        // null.
        IContributor contributor = activity.getModifiedBy();
        if (contributor != null) {
            result.setAuthorContributorName(contributor.getName());
        }
        for (IFileSystemWorkItem wi : activity.getWorkItems()) {
            result.getWorkItems().add(getWorkItemSyncDTO(wi));
        }
        for (OslcLinkWrapper wrapper : activity.getOslcLinks()) {
            result.getOslcLinks().add(getOslcLinkDTO(wrapper));
        }
        for (IActivityFolder folder : (List<IActivityFolder>) activity.getFolders()) {
            result.getChanges().add(getChangeFolderSyncDTO(folder));
        }
        // Port information is filled only for change sets that have an original change set. The
        // direction flag asks the owning component context whether a corresponding activity
        // exists.
        if (changeSet.getOriginalChangeSet() != null) {
            result.setSource(PortsDTOUtil.asPortSourceDTO(changeSet.getSourceChangeSet()));
            result.setOriginalSource(PortsDTOUtil.asPortSourceDTO(changeSet.getOriginalChangeSet()));
            IComponentSyncContext context = activity.getActivitySource().getModel();
            result.setLinkedToChangeSetInOtherDirection(context.hasCorrespondingActivity(activity));
        }
        return result;
    }

    /**
     * Uses the wrapper's hashCode as id. The label is the plain text of the work item's XML
     * description and is set only when the full work item is available. The item id always comes
     * from the handle.
     */
    static WorkItemSyncDTO getWorkItemSyncDTO(IFileSystemWorkItem wi) {
        WorkItemSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createWorkItemSyncDTO();
        result.setId(wi.hashCode());
        IAuditable workItem = wi.getWorkItem();
        if (workItem != null) {
            String label = XMLString.createFromXMLText(ChangeSetLinks.describe(workItem)).getPlainText();
            result.setLabel(label);
        }
        result.setWorkItemItemId(wi.getWorkItemHandle().getItemId().getUuidValue());
        return result;
    }

    /**
     * For targets that are not URI references, only the link type id is set; every other field is
     * filled only for URI references.
     */
    static OslcLinkDTO getOslcLinkDTO(OslcLinkWrapper wrapper) {
        OslcLinkDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createOslcLinkDTO();
        result.setLinkTypeId(wrapper.getLink().getLinkTypeId());
        if (wrapper.getTargetRef().isURIReference()) {
            IURIReference targetRef = wrapper.getTargetRef();
            result.setLocalDescription(wrapper.getLocalDescription());
            result.setTargetContentType(targetRef.getContentType());
            result.setTargetExtraInfo(targetRef.getExtraInfo());
            result.setTargetUri(targetRef.getURI().toString());
            URI uri = wrapper.getResolvedIconUri();
            result.setResolvedDescription(wrapper.getResolvedDescription());
            if (uri != null) {
                result.setResolvedIconUri(uri.toString());
            }
            // The source repository is used without a null check. Target repository fields are set
            // only when the wrapper reports a target repository.
            ITeamRepository repositorySource = wrapper.getRepositorySource();
            result.setRepositoryId(CoreUtil.translateRepositoryId(repositorySource));
            result.setRepositoryUrl(repositorySource.getRepositoryURI());
            ITeamRepository repo = wrapper.getRepositoryTarget();
            if (repo != null) {
                result.setTargetRepositoryId(CoreUtil.translateRepositoryId(repo));
                result.setTargetRepositoryUrl(repo.getRepositoryURI());
            }
        }
        return result;
    }

    /**
     * One folder entry holding the folder's path and a change DTO for each summary the owning
     * activity lists under that folder.
     */
    @SuppressWarnings("unchecked")
    static ChangeFolderSyncDTO getChangeFolderSyncDTO(IActivityFolder folder) {
        ChangeFolderSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createChangeFolderSyncDTO();
        result.setId(folder.hashCode());
        result.setPath(folder.getPath());
        for (IRemoteChangeSummary rcs : (List<IRemoteChangeSummary>) folder.getActivity().getChanges(folder)) {
            result.getChanges().add(getChangeSyncDTO(rcs));
        }
        return result;
    }

    /**
     * Maps one remote change summary to a change DTO: kind flags, parent ids, path hints, state
     * ids, merge states, and whether the component context reports a potential conflict.
     */
    static ChangeSyncDTO getChangeSyncDTO(IRemoteChangeSummary rcs) {
        ChangeSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createChangeSyncDTO();
        result.setId(rcs.hashCode());
        result.setVersionableName(rcs.getResourceName());
        result.setVersionableItemId(rcs.getItem().getItemId().getUuidValue());
        result.setVersionableItemType(CoreUtil.getVersionableItemType(rcs.getItem()));
        IChangeSummary changeSummary = rcs.getChangeSummary();
        result.setAddType(changeSummary.isChangeType(1));
        result.setDeleteType(changeSummary.isChangeType(2));
        result.setModifyType(changeSummary.isChangeType(4));
        IVersionableHandle beforeParent = changeSummary.oldParent();
        IVersionableHandle afterParent = changeSummary.parent();
        // An added item has no before parent and a deleted item has no after parent. So each
        // parent id is set only when it exists and the kind allows it.
        if (beforeParent != null && !result.isAddType()) {
            result.setBeforeParentItemId(beforeParent.getItemId().getUuidValue());
        }
        if (afterParent != null && !result.isDeleteType()) {
            result.setAfterParentItemId(afterParent.getItemId().getUuidValue());
        }
        result.setMissingDetails(changeSummary.isChangeType(32));
        // Content change follows modification flag 4, and property change follows any of flags 1,
        // 2, 8 or 16. getConflictSyncDTO applies the same split to conflicts.
        result.setContentChange(changeSummary.isModificationChange(4));
        result.setPropertyChange(changeSummary.isModificationChange(2)
            || changeSummary.isModificationChange(8) || changeSummary.isModificationChange(1)
            || changeSummary.isModificationChange(16));
        result.setMoveType(changeSummary.isChangeType(8));
        result.setNoopType(changeSummary.isChangeType(16));
        // The new path hint is set only when the summary has one; the path hint is always filled.
        result.setPathHint(ComponentSyncUtil.toString(changeSummary.getPathHint(), false));
        String[] newPathHint = changeSummary.getNewPathHint();
        if (newPathHint != null) {
            result.setNewPathHint(ComponentSyncUtil.toString(newPathHint, false));
        }
        IChange change = rcs.getChange();
        // A summary may carry no concrete change, in which case no state ids or merge states are
        // exported.
        if (change != null) {
            if (change.beforeState() != null) {
                result.setBeforeStateId(change.beforeState().getStateId().getUuidValue());
            }
            if (change.afterState() != null) {
                result.setAfterStateId(change.afterState().getStateId().getUuidValue());
            }
            // The last merge state is also reported on its own. Null entries and entries without a
            // state id are skipped in both places. For merge states A, null, B, lastMergeState is
            // B and mergeStates is A, B. If the last entry is null, lastMergeState stays unset
            // while the earlier entries are still listed.
            if (change.mergeStates().size() > 0) {
                IVersionableHandle lastMergeState = (IVersionableHandle) change.mergeStates().get(change.mergeStates().size() - 1);
                if (lastMergeState != null && lastMergeState.getStateId() != null) {
                    result.setLastMergeState(lastMergeState.getStateId().getUuidValue());
                }
                for (IVersionableHandle mergeState : change.mergeStates()) {
                    if (mergeState != null && mergeState.getStateId() != null) {
                        result.getMergeStates().add(mergeState.getStateId().getUuidValue());
                    }
                }
            }
        }
        // The potential conflict flag comes from the component context that owns the activity's
        // source.
        IComponentSyncContext context = rcs.getActivity().getActivitySource().getModel();
        result.setPotentialConflict(context.hasConflict(rcs));
        return result;
    }

    /**
     * Flattens the folder. Items are ordered by resource name, and each item appends its conflicts
     * (sorted by name) and then its local changes (sorted by file name) to the folder's two lists.
     * With items b and a, a's entries come before b's, and the item boundary is not kept in the
     * DTO.
     */
    static UnresolvedFolderSyncDTO getUnresolvedFolderSyncDTO(IUnresolvedFolder folder) {
        UnresolvedFolderSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createUnresolvedFolderSyncDTO();
        result.setId(folder.hashCode());
        result.setPath(folder.getPath());
        for (IUnresolvedItem ui : sortUnresolvedItemsByName(folder.getItems())) {
            for (IConflictItem ci : sortConflictItemsByName(ui.getConflictItems())) {
                result.getConflicts().add(getConflictSyncDTO(ci));
            }
            for (ILocalChange lc : sortLocalChangesByName(ui.getLocalChanges())) {
                result.getLocalChanges().add(getLocalChangeSyncDTO(lc));
            }
        }
        return result;
    }

    /**
     * Uses the conflict item's own getId as the DTO id, which find also checks for conflict items.
     */
    static ConflictSyncDTO getConflictSyncDTO(IConflictItem ci) {
        ConflictSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createConflictSyncDTO();
        result.setId(ci.getId());
        result.setName(ci.getName(true));
        ILogicalChange logicalChange = ci.getLogicalChange();
        result.setPathHint(ComponentSyncUtil.toString(logicalChange.getPathHint(), false));
        String[] newPathHint = logicalChange.getNewPathHint();
        if (newPathHint != null) {
            result.setNewPathHint(ComponentSyncUtil.toString(newPathHint, false));
        }
        // The same logical change is described twice through LabelsUtil, differing in the second
        // argument: once for the outgoing side and once for the proposed side.
        result.setConflictTypeOutgoing(LabelsUtil.getConflictInformation(logicalChange, true, false));
        result.setConflictTypeProposed(LabelsUtil.getConflictInformation(logicalChange, false, false));
        result.setVersionableItemId(ci.getItem().getItemId().getUuidValue());
        result.setVersionableItemType(CoreUtil.getVersionableItemType(ci.getItem().getItemType()));
        result.setKind(ConflictResolutionUtil.getKind(logicalChange));
        result.setConflictType(ConflictResolutionUtil.getConflictType(logicalChange));
        // Content and property conflict flags are set only for logical conflicts; other logical
        // changes leave them at their defaults.
        if (logicalChange instanceof ILogicalConflict) {
            ILogicalConflict conflict = (ILogicalConflict) logicalChange;
            result.setContentConflict(conflict.isModificationConflict(4));
            result.setPropertyConflict(conflict.isModificationConflict(2)
                || conflict.isModificationConflict(8) || conflict.isModificationConflict(1)
                || conflict.isModificationConflict(16));
        }
        // Each contributor or ancestor state id is exported only when the report holds that state.
        // The report itself is used without a null check.
        IItemConflictReport icr = ci.getItemConflictReport();
        if (icr.getProposedContributorState() != null) {
            result.setProposedContributorVersionableStateId(icr.getProposedContributorState().getStateId().getUuidValue());
        }
        if (icr.getCommonAncestorState() != null) {
            result.setCommonAncestorVersionableStateId(icr.getCommonAncestorState().getStateId().getUuidValue());
        }
        if (icr.getOriginalSelectedContributorState() != null) {
            result.setOriginalSelectedContributorVersionableStateId(icr.getOriginalSelectedContributorState().getStateId().getUuidValue());
        }
        if (icr.getSelectedContributorState() != null) {
            result.setSelectedContributorVersionableStateId(icr.getSelectedContributorState().getStateId().getUuidValue());
        }
        return result;
    }

    /**
     * Maps a local change to five kind flags from isType, its paths, and the target versionable's
     * ids. The id is the local change's hashCode, the value find matches for local changes.
     */
    static LocalChangeSyncDTO getLocalChangeSyncDTO(ILocalChange lc) {
        LocalChangeSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createLocalChangeSyncDTO();
        result.setId(lc.hashCode());
        result.setAdditionType(lc.isType(2));
        result.setAttributesType(lc.isType(32));
        result.setContentType(lc.isType(1));
        result.setDeletionType(lc.isType(4));
        result.setMoveType(lc.isType(8));
        IShareable shareable = lc.getShareable();
        // The sandbox path is filled only when the change is tied to a shareable.
        if (shareable != null) {
            result.setSandboxPath(shareable.getSandbox().getRoot().toOSString());
        }
        result.setName(lc.getPath().getName());
        result.setTargetVersionableItemId(lc.getTarget().getItemId().getUuidValue());
        result.setVersionableItemType(CoreUtil.getVersionableItemType(lc.getTarget()));
        // The target state id, original path and resulting path are optional and stay unset when
        // absent; the name and current path are always filled.
        if (lc.getTarget().getStateId() != null) {
            result.setTargetVersionableStateId(lc.getTarget().getStateId().getUuidValue());
        }
        if (lc.getOriginalPath() != null) {
            result.setOriginalPath(lc.getOriginalPath().toString());
        }
        result.setPath(lc.getPath().toString());
        if (lc.getResultingPath() != null) {
            result.setResultingPath(lc.getResultingPath().toString());
        }
        return result;
    }

    /**
     * Sorts the passed array in place and returns that same array. It orders by local workspace
     * name, ignoring case, and breaks ties by remote connection name, also ignoring case.
     */
    static IWorkspaceSyncContext[] sortByName(IWorkspaceSyncContext[] wscs) {
        Arrays.sort(wscs, new Comparator<IWorkspaceSyncContext>() {
            @Override
            public int compare(IWorkspaceSyncContext o1, IWorkspaceSyncContext o2) {
                IWorkspaceConnection wc1 = o1.getLocal();
                IWorkspaceConnection wc2 = o2.getLocal();
                int compare = wc1.getName().compareToIgnoreCase(wc2.getName());
                return (compare != 0) ? compare : o1.getRemoteConnectionDescriptor().getName().compareToIgnoreCase(o2.getRemoteConnectionDescriptor().getName());
            }
        });
        return wscs;
    }

    /**
     * Same in-place sort for component contexts, by component name and then by incoming connection
     * name, both ignoring case. Two contexts of one component that flow to different targets are
     * therefore ordered by target.
     */
    static IComponentSyncContext[] sortByName(IComponentSyncContext[] cscs) {
        Arrays.sort(cscs, new Comparator<IComponentSyncContext>() {
            @Override
            public int compare(IComponentSyncContext o1, IComponentSyncContext o2) {
                IComponent component1 = o1.getComponent();
                IComponent component2 = o2.getComponent();
                int compareComponent = component1.getName().compareToIgnoreCase(component2.getName());
                return (compareComponent != 0) ? compareComponent : o1.getIncomingConnection().getName().compareToIgnoreCase(o2.getIncomingConnection().getName());
            }
        });
        return cscs;
    }

    /**
     * Unlike the two array sorts, this helper and the three below copy the collection into a new
     * array and sort that, so the source collection keeps its order. Arrays.sort on objects is
     * stable, so equal keys keep the collection's order.
     */
    static IUnresolvedFolder[] sortUnresolvedFoldersByName(Collection<IUnresolvedFolder> ufs) {
        IUnresolvedFolder[] result = (IUnresolvedFolder[]) ufs.toArray(new IUnresolvedFolder[ufs.size()]);
        Arrays.sort(result, new Comparator<IUnresolvedFolder>() {
            @Override
            public int compare(IUnresolvedFolder o1, IUnresolvedFolder o2) {
                return o1.getPath().compareToIgnoreCase(o2.getPath());
            }
        });
        return result;
    }

    static IUnresolvedItem[] sortUnresolvedItemsByName(Collection<IUnresolvedItem> uis) {
        IUnresolvedItem[] result = (IUnresolvedItem[]) uis.toArray(new IUnresolvedItem[uis.size()]);
        Arrays.sort(result, new Comparator<IUnresolvedItem>() {
            @Override
            public int compare(IUnresolvedItem o1, IUnresolvedItem o2) {
                return o1.getResourceName().compareToIgnoreCase(o2.getResourceName());
            }
        });
        return result;
    }

    static IConflictItem[] sortConflictItemsByName(Collection<IConflictItem> cis) {
        IConflictItem[] result = (IConflictItem[]) cis.toArray(new IConflictItem[cis.size()]);
        Arrays.sort(result, new Comparator<IConflictItem>() {
            @Override
            public int compare(IConflictItem o1, IConflictItem o2) {
                return o1.getName(true).compareToIgnoreCase(o2.getName(true));
            }
        });
        return result;
    }

    /**
     * Local changes are compared by the last segment of their path only, so changes to files of
     * the same name in different folders compare equal.
     */
    static ILocalChange[] sortLocalChangesByName(Collection<ILocalChange> lcs) {
        ILocalChange[] result = (ILocalChange[]) lcs.toArray(new ILocalChange[lcs.size()]);
        Arrays.sort(result, new Comparator<ILocalChange>() {
            @Override
            public int compare(ILocalChange o1, ILocalChange o2) {
                return o1.getPath().getName().compareToIgnoreCase(o2.getPath().getName());
            }
        });
        return result;
    }

    /**
     * Finds the baseline group named by parms in three steps. First the workspace context whose
     * local workspace matches the active workspace id, then the component context matching both
     * the component id and the target workspace id, then the baseline in the incoming source and
     * then the outgoing source. Returns an empty BaselineSyncDTO when any step finds nothing.
     */
    @SuppressWarnings("unchecked")
    public static BaselineSyncDTO getChangeSetsBaseline(IComponentSyncModel model, ParmsChangeSetsBaseline parms, IProgressMonitor monitor)
        throws TeamRepositoryException, FileSystemException {
        BaselineSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createBaselineSyncDTO();
        IWorkspaceSyncContext wscResult = null;
        // All ids are compared as UUID strings. The parms fields are called for equals, so each
        // must be non-null once it is reached.
        for (IWorkspaceSyncContext wsc : model.getWorkspaceSyncContexts()) {
            if (parms.activeWorkspace.workspaceItemId.equals(wsc.getLocal().getResolvedWorkspace().getItemId().getUuidValue())) {
                wscResult = wsc;
                break;
            }
        }
        IComponentSyncContext cscResult = null;
        if (wscResult != null) {
            for (IComponentSyncContext csc : wscResult.getComponentSyncContexts()) {
                if (parms.componentItemId.equals(csc.getComponent().getItemId().getUuidValue())
                    && parms.targetWorkspace.workspaceItemId.equals(csc.getIncomingTeamPlace().getResolvedWorkspace().getItemId().getUuidValue())) {
                    cscResult = csc;
                    break;
                }
            }
        }
        IBaselineGroup bgResult = null;
        if (cscResult != null) {
            for (IBaselineGroup bg : (List<IBaselineGroup>) cscResult.getIncomingActivitySource().getBaselines()) {
                if (parms.baseline.baselineItemId.equals(bg.getBaseline().getItemId().getUuidValue())) {
                    bgResult = bg;
                    break;
                }
            }
            // This loop runs after the incoming one without checking for an earlier hit, so a
            // baseline present in both sources resolves to the outgoing group.
            for (IBaselineGroup bg : (List<IBaselineGroup>) cscResult.getOutgoingActivitySource().getBaselines()) {
                if (parms.baseline.baselineItemId.equals(bg.getBaseline().getItemId().getUuidValue())) {
                    bgResult = bg;
                    break;
                }
            }
        }
        if (bgResult != null) {
            // An unresolved group is resolved synchronously and its component context is refreshed
            // before conversion, so the conversion can include its change sets.
            if (!bgResult.getResolve()) {
                ComponentBaselineUtil.syncResolve(bgResult);
                cscResult.refresh(true, monitor);
            }
            result = getBaselineSyncDTO(bgResult);
        }
        return result;
    }

    /**
     * Fetches the given change sets and, optionally, widens the set with linked ones. It builds
     * configuration changes (only when parms.includeChanges is true) and descriptions, and
     * converts each pair through createChangeSetDTOs. Progress is split into 20 units for the
     * fetch, 20 each for changes and descriptions, and 40 for DTO creation. The linked search
     * takes single units from what remains.
     */
    public static List<ChangeSetSyncDTO> createChangeSetDTOsFromChangeSets(ITeamRepository repo, List<ItemId<IChangeSet>> itemIds, ParmsResolveChangeSet parms,
        boolean includeLinked, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        Map<ItemId<IChangeSet>, IChangeSet> fetchedChangeSets = RepoFetcher.fetchCurrents(repo, itemIds, progress.newChild(20));
        // Linked change sets are those found by searching the component for change sets whose
        // source is the same original. Each distinct original is searched once, so two fetched
        // change sets ported from the same original cause one search. Results that were already
        // fetched are not fetched again.
        if (includeLinked) {
            Set<UUID> queriedOriginals = new HashSet<UUID>();
            IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(repo);
            List<ItemId<IChangeSet>> extrasToFetch = new ArrayList<ItemId<IChangeSet>>();
            for (IChangeSet changeSet : fetchedChangeSets.values()) {
                IChangeSetHandle originalChangeSet = changeSet.getOriginalChangeSet();
                if (originalChangeSet != null && !queriedOriginals.contains(originalChangeSet.getItemId())) {
                    IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
                    criteria.setComponent(changeSet.getComponent());
                    criteria.setSourceId(originalChangeSet.getItemId());
                    // Integer.MAX_VALUE removes the result limit, so every linked change set found
                    // is collected.
                    List<IChangeSetHandle> result = manager.findChangeSets(criteria, Integer.MAX_VALUE, progress.newChild(1));
                    for (IChangeSetHandle csh : result) {
                        ItemId<IChangeSet> id = new ItemId<IChangeSet>(csh);
                        if (!fetchedChangeSets.containsKey(id)) {
                            extrasToFetch.add(id);
                        }
                    }
                    queriedOriginals.add(originalChangeSet.getItemId());
                }
            }
            // Extras are fetched in one batch and merged into the same map, so they go through the
            // same conversion as the requested change sets.
            if (!extrasToFetch.isEmpty()) {
                Map<ItemId<IChangeSet>, IChangeSet> extras = RepoFetcher.fetchCurrents(repo, extrasToFetch, progress.newChild(1));
                for (Map.Entry<ItemId<IChangeSet>, IChangeSet> entry : extras.entrySet()) {
                    fetchedChangeSets.put(entry.getKey(), entry.getValue());
                }
            }
        }
        Map<ItemId<IChangeSet>, ConfigurationChange> fetchedChanges = null;
        // A null includeChanges counts as false.
        boolean includeChanges = parms.includeChanges == null ? false : parms.includeChanges;
        if (includeChanges) {
            fetchedChanges = ClientConfigurationChangeFactory.createChanges(repo, fetchedChangeSets.values(), progress.newChild(20));
        }
        Map<ItemId<IChangeSet>, ChangeDescription> fetchedDescriptions = ConfigurationChangeFactory.getDescriptions(repo, fetchedChangeSets.values(),
            progress.newChild(20));

        // Pairs follow the key order of fetchedChangeSets. The configuration change is null when
        // changes are not included, while a description is looked up for every change set.
        List<Pair<ConfigurationChange, ChangeDescription>> toCompute = new ArrayList<Pair<ConfigurationChange, ChangeDescription>>();
        for (Iterator<ItemId<IChangeSet>> iterator = fetchedChangeSets.keySet().iterator(); iterator.hasNext();) {
            ItemId<IChangeSet> next = iterator.next();
            ConfigurationChange change = null;
            if (includeChanges) {
                change = fetchedChanges.get(next);
            }
            ChangeDescription description = fetchedDescriptions.get(next);
            toCompute.add(Pair.create(change, description));
        }
        List<ChangeSetSyncDTO> changeSetDTOs = createChangeSetDTOs(repo, toCompute, parms, progress.newChild(40));
        // The patch-based conversion fills lastMergeState and beforeStateId from each op's before
        // state and adds no merge states. So when changes are included, that merge data is
        // overwritten from the fetched IChange objects.
        if (includeChanges) {
            fixMerges(fetchedChangeSets, changeSetDTOs);
        }
        return changeSetDTOs;
    }


    /**
     * Copies merge information from the fetched change sets into the DTOs. It first builds a map
     * from change set UUID to versionable item UUID to IChange, holding only changes that have
     * merge states; a change set with none gets no entry. Then each DTO's entry is taken out, and
     * each matching change DTO gets the real before state and has the merge states appended. For
     * change set X that changes F1 with two merge states and F2 with none, only F1's DTO in X is
     * touched.
     */
    private static void fixMerges(Map<ItemId<IChangeSet>, IChangeSet> fetchedChangeSets, List<ChangeSetSyncDTO> changeSetDTOs) {
        Map<String, Map<String, IChange>> merges = new HashMap<String, Map<String, IChange>>();
        for (final IChangeSet cs : fetchedChangeSets.values()) {
            String csUuid = null;
            for (IChange change : cs.changes()) {
                if (change.mergeStates().isEmpty()) {
                    continue;
                }
                // The change set UUID string is computed lazily, only once the change set is known
                // to contain a merged change.
                if (csUuid == null) {
                    csUuid = cs.getItemId().getUuidValue();
                }
                Map<String, IChange> changeToStateMap = merges.get(csUuid);
                if (changeToStateMap == null) {
                    changeToStateMap = new HashMap<String, IChange>();
                    merges.put(csUuid, changeToStateMap);
                }
                changeToStateMap.put(change.item().getItemId().getUuidValue(), change);
            }
        }

        changeSetDTOs: for (ChangeSetSyncDTO csDto : changeSetDTOs) {
            // Entries are removed as they are used, so the loop stops as soon as every change set
            // with merges has been handled.
            if (merges.isEmpty()) {
                break changeSetDTOs;
            }
            Map<String, IChange> changeMerges = merges.remove(csDto.getChangeSetItemId());
            if (changeMerges == null) {
                continue;
            }
            folders: for (ChangeFolderSyncDTO folder : csDto.getChanges()) {
                changes: for (ChangeSyncDTO changeDto : folder.getChanges()) {
                    // Removing the entry means each versionable is updated at most once per change
                    // set, at its first change DTO in folder order.
                    IChange change = changeMerges.remove(changeDto.getVersionableItemId());
                    if (change == null) {
                        continue changes;
                    }
                    // A change without a before state clears beforeStateId, replacing the value
                    // the patch conversion set.
                    if (change.beforeState() == null) {
                        changeDto.setBeforeStateId(null);
                    } else {
                        changeDto.setBeforeStateId(change.beforeState().getStateId().getUuidValue());
                    }
                    for (IVersionableHandle state : change.mergeStates()) {
                        if (state != null && state.hasStateId()) {
                            changeDto.getMergeStates().add(state.getStateId().getUuidValue());
                        }
                    }
                }
                // Once all merged changes of this change set have been applied, its remaining
                // folders are skipped.
                if (changeMerges.isEmpty()) {
                    break folders;
                }
            }
        }
    }

    /**
     * Builds one change-set DTO per parsed patch, keyed by the map's UUID, which becomes the DTO's
     * change set item id. It first batch-fetches components, work items, and single authors and
     * change sets. When changes are included, it asks the server which changed versionables are
     * inaccessible. It then builds each DTO with its changes grouped by parent folder, and
     * attaches OSLC links when asked. Null option flags count as false.
     */
    public static List<ChangeSetSyncDTO> createChangeSetDTOsFromPatches(ITeamRepository repo, Map<UUID, ParsedPatch> changes, ParmsResolveChangeSet parms,
        IProgressMonitor monitor) throws TeamRepositoryException, CoreException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        boolean includeChanges = parms.includeChanges == null ? false : parms.includeChanges;
        boolean includeOslcLinks = parms.includeOslcLinks == null ? false : parms.includeOslcLinks;
        boolean includeFoldersTwice = parms.includeFoldersInChangeLists == null ? false : parms.includeFoldersInChangeLists;

        Set<ItemId<IAuditable>> toFetch = new HashSet<ItemId<IAuditable>>(changes.size());
        for (Map.Entry<UUID, ParsedPatch> nextEntry : changes.entrySet()) {
            ParsedPatch next = nextEntry.getValue();
            ChangeDescription description = next.getDescription();
            ItemId<IAuditable> component = ItemId.upcast(description.getComponent());
            toFetch.add(component);
            toFetch.addAll(description.getWorkItems());
            // An author or change set is fetched only when the description names exactly one; with
            // two authors, neither is fetched and the DTO gets no author.
            if (description.getAuthors().size() == 1) {
                ItemId<IAuditable> authorId = ItemId.upcast(description.getAuthors().iterator().next());
                toFetch.add(authorId);
            }
            if (description.getChangeSets().size() == 1) {
                ItemId<IAuditable> changeSetId = ItemId.upcast(description.getChangeSets().iterator().next());
                toFetch.add(changeSetId);
            }
        }
        // Null ids, such as the component of a description that has none, are removed so the batch
        // fetch asks only for real items.
        for (Iterator<ItemId<IAuditable>> iToFetch = toFetch.iterator(); iToFetch.hasNext();) {
            ItemId<IAuditable> itemid = iToFetch.next();
            if (itemid.isNull()) {
                iToFetch.remove();
            }
        }

        // After the fetch's 20 units, the remaining work is set to 40. With changes included it is
        // raised to 10 per component plus 40, and each permissions call takes 1 unit; for 3
        // components that is 70 remaining.
        Map<ItemId<IAuditable>, IAuditable> fetchedItems = RepoFetcher.fetchCurrents(repo, toFetch, progress.newChild(20));
        progress.setWorkRemaining(40);
        Map<UUID, Set<UUID>> inaccessibleVersionables = new HashMap<UUID, Set<UUID>>();
        if (includeChanges) {
            // Only fetched change sets contribute. Their changed items are grouped by component,
            // so one permissions request is made per component. The reports marked inaccessible
            // give, per component UUID, the set of item UUIDs whose details are withheld.
            Map<UUID, List<IVersionableHandle>> permissionsToRetrieve = new HashMap<UUID, List<IVersionableHandle>>();
            Map<UUID, IComponentHandle> componentUuidToHandle = new HashMap<UUID, IComponentHandle>();
            for (IItem item : fetchedItems.values()) {
                if (item instanceof IChangeSet) {
                    IChangeSet cs = (IChangeSet) item;
                    IComponentHandle componentHandle = cs.getComponent();
                    UUID componentUuid = componentHandle.getItemId();
                    componentUuidToHandle.put(componentUuid, componentHandle);
                    List<IVersionableHandle> versionablesByComponent = permissionsToRetrieve.get(componentUuid);
                    if (versionablesByComponent == null) {
                        versionablesByComponent = new ArrayList<IVersionableHandle>();
                        permissionsToRetrieve.put(componentUuid, versionablesByComponent);
                    }
                    for (IChange change : cs.changes()) {
                        versionablesByComponent.add(change.item());
                    }
                }
            }

            progress.setWorkRemaining(10 * permissionsToRetrieve.size() + 40);
            for (Map.Entry<UUID, List<IVersionableHandle>> entry : permissionsToRetrieve.entrySet()) {
                UUID componentUuid = entry.getKey();
                List<IVersionableHandle> versionablesByComponent = entry.getValue();
                IComponentHandle componentHandle = componentUuidToHandle.get(componentUuid);
                IVersionablePermissionsReport[] permissions = SCMPlatform.getWorkspaceManager(repo).getPermissions(
                    versionablesByComponent.toArray(new IVersionableHandle[versionablesByComponent.size()]), componentHandle, progress.newChild(1));
                for (IVersionablePermissionsReport report : permissions) {
                    // Reports of accessible items and empty reports are ignored, so a component
                    // appears in inaccessibleVersionables only when it has at least one
                    // inaccessible item.
                    if (report.isReportOfInaccessible() && !report.getItemsIds().isEmpty()) {
                        Set<UUID> inaccessibleByComponent = inaccessibleVersionables.get(componentUuid);
                        if (inaccessibleByComponent == null) {
                            inaccessibleByComponent = new HashSet<UUID>();
                            inaccessibleVersionables.put(componentUuid, inaccessibleByComponent);
                        }
                        inaccessibleByComponent.addAll(report.getItemsIds());
                    }
                }
            }
        }


        List<ChangeSetSyncDTO> result = new ArrayList<ChangeSetSyncDTO>();
        // The loop gets the final 40 units, one per patch, and each patch's unit is split into 100
        // for its file patches and their hunks.
        SubMonitor loopProgress = progress.newChild(40).setWorkRemaining(changes.size());
        List<IChangeSetHandle> csHandles = new ArrayList<IChangeSetHandle>();
        Map<String, ChangeSetSyncDTO> idToDTOs = new HashMap<String, ChangeSetSyncDTO>();
        for (Iterator<Map.Entry<UUID, ParsedPatch>> iterator = changes.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<UUID, ParsedPatch> nextEntry = iterator.next();
            SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100);
            ParsedPatch next = nextEntry.getValue();
            ChangeDescription description = next.getDescription();
            ChangeSetSyncDTO nextDTO = FilesystemRestClientDTOsyncFactory.eINSTANCE.createChangeSetSyncDTO();

            // The author id and name are filled only for a single author; the name also needs the
            // fetch to have returned that contributor.
            if (description.getAuthors().size() == 1) {
                ItemId<IContributor> authorId = description.getAuthors().iterator().next();
                nextDTO.setAuthorContributorItemId(authorId.getItemUUID().getUuidValue());
                IContributor author = (IContributor) fetchedItems.get(authorId);
                if (author != null) {
                    nextDTO.setAuthorContributorName(author.getName());
                }
            }
            nextDTO.setChangeSetComment(description.getComment());
            // A handle is built from each key for the OSLC lookup, and idToDTOs maps the key
            // string back to its DTO so links can be attached after the loop.
            String csId = nextEntry.getKey().getUuidValue();
            ChangeSetHandle csh = ScmFactory.eINSTANCE.createChangeSetHandle();
            csh.setItemId(UUID.valueOf(csId));
            csHandles.add(csh);
            nextDTO.setChangeSetItemId(csId);
            idToDTOs.put(csId, nextDTO);

            nextDTO.setRepositoryId(CoreUtil.translateRepositoryId(repo));
            nextDTO.setRepositoryUrl(repo.getRepositoryURI());
            ItemId<IComponent> componentId = description.getComponent();
            // The component id comes from the description; the name is set only when the component
            // was fetched.
            if (!componentId.isNull()) {
                nextDTO.setComponentItemId(componentId.getItemUUID().getUuidValue());
                IComponent component = (IComponent) fetchedItems.get(componentId);
                if (component != null) {
                    nextDTO.setComponentName(component.getName());
                }
            }
            // isActive comes from the fetched change set, and only when the description names
            // exactly one.
            if (description.getChangeSets().size() == 1) {
                ItemId<IChangeSet> changeSetId = description.getChangeSets().iterator().next();
                IChangeSet changeSet = (IChangeSet) fetchedItems.get(changeSetId);
                if (changeSet != null) {
                    nextDTO.setIsActive(changeSet.isActive());
                }
            }
            if (description.getDate() != null) {
                nextDTO.setLastChangeDate(description.getDate().getTime());
            }
            nextDTO.setLastChangeFormattedDate(HistoryBin.formatDif(description.getDate(), true, true));
            // The port source and original port source are converted from the description's
            // handles when present.
            if (description.getPortSource() != null) {
                nextDTO.setSource(PortsDTOUtil.asPortSourceDTO((IChangeSetHandle) description.getPortSource().toHandle()));
            }
            if (description.getOriginalPortSource() != null) {
                nextDTO.setOriginalSource(PortsDTOUtil.asPortSourceDTO((IChangeSetHandle) description.getOriginalPortSource().toHandle()));
            }

            // Only work items that were fetched as managed items are listed; ids that could not be
            // fetched are left out without notice.
            Collection<ItemId<IAuditable>> nextWorkItems = description.getWorkItems();
            for (Iterator<ItemId<IAuditable>> workItemIterator = nextWorkItems.iterator(); workItemIterator.hasNext();) {
                ItemId<IAuditable> nextWorkItem = workItemIterator.next();
                IItem wi = fetchedItems.get(nextWorkItem);
                if (wi instanceof IManagedItem) {
                    IManagedItem mi = (IManagedItem) wi;
                    String label = XMLString.createFromXMLText(ChangeSetLinks.describe(mi)).getPlainText();
                    WorkItemSyncDTO wiDto = FilesystemRestClientDTOsyncFactory.eINSTANCE.createWorkItemSyncDTO();
                    wiDto.setLabel(label);
                    wiDto.setWorkItemItemId(mi.getItemId().getUuidValue());
                    nextDTO.getWorkItems().add(wiDto);
                }
            }

            // Each parent id maps to the change DTOs under it; the map is turned into folder DTOs
            // after all file patches have been processed.
            if (includeChanges) {
                Map<ItemId, List<ChangeSyncDTO>> mapParentIdOntoChildChanges = new HashMap<ItemId, List<ChangeSyncDTO>>();
                int inaccessibleChanges = 0;
                SubMonitor filePatchProgress = iterationProgress.newChild(1).setWorkRemaining(next.getFilePatchSet().size());
                for (ParsedFilePatch change : next.getFilePatchSet()) {
                    SubMonitor changeProgress = filePatchProgress.newChild(1);
                    List<PatchOp> ops = change.getAllOps(null);
                    LinkedList<MoveFileOp> moves = new LinkedList<MoveFileOp>();
                    LinkedList<PatchOp> mods = new LinkedList<PatchOp>();
                    // Move ops and all other ops are split into two queues, each in op order.
                    for (PatchOp nextOp : ops) {
                        if (nextOp instanceof MoveFileOp) {
                            MoveFileOp move = (MoveFileOp) nextOp;
                            moves.add(move);
                        } else {
                            mods.add(nextOp);
                        }
                    }
                    // The i-th move is paired with the i-th other op, and each pair becomes one
                    // change DTO, so a file patch yields max(moves, mods) DTOs. With one move and
                    // two edits, the first DTO holds the move and the first edit, and the second
                    // DTO holds only the second edit.
                    changeProgress.setWorkRemaining(Math.max(moves.size(), mods.size()));
                    while (!moves.isEmpty() || !mods.isEmpty()) {
                        SubMonitor hunkProgress = changeProgress.newChild(1).setWorkRemaining(100);
                        MoveFileOp nextMove = moves.isEmpty() ? null : moves.removeFirst();
                        PatchOp nextMod = mods.isEmpty() ? null : mods.removeFirst();
                        // All DTOs from one file patch share the same versionable item id and
                        // original path.
                        VersionablePath vp = change.getVersionablePath();
                        SiloedItemId sid = vp.getSiloedItemId();

                        // The parent is taken from the last segment of the original path, and
                        // from the target path instead when a move is paired.
                        ItemId parentId = vp.segment(vp.segmentCount() - 1).getParent();
                        ChangeSyncDTO changeSync = FilesystemRestClientDTOsyncFactory.eINSTANCE.createChangeSyncDTO();
                        VersionablePath beforePath = change.getVersionablePath();
                        VersionablePath afterPath = beforePath;
                        if (nextMove != null) {
                            afterPath = nextMove.getTargetVersionablePath();
                            parentId = afterPath.segment(afterPath.segmentCount() - 1).getParent();
                        }
                        boolean isNoOp = false;
                        // The STATE_DELETED sentinel marks a missing state. A deleted before state
                        // leaves lastMergeState and beforeStateId unset, and a deleted after state
                        // leaves afterStateId unset. The before state serves as both
                        // lastMergeState and beforeStateId.
                        if (nextMod != null) {
                            StateId beforeState = nextMod.getBeforeState();
                            StateId afterState = nextMod.getAfterState();
                            if (!beforeState.getStateUUID().equals(StateId.STATE_DELETED)) {
                                changeSync.setLastMergeState(beforeState.getStateUUID().getUuidValue());
                            }
                            if (!afterState.getStateUUID().equals(StateId.STATE_DELETED)) {
                                changeSync.setAfterStateId(afterState.getStateUUID().getUuidValue());
                            }
                            if (!beforeState.getStateUUID().equals(StateId.STATE_DELETED)) {
                                changeSync.setBeforeStateId(beforeState.getStateUUID().getUuidValue());
                                isNoOp = beforeState.equals(afterState);
                            }
                            changeSync.setAddType(nextMod.isCreate());
                            changeSync.setDeleteType(nextMod.isDelete());
                            // Property and content flags are computed only for state-change ops,
                            // each taking 5 of the hunk's 100 units; other ops leave both flags at
                            // their defaults.
                            if (nextMod instanceof AbstractStateChangeOp) {
                                changeSync.setPropertyChange(!((AbstractStateChangeOp) nextMod).getPropertyDelta(hunkProgress.newChild(5)).isEmpty());
                                changeSync.setContentChange(((AbstractStateChangeOp) nextMod).hasContentChange(hunkProgress.newChild(5)));
                            }
                        } else if (nextMove != null) {
                            // A move with no paired edit takes its before and after state ids
                            // straight from the move op, with no deleted-state check.
                            changeSync.setBeforeStateId(nextMove.getBeforeState().getStateUUID().getUuidValue());
                            changeSync.setAfterStateId(nextMove.getAfterState().getStateUUID().getUuidValue());
                        }
                        changeSync.setVersionableItemId(sid.getItemUUID().getUuidValue());
                        changeSync.setVersionableItemType(CoreUtil.getVersionableItemType(sid.getItemType()));
                        // Missing details are flagged when the permissions pass listed this item
                        // as inaccessible in the description's component. Each such DTO raises the
                        // count once, so two DTOs from one file patch count twice.
                        if (!componentId.isNull()) {
                            Set<UUID> inaccessible = inaccessibleVersionables.get(componentId.getItemUUID());
                            if (inaccessible != null && inaccessible.contains(sid.getItemUUID())) {
                                changeSync.setMissingDetails(true);
                                inaccessibleChanges++;
                            }
                        }
                        // Always false here; no component context is consulted for patch-based
                        // DTOs.
                        changeSync.setPotentialConflict(false);
                        // Kinds derive from paths and states: a move when the paths differ, a
                        // no-op when the states are equal, and a modify only when it is neither.
                        // Move and no-op can both be true for a paired move whose edit leaves the
                        // state unchanged.
                        boolean isMove = !(beforePath.equals(afterPath));
                        boolean isModify = !isMove && !isNoOp;
                        changeSync.setModifyType(isModify);
                        changeSync.setMoveType(isMove);
                        changeSync.setNoopType(isNoOp);
                        // For a move, the name comes from the target path, the old path becomes
                        // pathHint and the new one becomes newPathHint.
                        if (isMove) {
                            changeSync.setVersionableName(afterPath.getFileName());
                            changeSync.setPathHint(beforePath.toString());
                            changeSync.setNewPathHint(afterPath.toString());
                            // The before parent comes from the original path's last segment,
                            // guarded for an empty path. The after parent uses parentId, which
                            // comes from the target path.
                            if (beforePath.segmentCount() > 0) {
                                ItemId previousParentId = beforePath.segment(beforePath.segmentCount() - 1).getParent();
                                if (previousParentId != null) {
                                    changeSync.setBeforeParentItemId(previousParentId.getItemUUID().getUuidValue());
                                }
                            }
                            if (!parentId.isNull()) {
                                String parentItemId = parentId.getItemUUID().getUuidValue();
                                changeSync.setAfterParentItemId(parentItemId);
                            }

                        } else {
                            // Without a move, the name and path come from the original path. The
                            // single parent id is placed by kind: after parent for an add, before
                            // parent for a delete, and both for anything else.
                            changeSync.setVersionableName(beforePath.getFileName());
                            changeSync.setPathHint(afterPath.toString());
                            if (!parentId.isNull()) {
                                String parentItemId = parentId.getItemUUID().getUuidValue();
                                if (changeSync.isAddType()) {
                                    changeSync.setAfterParentItemId(parentItemId);
                                } else if (changeSync.isDeleteType()) {
                                    changeSync.setBeforeParentItemId(parentItemId);
                                } else {
                                    changeSync.setBeforeParentItemId(parentItemId);
                                    changeSync.setAfterParentItemId(parentItemId);
                                }
                            }
                        }
                        // The DTO is grouped under parentId, which for a move is the target's
                        // parent, so a moved file is listed under its new folder.
                        CollectionUtil.addToMapOfLists(mapParentIdOntoChildChanges, parentId, changeSync);
                    }
                }
                // groupIntoFolders decides whether folder items also appear as child entries.
                // inaccessibleChanges is set only on this includeChanges path.
                List<ChangeFolderSyncDTO> folders = groupIntoFolders(mapParentIdOntoChildChanges, includeFoldersTwice);
                nextDTO.getChanges().addAll(folders);
                nextDTO.setInaccessibleChanges(inaccessibleChanges);
            }
            result.add(nextDTO);
        }

        // OSLC links are fetched in one request for all change set handles; links keyed by an id
        // that has no DTO are ignored.
        if (includeOslcLinks) {
            Map<String, List<ILink>> oslcLinks = null;
            try {
                oslcLinks = OslcLinkUtil.fetchOslcLinks(repo, csHandles, null);
            } catch (TeamRepositoryException e) {
                // OSLC links are left out when they cannot be fetched
            }
            if (oslcLinks != null) {
                for (Map.Entry<String, List<ILink>> entry : oslcLinks.entrySet()) {
                    List<ILink> links = entry.getValue();
                    ChangeSetSyncDTO changeSetSyncDTO = idToDTOs.get(entry.getKey());
                    if (changeSetSyncDTO != null) {
                        for (ILink link : links) {
                            changeSetSyncDTO.getOslcLinks().add(getOslcLinkDTO(new OslcLinkWrapper(repo, link)));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns each pair of configuration change and description into a parsed patch and hands the
     * ordered map to createChangeSetDTOsFromPatches, using 20 units for parsing and 80 for
     * conversion. Paths are resolved through the snapshot named by parms.context, or with no
     * resolver when the snapshot id is null. IO and core failures are rethrown as
     * TeamRepositoryException.
     */
    public static List<ChangeSetSyncDTO> createChangeSetDTOs(ITeamRepository repo, List<Pair<ConfigurationChange, ChangeDescription>> changes,
        ParmsResolveChangeSet parms, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        SnapshotId snapshot = getSnapshotId(repo, parms.context);
        IPathResolver pr = snapshot == null ? null : SnapshotPathResolver.create(snapshot);
        // LinkedHashMap keeps the input order, so the returned DTOs follow the order of changes.
        Map<UUID, ParsedPatch> patches = new LinkedHashMap<UUID, ParsedPatch>();
        try {
            SubMonitor loopProgress = progress.newChild(20).setWorkRemaining(changes.size());
            for (Pair<ConfigurationChange, ChangeDescription> nextChange : changes) {
                ChangeDescription description = nextChange.getSecond();
                UUID id;
                // A description with exactly one change set is keyed by that change set's UUID.
                // Any other count gets a freshly generated UUID, so the DTO's change set id
                // differs on every call.
                if (description.getChangeSets().size() == 1) {
                    id = description.getChangeSets().iterator().next().getItemUUID();
                } else {
                    id = UUID.generate();
                }
                patches.put(id,
                    ParsedPatch.createFromConfigurationChange(nextChange.getSecond(), nextChange.getFirst(), pr, false, loopProgress.newChild(1)));
            }

            return createChangeSetDTOsFromPatches(repo, patches, parms, progress.newChild(80));
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        } catch (CoreException e) {
            throw new TeamRepositoryException(e);
        } finally {
            // Patches are disposed on every exit, after the conversion has copied what it needs
            // into the DTOs.
            for (ParsedPatch next : patches.values()) {
                next.dispose();
            }
        }
    }

    /**
     * Builds one folder DTO per parent id. If the parent itself changed in the same change set,
     * its change DTO describes the folder. Otherwise a no-op folder change is built from the first
     * child's path minus its last segment: a child with path hint /a/b/c.txt and no new path hint
     * gives the folder path /a/b and name b. Folder order follows HashMap iteration and is
     * unspecified.
     */
    private static List<ChangeFolderSyncDTO> groupIntoFolders(Map<ItemId, List<ChangeSyncDTO>> mapParentIdOntoChildChanges, boolean includeFoldersTwice) {
        // Indexes every change by versionable item id; when one item has several DTOs, the last
        // one put wins.
        Map<String, ChangeSyncDTO> mapItemIdOntoChange = new HashMap<String, ChangeSyncDTO>();
        for (Map.Entry<ItemId, List<ChangeSyncDTO>> next : mapParentIdOntoChildChanges.entrySet()) {
            for (ChangeSyncDTO nextSync : next.getValue()) {
                mapItemIdOntoChange.put(nextSync.getVersionableItemId(), nextSync);
            }
        }
        List<ChangeFolderSyncDTO> result = new ArrayList<ChangeFolderSyncDTO>();
        for (Map.Entry<ItemId, List<ChangeSyncDTO>> next : mapParentIdOntoChildChanges.entrySet()) {
            ItemId itemId = next.getKey();
            String itemIdString = itemId.getItemUUID().getUuidValue();
            ChangeSyncDTO folderChange = mapItemIdOntoChange.get(itemIdString);
            if (folderChange == null) {
                folderChange = FilesystemRestClientDTOsyncFactory.eINSTANCE.createChangeSyncDTO();
                folderChange.setNoopType(true);
                ChangeSyncDTO value = next.getValue().iterator().next();
                String pathHint = value.getNewPathHint() != null ? value.getNewPathHint() : value.getPathHint();
                IPath path = new Path(pathHint).removeLastSegments(1);
                folderChange.setPathHint(path.toString());
                folderChange.setVersionableItemId(itemIdString);
                folderChange.setVersionableItemType(CoreUtil.getVersionableItemType(itemId.getItemType()));
                folderChange.setVersionableName(path.lastSegment());
            }
            ChangeFolderSyncDTO folderDTO = FilesystemRestClientDTOsyncFactory.eINSTANCE.createChangeFolderSyncDTO();
            // EcoreUtil.copy gives the folder its own copy, so the folder change and any entry for
            // the same item in another folder's list are separate objects.
            folderDTO.setFolderChange((ChangeSyncDTO) EcoreUtil.copy((EObject) folderChange));
            // The folder path prefers the new path hint, so a moved folder is shown at its
            // destination.
            String path = folderChange.isSetNewPathHint() ? folderChange.getNewPathHint() : folderChange.getPathHint();
            folderDTO.setPath(path);
            // Unless folders are wanted twice, entries whose item type is folder are dropped from
            // the child list. Such a folder still appears as a folder DTO when some change lists
            // it as its parent.
            if (!includeFoldersTwice) {
                for (ChangeSyncDTO nextChange : next.getValue()) {
                    if (!"folder".equals(nextChange.getVersionableItemType())) {
                        folderDTO.getChanges().add(nextChange);
                    }
                }
            } else {
                folderDTO.getChanges().addAll(next.getValue());
            }
            result.add(folderDTO);
        }
        return result;
    }

    /**
     * Fetches both snapshots, 50 units each, before naming the comparison; the overload below does
     * the formatting.
     */
    public static String computeComparisonName(SnapshotId snapshot1, SnapshotId snapshot2, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ISnapshot s1 = snapshot1.getSnapshot(progress.newChild(50));
        ISnapshot s2 = snapshot2.getSnapshot(progress.newChild(50));
        return computeComparisonName(s1, s2);
    }

    /**
     * Binds the two snapshot names into the localized comparison message.
     */
    public static String computeComparisonName(ISnapshot s1, ISnapshot s2) {
        return NLS.bind(Messages.SyncViewDTOUtil_0, s1.getName(), s2.getName());
    }

    /**
     * For one change set, fetches it and returns its full context label, or a generic message when
     * it cannot be fetched. Any other count, including zero, gives the count message, for example
     * "3" for three change sets.
     */
    public static String computeChangeSetInputDescription(List<ItemId<IChangeSet>> changeSets, ITeamRepository repo, IProgressMonitor monitor)
        throws TeamRepositoryException {
        if (changeSets.size() == 1) {
            Map<ItemId<IItem>, IItem> currents = RepoFetcher.fetchCurrents(repo, monitor, new ItemId[] { changeSets.iterator().next() });
            if (currents.isEmpty()) {
                return Messages.SyncViewDTOUtil_2;
            }
            IChangeSet changeSet = (IChangeSet) currents.values().iterator().next();
            return ChangeSetLocationFactory.getFullContextLabel(changeSet);
        }
        return NLS.bind(Messages.SyncViewDTOUtil_1, Integer.toString(changeSets.size()));
    }

    /**
     * Same shape as computeChangeSetInputDescription, using the port-exploration messages; in the
     * single-change-set case, the full context label is wrapped in the detailed message.
     */
    public static String computeChangeSetPortExplorationInputDescription(List<ItemId<IChangeSet>> changeSets, ITeamRepository repo, IProgressMonitor monitor)
        throws TeamRepositoryException {
        if (changeSets.size() == 1) {
            Map<ItemId<IItem>, IItem> currents = RepoFetcher.fetchCurrents(repo, monitor, new ItemId[] { changeSets.iterator().next() });
            if (currents.isEmpty()) {
                // the change set could not be fetched, so fall back to a generic description
                return Messages.SyncViewDTOUtil_CHANGE_SETS_RELATED_TO_DESCRIPTION_SINGULAR;
            }
            IChangeSet changeSet = (IChangeSet) currents.values().iterator().next();
            return NLS.bind(Messages.SyncViewDTOUtil_CHANGE_SETS_RELATED_TO_DESCRIPTION_SINGLE_DETAILED, ChangeSetLocationFactory.getFullContextLabel(changeSet));
        }
        return NLS.bind(Messages.SyncViewDTOUtil_CHANGE_SETS_RELATED_TO_DESCRIPTION_PLURAL, Integer.toString(changeSets.size()));
    }

    /**
     * Compares the change-set eras of two baselines and returns the ids the report lists as
     * outgoing for current against previous, keeping only those in permittedChangeSets. It uses 80
     * units of the caller's progress: 15 for each context and each era, and 20 for the comparison.
     */
    public static List<ItemId<IChangeSet>> fetchDifferentChangeSets(ITeamRepository repo, ItemId<IBaseline> current, ItemId<IBaseline> previous,
        final Set<ItemId<IChangeSet>> permittedChangeSets, SubMonitor progress) throws TeamRepositoryException {
        final BaselineNamespace currentNamespace = BaselineNamespace.create(repo, current);
        final BaselineNamespace previousNamespace = BaselineNamespace.create(repo, previous);

        final IItemContext currentContext = currentNamespace.getContext(progress.newChild(15));
        final IItemContext previousContext = previousNamespace.getContext(progress.newChild(15));
        final EraDescriptor currentEra = currentContext.getChangeSets(progress.newChild(15));
        final EraDescriptor previousEra = previousContext.getChangeSets(progress.newChild(15));
        final EraSyncReport syncReport = currentEra.compare(previousEra, progress.newChild(20));
        // Only ids present in permittedChangeSets survive; an empty permitted set yields an empty
        // list.
        List<ItemId<IChangeSet>> changeSets = CollectionUtil.filter(syncReport.getOutgoingIds(), new IFilter<ItemId<IChangeSet>>() {
            @Override
            public boolean select(ItemId<IChangeSet> toTest) {
                return permittedChangeSets.contains(toTest);
            }
        });
        return changeSets;
    }

    /**
     * A null context maps to the repository's empty snapshot id. Otherwise the context handle
     * decides the snapshot id, with a null handle used when it cannot be obtained.
     */
    public static SnapshotId getSnapshotId(ITeamRepository repo, ParmsContext context) {
        if (context == null) {
            return SnapshotId.createEmptyId(repo);
        }
        IItemHandle contextHandle = null;
        try {
            contextHandle = context.getContextHandle();
        } catch (TeamRepositoryException e) {
            // continue with a null context handle
        }
        return SnapshotId.getSnapshotId(contextHandle);
    }

    /**
     * Builds one configuration change covering the report's net change, from the change sets that
     * getChangeSets returns in era order.
     */
    public static ConfigurationChange getConfigurationChange(ITeamRepository repo, ComponentSyncReportFragment syncReport, boolean needsRefresh,
        IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 40);
        List<IChangeSet> orderedChangeSets = getChangeSets(repo, syncReport, needsRefresh, progress);
        return ClientConfigurationChangeFactory.createChange(repo, orderedChangeSets, progress.newChild(20));
    }

    /**
     * Collapses the report into one net-change era, then fetches its change sets, refreshing
     * cached copies when needsRefresh is set. It puts them back into the era's order and drops any
     * that could not be fetched, using 10 units for each of the two steps.
     */
    public static List<IChangeSet> getChangeSets(ITeamRepository repo, ComponentSyncReportFragment syncReport, boolean needsRefresh, IProgressMonitor monitor)
        throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 20);
        EraSyncReportFragment oneBigEra = syncReport.computeNetChange(repo, progress.newChild(10));
        Map<ItemId<IChangeSet>, IChangeSet> changeSets = RepoFetcher.fetchCurrents(repo, oneBigEra.getChangeSets(), needsRefresh, progress.newChild(10));
        // reorderValues lays the values out in the era's id order; removeNulls then drops ids that
        // got no change set.
        return CollectionUtil.removeNulls(CollectionUtil.reorderValues(changeSets, oneBigEra.getChangeSets()));
    }

    /**
     * Registers a listener on the plugin's component sync model for workspaceSyncContexts. When
     * contexts are added, it subscribes the same listener to change-set creation on each context's
     * local workspace connection and queues an activated notification. When contexts are removed,
     * it unsubscribes and queues a deactivated one. Only contexts added after this call are
     * watched. The returned listener is what stopNewChangesetNotification takes.
     */
    public static IListener startNewChangesetNotification(IServerNotificationChannel notifier) {
        IListener listener = new IListener() {

            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public void handleEvents(List eventList) {
                for (Iterator iterator = eventList.iterator(); iterator.hasNext();) {
                    Object e = (Object) iterator.next();
                    IEvent event = (IEvent) e;
                    if (event instanceof PropertyChangeEvent) {
                        PropertyChangeEvent pce = (PropertyChangeEvent) event;
                        if ("workspaceSyncContexts".equals(pce.getProperty())) {
                            // Add and remove events carry collections of contexts in their new and
                            // old values respectively. Each context yields one notification
                            // carrying only the workspace id, with the change set and component
                            // left null.
                            if ("com.ibm.team.repository.PropertyAddMany".equals(pce.getEventType())) {
                                for (IWorkspaceSyncContext ctx : (Iterable<IWorkspaceSyncContext>) pce.getNewValue()) {
                                    IWorkspaceConnection ws = ctx.getLocal();
                                    ws.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet", this);
                                    IFilesystemRestClient.NewChangeSetInSyncViewEvent notifierEvent = new IFilesystemRestClient.NewChangeSetInSyncViewEvent();
                                    notifierEvent.state = "activated";
                                    notifierEvent.changeSetId = null;
                                    notifierEvent.workspaceId = ws.getContextHandle().getItemId().getUuidValue();
                                    notifierEvent.componentId = null;
                                    notifier.queueNotification("NewChangeSetDTORefreshNotification", IFilesystemRestClient.NewChangeSetInSyncViewEvent.TYPE, notifierEvent);
                                }
                            } else if ("com.ibm.team.repository.PropertyRemoveMany".equals(pce.getEventType())) {
                                for (IWorkspaceSyncContext ctx : (Iterable<IWorkspaceSyncContext>) pce.getOldValue()) {
                                    IWorkspaceConnection ws = ctx.getLocal();
                                    // The same event name and the same listener undo the
                                    // subscription made for this workspace connection when it was
                                    // added.
                                    ws.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet", this);
                                    IFilesystemRestClient.NewChangeSetInSyncViewEvent notifierEvent = new IFilesystemRestClient.NewChangeSetInSyncViewEvent();
                                    notifierEvent.state = "deactived";
                                    notifierEvent.changeSetId = null;
                                    notifierEvent.workspaceId = ws.getContextHandle().getItemId().getUuidValue();
                                    notifierEvent.componentId = null;
                                    notifier.queueNotification("NewChangeSetDTORefreshNotification", IFilesystemRestClient.NewChangeSetInSyncViewEvent.TYPE, notifierEvent);
                                }
                            }
                        }
                    } else if (event instanceof IChangeHistoryEvent) {
                        if (event.getEventType() == "com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet") {
                            IChangeHistoryEvent chEvent = (IChangeHistoryEvent) event;
                            // Queues one running notification per created change set, each
                            // carrying the change set, workspace and component ids.
                            for (IChangeSetHandle csHandle : chEvent.getChangeSets()) {
                                IFilesystemRestClient.NewChangeSetInSyncViewEvent notifierEvent = new IFilesystemRestClient.NewChangeSetInSyncViewEvent();
                                notifierEvent.state = "running";
                                notifierEvent.changeSetId = csHandle.getItemId().getUuidValue();
                                notifierEvent.workspaceId = chEvent.getWorkspaceConnection().getContextHandle().getItemId().getUuidValue();
                                notifierEvent.componentId = chEvent.getComponent().getItemId().getUuidValue();
                                notifier.queueNotification("NewChangeSetDTORefreshNotification", IFilesystemRestClient.NewChangeSetInSyncViewEvent.TYPE, notifierEvent);
                            }
                        }
                    }
                }
            }
        };
        FileSystemResourcesPlugin.getComponentSyncModel().addGenericListener("workspaceSyncContexts", listener);
        return listener;
    }

    /**
     * Removes the listener from the component sync model; subscriptions on workspace connections
     * end only through the remove events handled in the listener.
     */
    public static void stopNewChangesetNotification(IListener listener) {
        FileSystemResourcesPlugin.getComponentSyncModel().removeGenericListener(listener);
    }


}
