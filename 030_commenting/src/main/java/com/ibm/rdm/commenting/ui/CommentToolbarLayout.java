package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.draw2d.PatchedToolbarLayout;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * A toolbar layout for a line of a comment (number, glyphs, subject, reply count) that is never
 * wider than the width offered to it: the children then shrink towards their minimum sizes (a
 * label shortens its text with an ellipsis) instead of widening the comments sidebar.
 */
public class CommentToolbarLayout extends PatchedToolbarLayout {

	public CommentToolbarLayout() {
		super();
	}

	@Override
	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
		Dimension size = super.calculatePreferredSize(container, wHint, hHint);
		// A negative wHint means the width is unconstrained, and the size is left as it is. For
		// example, a preferred width of 260 with a wHint of 200 becomes 200.
		if (wHint >= 0 && size.width > wHint) {
			size.width = wHint;
		}
		return size;
	}
}
