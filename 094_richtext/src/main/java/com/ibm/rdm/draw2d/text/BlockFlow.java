package com.ibm.rdm.draw2d.text;

import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

/**
 * A block: its inline children are broken into lines inside its insets and its block children are
 * stacked between those lines, all at the block's full width.
 */
public class BlockFlow extends FlowFigure {

	private int alignment = PositionConstants.NONE;

	public int getHorizontalAligment() {
		return alignment;
	}

	/**
	 * Sets how lines are aligned: PositionConstants.CENTER, RIGHT or ALWAYS_RIGHT; any other value
	 * aligns them left.
	 */
	public void setHorizontalAligment(int value) {
		if (alignment == value)
			return;
		// Revalidates only on a real change, so setting the same value causes no new layout.
		alignment = value;
		revalidate();
	}

	boolean isBlock() {
		return true;
	}

	/**
	 * Children are placed relative to the client area.
	 */
	protected boolean useLocalCoordinates() {
		return true;
	}

	int layoutBlock(int x, int y, int width) {
		int[] size = layoutContent(width);
		// Takes the full given width and the height with insets, but returns only the width its
		// content needed.
		setBounds(new Rectangle(x, y, width, size[1]));
		return size[0];
	}

	/**
	 * Lays the children out in the client area of a block of the given width and returns the
	 * width the content needed and the height of the block, both including the insets.
	 */
	int[] layoutContent(int width) {
		Insets insets = getInsets();
		// Zero because children use local coordinates, relative to the client area.
		int left = 0;
		// Clamped at zero so insets wider than the block never give a negative line width.
		int available = Math.max(0, width - insets.getWidth());
		LineContext context = new LineContext(left, 0, available, alignment);
		List children = getChildren();
		for (int i = 0; i < children.size(); i++) {
			IFigure child = (IFigure) children.get(i);
			if (!(child instanceof FlowFigure) || !child.isVisible())
				continue;
			FlowFigure flow = (FlowFigure) child;
			if (flow.isBlock()) {
				// Closes the open line; the block starts at its bottom, and the lines after it
				// resume below the block.
				int top = context.finish();
				context.include(flow.layoutBlock(left, top, available));
				context.skipTo(top + flow.getBounds().height);
			} else {
				flow.layoutInline(context);
			}
		}
		int bottom = context.finish();
		// Inline children commit only after the last line is finished, so the boxes they sit in
		// are final.
		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			if (child instanceof FlowFigure && !((FlowFigure) child).isBlock())
				((FlowFigure) child).commitBounds();
		}
		// With insets of 5 on every side, extent 100 and bottom 40, this returns {110, 50}.
		return new int[] { context.getExtent() + insets.getWidth(), bottom + insets.getHeight() };
	}

	/**
	 * The narrowest width the content can take, that of its widest word or child.
	 */
	int getMinimumContentWidth() {
		// A width of 1 breaks at every chance, so the extent is that of the widest piece that
		// cannot break.
		return layoutContent(1)[0];
	}

	protected void paintBorder(Graphics graphics) {
		FlowBorder border = getFlowBorder();
		if (border == null) {
			super.paintBorder(graphics);
			return;
		}
		Rectangle where = getBounds().getCopy();
		if (border instanceof AbstractFlowBorder)
			((AbstractFlowBorder) border).paint(this, graphics, where, SWT.LEFT | SWT.RIGHT,
					new ContentBox(where.width, where.height, 0) {
						{
							// The box spans the whole block: ascent is the full height, descent 0,
							// and the baseline at the bottom.
							x = getBounds().x;
							baseline = getBounds().bottom();
						}
					});
		else
			border.paint(this, graphics, where, SWT.LEFT | SWT.RIGHT);
	}
}
