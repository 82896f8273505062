/*
 * Creates a snapshot of a repository workspace taken from a single selected element, then opens it
 * in an editor. The element is resolved either through an AbstractPlaceWrapper adapter or as an
 * IWorkspaceSyncContext; both give a repository and a workspace. A workspace known to have no
 * components ends with an error dialog. promptAndCreate gathers the name, comment, flags and
 * excluded components from a NewSnapshotDialog. createSnapshot then queues a repository operation
 * that builds the snapshot and, if one is reported, fetches it and opens it on the UI thread.
 */
package com.ibm.team.internal.filesystem.ui.actions.components;

import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.operations.ICreateSnapshotOperation;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.NewSnapshotDialog;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.views.SnapshotEditorInput;
import com.ibm.team.filesystem.ui.views.TeamPlacePart2;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnCreateSnapshotDilemmaHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * The run entry point drives the whole flow; there are no fields, so all state moves through
 * parameters and final locals.
 */
public class NewSnapshotAction extends AbstractActionDelegate {

    @Override
    public void run(final Shell shell, final IWorkbenchPage page, IStructuredSelection selection) {
        // Any selection other than exactly one element does nothing.
        if (selection.size() != 1) {
            return;
        }
        Object obj = selection.getFirstElement();
        ITeamRepository repo = null;
        IWorkspace workspace = null;
        // An element that neither adapts to AbstractPlaceWrapper nor is a sync context leaves repo
        // and workspace null, so nothing is prompted.
        if (obj != null && Adapters.hasAdapter(obj, AbstractPlaceWrapper.class)) {
            final AbstractPlaceWrapper wrapper = (AbstractPlaceWrapper) Adapters.getAdapter(obj, AbstractPlaceWrapper.class);
            repo = wrapper.getRepository();
            workspace = wrapper.getWorkspace();
            // Defaults to true, so a failed, cancelled or interrupted lookup still lets the user
            // go on; only a confirmed empty component list blocks.
            final boolean[] containsComponents = new boolean[] { true };
            ProgressMonitorDialog componentLookup = new ProgressMonitorDialog(shell);
            try {
                componentLookup.run(true, true, new IRunnableWithProgress() {

                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        try {
                            // The workspace connection is fetched with the progress monitor,
                            // inside the cancelable dialog rather than directly on the calling
                            // thread.
                            containsComponents[0] = wrapper.getWorkspaceConnection(monitor, true).getComponents().size() > 0;
                        } catch (TeamRepositoryException e) {
                            // The error is only logged and the flag stays true.
                            StatusUtil.log(UiPlugin.getDefault(), e);
                        }
                    }

                });
            } catch (InvocationTargetException e1) {
            } catch (InterruptedException e1) {
            }
            // When the lookup confirmed zero components, the user is told and no snapshot dialog
            // opens.
            if (!containsComponents[0]) {
                showNoComponentsDialog(shell);
                return;
            }
        } else if (obj instanceof IWorkspaceSyncContext) {
            IWorkspaceSyncContext context = (IWorkspaceSyncContext) obj;
            repo = context.teamRepository();
            workspace = context.getLocal().getResolvedWorkspace();
            try {
                // This path reads the local components directly on the calling thread, without a
                // progress dialog.
                if (context.getLocal().getComponents().size() == 0) {
                    showNoComponentsDialog(shell);
                    return;
                }
            } catch (TeamRepositoryException e1) {
                // A lookup error is logged and creation continues, as in the wrapper path.
                StatusUtil.log(UiPlugin.getDefault(), e1);
            }
        }
        // Both values are set only by one of the two branches above.
        if (repo != null && workspace != null) {
            promptAndCreate(shell, page, repo, workspace);
        }
    }

    private void showNoComponentsDialog(final Shell shell) {
        MessageDialog.openError(shell, Messages.NewSnapshotAction_NoComponentsDialog_Title,
                Messages.NewSnapshotAction_NoComponentsDialog_Message);
    }

    private void promptAndCreate(Shell shell, final IWorkbenchPage page, final ITeamRepository repo, final IWorkspace workspace) {
        final NewSnapshotDialog dialog = new NewSnapshotDialog(shell, NLS.bind(Messages.NewSnapshotAction_0, workspace.getName()),
                repo, workspace);
        // Cancelling the dialog creates nothing.
        if (dialog.open() == Window.OK) {
            String name = dialog.getName();
            String comment = dialog.getComment();
            int flags = dialog.getBaselineSetFlags();
            createSnapshot(shell, page, repo, workspace, name, comment, flags, dialog.getExcludedComponents());
        }
    }

    private void createSnapshot(Shell shell, final IWorkbenchPage page, final ITeamRepository repo, final IWorkspace workspace,
            final String name, final String comment, final int baselineSetFlags,
            final Collection<? extends IComponentHandle> excludedComponents) {
        // The display is taken now because the operation runs later, when the shell may be
        // disposed; a shell already disposed falls back to the default display.
        final Display display = shell.isDisposed() ? Display.getDefault() : shell.getDisplay();
        getOperationRunner().enqueue(Messages.NewSnapshotAction_1, new RepositoryOperation(repo) {
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
                // Progress is split into 15 ticks for connecting, 70 for creating and 15 for
                // opening the result.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                IWorkspaceConnection wc = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(workspace,
                        progress.newChild(15));
                WarnCreateSnapshotDilemmaHandler dilemmaHandler = new WarnCreateSnapshotDilemmaHandler();
                ICreateSnapshotOperation op = IOperationFactory.instance.getCreateSnapshotOperation(dilemmaHandler);
                // The request is recorded first, then run performs it, and only after that does
                // getSnapshotCreated report the new snapshot.
                op.createSnapshotRequest(wc, excludedComponents, baselineSetFlags, name, comment);
                op.run(progress.newChild(70));
                IBaselineSetHandle snapshotHandle = op.getSnapshotCreated();
                // A null handle means no snapshot was reported, so no editor opens and the last 15
                // ticks go unused.
                if (snapshotHandle != null) {
                    openSnapshotInEditor(repo, snapshotHandle, display, page, progress.newChild(15));
                }
            }
        });
    }

    private void openSnapshotInEditor(final ITeamRepository repo, IBaselineSetHandle snapshotHandle, final Display display,
            final IWorkbenchPage page, IProgressMonitor monitor) throws TeamRepositoryException {
        // The single handle is fetched permission-aware as a complete item; the editor opens only
        // when exactly one item comes back and it is an IBaselineSet.
        final IFetchResult fetchResult = repo.itemManager().fetchCompleteItemsPermissionAware(
                Arrays.asList(new IBaselineSetHandle[] { snapshotHandle }), 0, monitor);
        if (fetchResult.getRetrievedItems().size() == 1) {
            Object result = fetchResult.getRetrievedItems().get(0);
            final IBaselineSet snapshot;
            // Also skipped when the display was disposed in the meantime, since asyncExec cannot
            // be used on a disposed display.
            if (result instanceof IBaselineSet && !display.isDisposed()) {
                snapshot = (IBaselineSet) result;
                // The editor is opened asynchronously on the UI thread, because this method runs
                // inside the queued repository operation.
                display.asyncExec(new Runnable() {
                    public void run() {
                        TeamPlacePart2.open(page, SnapshotEditorInput.newForEdit(snapshot));
                    }
                });
            }
        }
    }

}
