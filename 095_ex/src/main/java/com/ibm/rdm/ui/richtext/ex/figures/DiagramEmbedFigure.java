/*
 * Draws a pale rounded box with an optional header row above a content pane, outlined by a
 * coloured line and an inner white line. The constructor adds the content pane as the only child.
 * Because addHeaderFigure inserts before the last child, each header lands above the content pane.
 * Callers put the diagram into getContentPane and header widgets into the figure that
 * addHeaderFigure returns.
 */
package com.ibm.rdm.ui.richtext.ex.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class DiagramEmbedFigure extends RoundedRectangle {
	private final static Color BACKGROUND_COLOR = new Color(null, 229, 239, 245);
	private final static Color FOREGROUND_COLOR = new Color(null, 146, 190, 211);
	private IFigure contentPane;
	
	public DiagramEmbedFigure() {
		setBackgroundColor(BACKGROUND_COLOR);
		setForegroundColor(FOREGROUND_COLOR);
		setOpaque(true);
		setLayoutManager(new ToolbarLayout());
		setBorder(new MarginBorder(4, 6, 6, 6));
		
		contentPane = new Figure();
		contentPane.setLayoutManager(new StackLayout());
		add(contentPane);
	}
	
	public IFigure addHeaderFigure() {
		// Reporting a preferred width of zero keeps long header text from widening the whole box,
		// so only the header's height counts.
		IFigure fig = new Figure() {
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension result = super.getPreferredSize(wHint, hHint).getCopy();
				result.width = 0;
				return result;
			}
		};
		
		fig.setBorder(new MarginBorder(0, 0, 2, 0));
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setMinorAlignment(2);
		layout.setSpacing(5);
		fig.setLayoutManager(layout);
		fig.setForegroundColor(ColorConstants.black);

		// Inserting at size minus one puts the header just before the content pane, which the
		// constructor made the last child.
		add(fig, getChildren().size() - 1);

		return fig;
	}

	public IFigure getContentPane() {
		return contentPane;
	}
	
	protected void outlineShape(Graphics graphics) {
		graphics.setAntialias(SWT.ON);
		
		Rectangle roundRect = Rectangle.SINGLETON;
		Rectangle bounds = getBounds();
		// Insetting by half the line width keeps the stroke inside the bounds. With lineWidth 2
		// and bounds (0,0,100,50), the outline is drawn at (1,1,98,48) and the white line, after
		// shrink(1,1), at (2,2,96,46).
		roundRect.x = bounds.x + lineWidth / 2;
		roundRect.y = bounds.y + lineWidth / 2;
		roundRect.width = bounds.width - lineWidth;
		roundRect.height = bounds.height - lineWidth;
		
		graphics.drawRoundRectangle(roundRect, corner.width, corner.height);
		graphics.setForegroundColor(ColorConstants.white);
		roundRect.shrink(1, 1);
		graphics.drawRoundRectangle(roundRect, corner.width, corner.height);

		// Antialiasing is switched back off so later painting with the same Graphics is
		// unaffected.
		graphics.setAntialias(SWT.OFF);
	}
	
}
