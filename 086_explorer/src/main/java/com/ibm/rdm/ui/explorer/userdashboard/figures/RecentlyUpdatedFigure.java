/*
 * Builds the recently-updated section with a fixed localized title, the right-column header and
 * outline colors, and its own content background. Its contents stack children vertically, two
 * pixels apart and stretched to full width. Its header is a RecentlyUpdatedHeaderFigure that
 * carries the view-switching buttons.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;

import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

public class RecentlyUpdatedFigure extends SectionFigure {
	public RecentlyUpdatedFigure(GraphicalEditPart part, Font boldFont) {
		super(part, ExplorerMessages.RecentlyUpdatedHeaderFigure_0, boldFont);
	}
	
	@Override
	protected SectionContent createSectionContents(ResourceManager resourceManager) {
		// The Customization supplies the layout in place of the default one;
		// setStretchMinorAxis(true) makes each row fill the column width.
		return new SectionContent(resourceManager, getContentBGColor(), new SectionContent.Customization(){

			public LayoutManager createLayout() {
				ToolbarLayout layout = new ToolbarLayout();
				layout.setStretchMinorAxis(true);
				layout.setSpacing(2);
				return layout;
			}});
	}

	protected SectionHeader createSectionHeader(String title, GraphicalEditPart editPart)
	{
		// Passes the viewer's resource manager so the header can create the images its buttons
		// need.
		return new RecentlyUpdatedHeaderFigure(title, editPart, getHeaderBGColor(), editPart.getViewer().getResourceManager());
	}
	
	@Override
	protected RGB getContentBGColor() {
		return UserDashboardColorConstants.SECTION_RECENTLY_UPDATED_CONTENTS_BG_COLOR;
	}

	@Override
	protected RGB getHeaderBGColor() {
		return UserDashboardColorConstants.SECTION_RIGHT_HEADER_BG_COLOR;
	}

	@Override
	protected RGB getOutlineColor() {
		return UserDashboardColorConstants.SECTION_RIGHT_BORDER_COLOR;
	}

}
