/*
 * Value figure that shows a string as a clickable link: a HyperlinkLabel inside a Clickable that
 * fills the figure through a stack layout. When editable, the link gets rollover, a hand cursor
 * and a border that draws a right-pointing arrow, and it forwards action listeners. A read-only
 * link ignores listeners and gets none of these, and the link never takes keyboard focus.
 */
package com.ibm.rdm.ui.forms.figures;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;

public class HyperlinkValue extends ValueFigure
{
	Label label;
	Clickable hyperlink;
	boolean readOnly;

	public HyperlinkValue()
	{
		this(false);
	}

	public HyperlinkValue(boolean readOnly)
	{
		this.readOnly = readOnly;
		
		hyperlink = new Clickable(label = new HyperlinkLabel(readOnly));
		hyperlink.setRequestFocusEnabled(false);
		hyperlink.setFocusTraversable(false);
		hyperlink.setRolloverEnabled(!readOnly);
		
		if(!readOnly)
			hyperlink.setCursor(Cursors.HAND);
		
		label.setLabelAlignment(PositionConstants.LEFT);
		setLayoutManager(new StackLayout());
		add(hyperlink);
		if(!readOnly)	
			hyperlink.setBorder(new AbstractBackground() {
				public Insets getInsets(IFigure figure)
				{
					// The 15 pixel right inset leaves room for the arrow drawn 9 pixels in from
					// the right edge.
					return new Insets(1, 4, 1, 15);
				}
	
				// Draws a small arrow at the right edge of the link
				public void paintBackground(IFigure figure, Graphics g,
						Insets insets)
				{
					// The arrow is centered vertically on the label's text bounds, and its x is
					// replaced so that it sits near the figure's right edge.
					Point p = label.getTextBounds().getRight();
					p.x = figure.getBounds().right() - 9;
					g.setLineWidth(2);
					g.setForegroundColor(ColorConstants.buttonDarkest);
					g.drawPolyline(new int[] { p.x, p.y + 4, p.x + 4, p.y,
							p.x, p.y - 4 });
	
				}
			});
	}

	public void addActionListener(ActionListener listener)
	{
		if(!readOnly)
			hyperlink.addActionListener(listener);
	}

	public void setValue(String string)
	{
		label.setText(string);
	}
}
