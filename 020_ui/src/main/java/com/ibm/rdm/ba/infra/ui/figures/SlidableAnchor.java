package com.ibm.rdm.ba.infra.ui.figures;

import com.ibm.rdm.ba.infra.ui.geometry.LineSeg;
import com.ibm.rdm.ba.infra.ui.geometry.PointListUtilities;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * An anchor at a point relative to the figure's box (the center by default); a connection ends where
 * the line from its other end to that point crosses the figure's outline (its polygon, for
 * {@link IPolygonAnchorableFigure}s, else its bounds).
 */
public class SlidableAnchor extends AbstractConnectionAnchor {

	private final PrecisionPoint relativeReference;

	public SlidableAnchor(IFigure owner) {
		this(owner, new PrecisionPoint(0.5, 0.5));
	}

	/**
	 * @param relativeReference the reference point as fractions (0 to 1) of the box
	 */
	public SlidableAnchor(IFigure owner, PrecisionPoint relativeReference) {
		super(owner);
		// Stores its own copy, so later changes to the caller's point do not move the anchor. Null
		// means the center.
		this.relativeReference = relativeReference == null ? new PrecisionPoint(0.5, 0.5)
				: new PrecisionPoint(relativeReference.preciseX, relativeReference.preciseY);
	}

	/**
	 * Whether the anchor is at the center of the box.
	 */
	public boolean isDefaultAnchor() {
		// Exact comparison: only exactly 0.5, 0.5 counts as the center.
		return relativeReference.preciseX == 0.5 && relativeReference.preciseY == 0.5;
	}

	/**
	 * The reference point as fractions of the box.
	 */
	public PrecisionPoint getRelativeReference() {
		return new PrecisionPoint(relativeReference.preciseX, relativeReference.preciseY);
	}

	/**
	 * The terminal string of the anchor: "(x,y)" of its relative reference.
	 */
	public String getTerminal() {
		if (isDefaultAnchor()) {
			// The center has an empty terminal, which parseTerminalString answers with null.
			return ""; //$NON-NLS-1$
		}
		// For example, (0.25,0.75); parseTerminalString reads it back.
		return "(" + relativeReference.preciseX + "," + relativeReference.preciseY + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Parses a terminal string made by {@link #getTerminal()}; null when it is not one.
	 */
	public static PrecisionPoint parseTerminalString(String terminal) {
		if (terminal == null || !terminal.startsWith("(") || !terminal.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		// split drops trailing empty parts. "(1,)" gives one part and so null, and "(,1)" fails to
		// parse and also gives null. The values are not checked against the 0 to 1 range.
		String[] parts = terminal.substring(1, terminal.length() - 1).split(","); //$NON-NLS-1$
		if (parts.length != 2) {
			return null;
		}
		try {
			return new PrecisionPoint(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The box of the owner in absolute coordinates.
	 */
	protected Rectangle getBox() {
		// Precise, so the translation to absolute coordinates keeps fractions under zoom.
		PrecisionRectangle box = new PrecisionRectangle(getOwner().getBounds());
		getOwner().translateToAbsolute(box);
		return box;
	}

	@Override
	public Point getReferencePoint() {
		PrecisionRectangle box = new PrecisionRectangle(getBox());
		// For example, box (100,50,200,100) with reference (0.25,0.5) gives (150,100).
		return new PrecisionPoint(box.preciseX + box.preciseWidth * relativeReference.preciseX,
				box.preciseY + box.preciseHeight * relativeReference.preciseY);
	}

	/**
	 * The outline the anchor lies on, in absolute coordinates.
	 */
	protected PointList getPolygonPoints() {
		PointList points;
		if (getOwner() instanceof IPolygonAnchorableFigure) {
			// Copied so that translating it leaves the owner's polygon untouched.
			points = ((IPolygonAnchorableFigure) getOwner()).getPolygonPoints().getCopy();
			getOwner().translateToAbsolute(points);
		} else {
			points = PointListUtilities.createPointsFromRect(getBox());
		}
		return points;
	}

	public Point getLocation(Point reference) {
		return getLocation(getReferencePoint(), reference);
	}

	/**
	 * The point of the outline crossed by the line from the foreign reference to the own reference
	 * point, nearest to the foreign reference; the own reference when there is none.
	 */
	protected Point getLocation(Point ownReference, Point foreignReference) {
		if (foreignReference == null) {
			return ownReference;
		}
		PointList outline = getPolygonPoints();
		Point best = null;
		double bestDistance = Double.MAX_VALUE;
		// extend the line beyond the own reference so it crosses the far side of the outline too
		int dx = ownReference.x - foreignReference.x;
		int dy = ownReference.y - foreignReference.y;
		// For example, foreign (0,0) and own (100,50) give the segment (0,0) to (200,100), twice
		// the distance between the two references.
		LineSeg line = new LineSeg(foreignReference, new Point(ownReference.x + dx, ownReference.y + dy));
		for (LineSeg side : PointListUtilities.getLineSegments(outline)) {
			Point crossing = line.intersect(side);
			if (crossing != null) {
				// The nearest crossing to the foreign end lies on the side facing it.
				double distance = crossing.getDistance2(foreignReference);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = crossing;
				}
			}
		}
		// With no crossing at all, the anchor stays at its reference point.
		return best == null ? ownReference : best;
	}

	/**
	 * The point of the outline reached by a horizontal or vertical line from the reference point
	 * (used by rectilinear routing): the reference point moved straight onto the nearest side.
	 */
	public Point getOrthogonalLocation(Point referencePoint) {
		Rectangle box = getBox();
		Point ref = referencePoint;
		if (ref.x >= box.x && ref.x <= box.right()) {
			// The target is one unit beyond the top or bottom side, so the vertical line through
			// ref.x crosses that side.
			Point target = new Point(ref.x, ref.y < box.getCenter().y ? box.y - 1 : box.bottom() + 1);
			return getLocation(new Point(ref.x, box.getCenter().y), target);
		}
		if (ref.y >= box.y && ref.y <= box.bottom()) {
			Point target = new Point(ref.x < box.getCenter().x ? box.x - 1 : box.right() + 1, ref.y);
			return getLocation(new Point(box.getCenter().x, ref.y), target);
		}
		// Beside a corner, with neither span matching, the usual location toward the point is
		// used.
		return getLocation(ref);
	}

	@Override
	public boolean equals(Object obj) {
		// The owner is compared by identity and the fractions exactly, as in hashCode.
		return obj instanceof SlidableAnchor && ((SlidableAnchor) obj).getOwner() == getOwner()
				&& ((SlidableAnchor) obj).relativeReference.preciseX == relativeReference.preciseX
				&& ((SlidableAnchor) obj).relativeReference.preciseY == relativeReference.preciseY;
	}

	@Override
	public int hashCode() {
		// Equal anchors have the same owner and fractions, so their hashes match. A null owner
		// hashes to 0.
		return getOwner() == null ? 0 : getOwner().hashCode() + (int) (relativeReference.preciseX * 1000)
				+ (int) (relativeReference.preciseY * 1000000);
	}
}
