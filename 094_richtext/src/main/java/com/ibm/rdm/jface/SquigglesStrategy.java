package com.ibm.rdm.jface;

import org.eclipse.draw2d.geometry.Point;

/**
 * Computes the zigzag line drawn under a misspelled word.
 */
public class SquigglesStrategy {

	/** Horizontal distance between a low and a high point. */
	private static final int STEP = 2;

	/** Height of the zigzag. */
	private static final int HEIGHT = 2;

	private SquigglesStrategy() {
	}

	/**
	 * The points of a zigzag from the left point to the right one, as x, y pairs, running from the
	 * y of the left point to HEIGHT pixels below it and back.
	 */
	public static int[] computePolyline(Point left, Point right) {
		// At least one step even when the span is under STEP. For example, a 9 pixel span gives 4
		// steps, so 5 points and 10 ints.
		int steps = Math.max(1, (right.x - left.x) / STEP);
		int[] coordinates = new int[(steps + 1) * 2];
		for (int i = 0; i <= steps; i++) {
			// Only the forced single step can pass right.x, so it is clamped there.
			coordinates[2 * i] = Math.min(left.x + i * STEP, right.x);
			// Even points lie on left.y and odd points HEIGHT below.
			coordinates[2 * i + 1] = left.y + (i % 2 == 0 ? 0 : HEIGHT);
		}
		return coordinates;
	}
}
