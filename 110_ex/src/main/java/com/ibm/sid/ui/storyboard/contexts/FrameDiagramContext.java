/*
 * Adapts the sketch diagram context to a storyboard frame by putting in the storyboard context
 * menu and the storyboard edit part factory. Everything else is inherited.
 */
package com.ibm.sid.ui.storyboard.contexts;

import com.ibm.sid.ui.sketch.contexts.SketchDiagramContext;
import com.ibm.sid.ui.storyboard.actions.StoryboardContextMenuProvider;
import com.ibm.sid.ui.storyboard.editparts.StoryboardEditPartFactory;

import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;

/**
 * The context of the viewer showing the current frame of a storyboard.
 */
public class FrameDiagramContext extends SketchDiagramContext {

	protected MenuManager createContextMenu(ActionRegistry registry) {
		return new StoryboardContextMenuProvider(getGraphicalViewer(), registry);
	}

	protected EditPartFactory createEditPartFactory() {
		// The storyboard factory, the same one StoryboardViewerHandle uses, so frames get the same
		// edit parts in both viewers.
		return new StoryboardEditPartFactory();
	}
}
