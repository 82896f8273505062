/*
 * Margin border that also draws one horizontal line near the bottom of the figure, indented by the
 * left and right margins.
 */
package com.ibm.rdm.ui.richtext.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

public class BlockUnderlineBorder extends MarginBorder
{

	public BlockUnderlineBorder(int t, int l, int b, int r)
	{
		super(t, l, b, r);
	}
	
	public void paint(IFigure figure, Graphics graphics, Insets insets)
	{
		Rectangle rect = getPaintRectangle(figure, insets);
		// Raises the line by the bottom inset plus one, so it sits above the bottom margin instead
		// of on the figure's last row.
		rect.height -= getInsets(figure).bottom + 1;
		graphics.drawLine(rect.x + this.insets.left, rect.y + rect.height, rect.x + rect.width - this.insets.right, rect.y + rect.height);
	}
}
