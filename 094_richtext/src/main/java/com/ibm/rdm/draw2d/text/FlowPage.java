package com.ibm.rdm.draw2d.text;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The root of a flow: an ordinary figure whose flow children are laid out at its width. Its
 * preferred height is that of the content laid out at the width hint.
 */
public class FlowPage extends BlockFlow {

	private Dimension cachedSize;

	private int cachedWidth;

	public Dimension getPreferredSize(int wHint, int hHint) {
		// The cache holds for one width hint only; any other hint lays the content out again.
		if (cachedSize == null || cachedWidth != wHint) {
			// Integer.MAX_VALUE / 4 is at least FlowTableLayout.UNBOUNDED, so tables size their
			// columns to their content when there is no hint.
			int width = wHint >= 0 ? wHint : Integer.MAX_VALUE / 4;
			int[] size = layoutContent(width);
			cachedSize = new Dimension(wHint >= 0 ? wHint : size[0], size[1]);
			cachedWidth = wHint;
			// the children are placed again at the real bounds when the page is validated
			super.invalidate();
		}
		// A copy, so callers cannot change the cached size.
		return cachedSize.getCopy();
	}

	public Dimension getMinimumSize(int wHint, int hHint) {
		return new Dimension(0, getPreferredSize(wHint, hHint).height);
	}

	public void invalidate() {
		cachedSize = null;
		super.invalidate();
	}

	public void setBounds(Rectangle rect) {
		if (getBounds().equals(rect))
			return;
		// Only a width change rewraps the lines; a move or a height change keeps the layout.
		boolean resized = getBounds().width != rect.width;
		super.setBounds(rect);
		if (resized)
			super.invalidate();
	}

	protected void layout() {
		layoutContent(getBounds().width);
	}

	int layoutBlock(int x, int y, int width) {
		int[] size = layoutContent(width);
		// super.setBounds skips the invalidate this class does on a width change, since the
		// content was just laid out at this width.
		super.setBounds(new Rectangle(x, y, width, size[1]));
		return size[0];
	}
}
