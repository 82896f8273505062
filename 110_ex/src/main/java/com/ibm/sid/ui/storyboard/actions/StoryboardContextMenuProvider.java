package com.ibm.sid.ui.storyboard.actions;

import com.ibm.sid.ui.sketch.actions.SketchContextMenuProvider;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;

/**
 * The context menu of a storyboard frame, as of a sketch.
 */
public class StoryboardContextMenuProvider extends SketchContextMenuProvider {

	/**
	 * Adds nothing, so frames get exactly the sketch's menu.
	 */
	public StoryboardContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer, registry);
	}
}
