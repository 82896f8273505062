/*
 * Resolves one pending port change on a single versionable (a deleted, added or missing item) by
 * asking the user how to proceed and passing the answer to other actions. mergeVersionableChange
 * checks the selection and whether the component is shared locally, then queues a repository
 * operation on the runner. That operation dispatches on the node's state to mergeResourceDeletion,
 * mergeResourceAddition or mergeMissingResource. Each of these probes the local sandbox for the
 * item, its parent or a name clash, builds a message and usually ends in openMergeDialog. The
 * dialog's answer goes to mark-as-resolved, resolve-with-proposed, set-parent-folder or a compare
 * action, and cancelling leaves the change untouched.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnIgnorePortChangeDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * The merge logic sits in public static methods that take the page, shell and runner as arguments,
 * so it can be called without an instance of this action.
 */
public class MergeVersionableChangeAction extends AbstractPortAction {

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        // Runs after the inherited selection handling and overrides enablement, so the action is
        // enabled only for one mergeable VersionableChangeNode.
        action.setEnabled(isValidSelection(selection));
    }

    @Override
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        // Takes the shell and operation runner from the action context rather than from the shell
        // parameter; only the page parameter is passed through.
        mergeVersionableChange(selection, page, getContext().getShell(), getContext().getUserOperationRunner());
    }

    /**
     * True only for a structured selection of exactly one element that is a VersionableChangeNode
     * reporting canBeMerged. A null, empty or multi-element selection, or any other element type,
     * yields false; for example two selected nodes that are both mergeable give size 2 and so
     * false.
     */
    public static boolean isValidSelection(ISelection selection) {
        boolean isValid = false;
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection)selection;
            if (ss.size() == 1) {
                Object object = ss.getFirstElement();
                if (object instanceof VersionableChangeNode) {
                    VersionableChangeNode versionableChangeNode = (VersionableChangeNode)object;
                    isValid = versionableChangeNode.canBeMerged();
                }
            }
        }
        
        return isValid;
    }
    
    /**
     * Returns without effect for an invalid selection. The dialogs are not shown here but inside
     * the queued RepositoryOperation, whose repositoryRun reads the node state again when it
     * executes.
     */
    public static void mergeVersionableChange(IStructuredSelection selection, final IWorkbenchPage page, final Shell shell, final IOperationRunner runner) {
        if (isValidSelection(selection) &&
            selection.getFirstElement() instanceof VersionableChangeNode) {
            // Captured as final because the anonymous operation below reads it when it runs.
            final VersionableChangeNode versionableChangeNode = (VersionableChangeNode)selection.getFirstElement();
            IWorkspaceConnection workspace = versionableChangeNode.getWorkspaceConnection();
            IComponentHandle component = versionableChangeNode.getComponent();
            
            // if the component is not loaded, tell the user instead of merging
            IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
            // The merge proceeds only when the component is shared by the local synchronization
            // manager for this resolved workspace; otherwise the unloaded-component dialog is
            // shown and nothing is queued.
            if (!model.getLocalSynchronizationManager().isShared(workspace.getResolvedWorkspace(), component)) {
                showRequestMergeOnUnloadedComponentDialog(versionableChangeNode);
            } else {   
                // The job name starts from a generic merge label and is replaced when the node is
                // deleted, added or missing, checked in that order; a node reporting both deleted
                // and added gets the deletion name.
                String jobName = NLS.bind(Messages.MergeVersionableChangeAction_MERGE_JOB_NAME, versionableChangeNode.getVersionableType(true));
                if (versionableChangeNode.isDeleted()) {
                    jobName = NLS.bind(Messages.MergeVersionableChangeAction_MERGE_RESOURCE_DELETION_JOB_NAME, versionableChangeNode.getVersionableType(true));
                } else if (versionableChangeNode.isAdded()) {
                    jobName = NLS.bind(Messages.MergeVersionableChangeAction_MERGE_RESOURCE_ADDITION_JOB_NAME, versionableChangeNode.getVersionableType(true));
                } else if (versionableChangeNode.isItemMissing()) {
                    jobName = NLS.bind(Messages.MergeVersionableChangeAction_MERGE_ITEM_MISSING_JOB_NAME, versionableChangeNode.getVersionableType(true));
                }
                
                // create an operation that takes the next step in resolving a deletion, addition or missing item change
                runner.enqueue(jobName, new RepositoryOperation(versionableChangeNode.getRepository()){

                    @Override
                    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                        // Dispatches in the same order as the job-name choice, so the handler
                        // matches the name; a node in none of the three states makes the operation
                        // finish without effect.
                        if (versionableChangeNode.isDeleted()) {
                            mergeResourceDeletion(versionableChangeNode, page, shell, runner, monitor);
                        } else if (versionableChangeNode.isAdded()) {
                            mergeResourceAddition(versionableChangeNode, page, shell, runner, monitor);
                        } else if (versionableChangeNode.isItemMissing()) {
                            mergeMissingResource(versionableChangeNode, page, shell, runner, monitor);
                        }
                        
                    }
                });   
            }
        }
    }
    
    /**
     * Does nothing unless the node is a deletion. If the item is still present locally, an
     * auto-resolvable node is resolved with proposed at once, and otherwise the user picks ignore
     * or delete in a dialog. If the item is not found or no longer exists locally, the deletion is
     * resolved with proposed without a prompt.
     */
    public static void mergeResourceDeletion(final VersionableChangeNode versionableChangeNode, final IWorkbenchPage page, final Shell shell, final IOperationRunner runner, IProgressMonitor monitor) throws FileSystemException {
        if (versionableChangeNode.isDeleted()) {
            // 50 ticks go to findShareable and 50 to the exists check; when no shareable is found
            // the short-circuit skips exists and those ticks are left for done to consume.
            SubMonitor progress = SubMonitor.convert(monitor, 100);
            
            String msg = null;
            // The plain type label goes into message bodies and the capitalised one into dialog
            // titles.
            final String versionableType = versionableChangeNode.getVersionableType(false);
            final String versionableTypeCaps = versionableChangeNode.getVersionableType(true);
            final String versionableName = versionableChangeNode.getName();
            
            // determine the dialog message (if any) that will be shown
            String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_DELETE_DIALOG_TITLE, versionableTypeCaps);
            // Inside openMergeDialog the ignore label sits at index 0 (mark as resolved) and the
            // delete label at index 1 (resolve with proposed).
            String markAsResolvedButton = Messages.MergeVersionableChangeAction_DELETE_DIALOG_IGNORE_BUTTON;
            String resolveWithProposedButton = Messages.MergeVersionableChangeAction_DELETE_DIALOG_DELETE_BUTTON;
            IWorkspaceConnection workspace = versionableChangeNode.getWorkspaceConnection();
            IComponent component = versionableChangeNode.getComponent();
            // A null result means the deleted versionable has no shareable in this component's
            // local sandbox.
            IShareable shareable = ComponentSyncUtil.findShareable(workspace.getContextHandle(), component, versionableChangeNode.getVersionable(), progress.newChild(50));
            if (shareable != null && shareable.exists(progress.newChild(50))) { 
                if (versionableChangeNode.isAutoResolvable()) { // If we aren't going to prompt the user, just automatically resolve the resource deletion (ie: resolve with proposed)
                    ResolveVersionableChangeWithProposedAction.resolveVersionableChangeWithProposed(new StructuredSelection(versionableChangeNode), page, shell, runner);
                } else {
                    // A folder with descendants gets its own message, message type 4 and no
                    // compare button; a file gets a file message with the compare option; anything
                    // else gets the generic type-and-name message.
                    if (versionableChangeNode.hasDescendants()) {
                        msg = NLS.bind(Messages.MergeVersionableChangeAction_DELETE_WITH_DESCENDANTS_DIALOG_MESSAGE, versionableType); 
                        openMergeDialog(versionableChangeNode, dialogTitle, msg, markAsResolvedButton, resolveWithProposedButton,
                                        false, 4, page, shell, runner);
                    } else if (versionableChangeNode.getVersionable() instanceof IFileItemHandle) {
                        msg = NLS.bind(Messages.MergeVersionableChangeAction_DELETE_FILE_DIALOG_MESSAGE, versionableName);
                        // Passing true offers the compare button here because openMergeDialog also
                        // requires an IFileItemHandle, which this branch has already checked.
                        openMergeDialog(versionableChangeNode, dialogTitle, msg, markAsResolvedButton, resolveWithProposedButton,
                                        true, 3, page, shell, runner);
                    } else {
                        msg = NLS.bind(Messages.MergeVersionableChangeAction_DELETE_DIALOG_MESSAGE, versionableType, versionableName);
                        // show simple question dialog
                        openMergeDialog(versionableChangeNode, dialogTitle, msg, markAsResolvedButton, resolveWithProposedButton,
                                        false, 3, page, shell, runner);
                    }
                }
            } else {
                // Automatically do a Resolve with Proposed.
                ResolveVersionableChangeWithProposedAction.resolveVersionableChangeWithProposed(new StructuredSelection(versionableChangeNode), page, shell, runner);
            }
            // Consumes whatever remains of the 100 ticks on every path, including the branches
            // that resolve without a dialog.
            progress.done();
        }
    }
    
    /**
     * Does nothing unless the node is an addition. It first checks whether the item already exists
     * locally (ignore or overwrite). Failing that, a change depending on another change is only
     * reported, and a missing parent offers ignore, set parent or cancel. Otherwise a name clash
     * in the parent leads to ignore or overwrite/merge, and no clash to a plain add prompt.
     */
    public static void mergeResourceAddition(final VersionableChangeNode versionableChangeNode, final IWorkbenchPage page, final Shell shell, final IOperationRunner runner, IProgressMonitor monitor) throws FileSystemException {
        if (versionableChangeNode.isAdded()) {
            SubMonitor progress = SubMonitor.convert(monitor, 100);
            
            String msg = null;
            final String versionableType = versionableChangeNode.getVersionableType(false);
            final String versionableTypeCaps = versionableChangeNode.getVersionableType(true);
            final String versionableName = versionableChangeNode.getName(); // include extension
            // Ignore maps to mark-as-resolved; add and overwrite are alternative labels for the
            // same resolve-with-proposed choice, overwrite being used whenever something already
            // occupies the target location.
            String markAsResolvedButton = Messages.MergeVersionableChangeAction_IGNORE_BUTTON;
            String resolveWithProposedButton = Messages.MergeVersionableChangeAction_ADD_BUTTON;
            String overwriteMsg = Messages.MergeVersionableChangeAction_OVERWRITE_BUTTON;
            
            IWorkspaceConnection workspace = versionableChangeNode.getWorkspaceConnection();
            IComponent component = versionableChangeNode.getComponent();
            // 25 ticks each for finding the item's own shareable and for checking that it exists.
            IShareable shareable = ComponentSyncUtil.findShareable(workspace.getContextHandle(), component, versionableChangeNode.getVersionable(), progress.newChild(25));
            
            // If the item already exists, then ask user what to do. 
            if (shareable != null && shareable.exists(progress.newChild(25))) { 
                // determine the dialog message (if any) that will be shown
                String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_ADD_ALREADY_EXISTS_DIALOG_TITLE, versionableTypeCaps);
                // Only files get the compare button; other versionable types get the three-button
                // dialog.
                if (versionableChangeNode.getVersionable() instanceof IFileItemHandle) {
                    msg = NLS.bind(Messages.MergeVersionableChangeAction_ADD_FILE_ALREADY_EXISTS_DIALOG_MESSAGE, versionableName);
                    openMergeDialog(versionableChangeNode, dialogTitle, msg, markAsResolvedButton, overwriteMsg, 
                                    true, 3, page, shell, runner);
                } else {
                    msg = NLS.bind(Messages.MergeVersionableChangeAction_ADD_ALREADY_EXISTS_DIALOG_MESSAGE, versionableType, versionableName);
                    // show simple question dialog
                    openMergeDialog(versionableChangeNode, dialogTitle, msg, markAsResolvedButton, overwriteMsg, 
                                    false, 3, page, shell, runner);
                }
            } else {
                // Resets the remaining budget to 50 ticks for the parent and collision lookups,
                // whatever the two earlier lookups consumed.
                progress.setWorkRemaining(50);
                
                // The item is NOT already at the desired location so check for other scenarios
                
                // If this change node depends on another change then inform the user.
                if (versionableChangeNode.isDependentOnChange()) {
                    // A change that depends on another change is only reported: the message dialog
                    // offers no choice and nothing is resolved.
                    String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_ADD_DEPENDS_ON_PARENT_DIALOG_TITLE, versionableTypeCaps);
                    msg = NLS.bind(Messages.MergeVersionableChangeAction_ADD_DEPENDS_ON_PARENT_DIALOG_MESSAGE, versionableType, versionableName);
                    // Called before every blocking dialog in this class; the dialog call does not
                    // return until the user answers.
                    DialogUtil.pauseIfNeededBeforeShowingDialog();
                    JFaceUtils.showMessageBlocking(dialogTitle, msg, 2);
                } else if (versionableChangeNode.isMissingParent()) {
                    // If the parent folder is missing then ask the user what to do.
                    String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_ADD_MISSING_PARENT_DIALOG_TITLE, versionableTypeCaps);
                    msg = NLS.bind(Messages.MergeVersionableChangeAction_ADD_MISSING_PARENT_DIALOG_MESSAGE, versionableType, versionableName);
                    String ignoreMsg = Messages.MergeVersionableChangeAction_IGNORE_BUTTON;
                    String setParentFolderMsg = Messages.MergeVersionableChangeAction_SET_PARENT_BUTTON;
                    String cancelMsg = Messages.MergeVersionableChangeAction_CANCEL_BUTTON;
                    
                    DialogUtil.pauseIfNeededBeforeShowingDialog();
                    // Buttons are ignore, set parent and cancel at indices 0 to 2, and the last
                    // argument 2 points at cancel as the default. Code 0 marks the change
                    // resolved, 1 starts the reparenting action, and any other code leaves the
                    // change as it is.
                    int code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, msg, new String[] {ignoreMsg, setParentFolderMsg, cancelMsg}, 3, 2);
                    switch (code) {
                    case 0: // mark as resolved
                        // Mark-as-resolved receives a WarnIgnorePortChangeDilemmaHandler built on
                        // the same shell as the dialogs.
                        MarkVersionableChangeAsResolvedAction.markVersionableChangeAsResolved(new StructuredSelection(versionableChangeNode), new WarnIgnorePortChangeDilemmaHandler(shell), page, shell, runner);
                        break;
                    case 1: // set parent folder
                        SetVersionableChangeParentFolderAction.reparentVersionableChange(new StructuredSelection(versionableChangeNode), shell, runner);
                        break;
                    default: // Cancel the add.
                        break;
                    }
                } else {
                    // If the parent folder exists then...
                    boolean hasNameCollision = false;
                    IVersionableHandle versionableAtAddLocation = null;
                    // The parent of the proposed change fixes where the item would be added; with
                    // no parent the node's own hasNameCollision flag is the only collision signal.
                    IVersionableHandle parentHandle = versionableChangeNode.getVersionableChange().getParent();
                    if (parentHandle != null) {
                        // If folder is shared then check file system for name conflicts.
                        // If folder is not shared then check this change node for name conflicts.
                        IShareable parentShareable = ComponentSyncUtil.findShareable(workspace.getContextHandle(), component, parentHandle, progress.newChild(25));
                        if (parentShareable != null) {
                            // The would-be path is the parent's local path plus the item name,
                            // e.g. parent at proj/src and name A.java give proj/src/A.java; the
                            // sandbox is then asked for a shareable of the item's resource type at
                            // that path.
                            final IRelativeLocation addLocation = parentShareable.getLocalPath().append(versionableName);
                            IShareable shareableAtAddLocation = parentShareable.getSandbox().findShareable(addLocation, ResourceType.getResourceType(versionableChangeNode.getVersionable()));
                            if (shareableAtAddLocation != null && shareableAtAddLocation.exists(progress.newChild(25))) {
                                hasNameCollision = true;
                                // Records what occupies the location so the message can name its
                                // type; this stays null when the clash is known only from the node
                                // flag.
                                versionableAtAddLocation = shareableAtAddLocation.getVersionable(progress.newChild(25));
                            }
                        } else if (versionableChangeNode.hasNameCollision()) {
                            hasNameCollision = true;
                        }
                    } else if (versionableChangeNode.hasNameCollision()) {
                        hasNameCollision = true;
                    }
                    
                    if (hasNameCollision) {
                        // There is a name conflict so ask user what to do.
                        String shareableAtAddLocationType = Messages.MergeVersionableChangeAction_FILE_OR_FOLDER;
                        if (versionableAtAddLocation != null) {
                            shareableAtAddLocationType = ItemUtil.getVersionableType(versionableAtAddLocation, false);
                        }
                        String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_ADD_WITH_NAME_COLLISION_DIALOG_TITLE, versionableTypeCaps);
                        msg = NLS.bind(Messages.MergeVersionableChangeAction_ADD_WITH_NAME_COLLISION_DIALOG_MESSAGE, new String[] {versionableType, versionableName, shareableAtAddLocationType});
                        // A folder colliding with a folder gets a folder-specific message and the
                        // merge label instead of overwrite; index 1 still triggers
                        // resolve-with-proposed.
                        if (versionableChangeNode.isFolder() && versionableAtAddLocation != null && versionableAtAddLocation instanceof IFolderHandle) {
                            msg = NLS.bind(Messages.MergeVersionableChangeAction_ADD_FOLDER_WITH_NAME_COLLISION_DIALOG_MESSAGE, versionableName);
                            overwriteMsg = Messages.MergeVersionableChangeAction_MERGE_BUTTON;
                        }
                        openMergeDialog(versionableChangeNode, dialogTitle, msg, markAsResolvedButton, overwriteMsg, 
                                        false, 3, page, shell, runner);
                    } else {
                        // No name conflicts so ask the user whether to add the item
                        String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_ADD_DIALOG_TITLE, versionableTypeCaps);
                        // No clash: the add button at index 1 resolves with proposed.
                        msg = NLS.bind(Messages.MergeVersionableChangeAction_ADD_DIALOG_MESSAGE, versionableType, versionableName);
                        // show simple question dialog
                        openMergeDialog(versionableChangeNode, dialogTitle, msg, markAsResolvedButton, resolveWithProposedButton,
                                        false, 3, page, shell, runner);
                    }
                }
                
            }
            // Consumes any ticks the taken branch did not use.
            progress.done();
        }
    }

    /**
     * Handles an item missing from the workspace. Unlike the other two handlers it checks no state
     * flag first and does not look up the item's own shareable, starting instead at the dependency
     * check. Dependent changes are only reported, and a missing parent offers ignore, set parent
     * or cancel. Otherwise a name clash or a plain prompt leads to openMergeDialog with
     * missing-item messages.
     */
    public static void mergeMissingResource(final VersionableChangeNode versionableChangeNode, final IWorkbenchPage page, final Shell shell, final IOperationRunner runner, IProgressMonitor monitor) throws FileSystemException {
        String msg = null;
        // Up to 25 ticks each go to the parent lookup, the existence check at the target path and
        // reading the occupant's versionable; done consumes the rest.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        
        IWorkspaceConnection workspace = versionableChangeNode.getWorkspaceConnection();
        IComponent component = versionableChangeNode.getComponent();
        final String versionableType = versionableChangeNode.getVersionableType(false);
        final String versionableTypeCaps = versionableChangeNode.getVersionableType(true);
        final String versionableName = versionableChangeNode.getName();
        String markAsResolvedButton = Messages.MergeVersionableChangeAction_IGNORE_BUTTON;
        String resolveWithProposedButton = Messages.MergeVersionableChangeAction_ADD_BUTTON;
        String overwriteMsg = Messages.MergeVersionableChangeAction_OVERWRITE_BUTTON;
        
        // If this change node depends on another change then inform the user.
        if (versionableChangeNode.isDependentOnChange()) {
            String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_MISSING_ITEM_WITH_DEPENDS_ON_DIALOG_TITLE, versionableTypeCaps);
            msg = NLS.bind(Messages.MergeVersionableChangeAction_MISSING_ITEM_WITH_DEPENDS_ON_DIALOG_MESSAGE, versionableType, versionableName);
            DialogUtil.pauseIfNeededBeforeShowingDialog();
            // Informs only; the change is left unresolved.
            JFaceUtils.showMessageBlocking(dialogTitle, msg, 2);
        } else if (versionableChangeNode.isMissingParent()) {
            // If the parent folder is missing then ask the user what to do.
            String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_MISSING_ITEM_AND_MISSING_PARENT_DIALOG_TITLE, versionableTypeCaps);
            msg = NLS.bind(Messages.MergeVersionableChangeAction_MISSING_ITEM_AND_MISSING_PARENT_DIALOG_MESSAGE, versionableType, versionableName);
            String ignoreMsg = Messages.MergeVersionableChangeAction_IGNORE_BUTTON;
            String setParentFolderMsg = Messages.MergeVersionableChangeAction_SET_PARENT_BUTTON;
            String cancelMsg = Messages.MergeVersionableChangeAction_CANCEL_BUTTON;
            
            DialogUtil.pauseIfNeededBeforeShowingDialog();
            // Same layout and mapping as the missing-parent case of an addition: 0 marks the
            // change resolved, 1 reparents it, anything else does nothing.
            int code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, msg, new String[] {ignoreMsg, setParentFolderMsg, cancelMsg}, 3, 2);
            switch (code) {
            case 0: // mark as resolved
                MarkVersionableChangeAsResolvedAction.markVersionableChangeAsResolved(new StructuredSelection(versionableChangeNode), new WarnIgnorePortChangeDilemmaHandler(shell), page, shell, runner);
                break;
            case 1: // set parent folder
                SetVersionableChangeParentFolderAction.reparentVersionableChange(new StructuredSelection(versionableChangeNode), shell, runner);
                break;
            default: // Cancel the add.
                break;
            }
        } else {
            // If the parent folder exists then...
            boolean hasNameCollision = false;
            IVersionableHandle versionableAtAddLocation = null;
            IVersionableHandle parentHandle = versionableChangeNode.getVersionableChange().getParent();
            if (parentHandle != null) {
                // If folder is shared then check file system for name conflicts.
                // Also check this change node for name conflicts.
                IShareable parentShareable = ComponentSyncUtil.findShareable(workspace.getContextHandle(), component, parentHandle, progress.newChild(25));
                
                if (parentShareable != null) {
                    // Same path construction as for additions: the parent's local path plus the
                    // item name, looked up with the item's resource type.
                    final IRelativeLocation addLocation = parentShareable.getLocalPath().append(versionableName);
                    IShareable shareableAtAddLocation = parentShareable.getSandbox().findShareable(addLocation, ResourceType.getResourceType(versionableChangeNode.getVersionable()));
                    if (shareableAtAddLocation != null && shareableAtAddLocation.exists(progress.newChild(25))) {
                        hasNameCollision = true;
                        versionableAtAddLocation = shareableAtAddLocation.getVersionable(progress.newChild(25));                        
                    }
                }
                // Unlike the addition handler, the node's own collision flag is checked even when
                // the parent is loaded, so either the sandbox or the node can report a clash; only
                // a sandbox hit sets versionableAtAddLocation.
                if (versionableChangeNode.hasNameCollision()) {
                    hasNameCollision = true;
                }
            } else if (versionableChangeNode.hasNameCollision()) {
                hasNameCollision = true;
            }
            
            if (hasNameCollision) {
                // There is a name conflict so ask user what to do.
                String shareableAtAddLocationType = Messages.MergeVersionableChangeAction_FILE_OR_FOLDER;
                if (versionableAtAddLocation != null) {
                    // Names the occupant's type when the sandbox found one, otherwise keeps the
                    // generic file-or-folder label.
                    shareableAtAddLocationType = ItemUtil.getVersionableType(versionableAtAddLocation, false);
                }
                String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_MISSING_ITEM_WITH_NAME_CONFLICT_DIALOG_TITLE, versionableTypeCaps);
                msg = NLS.bind(Messages.MergeVersionableChangeAction_MISSING_ITEM_WITH_NAME_CONFLICT_DIALOG_MESSAGE, new String[] {versionableType, versionableName, shareableAtAddLocationType});
                // A folder meeting a folder gets the folder message and the merge label; the
                // choice at index 1 is still resolve-with-proposed.
                if (versionableChangeNode.isFolder() && versionableAtAddLocation != null && versionableAtAddLocation instanceof IFolderHandle) {
                    msg = NLS.bind(Messages.MergeVersionableChangeAction_MISSING_FOLDER_WITH_FOLDER_NAME_CONFLICT_DIALOG_MESSAGE, versionableName);
                    overwriteMsg = Messages.MergeVersionableChangeAction_MERGE_BUTTON;
                }
                openMergeDialog(versionableChangeNode, dialogTitle, msg, markAsResolvedButton, overwriteMsg, 
                                false, 3, page, shell, runner);
            } else {
                // No name conflicts so ask the user whether to add the item
                String dialogTitle = NLS.bind(Messages.MergeVersionableChangeAction_MISSING_ITEM_DIALOG_TITLE, versionableTypeCaps);
                msg = NLS.bind(Messages.MergeVersionableChangeAction_MISSING_ITEM_DIALOG_MESSAGE, versionableType, versionableName);
                // No clash: the add button at index 1 resolves with proposed.
                openMergeDialog(versionableChangeNode, dialogTitle, msg, markAsResolvedButton, resolveWithProposedButton, 
                                false, 3, page, shell, runner);
            }
        }
        
        progress.done();
    }
    
    /**
     * With showOpenInCompare true and a file versionable there are four buttons (ignore label,
     * proposed label, open in compare, cancel) and cancel at index 3 is the default; otherwise
     * three buttons with cancel at index 2. Index 0 always marks resolved and index 1 always
     * resolves with proposed. Index 2 opens compare only in the four-button form, and any other
     * return does nothing. messageType is passed to the dialog unchanged.
     */
    private static void openMergeDialog(final VersionableChangeNode versionableChangeNode, String dialogTitle, String msg, 
                                        String markAsResolvedButton, String resolveWithProposedButton,
                                        boolean showOpenInCompare, int messageType, final IWorkbenchPage page, final Shell shell, final IOperationRunner runner) {
        String openInCompareButon = Messages.MergeVersionableChangeAction_OPEN_IN_COMPARE_BUTTON;
        String cancelButton = Messages.MergeVersionableChangeAction_CANCEL_BUTTON;
        
        int code = 0;
        DialogUtil.pauseIfNeededBeforeShowingDialog();
        // Both the caller's flag and a file versionable are required; a non-file passed with true
        // still gets three buttons.
        if (showOpenInCompare && versionableChangeNode.getVersionable() instanceof IFileItemHandle) {
            // cancel is the default button
            code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, msg, new String[] {markAsResolvedButton, resolveWithProposedButton, openInCompareButon, cancelButton}, messageType, 3);
            switch (code) {
            case 0: // resolve with mark as resolved
                MarkVersionableChangeAsResolvedAction.markVersionableChangeAsResolved(new StructuredSelection(versionableChangeNode), new WarnIgnorePortChangeDilemmaHandler(shell), page, shell, runner);
                break;
            case 1: // resolve with proposed
                ResolveVersionableChangeWithProposedAction.resolveVersionableChangeWithProposed(new StructuredSelection(versionableChangeNode), page, shell, runner);
                break;
            case 2: // open in compare
                // This UI plug-in preference picks the external compare action when true and the
                // compare editor action when false.
                boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key");
                AbstractActionDelegate actionDelegate = useExternalCompareTool ? new OpenVersionableChangeInExternalCompareAction() : new OpenVersionableChangeInCompareEditorAction();
                // Passing false skips the enablement check, so the compare action runs even if its
                // selectionChanged disables it.
                runActionDelegate(actionDelegate, new StructuredSelection(versionableChangeNode), page, shell, false);
                break;
            default: // cancel
                break;
            }
        } else {
            code = JFaceUtils.showMessageButtonsBlocking(dialogTitle, msg, new String[] {markAsResolvedButton, resolveWithProposedButton, cancelButton}, messageType, 2);
            switch (code) {
            case 0: // resolve with mark as resolved
                MarkVersionableChangeAsResolvedAction.markVersionableChangeAsResolved(new StructuredSelection(versionableChangeNode), new WarnIgnorePortChangeDilemmaHandler(shell), page, shell, runner);
                break;
            case 1: // resolve with proposed
                ResolveVersionableChangeWithProposedAction.resolveVersionableChangeWithProposed(new StructuredSelection(versionableChangeNode), page, shell, runner);
                break;
            default: // cancel
                break;
            }
        }
    }
    
    /**
     * Drives an action delegate by hand: init with the page, pass the selection through a fresh
     * Action so the delegate can set enablement, then run it. The work runs on the shell's display
     * thread through syncExec, which blocks the caller until it finishes. Nothing happens if the
     * display is already disposed.
     */
    private static void runActionDelegate(final AbstractActionDelegate actionDelegate, final IStructuredSelection selection, final IWorkbenchPage page, final Shell shell, final boolean checkActionEnablement) {
        Display display = shell.getDisplay();
        if (!display.isDisposed()) {
            shell.getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    actionDelegate.init(page);
                    // Empty Action that exists only as the IAction handed to the delegate; its
                    // enabled state is whatever selectionChanged sets.
                    IAction action = new Action() {
                    };
                    actionDelegate.selectionChanged(action, selection);
                    boolean execute = true;
                    // With checkActionEnablement false, as in the single call in this class, the
                    // delegate runs regardless of enablement.
                    if (checkActionEnablement) {
                        execute = action.isEnabled();
                    }
                    if (execute) {
                        actionDelegate.run(action);
                    }
                }
            });
        }
    }
}
