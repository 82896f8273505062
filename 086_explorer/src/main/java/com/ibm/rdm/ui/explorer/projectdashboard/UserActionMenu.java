/*
 * Context menu for one project member. The role-change and remove actions are added, followed by a
 * separator, only when the user's project grants the named save-project-area permission. An email
 * action is always added last.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.actions.IEmailProvider;
import com.ibm.rdm.ui.explorer.actions.ChangeRoleAction;
import com.ibm.rdm.ui.explorer.actions.DeleteUserAction;

import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

final class UserActionMenu extends MenuManager
{
  public UserActionMenu(User user, GraphicalEditPart editPart)
  {
  super("UserActionMenu");
  if (user.getProject().getPermission("com.ibm.team.process.server.saveProjectArea/report").getIsAllowed())
  {
  add(new ChangeRoleAction(user, editPart));
  add(new DeleteUserAction(user, editPart));
  add(new Separator());
  }
  add(getEmailAction(user));
  }
  
  private IAction getEmailAction(User item) {
  // The email action is an IEmailProvider adapted from the project's repository. Its subject is
  // set to the project name and the given user is added as the recipient.
  IEmailProvider action = Platform.getAdapterManager().getAdapter(item.getProject().getRepository(), IEmailProvider.class);
  action.setSubject(item.getProject().getName());
  action.addToUser(item);
  return action;
  }
}
