/*
 * Draws a selection handle as a direction-specific icon placed around the owner's figure. The
 * resizable flag chooses the drag behaviour: a ResizeTracker for the handle's direction when
 * resizable, otherwise a DragEditPartsTracker that moves the owner. The cursor and icon are chosen
 * in addNotify, when the handle joins the figure tree. The icon image is created there from the
 * viewer's resource manager and destroyed in removeNotify.
 */
package com.ibm.rdm.ui.gef.handles;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.icons.BaseIcons;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.gef.handles.RelativeHandleLocator;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;

/**
 * A custom {@link AbstractHandle} drawn with a directional icon. If the
 * owner is not resizable, dragging the handle moves the owner instead.
 */
public class ResizeHandle extends AbstractHandle {

	/**
	 * This holds a PositionConstants direction, which selects the icon, the cursor and the edge
	 * that the resize tracker drags. It stays 0, which is PositionConstants.NONE, when the
	 * four-argument constructor is used.
	 */
	protected int cursorDirection = 0;
	
	protected ImageDescriptor desc;
	
	private Image image;
	
	protected boolean resizable;
	
	/**
	 * The caller's locator and cursor are used as given. Because cursorDirection stays NONE,
	 * addNotify keeps this cursor and picks no directional icon.
	 */
	public ResizeHandle(GraphicalEditPart owner, Locator loc, Cursor c, boolean resizable) {
		this.resizable = resizable;
		setOwner(owner);
		setLocator(loc);
		setCursor(c);
	}
	
	public ResizeHandle(final GraphicalEditPart owner, 
						final int direction, 
						final boolean resizable) {
		this.resizable = resizable;
		setOwner(owner);
		setLocator(new RelativeHandleLocator(getOwnerFigure(), direction) {
			protected Rectangle getReferenceBox() {
				IFigure f = getReferenceFigure();
				Rectangle result;
				if (f instanceof HandleBounds)
					result = ((HandleBounds) f).getHandleBounds();
				else
					result = f.getBounds();
				// The box grows by 2 on each side and then shifts by 1, so handles sit just
				// outside the figure. For example, bounds (10,10,100,50) become (8,8,104,54) and
				// then (9,9,104,54).
				result = result.getExpanded(2, 2);
				result.translate(1, 1);
				return result;
			}});
		cursorDirection = direction;
	}

	/**
	 * @see org.eclipse.draw2d.Figure#addNotify()
	 */
	public void addNotify()
	{
		// This runs on every addition to the figure tree, so each addition creates the image
		// again; removeNotify releases it.
		initalize();
		super.addNotify();
	}
	
	/**
	 * @see org.eclipse.gef.handles.AbstractHandle#createDragTracker()
	 */
	protected DragTracker createDragTracker() {
		if (resizable) {
			return new ResizeTracker(getOwner(), cursorDirection);
		}
		else {
			return new DragEditPartsTracker(getOwner());
		}
	}
	
	/**
	 * @see org.eclipse.draw2d.Figure#getPreferredSize(int, int)
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		// The handle's size is the size of its icon image.
		return new Dimension(image);
	}
	
	/**
	 * constructs and initializes the handle specifics
	 */
	private void initalize() {
		if (cursorDirection != PositionConstants.NONE) {
			// Non-resizable handles show the move cursor, because dragging them moves the owner.
			if (resizable)
				setCursor(Cursors.getDirectionalCursor(cursorDirection, getOwnerFigure().isMirrored()));
			else
				setCursor(Cursors.SIZEALL);
		}
		
		switch (cursorDirection) {
			case PositionConstants.NORTH: desc = BaseIcons.HANDLE_N; break;
			case PositionConstants.SOUTH: desc = BaseIcons.HANDLE_S; break;
			case PositionConstants.EAST: desc = BaseIcons.HANDLE_E; break;
			case PositionConstants.WEST: desc = BaseIcons.HANDLE_W; break;
			case PositionConstants.NORTH_EAST: desc = BaseIcons.HANDLE_NE; break;
			case PositionConstants.NORTH_WEST: desc = BaseIcons.HANDLE_NW; break;
			case PositionConstants.SOUTH_EAST: desc = BaseIcons.HANDLE_SE; break;
			case PositionConstants.SOUTH_WEST: desc = BaseIcons.HANDLE_SW; break;
			case PositionConstants.NONE: break;
			// An unknown direction is logged rather than thrown, and desc is left without a
			// directional icon.
			default: RDMPlatform.log("com.ibm.rdm.ui.gef", new RuntimeException("ResizeHandles: position received not a cardinal direction"));
		}
		
		try {
			// createImageWithDefault falls back to the resource manager's default image when desc
			// is null or cannot be loaded.
			image = getOwner().getViewer().getResourceManager().createImageWithDefault(desc);
		} catch (DeviceResourceException e) {
		}
	}
	
	public void paintFigure(Graphics g) {
		// The icon is drawn at its natural size at the handle's top-left corner.
		g.drawImage(image, getLocation());
	}
	
	public void removeNotify() {
		//TODO does the resource manager reference-count images created?
		//if not we should do that since we could conceivably have any number of
		//ResizeHandles floating around.
		getOwner().getViewer().getResourceManager().destroyImage(desc);
		super.removeNotify();
	}

}
