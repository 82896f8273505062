/*
 * Base for right-column dashboard sections, fixing their outline, header and content colors to the
 * right-column constants. Subclasses can override a single hook, as RecentCommentsSectionFigure
 * does with its white content background.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

public class RightColumnSectionFigure extends SectionFigure {

	public RightColumnSectionFigure(GraphicalEditPart editPart, String title, Font boldFont) {
		super(editPart, title, boldFont);
	}

	protected RGB getOutlineColor() {
		return UserDashboardColorConstants.SECTION_RIGHT_BORDER_COLOR;
	}

	protected RGB getHeaderBGColor() {
		return UserDashboardColorConstants.SECTION_RIGHT_HEADER_BG_COLOR;
	}

	protected RGB getContentBGColor() {
		return UserDashboardColorConstants.SECTION_RIGHT_CONTENTS_BG_COLOR;
	}

}
