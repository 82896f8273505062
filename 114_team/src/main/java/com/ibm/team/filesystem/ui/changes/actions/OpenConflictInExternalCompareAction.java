/*
 * Runs an external three-way compare tool on one selected conflict. selectionChanged enables the
 * action only for a single IConflictItem whose item is a file or a symbolic link, and run
 * re-checks the same rule before acting. openInExternalTool reads the three-way command line from
 * the preferences. If none is set, it opens the preference dialog and stops. Otherwise it queues a
 * repository operation that runs OpenConflictInExternalCompareOperation with that command line,
 * the conflict, and a warning helper bound to this delegate's context.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenConflictInExternalCompareOperation;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenConflictInExternalCompare;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.common.IVersionableHandle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class OpenConflictInExternalCompareAction extends AbstractActionDelegate {

	public OpenConflictInExternalCompareAction() {
		super();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		IStructuredSelection ss = getStructuredSelection();
		action.setEnabled(isValidSelection(ss));
	}
	

	public void run(Shell shell, IWorkbenchPage workbenchPage,
			IStructuredSelection ss) {
		// The selection is re-validated because run receives it directly and may not match the one
		// last used to enable the action.
		if(isValidSelection(ss)){
			Object element = ss.getFirstElement();
			openInExternalTool((IConflictItem) element);
		}
	}

	/**
	 * Needs exactly one element; the result is false for an empty or multiple selection, for a
	 * non-conflict element, or when the conflicting item is neither a file nor a symbolic link.
	 */
	public boolean isValidSelection(IStructuredSelection ss) {
		boolean isValidSelection = false;
		IConflictItem conflict = null;
		
		if(ss.size() == 1){
			Object element = ss.getFirstElement();
			if(element instanceof IConflictItem){
				conflict = (IConflictItem) element;
				IVersionableHandle target = conflict.getItem();
				if (target instanceof IFileItemHandle || target instanceof ISymbolicLinkHandle) {
					isValidSelection = true;
				}
			}
		}
		
		return isValidSelection;
	}


	public void openInExternalTool(final IConflictItem conflict){
		final OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference = OpenInExternalCompareAction.get3WayCommandLine();
		final String commandLine = externalCommandLinePreference.getCommandLine();
		// A null command line means no three-way tool is configured, so the user is sent to the
		// preference dialog and no compare starts.
		if (commandLine == null) {
			Shell shell = getContext().getShell();
			externalCommandLinePreference.openPreferenceDialog(shell, null);
			return;
		}

		// The command line is read once, before queuing, so the queued operation uses the value
		// captured at this point even if the preference changes while it waits.
		getOperationRunner().enqueue(Messages.OpenConflictInExternalCompareAction_0, new RepositoryOperation() {
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
			throws TeamRepositoryException, FileSystemException, OperationFailedException {
				OpenConflictInExternalCompareOperation externalCompareOperation = new OpenConflictInExternalCompareOperation(commandLine, conflict, 
						new WarnOpenConflictInExternalCompare(OpenConflictInExternalCompareAction.this.getContext(), conflict));
				externalCompareOperation.run(monitor);
			}
		});

	}
}
