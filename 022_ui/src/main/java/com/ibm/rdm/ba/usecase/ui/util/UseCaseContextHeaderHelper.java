/*
 * Supplies editor header decoration for use case context elements. canHandle admits only
 * UseCaseContext instances, getHeaderImage returns the use case header icon from this plug-in's
 * bundle, and getToolbarFigure offers no toolbar figure.
 */
package com.ibm.rdm.ba.usecase.ui.util;

import com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.base.Element;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class UseCaseContextHeaderHelper implements IElementHeaderHelper {

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper#canHandle(com.ibm.rdm.base.Element)
	 */
	public boolean canHandle(Element element) {
		return element instanceof UseCaseContext;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper#getHeaderImage(com.ibm.rdm.base.Element)
	 */
	public Image getHeaderImage(Element element) {
		// The icon path is resolved against the plug-in's symbolic name and turned into an image
		// through the shared JFace resource manager on every call. The element argument does not
		// affect the result.
		return JFaceResources.getResources().createImage(AbstractUIPlugin.imageDescriptorFromPlugin(UseCaseUIPlugin.getInstance().getBundle().
				                                         getSymbolicName(), "icons/header/usecase_ed.png"));
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper#getToolbarFigure(com.ibm.rdm.base.Element, org.eclipse.gef.GraphicalEditPart)
	 */
	public IFigure getToolbarFigure(Element element, GraphicalEditPart parentEditPart) {		
		// No toolbar figure is contributed for any element.
		return null;
	}

}
