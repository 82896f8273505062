/*
 * A layout that places children side by side in one row, each as wide as a fixed percentage of the
 * container's client width and as tall as the client area. The preferred size is the union of the
 * children's preferred sizes plus insets, not their sum.
 */
package com.ibm.rdm.integration.ui.widget;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A simple column layout that allows the user to specify the width of each column relative to the
 * total space.
 * 
 */
public class ColumnLayout extends AbstractLayout {

	private int[] percent;

	/**
	 * Percentages are used in child order; there should be at least as many as there are children.
	 */
	public ColumnLayout(int... percent) {
		this.percent = percent;
	}

	/**
	 * Width hints are ignored; the result is as large as the largest child in each dimension, plus
	 * insets, and at least the border's preferred size.
	 */
	protected Dimension calculatePreferredSize(IFigure container, int hint,
			int hint2) {
		Dimension result = new Dimension();
		for (Object object : container.getChildren()) {
			IFigure child = (IFigure) object;
			result.union(child.getPreferredSize());
		}
		result.expand(container.getInsets().getWidth(), container.getInsets()
				.getHeight());
		return result.union(getBorderPreferredSize(container));
	}

	public void layout(IFigure container) {
		Rectangle rect = container.getClientArea();
		int count = container.getChildren().size();
		int allocatedWidth = 0;
		for (int i = 0; i < count; i++) {
			IFigure figure = (IFigure) container.getChildren().get(i);
			// Every column after the first is shifted right by 5 pixels, but the gap is not taken
			// out of its width.
			int pad = i == 0 ? 0 : 5;
			// Integer division rounds down; with a 200-pixel client area and percents 15 and 85,
			// the first child is at x+0 with width 30 and the second is at x+35 with width 170.
			int width = rect.width * percent[i] / 100;
			figure.setBounds(new Rectangle(rect.x + allocatedWidth + pad,
					rect.y, width, rect.height));
			allocatedWidth += width;
		}

	}

}
