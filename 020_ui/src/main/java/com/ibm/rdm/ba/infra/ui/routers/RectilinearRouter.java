/*
 * Routes a connection using only horizontal and vertical segments. Each anchor gives its location
 * toward the other anchor's reference point. Both ends are then converted into the connection's
 * relative coordinates. When the ends differ on both axes, two bend points are added at the middle
 * of the axis with the larger distance.
 */
package com.ibm.rdm.ba.infra.ui.routers;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Routes a connection with horizontal and vertical segments only: from the source anchor it goes
 * along the longer axis to half way, turns, and reaches the target anchor.
 */
public class RectilinearRouter extends AbstractRouter {

	public void route(Connection connection) {
		ConnectionAnchor sourceAnchor = connection.getSourceAnchor();
		ConnectionAnchor targetAnchor = connection.getTargetAnchor();
		if (sourceAnchor == null || targetAnchor == null) {
			return;
		}
		Point sourceRef = sourceAnchor.getReferencePoint().getCopy();
		Point targetRef = targetAnchor.getReferencePoint().getCopy();
		Point start = sourceAnchor.getLocation(targetRef).getCopy();
		Point end = targetAnchor.getLocation(sourceRef).getCopy();
		PointList points = new PointList();
		// Anchor locations are absolute; the points are made relative before they are stored in
		// the connection.
		connection.translateToRelative(start);
		connection.translateToRelative(end);
		points.addPoint(start);
		int dx = Math.abs(end.x - start.x);
		int dy = Math.abs(end.y - start.y);
		// From (0,0) to (10,4): dx 10 >= dy 4 gives midX 5, so the points are (0,0), (5,0), (5,4),
		// (10,4). Ends that share an axis get a straight segment.
		if (start.x != end.x && start.y != end.y) {
			if (dx >= dy) {
				int midX = (start.x + end.x) / 2;
				points.addPoint(midX, start.y);
				points.addPoint(midX, end.y);
			} else {
				int midY = (start.y + end.y) / 2;
				points.addPoint(start.x, midY);
				points.addPoint(end.x, midY);
			}
		}
		points.addPoint(end);
		connection.setPoints(points);
	}
}
