package com.ibm.rdm.ba.infra.ui.figures;

import org.eclipse.draw2d.geometry.PointList;

/**
 * A figure whose connections attach to a polygon rather than to its bounds.
 */
public interface IPolygonAnchorableFigure {

	/**
	 * The closed polygon connections attach to, in the figure's coordinates.
	 */
	PointList getPolygonPoints();
}
