/*
 * Lays out a screen's top-level widgets at absolute positions and makes its figure at least as
 * large as the diagram's width and height. While active, it listens to the diagram. On every real
 * change it refreshes its child edit parts and its visuals, so widgets that are added or removed
 * show up at once.
 */
package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.model.widgets.UIDiagram;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The layer of a sketched screen: its widgets at their places; at least as large as the screen's
 * own size, where it has one.
 */
public class UILayerEditPart extends AbstractGraphicalEditPart {

	private final Adapter modelListener = new AdapterImpl() {
		public void notifyChanged(Notification notification) {
			// Touch notifications change no value, and an inactive part must not refresh, so both
			// cases are skipped.
			if (!notification.isTouch() && isActive()) {
				refreshChildren();
				refreshVisuals();
			}
		}
	};

	public UILayerEditPart(UILayer layer) {
		setModel(layer);
	}

	public UIDiagram getDiagram() {
		return ((UILayer) getModel()).getDiagram();
	}

	protected IFigure createFigure() {
		Figure figure = new Figure() {
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension size = super.getPreferredSize(wHint, hHint).getCopy();
				UIDiagram diagram = getDiagram();
				// Example: content that needs 200x100 on a 320x480 screen gives 320x480. A diagram
				// size of 0 leaves the content's own size.
				return new Dimension(Math.max(size.width, diagram.getWidth()), Math.max(size.height, diagram.getHeight()));
			}
		};
		figure.setLayoutManager(new XYLayout());
		figure.setBorder(new MarginBorder(8));
		return figure;
	}

	protected void createEditPolicies() {
	}

	protected List getModelChildren() {
		return getDiagram().getChildren();
	}

	public void activate() {
		super.activate();
		// The listener is added only after super.activate, so the isActive check passes for the
		// first notification. It is removed before deactivation.
		getDiagram().eAdapters().add(modelListener);
	}

	public void deactivate() {
		getDiagram().eAdapters().remove(modelListener);
		super.deactivate();
	}
}
