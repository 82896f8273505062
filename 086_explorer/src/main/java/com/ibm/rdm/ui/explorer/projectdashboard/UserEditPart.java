/*
 * GEF edit part for one User. createFigure builds a UserFigure, sets the user icon on it through
 * the viewer's resource manager, and connects a UserActionMenu to the figure's user link. That
 * menu is shown over the viewer's control.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.explorer.icons.Icons;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;

public class UserEditPart extends AbstractGraphicalEditPart
{
  private UserFigure result;

  public UserEditPart(User user)
  {
     setModel(user);
  }
  
  protected IFigure createFigure() 
  {
    User user = getModel();
    result = new UserFigure(user);   
    result.setImage(getViewer().getResourceManager().createImage(getIcon()));
    // The menu's actions receive the parent edit part, the one holding the whole user list, rather
    // than this row's part.
    result.getUserLink().addShowMenuActionListener(new UserActionMenu(user, (GraphicalEditPart)this.getParent()), getViewer().getControl());      
    return result;
  }

  private ImageDescriptor getIcon()
  {
    ImageDescriptor imageDesc = null;
    imageDesc = Icons.USER;
    return imageDesc;
  }
  
  public User getModel() 
  {
    return (User)super.getModel();
  }
  
  /**
   * getFigure creates the figure through createFigure on first use, so this also works before the
   * figure has been shown.
   */
  UserFigure getEntryFigure()
  {
    return (UserFigure)getFigure();
  }

  protected void createEditPolicies() 
  { 
  }
  
  /**
   * Asking for User.class hands back the model, so adapter-based code can reach the user from this
   * edit part.
   */
  public Object getAdapter(Class key) {
    if (key == User.class)        
      return this.getModel();
    return super.getAdapter(key);   
   }
}
