/*
 * Opens a dialog for changing a project member's roles and applies the chosen roles to the
 * repository. run copies the user's current roles and subtracts every role still selected; what
 * remains is revoked. It then re-adds the user with the selected roles, refreshes the project,
 * notifies member listeners and repopulates the users composite that hosts the edit part's viewer.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.ui.dialogs.ChangeProjectUserDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.projectdashboard.UsersComposite;
import com.ibm.rdm.ui.explorer.projectsection.MemberChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class ChangeRoleAction extends Action {

	private User user;
	private GraphicalEditPart part;

	public ChangeRoleAction(User user, GraphicalEditPart part) {
		this.user = user;
		this.part = part;
		setText(ExplorerMessages.ChangeRoleAction_0);
	}
	
	public void run() {
		// The removals below act on this separate list, not on the collection returned by
		// user.getRoles().
		List<Role> oldRoles = new ArrayList<Role>();
		oldRoles.addAll(user.getRoles());
		ChangeProjectUserDialog dialog = new ChangeProjectUserDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), user);
		dialog.create();
		if(dialog.open() == Window.OK){
			try{
				List<Role> roles = dialog.getSelectedRoles();
				Project project = user.getProject();
				for(Role r : roles){
					// Example: current roles [A, B] and selection [B, C] leave [A], so only A is
					// revoked.
					oldRoles.remove(r);
				}
				if(oldRoles != null && oldRoles.size() > 0){
					com.ibm.rdm.repository.client.utils.UserOperationsUtil.deleteRoleAssignment(user, oldRoles);
				}
				
				String projectURL = project.getURL().toString();
				UserOperationsUtil.addUserToProject(project.getRepository().getJFSRepository(), projectURL, user.getUserId(), roles);
				project.refresh();
				// The cast expects the viewer's control to sit directly inside a UsersComposite.
				UsersComposite composite = (UsersComposite) part.getViewer().getControl().getParent();
				MemberChangeListener.getInstance(project).notifyProjectSectionListeners(Arrays.asList(user), false);
				composite.populateResults();
				
			}catch(Exception e){
				// Any failure in the steps above is only logged, and the user gets no message.
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
			}
		}
	}
}
