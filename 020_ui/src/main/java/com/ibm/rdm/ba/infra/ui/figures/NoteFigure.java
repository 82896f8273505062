/*
 * Draws a note as a rectangle whose top right corner is cut off and shown folded down, and reports
 * that same cut outline as its polygon. The fold size is fixed once from the size given to the
 * constructor, and both getPolygonPoints and paintFigure clamp it to the current bounds so that a
 * shrunken note never folds past its own edges.
 */
package com.ibm.rdm.ba.infra.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The figure of a note: a rectangle with its top right corner folded down.
 */
public class NoteFigure extends DefaultSizeNodeFigure {

	/** The size of the folded corner, in logical units. */
	private final int clipHeight;

	public NoteFigure(int width, int height, Insets insets) {
		super(width, height);
		setBorder(new MarginBorder(insets));
		setOpaque(true);
		setBackgroundColor(ColorConstants.white);
		setForegroundColor(ColorConstants.gray);
		// The fold is an eighth of the smaller starting side and at least 1: 400 by 240 gives 30,
		// while 5 by 5 gives 0 and is raised to 1.
		clipHeight = Math.max(1, Math.min(width, height) / 8);
	}

	protected int getClipHeight() {
		return clipHeight;
	}

	@Override
	public PointList getPolygonPoints() {
		Rectangle r = getBounds();
		// The first point is repeated at the end, which is why six points are reserved.
		int clip = Math.min(clipHeight, Math.min(r.width, r.height));
		PointList points = new PointList(6);
		points.addPoint(r.x, r.y);
		points.addPoint(r.right() - clip, r.y);
		points.addPoint(r.right(), r.y + clip);
		points.addPoint(r.right(), r.bottom());
		points.addPoint(r.x, r.bottom());
		points.addPoint(r.x, r.y);
		return points;
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		Rectangle r = getBounds().getCopy();
		// Shrinking by one pixel keeps the stroke on the right and bottom edges inside the bounds.
		r.width -= 1;
		r.height -= 1;
		int clip = Math.min(clipHeight, Math.min(r.width, r.height));
		// Five points are enough here because drawPolygon closes the shape itself.
		PointList outline = new PointList(5);
		outline.addPoint(r.x, r.y);
		outline.addPoint(r.right() - clip, r.y);
		outline.addPoint(r.right(), r.y + clip);
		outline.addPoint(r.right(), r.bottom());
		outline.addPoint(r.x, r.bottom());
		if (isOpaque()) {
			graphics.fillPolygon(outline);
		}
		graphics.drawPolygon(outline);
		// These are the two inner edges of the folded triangle, running down from the top edge and
		// across to the right edge.
		PointList fold = new PointList(3);
		fold.addPoint(r.right() - clip, r.y);
		fold.addPoint(r.right() - clip, r.y + clip);
		fold.addPoint(r.right(), r.y + clip);
		graphics.drawPolyline(fold);
	}
}
