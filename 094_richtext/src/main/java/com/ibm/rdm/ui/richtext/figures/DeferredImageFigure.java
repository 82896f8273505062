/*
 * Image figure that gives itself a size before its image exists and paints a loading label until
 * the image arrives.
 */
package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ResourceManager;

public class DeferredImageFigure extends ResizableImageFigure {
	
	private static final String LOADING = Messages.DeferredImageFigure_Loading;

	public DeferredImageFigure(ResourceManager resourceManager) {
		super(resourceManager);
	}
	
	public Dimension getPreferredSize(int wHint, int hHint) {
		
		Insets insets = getInsets();
		Dimension size = new Dimension();
		// An explicit preferred size wins. A dimension below 1 is taken from the image plus insets
		// or, with no image, copied from the other dimension; for example, (0, 50) becomes (50,
		// 50).
		if( prefSize != null )
		{
			size.setSize(prefSize);
			if( size.height < 1 )
			{
				if( img == null )
				{
					size.height = size.width;
				}
				else
				{
					size.height = imgBounds.height + insets.getHeight();
				}
			}
			if( size.width < 1 )
			{
				if( img == null )
				{
					size.width = size.height;
				}
				else
				{
					size.width = imgBounds.width + insets.getWidth();
				}
			}
		}
		else if( img != null )
		{
			size.width = imgBounds.width;
			size.height = imgBounds.height;
			// Scales images wider than 800 pixels down while keeping the aspect ratio; for
			// example, 1600x900 becomes 800x450 before the insets are added.
			if( size.width > 800 )
            {
                double scale = 800.0 / (double)imgBounds.width;
                size.width = (int)(size.width * scale);
                size.height = (int)(size.height * scale);
            }
			size.width += insets.getWidth();
			size.height  += insets.getHeight();
		}
		else
		{
			// Without a preferred size or an image, reserves a 100x100 placeholder plus insets.
			size.width = 100 + insets.getWidth();
			size.height = 100 + insets.getHeight();
		}
		
		return size;
	}
	
	@Override
    protected void paintFigure(Graphics graphics) {
	    super.paintFigure(graphics);
	    
	    if (img == null) {
	    	Rectangle r = getClientArea(Rectangle.SINGLETON);
	    	graphics.drawString(LOADING, r.x + 2, r.y + 2);
	    }
	    
	}
	
}
