package com.ibm.rdm.ui.figures;

import com.ibm.rdm.template.TemplateEntry;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;

/**
 * Clickable link showing a template's short name; it draws an underline and changes color while
 * the mouse is over it.
 */
public class LinkedTemplateFigure extends Figure {

	public static Color DEFAULT_LINK_COLOR = new Color(null,49,106,197);
	private HyperlinkLabel templateLabel;
	private ResourceManager resourceManager;
	private boolean isResourceManagerLocal;
	private TemplateEntry template;
	
	/**
	 * Use this constructor for quick and dirty, non-performance-critical scenarios.
	 * It instantiates a new {@link LocalResourceManager} instance backed by the
	 * JFace resources.
	 * <div style="padding: 1em; border-left: 5px solid red"><strong>REMEMBER:</strong>
	 * Make sure to dispose of the resource manager when finished with it in order to
	 * avoid memory leaks!  Since this constructor instantiates the resource manager,
	 * this class will automatically dispose of the resource manager upon receiving a
	 * call to {@link Figure#removeNotify()}.
	 * </div>
	 */
	public LinkedTemplateFigure(TemplateEntry template) {
		this(template, new LocalResourceManager(JFaceResources.getResources()));
		// Set after the delegated constructor returns, so removeNotify disposes only a manager
		// this figure created itself and never one passed in by the caller.
		this.isResourceManagerLocal = true;
	}
	
	/**
	 * 
	 * @param template the template entry we want to get the component label for
	 * @param resourceManager Use this resource manager to manage any figure resources
	 * (Colors, Fonts, etc.).
	 */
	public LinkedTemplateFigure(TemplateEntry template, ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
		this.template = template;
		String name = template.getShortName();
		templateLabel = new HyperlinkLabel(name);
		templateLabel.setLabelAlignment(PositionConstants.LEFT);
		templateLabel.setForegroundColor(DEFAULT_LINK_COLOR);
		setCursor(Cursors.HAND);
		
		// Hover state is kept on the label, and every motion event is also passed on to the
		// parent. A parent that relies on motion events therefore keeps getting them even while
		// the pointer is over this figure.
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseEntered(MouseEvent me) {
				templateLabel.setMouseOver(true);
				getParent().handleMouseEntered(me);
			}
			public void mouseExited(MouseEvent me) {
				templateLabel.setMouseOver(false);
				getParent().handleMouseExited(me);
			}
			public void mouseDragged(MouseEvent me) {
				getParent().handleMouseDragged(me);
			}
			public void mouseHover(MouseEvent me) {
				getParent().handleMouseHover(me);
			}
			public void mouseMoved(MouseEvent me) {
				getParent().handleMouseMoved(me);
			}
		});
		
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		
		// StackLayout makes the label fill this figure's whole client area.
		setLayoutManager(new StackLayout());
		add(templateLabel);
	}

	/**
	 * In both branches the label gets DEFAULT_LINK_COLOR again, so any color set earlier through
	 * setForegroundColor is lost whenever enablement changes.
	 */
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		
		if (!value) {
			templateLabel.setEnabled(false);
			templateLabel.setForegroundColor(DEFAULT_LINK_COLOR);
			setCursor(Cursors.ARROW);
			
		}
		else {
			templateLabel.setEnabled(true);
			templateLabel.setForegroundColor(DEFAULT_LINK_COLOR);
			setCursor(Cursors.HAND);
		}
		
	}

	public HyperlinkLabel getLabel() {
		return templateLabel;
	}

	public TemplateEntry getTemplate() {
		return template;
	}
	
	/**
	 * Disposes the manager before the figure is detached. A figure that is removed and added again
	 * must not keep using resources from a local manager.
	 */
	public void removeNotify() {
		if (this.isResourceManagerLocal)
			this.resourceManager.dispose();
		
		super.removeNotify();
	}
	
	/**
	 * Updates both the visible label and the underlying template entry, so the entry's short name
	 * follows the label.
	 */
	public void rename(String newName) {
		getLabel().setText(newName);
		getTemplate().setShortName(newName);
		getLabel().repaint();
	}

	public void setForegroundColor(Color fg) {
		templateLabel.setForegroundColor(fg);
	}
	
	
	/**
	 * Label that paints itself light gray while armed and in the system hyperlink color while
	 * hovered, each only when it is enabled.
	 */
	private class HyperlinkLabel extends Label {

		private boolean armed;
		private boolean mouseOver;

		public HyperlinkLabel() {
			super();
		}
		public HyperlinkLabel(String string) {
			super(string);
		}
		public HyperlinkLabel(String string, Image image) {
			super(string, image);
		}
		protected void paintFigure(Graphics g) {
			if (isEnabled() && isArmed()) {
				g.setForegroundColor(ColorConstants.lightGray);
			} else if (isEnabled() && isMouseOver()) {
				g.setForegroundColor(JFaceColors.getHyperlinkText(null));
			}
			
			super.paintFigure(g);
			// Draws the underline one pixel below the text baseline. The baseline is found as font
			// height minus leading, measured from the top of the text bounds. For example, height
			// 15 and leading 2 give an underline 14 pixels below the top of the text.
			if (isEnabled() && isMouseOver() && getText().length() > 0) {
				 Point offset = getTextBounds().getLocation();
				 Dimension d = getSubStringTextSize();
				 FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
				 offset.y += fm.getHeight() - fm.getLeading() + 1;
				 g.drawLine(offset, offset.getTranslated(d.width, 0));
			}
			
		} 
		public boolean isArmed() {
			return armed;
		}
		public void setArmed(boolean armed) {
			this.armed = armed;
		}	
		
		public boolean isMouseOver() {
			return mouseOver;
		}
		public void setMouseOver(boolean mouseOver) {
			this.mouseOver = mouseOver;
			repaint();
		}
	}
	
}
