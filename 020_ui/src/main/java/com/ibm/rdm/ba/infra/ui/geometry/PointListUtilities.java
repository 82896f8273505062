package com.ibm.rdm.ba.infra.ui.geometry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Operations on point lists (polylines and polygons).
 */
public final class PointListUtilities {

	private PointListUtilities() {
	}

	/**
	 * The closed polygon of the rectangle: its corners clockwise from the top left, ending where it
	 * starts.
	 */
	public static PointList createPointsFromRect(Rectangle rect) {
		// There are five points because the top left corner is repeated to close the polygon.
		PointList points = new PointList(5);
		points.addPoint(rect.getTopLeft());
		points.addPoint(rect.getTopRight());
		points.addPoint(rect.getBottomRight());
		points.addPoint(rect.getBottomLeft());
		points.addPoint(rect.getTopLeft());
		return points;
	}

	/**
	 * The segments of the polyline, in order.
	 */
	public static List<LineSeg> getLineSegments(PointList points) {
		List<LineSeg> segments = new ArrayList<LineSeg>();
		// Fewer than two points give an empty list.
		for (int i = 0; i < points.size() - 1; i++) {
			segments.add(new LineSeg(points.getPoint(i), points.getPoint(i + 1)));
		}
		return segments;
	}

	/**
	 * Returns a copy of the polyline that jumps around the given point of one of its segments: the
	 * segment leaves the line half the width before the point, rises by the height (on the side
	 * given by the incline sign and {@code inverse}) and comes back half the width after it. A
	 * smoothness above zero rounds the jump with two extra points. Null when no segment passes
	 * through the point far enough from its ends.
	 */
	public static PointList routeAroundPoint(PointList points, Point center, int height, int width,
			int smoothness, int incline, boolean inverse) {
		List<LineSeg> segments = getLineSegments(points);
		double halfWidth = width / 2.0;
		for (int i = 0; i < segments.size(); i++) {
			LineSeg seg = segments.get(i);
			// The center must lie within 1 unit of a segment. The first such segment is the only
			// one used.
			if (seg.distanceToPoint(center.x, center.y) > 1) {
				continue;
			}
			double fromOrigin = Math.sqrt(seg.getOrigin().getDistance2(center));
			double length = seg.length();
			// The jump must fit inside that segment. If it does not, the result is null and later
			// segments are not tried. For length 100 and width 40, the center must be 20 to 80
			// from the origin.
			if (fromOrigin < halfWidth || length - fromOrigin < halfWidth) {
				return null;
			}
			Point before = seg.pointOn(fromOrigin - halfWidth);
			Point after = seg.pointOn(fromOrigin + halfWidth);
			// unit normal of the segment
			double dx = (seg.getTerminus().x - seg.getOrigin().x) / length;
			double dy = (seg.getTerminus().y - seg.getOrigin().y) / length;
			// incline picks the side of the normal and inverse flips it. Only the sign of incline
			// matters.
			double sign = (incline >= 0 ? 1 : -1) * (inverse ? -1 : 1);
			double nx = -dy * sign;
			double ny = dx * sign;
			PointList result = new PointList(points.size() + 5);
			// Points up to index i end with the origin of segment i. The jump lies between that
			// point and point i + 1.
			for (int k = 0; k <= i; k++) {
				result.addPoint(points.getPoint(k));
			}
			result.addPoint(before);
			// Only whether smoothness is above zero matters. The raised points sit a quarter width
			// from the center instead of at the ends, so the line slants up and down over a
			// quarter width on each side.
			if (smoothness > 0) {
				double quarter = halfWidth / 2.0;
				Point riseStart = seg.pointOn(fromOrigin - quarter);
				Point riseEnd = seg.pointOn(fromOrigin + quarter);
				result.addPoint(new Point((int) Math.round(riseStart.x + nx * height), (int) Math.round(riseStart.y + ny * height)));
				result.addPoint(new Point((int) Math.round(riseEnd.x + nx * height), (int) Math.round(riseEnd.y + ny * height)));
			} else {
				result.addPoint(new Point((int) Math.round(before.x + nx * height), (int) Math.round(before.y + ny * height)));
				result.addPoint(new Point((int) Math.round(after.x + nx * height), (int) Math.round(after.y + ny * height)));
			}
			result.addPoint(after);
			for (int k = i + 1; k < points.size(); k++) {
				result.addPoint(points.getPoint(k));
			}
			return result;
		}
		return null;
	}
}
