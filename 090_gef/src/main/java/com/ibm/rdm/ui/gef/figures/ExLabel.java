/*
 * A draw2d Label that can draw a line under its text and that never reports a minimum size below
 * its preferred size.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.FontMetrics;

public class ExLabel extends Label implements TextFigure
{
	boolean isUnderline;
	
	public ExLabel()
	{
		super();
	}
	
	/**
	 * Returning the preferred size keeps layouts from shrinking the label, so its text is not cut
	 * down to fit a smaller space.
	 */
	public Dimension getMinimumSize(int w, int h)
	{
		return getPreferredSize();
	}
	
	@Override
	protected void paintFigure(Graphics graphics)
	{
		super.paintFigure(graphics);
		// Empty text is skipped, so nothing is drawn when there is nothing to underline.
		if (isUnderline && getText().length() > 0)
		{
			Point offset = getTextBounds().getLocation();
			Dimension d = getSubStringTextSize();
			
            FontMetrics fm= FigureUtilities.getFontMetrics(getFont());
            // The line is placed at the font height minus leading, plus one pixel, below the top
            // of the text bounds. Its width comes from the substring size, which is the width of
            // the text actually shown.
            offset.y+= fm.getHeight() - fm.getLeading() + 1;

			graphics.drawLine(offset, offset.getTranslated(d.width,0));
		}
	}
	
	public void setUnderline(boolean isUnderline)
	{
		// Repaints only when the value changes.
		if (this.isUnderline != isUnderline)
		{
			this.isUnderline = isUnderline;
			repaint();
		}
	}
	
}
