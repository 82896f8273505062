/*
 * Create-collection variant of CreateArtifactPart. It overrides only the figure factory, so the
 * part keeps the inherited bold font and parent handling. The button becomes a
 * CreateCollectionFigure, which is enabled by the same save-resource permission as the generic
 * create button.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.forms.FormColors;

public class CreateCollectionPart extends CreateArtifactPart {

  public CreateCollectionPart(Project project, GraphicalEditPart parent, ResourceManager resourceManager, FormColors formColors) {
    super(project, parent, resourceManager, formColors);
  }

  @Override
  protected IFigure createCreateArtifactFigure(ResourceManager resourceManager, GraphicalEditPart parent, Font boldFont) {
    Project project = (Project) getModel();
    boolean newEnabled = project.getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$
		// Unlike the generic figure, this one is also handed the project.
		return new CreateCollectionFigure(resourceManager,parent, boldFont, newEnabled,project);
  }
}
