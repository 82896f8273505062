/*
 * Supplies editor header decoration for Term elements. canHandle accepts only Term instances, and
 * the header image is the term_ed.png icon from the glossary UI plugin's bundle. No toolbar figure
 * is provided.
 */
package com.ibm.rdm.ba.term.ui.util;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper;
import com.ibm.rdm.base.Element;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class TermHeaderHelper implements IElementHeaderHelper {

	public boolean canHandle(Element element) {
		return element instanceof Term;
	} 
	
	public Image getHeaderImage(Element element) {
		// Each call creates an image through the JFace resource registry from the plugin's icon
		// path.
		return JFaceResources.getResources().createImage(
				AbstractUIPlugin.imageDescriptorFromPlugin(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), "icons/full/header/term_ed.png"));
	}

	public IFigure getToolbarFigure(Element element, GraphicalEditPart editpart) {
		return null;
	}
	
}
