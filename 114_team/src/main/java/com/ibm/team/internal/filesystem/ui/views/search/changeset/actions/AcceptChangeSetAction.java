/*
 * Accepts the change sets selected in the search view into the workspace. Each selected
 * ChangeSetWrapper is turned into an ItemLocator that pairs its repository with its change set.
 * The workspace-update warning and the dilemma handler are built from the action's UI context
 * before any work starts. The accept itself runs as a RepositoryOperation queued on the operation
 * runner under the "accepting changes" job name.
 */
package com.ibm.team.internal.filesystem.ui.views.search.changeset.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.ui.changes.actions.AcceptPatchAction;
import com.ibm.team.filesystem.ui.changes.actions.StandardAcceptDilemmaHandler;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class AcceptChangeSetAction extends AbstractActionDelegate {
    
    @Override
    @SuppressWarnings("unchecked")
    public void run(Shell shell, IWorkbenchPage activePage, IStructuredSelection selection) {
        // An empty selection does nothing, so no job is queued.
        if (selection.size() == 0) {
            return;
        }
        // The unchecked conversion treats every selected element as a ChangeSetWrapper; any other
        // element type fails with ClassCastException inside extractChangeSets.
        final List<ItemLocator<IChangeSet>> changeSets = extractChangeSets(selection.toList());
        
        // The context, the warning helper and the dilemma handler are all created here, before
        // enqueue, and are captured as finals by the operation that runs later.
        UIContext uic = getContext();
        final WarnWorkspaceUpdate warnWorkspaceUpdate = new WarnWorkspaceUpdate(uic, Messages.AcceptChangeSetAction_acceptingChangesJobName);
        final StandardAcceptDilemmaHandler dilemmaHandler = new StandardAcceptDilemmaHandler(uic);
        
        getOperationRunner().enqueue(Messages.AcceptChangeSetAction_acceptingChangesJobName, new RepositoryOperation() {
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                // Any TeamRepositoryException, FileSystemException or OperationFailedException
                // thrown here is passed on to the operation runner.
                AcceptPatchAction.acceptChanges(warnWorkspaceUpdate, dilemmaHandler, changeSets, monitor);
            }
        });
    }

    /**
     * Keeps the selection order; for example, two selected wrappers give a list of two locators in
     * the same order.
     */
    private List<ItemLocator<IChangeSet>> extractChangeSets(List<ChangeSetWrapper> list) {
        List<ItemLocator<IChangeSet>> result = NewCollection.arrayList();
        for (ChangeSetWrapper next : list) {
            result.add(new ItemLocator<IChangeSet>(next.getRepository(), next.getChangeSet()));
        }
        return result;
    }

}
