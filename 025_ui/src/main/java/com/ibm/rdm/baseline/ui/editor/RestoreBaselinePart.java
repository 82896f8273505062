/*
 * GEF edit part whose figure is a RestoreBaselineFigure with canEdit false. The figure is built
 * with the viewer's resource manager and a bold variant of the parent figure's font. The
 * constructor sets the parent and the baseline model, so getParent is available when createFigure
 * runs. No edit policies are installed.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;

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

public class RestoreBaselinePart extends AbstractGraphicalEditPart {
	FormColors formColors=null;
	public RestoreBaselinePart(BaselineEntry model, GraphicalEditPart parent, ResourceManager resMgr, FormColors formColors) {
		this.formColors=formColors;
		setParent(parent);
		setModel(model);
	}
	
	protected IFigure createFigure() {
		GraphicalEditPart parent = (GraphicalEditPart) getParent();
		ResourceManager resMngr = this.getViewer().getResourceManager();
		return createCreateArtifactFigure(resMngr, parent, getBoldFont());
	}

	protected IFigure createCreateArtifactFigure(ResourceManager resMgr,
			GraphicalEditPart parent, Font boldLabelFont) {
		return new RestoreBaselineFigure(resMgr, parent, boldLabelFont, false);
	}

	protected void createEditPolicies() {
	}

	private Font getBoldFont() {
		// Derives the bold font from the first FontData of the parent figure's font. It keeps the
		// name and height and ORs SWT.BOLD into the style, so a normal style becomes bold and
		// italic becomes bold italic.
		Font parnetFont = ((GraphicalEditPart)this.getParent()).getFigure().getFont();
		FontData fontData = parnetFont.getFontData()[0];
		FontData bfontData = new FontData(fontData.getName(), fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
		FontDescriptor fontdesc = FontDescriptor.createFrom(bfontData);
		Font bfont=null;
		if(bfontData != null){
			fontdesc = FontDescriptor.createFrom(bfontData);
			try {
				// The font is created through the viewer's resource manager. If creation throws
				// DeviceResourceException, null is returned and the figure is built with a null
				// font.
				bfont = this.getViewer().getResourceManager().createFont(fontdesc);
			} catch (DeviceResourceException e) {
				bfont = null;
			}
		}
		return bfont;
	}
}
