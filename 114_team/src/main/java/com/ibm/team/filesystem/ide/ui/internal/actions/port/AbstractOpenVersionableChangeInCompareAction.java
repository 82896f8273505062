/*
 * Provides the shared flow for actions that open a change from a port view in a compare editor,
 * while subclasses supply the job name, the messages and the compare opening itself.
 * selectionChanged enables the action for a single suitable element. run reduces the selection to
 * a versionable change node plus, when there is one, its first content change detail, and then
 * queues a repository operation. That operation checks that the component is loaded and that the
 * local file exists, then opens the compare or takes a missing-file path. Dialogs raised here are
 * shown blocking from inside that operation, each preceded by the pause helper.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.ClientFileStateFactory;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.editor.PartUtil;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Base class for actions that open {@link VersionableChangeNode}s in a compare editor. 
 */
public abstract class AbstractOpenVersionableChangeInCompareAction extends AbstractPortAction {

    /**
     * Returns true for every change except an added one, so only added versionables get a two-way
     * compare; the result is passed as the runThreeWayCompare flag of openInCompare.
     */
    public static boolean shouldOpenIn3WayCompare(VersionableChangeNode versionableChangeNode) {
        return !versionableChangeNode.isAdded();
    }
    
    /**
     * Extensions should extend this to check any versionable type specific settings
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // The base class handles the selection first; enablement is then decided here and always
        // written at the end, so a previous state never lingers.
        super.selectionChanged(action, selection);
        boolean isEnabled = false;
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection)selection;
            // Only a one-element selection can enable the action; empty or multiple selections
            // leave it disabled.
            if (ss.size() == 1) {
                Object object = ss.getFirstElement();
                // A content change detail always enables the action, while a versionable change
                // node enables it only when it reports that it can open in compare.
                if (object instanceof ContentChangeDetailNode) {
                    isEnabled = true;
                } else if (object instanceof VersionableChangeNode) {
                    VersionableChangeNode versionableChangeNode = (VersionableChangeNode)object;
                    if (versionableChangeNode.canOpenInCompare()) {
                        isEnabled = true;
                    }
                }
            }
        }
        // Non-structured selections and elements of any other type reach here with isEnabled still
        // false.
        action.setEnabled(isEnabled);
    }
    
    /**
     * Extensions should extend this to first check for any versionable type specific settings or preconditions required to open a compare. 
     */
    @Override
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        // Only the first element is read, which matches the single-element enablement rule in
        // selectionChanged.
        Object object = selection.getFirstElement();
        
        // for a versionable change node, use its first content change detail node
        VersionableChangeNode versionableChangeNode = null;
        // Stays null when a versionable change node has no content child; handleMissingLocalFile
        // then falls back to the node's own resolved flag.
        ContentChangeDetailNode changeDetailNode = null;
        if (object instanceof ContentChangeDetailNode) {
            changeDetailNode = ((ContentChangeDetailNode) object);
            versionableChangeNode = changeDetailNode.getParentNode();
        } else if (object instanceof VersionableChangeNode) {
            versionableChangeNode = ((VersionableChangeNode) object);
            // Takes the first content detail in child order and stops; children of other detail
            // types are skipped.
            for (AbstractChangeDetailNode childNode : versionableChangeNode.getChildChangeDetailNodes()) {
                if (childNode instanceof ContentChangeDetailNode) {
                    changeDetailNode = ((ContentChangeDetailNode) childNode);
                    break;
                }
            }
        }
        
        // Elements that are neither node type leave versionableChangeNode null, so run does
        // nothing for them.
        if (versionableChangeNode != null)
            prepareToOpenInCompare(versionableChangeNode, changeDetailNode, page, shell);
    }
    
    /**
     * All checks run inside a queued repository operation rather than on the caller's thread; the
     * runner is also handed on to the missing-file merge path.
     */
    private void prepareToOpenInCompare(final VersionableChangeNode versionableChangeNode,
            ContentChangeDetailNode changeDetailNode,
            final IWorkbenchPage page,
            final Shell shell) {
        
        // Run an operation checking for loaded component and missing file
        // then run op to open compare editor
        IOperationRunner runner = getContext().getUserOperationRunner();
        // The subclass job name labels the queued operation.
        runner.enqueue(getJobName(), new RepositoryOperation() {
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                // Budget of 100 ticks: 50 for locating the shareable, 25 for the existence check,
                // and the rest is resized below depending on the branch.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
               
                IWorkspaceConnection workspace = versionableChangeNode.getWorkspaceConnection();
                IComponentHandle component = versionableChangeNode.getComponent();

                // if component not loaded, then show message about that and return
                IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
                // The component counts as loaded when the local synchronization manager reports it
                // shared for the resolved workspace; otherwise only an information dialog is
                // shown.
                boolean isComponentLoaded = model.getLocalSynchronizationManager().isShared(
                        workspace.getResolvedWorkspace(),
                        component);
                if (isComponentLoaded) {
                    // findShareable may return null, so every later use of shareable is
                    // null-guarded.
                    IShareable shareable = ComponentSyncUtil.findShareable(workspace.getContextHandle(), component, versionableChangeNode.getVersionable(), progress.newChild(50));
                    // Short-circuit order matters: for added or deleted changes the existence
                    // check never runs and its 25 ticks are not spent, so compare opens without a
                    // local file.
                    if (versionableChangeNode.isAdded() || versionableChangeNode.isDeleted() || (shareable != null && shareable.exists(progress.newChild(25)))) {
                        // Resets the remainder to 50 ticks whether or not the existence check ran,
                        // so the ignore check and the compare each get an equal child of 25.
                        progress.setWorkRemaining(50);

                        // check if shareable is ignored and needs to be un-ignored
                        if (shareable != null && shareable.shouldBeIgnored(progress.newChild(25)))
                            showIgnoredVersionableDialog(versionableChangeNode);
                        
                        // open Compare dialog
                        openInCompare(getContext(), versionableChangeNode, shouldOpenIn3WayCompare(versionableChangeNode), progress.newChild(25));
                        // Marks the operation complete after the compare has been opened by the
                        // subclass.
                        progress.done();
                    } else {
                        // With 25 ticks remaining, the single child below receives the whole rest
                        // of the progress.
                        progress.setWorkRemaining(25);
                    
                        // handle missing local file
                        handleMissingLocalFile(versionableChangeNode, changeDetailNode, page, shell, runner, progress.newChild(25));
                    }
                } else {
                    // No compare and no shareable lookup happen for an unloaded component; the
                    // user only sees the subclass message.
                    showRequestCompareOnUnloadedComponentDialog(versionableChangeNode);
                }
            }
        });
    }

    /**
     * Returns the job name associated with the action. Used in the repository operation {@link IOperationRunner}.
     * @see #openInCompare(UIContext, VersionableChangeNode, boolean, IProgressMonitor)
     * @return the compare job name.
     */
    protected abstract String getJobName();
    
    /**
     * Returns the message about the unloaded component.
     * @param versionableChangeNode provides details of the unloaded component
     * @return unloaded component message String
     */
    protected abstract String getUnloadedComponentMessage(VersionableChangeNode versionableChangeNode);
    
    /**
     * Returns the message about the missing file.
     * @param versionableChangeNode provides details of the missing file
     * @return the missing file message String
     */
    protected abstract String getMissingFileMessage(VersionableChangeNode versionableChangeNode);
    
    /**
     * Extensions should override this to create and run the operation to open versionable change in compare
     * @param ui context for compare editor
     * @param versionableChangeNode used to create operation
     * @param runThreeWayCompare whether to open a three-way compare
     * @param monitor for progress
     * @throws FileSystemException
     * @throws TeamRepositoryException
     */
    protected abstract void openInCompare(UIContext ui, VersionableChangeNode versionableChangeNode, boolean runThreeWayCompare, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;

    /**
     * The title is fixed and the message comes from the subclass; the pause helper runs before the
     * blocking information dialog.
     */
    private void showRequestCompareOnUnloadedComponentDialog(VersionableChangeNode versionableChangeNode) {
        String title = Messages.AbstractOpenVersionableChangeInCompareAction_COMPONENT_NOT_LOADED_DIALOG_TITLE;
        String message = getUnloadedComponentMessage(versionableChangeNode);
        DialogUtil.pauseIfNeededBeforeShowingDialog();
        JFaceUtils.showMessageBlocking(title, message, MessageDialog.INFORMATION);
    }
    
    /**
     * Chooses between opening the remote after state and merging the missing resource, based on
     * whether the conflict is resolved.
     */
    private void handleMissingLocalFile(VersionableChangeNode versionableChangeNode,
            ContentChangeDetailNode contentChangeDetailNode,
            IWorkbenchPage page,
            Shell shell,
            IOperationRunner runner,
            IProgressMonitor monitor) throws TeamRepositoryException {
        
        // Determine if the conflict is resolved or not
        boolean isVersionableConflictResolved = false;
        // When a content detail is known, its resolved flag alone decides; only when it is null
        // does the versionable node's flag apply.
        if ((contentChangeDetailNode != null && contentChangeDetailNode.isResolved())
                || (contentChangeDetailNode == null && versionableChangeNode.isResolved())) {
            isVersionableConflictResolved = true;
        }
        
        // If resolved, offer to open remote file in an editor.
        if (isVersionableConflictResolved) {
            String title = Messages.AbstractOpenVersionableChangeInCompareAction_MISSING_LOCAL_FILE_TITLE;
            // The subclass missing-file text is bound into the shared message template.
            String message = NLS.bind(Messages.AbstractOpenVersionableChangeInCompareAction_MISSING_LOCAL_FILE_MESSAGE, getMissingFileMessage(versionableChangeNode));
            String openButton = Messages.AbstractOpenVersionableChangeInCompareAction_OPEN_REMOTE_FILE_BUTTON;
            String cancelButton = Messages.AbstractOpenVersionableChangeInCompareAction_CANCEL_BUTTON;
            DialogUtil.pauseIfNeededBeforeShowingDialog();
            // Index 0 is the open button and also the default; cancel returns 1, and closing the
            // dialog yields a code other than 0, so only the open button proceeds.
            int code = JFaceUtils.showMessageButtonsBlocking(title, message, new String[] { openButton, cancelButton }, MessageDialog.WARNING, 0);
            if (code == 0) {
                // Open After file in an editor
                openRemoteFile(versionableChangeNode, monitor);
            }
            // Returning here keeps the resolved path from also offering a merge.
            return;
        } 
        
        // If unresolved, offer to merge missing file 
        MergeVersionableChangeAction.mergeMissingResource(versionableChangeNode, page, shell, runner, monitor);
    }
    
    /**
     * The title binds the versionable type obtained with true, and the message binds the type
     * obtained with false together with the node name.
     */
    private void showIgnoredVersionableDialog(VersionableChangeNode versionableChangeNode) {
        String title = NLS.bind(Messages.AbstractOpenVersionableChangeInCompareAction_IGNORED_VERSIONABLE_DIALOG_TITLE, versionableChangeNode.getVersionableType(true));
        String message = NLS.bind(Messages.AbstractOpenVersionableChangeInCompareAction_IGNORED_VERSIONABLE_DIALOG_MESSAGE, versionableChangeNode.getVersionableType(false), versionableChangeNode.getName());
        DialogUtil.pauseIfNeededBeforeShowingDialog();
        JFaceUtils.showMessageBlocking(title, message, MessageDialog.INFORMATION);
    }
    
    /**
     * Loads the after state of the change from the repository and shows it in an editor in place
     * of the missing local file.
     */
    private void openRemoteFile(VersionableChangeNode versionableChangeNode,
            IProgressMonitor monitor) throws TeamRepositoryException {

        IWorkspaceConnection workspace = versionableChangeNode.getWorkspaceConnection();
        IComponent component = versionableChangeNode.getComponent();
        ITeamRepository repo = workspace.teamRepository();
        
        // The after-state handle may be null; the complete state is then never fetched and null is
        // passed on to the file state factory.
        IVersionableHandle versionableAfterStateHandle = versionableChangeNode.getAfterState();
        IVersionable versionableAfterState = null;
        if (versionableAfterStateHandle != null) {
            versionableAfterState = SCMPlatform.getWorkspaceManager(repo).
                    versionableManager().
                    fetchCompleteState(versionableAfterStateHandle, monitor);
        }
        
        // The item type comes from the node's versionable, while the content comes from the
        // fetched after state.
        FileState fileState = ClientFileStateFactory.create(repo, versionableChangeNode.getVersionable().getItemType(), versionableAfterState);
        // The namespace ties the wrapped file state to this workspace connection and component.
        WorkspaceNamespace nameSpace = WorkspaceNamespace.create(workspace, component);
        final FileItemWrapper fiw = new FileItemWrapper(fileState.getStateId(), "", nameSpace); //$NON-NLS-1$
        // Opening an editor must happen on the UI thread; syncExec blocks this operation until the
        // editor has been opened.
        JFaceUtils.syncExec(new Runnable() {
            @Override
            public void run() {
                PartUtil.openEditor(getContext(), fiw);
            }
        });
    }
    
}
