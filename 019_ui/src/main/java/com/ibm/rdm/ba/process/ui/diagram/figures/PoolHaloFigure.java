package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.ui.diagram.figures.HaloFigure;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * Draws a pool's halo as pairs of horizontal lines above and below its bounds, one pair for each
 * gradient color except index zero.
 */
public class PoolHaloFigure extends HaloFigure
{

	public void paintFigure(Graphics graphics)
	{
		Rectangle rect =  getBounds();
		RECT.preciseX = rect.x;
		RECT.preciseY = rect.y;
		RECT.preciseWidth = rect.width;
		RECT.preciseHeight = rect.height; 
		RECT.updateInts();
		
		// Only the vertical axis shrinks, so the lines keep the full width of the bounds while
		// stepping inward by half a scale per color.
		shrink(RECT, 0.0, (scale*gradient.length)/2.0);
		
		for (int i = gradient.length - 1; i > 0; i--)
		{
			graphics.setLineWidth(i);

			Color gColor = gradient[i];

			graphics.setForegroundColor(gColor);

			//the shrink is so that the line is in the middle of the shadow part.
			shrink(RECT, 0.0, scale/2.0);
			graphics.drawLine(RECT.getTopLeft(), RECT.getTopRight());
			graphics.drawLine(RECT.getBottomLeft(), RECT.getBottomRight());
		}
	}
	
	public Insets getInsets()
	{
		return NO_INSETS;
	}
}
