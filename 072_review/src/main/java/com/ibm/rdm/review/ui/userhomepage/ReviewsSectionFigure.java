/*
 * Renders the reviews section as a bordered figure whose header is a ReviewsSectionHeader and
 * whose body is a white ReviewsSectionContents, both produced by the factory methods overridden
 * here. The figure and its content area each use a vertical ToolbarLayout. The figure's own layout
 * sizes every child to the width it is offered, not to the child's natural width.
 */
package com.ibm.rdm.review.ui.userhomepage;

import com.ibm.rdm.ui.explorer.userdashboard.figures.RightColumnSectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionContent;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionHeader;
import com.ibm.rdm.ui.figures.GroupFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

public class ReviewsSectionFigure extends RightColumnSectionFigure
{
	/**
	 * Vertical or horizontal ToolbarLayout that changes only how wide each child says it wants to
	 * be.
	 */
	class ReviewsSectionToolbarLayout extends ToolbarLayout
	{
		public ReviewsSectionToolbarLayout()
		{
			super();
		}
		
		public ReviewsSectionToolbarLayout(boolean isHorizontal)
		{
			super(isHorizontal);
		}

		/**
		 * Keeps the child's preferred height but replaces its width. With no width hint (draw2d
		 * passes -1) the width becomes 0, so wide children do not widen the section. With a hint
		 * of 250 every child reports width 250, with the height it computes for 250.
		 */
		protected Dimension getChildPreferredSize(IFigure child, int wHint, int hHint)
		{
			Dimension dim = child.getPreferredSize(wHint, hHint);

			if (wHint == -1)
			{
				dim.width = 0;
			}
			else
			{
				dim.width = wHint;
			}

			return dim;
		}
	}

	public ReviewsSectionFigure(GraphicalEditPart part, String title, Font boldFont)
	{
		super(part, title, boldFont);
		setBorder(new MarginBorder(2));
		// The no-argument ToolbarLayout stacks the header and contents vertically.
		ReviewsSectionToolbarLayout manager = new ReviewsSectionToolbarLayout();
		setLayoutManager(manager);
	}
	@Override
	protected RGB getContentBGColor()
	{
		return ColorConstants.white.getRGB();
	}
    protected SectionHeader createSectionHeader(String title, GraphicalEditPart part) {
        return new ReviewsSectionHeader(title, part, getHeaderBGColor(), part.getViewer().getResourceManager());
    }
    protected SectionContent createSectionContents(ResourceManager manager) {
        return new ReviewsSectionContents(manager, getContentBGColor());
    }
	class ReviewsSectionContents extends SectionContent {
		
		private ResourceManager manager;
		public ReviewsSectionContents(ResourceManager manager, RGB color){
			super(manager, color);
			this.manager = manager;
			// The cast assumes SectionContent already installs a ToolbarLayout; any other manager
			// fails with ClassCastException. Zero spacing, a stretched minor axis and a zero
			// margin make the rows fill the full width with no gaps.
			ToolbarLayout layout = (ToolbarLayout) getLayoutManager();
			layout.setSpacing(0);
			layout.setStretchMinorAxis(true);
			setBorder(new MarginBorder(0));
		}
		@Override
		public void add(IFigure figure, Object constraint, int index) {
			if(index > 0 ){
				IFigure figure1 = (IFigure) getChildren().get(index-1);
				manager.createColor(GroupFigure.CONTENT_SEPARATOR_COLOR);
			}
			super.add(figure, constraint, index);
		}
	}
}
