/*
 * Draws a selection handle for a graphical edit part as an image placed just outside the owner's
 * bounds, and starts a resize or a move when it is dragged. The cursor and image are chosen in
 * addNotify from the direction given to the first constructor, and the image is released again in
 * removeNotify. getPreferredSize and paintFigure therefore rely on the handle having been added
 * first. The resizable flag decides both the cursor and the drag tracker: resizable handles resize
 * along their direction, and other handles drag the owner as a whole.
 */
package com.ibm.rdm.ui.gef.handles;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.icons.Icons;
import com.ibm.rdm.ui.gef.internal.Debug;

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

public class ResizeHandle extends AbstractHandle {

	/**
	 * Also passed to ResizeTracker as the side being resized.
	 */
	protected int cursorDirection = PositionConstants.NONE;
	private Image image;
	protected ImageDescriptor desc;
	protected boolean resizable;
	
	public ResizeHandle(GraphicalEditPart owner, int direction, boolean resizable) {
		this.resizable = resizable;
		setOwner(owner);
		// The box is grown by 2 pixels on each side and then shifted by 1, so for bounds
		// (10,10,100,50) the handle is placed against (9,9,104,54), just outside the figure.
		setLocator(new RelativeHandleLocator(getOwnerFigure(), direction) {
			protected Rectangle getReferenceBox() {
				IFigure f = getReferenceFigure();
				Rectangle result;
				// Figures implementing HandleBounds can offer a box other than their full bounds
				// for placing handles.
				if (f instanceof HandleBounds)
					result = ((HandleBounds) f).getHandleBounds();
				else
					result = f.getBounds();
				result = result.getExpanded(2, 2);
				result.translate(1, 1);
				return result;
			}
		});
		this.cursorDirection = direction;
	}

	/**
	 * This form takes its cursor from the caller; with cursorDirection still NONE, initalize keeps
	 * that cursor and picks no directional image.
	 */
	public ResizeHandle(GraphicalEditPart owner, Locator loc, Cursor c, boolean resizable) {
		this.resizable = resizable;
		setOwner(owner);
		setLocator(loc);
		setCursor(c);
	}
	

	/**
	 * @see org.eclipse.gef.handles.AbstractHandle#addNotify()
	 */
	public void addNotify() {
		initalize();
		super.addNotify();
	}

	/**
	 * @see org.eclipse.gef.handles.AbstractHandle#createDragTracker()
	 */
	protected DragTracker createDragTracker() {
	    // Non-resizable handles move the owner instead, which matches the SIZEALL cursor set in
	    // initalize.
	    if (resizable){
	        return new ResizeTracker((GraphicalEditPart) getOwner(), cursorDirection);
	    }
	    else {
	        return new DragEditPartsTracker((GraphicalEditPart) getOwner());
	    }
	}

	/**
	 * @see org.eclipse.draw2d.Figure#getPreferredSize(int, int)
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		// Sized to the image, which stays null until addNotify has run initalize.
		return new Dimension(image);
	}

	private void initalize() {
		// A directional cursor needs the owner's mirroring so that east and west stay correct in
		// right-to-left layouts.
		// Without a direction the cursor given to the constructor is kept.
		if (cursorDirection != PositionConstants.NONE) {
			if (resizable) {
				setCursor(
					Cursors.getDirectionalCursor(
						cursorDirection,
						getOwnerFigure().isMirrored()));
			} else {
				setCursor(Cursors.SIZEALL);
			}
		}

		// Directions other than the eight compass values and NONE are logged, and desc is left
		// unchanged.
		switch (cursorDirection) {
			case PositionConstants.NORTH_WEST :
				desc = Icons.HANDLE_NW;
				break;
			case PositionConstants.NORTH_EAST :
				desc = Icons.HANDLE_NE;
				break;
			case PositionConstants.SOUTH_WEST :
				desc = Icons.HANDLE_SW;
				break;
			case PositionConstants.SOUTH_EAST :
				desc = Icons.HANDLE_SE;
				break;
			case PositionConstants.NORTH :
				desc = Icons.HANDLE_N;
				break;
			case PositionConstants.SOUTH :
				desc = Icons.HANDLE_S;
				break;
			case PositionConstants.WEST :
				desc = Icons.HANDLE_W;
				break;
			case PositionConstants.EAST :
				desc = Icons.HANDLE_E;
				break;
			case PositionConstants.NONE :
				break;
			default :
				RDMPlatform.log(Debug.PLUGIN_ID, new RuntimeException("ResizeHandles: position received not a cardinal direction")); //$NON-NLS-1$
		}
		try {
            // On a device resource failure the exception is swallowed and image keeps its previous
            // value.
            image = getOwner().getViewer().getResourceManager().createImageWithDefault(desc);
        } catch (DeviceResourceException e) {
        }
	}

	public void paintFigure(Graphics g) {
		g.drawImage(image, getLocation());
	}

	public void removeNotify() {
	    // Releases the image created from the same descriptor in initalize, through the viewer's
	    // resource manager.
	    getOwner().getViewer().getResourceManager().destroyImage(desc);
		super.removeNotify();
	}

}
