/*
 * Word-wrapping link text whose look is driven by the button model of its grandparent, which must
 * be a Clickable. Paints armed state as white on blue (or unchanged), otherwise in its link color,
 * then underlines every wrapped line fragment on hover or when set to always underline.
 */
package com.ibm.rdm.ui.search.figures;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.text.FlowBox;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.swt.graphics.Color;

public class HyperlinkTextFlow extends TextFlow {
	
	//#316AC5
	public static Color DEFAULT_LINK_COLOR = new Color(null, 49, 106, 197);
	
	private Color unarmedColor;
	private boolean alwaysUnderline;
	/**
	 * When false, the armed state paints with the graphics unchanged.
	 */
	private boolean changeColors;
	
	public HyperlinkTextFlow(String string) {
		// Null color falls back to DEFAULT_LINK_COLOR; color changes on press are enabled.
		this(string, null, true);
	}

	public HyperlinkTextFlow(String string, Color color) {
		this(string, color, true);
	}

	public HyperlinkTextFlow(String string, Color color, boolean change) {
		super(string);
		setLayoutManager(new ParagraphTextLayout(this, ParagraphTextLayout.WORD_WRAP_SOFT));
		unarmedColor = color == null ? DEFAULT_LINK_COLOR : color;
		changeColors = change;
	}
	
	
	/**
	 * @see org.eclipse.draw2d.text.TextFlow#paintFigure(org.eclipse.draw2d.Graphics)
	 */
	protected void paintFigure(Graphics g) {
		Clickable button = (Clickable)getParent().getParent();
		ButtonModel model = button.getModel();
		boolean mouseOver = model.isMouseOver();
				
		//Paint the colors for the text
		if (model.isArmed()) {
			if (changeColors) {
				g.setForegroundColor(ColorConstants.white);
				g.setBackgroundColor(ColorConstants.blue);
				// Fills the whole bounds so the pressed link shows as a blue block behind white
				// text.
				g.fillRectangle(getBounds());
			}
		}
		else {
			g.setForegroundColor(unarmedColor);
			g.setBackgroundColor(this.getBackgroundColor());
			g.setFont(this.getFont());			
		}
	
		super.paintFigure(g);
		
		if ((alwaysUnderline || mouseOver) && (getText().length() > 0)){
			
			List fragments = getFragments();
			// One line per fragment, one pixel below its baseline, so each wrapped line gets its
			// own underline.
			for (Iterator iter = fragments.iterator(); iter.hasNext();) {
				FlowBox box = (FlowBox)iter.next();
				
				g.drawLine(box.getX() , box.getBaseline() + 1, box.getX() + box.getWidth(), box.getBaseline() + 1);
			}		
		}
	}

	public void setAlwaysUnderline(boolean b) {
		alwaysUnderline = b;
	}

	@Override
	public void setForegroundColor(Color fg) {
		super.setForegroundColor(fg);
		// Keeps the unarmed paint color in step, since paintFigure overrides the foreground with
		// it.
		unarmedColor = fg;
	}
	
	
}
