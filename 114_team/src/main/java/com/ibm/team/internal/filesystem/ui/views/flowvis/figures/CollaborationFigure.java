/*
 * Draws a connection line with an arrowhead at the target, over a white outline two pixels wider,
 * plus a hidden label placed along the line. Solid line style marks the connection as current; a
 * non-current line is dashed with one of two patterns chosen by setDefault. Color is chosen by
 * priority: highlight, then hover, then current versus not.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.figures;

import com.ibm.team.internal.filesystem.ui.Messages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionEndpointLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class CollaborationFigure extends PolylineConnection implements IHighlightableFigure {
	/**
	 * Dash patterns as on/off lengths: 1 on and 3 off for the normal dotted look, 6 on and 2 off
	 * when marked default.
	 */
	public static final int[] LINE_DASH = new int[] {0x1, 0x3};
	public static final int[] DEFAULT_LINE_DASH = new int[] {0x6, 0x2};

	private int[] lineDash = LINE_DASH;
	private Color highlightColor = ColorConstants.menuBackgroundSelected;
	private Color hoverColor;
	private Label defaultLabel;
	private boolean highlight;
	private boolean hover;

	public CollaborationFigure(ResourceManager resourceManager) {
		hoverColor = resourceManager.createColor(PaintHover.HOVER_COLOR);
		defaultLabel = new Label(Messages.CollaborationFigure_0);
		defaultLabel.setVisible(false);

		// The label sits 16 units along the connection from its end point.
		ConnectionEndpointLocator locator = new ConnectionEndpointLocator(this, true);
		locator.setUDistance(16);

		PolygonDecoration arrow = new PolygonDecoration();
		arrow.setScale(5, 3);
		setTargetDecoration(arrow);

		add(defaultLabel, locator);
	}

	@Override
	public void paintFigure(Graphics graphics) {
		graphics.setAntialias(SWT.ON);
		super.paintFigure(graphics);
	}

	@Override
	protected void outlineShape(Graphics g) {
		// State is pushed before drawing; restoreState after the white pass resets width, color
		// and dash for the colored pass, and popState at the end discards the pushed state.
		g.pushState();

		int lineWidth = getLineWidth();

		// draw a wider white outline beneath the line
		g.setLineDash(new int[0]);
		g.setForegroundColor(ColorConstants.white);
		g.setLineWidth(lineWidth + 2);
		PointList tp = new PointList();
		tp.addAll(getPoints());
		g.drawPolyline(tp);
		g.setLineWidth(lineWidth);
		g.restoreState();

		if (isHighlighted()) {
			setForegroundColor(highlightColor);
		} else if (isHover()) {
			setForegroundColor(hoverColor);
		} else if (isCurrent()) {
			setForegroundColor(ColorConstants.darkGray);
		} else {
			setForegroundColor(ColorConstants.gray);		
		}
		// The custom dash array is applied only to non-current lines, so current connections stay
		// solid.
		if (!isCurrent()) {
			g.setLineDash(lineDash);	
		}

		super.outlineShape(g);
		g.popState();
	}

	/**
	 * Only stores the flag; the new color appears on the next paint.
	 */
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public void setCurrent(boolean current) {
		if (current) {
			setLineStyle(Graphics.LINE_SOLID);
		} else {
			setLineStyle(Graphics.LINE_DASH);
		}
		repaint();
	}

	/**
	 * Current state is not stored separately; it is read back from the line style that setCurrent
	 * sets.
	 */
	private boolean isCurrent() {
		if (getLineStyle() == Graphics.LINE_SOLID) {
			return true;
		}
		return false;
	}

	public void setDefault(boolean def) {
		lineDash = def ? DEFAULT_LINE_DASH : LINE_DASH;
		repaint();
	}

	public void setDefaultLabelVisible(boolean visible) {
		defaultLabel.setVisible(visible);
	}

	public boolean isHighlighted() {
		return highlight;
	}

	public boolean isHover() {
		return hover;
	}

	public void setHover(boolean hover) {
		this.hover = hover;
		repaint();
	}
}
