/*
 * Shows a flow diagram's activities as children placed by an XY layout inside an 8-pixel margin,
 * with the diagram's activity list as the model children. While active it listens on the diagram.
 * Any change that is not a touch rebuilds the child list and then refreshes each child, and each
 * child positions itself through the constraint it sets on this layer.
 */
package com.ibm.sid.ui.screenflow.editparts;

import com.ibm.sid.model.flow.FlowDiagram;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The layer of a screen flow's activities, each at its place.
 */
public class ActivitiesLayerEditPart extends AbstractGraphicalEditPart {

	/**
	 * Listens to the diagram, not to each activity. refreshChildren adds and removes parts for
	 * changed activities, and the loop then refreshes every remaining child so that visuals and
	 * connections follow diagram changes such as edited transitions.
	 */
	private final Adapter modelListener = new AdapterImpl() {
		public void notifyChanged(Notification notification) {
			if (!notification.isTouch() && isActive()) {
				refreshChildren();
				List children = getChildren();
				for (int i = 0; i < children.size(); i++)
					((EditPart) children.get(i)).refresh();
			}
		}
	};

	public ActivitiesLayerEditPart(ActivitiesLayer layer) {
		setModel(layer);
	}

	public FlowDiagram getDiagram() {
		return ((ActivitiesLayer) getModel()).getDiagram();
	}

	protected IFigure createFigure() {
		Figure figure = new Figure();
		figure.setLayoutManager(new XYLayout());
		figure.setBorder(new MarginBorder(8));
		return figure;
	}

	protected void createEditPolicies() {
	}

	protected List getModelChildren() {
		return getDiagram().getActivities();
	}

	public void activate() {
		super.activate();
		// The listener is added after super.activate and removed before super.deactivate, so it
		// only ever fires on an active part.
		getDiagram().eAdapters().add(modelListener);
	}

	public void deactivate() {
		getDiagram().eAdapters().remove(modelListener);
		super.deactivate();
	}
}
