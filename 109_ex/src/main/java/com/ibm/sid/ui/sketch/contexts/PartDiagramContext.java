package com.ibm.sid.ui.sketch.contexts;

import com.ibm.sid.ui.sketch.editparts.ComponentEditPartFactory;

import org.eclipse.gef.EditPartFactory;

/**
 * The context of a viewer showing a part (a reusable component).
 */
public class PartDiagramContext extends SketchDiagramContext {

	/**
	 * Parts get their own edit part factory; the rest of the sketch viewer is unchanged.
	 */
	protected EditPartFactory createEditPartFactory() {
		return new ComponentEditPartFactory();
	}
}
