package com.ibm.rdm.draw2d.text;

import java.util.Collections;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Places an ordinary figure inside a line as one box of its preferred size, sitting on the
 * baseline. It counts as one character: offset 0 is before it and offset 1 after it.
 */
public class FlowAdapter extends FlowFigure {

	private final ContentBox box = new ContentBox(0, 0, 0);

	boolean usesLayoutManager() {
		return true;
	}

	void layoutInline(LineContext context) {
		Dimension size = getPreferredSize();
		// Breaks only when the line already has content, so an adapter wider than the line sits
		// alone on a line instead of breaking endlessly.
		if (context.isOccupied() && size.width > context.getRemainingWidth())
			context.endLine();
		box.width = size.width;
		// The whole height lies above the baseline, so the figure's bottom rests on it.
		box.ascent = size.height;
		box.descent = 0;
		context.add(box);
	}

	void commitBounds() {
		setBounds(getBoxBounds());
	}

	/**
	 * Its children are laid out by its layout manager inside the new bounds.
	 */
	public void setBounds(Rectangle rect) {
		super.setBounds(rect);
		invalidate();
	}

	public int getBaseline() {
		return box.getBaseline();
	}

	/**
	 * The bounds of the box this figure takes on its line.
	 */
	public Rectangle getBoxBounds() {
		return box.toRectangle();
	}

	private int sideNearest(int x) {
		// Left half gives 0, right half 1; with x 10 and width 20, x 19 gives 0 and x 20 gives 1.
		return x < box.getX() + box.getWidth() / 2 ? 0 : 1;
	}

	/**
	 * Returns 0 or 1, the side nearest the point, when this figure comes closer to the point than
	 * the given proximity, which is then updated; otherwise -1.
	 */
	public int getOffset(Point p, Dimension proximity) {
		Rectangle r = getBoxBounds();
		// Zero when the point lies within the box's span on that axis.
		int h = p.x < r.x ? r.x - p.x : Math.max(0, p.x - r.right());
		int v = p.y < r.y ? r.y - p.y : Math.max(0, p.y - r.bottom());
		// Vertical distance ranks first and horizontal only breaks ties; with proximity 50 by 3, a
		// box at v 3 and h 10 wins, one at v 4 loses.
		if (v < proximity.height || (v == proximity.height && h < proximity.width)) {
			proximity.height = v;
			proximity.width = h;
			return sideNearest(p.x);
		}
		return -1;
	}

	/**
	 * Returns the side nearest the point's x position when this figure sits on a line below (or
	 * above) the point; otherwise -1.
	 */
	public int getLineOffset(Point p, boolean forward) {
		// forward means searching the line below the point, so the baseline must lie below y;
		// backward, above it.
		if (forward ? getBaseline() > p.y : getBaseline() < p.y)
			return sideNearest(p.x);
		return -1;
	}

	/**
	 * The caret before (offset 0) or after the figure, in absolute coordinates.
	 */
	public CaretInfo getCaretPlacement(int offset, boolean trailing) {
		Rectangle r = getBoxBounds();
		// The caret spans the whole box height with no descent, matching the box's own ascent and
		// descent.
		CaretInfo info = new CaretInfo(offset == 0 ? r.x : r.right(), r.y, r.height, 0);
		translateToAbsolute(info);
		return info;
	}

	protected void paintClientArea(Graphics graphics) {
		super.paintClientArea(graphics);
		if (isSelected())
			paintSelection(graphics);
	}

	protected void paintSelection(Graphics graphics) {
		// Alpha 100 of 255 lets the figure show through the selection colour.
		graphics.setAlpha(100);
		graphics.setBackgroundColor(ColorConstants.menuBackgroundSelected);
		graphics.fillRectangle(getBounds());
	}

	protected void paintBorder(Graphics graphics) {
		// The adapter's single box is the only box its flow border paints around.
		if (getFlowBorder() != null)
			paintFlowBorder(graphics, Collections.singletonList(box));
		else
			super.paintBorder(graphics);
	}
}
