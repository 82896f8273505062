/*
 * Builds a dashboard section whose body is a single search row: an SWT text field hosted by
 * TextControlFigure in the center and a search icon on the right, framed by a thin gray line. The
 * superclass constructor builds the header and body first, and this constructor then replaces the
 * body's layout and fills it. The three color overrides are called from that superclass
 * constructor, so they run before any field of this class is set.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;

public class SearchSectionFigure extends SectionFigure {
	private final static ColorDescriptor LINE_BORDER_COLOR=ColorDescriptor.createFrom(new RGB(0xa5,0xac,0xb2));
	private TextControlFigure searchField;

	public SearchSectionFigure(GraphicalEditPart part, String title, Font boldFont, Repository repo) {
		super(part, title, boldFont);
		Figure container = new Figure();
		// A one-pixel gray line plus 3 px of margin at top and bottom; the color is created
		// through the viewer's resource manager.
		Border border = new CompoundBorder(new LineBorder(part.getViewer().getResourceManager().createColor(LINE_BORDER_COLOR),1),new MarginBorder(3,0,3,0));
		container.setBorder(border);
		BorderLayout layout = new BorderLayout();
		container.setLayoutManager(layout);
		searchField = new TextControlFigure((Composite) part.getViewer().getControl(), repo);
		// The text widget is an SWT control and not a figure, so it is disposed when the edit part
		// deactivates.
		part.addEditPartListener(new EditPartListener.Stub() {
			public void partDeactivated(EditPart editpart) {
				searchField.dispose();
			}
		});
		container.add(searchField, BorderLayout.CENTER);
		ResourceManager manager = part.getViewer().getResourceManager();
		ImageFigure figure = new ImageFigure(manager.createImage(Icons.SEARCH_FIELD));
		container.add(figure, BorderLayout.RIGHT);
		ToolbarLayout toolLayout = new ToolbarLayout();
		// Stretching the minor axis lets the search row take the section's full width instead of
		// its preferred width.
		toolLayout.setStretchMinorAxis(true);
		getSectionContents().setLayoutManager(toolLayout);
		getSectionContents().add(container);
	}
	
	@Override
	protected RGB getHeaderBGColor() {
		return UserDashboardColorConstants.SECTION_SEARCH_HEADER_BG_COLOR;
	}
	@Override
	protected RGB getOutlineColor() {
		return UserDashboardColorConstants.SECTION_SEARCH_BORDER_COLOR;
	}
	@Override
	protected RGB getContentBGColor() {
		return UserDashboardColorConstants.SECTION_SEARCH_CONTENTS_BG_COLOR;
	}
}
