package com.ibm.rdm.ui.gef.highlight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;
import org.junit.jupiter.api.Test;

class ConnectionHighlightLocatorTest {

	/**
	 * Values are read as x,y pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
	 * one.
	 */
	static PointList points(int... xy) {
		PointList list = new PointList();
		for (int i = 0; i < xy.length; i += 2)
			list.addPoint(xy[i], xy[i + 1]);
		return list;
	}

	/**
	 * Runs the locator on a connection along the path and returns the polygon it sets, flattened
	 * to x,y pairs.
	 */
	static int[] outline(PointList path) {
		PolylineConnection connection = new PolylineConnection();
		connection.setPoints(path);
		Polygon highlight = new Polygon();
		new ConnectionHighlightLocator(connection).relocate(highlight);
		return highlight.getPoints().toIntArray();
	}

	@Test
	void straightConnectionBecomesARectangleAroundIt() {
		// width 5: the half widths of 2.5 round to 3 on one side and -2 on the other
		assertArrayEquals(new int[] { 0, 3, 10, 3, 10, -2, 0, -2 }, outline(points(0, 0, 10, 0)));
	}

	@Test
	void bendsAreMitredAndRepeatedPointsIgnored() {
		// the corners of the right-angle bend lie on its diagonal, 2.5 away from both edges
		assertArrayEquals(new int[] { 0, 3, 8, 3, 8, 10, 13, 10, 13, -2, 0, -2 },
				outline(points(0, 0, 10, 0, 10, 0, 10, 10)));
	}
}
