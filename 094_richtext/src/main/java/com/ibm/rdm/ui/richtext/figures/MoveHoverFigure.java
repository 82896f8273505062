/*
 * Hover that shows a 16x16 table move handle just above and to the left of a table figure. The
 * move image is taken from the viewer's resource manager in the constructor, released when the
 * handle is removed and taken again when it is re-added, with imageHeld tracking whether it is
 * held. The handle is built once and reused, and its locator positions the hover parent, not the
 * handle.
 */
package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.ui.gef.handles.MoveHandle;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.editparts.TablePart;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * {@link Draw2DFigureHover} implementation for the table move handle hover
 *
 */
public class MoveHoverFigure extends Draw2DFigureHover
{

	private TablePart tablePart;

	private static final int width = 16;
	private static final int height = 16;

	Image moveImage;

	private boolean imageHeld = true;

	MoveHandle moveHandle = null;

	/**
	 * Constructor
	 * @param source the source figure to the movehandle
	 * @param container the container where the move handle should be added
	 * @param tablePart the table part of the source figure
	 */
	public MoveHoverFigure(IFigure source, IFigure container, TablePart tablePart)
	{
		super(source, container, width, height);
		// Takes the image before the handle exists, so imageHeld starts as true.
		moveImage = tablePart.getViewer().getResourceManager().createImage(RichTextActionIds.ICON_MOVE_TABLE);
		this.tablePart = tablePart;
	}

	@Override
	protected IFigure createHover(IFigure hoverParent)
	{
	    // Builds the handle only on the first call; later calls return the same handle.
	    if (moveHandle == null)
	    {
	    	moveHandle = new MoveHandle(tablePart)
	    	{
	    		public void paintFigure(Graphics g)
	    		{
	    			g.drawImage(moveImage, getLocation());
	    		}
	    		
	    		public void addNotify() {
	    			if (!imageHeld) {
	    				moveImage = getOwner().getViewer().getResourceManager().createImage(RichTextActionIds.ICON_MOVE_TABLE);
	    				imageHeld = true;
	    			}
	    			super.addNotify();
	    		}
	    		
	    		public void removeNotify() {
	    			// Destroys the image at most once per creation, so each createImage call is
	    			// matched by one destroyImage call.
	    			super.removeNotify();
	    			if (imageHeld) {
	    				getOwner().getViewer().getResourceManager().destroyImage(RichTextActionIds.ICON_MOVE_TABLE);
	    				imageHeld = false;
	    			}
	    		}
	    		
	    		@Override
				public Dimension getPreferredSize(int wHint, int hHint) {
					return new Dimension(moveImage);
				}
	    		
	    		@Override
	    		public boolean containsPoint(int x, int y) {
	    			return getBounds().contains(x, y);
	    		}
	    		
	    		@Override
	    		protected Locator createLocator() {
	    			return new MoveTableHoverLocator(MoveHoverFigure.this.getSource());
	    		}
	    	};
	    }
		moveHandle.setOpaque(true);
		return moveHandle;
	}

	/**
	 * Return the move handle
	 * @return
	 */
	protected MoveHandle getMoveHandle()
	{
		return moveHandle;
	}

	protected class MoveTableHoverLocator implements org.eclipse.draw2d.Locator
	{

		private IFigure source;
		
		public MoveTableHoverLocator(IFigure source)
		{
			this.source = source;
		}
		
		public void relocate(IFigure target) {
			
			// Starts from the source's top-left corner inside its insets, sizes the rectangle to
			// the handle's preferred size, then shifts it up and left by that size. For example,
			// bounds at (100, 50) with insets of left 2 and top 3 and a 16x16 handle give (86, 37,
			// 16, 16).
			IFigure f = getSource();
			Rectangle bounds = new Rectangle(f.getBounds());
			bounds.x += f.getInsets().left;
			bounds.y += f.getInsets().top;
			
			
			bounds.setSize(target.getPreferredSize());
			
			bounds.translate(-1 * bounds.width, -1*bounds.height);
			
			// Converts the rectangle from the source's coordinates to absolute coordinates, then
			// into the coordinates of the handle's parent.
			f.translateToAbsolute(bounds);
			
			target.getParent().translateToRelative(bounds);
			
			// Sets the bounds on the parent, the hover container, whose stack layout makes the
			// handle fill it.
			target.getParent().setBounds(bounds);
		}
		
		public IFigure getSource() {
			return source;
		}
	}
}
