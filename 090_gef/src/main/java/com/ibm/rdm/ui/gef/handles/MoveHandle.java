package com.ibm.rdm.ui.gef.handles;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.swt.graphics.Color;

/**
 * A handle drawn as a frame around the owner's figure, used to select and
 * move it.
 */
public class MoveHandle extends AbstractHandle {

	private boolean isActive = true;
	
	private static final Color ACTIVE_COLOR = ColorConstants.menuBackgroundSelected;
	private static final Color INACTIVE_COLOR = ColorConstants.button;
	
	/**
	 * Creates a move handle for the given owner.
	 * 
	 * @param owner the owner
	 */
	public MoveHandle(GraphicalEditPart owner) {
		setLocator(createLocator());
		setOwner(owner);
		initialize();
	}
	
	/**
	 * Only the frame of the handle contains points, not its inside.
	 * 
	 * @see org.eclipse.draw2d.Figure#containsPoint(int, int)
	 */
	@Override
	public boolean containsPoint(int x, int y) {
		if (!super.containsPoint(x, y))
			return false;
		// Points more than 3 pixels inside the edge miss the handle, so clicks pass through to the
		// owner's content.
		return !Rectangle.SINGLETON.setBounds(getBounds()).shrink(3, 3).contains(x, y);
	}
	
	/**
	 * @see org.eclipse.gef.handles.AbstractHandle#createDragTracker()
	 */
	@Override
	protected DragTracker createDragTracker() {
		// Drag tracking comes from getDragTracker(), which asks the owner instead of creating a
		// tracker here.
		return null;
	}
	
	protected Locator createLocator() {
		return new Locator() {
			public void relocate(IFigure target) {
				IFigure reference = getOwnerFigure();
				Rectangle bounds;
				if (reference instanceof HandleBounds)
					bounds = ((HandleBounds) reference).getHandleBounds();
				else
					bounds = reference.getBounds();

				// Sized one pixel smaller, then in absolute coordinates grown by 4 on each side
				// plus 1: a 100x50 box becomes 108x58.
				bounds = new PrecisionRectangle(bounds.getResized(-1, -1));
				reference.translateToAbsolute(bounds);

				bounds.translate(-4, -4);
				bounds.resize(9, 9);
				target.translateToRelative(bounds);
				target.setBounds(bounds);
			}
		};
	}
	
	/**
	 * Returns the upper-right corner position.
	 * 
	 * @return the accessible location
	 */
	public Point getAccessibleLocation() {
		// Right edge minus one pixel, a quarter of the way down.
		Point p = getBounds().getTopRight().translate(-1, getBounds().height / 4);
		translateToAbsolute(p);
		return p;
	}
	

	/**
	 * @return the owner's drag tracker for a selection request
	 */
	public DragTracker getDragTracker() {
			SelectionRequest selectionRequest = new SelectionRequest();
			selectionRequest.setType("selection");
			return (getOwner()).getDragTracker(selectionRequest);	
	}
	
		
	protected void initialize() {
		setOpaque(false);
		setCursor(Cursors.SIZEALL);
	}
	
	public void setActive(boolean setActive) {
		isActive = setActive;
		repaint();
	}
	
	protected void paintFigure(Graphics g) {
		// Three frames drawn with offsets 0 to 2 fill the 3-pixel band that containsPoint treats
		// as the handle.
		Rectangle r = getBounds().getResized(-3, -3);
					
		g.setAlpha(40);
		Color color = isActive ? ACTIVE_COLOR : INACTIVE_COLOR;
		g.setForegroundColor(color);
		g.setLineWidth(3);
		r.translate(1, 1);
		g.drawRectangle(r);
		g.setLineWidth(1);
		r.translate(-1, -1);
		g.setForegroundColor(ColorConstants.listBackground);
		g.drawRectangle(r);
		r.translate(2, 2);
		g.setForegroundColor(ColorConstants.listForeground);
		g.drawRectangle(r);
		r.translate(-1, -1);
		// Only the last frame is drawn at full opacity.
		g.restoreState();		// reset back to orig alpha
		g.setForegroundColor(color);
		g.drawRectangle(r);
	}
}
