/*
 * Replaces one selected workspace with a snapshot that the user picks in a wizard.
 * selectionChanged filters the selection down to workspace sync contexts and caches them in
 * validSelection. run reads that cache, so it depends on selectionChanged having run first. After
 * a conflict confirmation and the wizard, run queues a repository operation. That operation
 * registers the replace on a workspace update operation and then runs it, with a handler that
 * answers the update's questions.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.wrapper.SnapshotWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.internal.filesystem.ui.wizards.component.SelectSnapshotWizard;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class ReplaceWithSnapshotAction extends AbstractActionDelegate {

    // cached after selectionChanged, and then used in run
    List<IWorkspaceSyncContext> validSelection = null;
    
    /**
     * Only the count of sync contexts decides enablement, because any other elements are dropped
     * first. For example, one workspace node plus two file nodes gives size 1 and enables the
     * action, while two workspace nodes give size 2 and disable it.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        validSelection = getValidSelection(selection);
        action.setEnabled(validSelection.size() == 1);
    }

    /**
     * Always returns a new list and never null, so the size check in selectionChanged is always
     * safe. The list is empty for a non-structured selection; otherwise it holds the
     * IWorkspaceSyncContext elements in selection order.
     */
    private List<IWorkspaceSyncContext> getValidSelection(ISelection selection) {
        ArrayList<IWorkspaceSyncContext> validSelection = new ArrayList<IWorkspaceSyncContext>();
        if (!(selection instanceof IStructuredSelection))
            return validSelection;
        IStructuredSelection ss = (IStructuredSelection) selection;
        for (Iterator it = ss.iterator(); it.hasNext();) {
            Object element = it.next();
            if (element instanceof IWorkspaceSyncContext) {
                IWorkspaceSyncContext context = (IWorkspaceSyncContext) element;
                validSelection.add(context);
            }
        }
        return validSelection;
    }

    public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        // run will not be enabled unless there is a single selected item
        final IWorkspaceSyncContext context = validSelection.get(0);
        // If the confirmation helper returns false for this single context, the action ends before
        // any wizard or repository work starts.
        if (!WorkspaceUtil.confirmUnresolvedAndConflictsForReplace(shell, Collections.singletonList(context)))
            return;

        // The wizard gets the context's repository, so the snapshots it offers come from the same
        // repository that the replace later runs against.
        SelectSnapshotWizard wizard = new SelectSnapshotWizard(context.teamRepository());
        WizardDialog wizardDialog = new WizardDialog(shell, wizard);
        int retVal = wizardDialog.open();
        // For a JFace WizardDialog, 0 is Window.OK, so cancelling (1) or any other result ends the
        // action here.
        if (retVal != 0)
            return;
        
        final SnapshotWrapper snapshotWrapper = wizard.getSnapshot();
        // A finished wizard can still yield no snapshot; a null wrapper ends the action without
        // queueing work.
        if (snapshotWrapper == null)
            return;

        // The operation is bound to the context's repository. The final locals context and
        // snapshotWrapper are captured by the anonymous operation and read later, when the runner
        // executes it.
        getOperationRunner().enqueue(Messages.ReplaceWithSnapshotAction_0, new RepositoryOperation(context.teamRepository()) {
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {

                // The handler's noBackupBaselineForComponent override delegates to the shared
                // replace handling. Its componentInMultipleHierarchies override returns 0 without
                // prompting, whatever components are passed in.
                WarnWorkspaceUpdate dilemmaHandler = new WarnWorkspaceUpdate(ReplaceWithSnapshotAction.this.getContext(),
                        Messages.ReplaceWithSnapshotAction_1) {
                    @Override
                    public int noBackupBaselineForComponent(Collection<ConfigurationFacade> configurations, IProgressMonitor monitor) {
                        return noBackupBaselineForReplace(configurations, monitor);
                    }
                    @Override
                    public int componentInMultipleHierarchies(IWorkspaceConnection workspace, Collection<IComponentHandle> selectedComponents, Collection<IComponentHandle> subcomponents, IProgressMonitor monitor) {
                        return 0;
                    }
                };
                
                IWorkspaceUpdateOperation op = IOperationFactory.instance.getWorkspaceUpdateOperation(dilemmaHandler);
                IWorkspaceConnection workspace = context.getLocal();
                ITeamRepository repo = context.teamRepository();
                IBaselineSet snapshot = snapshotWrapper.getSnapshot();
                // replace only registers the workspace, repository and target baseline set on op;
                // nothing changes until run is called on the next line.
                op.replace(workspace, repo, snapshot);
                // run performs the registered replace under this operation's monitor, and may
                // consult dilemmaHandler on the way.
                op.run(monitor);
            }
        });
    }

}
