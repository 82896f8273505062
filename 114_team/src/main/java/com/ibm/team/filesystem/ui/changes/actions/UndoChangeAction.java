/*
 * Undoes outgoing remote change summaries after the user confirms. selectionChanged enables the
 * action only when every selected item is an outgoing summary, from logged-in contexts, whose
 * activity is active; it then stores the filtered sets that run reads. deleteRemoteChangeSummary
 * asks for confirmation through a dialog, then queues an operation that discards the changes
 * through one sync context and refreshes that context. The progress of that operation is split
 * evenly between the two steps.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.operations.UndoDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.ui.changes.dialogs.ActivityDeleteDialog;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnUndoUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class UndoChangeAction extends AbstractActionDelegate  {

    /**
     * Written only by selectionChanged when it enables the action. run depends on that call having
     * happened first, and the field keeps its last value when later selections disable the action.
     */
    private Set[] result;

	@Override
    public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        // Index 0 holds the outgoing change summaries kept by the filter.
        if (result[0].size() != 0) {
            deleteRemoteChangeSummary(shell, getOperationRunner(), result[0]);
        }
    }

	@Override
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        
        boolean enable = false;
        // A local variable that shadows the field, so a rejected selection does not overwrite the
        // stored sets.
        Set[] result;
        
        //
        // The undo command is enabled if only outgoing remote
        // change summaries of logged-in contexts are selected.
        //

        List list = ((IStructuredSelection) selection).toList();
        Set contexts = ComponentSyncUtil.getContexts(list);
        // An empty selection yields no contexts and leaves the action disabled, as does any
        // context that is not logged in.
        if ((contexts.size() != 0) && ComponentSyncUtil.allLoggedIn(contexts)) {
	        //
	        // Filter selection to remote change summaries
	        //
	        result = ComponentSyncUtil.filter(list, new Class[] {
	            IOutgoingRemoteChangeSummary. class,
	            Object. class
	        });
	        
	        //
	        // If only change summaries and all activities
	        // are active then back-changes is enabled.
	        //
	        
	        if (result[1].isEmpty() && (!result[0].isEmpty())) {
	            // Getting here means result[1] is empty, where the Object.class entry collects
	            // every non-summary element, and result[0] has at least one summary. The loop
	            // stops at the first summary whose activity its model reports as inactive.
	            boolean isActive = true;
	            
	            for (Iterator iChangeSummaries = result[0].iterator(); iChangeSummaries.hasNext();) {
	                IOutgoingRemoteChangeSummary summary = (IOutgoingRemoteChangeSummary) iChangeSummaries.next();
	                IRemoteActivity activity = summary.getActivity();
	       
	                if (!activity.getActivitySource().getModel().isActive(activity)) {
	                    isActive = false;
	                    break;
	                }
	            }
	            if (isActive) {
	                enable = true;
	                // Stored only on success, together with the enabled state, so run sees the
	                // summaries that allowed the action to be enabled.
	                this.result = result;
	            }
	        } 
        }
        // The action may be null, in which case only the stored sets are updated.
        if (action != null) {
            action.setEnabled(enable);
        }
    }

    public static void deleteRemoteChangeSummary(Shell shell, IOperationRunner runner, final Collection list) {
        ActivityDeleteDialog deleteDialog = new ActivityDeleteDialog(shell, list, 6);

        // Any return code other than 0 aborts without queuing the operation.
        if (deleteDialog.open() != 0) {
            return;
        }

        final String name = Messages.UndoChangeAction_0;

        runner.enqueue(name, new RepositoryOperation() {
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                try {
                    // 100 ticks in total: 50 for discarding and 50 for the refresh.
                    monitor.beginTask(Messages.UndoChangeAction_1, 100);

                    //
                    // Get the component synchronizer
                    //
                    Set contexts = ComponentSyncUtil.getContexts(list);
                    // Only the first context of the set is used, and the whole list is discarded
                    // and refreshed through it.
                    IComponentSyncContext context = (IComponentSyncContext) contexts.toArray()[0];
            
                    //
                    // Discard changes
                    //
                    UndoDilemmaHandler problemHandler = new WarnUndoUser(shell, name);
                    context.discardChanges(list, problemHandler, new SubProgressMonitor(monitor, 50));

                    //
                    // Refresh the context
                    //
                    context.refresh(false, new SubProgressMonitor(monitor, 50));
                } finally {
                    // Runs even when discarding or refreshing throws, so the monitor is always
                    // finished.
                    monitor.done();
                }
            }
        });
    }
}
