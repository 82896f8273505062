/*
 * Lets the user move the selected share roots to a folder or component root picked in the
 * repository, queuing all moves into one move-folders operation. Selected shareables are grouped
 * by component, and for each group the code gathers the versionable handles, display names and
 * component name. It also builds a set of item ids the picker must refuse as targets: roots of
 * shares tied to this workspace connection, plus the items being moved. After the pick, each group
 * becomes either a within-component or an across-component request. If any root would land in a
 * component not loaded in the involved sandboxes, the user must confirm before the operation runs.
 * One-element arrays carry results out of the UI runnables and the picker callback.
 */
package com.ibm.team.filesystem.ui.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.snapshot.NamespaceSetId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.operations.IMoveFoldersOperation;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.ListDetailsDialog;
import com.ibm.team.filesystem.ui.actions.teamplace.CommonAction;
import com.ibm.team.filesystem.ui.views.SimplePartInput;
import com.ibm.team.filesystem.ui.wrapper.FolderItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryFilesPicker;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryFilesPickerInput;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryFilesPickerOutput;
import com.ibm.team.internal.filesystem.ui.util.WarnMoveFoldersUser;
import com.ibm.team.jface.labelProviders.BaseLabelProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.PartFactory;
import com.ibm.team.repository.rcp.ui.parts.Parts;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Moves share roots to a folder picked in the repository.
 */
public class MoveShareRootAction extends CommonAction {

    @Override
    public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        // A null or empty selection ends the action without scheduling any work.
        if (selection == null || selection.isEmpty()) return;
        
        // Everything below runs inside the runnable given to runOnSelection, which supplies the
        // workspace connection, the selected objects and a progress monitor, and takes back the
        // returned status.
        runOnSelection(selection, new ITeamPlaceRunnable() {
            @Override
            public IStatus run(final IWorkspaceConnection workspaceConnection, Object[] selection, IProgressMonitor monitor) {
                // The monitor starts at 100 units; one unit each goes to partitioning and to
                // listing shares before the budget is reset further down.
                SubMonitor progress = SubMonitor.convert(monitor, Messages.MoveShareRootAction_MovingShareRoots, 100);

                // A set, so each sandbox's loaded configurations are read once, and only if a
                // cross-component move needs them.
                Collection<ISandbox> allSandboxes = new HashSet<ISandbox>();
                IShareable[] allShareables = extractShareables(selection);
                for (IShareable shareable : allShareables) {
                    allSandboxes.add(shareable.getSandbox());
                }
                Map<IComponentHandle, IShareable[]> handles;
                try {
                    // Each component key becomes one move request later, holding all selected
                    // roots from that component.
                    handles = partitionByComponent(allShareables, progress.newChild(1));
                } catch (FileSystemException e) {
                    throw TempHelper.throwEx(e);
                }

                // these are the things we don't want the user to choose as targets
                Map<IComponentHandle, IVersionableHandle[]> toMove = new HashMap<IComponentHandle, IVersionableHandle[]>();
                Map<IComponentHandle, String> names = new HashMap<IComponentHandle, String>();
                Map<UUID, String> displayNames = new HashMap<UUID, String>();
                // Item ids the picker refuses; because the picker checks every path segment,
                // folders beneath a disabled id are refused too.
                Set<UUID> disabled = new HashSet<UUID>();
                try {
                    // If shares cannot be listed, the error is swallowed and the picker only
                    // blocks the items being moved.
                    IShare[] shares = SharingManager.getInstance().allShares(progress.newChild(1));
                    for (IShare shared : shares) {
                        ISharingDescriptor desc = shared.getSharingDescriptor();
                        if (desc.isAssociatedWithConnection(workspaceConnection)) {
                            // The root of every share bound to this connection is blocked, so the
                            // target cannot be another loaded share root or lie inside one.
                            disabled.add(desc.getRootVersionable().getItemId());
                        }
                    }
                } catch (FileSystemException e) {
                    // ignore
                }
                // Re-budgets the monitor from the shareable and component counts plus 99, which
                // covers 9 units for the picker and 90 for the move.
                progress.setWorkRemaining(allShareables.length + handles.size() + 99);
                for (Map.Entry<IComponentHandle, IShareable[]> entry : handles.entrySet()) {
                    List<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>(entry.getValue().length);
                    for (IShareable val : entry.getValue()) {
                        try {
                            IShare share = val.getShare(progress.newChild(1));
                            // A shareable that lies inside a share but is not that share's root
                            // cannot be moved here; the whole action stops with an error status
                            // naming its path.
                            if (share != null && !share.getShareable().equals(val)) {
                                String path = RenameShareRootAction.getPathString(val);
                                return StatusUtil.newStatus(this, NLS.bind(Messages.MoveShareRootAction_2, path));
                            }
                            IVersionableHandle versionableHandle = val.getVersionable(progress.newChild(1));
                            versionables.add(versionableHandle);
                            UUID uuid = versionableHandle.getItemId();
                            // The moved item is disabled as a target as well, so a root cannot be
                            // moved into itself or into its own subtree.
                            disabled.add(uuid);
                            // The local name labels the change comment when a component group
                            // holds only this one item.
                            displayNames.put(uuid, val.getLocalPath().getName());
                        } catch (FileSystemException e) {
                            TempHelper.throwEx(e);
                        }
                    }
                    toMove.put(entry.getKey(), versionables.toArray(new IVersionableHandle[versionables.size()]));
                    // The component name comes from the share of the group's first shareable and
                    // is used in the destination comment of cross-component moves.
                    IShareable val = entry.getValue()[0];
                    try {
                        ISharingDescriptor description = val.getShare(progress.newChild(1)).getSharingDescriptor();
                        String name = description.getComponentName();
                        names.put(entry.getKey(), name);
                    } catch (FileSystemException e) {
                        TempHelper.throwEx(e);
                    }
                }
                
                // Out-parameters that pickComponent fills in; newParent stays null if nothing was
                // chosen.
                IFolderHandle[] newParent = new IFolderHandle[1];
                IComponentHandle[] newChild = new IComponentHandle[1];
                String[] componentName = new String[1];
                try {
                    pickComponent(shell, workspaceConnection, disabled, newParent, newChild, componentName, progress.newChild(9));
                } catch (TeamRepositoryException e) {
                    return StatusUtil.newStatus(this, e);
                }
                // A null parent means the picker was cancelled, so nothing is queued or run.
                if (newParent[0] == null) return Status.CANCEL_STATUS;
                
                // Built lazily on the first cross-component request and then reused for every
                // other component group.
                Collection<UUID> allLoadedComponents = null;
                Collection<UUID> aboutToBeUnshared = new TreeSet<UUID>();
                // A single operation collects every request, built with the shell and the dilemma
                // message, so all groups run together at the end.
                IMoveFoldersOperation move = IOperationFactory.instance.getMoveFoldersOperation(new WarnMoveFoldersUser(shell, Messages.MoveShareRootAction_Dilemma));
                for (Map.Entry<IComponentHandle, IVersionableHandle[]> entry : toMove.entrySet()) {
                    IComponentHandle oldComponent = entry.getKey();
                    String displayName;
                    IVersionableHandle[] objectsToMove = entry.getValue(); 
                    // The comment text depends on the group size: one item uses its local name,
                    // while three items bind the count 3 into the plural message.
                    if (objectsToMove.length == 1) {
                        displayName = NLS.bind(Messages.EditWorkspaceOperation_moveProject, displayNames.get(objectsToMove[0].getItemId()));
                    } else {
                        displayName = NLS.bind(Messages.EditWorkspaceOperation_moveProjects, objectsToMove.length);
                    }
                    // Every moved item in the group gets the same target parent folder.
                    IFolderHandle[] newParents = new IFolderHandle[objectsToMove.length];
                    for (int i = 0; i < newParents.length; i++) {
                        newParents[i] = newParent[0];
                    }
                    
                    // If the target lies in the item's current component, a within-component
                    // request is queued; otherwise an across-component one is.
                    if (newChild[0].sameItemId(oldComponent)) {
                        final String comment = NLS.bind(Messages.MoveShareRootAction_MoveWithinComponent, displayName);
                        move.addMoveWithinComponentRequest(workspaceConnection, oldComponent, objectsToMove, newParents, comment);
                    } else {
                        if (allLoadedComponents == null) {
                            allLoadedComponents = new HashSet<UUID>();
                            for (ISandbox sandbox : allSandboxes) {
                                try {
                                    // Union of component ids loaded in the sandboxes holding the
                                    // selection; a read failure is logged and ends the action with
                                    // that error status.
                                    for (LoadedConfigurationDescriptor configuration : sandbox.allLoadedConfigurations(null)) {
                                        allLoadedComponents.add(configuration.getComponentHandle().getItemId());
                                    }
                                } catch (FileSystemException e) {
                                    IStatus status = new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", e.getMessage(), e); //$NON-NLS-1$
                                    StatusUtil.log(status);
                                    return status;
                                }
                            }
                        }
                        // If the target component is not loaded in any of these sandboxes, the
                        // moved roots are recorded as about to be unshared, which triggers the
                        // confirmation below.
                        if (!allLoadedComponents.contains(newChild[0].getItemId())) {
                            for (IVersionableHandle val : objectsToMove) {
                                aboutToBeUnshared.add(val.getItemId());
                            }
                        }
                        IFolderHandle[] newFolders = new IFolderHandle[objectsToMove.length];
                        for (int i = 0; i < objectsToMove.length; i++) {
                            IVersionableHandle val = objectsToMove[i];
                            // Only folders can be moved across components; any other versionable
                            // ends the action with an error before anything has run.
                            if (val instanceof IFolderHandle) {
                                newFolders[i] = (IFolderHandle)val;
                            } else {
                                return new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", Messages.MoveShareRootAction_3); //$NON-NLS-1$
                            }
                        }
                        // The source-side comment names the destination component, while the
                        // destination-side comment names the component the items came from.
                        final String srcComment = NLS.bind(Messages.EditWorkspaceOperation_moveSrcComment, displayName, componentName[0]);
                        final String destComment = NLS.bind(Messages.EditWorkspaceOperation_moveDestComment, displayName, names.get(oldComponent));
                        move.addMoveAcrossComponentRequest(workspaceConnection, oldComponent, newFolders, newChild[0], newParents, srcComment, destComment);
                    }
                }
                
                try {
                    // Confirmation is needed only when at least one root lands in an unloaded
                    // component.
                    if (!aboutToBeUnshared.isEmpty()) {
                        final boolean[] retval = { true };
                        // The dialog runs synchronously on the display thread; the one-element
                        // array carries the user's answer back to this runnable.
                        shell.getDisplay().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                Collection<String> gone = new TreeSet<String>();
                                try {
                                    for (IShareable val : allShareables) {
                                        // Each nested share under a selected shareable is listed
                                        // as "path (component)"; the TreeSet sorts the entries and
                                        // drops duplicates, and lookup failures are ignored.
                                        for (IShare nested : CopyFileAreaUtil.getNestedShares(val)) {
                                            StringBuilder b = new StringBuilder();
                                            b.append(nested.getShareable().getLocalPath());
                                            b.append(" ("); //$NON-NLS-1$
                                            b.append(nested.getSharingDescriptor().getComponentName());
                                            b.append(')');
                                            gone.add(b.toString());
                                        }
                                    }
                                } catch (FileSystemException e) {
                                    // ignore
                                }
                                int one = aboutToBeUnshared.size();
                                // Nested shares are assumed when the list is longer than the
                                // unshared set; for example, one moved root with three listed
                                // entries selects a nested message.
                                boolean hasNested = gone.size() > aboutToBeUnshared.size();
                                String message;
                                // Picks one of four messages by single versus many roots and by
                                // whether nested shares are affected; the plural forms also bind
                                // the count.
                                if (one == 1) {
                                    if (hasNested) {
                                        message = NLS.bind(Messages.MoveShareRootAction_MoveToUnloadedComponent_One_Nested, componentName[0]);
                                    } else {
                                        message = NLS.bind(Messages.MoveShareRootAction_MoveToUnloadedComponent_One, componentName[0]);
                                    }
                                } else {
                                    if (hasNested) {
                                        message = NLS.bind(Messages.MoveShareRootAction_MoveToUnloadedComponent_Many_Nested, one, componentName[0]);
                                    } else {
                                        message = NLS.bind(Messages.MoveShareRootAction_MoveToUnloadedComponent_Many, one, componentName[0]);
                                    }
                                }
                                ListDetailsDialog dialog = new ListDetailsDialog(shell, Messages.MoveShareRootAction_title, message, 2, DetailsDialog.ButtonBar.OkCancelDetails, gone);
                                // Cancel is the default button, so pressing Enter declines the
                                // move.
                                dialog.setDefaultButtonId(IDialogConstants.CANCEL_ID);
                                dialog.setLabelProvider(new BaseLabelProvider() {
                                    public void updateLabel(ViewerLabel label, Object element) {
                                        label.setText((String)element);
                                    }
                                });
                                retval[0] = dialog.open() == Window.OK;
                            }
                        });
                        // Declining returns OK status, and none of the queued requests are run.
                        if (!retval[0]) return Status.OK_STATUS;
                    }
                    // Runs every queued request with the remaining 90 units of progress.
                    move.run(progress.newChild(90));
                } catch (TeamRepositoryException e) {
                    return StatusUtil.newStatus(this, e);
                }
                return Status.OK_STATUS;
            }
        });
    }

    @Override
    protected String getOperationName() {
        return Messages.MoveShareRootAction_0;
    }

    /**
     * Opens the repository picker over all components of the workspace and writes the choice into
     * the out arrays. A chosen folder gives its component and handle; a chosen component gives its
     * root folder. The component name is then resolved from the item itself, so newParent stays
     * null only when nothing was picked.
     */
    private static void pickComponent(final Shell p, IWorkspaceConnection teamPlace, Set<UUID> disabled, final IFolderHandle[] newParent, final IComponentHandle[] newChild, String[] componentName, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IComponentHandle> components = teamPlace.getComponents();
        Set<ItemNamespace> namespaces = new HashSet<ItemNamespace>();
        for (IComponentHandle handle : components) {
            namespaces.add(WorkspaceNamespace.create(teamPlace, handle));
        }
        
        // Folders only, component output allowed, single selection and no initial selection; the
        // disabled ids go to the picker through this input.
        final MovePartInput input = new MovePartInput(NamespaceSetId.create(teamPlace.teamRepository(), namespaces), true, true, Messages.MoveShareRootAction_PickerMessage, false, Collections.<SiloedItemId<IVersionable>>emptySet(), null, disabled);
        IPartResult<RepositoryFilesPickerOutput> result = new IPartResult<RepositoryFilesPickerOutput>() {
            public void setResult(RepositoryFilesPickerOutput result) {
                List<SiloedItemId<IVersionable>> ids = result.getItemIds();
                // With a single-selection picker, only the first returned id is used as the target
                // folder.
                if (!ids.isEmpty()) {
                    SiloedItemId<IVersionable> id = ids.get(0);
                    newChild[0] = id.getComponentHandle();
                    newParent[0] = id.<IFolderHandle>toHandle();
                } else {
                    // When no item id is returned, the first picked component becomes the target,
                    // with its root folder as the parent.
                    List<WorkspaceComponentWrapper> comps = result.getComponents();
                    IComponent comp = comps.get(0).getComponent();
                    newChild[0] = comp;
                    componentName[0] = comp.getName();
                    newParent[0] = comp.getRootFolder();
                }
            }
        };
        
        // The modal dialog is opened through syncExec, so the arrays are filled before this method
        // reads them.
        JFaceUtils.syncExec(new Runnable() {
            public void run() {
                Parts.openModalDialog(p, new SimplePartInput<MovePartInput, RepositoryFilesPickerOutput>(input, result), new PartFactory(RepositoryFilesMovePicker.class));
            }
        });

        // get the component name from the component
        if (newChild[0] != null) {
            // Uses the cached full state when present, otherwise fetches the complete component
            // item from the repository; either way it overwrites the name set in the callback.
            if (newChild[0].hasFullState()) {
                componentName[0] = ((IComponent)newChild[0].getFullState()).getName();
            } else {
                IComponent component = (IComponent)teamPlace.teamRepository().itemManager().fetchCompleteItem(newChild[0], 0, null);
                componentName[0] = component.getName();
            }
        }
    }
    
    /**
     * Picker input that also carries the set of disabled item ids for the custom picker to read.
     */
    private static class MovePartInput extends RepositoryFilesPickerInput {
        
        private Set<UUID> disabler;
        
        public MovePartInput(SnapshotId namespace, boolean foldersOnly,
                boolean allowComponentOutput, String message,
                boolean multi, Set<SiloedItemId<IVersionable>> initialSelection,
                IFilter filter, Set<UUID> disabler) {
            super(namespace, foldersOnly, allowComponentOutput, message, multi, initialSelection, null);
            this.disabler = disabler;
        }

        public Set<UUID> getDisabler() {
            return disabler;
        }
    }
    
    public static class RepositoryFilesMovePicker extends RepositoryFilesPicker {
        
        private Set<UUID> disabler;
        
        public RepositoryFilesMovePicker(IControlSite site,
                SimplePartInput<RepositoryFilesPickerInput, RepositoryFilesPickerOutput> newInput) {
            super(site, newInput);
            // The cast holds because pickComponent always supplies a MovePartInput through the
            // part factory.
            disabler = ((MovePartInput)newInput.getInput()).getDisabler();
        }

        @Override
        protected void updateSelection() {
            FolderItemWrapper disable = null;
            // Checks every segment of every selected path, so with /A disabled, selecting /A/B
            // also matches at segment A and blocks OK.
            TreePath[] paths = getSelection().getPaths();
            for (TreePath path : paths) {
                for (int i = 0; i < path.getSegmentCount(); i++) {
                    Object val = path.getSegment(i);
                    if (val instanceof FolderItemWrapper) {
                        FolderItemWrapper folder = (FolderItemWrapper)val;
                        UUID uuid = folder.getItem().getItemUUID();
                        if (disabler.contains(uuid)) {
                            disable = folder;
                            // The break only leaves the segment loop, so the reported folder is
                            // the match found in the last selected path that has one.
                            break;
                        }
                    }
                }
            }
            if (disable != null) {
                String name = disable.getFQName();
                // Drops a leading slash for display, turning "/proj/src" into "proj/src", while a
                // lone "/" is kept.
                if (name != null && name.length() > 1 && name.charAt(0) == '/') name = name.substring(1);
                setStatus(StatusUtil.newStatus(this, NLS.bind(Messages.MoveShareRootAction_1, name)));
                setOkayEnabled(false);
            } else {
                // No disabled folder is selected, so any earlier error is cleared and the base
                // picker applies its own selection rules.
                setStatus(Status.OK_STATUS);
                super.updateSelection();
            }
        }
    }
}
