package com.ibm.sid.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ToolbarLayout;

/**
 * The header of a sketched table: its column titles side by side.
 */
public class ColumnHeaderFigure extends Figure {

	public ColumnHeaderFigure() {
		// Lays out horizontally; stretching the minor axis gives every title the header's full
		// height.
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);
		setOpaque(true);
		setBackgroundColor(ColorConstants.button);
	}
}
