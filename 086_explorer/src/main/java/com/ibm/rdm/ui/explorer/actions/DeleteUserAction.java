/*
 * Removes a user from the user's project after confirmation. It then refreshes the project and the
 * enclosing users composite, and notifies the project's member listeners. The confirmation text is
 * the stock message followed by the project name.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.projectdashboard.UsersComposite;
import com.ibm.rdm.ui.explorer.projectsection.MemberChangeListener;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class DeleteUserAction extends Action {
	private com.ibm.rdm.repository.client.User user;
	private GraphicalEditPart part;
	
	public DeleteUserAction(com.ibm.rdm.repository.client.User user, GraphicalEditPart part) {
		this.user = user;
		this.part = part;
		
		setText(ExplorerMessages.Delete_Action);
		setImageDescriptor(Icons.DELETE_USER);
	}
	
	public void run() {		
		if (MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ExplorerMessages.UserEditPart_0, ExplorerMessages.UserEditPart_1+user.getProject().getName())) {
			try {
				// The project is read once before the deletion and reused for the refresh and the
				// listener lookup.
				Project project = user.getProject();
				UserOperationsUtil.deleteUserFromProject(user);
				project.refresh();
				UsersComposite composite = (UsersComposite)part.getViewer().getControl().getParent();
				composite.refresh();		
				// Listeners receive a one-element list holding the removed user.
				MemberChangeListener.getInstance(project).notifyProjectSectionListeners(Arrays.asList(new User[] { user }), true);
			} catch (IOException e) {
				// An I/O failure in the deletion or the refresh is logged, and the UI steps after
				// it do not run.
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
			}
		}		
	}

}
