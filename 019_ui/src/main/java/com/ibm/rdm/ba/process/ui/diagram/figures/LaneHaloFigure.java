package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.ui.diagram.figures.HaloFigure;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * Draws a lane's halo as nested rounded rectangles, one per gradient color, stepping inward so the
 * widest line lies outermost.
 */
public class LaneHaloFigure extends HaloFigure
{

	public LaneHaloFigure()
	{
		super(new Dimension(200, 200));
	}

	public void paintFigure(Graphics graphics)
	{
		Rectangle rect = getBounds();
		RECT.preciseX = rect.x;
		RECT.preciseY = rect.y;
		RECT.preciseWidth = rect.width;
		RECT.preciseHeight = rect.height; 
		RECT.updateInts();

		// The first shrink is half the total gradient thickness on each axis; with scale 2 and
		// four colors that is 4.
		shrink(RECT, (scale * gradient.length) / 2.0, (scale * gradient.length) / 2.0);

		// Index zero of the gradient is never drawn; each pass shrinks by another half scale and
		// narrows the line by one.
		for (int i = gradient.length - 1; i > 0; i--)
		{
			graphics.setLineWidth(i);

			Color gColor = gradient[i];

			graphics.setForegroundColor(gColor);

			// the shrink is so that the line is in the middle of the shadow
			// part.
			shrink(RECT, scale / 2.0, scale / 2.0);
			graphics.drawRoundRectangle(RECT, getCornerRadius().width, getCornerRadius().height);
		}
	}

	public Insets getInsets()
	{
		return NO_INSETS;
	}
}
