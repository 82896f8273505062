package com.ibm.rdm.ui.explorer.sidebar.result.figures;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.ui.figures.GroupContentFigure;
import com.ibm.rdm.ui.figures.GroupFigure;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ResourceManager;

/**
 * The figure of one result of a sidebar section: a box with the result's contents, coloured when
 * the result is selected or highlighted. Subclasses add the contents; a part they register this
 * figure on as mouse motion listener highlights the result while the mouse is over it.
 */
public class SidebarResultFigure extends GroupContentFigure implements MouseMotionListener {

	protected SidebarSection sidebarSection;

	public SidebarResultFigure(ResourceManager resourceManager, SidebarSection sidebarSection) {
		super(resourceManager);
		this.sidebarSection = sidebarSection;
		// Opaque, so the figure fills its own bounds before the box and the contents are painted
		// over it.
		setOpaque(true);
	}

	public SidebarSection getSidebarSection() {
		return sidebarSection;
	}

	/**
	 * Draws the box around the result.
	 */
	@Override
	protected void paintClientArea(Graphics graphics) {
		super.paintClientArea(graphics);
		Rectangle bounds = getBounds().getCopy();
		// drawRectangle covers width + 1 by height + 1 pixels, so without the decrement the right
		// and bottom edges fall outside the bounds and are clipped. A 100 by 20 figure is drawn as
		// a 99 by 19 rectangle, which covers pixels 0 to 99 and 0 to 19.
		bounds.width--;
		bounds.height--;
		graphics.setForegroundColor(getColor(GroupFigure.BORDER_COLOR));
		graphics.drawRectangle(bounds);
	}

	/**
	 * Only entering and leaving change the highlight; the other motion events are ignored.
	 */
	public void mouseEntered(MouseEvent me) {
		highlight(true);
	}

	public void mouseExited(MouseEvent me) {
		highlight(false);
	}

	public void mouseDragged(MouseEvent me) {
	}

	public void mouseHover(MouseEvent me) {
	}

	public void mouseMoved(MouseEvent me) {
	}
}
