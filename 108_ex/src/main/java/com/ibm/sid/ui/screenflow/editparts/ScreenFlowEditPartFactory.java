/*
 * Maps each screen flow model object to its edit part by type: the diagram, the activities layer
 * wrapper, activities and transitions.
 */
package com.ibm.sid.ui.screenflow.editparts;

import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.model.flow.Transition;
import com.ibm.sid.model.flow.UIActivity;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 * Makes the edit parts of screen flows, their activities and transitions.
 */
public class ScreenFlowEditPartFactory implements EditPartFactory {

	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof FlowDiagram)
			return new FlowDiagramEditPart((FlowDiagram) model);
		if (model instanceof ActivitiesLayer)
			return new ActivitiesLayerEditPart((ActivitiesLayer) model);
		if (model instanceof UIActivity)
			return new UIActivityEditPart((UIActivity) model);
		if (model instanceof Transition)
			return new TransitionEditPart((Transition) model);
		// Any other model, null included, fails here, so a new kind of child or connection model
		// needs its own branch above.
		throw new IllegalArgumentException("No edit part for " + model); //$NON-NLS-1$
	}
}
