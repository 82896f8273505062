/*
 * An action that is always enabled and, when run, asks the artifacts page to open its column
 * customization dialog.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;

import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.ui.IWorkbenchPart;

public class CustomizeColumnPropertiesAction extends WorkbenchPartAction {
  
	private AbstractArtifactsPage page;

  public CustomizeColumnPropertiesAction(IWorkbenchPart part, AbstractArtifactsPage page) {
    super(part); 
    this.page = page;
  }

  @Override
  protected boolean calculateEnabled() {
    // Enablement does not depend on the selection.
    return true;
  }

  @Override
  public void run() {  
    page.runCustomizationDialog();
  } 
}
