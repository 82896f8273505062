/*
 * Shows a small resize icon at the bottom-right corner of a table's figure, as a hover whose
 * content is a resize handle for the table part. The icon comes from the viewer's resource manager
 * and is reference-counted. The constructor takes one reference, the handle's removeNotify gives
 * it back, and addNotify takes it again, with imageHeld recording which state applies. Dragging
 * the handle runs a resize tracker that sends a TableResizeBoundsRequest for the table part alone.
 * The locator sets the bounds of the handle's parent at the corner of the source figure's client
 * area.
 */
package com.ibm.rdm.ui.richtext.figures;

import java.util.Arrays;
import java.util.List;

import com.ibm.rdm.ui.gef.handles.ResizeHandle;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.editparts.TablePart;
import com.ibm.rdm.ui.richtext.requests.TableResizeBoundsRequest;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.swt.graphics.Image;

public class ResizeHoverFigure extends Draw2DFigureHover
{
	private TablePart tablePart;
	
	/**
	 * Hover width and height passed to the base class.
	 */
	private static final int width = 16;
	private static final int height = 16;
	Image resizeImage;
	/**
	 * True while this figure holds a reference to the icon in the resource manager; it starts true
	 * because the constructor takes one.
	 */
	private boolean imageHeld = true;

	public ResizeHoverFigure(IFigure source, IFigure container, TablePart tablePart) {
		super(source, container, width, height);
		resizeImage = tablePart.getViewer().getResourceManager().createImage(RichTextActionIds.ICON_RESIZE_TABLE);
		this.tablePart = tablePart;
	}

	protected IFigure createHover(IFigure hoverParent) {
		
		ResizeHandle resizeHandle = null;
			
		if ( resizeHandle == null )
		{
			resizeHandle = new ResizeHandle(tablePart, new ResizeTableHoverLocator(getSource()), null, true)
			{
				{
					// Instance initialiser that gives the handle the south-east resize cursor,
					// matching its place at the bottom-right corner.
					cursorDirection = PositionConstants.SOUTH_EAST;
				}
				
				public void paintFigure(Graphics g)
				{
					// Paints only the icon at the handle's location, in place of the default
					// handle look.
					g.drawImage(resizeImage, getLocation());
				}
				
				@Override
				public void addNotify() {
					// Takes the icon again after an earlier removeNotify released it, so a handle
					// shown a second time paints a live image.
					if (!imageHeld) {
						resizeImage = tablePart.getViewer().getResourceManager().createImage(RichTextActionIds.ICON_RESIZE_TABLE);
						imageHeld = true;
					}
					super.addNotify();
				}

				@Override
				public void removeNotify() {
					super.removeNotify();
					// Balances the reference taken in the constructor or addNotify; skipping it leaks
					// a reference to the icon.
					if (imageHeld) {
						getOwner().getViewer().getResourceManager().destroyImage(RichTextActionIds.ICON_RESIZE_TABLE);
						imageHeld = false;
					}
				}

				public Dimension getPreferredSize(int wHint, int hHint) {
					// Sized to the icon's bounds; the locator uses this preferred size as the size
					// of the hover.
					return new Dimension(resizeImage);
				}

				protected DragTracker createDragTracker() {
					if (resizable){
						return new ResizeTracker(getOwner(), cursorDirection){
							// Restricts the resize to the table part only, whatever else may be
							// selected.
							protected List createOperationSet() {
								GraphicalEditPart owner = 
									getOwner();
								return Arrays.asList(owner);
							}
							protected Request createSourceRequest(){
								// Sends the table-specific request subclass, carrying the
								// tracker's resize direction, in place of the tracker's default
								// request.
								ChangeBoundsRequest request = new TableResizeBoundsRequest("resize");
								request.setResizeDirection(getResizeDirection());
								return request;
							}
						};
					} else {
						// When the handle is not resizable, dragging moves the table part instead.
						return new DragEditPartsTracker(getOwner());
					}
				}

			};
		}
		resizeHandle.setOpaque(true);
		return resizeHandle;
	}

	protected class ResizeTableHoverLocator implements Locator
	{
		private IFigure source;

		public ResizeTableHoverLocator(IFigure source)
		{
			this.source = source;
		}

		public void relocate(IFigure target)
		{
			IFigure f = getSource();
			Rectangle clientArea = f.getClientArea();
			
			// Converts the client area from the source's local coordinates to absolute ones, then
			// into the coordinates of the target's parent, where the bounds are applied.
			f.translateToParent(clientArea);
			f.translateToAbsolute(clientArea);
			target.getParent().translateToRelative(clientArea);
			// The bottom-right point becomes the top-left of the hover, so the icon sits just
			// outside the corner; e.g. a client area of (10,10,100,50) gives location (110,60).
			clientArea.setLocation( clientArea.getBottomRight() );
			clientArea.setSize( target.getPreferredSize() );

			// The bounds go on the target's parent, the hover container, rather than on the handle
			// itself.
			target.getParent().setBounds( clientArea );
		}
		
		public IFigure getSource()
		{
			return source;
		}		
	}
}
