/*
 * Places a label figure along its parent connection. LabelLocator measures the connection's
 * polyline by length, finds the point half way along it, and centres the figure there, shifted by
 * the x and y of the view's Location constraint. refreshVisuals and location notifications both go
 * through refreshBounds, which hands a fresh locator to the parent connection part as the label's
 * layout constraint. When the parent is not a connection part, refreshBounds does nothing and
 * getReferencePoint uses the figure's own centre instead.
 */
package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.editpolicies.NonResizableLabelEditPolicy;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gmf.runtime.notation.LayoutConstraint;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The edit part of a label of a connection: the label is placed at the middle of the connection,
 * moved by the location of its view.
 */
public class LabelEditPart extends TopGraphicEditPart {

	/**
	 * Places a label at the middle of a connection, moved by an offset.
	 */
	public static class LabelLocator implements Locator {
		/**
		 * The points are read again on every call, so one locator follows the connection when its
		 * route changes.
		 */
		private final Connection connection;
		private final Point offset;

		public LabelLocator(Connection connection, Point offset) {
			this.connection = connection;
			this.offset = offset;
		}

		/**
		 * The point half way along the connection.
		 */
		public Point getReferencePoint() {
			PointList points = connection.getPoints();
			// With no points there is no path to measure, so the result is (0, 0).
			if (points.size() == 0) {
				return new Point();
			}
			// getDistance2 gives the squared distance, so each segment's length is its square
			// root; total is the length of the whole path.
			double total = 0;
			for (int i = 0; i < points.size() - 1; i++) {
				total += Math.sqrt(points.getPoint(i).getDistance2(points.getPoint(i + 1)));
			}
			double half = total / 2;
			// half is reduced by each whole segment until it falls inside one. For example, (0,0),
			// (10,0), (10,30) gives a total of 40 and half of 20; the first segment leaves 10, and
			// on the second segment the ratio is 10/30, giving (10,10).
			for (int i = 0; i < points.size() - 1; i++) {
				Point a = points.getPoint(i);
				Point b = points.getPoint(i + 1);
				double length = Math.sqrt(a.getDistance2(b));
				// The length > 0 test skips zero-length segments so the ratio never divides by
				// zero.
				if (half <= length && length > 0) {
					double ratio = half / length;
					return new Point((int) Math.round(a.x + (b.x - a.x) * ratio), (int) Math.round(a.y + (b.y - a.y) * ratio));
				}
				half -= length;
			}
			// Reached with a single point, or when every segment has zero length.
			return points.getLastPoint();
		}

		public void relocate(IFigure target) {
			Point reference = getReferencePoint();
			// The figure is centred on the reference point plus the offset. For example, reference
			// (10,10), offset (5,-2) and size 40x20 give bounds (-5,-2,40,20).
			Dimension size = target.getPreferredSize();
			target.setBounds(new Rectangle(reference.x + offset.x - size.width / 2, reference.y + offset.y
					- size.height / 2, size.width, size.height));
		}
	}

	public LabelEditPart(EObject model) {
		super(model);
	}

	@Override
	protected IFigure createFigure() {
		return new WrapLabel();
	}

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new NonResizableLabelEditPolicy());
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshBounds();
	}

	/**
	 * The offset of the label from the middle of the connection, from its view's location.
	 */
	protected Point getOffset() {
		View view = getNotationView();
		// Views that are not nodes, or whose constraint is not a Location, give a zero offset.
		if (view instanceof Node) {
			LayoutConstraint constraint = ((Node) view).getLayoutConstraint();
			if (constraint instanceof Location) {
				return new Point(((Location) constraint).getX(), ((Location) constraint).getY());
			}
		}
		return new Point();
	}

	/**
	 * The point the label is placed by: the middle of its connection.
	 */
	public Point getReferencePoint() {
		if (getParent() instanceof org.eclipse.gef.ConnectionEditPart) {
			Connection connection = (Connection) ((GraphicalEditPart) getParent()).getFigure();
			// A zero offset is used, so this only reuses the locator's mid-point calculation.
			return new LabelLocator(connection, new Point()).getReferencePoint();
		}
		return getFigure().getBounds().getCenter();
	}

	protected void refreshBounds() {
		if (getParent() instanceof org.eclipse.gef.ConnectionEditPart) {
			// Relies on the parent connection part's figure being a draw2d Connection.
			Connection connection = (Connection) ((GraphicalEditPart) getParent()).getFigure();
			((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), new LabelLocator(connection, getOffset()));
		}
	}

	@Override
	protected void handleNotificationEvent(Notification notification) {
		Object feature = notification.getFeature();
		// A change to the view's x or y only repositions the label; all other notifications go to
		// the superclass.
		if (feature == NotationPackage.Literals.LOCATION__X || feature == NotationPackage.Literals.LOCATION__Y) {
			refreshBounds();
		} else {
			super.handleNotificationEvent(notification);
		}
	}
}
