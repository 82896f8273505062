/*
 * Reverts the selected local changes after asking the user to confirm. selectionChanged stores the
 * selection in localChanges, and enables the action, only when it holds local changes and nothing
 * else. run reads that set, shows a question dialog, and then enqueues an undo of the changes
 * through the local change manager, with a WarnUndoUser that reports problems.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnUndoUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class ReplaceAction extends AbstractActionDelegate {

	/**
	 * Set by selectionChanged; null whenever the current selection does not qualify, which makes
	 * run return immediately.
	 */
	private Set<ILocalChange> localChanges;

	public ReplaceAction() {
	}

	public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        // Copied into a final local so the queued operation keeps this set even if a later
        // selection change replaces the field.
        final Set<ILocalChange> localChanges = this.localChanges;
        if( localChanges == null || localChanges.size() == 0){
            return;
        }

        // The dialog opens with the second button as its default. Only a result of 0 (the first
        // button) continues; any other result, including closing the dialog, stops here.
        MessageDialog undoDialog = new MessageDialog(
                shell,
                Messages.ReplaceAction_0,
                null,
                Messages.ReplaceAction_1, 
                MessageDialog.QUESTION,
                new String[]{Messages.ActivityDeleteDialog_32, Messages.ActivityDeleteDialog_33},
                1);

        if( undoDialog.open() != 0 ){
            return;
        }

        final String name= Messages.ReplaceAction_2;
        getOperationRunner().enqueue(name, new RepositoryOperation() {
            public void repositoryRun(final IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                // All 100 ticks go to the undo. The finally block completes the monitor even if
                // undoChanges throws.
                SubMonitor progress= SubMonitor.convert(monitor, 100);
                ILocalChange[] toUndo = (ILocalChange[]) localChanges.toArray(new ILocalChange[localChanges.size()]);
                try {
                	WarnUndoUser problemHandler= new WarnUndoUser(shell, name);
                    FileSystemCore.getSharingManager().getLocalChangeManager().undoChanges(
                            toUndo, IRepositoryResolver.EXISTING_SHARED ,problemHandler, progress.newChild(100));
                } finally {
                    progress.done();
                }
            }
        });
        
	}

	
	

	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// The cast assumes a structured selection; any other selection type fails with a
		// ClassCastException.
		List list = ((IStructuredSelection)selection).toList();
		Set[] result= ComponentSyncUtil.filter(list, new Class[] {ILocalChange.class, Object.class});  
		// Enables the action only when the ILocalChange set is non-empty and the Object set is
		// empty. For example, a selection mixing a local change with any other element disables it
		// and clears localChanges.
		if (result[0].size() != 0 && result[1].size() == 0) {
	        this.localChanges = result[0];
	        action.setEnabled(true);	        
	    } else {
            this.localChanges= null;
            action.setEnabled(false);
        }
	}

}
