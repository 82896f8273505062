/*
 * Builds the recent-comments section of the right dashboard column with a white content area, a
 * comments-specific header and its own layout. Its contents figure draws a one-pixel line under an
 * entry when another entry is inserted at a positive index right after it. As a result, entries
 * are divided by lines and the last entry has none.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.userdashboard.editparts.RecentCommentsToolbarLayout;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.gef.figures.OneLineBorder;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

public class RecentCommentsSectionFigure extends RightColumnSectionFigure {

	public RecentCommentsSectionFigure(GraphicalEditPart editPart, String title, Font boldFont) {
		super(editPart, title, boldFont);
		// Puts a two-pixel margin around the whole section.
		setBorder(new MarginBorder(2));
		setLayoutManager(new RecentCommentsToolbarLayout());
	}
	
	protected RGB getContentBGColor()
	{
		return ColorConstants.white.getRGB();
	}

	protected SectionHeader createSectionHeader(String title, GraphicalEditPart editPart) {
		return new CommentsSectionHeader(title, editPart, getHeaderBGColor());
	}

	@Override
	protected SectionContent createSectionContents(ResourceManager resourceManager) {
		// The contents take the white background from getContentBGColor, not the right-column
		// default.
		return new RecentCommentSectionContents( resourceManager,getContentBGColor());
	}
	
	/**
	 * Section contents with no spacing between rows. The constructor casts the inherited layout,
	 * so the base SectionContent must have installed a ToolbarLayout.
	 */
	class RecentCommentSectionContents extends SectionContent
	{

		private ResourceManager manager;

		public RecentCommentSectionContents(ResourceManager resourceManager, RGB defaultBGColor) {
			super(resourceManager, defaultBGColor);
			manager = resourceManager;
			ToolbarLayout layout = (ToolbarLayout) getLayoutManager();
			layout.setSpacing(0);
			setBorder(new MarginBorder(0));
		}
		
		/**
		 * Only a positive index draws a line, on the child just before the insert slot, and that
		 * line replaces any border the child had. Example: inserting at index 2 puts the line
		 * under the entry at index 1. Index 0, or -1 for an append, leaves all borders unchanged.
		 */
		@Override
		public void add(IFigure figure, Object constraint, int index) {
			if(index>0)
			{
				IFigure previousChild = (IFigure) getChildren().get(index-1);
				Color color = manager.createColor(GroupFigure.CONTENT_SEPARATOR_COLOR);

				Border newBorder = new OneLineBorder(color, 1, PositionConstants.BOTTOM);
				previousChild.setBorder(newBorder);
				
			}
			super.add(figure, constraint, index);
		}
	}
}
