/*
 * Fits a Polygon target around a connection. The connection's points are copied, made absolute,
 * passed through StrokePointList.strokeList with 5, then translated into the target's coordinates
 * and set as its points.
 */
package com.ibm.rdm.ui.gef.highlight;

import com.ibm.rdm.gef.StrokePointList;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.geometry.PointList;

public class ConnectionHighlightLocator implements Locator {

	protected Connection connection;

	public ConnectionHighlightLocator(Connection connection) {
		this.connection = connection;
	}

	public void relocate(IFigure target) {
		assert target instanceof Polygon;
		// Copied so that the translation below does not change the connection's own points.
		PointList points = connection.getPoints().getCopy();
		connection.translateToAbsolute(points);
		
		points = StrokePointList.strokeList(points, 5);
		target.translateToRelative(points);
		((Polygon) target).setPoints(points);
	}

}
