/*
 * Sets up a read-only viewer on a sketch or a part and shows that document's screen. Subclasses
 * choose the edit parts through createEditPartFactory, which configureViewer calls before it sets
 * the contents.
 */
package com.ibm.sid.ui.sketch;

import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.sid.model.parts.PartDocument;
import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.ui.editor.SIDGraphicalViewerHandle;
import com.ibm.sid.ui.sketch.editparts.SketchEditPartFactory;
import com.ibm.sid.ui.sketch.editparts.SketchRootEditPart;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;

/**
 * A viewer on a sketch (or a part): it shows the document's screen.
 */
public class SketchViewerHandle extends SIDGraphicalViewerHandle {

	/**
	 * The factory has to be set before setContents, because setting the contents makes the top
	 * edit part through the viewer's factory.
	 */
	protected void configureViewer(GraphicalViewer viewer, Resource resource, URLRedirector redirector) {
		// The edit domain is built with no editor part, so the viewer has one without being tied
		// to an editor.
		viewer.setEditDomain(new DefaultEditDomain(null));
		viewer.setRootEditPart(new SketchRootEditPart());
		viewer.getControl().setBackground(ColorConstants.listBackground);
		viewer.setEditPartFactory(createEditPartFactory());
		// If the document is neither a sketch nor a part, no contents are set and the viewer stays
		// empty.
		Object document = getDocument(resource);
		if (document instanceof SketchDocument)
			viewer.setContents(((SketchDocument) document).getDiagram());
		else if (document instanceof PartDocument)
			viewer.setContents(((PartDocument) document).getDiagram());
	}

	/**
	 * Subclasses override this to make other edit parts, as the component viewer does for parts.
	 */
	protected EditPartFactory createEditPartFactory() {
		return new SketchEditPartFactory();
	}
}
