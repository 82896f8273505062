package com.ibm.sid.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ToolbarLayout;

/**
 * The body of a sketched tree or table: its rows one below the other.
 */
public class TreeFigure extends Figure {

	public TreeFigure() {
		// Stacks the rows vertically; the opaque white background fills the space they leave.
		setLayoutManager(new ToolbarLayout(false));
		setOpaque(true);
		setBackgroundColor(ColorConstants.white);
	}
}
