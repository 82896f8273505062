/*
 * Processes the pending ports in the accept queue of one component in a workspace, as a repository
 * job. All inputs are fixed at construction. repositoryRun builds an accept-queue operation with
 * the stored dilemma handler and flags, points it at the workspace and component, and runs it with
 * the job's monitor. After the run returns, it posts a pending-change event for that workspace and
 * component to the UI thread.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.OperationFactory;
import com.ibm.team.filesystem.client.operations.IProcessAcceptQueueOperation;
import com.ibm.team.filesystem.client.operations.ProcessAcceptQueueDilemmaHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

class ProcessPendingPortsRepositoryOperation extends RepositoryOperation {
	private final ProcessAcceptQueueDilemmaHandler dilemmaHandler;
	private final int flags;
	private final IWorkspaceConnection workspace;
	private final IComponent component;
	private final Shell shell;
	private final IWorkbenchPart workbenchPart;

	ProcessPendingPortsRepositoryOperation(ITeamRepository repo, ProcessAcceptQueueDilemmaHandler dilemmaHandler, int flags, IWorkspaceConnection workspace, IComponent component, Shell shell, IWorkbenchPart workbenchPart) {
		super(repo);
		this.dilemmaHandler = dilemmaHandler;
		this.flags = flags;
		this.workspace = workspace;
		this.component = component;
		this.shell = shell;
		this.workbenchPart = workbenchPart;
	}

	public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
		IProcessAcceptQueueOperation op = OperationFactory.getInstance().getProcessAcceptQueueOperation(dilemmaHandler);
		op.setFlags(flags);						
		op.processAcceptQueue(workspace, component);
		// The operation runs to completion on the job thread before any notification is sent.
		op.run(monitor);
		// The event is posted asynchronously and only when the shell still has a display, so
		// listeners hear about the change on the UI thread after processing has finished.
		final Display display = shell.getDisplay();
		if(display != null) {
			display.asyncExec(new Runnable() {
				public void run() {
					ChangeEvent.fireChange(display, new PendingChangeModifiedEvent(workspace, component), workbenchPart);
				}
			});
		}
	}
}
