/*
 * Runs an external two-way compare tool on one selected FileChange. The action is enabled, and run
 * proceeds, only when the selection is exactly one FileChange. openInExternalTool reads the
 * two-way remote compare command line from the preferences. When none is set, it opens the
 * preference dialog on the shell's display thread, provided the shell is not disposed, and stops.
 * Otherwise it queues a repository operation that compares the change's final state on the left
 * with its initial state on the right.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenFileItemInExternalCompareOperation;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenInExternalCompare;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action that opens the selected file change in the external compare application, 
 * if the Compare With external command is configured
 */
public class OpenFileChangeInExternalCompareAction extends AbstractActionDelegate {

	public OpenFileChangeInExternalCompareAction() {
		super();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		IStructuredSelection ss = getStructuredSelection();
		action.setEnabled(isValidSelection(ss));
	}
	
	public void run(Shell shell, IWorkbenchPage workbenchPage,
			IStructuredSelection ss) {
		if(isValidSelection(ss)){
			Object element = ss.getFirstElement();
			openInExternalTool((FileChange) element);
		}
	}
	
	/**
	 * Gives true only for a selection of exactly one element that is a FileChange; any other size
	 * or element type gives false.
	 */
	public boolean isValidSelection(IStructuredSelection ss) {
		boolean isValidSelection = false;
		if(ss.size() == 1){
			Object element = ss.getFirstElement();
			if(element instanceof FileChange){
				isValidSelection = true;
			}
		}
		return isValidSelection;
	}
	
	private void openInExternalTool(final FileChange fileChange) {
		final OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference = OpenInExternalCompareAction.get2WayRemoteCompareCommandLine();
		final String commandLine = externalCommandLinePreference.getCommandLine();
		if (commandLine == null) {
			final Shell shell = getContext().getShell();
			// The dialog is posted to the shell's display through SWTUtil.greedyExec, and the
			// shell is checked for disposal because it may close before the runnable executes.
			SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
				public void run() {
					if (!shell.isDisposed()) {
						// Let the user configure the command line
						externalCommandLinePreference.openPreferenceDialog(shell, null);
					}
				}
			});
			return;
		}
		// compare with external tool
		getOperationRunner().enqueue(Messages.OpenInExternalCompareAction_2, new RepositoryOperation() {

			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
					throws TeamRepositoryException, FileSystemException, OperationFailedException {					
				// The final state goes on the left and the initial state on the right, so the new
				// content is shown left of the old.
				FileState leftFileState = fileChange.getFinal();
				FileState rightFileState = fileChange.getInitial();
				// Each label gets a leading space before the message text, and both labels are
				// passed to the operation beside their file states.
				String leftLabel = " " + Messages.OpenAction_0; //$NON-NLS-1$
				String rightLabel = " " + Messages.OpenAction_1; //$NON-NLS-1$
				// The warning helper is built from this delegate's context so the operation can
				// reach this action's context when it raises a warning.
				IFileSystemOperation externalCompareOperation = new OpenFileItemInExternalCompareOperation(commandLine, leftFileState, leftLabel, rightFileState, rightLabel, 
						new WarnOpenInExternalCompare(OpenFileChangeInExternalCompareAction.this.getContext()));
				externalCompareOperation.run(monitor);
			}
		});
	}
	
}
