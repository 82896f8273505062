/*
 * Context of the viewer that shows one FlowDiagram, identified by CONTEXT_ID. It fills the hooks
 * of the generic viewer context: a scrolling viewer on the sketch root edit part, edit parts from
 * the screen flow factory, the activity chooser action contributed through the action service, and
 * a context menu over the viewer and the action registry.
 */
package com.ibm.sid.ui.screenflow.contexts;

import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.ui.screenflow.actions.ScreenFlowActionFactory;
import com.ibm.sid.ui.screenflow.actions.ScreenFlowContextMenuProvider;
import com.ibm.sid.ui.screenflow.editparts.ScreenFlowEditPartFactory;
import com.ibm.sid.ui.sketch.editparts.SketchRootEditPart;

import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.MenuManager;

/**
 * The context of the viewer showing a screen flow.
 */
public class ScreenFlowContext extends GraphicalViewerContext<FlowDiagram> {

	public static final String CONTEXT_ID = "rdm.context.screenflow"; //$NON-NLS-1$

	public String getContextId() {
		return CONTEXT_ID;
	}

	protected GraphicalViewer createGraphicalViewer() {
		ScrollingGraphicalViewer viewer = new ScrollingGraphicalViewer();
		viewer.setRootEditPart(new SketchRootEditPart());
		return viewer;
	}

	/**
	 * The factory adds the chooser action only when the service has none with that id, so repeated
	 * calls leave a single copy.
	 */
	protected void buildActions(ActionService service) {
		ScreenFlowActionFactory.contributeActions(service);
	}

	protected MenuManager createContextMenu(ActionRegistry registry) {
		// Each call makes a new provider tied to whatever getGraphicalViewer returns at that
		// moment, so the viewer should already exist.
		return new ScreenFlowContextMenuProvider(getGraphicalViewer(), registry);
	}

	protected EditPartFactory getEditPartFactory() {
		return new ScreenFlowEditPartFactory();
	}
}
