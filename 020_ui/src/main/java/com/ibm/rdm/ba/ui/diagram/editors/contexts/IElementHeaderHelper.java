/*
 * Contract for helpers that decide whether they handle an Element and then supply its header image
 * and toolbar figure.
 */
package com.ibm.rdm.ba.ui.diagram.editors.contexts;

import com.ibm.rdm.base.Element;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

public interface IElementHeaderHelper {

	boolean canHandle( Element element );
	Image getHeaderImage( Element element );
	IFigure getToolbarFigure( Element element, GraphicalEditPart editPart );
	
}
