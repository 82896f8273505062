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
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.swt.graphics.Color;

/**
 * A handle drawn as a frame around the owner figure, used to move it
 */

public class MoveHandle extends AbstractHandle {

	/**
	 * Chooses the frame colour: the selection colour while active, the button colour otherwise.
	 */
	private boolean isActive = true;

	private static final Color ACTIVE_COLOR = ColorConstants.menuBackgroundSelected;
	private static final Color INACTIVE_COLOR = ColorConstants.button;

	/**
	 * @param owner The parent graphical part
	 */
	public MoveHandle(GraphicalEditPart owner) {
		setLocator(createLocator());
		setOwner(owner);
		initialize();
	}

	/**
	 * Checks if the point is contained in the frame of the handle, excluding its inner area.
	 * @param x The x value of the point
	 * @param y The y value of the point
	 * @see org.eclipse.draw2d.IFigure#containsPoint(int, int)
	 */
	@Override
	public boolean containsPoint(int x, int y) {
		if (!super.containsPoint(x, y))
			return false;
		// Only a three-pixel band at the edge counts as a hit, so clicks in the middle reach the
		// owner.
		return !Rectangle.SINGLETON.setBounds(getBounds()).shrink(3, 3).contains(x, y);
	}

	/**
	 * No drag tracker is created; {@link #getDragTracker()} asks the owner instead.
	 * @return null
	 */
	protected DragTracker createDragTracker() {
		return null;
	}

	/**
	 * Creates and returns the locator for this hadnler. Subclasses can override this method to provide their own locator.
	 * @return The handler's locator
	 */
	protected Locator createLocator() {
		return new Locator() {
			public void relocate(IFigure target) {
				IFigure reference = getOwnerFigure();
				Rectangle bounds;
				if (reference instanceof HandleBounds)
					bounds = ((HandleBounds) reference).getHandleBounds();
				else
					bounds = reference.getBounds();
				// Precise bounds keep zoom scaling from rounding off the frame edges.
				bounds = new PrecisionRectangle(bounds.getResized(-1, -1));
				reference.translateToAbsolute(bounds);
				// Extends the frame four pixels beyond each edge of the owner; the -1 and +9
				// together give 4 extra pixels per side.
				bounds.translate(-4, -4);
				bounds.resize(9, 9);
				
				target.translateToRelative(bounds);
				target.setBounds(bounds);
			}
		};
	}

	public Point getAccessibleLocation() {
		Point p = getBounds().getTopRight().translate(-1, getBounds().height / 4);
		translateToAbsolute(p);
		return p;
	}

	/**
	 * @return A drag tracker for this handler
	 */
	public DragTracker getDragTracker() {
		SelectionRequest selectionRequest = new SelectionRequest();
		selectionRequest.setType(RequestConstants.REQ_SELECTION);
		// Dragging the frame behaves the same as dragging the owner itself.
		return getOwner().getDragTracker(selectionRequest);
	}

	/**
	 * Initializes this handler to be non-opaque and to have a Move cursor
	 */
	protected void initialize() {
		setOpaque(false);
		setCursor(Cursors.SIZEALL);
	}
	
	public void setActive(boolean setActive) {
		this.isActive = setActive;
		repaint();
	}

	/**
	 * Paints this handler as a set of nested rectangles
	 * @param g The graphics object used to paint
	 * @see org.eclipse.draw2d.IFigure#paintFigure(Graphics)
	 */
	protected void paintFigure(Graphics g) {
		Rectangle r = getBounds().getResized(-3, -3);
		// Applies to the wide outer line and the two inner ones drawn before restoreState.
		g.setAlpha(40);
		Color color = isActive ? ACTIVE_COLOR : INACTIVE_COLOR;
		
		g.setForegroundColor(color);
		g.setLineWidth(3);
		r.translate(1,1);
		g.drawRectangle(r);
		g.setLineWidth(1);
		r.translate(-1,-1);

		g.setForegroundColor(ColorConstants.listBackground);
		g.drawRectangle(r);
		r.translate(2,2);
		

		g.setForegroundColor(ColorConstants.listForeground);
		g.drawRectangle(r);
		r.translate(-1,-1);

		
		// Resets alpha to opaque so the last rectangle is drawn solidly.
		g.restoreState();

		g.setForegroundColor(color);
		g.drawRectangle(r);
		
	}	
}
