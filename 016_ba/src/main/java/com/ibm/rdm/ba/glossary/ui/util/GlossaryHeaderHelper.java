/*
 * Supplies header decorations for glossary elements. canHandle accepts only Glossary instances,
 * getHeaderImage loads the glossary header icon from this plugin's bundle through the JFace
 * resource manager, and getToolbarFigure builds the terms header bar.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.figures.GlossaryTermsHeaderBarFigure;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.IElementHeaderHelper;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class GlossaryHeaderHelper implements IElementHeaderHelper {

	public boolean canHandle(Element element) {
		return element instanceof Glossary;
	}

	public Image getHeaderImage(Element element) {
		return JFaceResources.getResources().createImage(AbstractUIPlugin.imageDescriptorFromPlugin(
				GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), "icons/full/header/glossary_ed.png"));
	}

	public IFigure getToolbarFigure(Element element, GraphicalEditPart parentEditPart) {
		// Finds the owning editor through the viewer's UI context; the adapter must be an
		// EMFGlossaryEditor or the cast throws ClassCastException.
		UIContext<?> context = GraphicalViewerContext.contextFor(parentEditPart.getViewer());
		return new GlossaryTermsHeaderBarFigure(parentEditPart, (EMFGlossaryEditor)context.findAdapter(IEditorPart.class));
	}

}
