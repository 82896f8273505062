/*
 * Maps a workbench selection onto elements of the component sync model and opens the pending
 * changes view with those elements selected. The selection can hold resource mappings, resources,
 * remote resources, or objects that adapt to either. run calls convertSelectionToSyncModel, which
 * first fills shared collections through collectContextFromResources: folder paths with depths,
 * file paths, file item ids and sync contexts. It then walks each context's unresolved, outgoing
 * and incoming sources and keeps the local changes, conflicts, patch operations, sync folders and
 * remote change summaries that match those collections. A folder matches when its path is selected
 * exactly or when an ancestor folder was recorded with infinite depth.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISyncFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.patches.PatchFile;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.adapters.AbstractAdaptableRemoteResource;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;

public class ShowLocalChangesAction extends AbstractActionDelegate {

    @Override
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        try {
            // The same id is used to look up the view's label and to open it; the selection is
            // pushed only if the opened part is a LocalWorkspaceChangesView.
            String viewId = "com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView";
            List syncModelObjects = convertSelectionToSyncModel(selection.toList());
            // When nothing in the selection maps to a pending change, the user is asked whether to
            // open the view anyway, and cancelling returns without opening it.
            if (syncModelObjects.isEmpty()) {
                // Fallback label, used only when the view registry has no descriptor for the id.
                String viewName= "Pending Changes";
                IViewDescriptor desc= PlatformUI.getWorkbench().getViewRegistry().find(viewId);
                if (desc != null)
                    viewName= desc.getLabel();
                String msg = NLS.bind(Messages.ShowLocalChangesAction_NoPendingChangesMessage, viewName);
                if (!MessageDialog.openConfirm(shell, Messages.ShowLocalChangesAction_NoChangesTitle, msg))
                    return;
            }
            // Reached both with matches and after the user confirmed opening an empty view, so the
            // selection is set only in the first case.
            IViewPart view = page.showView(viewId);
            if (!syncModelObjects.isEmpty() && view instanceof LocalWorkspaceChangesView) {
                ((LocalWorkspaceChangesView)view).getActiveChangesViewPage().setSelection(new StructuredSelection(syncModelObjects));
            }
        } catch (PartInitException e) {
            // Failures are only logged, so the user may see no view and no error dialog.
            StatusUtil.log(this.getClass(), e);
        } catch (CoreException e) {
            StatusUtil.log(this.getClass(), e);
        } catch (FileSystemException e) {
            StatusUtil.log(this.getClass(), e);
        }
    }
    
    /**
     * Resource mappings are expanded at once with each traversal's own depth, while plain and
     * adapted resources are batched and processed afterwards with infinite depth. The returned raw
     * list can mix ILocalChange, conflict items, patch operations, ISyncFolder and
     * IRemoteChangeSummary objects, and one element may be added more than once when several
     * checks match it.
     */
    protected List convertSelectionToSyncModel(List selection) throws CoreException, FileSystemException {
        List<IAdaptable> resources = new ArrayList<IAdaptable>();
        // Maps a folder path to the largest depth recorded for it; only DEPTH_INFINITE entries let
        // descendants match in matchFolderPath.
        Map<String, Integer> folderPaths = new HashMap<String, Integer>();
        Set<String> filePaths = new HashSet<String>();
        Set<UUID> fileVersionableIds = new HashSet<UUID>();
        // A set, so a component's context is walked only once however many selected resources
        // belong to it.
        Set<IComponentSyncContext> contexts = new HashSet<IComponentSyncContext>();
        
        // Convert a resource mapping selection into a resource selection
        Iterator i = selection.iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof ResourceMapping) {
                ResourceMapping mapping = (ResourceMapping)o;
                ResourceTraversal[] traversals = mapping.getTraversals(null, TempHelper.MONITOR);
                for (int j = 0; j < traversals.length; j++) {
                    ResourceTraversal traversal = traversals[j];
                    // The traversal depth travels with its folders so a shallow traversal does not
                    // pull in changes below its direct folder.
                    int depth = traversal.getDepth();
                    collectContextFromResources(folderPaths, filePaths, fileVersionableIds, contexts, Arrays.asList(traversal.getResources()), depth);
                }
            } else if (o instanceof IResource) {
                IResource resource = (IResource)o;
                resources.add(resource);
            } else if (o instanceof AbstractAdaptableRemoteResource) {
                AbstractAdaptableRemoteResource resource = (AbstractAdaptableRemoteResource)o;
                resources.add(resource);
            } else {
                // check for an adapter
                IResource resource = (IResource)Adapters.getAdapter(o, IResource.class);
                if (resource != null) {
                    resources.add(resource);
                } else {
                    AbstractAdaptableRemoteResource remoteResource = (AbstractAdaptableRemoteResource)Adapters.getAdapter(o, AbstractAdaptableRemoteResource.class);
                    if (remoteResource != null) {
                        resources.add(remoteResource);
                    }
                }
            }
        }
        
        // Collect the resources folders and transform then into item ids
        if (!resources.isEmpty()) {
            // A directly selected folder covers everything beneath it, hence DEPTH_INFINITE.
            collectContextFromResources(folderPaths, filePaths, fileVersionableIds, contexts, resources, IResource.DEPTH_INFINITE);
        }
        
        List toSelect = new ArrayList();
        for (IComponentSyncContext context : contexts) {
            collectElementsToSelect(folderPaths, filePaths, fileVersionableIds, context, toSelect);
        }
        return toSelect;
    }
    
    /**
     * Resources whose shareable has no sync context are skipped and add nothing to any collection.
     * Files go into filePaths and fileVersionableIds, and every other resource type goes into
     * folderPaths.
     */
    protected void collectContextFromResources(Map<String, Integer> folderPaths, Set<String> filePaths, Set<UUID> fileVersionableIds, Set<IComponentSyncContext> contexts, List<? extends IAdaptable> resources, int depth) throws FileSystemException {
        for (int k = 0; k < resources.size(); k++) {
            IAdaptable resource = resources.get(k);
            IShareable shareable = (IShareable)resource.getAdapter(IShareable.class);
            IComponentSyncContext context = ComponentSyncUtil.getContext(shareable);
            if (context == null) continue;
            contexts.add(context);
            // A file is keyed twice: by full path for patch matching and by item id for change
            // matching, so a file with no versionable can only match patches.
            if (shareable.getResourceType(TempHelper.MONITOR) == ResourceType.FILE) {
                String fileFullPath = null;
                if (resource instanceof IResource){
                    // An IResource full path keeps its leading slash, for example "/proj/a.txt".
                    fileFullPath = ((IResource)resource).getFullPath().toString();
                } else {
                    fileFullPath = shareable.getFullPath().toString();
                }
                filePaths.add(fileFullPath);
                IVersionableHandle versionable = shareable.getVersionable(TempHelper.MONITOR);
                if (versionable != null) {
                    fileVersionableIds.add(versionable.getItemId());
                }
            } else {
                String path = null;
                if (resource instanceof IResource){
                    // Folder paths are made relative, for example "/proj/src" becomes "proj/src",
                    // the form that ISyncFolder paths are looked up by.
                    path = ((IResource)resource).getFullPath().makeRelative().toString();
                } else {
                    // Remote folders are joined from their local path segments, for example
                    // ["proj", "src"] gives "proj/src"; no segments give an empty path.
                    String[] segments = shareable.getLocalPath().segments();
                    if (segments != null && segments.length >= 1) {
                        StringBuffer buf = new StringBuffer(segments[0]);
                        for (int i = 1; i < segments.length; i++) {
                            buf.append('/' + segments[i]);
                        }
                        path = buf.toString();
                    } else {
                        path = new String();
                    }
                }
                // Save the path along with the depth
                Integer prevDepth = folderPaths.put(path, depth);
                if (prevDepth != null) {
                    // if the previous depth, keep it if its larger
                    if (prevDepth.intValue() > depth) {
                        folderPaths.put(path, prevDepth);
                    }
                }
            }
        }
    }

    /**
     * Only the unresolved source receives filePaths, because patches are matched there alone;
     * outgoing and incoming activities match by item id and folder path.
     */
    protected static void collectElementsToSelect(Map<String, Integer> folderPaths, Set<String> filePaths, Set<UUID> fileVersionableIds, IComponentSyncContext context, List toSelect) {
        collectElementsToSelect(folderPaths, filePaths, fileVersionableIds, context.getUnresolvedSource(), toSelect);
        collectElementsToSelect(folderPaths, fileVersionableIds, context.getOutgoingActivitySource(), toSelect);
        collectElementsToSelect(folderPaths, fileVersionableIds, context.getIncomingActivitySource(), toSelect);
    }
    
    private static void collectElementsToSelect(Map<String, Integer> folderPaths, Set<String> filePaths, Set<UUID> fileVersionableIds, IUnresolvedSource source, List toSelect) {
        Collection<IUnresolvedFolder> folders = source.getFolders();
        collectFoldersToSelect(folderPaths, folders, toSelect);
        // An item that has a handle for a selected file contributes all its local changes and
        // conflicts, once per matching handle.
        for (IUnresolvedFolder folder : folders) {
            for (IUnresolvedItem item : folder.getItems()) {
                for (IVersionableHandle unresolvedHandle : item.getHandles()) {
                    if (fileVersionableIds.contains(unresolvedHandle.getItemId())) {
                        toSelect.addAll(item.getLocalChanges());
                        toSelect.addAll(item.getConflictItems());
                    }
                }
                for (ILocalChange localChange : item.getLocalChanges()) {
                    // Only folderPaths' keys are passed, so folder-target local changes match an
                    // exact selected path and never a descendant.
                    if (isFolderChange(localChange, folderPaths.keySet())) {
                        toSelect.add(localChange);
                    }
                }
                for (Object patch : item.getPatches()) {
                    if (patch instanceof PatchFile) {
                        PatchFile patchedFile = (PatchFile)patch;
                        // A patch is kept when its versionable path string equals one of the
                        // collected file paths, and then all its operations are selected.
                        if (filePaths.contains(patchedFile.getVersionablePath().toString())) {
                            toSelect.addAll(patchedFile.getOps());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * A local change counts only when its target is a folder and its path equals one of the
     * selected folder paths split into segments; every selected folder is scanned.
     */
    private static boolean isFolderChange(ILocalChange localChange, Set<String> folderPaths) {
        if (localChange.getTarget() instanceof IFolderHandle) {
            for (Iterator iterator = folderPaths.iterator(); iterator.hasNext();) {
                String folderPath = (String) iterator.next();
                if (localChange.getPath().equals(new RelativeLocation(new Path(folderPath).segments()))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static boolean isFolderChange(IRemoteChangeSummary change, Set<String> folderPaths) {
        if (change.getItem() instanceof IFolderHandle) {
            for (Iterator iterator = folderPaths.iterator(); iterator.hasNext();) {
                String folderPath = (String) iterator.next();
                // Both sides are made relative, so a leading slash on either path does not block a
                // match.
                if (new Path(change.getAfterPath()).makeRelative().equals(new Path(folderPath).makeRelative())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectFoldersToSelect(Map<String, Integer> folderPaths, Collection<? extends ISyncFolder> folders, List toSelect) {
        for (ISyncFolder folder : folders) {
            if (matchFolderPath(folderPaths, folder.getPath())) {
                toSelect.add(folder);
            }
        }
    }

    /**
     * Example: with {"proj": DEPTH_INFINITE}, "proj/src/a" has no exact entry, "proj/src" has
     * none, and "proj" has infinite depth, so it matches. If "proj" were recorded with DEPTH_ONE,
     * only "proj" itself would match. A path without '/' is tested by exact lookup only.
     */
    private static boolean matchFolderPath(Map<String, Integer> folderPaths, String path) {
        Integer depth = folderPaths.get(path);
        if (depth != null) {
            // The item path matches an exact path
            return true;
        }
        // See if the parent folders are part of the selection with a depth of infinite
        while (true) {
            int i = path.lastIndexOf('/');
            if (i == -1) {
                break;
            }
            path = path.substring(0, i);
            depth = folderPaths.get(path);
            if (depth != null && depth.intValue() == IResource.DEPTH_INFINITE) {
                // The item is a child of a selected parent and the parent has a depth of infinite
                return true;
            }
        }
        return false;
    }
    
    /**
     * Covers activities listed directly on the source as well as those grouped under each
     * baseline.
     */
    private static void collectElementsToSelect(Map<String, Integer> folderPaths, Set<UUID> fileVersionableIds, IActivitySource source, List toSelect) {
        collectElementsToSelect(folderPaths, fileVersionableIds, source.getActivities(),toSelect);
        for (Iterator i = source.getBaselines().iterator(); i.hasNext();) {
            IBaselineGroup baseline = (IBaselineGroup) i.next();
            collectElementsToSelect(folderPaths, fileVersionableIds, baseline.getActivities(), toSelect);
        }
    }

    private static void collectElementsToSelect(Map<String, Integer> folderPaths, Set<UUID> fileVersionableIds, List<IRemoteActivity> activities, List toSelect) {
        for (IRemoteActivity activity : activities) {
            collectFoldersToSelect(folderPaths, activity.getFolders(), toSelect);
            for (Iterator i = activity.getChanges().iterator(); i.hasNext();) {
                IRemoteChangeSummary change = (IRemoteChangeSummary) i.next();
                // A remote change is selected when its item is a selected file, or when its item
                // is a folder whose after path is a selected folder.
                if (fileVersionableIds.contains(change.getItem().getItemId())) {
                    toSelect.add(change);
                }
                if (isFolderChange(change, folderPaths.keySet())) {
                    toSelect.add(change);
                }
            }
        }
    }

    /**
     * Editor inputs are reduced to whatever adapting them to IResource yields.
     */
    protected Object adaptEditorInput(IEditorInput input) {
        return Adapters.getAdapter(input, IResource.class);
    }

}
