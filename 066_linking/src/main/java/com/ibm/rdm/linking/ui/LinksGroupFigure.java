/*
 * Sidebar group figure that lays out its description children in one vertical column and paints no
 * separator line; the header and resources are handled by the parent class.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.draw2d.PatchedToolbarLayout;
import com.ibm.rdm.ui.figures.SidebarGroupFigure;

import org.eclipse.draw2d.LayoutManager;
import org.eclipse.jface.resource.ResourceManager;

public class LinksGroupFigure extends SidebarGroupFigure {

	public LinksGroupFigure(String headerName, ResourceManager rManager) {
		super(headerName, rManager);
	}
	
	protected LayoutManager doGetDescriptionFigureLayout() {
		PatchedToolbarLayout layout = new PatchedToolbarLayout(); 
		layout.setVertical(true);
		return layout;
	}
	
	@Override
	protected boolean shouldPaintSeparator() {
		return false;
	}
}
