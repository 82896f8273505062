package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * A toolbar layout for a list of RecentCommentFigures.  The width of each child entry
 * should be the full width of the content pane.
 *
 */
public class RecentCommentsToolbarLayout extends ToolbarLayout {

	public RecentCommentsToolbarLayout() {
		super();
	}
	
	public RecentCommentsToolbarLayout(boolean horizontal) {
		super(horizontal);
	}

	/**
	 * Given <code>wHint</code> represents the constraints a parent could impose
	 * on <code>child</code>. Returns the preferred size of a rectangle
	 * describing the bounds of <code>child</code>.
	 * 
	 * @param child
	 *            The child figure who's preferred size is being requested
	 * @param wHint
	 *            The width constraints determined by the parent of
	 * <i>child </i>.
	 * @param hHint
	 *            The height constraints determined by the parent of
	 * <i>child </i>.
	 * @return The preferred size of the child
	 */
	protected Dimension getChildPreferredSize(IFigure child, int wHint, int hHint) {
		// Width is overridden with the hint so each entry fills the content pane; an unconstrained
		// hint (-1) reports 0 width, which keeps entries from widening the pane.
		Dimension dim = child.getPreferredSize(wHint, hHint);
		if  (wHint == -1) {
			dim.width = 0;
		} else {
			dim.width = wHint;
		}
		
		return dim;	
	}
	
}
