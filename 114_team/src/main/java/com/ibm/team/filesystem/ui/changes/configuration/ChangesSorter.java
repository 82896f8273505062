/*
 * Orders the elements of the changes tree and finds change elements in it. category maps each
 * element to a number, sometimes after a folder-or-file or flag test. compare puts lower numbers
 * first and breaks ties between same-type elements with a type-specific key: a case-insensitive
 * name or path, a list position, or the activity source's own model, falling back to the JFace
 * label comparison. findFirstChange and findChanges walk the viewer's content provider and sort
 * every level with the viewer's sorter, so they visit children in displayed order and use isChange
 * to pick out change elements. The static compare orders two remote change summaries of the same
 * item by where their activities sit in the activity source's lists.
 */
package com.ibm.team.filesystem.ui.changes.configuration;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentBaselineUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.OfflineManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentTypeChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.EncodingChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ExecutableBitChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.LineDelimiterChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.MoveChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PendingPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PendingPortsContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortChangesContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortNodesUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PropertyChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.SymbolicLinkChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeParentNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.OriginalSourceChangeSetNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.SourceChangeSetNode;
import com.ibm.team.filesystem.rcp.core.patches.PatchModel;
import com.ibm.team.filesystem.ui.changes.views.PatchedDirectory;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * A ViewerSorter whose category values drive both the JFace default ordering and the type-specific
 * comparisons below; the static search helpers use whatever sorter the viewer currently holds.
 */
public class ChangesSorter extends ViewerSorter {
    
    /**
     * Top-level values: only the relative order of siblings matters, so the same numbers are
     * reused at deeper tree levels and lower values sort first.
     */
    private static final int CATEGORY_PATCH_ROOT = 0;
    private static final int CATEGORY_OFFLINE_WORKSPACE = 1;
    private static final int CATEGORY_STREAM = 2;
    private static final int CATEGORY_WORKSPACE = 3;
    /**
     * Values for the source nodes inside a workspace or stream; they restart at 0 because sources
     * are never siblings of the top-level nodes.
     */
    private static final int CATEGORY_UNRESOLVED_SOURCES = 0;
    private static final int CATEGORY_LOCAL_CHANGES = 1;
    private static final int CATEGORY_PORTS_ROOT = 2;
    private static final int CATEGORY_OUTGOING_ACTIVITY = 3;
    private static final int CATEGORY_INCOMING_ACTIVITY = 4;
    private static final int CATEGORY_SUSPENDED_ACTIVITY = 5;
    /**
     * CATEGORY_LOCAL_FOLDER and CATEGORY_UNRESOLVED_FOLDER share 10, so both kinds of folder land
     * in one bucket and are ordered only by the later type-specific rules and labels.
     */
    private static final int CATEGORY_LOCAL_FOLDER = 10;
    private static final int CATEGORY_UNRESOLVED_FOLDER = 10;
    private static final int CATEGORY_LOCAL_CHANGE_FOLDER = 11;
    private static final int CATEGORY_LOCAL_CHANGE_FILE = 12;
    private static final int CATEGORY_MODIFY_MODIFY_CONFLICT = 13;
    private static final int CATEGORY_LOCAL_CONTENT_CONFLICT = 14;
    private static final int CATEGORY_LOCAL_NAME_CONFLICT = 15;
    private static final int CATEGORY_LOCAL_DUPLICATE_NAME_CONFLICT = 16;
    private static final int CATEGORY_INCOMING_ACTIVITY_ROOT = 20;
    private static final int CATEGORY_INCOMING_BASELINE_ROOT = 21;
    private static final int CATEGORY_INCOMING_ACTIVITY_FOLDER = 30;
    private static final int CATEGORY_INCOMING_BASELINE_FOLDER = 31;
    private static final int CATEGORY_PATCH_BASELINE_FOLDER = 32;
    private static final int CATEGORY_CURRENT_PORT = 33;
    private static final int CATEGORY_PATCH_ORIGINAL_ACTIVITY_TO_PORT = 34;
    private static final int CATEGORY_PATCH_ACTIVITY_TO_PORT = 35;
    private static final int CATEGORY_REMOTE_CHANGE_FOLDER = 40;
    private static final int CATEGORY_REMOTE_CHANGE_FILE = 41;
    private static final int CATEGORY_CURRENT_PORT_CONTAINER = 50;
    private static final int CATEGORY_PENDING_PORTS_CONTAINER = 51;
    private static final int CATEGORY_PORT_CHANGES_CONTAINER = 60;
    /**
     * A parent node with no path hint gets 70 and one with a path hint gets 71, so hintless
     * parents come first.
     */
    private static final int CATEGORY_FOLDER_VERSIONABLE_CHANGE_PARENT_NODE = 70;
    private static final int CATEGORY_FILE_VERSIONABLE_CHANGE_PARENT_NODE = 71;
    private static final int CATEGORY_FOLDER_VERSIONABLE_CHANGE_NODE = 80;
    private static final int CATEGORY_FILE_VERSIONABLE_CHANGE_NODE = 81;
    /**
     * Change detail kinds are ordered 90 to 100 in the sequence they are tested in category.
     */
    private static final int CATEGORY_CONTENT_CHANGE = 90;
    private static final int CATEGORY_CONTENT_TYPE_CHANGE = 91;
    private static final int CATEGORY_ENCODING_CHANGE = 92;
    private static final int CATEGORY_CHMOD_CHANGE = 93;
    private static final int CATEGORY_LINE_DELIMITER_CHANGE = 94;
    private static final int CATEGORY_MOVE_CHANGE = 95;
    private static final int CATEGORY_PROPERTY_CHANGE_ADD = 96;
    private static final int CATEGORY_PROPERTY_CHANGE_DELETE = 97;
    private static final int CATEGORY_PROPERTY_CHANGE_MODIFY = 98;
    private static final int CATEGORY_RENAME_CHANGE = 99;
    private static final int CATEGORY_SYMBOLIC_LINK_CHANGE = 100;
    /**
     * Returned when no earlier test matches, so unrecognised elements sort after every known kind.
     */
    private static final int CATEGORY_MISCELLANEOUS = 101;
    
    /**
     * Tests run top to bottom and the first match wins, so an element implementing several of
     * these types gets the value of the earliest matching test.
     */
    @Override
    public int category(Object element) {
        // patch root items
        if (element instanceof PatchModel)
            return CATEGORY_PATCH_ROOT;

        // offline workspace
        if (element instanceof OfflineManager.UnreachableWorkspace)
            return CATEGORY_OFFLINE_WORKSPACE;

        // stream or workspace
        if (element instanceof IWorkspaceSyncContext) {
            IWorkspaceSyncContext wsc = (IWorkspaceSyncContext) element;
            // Streams get 2 and workspaces 3, so among top-level contexts streams sort ahead of
            // workspaces.
            return wsc.getLocal().isStream() ? CATEGORY_STREAM : CATEGORY_WORKSPACE;
        }

        // sources
        if (element instanceof IUnresolvedSource)
            return CATEGORY_UNRESOLVED_SOURCES;
        if (element instanceof ILocalChangeSource)
            return CATEGORY_LOCAL_CHANGES;
        if (element instanceof PortsNode)
            return CATEGORY_PORTS_ROOT;
        if (element instanceof IOutgoingActivitySource)
            return CATEGORY_OUTGOING_ACTIVITY;
        if (element instanceof IIncomingActivitySource)
            return CATEGORY_INCOMING_ACTIVITY;
        if (element instanceof ISuspendedActivitySource)
            return CATEGORY_SUSPENDED_ACTIVITY;

        // local changes
        if (element instanceof ILocalFolder)
            return CATEGORY_LOCAL_FOLDER;
        if (element instanceof IUnresolvedFolder)
            return CATEGORY_UNRESOLVED_FOLDER;
        if (element instanceof ILocalChange) {
            ILocalChange change = (ILocalChange) element;
            // A change whose target is a folder handle gets 11 and any other change gets 12,
            // putting folder changes before file changes.
            return change.getTarget() instanceof IFolderHandle ? CATEGORY_LOCAL_CHANGE_FOLDER : CATEGORY_LOCAL_CHANGE_FILE;
        }
        if (element instanceof IConflictItem) {
            IConflictItem conflict = (IConflictItem) element;
            ILogicalChange logicalChange = conflict.getLogicalChange();
            // Conflict types other than 1, 2 and 3 leave the switch without returning and continue
            // through the remaining tests, normally ending as miscellaneous.
            switch (conflict.getType()) {
            case 1:
                // a logical conflict of conflict type 9 sorts ahead of the other conflicts of this type
                boolean modMod = logicalChange.kind() == 1
                        && ((ILogicalConflict) logicalChange).conflictType() == 9;
                // The cast to ILogicalConflict is only reached when kind() is 1, because the &&
                // stops evaluation otherwise.
                return modMod ? CATEGORY_MODIFY_MODIFY_CONFLICT : CATEGORY_LOCAL_CONTENT_CONFLICT;
            case 2:
                return CATEGORY_LOCAL_NAME_CONFLICT;
            case 3:
                return CATEGORY_LOCAL_DUPLICATE_NAME_CONFLICT;
            }
        }

        // incoming activities and baselines
        if (element instanceof IRemoteActivity)
            return CATEGORY_INCOMING_ACTIVITY_ROOT;
        if (element instanceof IBaselineGroup)
            return CATEGORY_INCOMING_BASELINE_ROOT;

        // folders
        if (element instanceof IActivityFolder)
            return CATEGORY_INCOMING_ACTIVITY_FOLDER;
        if (element instanceof IFileSystemWorkItem)
            return CATEGORY_INCOMING_BASELINE_FOLDER;
        if (element instanceof PatchedDirectory)
            return CATEGORY_PATCH_BASELINE_FOLDER;

        // current port
        if (element instanceof CurrentPortNode)
            return CATEGORY_CURRENT_PORT;
        
// patch nodes
        if(element instanceof OriginalSourceChangeSetNode)
        	return CATEGORY_PATCH_ORIGINAL_ACTIVITY_TO_PORT;
        if(element instanceof SourceChangeSetNode)
        	return CATEGORY_PATCH_ACTIVITY_TO_PORT;

        // remote changes, folders before files
        if (element instanceof IRemoteChangeSummary) {
            IRemoteChangeSummary change = (IRemoteChangeSummary) element;
            // Summaries whose item is a folder handle get 40 and all others 41, so remote folders
            // sort ahead of remote files.
            return change.getItem() instanceof IFolderHandle ? CATEGORY_REMOTE_CHANGE_FOLDER
                    : CATEGORY_REMOTE_CHANGE_FILE;
        }
        // port containers
        if (element instanceof CurrentPortContainerNode)
            return CATEGORY_CURRENT_PORT_CONTAINER;
        if (element instanceof PendingPortsContainerNode)
            return CATEGORY_PENDING_PORTS_CONTAINER;
        if (element instanceof PortChangesContainerNode)
            return CATEGORY_PORT_CHANGES_CONTAINER;
        // versionable parents
        if (element instanceof VersionableChangeParentNode) {
            VersionableChangeParentNode node = (VersionableChangeParentNode) element;
            // A null path hint yields 70 and any non-null hint 71.
            if (node.getPathHint() == null)
                return CATEGORY_FOLDER_VERSIONABLE_CHANGE_PARENT_NODE;
            return CATEGORY_FILE_VERSIONABLE_CHANGE_PARENT_NODE;
        }

        // versionables
        if (element instanceof VersionableChangeNode) {
            VersionableChangeNode node = (VersionableChangeNode) element;
            IVersionableHandle versionable = node.getVersionable();
            // Folder handles get 80 and every other versionable 81.
            if (versionable instanceof IFolderHandle)
                return CATEGORY_FOLDER_VERSIONABLE_CHANGE_NODE;
            return CATEGORY_FILE_VERSIONABLE_CHANGE_NODE;
        }

        // change details
        if (element instanceof AbstractChangeDetailNode) {
            // Each detail subclass is tested in turn; a detail node that matches none of the
            // branches falls through to the miscellaneous value.
            AbstractChangeDetailNode changeDetailNode = (AbstractChangeDetailNode) element;
            if (changeDetailNode instanceof ContentChangeDetailNode)
                return CATEGORY_CONTENT_CHANGE;
            if (changeDetailNode instanceof ContentTypeChangeDetailNode)
                return CATEGORY_CONTENT_TYPE_CHANGE;
            if (changeDetailNode instanceof EncodingChangeDetailNode)
                return CATEGORY_ENCODING_CHANGE;
            if (changeDetailNode instanceof ExecutableBitChangeDetailNode)
                return CATEGORY_CHMOD_CHANGE;
            if (changeDetailNode instanceof LineDelimiterChangeDetailNode)
                return CATEGORY_LINE_DELIMITER_CHANGE;
            // Only a move node whose isMove is true returns here; other move nodes continue to the
            // rename test further down.
            if (changeDetailNode instanceof MoveChangeDetailNode) {
                MoveChangeDetailNode moveChange = (MoveChangeDetailNode) changeDetailNode;
                if (moveChange.isMove()) {
                    return CATEGORY_MOVE_CHANGE;
                }
            }
            if (changeDetailNode instanceof PropertyChangeDetailNode) {
                PropertyChangeDetailNode node = (PropertyChangeDetailNode) element;
                if (node.isAdded())
                    return CATEGORY_PROPERTY_CHANGE_ADD;
                if (node.isDeleted())
                    return CATEGORY_PROPERTY_CHANGE_DELETE;
                if (node.isModified())
                    return CATEGORY_PROPERTY_CHANGE_MODIFY;
                // A property node reporting none of added, deleted or modified still gets the
                // modify value.
                return CATEGORY_PROPERTY_CHANGE_MODIFY;
            }
            // A move node that is a rename but not a move gets 99; one that is neither reaches the
            // end and becomes miscellaneous.
            if (changeDetailNode instanceof MoveChangeDetailNode) {
                MoveChangeDetailNode moveChange = (MoveChangeDetailNode) changeDetailNode;
                if (moveChange.isRename() && !moveChange.isMove()) {
                    return CATEGORY_RENAME_CHANGE;
                }
            }
            if (changeDetailNode instanceof SymbolicLinkChangeDetailNode) {
                return CATEGORY_SYMBOLIC_LINK_CHANGE;
            }
        }

        return CATEGORY_MISCELLANEOUS;
    }

    /**
     * Orders by category first; within one category, pairs of the same type use the type-specific
     * rules below, and anything unmatched falls to ViewerSorter's label comparison.
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        int cat1 = category(e1);
        int cat2 = category(e2);

        // Example: a content detail (90) against a move detail (95) gives 90 - 95 = -5, so the
        // content detail comes first. The values stay between 0 and 101, so the subtraction cannot
        // overflow.
        if (cat1 != cat2)
            return cat1 - cat2;

        if (e1 instanceof OfflineManager.UnreachableWorkspace && e2 instanceof OfflineManager.UnreachableWorkspace) {
            OfflineManager.UnreachableWorkspace uw1 = (OfflineManager.UnreachableWorkspace) e1;
            OfflineManager.UnreachableWorkspace uw2 = (OfflineManager.UnreachableWorkspace) e2;
            // Unreachable workspaces are ordered by name, ignoring case.
            return uw1.getName().compareToIgnoreCase(uw2.getName());
        }

        // compare workspaces and streams by name
        if (e1 instanceof IWorkspaceSyncContext && e2 instanceof IWorkspaceSyncContext) {
            IWorkspaceSyncContext wsc1 = (IWorkspaceSyncContext) e1;
            IWorkspaceSyncContext wsc2 = (IWorkspaceSyncContext) e2;
            IWorkspaceConnection wc1 = wsc1.getLocal();
            IWorkspaceConnection wc2 = wsc2.getLocal();
            int compare = wc1.getName().compareToIgnoreCase(wc2.getName());
            // When two contexts have the same local workspace name, the names of their remote
            // connection descriptors break the tie.
            return compare != 0 ? compare : wsc1.getRemoteConnectionDescriptor().getName()
                    .compareToIgnoreCase(wsc2.getRemoteConnectionDescriptor().getName());
        }
        if (e1 instanceof LoadedConfigurationDescriptor && e2 instanceof LoadedConfigurationDescriptor) {
            LoadedConfigurationDescriptor lcd1 = (LoadedConfigurationDescriptor) e1;
            LoadedConfigurationDescriptor lcd2 = (LoadedConfigurationDescriptor) e2;
            // Configuration descriptors are ordered by their componentName field, ignoring case.
            return lcd1.componentName.compareToIgnoreCase(lcd2.componentName);
        }
        if (e1 instanceof IComponentSyncContext && e2 instanceof IComponentSyncContext) {
            IComponentSyncContext context1 = (IComponentSyncContext) e1;
            IComponentSyncContext context2 = (IComponentSyncContext) e2;
            IComponent component1 = context1.getComponent();
            IComponent component2 = context2.getComponent();
            int compareComponent = component1.getName().compareToIgnoreCase(component2.getName());
            // Component contexts with equal component names are ordered by the names of their
            // incoming connections.
            return compareComponent != 0 ? compareComponent : context1.getIncomingConnection().getName()
                    .compareToIgnoreCase(context2.getIncomingConnection().getName());
        }

        // folders by path
        if (e1 instanceof IUnresolvedFolder && e2 instanceof IUnresolvedFolder) {
            IUnresolvedFolder pathName1 = (IUnresolvedFolder) e1;
            IUnresolvedFolder pathName2 = (IUnresolvedFolder) e2;
            // Unresolved folders are ordered by path string, ignoring case.
            return pathName1.getPath().compareToIgnoreCase(pathName2.getPath());
        }

        if (e1 instanceof IActivityFolder && e2 instanceof IActivityFolder) {
            IActivityFolder folder1 = (IActivityFolder) e1;
            IActivityFolder folder2 = (IActivityFolder) e2;
            return folder1.getPath().compareToIgnoreCase(folder2.getPath());
        }

        // compare remote changes by path
        if (e1 instanceof IRemoteChangeSummary && e2 instanceof IRemoteChangeSummary) {
            IRemoteChangeSummary change1 = (IRemoteChangeSummary) e1;
            IRemoteChangeSummary change2 = (IRemoteChangeSummary) e2;
            // Remote changes are ordered by their after-paths, so a moved item sorts at its new
            // location.
            return change1.getAfterPath().compareToIgnoreCase(change2.getAfterPath());
        }

        // compare activities
        if (e1 instanceof IRemoteActivity && e2 instanceof IRemoteActivity) {
            IRemoteActivity activity1 = (IRemoteActivity) e1;
            IRemoteActivity activity2 = (IRemoteActivity) e2;

			// a change-set that is the port target of the current port goes first
			if (activity1 instanceof IOutgoingRemoteActivity) {
				// The workspace and change set are checked for null first because both are passed,
				// together with the change set's component, to the port cache lookup.
				if (!(activity1.getActivitySource().getWorkspace() == null) && 
						!(activity1.getChangeSet() == null)) {
					if (PortsCacheManager.getInstance().isPortTargetOfCurrentPort(activity1.getChangeSet(), activity1
							.getActivitySource().getTeamRepository(), activity1.getActivitySource().getWorkspace(),
							activity1.getChangeSet().getComponent())) {
						// The first element is tested before the second, so if both are port
						// targets of the current port, the first one is placed ahead.
						return -1;
					}
				}
			}
			
			// a change-set that is the port target of the current port goes first
			if (activity2 instanceof IOutgoingRemoteActivity) {
				if (!(activity2.getActivitySource().getWorkspace() == null) &&
						!(activity2.getChangeSet() == null)) {
					if (PortsCacheManager.getInstance().isPortTargetOfCurrentPort(activity2.getChangeSet(), activity2
							.getActivitySource().getTeamRepository(), activity2.getActivitySource().getWorkspace(),
							activity2.getChangeSet().getComponent())) {
						// Reached only when the first element is not a current port target, so the
						// second element moves ahead.
						return 1;
					}
				}
			}

            // compare by the source's model
            return activity1.getActivitySource().getModel().compare(activity1, activity2);
        }
        if (e1 instanceof IOutgoingRemoteActivity && e2 instanceof IOutgoingRemoteActivity) {
            IOutgoingRemoteActivity activity1 = (IOutgoingRemoteActivity) e1;
            IOutgoingRemoteActivity activity2 = (IOutgoingRemoteActivity) e2;

            // compare by the source's model
            return activity1.getActivitySource().getModel().compare(activity1, activity2);
        }

        if (e1 instanceof IBaselineGroup && e2 instanceof IBaselineGroup) {
            IBaselineGroup g1 = (IBaselineGroup) e1;
            IBaselineGroup g2 = (IBaselineGroup) e2;
            // Baseline groups delegate entirely to ComponentBaselineUtil.compareTo.
            return ComponentBaselineUtil.compareTo(g1, g2);
        }

        // versionable change parent nodes
        // prioritise to sort by path hints if the path hints exist instead of UUIDs
        if (e1 instanceof VersionableChangeParentNode && e2 instanceof VersionableChangeParentNode) {
            VersionableChangeParentNode v1 = (VersionableChangeParentNode) e1;
            VersionableChangeParentNode v2 = (VersionableChangeParentNode) e2;
            String[] v1PathHint = v1.getPathHint();
            String[] v2PathHint = v2.getPathHint();
            // When both nodes have path hints, each hint array is joined into one string by
            // PortNodesUtil.getPathString and the strings are compared ignoring case.
            if (v1PathHint != null && v2PathHint != null)
                return PortNodesUtil.getPathString(v1PathHint, true).compareToIgnoreCase(
                        PortNodesUtil.getPathString(v2PathHint, true));
            // Without both hints, the folder UUIDs are compared. If either UUID is also null, no
            // result is returned here and the pair falls through to the later rules.
            if (v1.getFolderUUID() != null && v2.getFolderUUID() != null)
                return v1.getFolderUUID().compareTo(v2.getFolderUUID());
        }

        // versionablehandle nodes
        if (e1 instanceof VersionableChangeNode && e2 instanceof VersionableChangeNode) {
            VersionableChangeNode v1 = (VersionableChangeNode) e1;
            VersionableChangeNode v2 = (VersionableChangeNode) e2;
            // Versionable nodes are ordered by their names, ignoring case.
            return v1.getName().compareToIgnoreCase(v2.getName());
        }

        // pending ports nodes keep their order within the same parent
        if (e1 instanceof PendingPortNode && e2 instanceof PendingPortNode) {
            PendingPortNode p1 = (PendingPortNode) e1;
            PendingPortNode p2 = (PendingPortNode) e2;
            PendingPortsContainerNode parent1 = p1.getParentNode();
            PendingPortsContainerNode parent2 = p2.getParentNode();

			// Only siblings of one container keep their list order. The index difference
			// reproduces getChildPendingPorts order; for example, positions 2 and 0 give 2. Pairs
			// with different or null parents fall through to the label comparison.
			if (parent1 != null && parent2 != null && parent1.equals(parent2)) {
				int index1 = parent1.getChildPendingPorts().indexOf(p1);
				int index2 = parent1.getChildPendingPorts().indexOf(p2);
				return index1 - index2;
			}
        }

        // ViewerSorter's default compares the categories again, which are equal here, and then the
        // viewer's label text.
        int result = super.compare(viewer, e1, e2);

        // compare remaining patch directories alphabetically
        if (result == 0 && e1 instanceof PatchedDirectory && e2 instanceof PatchedDirectory) {
            PatchedDirectory pd1 = (PatchedDirectory) e1;
            PatchedDirectory pd2 = (PatchedDirectory) e2;
            // Patch directories are compared by path only when their labels tie.
            result = pd1.getPath().toString().compareToIgnoreCase(pd2.getPath().toString());
        }

        return result;
    }

    /**
     * Returns the next change element in displayed order after childMark among element's
     * descendants, searching depth-first. When childOnly is false and nothing is found below, the
     * search continues in the ancestors, past element. A null element means the viewer's input.
     */
    public static Object findFirstChange(TreeViewer viewer, Object element, Object childMark, boolean childOnly) {
        ITreeContentProvider provider = (ITreeContentProvider) viewer.getContentProvider();
        ViewerSorter sorter = viewer.getSorter();
        if (element == null)
            element = viewer.getInput();

        Object[] elements = provider.getChildren(element);
        if (elements != null && elements.length > 0) {
            // Sorting the raw children with the viewer's sorter makes the search order match what
            // the tree shows.
            if (sorter != null)
                sorter.sort(viewer, elements);

            int index = 0;
            if (childMark != null) {
                for (int i = 0; i < elements.length; i++) {
                    // The marker is matched by identity. If it is not among the children, index
                    // stays 0 and the scan starts from the first child.
                    if (elements[i] == childMark) {
                        index = i + 1;
                        break;
                    }
                }
            }
            for (int i = index; i < elements.length; i++) {
                Object child = elements[i];
                // A change element is returned without looking inside it, so changes nested under
                // another change are never reported.
                if (isChange(child)) {
                    return child;
                }
                // Nested searches pass childOnly as true, so only the outermost call climbs toward
                // the root.
                child = findFirstChange(viewer, child, null, true);
                if (child != null) {
                    return child;
                }
            }
        }
        // Example: root has children A and B, A has no changes and B holds change c. A call on A
        // finds nothing below A, so it climbs to root with A as the marker. The scan starts at B,
        // which is not a change, and the recursion into B returns c.
        if (!childOnly) {
            Object parent = provider.getParent(element);
            if (parent != null) {
                return findFirstChange(viewer, parent, element, false);
            }
        }

        // Null means no change follows element anywhere between element and the root.
        return null;
    }

    /**
     * Appends every change element below element to result, depth-first in displayed order. A null
     * element means the viewer's input, and the search never descends into a change element.
     */
    public static void findChanges(TreeViewer viewer, Object element, List result) {
        ITreeContentProvider provider = (ITreeContentProvider) viewer.getContentProvider();
        ViewerSorter sorter = viewer.getSorter();
        if (element == null)
            element = viewer.getInput();

        Object[] elements = provider.getChildren(element);
        // A leaf or empty node adds nothing and ends this branch.
        if (elements == null || elements.length == 0) {
            return;
        }

        if (sorter != null)
            sorter.sort(viewer, elements);

        for (int i = 0; i < elements.length; i++) {
            Object child = elements[i];
            if (isChange(child)) {
                result.add(child);
            } else {
                // Only non-change children are descended into, mirroring the rule in
                // findFirstChange.
                findChanges(viewer, child, result);
            }
        }
    }

    /**
     * Orders two summaries of the same item by the position of their activities in the source's
     * activity list, then in a baseline group, then in the source's baseline list. Unrelated
     * summaries compare as 0.
     */
    public static int compare(IRemoteChangeSummary element, IRemoteChangeSummary other) {
        // A null item, or items with different ids, count as equal, so only summaries of one item
        // are ever ordered.
        if (element.getItem() == null || !element.getItem().sameItemId(other.getItem())) {
            return 0;
        }
        if (element.getActivity() == other.getActivity()) {
            return 0;
        }
        // Activities from different sources have no common list to compare, so they count as
        // equal.
        if (element.getActivity().getActivitySource() != other.getActivity().getActivitySource()) {
            return 0;
        }
        IActivitySource source = element.getActivity().getActivitySource();
        List activities = source.getActivities();
        int index1 = activities.indexOf(element.getActivity());
        int index2 = activities.indexOf(other.getActivity());
        if (index1 >= 0 && index2 >= 0) {
            // The result is reversed relative to list position. Example: indexes 1 and 2 give 1 <
            // 2, so the result is 1 and the earlier-listed activity sorts after the later one.
            return index1 < index2 ? 1 : -1;
        }
        if (index1 >= 0) {
            // If only the first activity is listed directly in the source, the result is 1; if
            // only the second is, it is -1.
            return 1;
        }
        if (index2 >= 0) {
            return -1;
        }

        // Reached when neither activity is in the source's activity list, so their baseline groups
        // are used instead; if either group is null the result is 0.
        IBaselineGroup bg1 = ComponentSyncUtil.getBaselineGroup(element.getActivity());
        IBaselineGroup bg2 = ComponentSyncUtil.getBaselineGroup(other.getActivity());
        if (bg1 == null || bg2 == null) {
            return 0;
        }
        if (bg1 == bg2) {
            // When both activities share one baseline group, the group's own activity list is used
            // with the same reversed-index rules, and 0 if neither is found.
            activities = bg1.getActivities();
            index1 = activities.indexOf(element.getActivity());
            index2 = activities.indexOf(other.getActivity());
            if (index1 >= 0 && index2 >= 0) {
                return index1 < index2 ? 1 : -1;
            }
            if (index1 >= 0) {
                return 1;
            }
            if (index2 >= 0) {
                return -1;
            }
            return 0;
        }
        List baselines = source.getBaselines();
        index1 = baselines.indexOf(bg1);
        index2 = baselines.indexOf(bg2);
        // Different groups are ordered by their positions in the source's baseline list, again
        // reversed. Example: groups at 0 and 3 give 0 < 3, so the result is 1. Equal indexes,
        // including both -1, give -1.
        return index1 < index2 ? 1 : -1;
    }

    /**
     * Remote change summaries, local changes and conflict items are the only elements the search
     * helpers treat as changes; any other element, including null, is searched through instead.
     */
    static boolean isChange(Object element) {
        // remote changes, local changes and conflicts
        if (element instanceof IRemoteChangeSummary || element instanceof ILocalChange || element instanceof IConflictItem) {
            return true;
        }
        return false;
    }
}
