/*
 * Supplies the Process editor header for BPMN Definitions elements: canHandle accepts only
 * Definitions instances, getHeaderImage loads a fixed header icon, and no toolbar figure is given.
 */
package com.ibm.rdm.ba.process.ui.util;

import com.ibm.bpmn20.Definitions;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper;
import com.ibm.rdm.base.Element;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * It provides the header image for Process editor.
 *
 */
public class ProcessHeaderHelper implements IElementHeaderHelper {

	@Override
	public boolean canHandle(Element element) {
		// Subtypes of Definitions also match, while a null element yields false.
		return element instanceof Definitions;
	}

	@Override
	public Image getHeaderImage(Element element) {
		// The icon path is resolved inside the process UI plugin's bundle, and the image is
		// created through the shared JFace resource manager.
		return JFaceResources.getResources().createImage(
				AbstractUIPlugin.imageDescriptorFromPlugin(
						ProcessUIPlugin.getInstance().getBundle().getSymbolicName(), 
						"icons/header/process_ed.png"));
	}

	@Override
	public IFigure getToolbarFigure(Element element, GraphicalEditPart parentEditPart) {
		// No toolbar figure is contributed, so callers receive null.
		return null;
	}

}
