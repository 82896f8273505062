/*
 * Opens the baselines history for the component of the selected component sync context within its
 * workspace. For two context types it prefers the incoming side's cached connection and falls back
 * to the outgoing one. When the resulting connection is not a workspace connection, it shows an
 * informational message instead.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.history.HistoryViewUtil;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class ShowBaselinesInWorkspaceComponentAction extends AbstractActionDelegate {

	@Override
	public void run(Shell shell, IWorkbenchPage workbenchPage, IStructuredSelection selection) {
		// Only the first selected element is used, and it must be a component sync context.
		IComponentSyncContext csc = (IComponentSyncContext)selection.getFirstElement();
		IConnection connection = csc.getOutgoingConnection();
		// for these context types prefer the cached incoming connection
		if (csc.getType() == 4 || csc.getType() == 5) {
			connection = csc.getIncomingConnection().getCachedConnection();
			// Falls back to the outgoing connection when no incoming connection is cached.
			if (connection == null)
				connection = csc.getOutgoingConnection();
		}
		// A null connection also fails this test and leads to the message.
		if (connection instanceof IWorkspaceConnection) {
			IWorkspaceConnection wc = (IWorkspaceConnection)connection;
			WorkspaceComponentWrapper wrapper = WorkspaceComponentWrapper.newWrapper(wc, csc.getComponent());
			HistoryViewUtil.showBaselinesInWorkspace(this.getContext(), wrapper);
		} else {
			MessageDialogFactory.showMessage(shell, IStatus.INFO, Messages.ShowBaselinesInWorkspaceComponentAction_CannotShowBaselinesTitle, Messages.ShowBaselinesInWorkspaceComponentAction_MissingComponentMessage);
		}
	}

}
