package com.ibm.sid.ui.screenflow.editparts;

import com.ibm.sid.model.flow.Transition;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * A transition of a screen flow: an arrow from one activity to the next.
 */
public class TransitionEditPart extends AbstractConnectionEditPart {

	public TransitionEditPart(Transition transition) {
		setModel(transition);
	}

	protected IFigure createFigure() {
		PolylineConnection connection = new PolylineConnection();
		// Arrowhead at the target end only. The ends come from each activity's chopbox anchor, so
		// the line stops at the activity's outer box.
		connection.setTargetDecoration(new PolygonDecoration());
		return connection;
	}

	protected void createEditPolicies() {
	}
}
