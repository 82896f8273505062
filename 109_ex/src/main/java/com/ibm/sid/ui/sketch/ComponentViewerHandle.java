package com.ibm.sid.ui.sketch;

import com.ibm.sid.ui.sketch.editparts.ComponentEditPartFactory;

import org.eclipse.gef.EditPartFactory;

/**
 * A viewer on a part (a reusable component).
 */
public class ComponentViewerHandle extends SketchViewerHandle {

	protected EditPartFactory createEditPartFactory() {
		// Parts use the component edit parts; the rest of the viewer setup is shared.
		return new ComponentEditPartFactory();
	}
}
