/*
 * Border that frames a page with a two-pixel drop shadow on the right and bottom, seven gray
 * outlines and a black inner edge.
 */
package com.ibm.rdm.ui.richtext.figures;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

public class PageBorder extends AbstractBorder {
    
    private static final Insets INSETS = new Insets(8,8,10,10);
    
    public Insets getInsets(IFigure figure) {
        return INSETS;
    }
    
    public void paint(IFigure figure, Graphics graphics, Insets insets) {
        
        Rectangle rect = getPaintRectangle(figure,insets);
        int diff = 2;
        graphics.setForegroundColor(ColorConstants.buttonDarker);
        graphics.setBackgroundColor(ColorConstants.buttonDarker);
        graphics.fillRectangle(rect.right()-diff, rect.y, diff, rect.height+diff);
        graphics.fillRectangle(rect.x, rect.bottom()-diff, rect.width+diff, diff);
        // Reduces the width and height by the shadow plus one, because drawRectangle covers one
        // pixel past its width and height.
        rect.width -= (1+diff);
        rect.height -= (1+diff);
        // The seven gray rings plus the black one fill the 8-pixel top and left insets; the bottom
        // and right insets add the 2-pixel shadow, giving 10.
        for( int i = 0 ; i < 7 ; i++ ) {
            graphics.drawRectangle(rect);
            rect.shrink(1,1);
        }
        graphics.setForegroundColor(ColorConstants.black);
        graphics.drawRectangle(rect);
        
    
    }
}
