package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

/**
 * Collapsible section made of a header above a content area, stacked vertically by a
 * ToolbarLayout.
 */
public class SectionFigure extends RoundedRectangle {

	protected SectionHeader header;
	protected SectionContent contents;
	private Color outlineColor;
	/**
	 * Create a new Section Figure. The colors and paddings can be customized by
	 * overriding the appropriate getter method.
	 * 
	 * 
	 * @param part The edit part that this figure will correspond to
	 * @param title Title of the section
	 * @param boldFont Font used for the section header
	 */
	public SectionFigure(GraphicalEditPart part, String title, Font boldFont) {
		ResourceManager manager = part.getViewer().getResourceManager();
		
		//outer padding
		setBorder(new MarginBorder(2));
		// getOutlineColor is called from the constructor, so an override must not depend on
		// subclass fields, which are not yet set.
		outlineColor = manager.createColor(getOutlineColor());
		setBackgroundColor(ColorConstants.white);
		setLayoutManager(new ToolbarLayout());
				
		// Create the header
		header = createSectionHeader(title, part);
		header.setFont(boldFont);
		add(header);

		// Create the contents
		createContents(manager);
		
	}

	
	/**
	 * Overriders must still register contents with the header and add it, or collapsing and
	 * getSectionContents stop working.
	 */
	protected void createContents(ResourceManager manager) {
		// Create the contents
		contents = createSectionContents(manager);
		header.setCollapseFigure(contents);
		add(contents);
	}
	
	protected SectionContent createSectionContents(ResourceManager manager) {
		return	new SectionContent(manager, getContentBGColor());
	}
	
	protected SectionHeader createSectionHeader(String title, GraphicalEditPart part) {
		return new SectionHeader(title, part, getHeaderBGColor());
	}
	
	
	protected RGB getHeaderBGColor() {
		return UserDashboardColorConstants.SECTION_HEADER_BG_COLOR;
	}
	
	protected RGB getContentBGColor() {
		return UserDashboardColorConstants.SECTION_CONTENTS_BG_COLOR;
	}
	
	protected RGB getOutlineColor() {
		return UserDashboardColorConstants.SECTION_BORDER_COLOR;
	}
	
	public SectionContent getSectionContents(){
		return contents;
	}
	
	public SectionHeader getSectionHeader(){
		return header;
	}
	
	@Override
	public void paintFigure(Graphics g) {
		super.paintFigure(g);
		g.setForegroundColor(outlineColor);
		// Repaints the outline in the section's outline color over the default shape.
		outlineShape(g);
	}
}
