/*
 * Draws a background tile image holding three clickable entries, each an icon with a caption, that
 * open the overview, tour and help pages. Each page opens as an editor for a URI taken from a
 * message string. Each entry is a small figure whose own layout puts the icon on the left and the
 * caption beside it. The outer layout places the three entries at fixed x positions across an
 * 860-pixel row. Hovering an icon or caption turns the caption blue and sets a hand cursor on the
 * host composite, and pressing either part runs that entry's action.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.util.List;

import org.eclipse.draw2d.AbstractHintLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;

public class GettingStartedLinkFigure extends ImageFigure {
	
	/**
	 * Icon height, which is also the height each entry is given.
	 */
	private static final int IMAGE_HEIGHT = 106;
	/**
	 * Icon width; the caption starts right after it.
	 */
	private static final int IMAGE_WIDTH = 63;
	/**
	 * Vertical gap above the row of entries, and part of the fixed preferred height.
	 */
	private static final int OFFSET = 10;
	private static final int FULL_IMAGE_WIDTH = 860;
	/**
	 * Left and right margin of the 860-pixel row.
	 */
	private static final int MARGIN = 100;

	/**
	 * Host composite whose cursor changes while a link is hovered.
	 */
	private Composite parentComposite;
	
	public GettingStartedLinkFigure(ResourceManager resourceManager, Composite parent, UserDashboard dashboard) {
		super(resourceManager.createImage(Icons.GS_MID_TILE_DLG));
		parentComposite = parent;
		LinkLayoutManager layout = new LinkLayoutManager();
		
		setLayoutManager(layout);
	
		// The Runnable fields are already set here, because field initialisers run before the
		// constructor body. The layouts read children by index, so this add order fixes which link
		// is left, middle and right.
		addLinkFigure(resourceManager, Icons.GS_OVERVIEW, ExplorerMessages.GettingStartedLinkFigure_0, openOverview);
		addLinkFigure(resourceManager, Icons.GS_TOUR, ExplorerMessages.GettingStartedLinkFigure_1, openWebResources);
		addLinkFigure(resourceManager, Icons.GS_HELP, ExplorerMessages.GettingStartedLinkFigure_2, openHelp);
	}
	
	private Runnable openOverview = new Runnable() {
		public void run() {
			openOverview();
		}};

	private Runnable openWebResources = new Runnable() {
		public void run() {
			openWebResources();
		}};
		
	private Runnable openHelp = new Runnable() {
		public void run() {
			openHelp();
		}};
	
	/**
	 * Fixed size that ignores the hints: 860 wide and 106 + 10 = 116 high.
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		return new Dimension(FULL_IMAGE_WIDTH, IMAGE_HEIGHT + OFFSET);
	}

	/**
	 * Wraps the icon and caption in one figure, adds it as the next child, and gives both parts
	 * the same hover and press handling.
	 */
	protected IFigure addLinkFigure(ResourceManager resourceManager, ImageDescriptor imageDescriptor, final String labelText, final Runnable link) {
		Figure f = new Figure();
		LinkEntryLayout entryLayout = new LinkEntryLayout();
		f.setLayoutManager(entryLayout);
		
		
		final ImageFigure image = new ImageFigure(resourceManager.createImage(imageDescriptor));
		f.add(image);
		
		final Label label = new Label(labelText);
		label.setBorder(new MarginBorder(0, 5, 0, 0));
		FontDescriptor fontDesc = FontDescriptor.createFrom("Tahoma", 10, SWT.NORMAL);
		label.setFont(resourceManager.createFont(fontDesc));
		f.add(label);
		
		add(f);
		
		// Drags are treated as moves, and each move re-tests the icon's bounds to turn the
		// highlight on or off.
		image.addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseDragged(MouseEvent me) {
				mouseMoved(me);
			}
			public void mouseEntered(MouseEvent me) {
				activateLink(true, label);
			}
			public void mouseMoved(MouseEvent me) {
				if(image.containsPoint(me.getLocation())) {
					mouseEntered(me);
				}
				else {
					mouseExited(me);
				}
			}
			public void mouseExited(MouseEvent me) {
				activateLink(false, label);
			}
		});
		// Double-clicks are routed to the press handler, which runs the entry's action.
		image.addMouseListener(new MouseListener.Stub() {
			public void mouseDoubleClicked(MouseEvent me) {
				mousePressed(me);
			}
			public void mousePressed(MouseEvent me) {
				link.run();
			}
		});
		
		// The caption gets the same handling as the icon, so either part highlights and opens the
		// entry.
		label.addMouseMotionListener(new MouseMotionListener.Stub() {
			public void mouseDragged(MouseEvent me) {
				mouseMoved(me);
			}
			public void mouseEntered(MouseEvent me) {
				activateLink(true, label);
			}
			public void mouseMoved(MouseEvent me) {
				if(label.containsPoint(me.getLocation())) {
					mouseEntered(me);
				}
				else {
					mouseExited(me);
				}
			}
			public void mouseExited(MouseEvent me) {
				activateLink(false, label);
			}
		});
		label.addMouseListener(new MouseListener.Stub() {
			public void mouseDoubleClicked(MouseEvent me) {
				mousePressed(me);
			}
			public void mousePressed(MouseEvent me) {
				link.run();
			}
		});
		
		
		return f;
				
	}
	
	/**
	 * On gives a blue caption and a hand cursor; off gives black and the arrow. The cursor is set
	 * on the SWT composite, not on a figure, so it applies to the whole host control.
	 */
	protected void activateLink(boolean activate, Label label) {
		Color labelColor;
		Cursor cursor = null;
		
		if(activate) {
			cursor = Cursors.HAND;
			labelColor = ColorConstants.blue;
		}
		else {
			cursor = Cursors.ARROW;
			labelColor = (ColorConstants.black);
		}
		
		label.setForegroundColor(labelColor);
		
		parentComposite.setCursor(cursor);
	}
	
	/**
	 * Places the three entries by index on one row 10 pixels below the top, each 106 high and as
	 * wide as it prefers. The left entry sits at x 100 and the middle one at fixed x 399. The
	 * right one sits at 100 + 660 - 63 = 697, so its icon ends at the right margin.
	 */
	class LinkLayoutManager extends AbstractHintLayout {

		/**
		 * Defers to the container's getPreferredSize, which this figure overrides with a fixed
		 * size, so the call does not come back into the layout.
		 */
		protected Dimension calculatePreferredSize(IFigure container, int wHint,
				int hHint) {
			return container.getPreferredSize(wHint, hHint);
		}

		public void layout(IFigure container) {
			
			// getBounds resolves to the enclosing figure's bounds, since the layout class has none
			// of its own.
			Point top = getBounds().getTop();
			int imageWidth = FULL_IMAGE_WIDTH - (MARGIN * 2);
			IFigure f;
			
			List children = container.getChildren();
			f = (IFigure) children.get(0);
			Dimension size = f.getPreferredSize();		
			f.setBounds(new Rectangle(MARGIN, top.y + OFFSET, size.width, IMAGE_HEIGHT));
			
			f = (IFigure) children.get(1);
			size = f.getPreferredSize();
			f.setBounds(new Rectangle(399, top.y + OFFSET, size.width, IMAGE_HEIGHT));
			
			f = (IFigure) children.get(2);
			size = f.getPreferredSize();
			f.setBounds(new Rectangle(MARGIN + imageWidth - IMAGE_WIDTH, top.y + OFFSET, size.width, IMAGE_HEIGHT));			
		}
		
	}
	
	
	/**
	 * Expects the icon as child 0 and the caption as child 1. Width is icon plus caption plus 5,
	 * e.g. a 90-pixel caption gives 63 + 90 + 5 = 158; height is always 106.
	 */
	class LinkEntryLayout extends AbstractHintLayout {

		protected Dimension calculatePreferredSize(IFigure container, int wHint,	int hHint) {
			List children = container.getChildren();
			int width;
			int height;
			
			height = IMAGE_HEIGHT;
			Figure label = (Figure)children.get(1);
			int w = label.getPreferredSize().width;
			width = w + IMAGE_WIDTH + 5;
			
			return new Dimension(width, height);
		}

		public void layout(IFigure container) {
			Point loc = container.getClientArea().getTopLeft();
			List children = container.getChildren();
			
			ImageFigure fig  = (ImageFigure) children.get(0);
			fig.setBounds(new Rectangle(loc.x, loc.y, IMAGE_WIDTH, IMAGE_HEIGHT));
			
			Label label = (Label) children.get(1);
			Dimension labelSize = label.getPreferredSize();
			// The caption starts right after the icon and 26 pixels down; its 5-pixel left margin
			// border supplies the gap.
			label.setBounds(new Rectangle(loc.x + IMAGE_WIDTH, loc.y + 26, labelSize.width, labelSize.height));
		}
		
	}
	
	/**
	 * Turns the message string into an EMF URI and opens it in an editor.
	 */
	private void open(String href) {
		org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(href);
		EditorInputHelper.openEditor(uri);
	}
	
	private void openHelp() {
		open(ExplorerMessages.GetStartedDashboardEditPart_Tutorial_Link);
	}
	
	private void openOverview() {
		open(ExplorerMessages.GettingStartedLinkFigure_Overview);
	}
	
	private void openWebResources() {
		open(ExplorerMessages.GettingStartedLinkFigure_Tour);
	}
}
