/*
 * Dashboard button that opens the new project wizard for a repository when pressed. A mouse down
 * first checks whether the repository allows project creation. If it does not, the button shows an
 * error dialog and stops. Otherwise it opens the wizard with the repository as the initial
 * selection.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.actions.NewProjectAction;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.DashboardButtonFigure;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.wizards.NewProjectWizard;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CreateProjectFigure extends DashboardButtonFigure {

  private Repository repo;
  
  public CreateProjectFigure(ResourceManager manager, GraphicalEditPart owner, Font font, Repository repo){
    super(manager, owner, font);
    this.repo = repo;
  }

  protected String getLabelText() {
    return ExplorerMessages.CreateProjectFigure_0;
  }

  protected ImageDescriptor getImageDescriptor() {
    return Icons.CREATE_PROJECT_DASHBOARD;  
  }

    protected void launchNewProjectAction() {
    
    // The error dialog is parented on the active workbench window's shell, and the method returns
    // without opening the wizard.
    if(!RepositoryUtil.isAllowedProjectCreation(repo)){
      updateInActive();
      MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ExplorerMessages.ProjectEditor_61, ExplorerMessages.ProjectEditor_60);
      return;
    }
    
    updateActive();
    
    IWorkbenchWindow window = RDMUIExplorerPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
            
    // If no wizard is returned, nothing opens and the button is simply reset by the updateInActive
    // call below.
    NewProjectWizard wiz = NewProjectAction.getNewProjectWizard(window);

        if (wiz != null) {        
            // The wizard is initialised with a selection holding only this repository; the dialog
            // blocks until it is closed, so updateInActive below runs only after the wizard
            // finishes.
            wiz.init(RDMUIPlugin.getDefault().getWorkbench(), new StructuredSelection(repo));
            WizardDialog dlg =  new WizardDialog(window.getShell(), wiz);
            dlg.open();
        }
    
         updateInActive();
  }

  public void mouseDown(MouseEvent me) {        
        launchNewProjectAction();
  }
  
  protected boolean needsDropDown() {
    return false;
  }      
}
