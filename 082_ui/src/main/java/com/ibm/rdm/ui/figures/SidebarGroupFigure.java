/*
 * Styles a group with a header for a sidebar, built on GroupFigure from either a title or a
 * recent-activity time frame. It gives the header label a margin and the system list foreground
 * color, and supplies its own header border and header label color.
 */
package com.ibm.rdm.ui.figures;

import com.ibm.rdm.repository.client.query.RecentActivityUtil;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SidebarGroupFigure extends GroupFigure {
	public static final RGB BOTTOM_HEADER_GRADIENT = new RGB(251,252,250);


	public SidebarGroupFigure(RecentActivityUtil.RecentActivityTimeFrame howRecent, ResourceManager rManager) {
		// The title is the time frame's text with the literal "(...)" appended.
		this(RecentActivityUtil.getHowRecentTitle(howRecent, false)+"(...)", rManager); //$NON-NLS-1$
	}


	/**
	 * Create a new {@link SidebarGroupFigure} instance.
	 * 
	 * @param title The group header title.
	 * @param rManager The resource manager for the figure's resources.
	 */
	public SidebarGroupFigure(String title, ResourceManager rManager) {
		super(title, rManager);
		label.setBorder(new MarginBorder(4));
		label.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		// This runs after super(...), so the figure ends up with no border whatever the superclass
		// constructor set.
		setBorder(null);
	}
	
	@Override
	protected Border doGetHeaderFigureBorder() {
		return new MarginBorder(2, 4, 2, 4);
	}
	
	@Override
	protected Color doGetHeaderLabelColor() {
		return ColorConstants.black;
	}
	
	
}
