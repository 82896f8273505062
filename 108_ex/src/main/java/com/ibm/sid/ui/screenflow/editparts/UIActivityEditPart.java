/*
 * Draws one flow activity as a vertical stack: a grey-bordered white box of the default thumbnail
 * size above a name label. It positions itself in the parent's layout from the activity's stored
 * rectangle. Its transitions come from the containing diagram's list, filtered by source or
 * target, and every connection anchors on the figure's bounds. While active it listens on its
 * activity and refreshes its visuals on any change that is not a touch.
 */
package com.ibm.sid.ui.screenflow.editparts;

import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.sid.model.diagram.ERectangle;
import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.model.flow.Transition;
import com.ibm.sid.model.flow.UIActivity;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * An activity of a screen flow: the thumbnail of the screen it opens (its first figure) above its
 * name; the transitions from and to it are its connections.
 */
public class UIActivityEditPart extends AbstractGraphicalEditPart implements NodeEditPart {

	/**
	 * Reacts only to changes on the activity itself. Transitions added or removed in the diagram
	 * reach this part when the layer edit part refreshes it.
	 */
	private final Adapter modelListener = new AdapterImpl() {
		public void notifyChanged(Notification notification) {
			if (!notification.isTouch() && isActive())
				refreshVisuals();
		}
	};

	/**
	 * Set in createFigure, so refreshVisuals must not run before the figure exists.
	 */
	private Label name;

	public UIActivityEditPart(UIActivity activity) {
		setModel(activity);
	}

	public UIActivity getActivity() {
		return (UIActivity) getModel();
	}

	protected IFigure createFigure() {
		Figure figure = new Figure();
		// The false argument makes the layout vertical. Children are centred across its width and
		// spaced two pixels apart.
		ToolbarLayout layout = new ToolbarLayout(false);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		layout.setSpacing(2);
		figure.setLayoutManager(layout);
		figure.setBorder(new MarginBorder(4));
		Figure thumbnail = new Figure();
		thumbnail.setPreferredSize(ImageProvider.DEFAULT_THUMB_SIZE);
		thumbnail.setBorder(new LineBorder(ColorConstants.gray, 1));
		thumbnail.setOpaque(true);
		thumbnail.setBackgroundColor(ColorConstants.white);
		figure.add(thumbnail);
		name = new Label();
		figure.add(name);
		return figure;
	}

	protected void createEditPolicies() {
	}

	protected void refreshVisuals() {
		name.setText(getActivity().getDisplayName());
		ERectangle c = getActivity().getConstraint();
		// With no stored rectangle the bounds are (0, 0, -1, -1). In an XYLayout a width or height
		// of -1 means the preferred size is used, so an activity at x=20, y=30 with -1 width and
		// height is placed at (20, 30) at its natural size. The parent must be a GraphicalEditPart
		// for the cast below.
		Rectangle bounds = c == null ? new Rectangle(0, 0, -1, -1) : new Rectangle(c.getX(), c.getY(), c.getWidth(), c.getHeight());
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), bounds);
	}

	private FlowDiagram getDiagram() {
		// Casts the activity's direct container. A detached activity yields null, and both
		// connection methods then return empty lists.
		return (FlowDiagram) getActivity().eContainer();
	}

	protected List getModelSourceConnections() {
		List<Transition> result = new ArrayList<Transition>();
		if (getDiagram() != null) {
			// Scans every transition of the diagram on each connection refresh. A transition whose
			// source and target are the same activity appears in both lists.
			for (Transition t : getDiagram().getTransitions())
				if (t.getSource() == getActivity())
					result.add(t);
		}
		return result;
	}

	protected List getModelTargetConnections() {
		List<Transition> result = new ArrayList<Transition>();
		if (getDiagram() != null) {
			for (Transition t : getDiagram().getTransitions())
				if (t.getTarget() == getActivity())
					result.add(t);
		}
		return result;
	}

	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
		// A ChopboxAnchor ends the line where the line toward the figure's centre crosses its
		// bounds. All four anchor methods return the same kind of anchor, whatever the connection
		// or request.
		return new ChopboxAnchor(getFigure());
	}

	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
		return new ChopboxAnchor(getFigure());
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return new ChopboxAnchor(getFigure());
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return new ChopboxAnchor(getFigure());
	}

	public void activate() {
		super.activate();
		// Registered after super.activate and removed before super.deactivate, mirroring the layer
		// edit part, so notifications only reach an active part.
		getActivity().eAdapters().add(modelListener);
	}

	public void deactivate() {
		getActivity().eAdapters().remove(modelListener);
		super.deactivate();
	}
}
