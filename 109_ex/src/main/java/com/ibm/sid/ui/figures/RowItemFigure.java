package com.ibm.sid.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;

/**
 * A row of a sketched tree or table: its cells side by side, indented by the row's depth.
 */
public class RowItemFigure extends Figure {

	private static final int INDENT = 12;

	public RowItemFigure() {
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);
		setForegroundColor(ColorConstants.black);
	}

	/**
	 * Indents the row for its depth in the tree (0 for a top-level row).
	 */
	public void setDepth(int depth) {
		// Sets a left margin only, for example depth 2 gives 2 * 12 = 24 pixels. This replaces any
		// earlier border, so a second call resets the indent rather than adding to it.
		setBorder(new MarginBorder(0, depth * INDENT, 0, 0));
	}
}
