/*
 * Lays out text and tables on a FlowPage of a given width and checks the result. It covers where
 * word wrapping breaks, how the caret maps to and from points, centered alignment, and table
 * column and row sizes. The page helper adds the blocks, gives the page a width and a 400-pixel
 * height, and validates it so layout runs before any assertion. Every test needs the shared font
 * created in display(), so all tests are skipped when no X display is set.
 */
package com.ibm.rdm.draw2d.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Text and tables laid out on a page; fonts need an X display (xvfb-run).
 */
class FlowLayoutTest {

	/**
	 * Set once in display() and used for every page and every text measurement.
	 */
	static Font font;

	@BeforeAll
	static void display() {
		// Without DISPLAY the assumption fails, so every test in the class is skipped rather than
		// failed.
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		font = new Font(Display.getDefault(), "Sans", 10, SWT.NORMAL);
	}

	static FlowPage page(int width, FlowFigure... blocks) {
		FlowPage page = new FlowPage();
		page.setFont(font);
		for (FlowFigure block : blocks)
			page.add(block);
		page.setBounds(new Rectangle(0, 0, width, 400));
		page.validate();
		return page;
	}

	@Test
	void textWrapsAtWordsAndCaretMapsBothWays() {
		BlockFlow block = new BlockFlow();
		TextFlow text = new TextFlow("alpha beta gamma");
		block.add(text);
		// The page is just 2 pixels wider than "alpha beta", so "gamma" has to wrap to a second
		// line.
		page(FigureUtilities.getStringExtents("alpha beta", font).width + 2, block);

		List<TextFragmentBox> lines = text.getFragments();
		assertEquals(2, lines.size());
		// "alpha beta " is 11 characters, so the second fragment starts at offset 11, the "g" of
		// "gamma".
		assertEquals(11, lines.get(1).offset);
		assertTrue(lines.get(1).getBaseline() > lines.get(0).getBaseline());

		// Offset 13 is inside "gamma", between its "a" and "m".
		CaretInfo caret = text.getCaretPlacement(13, false);
		// One pixel right of the caret and one above the baseline lies inside the glyphs. The
		// point is then converted into the text figure's coordinates.
		Point inside = new Point(caret.getX() + 1, caret.getBaseline() - 1);
		text.translateToRelative(inside);
		int[] trailing = new int[1];
		// getOffset plus the trailing flag must give back 13, so caret placement and hit testing
		// agree.
		assertEquals(13, text.getOffset(inside, trailing, new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE)) + trailing[0]);

		Point above = new Point(caret.getX(), caret.getBaseline());
		text.translateToRelative(above);
		// From the caret point on the second line, getNextOffset with false must land on the first
		// line (offset between 0 and 11) and within one "m" width of the caret's x.
		int up = text.getNextOffset(above, false, trailing) + trailing[0];
		assertTrue(up > 0 && up < 11, "on the first line, under the caret: " + up);
		assertTrue(Math.abs(text.getCaretPlacement(up, false).getX() - caret.getX()) < FigureUtilities.getStringExtents("m", font).width);
		// Looking up the second line by its baseline gives that line's first offset, 11.
		assertEquals(lines.get(1).offset, text.getFirstOffsetForLine(lines.get(1).getBaseline()));
	}

	@Test
	void centeredLineIsShiftedIntoTheMiddle() {
		BlockFlow block = new BlockFlow();
		block.setHorizontalAligment(PositionConstants.CENTER);
		TextFlow text = new TextFlow("mid");
		block.add(text);
		page(300, block);
		TextFragmentBox box = (TextFragmentBox) text.getFragments().get(0);
		// A centered fragment starts at half the free space: for a box 30 wide, x = (300 - 30) / 2
		// = 135.
		assertEquals((300 - box.getWidth()) / 2, box.getX());
	}

	@Test
	void tableColumnsTakeTheirWidthsAndRowsTheirHeights() {
		FlowTable table = new FlowTable();
		// Column widths are given as a percentage, a fixed pixel count, and none.
		String[] widths = { "50%", "40", null };
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 3; column++) {
				TableCell cell = new TableCell();
				cell.add(new TextFlow("x"));
				table.add(cell);
				FlowTableLayout.CellConstraints constraints = new FlowTableLayout.CellConstraints(row, column, widths[column]);
				if (row == 1)
					constraints.setRowHeight("60");
				table.setConstraint(cell, constraints);
			}
		}
		page(200, table);

		FlowTableLayout layout = (FlowTableLayout) table.getLayoutManager();
		// On a 200-pixel page: 50% gives 100, the fixed column gives 40, and the unsized column
		// takes the remaining 200 - 100 - 40 = 60, starting at x = 140.
		assertEquals(100, layout.getColumns().get(0).getWidth());
		assertEquals(40, layout.getColumns().get(1).getWidth());
		assertEquals(60, layout.getColumns().get(2).getWidth());
		assertEquals(140, layout.getColumns().get(2).getX());
		assertEquals(60, layout.getRows().get(1).getHeight());
		assertEquals(200, table.getBounds().width);
		// Table height is the sum of the rows: row 0's natural height plus the fixed 60.
		assertEquals(layout.getRows().get(0).getHeight() + 60, table.getBounds().height);
	}
}
