/*
 * Grid layer that paints its grid lines in a settable line style, solid by default.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.editparts.GridLayer;

public class BAGridLayer extends GridLayer {
	int gridLineStyle = Graphics.LINE_SOLID;

	public int getGridLineStyle() {
		return gridLineStyle;
	}

	public void setGridLineStyle(int gridLineStyle) {
		this.gridLineStyle = gridLineStyle;
	}

	protected void paintGrid(Graphics g) {
		// The earlier style is restored after painting, so later drawing with the same Graphics is
		// unaffected.
		int lineStyle = g.getLineStyle();
		g.setLineStyle(gridLineStyle);

		super.paintGrid(g);

		g.setLineStyle(lineStyle);
	}
}
