/*
 * The viewer context for one sketched screen. It makes a scrolling viewer with the sketch root
 * edit part, the sketch context menu and the remove-master action. Subclasses change the edit
 * parts by overriding createEditPartFactory.
 */
package com.ibm.sid.ui.sketch.contexts;

import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.ui.sketch.actions.RemoveMasterAction;
import com.ibm.sid.ui.sketch.actions.SketchContextMenuProvider;
import com.ibm.sid.ui.sketch.editparts.SketchEditPartFactory;
import com.ibm.sid.ui.sketch.editparts.SketchRootEditPart;

import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.MenuManager;

/**
 * The context of a viewer showing one sketched screen (a sketch, a part or a storyboard frame).
 */
public class SketchDiagramContext extends GraphicalViewerContext<UIDiagram> {

	/**
	 * The id that getContextId returns for every sketch viewer context.
	 */
	public static final String CONTEXT_ID = "rdm.context.sketch"; //$NON-NLS-1$

	public String getContextId() {
		return CONTEXT_ID;
	}

	/**
	 * The root edit part is set here, when the viewer is made, before any contents are shown.
	 */
	protected GraphicalViewer createGraphicalViewer() {
		ScrollingGraphicalViewer viewer = new ScrollingGraphicalViewer();
		viewer.setRootEditPart(new SketchRootEditPart());
		return viewer;
	}

	/**
	 * The action gets this context's viewer, so it acts on the diagram this viewer shows.
	 */
	protected void buildActions(ActionService service) {
		service.registerAction(new RemoveMasterAction(getGraphicalViewer()));
	}

	/**
	 * The menu gets the same action registry, so the menu can offer undo, redo and paste from it
	 * when they are enabled.
	 */
	protected MenuManager createContextMenu(ActionRegistry registry) {
		return new SketchContextMenuProvider(getGraphicalViewer(), registry);
	}

	protected EditPartFactory createEditPartFactory() {
		return new SketchEditPartFactory();
	}

	/**
	 * Each call makes a new factory by calling createEditPartFactory, so an override there also
	 * takes effect here.
	 */
	protected EditPartFactory getEditPartFactory() {
		return createEditPartFactory();
	}
}
