/*
 * Builds a panel: an outer rectangle with the list background colour whose vertical toolbar layout
 * stretches its single white child, contents, across the full width. Contents is laid out by an
 * AdaptiveGridLayout.
 */
package com.ibm.rdm.ui.sidebar;

import com.ibm.rdm.ui.figures.AdaptiveGridLayout;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.swt.widgets.Control;

public class ProjectMembersFigure extends RectangleFigure {

	/**
	 * Package-visible, so code in the same package can reach it.
	 */
	RectangleFigure contents;

	public ProjectMembersFigure(Control invisismember) {
		setBackgroundColor(ColorConstants.listBackground);
		setFill(true);
		setOpaque(true);
		setOutline(false);
		ToolbarLayout layout = new ToolbarLayout();
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);

		contents = new RectangleFigure();
		contents.setBackgroundColor(ColorConstants.white);
		contents.setFill(true);
		contents.setOpaque(true);
		contents.setOutline(false);
		// Gets the Control and the same width ProjectMemberFigure uses as its width hint, which is
		// the larger of the widest role name and the image width.
		AdaptiveGridLayout gridLayout2 = new AdaptiveGridLayout(contents, invisismember, Math.max(ProjectMemberFigure.calculateLongestRoleLength(), ProjectMemberFigure.MAX_USER_IMAGE_WIDTH));
		gridLayout2.marginWidth = 0;
		gridLayout2.marginHeight = 0;
		gridLayout2.verticalSpacing = 8;
		contents.setLayoutManager(gridLayout2);
		add(contents);
	}

}
