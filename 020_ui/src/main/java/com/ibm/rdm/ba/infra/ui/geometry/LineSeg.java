package com.ibm.rdm.ba.infra.ui.geometry;

import org.eclipse.draw2d.geometry.Point;

/**
 * A line segment from an origin to a terminus.
 */
public class LineSeg {

	private final Point origin;

	private final Point terminus;

	public LineSeg(Point origin, Point terminus) {
		// The points are copied, so later changes to the caller's points do not move the segment.
		// The getters, however, return these held points themselves.
		this.origin = origin.getCopy();
		this.terminus = terminus.getCopy();
	}

	public Point getOrigin() {
		return origin;
	}

	public Point getTerminus() {
		return terminus;
	}

	public double length() {
		return Math.sqrt(origin.getDistance2(terminus));
	}

	public boolean isHorizontal() {
		return origin.y == terminus.y;
	}

	public boolean isVertical() {
		return origin.x == terminus.x;
	}

	/**
	 * The shortest distance from the point to this segment.
	 */
	public double distanceToPoint(int x, int y) {
		double dx = terminus.x - origin.x;
		double dy = terminus.y - origin.y;
		double lengthSquared = dx * dx + dy * dy;
		// A zero-length segment is just its origin; this branch also avoids dividing by zero
		// below.
		if (lengthSquared == 0) {
			return Math.hypot(x - origin.x, y - origin.y);
		}
		// t is where the point projects on the segment. It is clamped to [0, 1] so the nearest
		// point stays between the ends. For (0,0)–(10,0) and the point (15,3): t = 1.5 becomes 1,
		// the nearest point is (10,0), and the distance is ≈ 5.83.
		double t = ((x - origin.x) * dx + (y - origin.y) * dy) / lengthSquared;
		t = Math.max(0, Math.min(1, t));
		double px = origin.x + t * dx;
		double py = origin.y + t * dy;
		return Math.hypot(x - px, y - py);
	}

	/**
	 * The point where this segment crosses the other one, or null when they do not cross (parallel
	 * segments never cross).
	 */
	public Point intersect(LineSeg other) {
		double x1 = origin.x, y1 = origin.y, x2 = terminus.x, y2 = terminus.y;
		double x3 = other.origin.x, y3 = other.origin.y, x4 = other.terminus.x, y4 = other.terminus.y;
		// Zero means the segments are parallel or collinear, and that includes a zero-length
		// segment.
		double denominator = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		if (denominator == 0) {
			return null;
		}
		double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / denominator;
		double u = -((x1 - x2) * (y1 - y3) - (y1 - y2) * (x1 - x3)) / denominator;
		// t runs along this segment and u along the other. Both must lie in [0, 1], so a crossing
		// exactly at an end point counts.
		if (t < 0 || t > 1 || u < 0 || u > 1) {
			return null;
		}
		return new Point((int) Math.round(x1 + t * (x2 - x1)), (int) Math.round(y1 + t * (y2 - y1)));
	}

	/**
	 * The point of this segment at the given distance from the origin.
	 */
	public Point pointOn(double distanceFromOrigin) {
		double length = length();
		if (length == 0) {
			return origin.getCopy();
		}
		// The ratio is not clamped: distances beyond the length, or negative ones, extrapolate
		// past the ends.
		double ratio = distanceFromOrigin / length;
		return new Point((int) Math.round(origin.x + ratio * (terminus.x - origin.x)),
				(int) Math.round(origin.y + ratio * (terminus.y - origin.y)));
	}

	@Override
	public String toString() {
		return "LineSeg(" + origin + " -> " + terminus + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
