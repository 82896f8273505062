/*
 * Gives the getting-started dashboard section its own header, outline and content colors, and uses
 * a GettingStartedSectionHeader as its header. Each color hook returns a fixed constant, so every
 * instance shares the same palette.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

public class GettingStartedSectionFigure extends SectionFigure {
	
	public GettingStartedSectionFigure(GraphicalEditPart editPart, String title, Font boldFont) {
		super(editPart, title, boldFont);
	}
	
	protected RGB getHeaderBGColor() {
		return UserDashboardColorConstants.SECTION_GETTING_STARTED_HEADER_BG_COLOR;
	}
	
	protected RGB getOutlineColor() {
		return UserDashboardColorConstants.SECTION_GETTING_STARTED_BORDER_COLOR;
	}
	
	protected RGB getContentBGColor() {
		return UserDashboardColorConstants.SECTION_GETTING_STARTED_CONTENTS_BG_COLOR;
	}

	
	
	/**
	 * The header gets the value getHeaderBGColor returns, so the header and the section use the
	 * same header color.
	 */
	protected SectionHeader createSectionHeader(String title, GraphicalEditPart editPart)
	{
		return new GettingStartedSectionHeader(title, editPart, getHeaderBGColor());
	}
	
}
