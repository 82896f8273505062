/*
 * Delivers the selected outgoing items from the synchronize view to their remote targets. Both
 * selectionChanged and run first expand zoom roots into their IOutgoingRemoteActivity children, so
 * the enablement check and the delivery look at the same items. deliver gathers the team
 * repositories of the selection's workspace contexts. It then enqueues a background
 * RepositoryOperation that hands the selection to the component sync model.
 * addSubcomponentsToSelection and calculateEnabledState are hooks that subclasses can override to
 * veto a delivery or change when the action is enabled.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.changes.views.zoom.ZoomRootUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnDeliverUser;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class DeliverAction extends AbstractActionDelegate {
    @Override
    public void run(final Shell shell, IWorkbenchPage targetPart, IStructuredSelection selection) {
        // The shell passed on to deliver is taken from the action's context, and the expanded list
        // is what gets delivered.
        deliver(getContext().getShell(), ZoomRootUtil.replaceRootsWithChildren(selection.toList(), IOutgoingRemoteActivity.class));
    }

    public void deliver(final Shell shell, final Collection selection) {
        
        // An empty selection returns before any repository is collected or any job is enqueued.
        if (selection.size() == 0) return;
        
        // Each repository is added once, however many selected workspaces share it, and the set is
        // given to RepositoryOperation as the repositories this job involves.
        Set<ITeamRepository> affectedRepositories = new HashSet<ITeamRepository>(1);
        for (Iterator<IWorkspaceSyncContext> itr = ComponentSyncUtil.getWorkspaceContexts(selection).iterator(); itr.hasNext();) {
            affectedRepositories.add(itr.next().teamRepository());
        }
        
        getOperationRunner().enqueue(getName(), new RepositoryOperation(affectedRepositories){
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
            	SubMonitor progress = SubMonitor.convert(monitor, Messages.DeliverAction_0, 80);
                try {
                    // A false return from this hook skips the delivery entirely; the base
                    // implementation always returns true.
                    if (addSubcomponentsToSelection(selection, shell)) {
                        IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
                        // All 80 progress units go to the model's deliver, with WarnDeliverUser on
                        // the given shell passed as the user callback for this delivery.
                        model.deliver(selection, new WarnDeliverUser(shell,Messages.DeliverAction_2), progress.newChild(80));
                    }
                } catch (TeamRepositoryException e){
                    problems.setProblemSummary(Messages.DeliverAction_2a, e.getMessage());
                    problems.reportException(e);
                } finally {
                    progress.done();
                }
            }
        });
    }

    /**
     * The base implementation leaves the selection unchanged and always lets the delivery proceed.
     */
    protected boolean addSubcomponentsToSelection(Collection selection, Shell shell) {
        return true;
    }

    @Override
    protected String getName() {
        return Messages.DeliverAction_1;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        Collection actualSelection = ZoomRootUtil.replaceRootsWithChildren(((IStructuredSelection)selection).toList(),IOutgoingRemoteActivity.class);
        action.setEnabled(calculateEnabledState(actualSelection));
    }

    /**
     * Enablement is decided by ComponentSyncUtil.enableDeliver on the already expanded selection.
     */
    protected boolean calculateEnabledState(Collection selection) {
        return ComponentSyncUtil.enableDeliver(selection);
    }
}
