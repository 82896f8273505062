package com.ibm.rdm.ui.header.figures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * Where the header puts its parts: the title left, what is added at the top right after it, the
 * right side never wider than two thirds of the header, all within the header's bounds. Needs a
 * display (fonts).
 */
class HeaderFigureLayoutTest {

	/**
	 * A figure of fixed preferred size standing in for a part added to the header.
	 */
	static IFigure box(int width, int height) {
		Figure figure = new Figure();
		figure.setPreferredSize(width, height);
		return figure;
	}

	static void layOut(HeaderFigure header, Rectangle bounds) {
		header.setBounds(bounds);
		// twice: the sections size themselves from the bounds the first pass gave
		header.validate();
		header.invalidateTree();
		header.validate();
	}

	@Test
	void titleLeftAndTopRightPartAfterIt() {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		// Creates the display whose fonts the header measures its text with.
		Display.getDefault();
		HeaderFigure header = new HeaderFigure();
		header.setText("Pump specification");
		IFigure info = box(120, 20);
		header.addTopRight(info);
		layOut(header, new Rectangle(0, 0, 800, 80));

		Rectangle title = header.getTextBounds();
		assertTrue(title.right() <= info.getBounds().x, title + " " + info.getBounds());
		assertTrue(new Rectangle(0, 0, 800, 80).contains(info.getBounds()), info.getBounds().toString());
		// With room to spare, the part keeps its preferred width of 120.
		assertEquals(120, info.getBounds().width);
	}

	@Test
	void wideRightPartIsHeldToTwoThirdsOfTheHeader() {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		Display.getDefault();
		HeaderFigure header = new HeaderFigure();
		header.setText("Pump specification");
		IFigure wide = box(2000, 20);
		// The small minimum lets the layout shrink the part far below its preferred 2000.
		wide.setMinimumSize(new Dimension(10, 20));
		header.addTopRight(wide);
		layOut(header, new Rectangle(0, 0, 600, 80));

		// At most 396 of the 600 wide header, inside two thirds (400), and its right edge within
		// the header.
		assertTrue(wide.getBounds().width <= 396, wide.getBounds().toString());
		assertTrue(wide.getBounds().right() <= 600, wide.getBounds().toString());
	}
}
