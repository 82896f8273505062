/*
 * Edit part whose model is the project and whose figure is a create button. createFigure derives a
 * bold font from the parent figure's font. It passes that font, the viewer's resource manager and
 * the parent to createCreateArtifactFigure. That factory method enables the figure only when the
 * project grants the save-resource permission. Subclasses override the factory to supply a
 * different figure while keeping the font and parent setup.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.ui.forms.FormColors;

public class CreateArtifactPart extends AbstractGraphicalEditPart {

  FormColors formColors = null;
  
	public CreateArtifactPart(Project project, GraphicalEditPart parent, ResourceManager resourceManager, FormColors formColors) {
		this.formColors = formColors;
		setParent(parent);
		// The project becomes the model; createCreateArtifactFigure casts it back.
		setModel(project);
	}

  @Override
  protected IFigure createFigure() {
		GraphicalEditPart parent = (GraphicalEditPart) getParent();
		ResourceManager resourceManager = getViewer().getResourceManager();
		Font boldFont = getBoldFont();
		return createCreateArtifactFigure(resourceManager, parent, boldFont);
  }
  
  protected IFigure createCreateArtifactFigure(ResourceManager resourceManager, GraphicalEditPart parent, Font boldFont) {
    Project project = (Project) getModel();
    // This permission decides whether the figure reacts to presses.
    boolean newEnabled = project.getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$
		return new CreateArtifactFigure(resourceManager,parent, boldFont, newEnabled);
  }

  /**
   * No edit policies: the part only displays its figure.
   */
  @Override
	protected void createEditPolicies() {
	}

  /**
   * Uses the name, height and style of the parent figure's font and adds SWT.BOLD; for example, a
   * 9-point normal font becomes 9-point bold. Only the first FontData entry is used.
   */
  private Font getBoldFont() {
		Font parnetFont = ((GraphicalEditPart) getParent()).getFigure().getFont();
		FontData data = parnetFont.getFontData()[0];
		FontData newData = new FontData(data.getName(),data.getHeight(),data.getStyle() | SWT.BOLD);
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData);
			try {
				// The font is allocated by the viewer's resource manager rather than created
				// directly.
				return getViewer().getResourceManager().createFont(fontdesc);
			} catch (DeviceResourceException e) {
				return null;
			}
		}
		return null;
  }

}
