/*
 * Sets up a graphical viewer to show a screen flow. It gives the viewer a fresh edit domain, the
 * sketch root edit part, the list background colour and the screen flow edit part factory, and
 * only then sets the flow's diagram as the contents.
 */
package com.ibm.sid.ui.screenflow;

import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.sid.model.flow.ScreenFlowDocument;
import com.ibm.sid.ui.editor.SIDGraphicalViewerHandle;
import com.ibm.sid.ui.screenflow.editparts.ScreenFlowEditPartFactory;
import com.ibm.sid.ui.sketch.editparts.SketchRootEditPart;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;

/**
 * A viewer on a screen flow.
 */
public class ScreenFlowViewerHandle extends SIDGraphicalViewerHandle {

	protected void configureViewer(GraphicalViewer viewer, Resource resource, URLRedirector redirector) {
		viewer.setEditDomain(new DefaultEditDomain(null));
		viewer.setRootEditPart(new SketchRootEditPart());
		viewer.getControl().setBackground(ColorConstants.listBackground);
		viewer.setEditPartFactory(new ScreenFlowEditPartFactory());
		Object document = getDocument(resource);
		// Any other document, null included, leaves the viewer empty, since the factory throws for
		// models it does not know.
		if (document instanceof ScreenFlowDocument)
			viewer.setContents(((ScreenFlowDocument) document).getDiagram());
	}
}
