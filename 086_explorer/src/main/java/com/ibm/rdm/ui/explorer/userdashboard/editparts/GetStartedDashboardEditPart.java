/*
 * Builds the dashboard's welcome section: a getting-started section figure holding a title and a
 * two-column grid of icon and text links, each of which opens an editor on a link string.
 * createFigure derives its fonts from the parent edit part's figure and calls createLink once per
 * link. Each createLink call adds exactly two grid cells, so every icon stays on the same row as
 * its text. A click on an icon, on a link title or on the trailing link goes to the same link
 * string. The nested border class paints a bullet in a left margin beside flow text.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;
import com.ibm.rdm.ui.explorer.userdashboard.figures.GettingStartedSectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionContent;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutListener;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.AbstractFlowBorder;
import org.eclipse.draw2d.text.FlowBox;
import org.eclipse.draw2d.text.FlowFigure;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.InlineFlow;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class GetStartedDashboardEditPart extends DashboardRefreshEditpart {
	/**
	 * Foreground color of each link title built by GetStartedResourceNameFigure; the color object
	 * itself is created through the viewer's resource manager.
	 */
	public static final RGB LINK_TITLE_FOREGROUND = new RGB(255, 126, 56);

	/**
	 * Needs a parent and a viewer already set, since the bold font is derived from the parent's
	 * figure and colors, fonts and images all come from the viewer's resource manager.
	 */
	protected IFigure createFigure() {
		ResourceManager rm = getViewer().getResourceManager();
		IFigure firstSection = ((GraphicalEditPart) getParent()).getFigure();
		Font boldFont = UserDashboardUtil.getBoldFont(firstSection, rm);

		SectionFigure figure = new GettingStartedSectionFigure(this, ExplorerMessages.GetStartedDashboardEditPart_Welcome, boldFont);
		
		SectionContent content = figure.getSectionContents(); 
		content.setBorder(new MarginBorder(5));

		FlowPage titlePage = new FlowPage();
		content.add(titlePage);
		
		TextFlow title = new TextFlow(ExplorerMessages.GetStartedDashboardEditPart_Get_Started);
		title.setForegroundColor(rm.createColor(UserDashboardColorConstants.SECTION_HEADER_FOREGROUND));
		titlePage.add(title);
		
		
		IFigure linksFigure = new Figure();
		// Two columns, not forced to equal width: icons go in the first column and text figures in
		// the second, filled row by row in the order they are added.
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.horizontalSpacing = 10;
		linksFigure.setLayoutManager(gl);
		content.add(linksFigure);
		
		createLink(linksFigure, Icons.GS_USERDASH_OVERVIEW, 
				ExplorerMessages.GettingStartedLinkFigure_0,
				ExplorerMessages.GettingStartedLinkFigure_3,
				ExplorerMessages.GettingStartedLinkFigure_Overview); 

		createLink(linksFigure, Icons.GS_USERDASH_TOUR, 
				ExplorerMessages.GettingStartedLinkFigure_1,
				ExplorerMessages.GettingStartedLinkFigure_4,
				ExplorerMessages.GettingStartedLinkFigure_Tour);

		createLink(linksFigure, Icons.GS_USERDASH_TUTORIALS, 
				ExplorerMessages.GettingStartedLinkFigure_2, 
				ExplorerMessages.GettingStartedLinkFigure_5,
				ExplorerMessages.GetStartedDashboardEditPart_Tutorial_Link);
		
		// Invalidate the links whenever the enclosing figure has been laid out
		((AbstractGraphicalEditPart) getParent().getParent()).getFigure().addLayoutListener(new LayoutListener.Stub() {
			// Runs after each layout of the grandparent edit part's figure; invalidating the whole
			// links subtree makes the grid and its wrapped text compute their sizes again on the
			// next validation instead of reusing cached sizes.
			public void postLayout(IFigure container) {
				linksFigure.invalidateTree();
			}
		});
		
		return figure;
	}

	/**
	 * Adds one row: the clickable icon in a cell that grabs no extra space, then the
	 * title-and-description figure, which grabs both horizontal and vertical space. The same link
	 * string goes to both.
	 */
	protected void createLink(IFigure linksFigure, ImageDescriptor icon,
			String linkLabel, String linkDesc, String link) {
		linksFigure.add(createLinkedIcon(icon, link), new GridData(SWT.FILL,
				SWT.BEGINNING, false, false));
		linksFigure.add(new GetStartedResourceNameFigure(linkLabel, linkDesc, link, ((GraphicalEditPart) getParent()).getFigure()), new GridData(SWT.FILL,
				SWT.BEGINNING, true, true));
	}

	/**
	 * The icon is a label with a hand cursor. Pressing it consumes the mouse event so it goes no
	 * further, then opens the editor for the link under a busy cursor.
	 */
	private IFigure createLinkedIcon(ImageDescriptor linkIcon, final String link) {
		Label image = new Label(getViewer().getResourceManager().createImage(linkIcon));
		image.setCursor(Cursors.HAND);
		image.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				me.consume();
				BusyIndicator.showWhile(Display.getDefault(),new Runnable() {
								
					public void run() {
						URI uri = URI.createURI(link);						
						EditorInputHelper.openEditor(uri);
					}
				});	
			}
		});

		
		return image;
	}

	
	
	/**
	 * Reserves 40 pixels on the left of a flow figure and paints a 6 by 6 bullet in that margin.
	 * paint casts the figure to InlineFlow and reads its first fragment, so the border fits only
	 * inline flows that hold at least one fragment.
	 */
	class BulletBorder extends AbstractFlowBorder {
	
		public Insets getInsets(IFigure figure) {
			return new Insets(0, 40, 0, 0);
		}
	
		public void paint(FlowFigure figure, Graphics g, Rectangle where, int sides, FlowBox box) {
			int nestingLevel = 1; 
			Rectangle bull = getPaintRectangle(figure, IFigure.NO_INSETS);
	
			// With nestingLevel 1 the bullet starts 1*40-20 = 20 pixels into the 40 pixel margin.
			bull.x += nestingLevel * 40 - 20;
			bull.width = 6;
			bull.height = 6;
	
			int baseline = ((FlowBox) ((InlineFlow) (Object) figure).getFragments().get(0)).getBaseline();
	
			// Moves the bullet so its bottom edge sits one pixel above the text baseline: for a
			// baseline of 12, y grows by 12-6-1 = 5.
			bull.y += baseline - bull.height - 1;
	
			g.setBackgroundColor(ColorConstants.black);
			g.setForegroundColor(ColorConstants.black);
	
			g.setAntialias(SWT.ON);
			
			// The shape follows nestingLevel modulo 4; with the level fixed at 1 the result is a
			// filled oval.
			int mod = (nestingLevel % 4);
			
			if (mod == 1) 
				g.fillOval(bull);
			else if (mod == 2) 
				g.drawOval(bull);
			else if (mod == 3) 
				g.fillRectangle(bull);
			else 
				g.drawRectangle(bull);

			g.setAntialias(SWT.OFF);
		}
	}

	/**
	 * Stacks its parts vertically, aligned top-left: the link title in the font from
	 * getModifiedFont, then the description in a flow page with an 8 pixel top margin so it wraps
	 * to the available width, then a second link to the same target.
	 */
	class GetStartedResourceNameFigure extends Figure {
		public GetStartedResourceNameFigure(String title, String desc, String link, IFigure parentFigure) {
			ToolbarLayout layout = new ToolbarLayout(false); 
			layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
			setLayoutManager(layout);
			
			// Create the link to the artifact
			ResourceNameFigure titleFigure = new ResourceNameFigure(title, link);
			titleFigure.setForegroundColor(getViewer().getResourceManager().createColor(LINK_TITLE_FOREGROUND));
			titleFigure.setFont(UserDashboardUtil.getModifiedFont(parentFigure, 3, 1, getViewer().getResourceManager()));
			add(titleFigure);
			
			// create some spacing below the link
			FlowPage fPage = new FlowPage();
			fPage.setBorder(new MarginBorder(8, 0, 0, 0));
			add(fPage);
			
			TextFlow textFlow = new TextFlow(desc);
			fPage.add(textFlow);
			
			
			// Add in the link below the description
			add(new ResourceNameFigure(ExplorerMessages.GettingStartedLinkFigure_6, link));
		}
	}
}
