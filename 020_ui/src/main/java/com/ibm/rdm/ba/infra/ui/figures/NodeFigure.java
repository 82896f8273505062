package com.ibm.rdm.ba.infra.ui.figures;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

/**
 * The figure of a node: it hands out the anchors connections attach to. A connection dropped near
 * the center gets the default (center) anchor; elsewhere an anchor at that relative point, named by
 * its terminal string.
 */
public class NodeFigure extends Figure implements HandleBounds {

	/**
	 * Created on first use by getDefaultAnchor.
	 */
	private ConnectionAnchor defaultAnchor;

	/**
	 * Anchors by terminal string, so one terminal always gives the same anchor object.
	 * getConnectionAnchorTerminal relies on this for anchors that are not SlidableAnchor.
	 */
	private final Map<String, ConnectionAnchor> anchors = new HashMap<String, ConnectionAnchor>();

	public NodeFigure() {
		// Not opaque, so the node paints no background of its own.
		setOpaque(false);
	}

	public Rectangle getHandleBounds() {
		return getBounds();
	}

	/**
	 * The outline of the node, in its coordinates.
	 */
	public PointList getPolygonPoints() {
		return com.ibm.rdm.ba.infra.ui.geometry.PointListUtilities.createPointsFromRect(getBounds());
	}

	protected ConnectionAnchor createDefaultAnchor() {
		return new SlidableAnchor(this);
	}

	protected ConnectionAnchor createAnchor(PrecisionPoint relativeReference) {
		return new SlidableAnchor(this, relativeReference);
	}

	protected ConnectionAnchor getDefaultAnchor() {
		if (defaultAnchor == null) {
			defaultAnchor = createDefaultAnchor();
		}
		return defaultAnchor;
	}

	/**
	 * Whether the relative point is close enough to the center to take the default anchor.
	 */
	protected boolean isDefaultAnchorArea(PrecisionPoint relative) {
		// The middle half on both axes, bounds excluded. For example, (0.6, 0.3) is the default
		// area and (0.8, 0.5) is not.
		return Math.abs(relative.preciseX - 0.5) < 0.25 && Math.abs(relative.preciseY - 0.5) < 0.25;
	}

	public ConnectionAnchor getSourceConnectionAnchorAt(Point p) {
		return createConnectionAnchor(p);
	}

	public ConnectionAnchor getTargetConnectionAnchorAt(Point p) {
		return createConnectionAnchor(p);
	}

	/**
	 * The anchor for a connection ending at the absolute point (null point: the default anchor).
	 */
	protected ConnectionAnchor createConnectionAnchor(Point p) {
		if (p == null) {
			return getDefaultAnchor();
		}
		// Copied, so translateToRelative does not change the caller's point.
		Point temp = p.getCopy();
		translateToRelative(temp);
		Rectangle box = getHandleBounds();
		// A zero width or height would divide by zero below.
		if (box.width == 0 || box.height == 0) {
			return getDefaultAnchor();
		}
		// The point relative to the bounds, from 0 to 1 inside them. For example, (30, 10) in a
		// box at (0, 0) of 100 by 40 gives (0.3, 0.25), which is not the default area.
		PrecisionPoint relative = new PrecisionPoint((temp.x - box.x) / (double) box.width,
				(temp.y - box.y) / (double) box.height);
		if (isDefaultAnchorArea(relative)) {
			return getDefaultAnchor();
		}
		ConnectionAnchor anchor = createAnchor(relative);
		// createAnchor must return a SlidableAnchor here. An anchor already cached under the same
		// terminal is returned and the new one is dropped.
		return getConnectionAnchor(((SlidableAnchor) anchor).getTerminal(), anchor);
	}

	private ConnectionAnchor getConnectionAnchor(String terminal, ConnectionAnchor created) {
		ConnectionAnchor existing = anchors.get(terminal);
		if (existing == null) {
			anchors.put(terminal, created);
			return created;
		}
		return existing;
	}

	/**
	 * The anchor named by the terminal string (empty or unknown: the default anchor).
	 */
	public ConnectionAnchor getConnectionAnchor(String terminal) {
		if (terminal == null || terminal.length() == 0) {
			return getDefaultAnchor();
		}
		ConnectionAnchor anchor = anchors.get(terminal);
		if (anchor == null) {
			PrecisionPoint relative = SlidableAnchor.parseTerminalString(terminal);
			// A terminal string that cannot be parsed gives the default anchor and is not cached.
			if (relative == null) {
				return getDefaultAnchor();
			}
			anchor = createAnchor(relative);
			anchors.put(terminal, anchor);
		}
		return anchor;
	}

	/**
	 * The anchors of the node by their terminal strings; subclasses add their own named anchors.
	 */
	protected Map<String, ConnectionAnchor> getConnectionAnchors() {
		return anchors;
	}

	/**
	 * The terminal string naming the anchor.
	 */
	public String getConnectionAnchorTerminal(ConnectionAnchor anchor) {
		if (anchor instanceof SlidableAnchor) {
			return ((SlidableAnchor) anchor).getTerminal();
		}
		// Other anchors are found by identity in the map; anchors not in it give an empty
		// terminal.
		for (Map.Entry<String, ConnectionAnchor> entry : anchors.entrySet()) {
			if (entry.getValue() == anchor) {
				return entry.getKey();
			}
		}
		return ""; //$NON-NLS-1$
	}
}
