/*
 * Draws a dashboard button for creating artifacts. When the button is enabled, a mouse press pops
 * up a menu filled from RDMNewWizardMenu. The figure shows its active look while that menu is
 * visible and its inactive look once it hides. Subclasses replace showNewMenu, the icon and the
 * label to run a single wizard action instead.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.ui.RDMNewWizardMenu;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.DashboardButtonFigure;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Menu;

public class CreateArtifactFigure extends DashboardButtonFigure {

	public CreateArtifactFigure(ResourceManager resourceManager, GraphicalEditPart part, Font boldFont, boolean isEnabled) {
		super(resourceManager, part, boldFont, isEnabled);
	}

	@Override
	protected ImageDescriptor getImageDescriptor() {
		return Icons.CREATE_ARTIFACT_DASHBOARD;
	}

	@Override
	protected String getLabelText() {
		return ExplorerMessages.CreateArtifactFigure_0; 
	}

  protected void showNewMenu() {

	  // new menu
	  
    RDMNewWizardMenu newWizardMenu = new RDMNewWizardMenu(RDMSearchUIPlugin.getDefault().getWorkbench()
			.getActiveWorkbenchWindow(), false);
    // Parenting the menu to the viewer's control makes it pop up over the dashboard's shell.
    Menu menu = new Menu(part.getViewer().getControl());
    // Ties the button's active and inactive appearance to the menu's visibility.
    menu.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent e) {
				updateInActive();
			}
			public void menuShown(MenuEvent e) {
				updateActive();
			}
		});    
    // Fills the empty menu with the wizard entries starting at index 0; setVisible then pops it
    // up.
    newWizardMenu.fill(menu, 0);
    menu.setVisible(true);		
	}
  
  @Override
  public void mouseDown(MouseEvent e) {
		// Presses on a disabled button do nothing; needsDropDown returns the same flag.
		if (isEnabled) {
			showNewMenu();
		}
	}

  @Override
  protected boolean needsDropDown() {
		return isEnabled;
	}
  
}
