/*
 * Places a decoration figure so that its bottom edge sits 5 pixels above the top of a reference
 * figure. It is aligned to the reference figure's right edge, or to its left edge when the
 * decoration is wider. The reference bounds are made absolute and then translated into the
 * target's own coordinates, so the two figures can live on different layers.
 */
package com.ibm.rdm.ui.gef.handles;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class ShapeDecorationLocator implements Locator {

	IFigure referenceFigure;
	
	public ShapeDecorationLocator(IFigure referenceFigure) {
		assert referenceFigure != null;
		this.referenceFigure = referenceFigure;
	}
	
	public void relocate(IFigure target) {		
		Dimension d = target.getPreferredSize();
		
		Rectangle ownerBounds = processBounds(referenceFigure);
		referenceFigure.translateToAbsolute(ownerBounds);
				
		target.translateToRelative(ownerBounds);
		
        Point p = ownerBounds.getTopRight();
        
        // Example: with reference bounds x 0, y 50, width 100, a 40x16 decoration goes to x
        // 100-40-1 = 59 and y 50-16-5 = 29. A 120-wide decoration goes to x 0 instead.
        if (d.width > ownerBounds.width) {
        		target.setBounds(new Rectangle(ownerBounds.x, p.y - d.height - 5, d.width, d.height));
        } else {
        		target.setBounds(new Rectangle(p.x - d.width - 1, p.y - d.height - 5, d.width, d.height));
        }		
	}

	/**
	 * Copies the bounds, using handle bounds when the figure supplies them, so the later
	 * translations never alter the figure's own rectangle.
	 */
	protected Rectangle processBounds(IFigure fig) {
		Rectangle toReturn;
		if (fig instanceof HandleBounds) {
			toReturn = ((HandleBounds) fig).getHandleBounds().getCopy();
		} else {
			toReturn = fig.getBounds().getCopy();
		}
		return toReturn;
	}
}
