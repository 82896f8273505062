package com.ibm.rdm.draw2d.text;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A block holding {@link TableCell}s in a grid, placed by its {@link FlowTableLayout} from the
 * cells' {@link FlowTableLayout.CellConstraints}. It is as wide as its columns.
 */
public class FlowTable extends FlowFigure {

	public FlowTable() {
		setLayoutManager(new FlowTableLayout());
	}

	boolean isBlock() {
		return true;
	}

	boolean usesLayoutManager() {
		return true;
	}

	/**
	 * Cells are placed relative to the client area.
	 */
	protected boolean useLocalCoordinates() {
		return true;
	}

	int layoutBlock(int x, int y, int width) {
		Insets insets = getInsets();
		Dimension size = ((FlowTableLayout) getLayoutManager()).layoutTable(this,
				Math.max(0, width - insets.getWidth()));
		setBounds(new Rectangle(x, y, size.width + insets.getWidth(), size.height + insets.getHeight()));
		// layout listeners hear of the new grid when the table is validated
		invalidate();
		// The width comes from the columns and may exceed the width given, because no column goes
		// below its minimum.
		return getBounds().width;
	}
}
