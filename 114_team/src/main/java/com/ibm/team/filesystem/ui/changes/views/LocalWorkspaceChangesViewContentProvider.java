/*
 * Supplies a JFace TreeViewer with the tree of the local workspace changes view. getChildren picks
 * a node's children by testing its runtime type against a fixed chain of branches, getParent walks
 * back up that same shape, and hasChildren predicts whether a node can expand without always
 * building its children. Under an IComponentSyncModel input come unreachable workspaces, workspace
 * and component contexts, optional port nodes, activity sources with activities and baselines,
 * local and unresolved changes, and patches. inputChanged stores the viewer and the root model,
 * which getParent later needs for the patch model, and a non-null LocalConfiguration switches
 * component children to filtered activity sources.
 */
package com.ibm.team.filesystem.ui.changes.views;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentBaselineUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISourceChangeSet;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.OfflineManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PendingPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PendingPortsContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortChangesContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeParentNode;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkWrapper;
import com.ibm.team.filesystem.rcp.core.patches.Patch;
import com.ibm.team.filesystem.rcp.core.patches.PatchFile;
import com.ibm.team.filesystem.rcp.core.patches.PatchModel;
import com.ibm.team.filesystem.rcp.core.patches.PatchOpHandle;
import com.ibm.team.filesystem.ui.changes.configuration.LocalConfiguration;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * A content provider for the local workspace changes view.
 */
public class LocalWorkspaceChangesViewContentProvider implements ITreeContentProvider {

    /**
     * Viewer handed in by inputChanged; the unchecked cast there means this provider only works
     * with a TreeViewer.
     */
    TreeViewer viewer;
    /**
     * Root model taken from the latest input in inputChanged, or null when that input is anything
     * else; getParent returns it as the parent of the patch model, so that lookup yields null
     * until an IComponentSyncModel input has been set.
     */
    IComponentSyncModel model;
    /**
     * Only whether this is null matters in this class: when set, component nodes list the activity
     * sources filtered through the static LocalConfiguration helper instead of every source of the
     * component.
     */
    LocalConfiguration localConfiguration;
    static final boolean HIDE_UNRESOLVED_ITEM = true;

    /**
     * Create a content provider.
     */
    public LocalWorkspaceChangesViewContentProvider() {
        // Passes null, so component nodes list all of their activity sources unfiltered.
        this(null);
    }

    /**
     * Create a content provider.
     * @param localConfiguration
     */
    public LocalWorkspaceChangesViewContentProvider(LocalConfiguration localConfiguration) {
        // The configuration may be null; see the field for how that changes the children of
        // component nodes.
        this.localConfiguration = localConfiguration;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    public Object[] getChildren(Object parentElement) {
        // Branches are tried in order and the first matching runtime type wins, so an object
        // implementing several of these types gets the children of the earliest branch; a plain
        // Collection is simply flattened into an array of its elements, and any unknown type falls
        // to the empty array at the end.
        if (parentElement instanceof Collection) {
            Collection collection = (Collection)parentElement;
            return collection.toArray(new Object[collection.size()]);
        } else if (parentElement instanceof IComponentSyncModel) {
            // Top-level order is unreachable workspaces from the shared OfflineManager, then the
            // model's workspace sync contexts, then the default patch model only when it holds
            // patches. This local variable shadows the field, so the element passed in is used,
            // not the stored input.
            IComponentSyncModel model = (IComponentSyncModel)parentElement;
            List children = new ArrayList();
            children.addAll(OfflineManager.getInstance().getUnreachableWorkspaces(true));
            children.addAll(Arrays.asList(model.getWorkspaceSyncContexts()));
            if (!PatchModel.getDefault().isEmpty()) {
                children.add(PatchModel.getDefault());
            }
            return children.toArray();
        } else if (parentElement instanceof OfflineManager.UnreachableWorkspace) {
            OfflineManager.UnreachableWorkspace workspace = (OfflineManager.UnreachableWorkspace)parentElement;
            // An unreachable workspace expands to the descriptors the OfflineManager keeps for it.
            return OfflineManager.getInstance().getUnreachableDescriptors(workspace).toArray();
        } else if (parentElement instanceof IWorkspaceSyncContext) {
        
            IWorkspaceSyncContext context = (IWorkspaceSyncContext)parentElement;
            
            // Only components that LocalConfiguration reports as visible are listed; hasChildren
            // makes the same call, so the expander agrees with what expansion shows.
            return LocalConfiguration.getVisibleComponentSyncContexts(context);
            
        } else if (parentElement instanceof IComponentSyncContext) {
            IComponentSyncContext componentSyncContext = (IComponentSyncContext)parentElement;

            List<Object> children = new ArrayList<Object>();

            try {
                // Port nodes are opt-in through a system property: Boolean.parseBoolean returns
                // false for an unset (null) value or any text other than true ignoring case, so by
                // default no ports node appears. System.getProperty can throw SecurityException
                // under a security manager, and the catch below turns that into just leaving ports
                // out.
                String showPortNodes = System.getProperty("com.ibm.team.filesystem.ide.ui.allowGapResolutionInPendingChangesView");   //$NON-NLS-1$
                if (Boolean.parseBoolean(showPortNodes)) {
                    ComponentSyncInfo info = componentSyncContext.getComponentSyncInfo();
                    IWorkspaceConnection wc = info.getLocalWorkspaceConnection();
                    ITeamRepository repo = wc.teamRepository();
                    IWorkspaceHandle workspace = wc.getResolvedWorkspace();
                    IComponentHandle component = info.getComponent();
                    // The ports node is fetched from the shared cache for this repository,
                    // workspace and component, but it is added only when the cache reports port
                    // data for that same triple.
                    PortsNode node = PortsCacheManager.getInstance().getPortNode(repo, workspace, component);
                    if (PortsCacheManager.getInstance().hasPortData(repo, workspace, component)) {
                      children.add(node);
                    }
                }
            } catch (SecurityException e) {
                // do not show Ports
            }
            
            // The ports node, when present, comes before the activity sources; a null source list
            // adds nothing rather than failing.
            List activitySources;
            if (localConfiguration != null) {
                activitySources = LocalConfiguration.getVisibleActivitySources(componentSyncContext);
            } else {
                activitySources = componentSyncContext.getActivitySources();
            }
            if (activitySources != null) {
                children.addAll(activitySources);
            }

            return children.toArray();
        } else if (parentElement instanceof PortsNode) {
            PortsNode portNode = (PortsNode) parentElement;
            List<Object> children = new ArrayList<Object>();
            
            CurrentPortContainerNode currentPortContainerNode = portNode.getChildCurrentPortContainerNode();
            // Suppress Currents node if there are no Current Ports
            if (currentPortContainerNode.getChildCurrentPortNode() != null) {
                children.add(currentPortContainerNode);
            }
            
            PendingPortsContainerNode pendingPortsContainerNode = portNode.getChildPendingPortsContainerNode();
            // Only show the Pending node if there are pending ports
            if (pendingPortsContainerNode.getChildPendingPorts().size() > 0) {
                children.add(pendingPortsContainerNode);
            }

            return children.toArray();
        } else if (parentElement instanceof CurrentPortContainerNode) {
            // A container holds at most one current port, so the result has zero or one element.
            CurrentPortContainerNode currentPortContainerNode = (CurrentPortContainerNode) parentElement;
            List<Object> children = new ArrayList<Object>();
            
            if (currentPortContainerNode.getChildCurrentPortNode() != null) {
                children.add(currentPortContainerNode.getChildCurrentPortNode());
            }
            
            return children.toArray();
        } else if (parentElement instanceof CurrentPortNode) {
            CurrentPortNode currentPortNode = (CurrentPortNode) parentElement;
            List<Object> children = new ArrayList<Object>();
            
            // The container returned by getPortChanges is not itself shown; its child nodes sit
            // directly under the current port, which is why getParent of a
            // VersionableChangeParentNode skips over a PortChangesContainerNode.
            children.addAll(currentPortNode.getPortChanges().getChildNodes());
            
            return children.toArray();
        } else if (parentElement instanceof VersionableChangeParentNode) {
            VersionableChangeParentNode versionableParentNode = (VersionableChangeParentNode) parentElement;
            List<Object> children = new ArrayList<Object>();
            
            children.addAll(versionableParentNode.getChildNodes());
            
            return children.toArray();
        } else if (parentElement instanceof VersionableChangeNode) {
            VersionableChangeNode versionableNode = (VersionableChangeNode) parentElement;
            List<Object> children = new ArrayList<Object>();
            
            // Nested versionable nodes come first, then the change detail nodes, which hasChildren
            // treats as leaves.
            children.addAll(versionableNode.getChildVersionableChangeNodes());
            children.addAll(versionableNode.getChildChangeDetailNodes());
            
            return children.toArray();                                    
        } else if (parentElement instanceof PendingPortsContainerNode) {
            PendingPortsContainerNode node = (PendingPortsContainerNode) parentElement;
            List<Object> children = new ArrayList<Object>();
            
            // Pending port nodes are leaves; hasChildren always reports false for them.
            children.addAll(node.getChildPendingPorts());
            return children.toArray();
        } else if (parentElement instanceof IActivitySource) {
            IActivitySource source = (IActivitySource)parentElement;
            List children = new ArrayList();
            // Activities come before baselines; getParent relies on this split, treating an
            // activity found in getActivities as belonging to the source and any other activity as
            // belonging to its baseline group.
            children.addAll(source.getActivities());
            children.addAll(source.getBaselines());
            return children.toArray();
        } else if (parentElement instanceof IRemoteActivity) {
            IRemoteActivity activity = (IRemoteActivity)parentElement;
            
            // getWorkItems and getOslcLinks must not return null, since addAll on a null
            // collection throws NullPointerException; either change-set reference may be null and
            // is then skipped.
            List workItems = activity.getWorkItems();
            List calmLinks = activity.getOslcLinks();
            ISourceChangeSet sourceChangeSet = activity.getSourceChangeSet();
            ISourceChangeSet originalSourceChangeSet = activity.getOriginalSourceChangeSet();
            
            List<Object> children = new ArrayList<Object>();
            // Child order is accessible folders, work items, OSLC links, then the source change
            // set and finally the original source change set.
            children.addAll(ComponentSyncUtil.getAccessibleFolders(activity));
            children.addAll(workItems);
            children.addAll(calmLinks);
            if (sourceChangeSet != null) {
                children.add(sourceChangeSet);
            }
            if (originalSourceChangeSet != null) {
                children.add(originalSourceChangeSet);
            }            
            return children.toArray();
        } else if (parentElement instanceof IBaselineGroup) {
            IBaselineGroup group = (IBaselineGroup)parentElement;
            // ComponentBaselineUtil.resolve runs only while getResolve is false; if the group is
            // still not resolved afterwards, a single message string stands in as its only child.
            // hasChildren answers true for unresolved groups, so the node can be expanded to reach
            // this point.
            if (!group.getResolve()) {
                ComponentBaselineUtil.resolve(group);
            }
            if (!group.isResolved()) {
                return new String[] {Messages.LocalWorkspaceChangesViewContentProvider_0};
            }
            return group.getActivities().toArray();
        } else if (parentElement instanceof ILocalChangeSource) {
            ILocalChangeSource source = (ILocalChangeSource)parentElement;
            // A local change source expands to its folders; each ILocalFolder then asks that
            // source for the changes inside it.
            return source.getFolders().toArray();
        } else if (parentElement instanceof ILocalFolder) {
            ILocalFolder localFolder = (ILocalFolder)parentElement;
            ILocalChangeSource source = localFolder.getLocalChangeSource();
            return source.getLocalChanges(localFolder).toArray();
        } else if (parentElement instanceof IActivityFolder) {
            IActivityFolder folder = (IActivityFolder)parentElement;
            IRemoteActivity activity = folder.getActivity();
            // The activity, not the folder, owns the change list and selects the changes for the
            // given folder.
            return activity.getChanges(folder).toArray();
        }  else if (parentElement instanceof IUnresolvedSource) {
            IUnresolvedSource source = (IUnresolvedSource)parentElement;
            // With auto check-in armed, only folders that ComponentSyncUtil reports as conflicted
            // are listed; otherwise every folder of the unresolved source.
            return (source.getModel().getLocalChangeSource().isAutoCheckinArmed() ?
                ComponentSyncUtil.getConflictedFolders(source) :
                source.getFolders()).toArray();
        } else if (parentElement instanceof IUnresolvedFolder) {
            IUnresolvedFolder folder = (IUnresolvedFolder)parentElement;
            // Same armed test as for the source: conflicted items only when armed, all items
            // otherwise.
            Collection<IUnresolvedItem> items = 
                (folder.getUnresolvedSource().getModel().getLocalChangeSource().isAutoCheckinArmed() ?
                    ComponentSyncUtil.getConflictedItems(folder) : 
                    folder.getItems());
            // IUnresolvedItem nodes are not shown here; each item's local changes (skipped while
            // auto check-in is armed), conflict items and patch ops are flattened straight under
            // the folder, which is why getParent of a local change or conflict item returns the
            // folder. For example an item with two local changes, one conflict and one patch file
            // of three ops gives six children when not armed and four when armed.
            List result = new ArrayList();
            for (IUnresolvedItem item : items) {
                if (!item.getFolder().getUnresolvedSource().getModel().getLocalChangeSource().isAutoCheckinArmed()) {
                    result.addAll(item.getLocalChanges());
                }
                result.addAll(item.getConflictItems());
                for (PatchFile patchedFile : item.getPatches())
                    result.addAll(patchedFile.getOps());
            }
            return result.toArray();
        } else if (parentElement instanceof IUnresolvedItem) {
            // Builds the same entries the folder branch flattens, for when an item itself is asked
            // for its children.
            IUnresolvedItem item = (IUnresolvedItem)parentElement;
            List children = new ArrayList();
            if (!item.getFolder().getUnresolvedSource().getModel().getLocalChangeSource().isAutoCheckinArmed())
                children.addAll(item.getLocalChanges());
            children.addAll(item.getConflictItems());
            for (PatchFile patchedFile : item.getPatches())
                children.addAll(patchedFile.getOps());
            return children.toArray();
        } else if (parentElement instanceof PatchModel) {
            PatchModel patchModel = (PatchModel)parentElement;
            Collection<Patch> patches = patchModel.getPatches();
            // A Patch array is still a valid Object[] for the viewer.
            return patches.toArray(new Patch[patches.size()]);
        } else if (parentElement instanceof Patch) {
            Patch patch = (Patch)parentElement;
            // A patch expands to PatchedDirectory nodes rather than to its files directly.
            return PatchedDirectory.getDirectoriesFor(patch);
        } else if (parentElement instanceof PatchedDirectory) {
            PatchedDirectory dir = (PatchedDirectory)parentElement;
            Collection<PatchFile> files = dir.getFiles();
            List<PatchOpHandle> result = NewCollection.arrayList();
            // Files are not shown as nodes: the op handles of every file in the directory go into
            // one flat list, so a directory whose files hold two and three ops shows five
            // children.
            for (PatchFile file : files)
                result.addAll(file.getOpHandles());
            return result.toArray(new PatchOpHandle[result.size()]);
        } else {
            // A new empty array for any element no branch recognises.
            return new Object[0];
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement) {
        // Roots are built exactly like children, so the input runs through the same type checks;
        // an IComponentSyncModel input gives unreachable workspaces, workspace contexts and
        // possibly the patch model.
        return getChildren(inputElement);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    public Object getParent(Object element) {
        // Mirrors getChildren branch by branch so the viewer can walk from a node back to the
        // root; unlisted types, and lookups that find nothing, end at the null return.
        if (element instanceof IWorkspaceSyncContext) {
            // Workspace contexts sit under the sync model and component contexts under their
            // workspace context, the reverse of the first getChildren branches.
            return ((IWorkspaceSyncContext) element).getComponentSyncModel();
        } else if (element instanceof IComponentSyncContext) {
            return ((IComponentSyncContext) element).getWorkspaceSyncContext();
        } else if (element instanceof CurrentPortNode) {
            CurrentPortNode node = (CurrentPortNode) element;
            // Port, versionable, change detail and pending port nodes each hold a reference to
            // their parent, so these branches just return it.
            return node.getParentNode();
        } else if (element instanceof PendingPortsContainerNode) {
            PendingPortsContainerNode node = (PendingPortsContainerNode) element;
            return node.getParentNode();
        } else if (element instanceof VersionableChangeParentNode) {
            VersionableChangeParentNode versionableParentNode = (VersionableChangeParentNode) element;
            AbstractPortNode parentNode = versionableParentNode.getParentNode();
            // Because CurrentPortNode lists the port changes' child nodes directly, a
            // PortChangesContainerNode parent is skipped and its own parent, the node actually
            // shown above, is returned.
            if ((Object) parentNode instanceof PortChangesContainerNode) {
                return ((PortChangesContainerNode) (Object) parentNode).getParentNode();
            }
            return parentNode;
        } else if (element instanceof VersionableChangeNode) {
            VersionableChangeNode versionableNode = (VersionableChangeNode) element;
            return versionableNode.getParentNode();
        } else if (element instanceof AbstractChangeDetailNode) {
            AbstractChangeDetailNode changeDetailNode = (AbstractChangeDetailNode) element;
            return changeDetailNode.getParentNode();
        } else if (element instanceof PendingPortNode) {
            PendingPortNode pendingPortNode = (PendingPortNode) element;
            return pendingPortNode.getParentNode();
        } else if (element instanceof ILocalChangeSource) {
            return ((ILocalChangeSource)element).getModel();
        } else if (element instanceof IActivitySource) {
            return ((IActivitySource)element).getModel();
        } else if (element instanceof IRemoteActivity) {
            IRemoteActivity activity = (IRemoteActivity)element;
            // An activity listed among its source's own activities sits directly under the source;
            // otherwise it was reached through a baseline group, which ComponentSyncUtil looks up.
            if (activity.getActivitySource().getActivities().contains(activity)) {
                return activity.getActivitySource();
            } else {
                return ComponentSyncUtil.getBaselineGroup(activity);
            }
        } else if (element instanceof IBaselineGroup) {
            return ((IBaselineGroup)element).getActivitySource();
        } else if (element instanceof IRemoteChangeSummary) {
                IRemoteChangeSummary change = (IRemoteChangeSummary)element;
                // Change summaries appear under activity folders, and the owning folder is looked
                // up through ComponentSyncUtil rather than read from the change.
                return ComponentSyncUtil.findFolder(change);
        } else if (element instanceof IFileSystemWorkItem) {
            IFileSystemWorkItem item = (IFileSystemWorkItem)element;
            return item.getActivity();
        } else if (element instanceof OslcLinkWrapper) {
            OslcLinkWrapper wrapper = (OslcLinkWrapper)element;
            return wrapper.getParent();
        } else if (element instanceof ISourceChangeSet) {
            ISourceChangeSet node = (ISourceChangeSet) element;
            return node.getRemoteActivity();
        } else if (element instanceof IActivityFolder) {
            IActivityFolder folder = (IActivityFolder)element;
            return folder.getActivity();
        } else if (element instanceof ILocalFolder) {
            ILocalFolder folder = (ILocalFolder)element;
            return folder.getLocalChangeSource();
        } else if (element instanceof IUnresolvedSource) {
            IUnresolvedSource source = (IUnresolvedSource)element;
            return source.getModel();
        } else if (element instanceof IUnresolvedFolder) {
            IUnresolvedFolder folder = (IUnresolvedFolder)element;
            return folder.getUnresolvedSource();
        } else if (element instanceof IUnresolvedItem) {
            IUnresolvedItem item = (IUnresolvedItem)element;
            return item.getFolder();
        } else if (element instanceof ILocalChange) {
            ILocalChange localChange = (ILocalChange)element;
            IUnresolvedItem item = ComponentSyncUtil.findUnresolvedItem(localChange);
            // Local changes and conflict items are flattened under the unresolved folder, so the
            // parent is the folder of the matching item; when no item is found the null item
            // itself is returned.
            return (item != null ? item.getFolder() : item);
        } else if (element instanceof IConflictItem) {
            IConflictItem conflictItem = (IConflictItem)element;
            IUnresolvedItem item = ComponentSyncUtil.findUnresolvedItem(conflictItem);
            return (item != null ? item.getFolder() : item);
        } else if (element instanceof PatchModel) {
            // The patch model hangs under the sync model, known here only through the input stored
            // by inputChanged.
            return model;
        } else if (element instanceof Patch) {
            Patch patch = (Patch)element;
            return patch.getModel();
        } else if (element instanceof PatchedDirectory) {
            PatchedDirectory dir = (PatchedDirectory)element;
            return dir.getPath();
        } else if (element instanceof PatchFile) {
            PatchFile file = (PatchFile)element;
            // A patch file maps back to its PatchedDirectory.
            return PatchedDirectory.forFile(file);
        } else if (element instanceof PatchOpHandle) {
            // An op handle finds its file through its patch and file path; if either the patch or
            // the file is missing, control falls through to the null return.
            PatchOpHandle op = (PatchOpHandle)element;
            Patch patch = op.getPatch();
            if (patch != null) {
                PatchFile file = patch.getFile(op.getFilePath());
                if (file != null)
                    return PatchedDirectory.forFile(file);
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    public boolean hasChildren(Object element) {
        // Uses the same visible-component filter as getChildren, so a workspace whose components
        // are all hidden shows no expander.
        if (element instanceof IWorkspaceSyncContext) {
            if (LocalConfiguration.getVisibleComponentSyncContexts((IWorkspaceSyncContext) element).length > 0) {
                return true;
            } else {
                return false;
            }
        } else if (element instanceof OfflineManager.UnreachableWorkspace) {
            // Always expandable, without asking the OfflineManager for descriptors.
            return true;
        } else if (element instanceof IComponentSyncContext) {
            IComponentSyncContext componentSyncContext = (IComponentSyncContext)element;

            // A component is expandable when the ports cache reports pending ports for its
            // repository, workspace and component, or when it has at least one activity source
            // under the same filtering that getChildren applies.
            ComponentSyncInfo info = componentSyncContext.getComponentSyncInfo();
            IWorkspaceConnection wc = info.getLocalWorkspaceConnection();
            ITeamRepository repo = wc.teamRepository();
            IWorkspaceHandle workspace = wc.getResolvedWorkspace();
            IComponentHandle component = info.getComponent();
            if (PortsCacheManager.getInstance().hasPendingPorts(repo, workspace, component)) {
                return true;
            }
            
            List activitySources;
            if (localConfiguration != null) {
                activitySources = LocalConfiguration.getVisibleActivitySources(componentSyncContext);
            } else {
                activitySources = componentSyncContext.getActivitySources();
            }
            // If neither test passes, control leaves this branch and runs through the second chain
            // below, which for a plain component context ends at the final false.
            if ( activitySources != null && activitySources.size() > 0) {
                return true;
            }
        } 
        
        if (element instanceof PortsNode) {
            PortsNode portNode = (PortsNode) element;
            CurrentPortContainerNode currentPortContainerNode = portNode.getChildCurrentPortContainerNode();
            // Suppress Currents node if there are no Current Ports
            if (currentPortContainerNode.getChildCurrentPortNode() != null) {
                return true;
            }
            
            PendingPortsContainerNode pendingPortsContainerNode = portNode.getChildPendingPortsContainerNode();
            // Only show the Pending node if there are pending ports
            if (pendingPortsContainerNode.getChildPendingPorts().size() > 0) {
                return true;
            }

            return false;
            
        } else if (element instanceof CurrentPortContainerNode) {
            CurrentPortContainerNode currentPortContainerNode = (CurrentPortContainerNode) element;
            if (currentPortContainerNode.getChildCurrentPortNode() != null) {
                return true;
            }
        
            return false;
        } else if (element instanceof CurrentPortNode) {
            CurrentPortNode currentPortNode = (CurrentPortNode) element;
            if (currentPortNode.getPortChanges().getChildNodes().size() > 0) {
                return true;
            }
        
            return false;
        } else if (element instanceof PendingPortsContainerNode) {
            PendingPortsContainerNode node = (PendingPortsContainerNode) element;
            if (node.getChildPendingPorts().size() > 0) {
                return true;
            }

            return false;
        } else if (element instanceof VersionableChangeParentNode) {
            VersionableChangeParentNode versionableParentNode = (VersionableChangeParentNode) element;
            if (versionableParentNode.getChildNodes().size() > 0) {
                return true;
            }
            
            return false;
        } else if (element instanceof VersionableChangeNode) {
            VersionableChangeNode versionableNode = (VersionableChangeNode) element;
            if (versionableNode.getChildVersionableChangeNodes().size() > 0 || versionableNode.getChildChangeDetailNodes().size() > 0) {
                return true;
            }
            
            return false;
        } else if (element instanceof AbstractChangeDetailNode) {
            return false;
        } else if (element instanceof PendingPortNode) {
            return false;
        } else if (element instanceof IActivitySource) {
            IActivitySource source = (IActivitySource)element;
            // Uses the source's own size rather than building the activity and baseline list.
            if (source.size() > 0) {
                return true;
            }
        } else if (element instanceof IRemoteActivity) {
            IRemoteActivity activity = (IRemoteActivity)element;
            // Any child that getChildren would list counts, and an activity the model reports as
            // active is expandable even with none of those children.
            if (activity.getOslcLinks().size() > 0 || activity.getWorkItems().size() > 0
                    || activity.getSourceChangeSet() != null || activity.getOriginalSourceChangeSet() != null
                    || ComponentSyncUtil.getAccessibleFolders(activity).size() != 0
                    || activity.getActivitySource().getModel().isActive(activity)) {
                return true;
            } else {
                return false;
            }
        } else if (element instanceof IBaselineGroup) {
            IBaselineGroup group = (IBaselineGroup)element;
            // An unresolved group reports true so the user can expand it and trigger resolution in
            // getChildren; once resolved, only a non-empty activity list counts.
            return group.isResolved() ? !group.getActivities().isEmpty() : true;
        } else if (element instanceof ILocalChangeSource) {
            ILocalChangeSource source = (ILocalChangeSource)element;
            // Local change sources are judged by LocalConfiguration's pending list for their model
            // rather than by their folders.
            return !LocalConfiguration.getPending(source.getModel()).isEmpty();
        } else if (element instanceof IActivityFolder) {
            // Folder and unresolved nodes answer true without computing their children; if the
            // list later turns out empty, expanding just shows nothing.
            return true;
        } else if (element instanceof ILocalFolder) {
            return true;
        } else if (element instanceof PatchedDirectory) {
            return true;
        } else if (element instanceof IUnresolvedSource) {
            return true;
        } else if (element instanceof IUnresolvedFolder) {
            return true;
        } else if (element instanceof IUnresolvedItem) {
            return true;
        } else if (element instanceof PatchModel) {
            // Tests the default patch model, the same instance getChildren adds under the sync
            // model.
            return !PatchModel.getDefault().isEmpty();
        } else if (element instanceof Patch) {
            Patch patch = (Patch)element;
            return !patch.isEmpty();
        } else if (element instanceof PatchedDirectory) {
            PatchedDirectory dir = (PatchedDirectory)element;
            return !dir.isEmpty();
        } else if (element instanceof PatchFile) {
            PatchFile file = (PatchFile)element;
            return !file.isEmpty();
        } else if (element instanceof PatchOpHandle) {
            // Op handles are always leaves.
            return false;
        }
        // Fallback for every type not handled above.
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // The viewer is cast without a check, so a viewer that is not a TreeViewer throws
        // ClassCastException here.
        this.viewer = (TreeViewer)viewer;
        // Any other input, including null, clears the stored model, so getParent of the patch
        // model then returns null.
        if (newInput instanceof IComponentSyncModel) {
            this.model = (IComponentSyncModel)newInput;
        } else {
            this.model = null;
        }
    }
}
