/*
 * Label drawn as a link whose colors follow the button model of its parent, which must be a
 * Clickable.
 */
package com.ibm.rdm.ui.search.figures;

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

	private boolean alwaysUnderline;
	
	public HyperlinkLabel(String string) {
		this(string, false);		
	}

	public HyperlinkLabel(String string, boolean alwaysUnderline) {
		super(string);
		this.alwaysUnderline = alwaysUnderline;
	}
	
	
	/**
	 * @see org.eclipse.draw2d.Label#paintFigure(org.eclipse.draw2d.Graphics)
	 */
	protected void paintFigure(Graphics g) {
		// The cast fails for any parent that is not a Clickable.
		Clickable button = (Clickable)getParent();
		ButtonModel model = button.getModel();
		boolean mouseOver = model.isMouseOver();
				
		//Paint the colors for the text
		if (model.isArmed())
			g.setForegroundColor(ColorConstants.lightGray);
		else if (mouseOver)
			g.setForegroundColor(JFaceColors.getHyperlinkText(null));
	
		super.paintFigure(g);
		
		if ((alwaysUnderline || mouseOver) && (getText().length() > 0)){
			Point offset = getTextBounds().getLocation();			
			
			
			// Width of the text as shown, so the underline matches what is drawn.
			Dimension d = getSubStringTextSize();
			FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
			// Places the underline one pixel below the glyphs: text top plus font height minus
			// leading, plus 1.
			offset.y += fm.getHeight() - fm.getLeading() + 1;			
			g.drawLine(offset, offset.getTranslated(d.width, 0));
		}
	}
}
