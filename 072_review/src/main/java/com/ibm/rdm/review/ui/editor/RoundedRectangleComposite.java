/*
 * Composite that lays its children out in one centered row and paints a rounded rectangle behind
 * them, filled with insideColor and outlined with borderColor.
 */
package com.ibm.rdm.review.ui.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

public class RoundedRectangleComposite extends Composite{
	
	private Color insideColor;
	private Color borderColor;
	
	private static final int DEFAULT_LINE_WIDTH = 1;
	private static final int MARGIN = 1;

	public RoundedRectangleComposite(Composite parent, Color insideColor, Color borderColor) {
		super(parent, SWT.NONE);
		this.insideColor = insideColor;
		this.borderColor = borderColor;
		RowLayout layout = new RowLayout();
		layout.wrap = false;
		layout.marginHeight = 2;
		// With the default line width this is 1 + 1 + 3 = 5 pixels, keeping children clear of the
		// border.
		layout.marginWidth = MARGIN + getLineWidth()+3;
		layout.center = true;
		layout.spacing =5;
		setLayout(layout);
		
		addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				paintRoundedCorners(e);
			}
		});
		
	}
	
	/**
	 * Example for 100 by 20 bounds and line width 1: the fill starts at (2,2) and is 97 by 17, the
	 * border starts at (1,1) and is 98 by 18, both with 5-pixel arcs. Antialiasing is switched off
	 * again at the end.
	 */
	private void paintRoundedCorners(PaintEvent e) {
		int x = getBounds().width;
		int y = getBounds().height;
		int arcWidth = 5;
		int arcHeight = 5;
		e.gc.setLineWidth(getLineWidth());
		e.gc.setAntialias(SWT.ON);
		e.gc.setBackground(this.insideColor);
		int fillStart = MARGIN + getLineWidth();
		int fillWidth = x - getLineWidth() - (MARGIN * 2);
		int fillHeight = y - getLineWidth() - (MARGIN * 2);
		
		e.gc.fillRoundRectangle(fillStart, fillStart, fillWidth, fillHeight, arcWidth, arcHeight);
		e.gc.setForeground(this.borderColor);
		e.gc.drawRoundRectangle(MARGIN, MARGIN, x-(2*MARGIN), y-(2*MARGIN), arcWidth, arcHeight);
		
		e.gc.setAntialias(SWT.OFF);
	}

	protected int getLineWidth(){
		return DEFAULT_LINE_WIDTH;
	}
	
	/**
	 * Setters only store the color, which shows at the next paint; disposing it stays with the
	 * caller.
	 */
	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}
	
	public void setInsideColor(Color insideColor) {
		this.insideColor = insideColor;
	}
	
}
