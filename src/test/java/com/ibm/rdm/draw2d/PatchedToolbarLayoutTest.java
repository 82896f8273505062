/*
 * Checks PatchedToolbarLayout in both directions. Hidden children get no size and no spacing gap.
 * Stretching the minor axis gives each child the container's width. A horizontal row that is too
 * narrow shrinks its children toward their minimum size.
 */
package com.ibm.rdm.draw2d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.jupiter.api.Test;

class PatchedToolbarLayoutTest {

	private static IFigure child(int w, int h) {
		Figure f = new Figure();
		f.setPreferredSize(w, h);
		return f;
	}

	@Test
	void hiddenChildrenTakeNoRoomOrSpacing() {
		Figure container = new Figure();
		PatchedToolbarLayout layout = new PatchedToolbarLayout();
		layout.setSpacing(3);
		layout.setStretchMinorAxis(true);
		container.setLayoutManager(layout);
		IFigure a = child(40, 10), hidden = child(80, 50), b = child(30, 20);
		hidden.setVisible(false);
		container.add(a);
		container.add(hidden);
		container.add(b);

		// Preferred width is the widest visible child, 40. Height is 10 + 3 spacing + 20 = 33, as
		// if the hidden 80x50 child were not there.
		assertEquals(new Dimension(40, 33), container.getPreferredSize());

		container.setBounds(new Rectangle(5, 5, 100, 200));
		container.validate();
		assertEquals(new Rectangle(5, 5, 100, 10), a.getBounds());
		// The stretched width is 100. b starts at 5 + 10 + 3 = 18, because the hidden child adds
		// no second gap.
		assertEquals(new Rectangle(5, 18, 100, 20), b.getBounds());
	}

	@Test
	void horizontalLayoutShrinksChildrenThatDoNotFit() {
		Figure container = new Figure();
		PatchedToolbarLayout layout = new PatchedToolbarLayout(true);
		container.setLayoutManager(layout);
		IFigure a = child(60, 10), b = child(60, 10);
		a.setMinimumSize(new Dimension(20, 10));
		b.setMinimumSize(new Dimension(20, 10));
		container.add(a);
		container.add(b);

		// Horizontal preferred size: widths 60 + 60 = 120, and height is the taller child, 10.
		assertEquals(new Dimension(120, 10), container.getPreferredSize());

		container.setBounds(new Rectangle(0, 0, 80, 10));
		container.validate();
		// Only 80 of the 120 fits. The 40-pixel shortfall is split evenly, so each child is 40
		// wide (above its minimum of 20) and b starts at x = 40.
		assertEquals(40, a.getBounds().width);
		assertEquals(new Rectangle(40, 0, 40, 10), b.getBounds());
	}
}
