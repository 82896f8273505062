/*
 * Paints a label in hyperlink style from the button model of its parent, which must be a
 * Clickable. Armed text takes the selected-menu foreground, hovered text takes the hyperlink
 * color, and hovered non-empty text also gets an underline.
 */
package com.ibm.rdm.ui.attributegrouplist.figures;

import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.graphics.FontMetrics;

public class HyperlinkLabel extends Label {

	public HyperlinkLabel() {
	}

	public HyperlinkLabel(String string) {
		super(string);
	}

	@Override
	protected void paintFigure(Graphics g) {
		
		ButtonModel model = ((Clickable)getParent()).getModel();
		
		boolean mouseOver = model.isMouseOver();
		
		if(model.isArmed())
			g.setForegroundColor(ColorConstants.menuForegroundSelected);
		else if(mouseOver)
			g.setForegroundColor(JFaceColors.getHyperlinkText(null));
        
        super.paintFigure(g);
        
        if (mouseOver && getText().length() > 0) {
            Point offset = getTextBounds().getLocation();
            
            Dimension d = getSubStringTextSize();
            FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
            // The line sits one pixel below the font height minus leading, measured from the top
            // of the text. With a height of 15 and a leading of 2, it lands 14 pixels down.
            offset.y += fm.getHeight() - fm.getLeading() + 1;
			g.drawLine(offset, offset.getTranslated(d.width, 0));
        }
	}

}
