package com.ibm.rdm.gef;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Outlines a polyline as a closed polygon of a given stroke width.
 */
public class StrokePointList {

	private StrokePointList() {
	}

	/**
	 * Returns the outline of the given polyline drawn with the given width: the points offset to
	 * one side from the first to the last point, followed by the points offset to the other side
	 * going back. Bends are mitred. A single point gives a square of the width around it; an empty
	 * list gives an empty list.
	 * 
	 * @param points the polyline, which is not changed
	 * @param width the stroke width
	 * @return a new point list holding the outline polygon
	 */
	public static PointList strokeList(PointList points, int width) {
		// Kept as a double so odd widths keep their half pixel; width 5 gives an offset of 2.5 on
		// each side.
		double half = width / 2.0;
		List<Point> path = new ArrayList<Point>();
		// Repeated points give no direction, so they are dropped.
		for (int i = 0; i < points.size(); i++) {
			Point p = points.getPoint(i);
			// Dropping repeats keeps every segment longer than zero, so the division by length
			// below never divides by zero.
			if (path.isEmpty() || !path.get(path.size() - 1).equals(p)) {
				path.add(p);
			}
		}
		PointList result = new PointList();
		int n = path.size();
		if (n == 0) {
			return result;
		}
		if (n == 1) {
			Point p = path.get(0);
			// Rounded once for the square, so width 5 gives h = 3 and a square 6 pixels wide.
			int h = (int) Math.round(half);
			result.addPoint(p.x - h, p.y - h);
			result.addPoint(p.x + h, p.y - h);
			result.addPoint(p.x + h, p.y + h);
			result.addPoint(p.x - h, p.y + h);
			return result;
		}

		// Unit normal of each segment, pointing to the left of its direction.
		double[] nx = new double[n - 1];
		double[] ny = new double[n - 1];
		for (int i = 0; i < n - 1; i++) {
			double dx = path.get(i + 1).x - path.get(i).x;
			double dy = path.get(i + 1).y - path.get(i).y;
			double length = Math.sqrt(dx * dx + dy * dy);
			// Normal (-dy, dx) over the length; a segment from (0,0) to (10,0) gives the normal
			// (0, 1).
			nx[i] = -dy / length;
			ny[i] = dx / length;
		}

		double[] ox = new double[n];
		double[] oy = new double[n];
		for (int i = 0; i < n; i++) {
			if (i == 0) {
				ox[i] = nx[0] * half;
				oy[i] = ny[0] * half;
			} else if (i == n - 1) {
				ox[i] = nx[n - 2] * half;
				oy[i] = ny[n - 2] * half;
			} else {
				// The mitre runs along the bisector of the two normals, lengthened so that both
				// edges keep their distance; a sharp turn is limited to twice the half width.
				double mx = nx[i - 1] + nx[i];
				double my = ny[i - 1] + ny[i];
				double mlength = Math.sqrt(mx * mx + my * my);
				// Opposite normals, as at a full reversal, sum to nothing, so the outgoing
				// segment's normal is used alone.
				if (mlength < 1e-9) {
					ox[i] = nx[i] * half;
					oy[i] = ny[i] * half;
				} else {
					mx /= mlength;
					my /= mlength;
					double cos = mx * nx[i] + my * ny[i];
					// cos is the cosine of half the turn. A right-angle bend gives cos of about
					// 0.707 and a scale of about 1.41 times half; the cap applies once cos falls
					// below 0.5.
					double scale = Math.min(half / cos, 2 * half);
					ox[i] = mx * scale;
					oy[i] = my * scale;
				}
			}
		}

		for (int i = 0; i < n; i++) {
			Point p = path.get(i);
			result.addPoint((int) Math.round(p.x + ox[i]), (int) Math.round(p.y + oy[i]));
		}
		// The other side is walked backwards so the polygon closes without crossing itself; the
		// result holds 2n points.
		for (int i = n - 1; i >= 0; i--) {
			Point p = path.get(i);
			result.addPoint((int) Math.round(p.x - ox[i]), (int) Math.round(p.y - oy[i]));
		}
		return result;
	}
}
