/*
 * Supplies editor header decoration for actors and use cases. canHandle admits exactly those two
 * types, getHeaderImage picks a type-specific icon from this plug-in's bundle, and
 * getToolbarFigure offers no toolbar figure.
 */
package com.ibm.rdm.ba.usecase.ui.util;

import com.ibm.rdm.ba.actor.Actor;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper;
import com.ibm.rdm.ba.usecase.Usecase;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.base.Element;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class UsecaseActorHeaderHelper implements IElementHeaderHelper {

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper#canHandle(com.ibm.rdm.base.Element)
	 */
	public boolean canHandle(Element element) {
		return element instanceof Actor || element instanceof Usecase;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper#getHeaderImage(com.ibm.rdm.base.Element)
	 */
	public Image getHeaderImage(Element element) {
		
		// An actor gets the reusable actor icon and a use case the reusable use case icon. Each
		// image is built through the shared JFace resource manager on every call.
		if (element instanceof Actor) {
			return JFaceResources.getResources().createImage(AbstractUIPlugin.imageDescriptorFromPlugin(UseCaseUIPlugin.getInstance().getBundle().
                    getSymbolicName(), "icons/header/Actor-reusable.png"));

		} else if (element instanceof Usecase) {
			return JFaceResources.getResources().createImage(AbstractUIPlugin.imageDescriptorFromPlugin(UseCaseUIPlugin.getInstance().getBundle().
                    getSymbolicName(), "icons/header/Usecase-reusable.png"));			
		}
		
		// Any other element, which canHandle would reject, gets no header image.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper#getToolbarFigure(com.ibm.rdm.base.Element, org.eclipse.gef.GraphicalEditPart)
	 */
	public IFigure getToolbarFigure(Element element, GraphicalEditPart parentEditPart) {	
		// No toolbar is contributed for either type.
		return null;
	}

}
