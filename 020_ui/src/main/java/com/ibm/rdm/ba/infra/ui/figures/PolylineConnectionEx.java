package com.ibm.rdm.ba.infra.ui.figures;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.geometry.LineSeg;
import com.ibm.rdm.ba.infra.ui.geometry.PointListUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.LayerConstants;

/**
 * A connection line that can be smoothed and can jump over the connections it crosses (drawn
 * before it, or after it when the jumps are on the bottom).
 */
public class PolylineConnectionEx extends PolylineConnection {

	/** No smoothing. */
	public static final int SMOOTH_NONE = 0;
	/** Light smoothing of the bends. */
	public static final int SMOOTH_LESS = 32;
	/** Normal smoothing of the bends. */
	public static final int SMOOTH_NORMAL = 64;
	/** Strong smoothing of the bends. */
	public static final int SMOOTH_MORE = 128;

	/** No jumps. */
	public static final int JUMPLINK_FLAG_NONE = 0;
	/** Jumps over the lines crossed below. */
	public static final int JUMPLINK_FLAG_BELOW = 1;
	/** Jumps over the lines crossed above. */
	public static final int JUMPLINK_FLAG_ABOVE = 2;
	/** Jumps over all lines crossed. */
	public static final int JUMPLINK_FLAG_ALL = 3;

	/** The size of a jump, in device pixels. */
	private static final int JUMP_SIZE = 10;

	/** How far from the line a point still hits it, in logical units. */
	protected int lpTolerance = HiMetricMapMode.INSTANCE.DPtoLP(3);

	/**
	 * Any value is accepted; getSmoothPoints limits its effect to a cut of 0.45.
	 */
	private int smoothness = SMOOTH_NONE;

	private int jumpLinkFlag = JUMPLINK_FLAG_NONE;

	private boolean jumpLinksSmooth = true;

	private boolean jumpLinksAngledIn = true;

	private boolean jumpLinksOnBottom;

	private JumpLinkSet jumpLinkSet;

	/**
	 * One jump: where the line crosses another and the size of the jump.
	 */
	public static class JumpLink {
		public Point m_ptIntersect;
		public int m_nWidth;
		public int m_nHeight;
		public int m_nDistance;
	}

	/**
	 * The jumps of the line, in order along it.
	 */
	public static class JumpLinkSet {
		public List<JumpLink> m_pJumpLinks;
		protected boolean m_bDirty = true;

		public void dirtyJumpLinks() {
			m_bDirty = true;
		}

		public boolean isDirty() {
			return m_bDirty;
		}
	}

	public int getSmoothness() {
		return smoothness;
	}

	public void setSmoothness(int smoothness) {
		this.smoothness = smoothness;
		repaint();
	}

	/**
	 * Sets which crossings the line jumps over and how the jumps look.
	 */
	public void setJumpLinksStyles(int jumpType, boolean curved, boolean angleIn, boolean onBottom) {
		this.jumpLinkFlag = jumpType;
		this.jumpLinksSmooth = curved;
		this.jumpLinksAngledIn = angleIn;
		this.jumpLinksOnBottom = onBottom;
		// Creates the jump set if needed and marks it dirty; the jumps are rebuilt only by
		// regenerateJumpLinks.
		getJumpLinkSetOrNew().dirtyJumpLinks();
		repaint();
	}

	public void setJumpLinks(boolean on) {
		jumpLinkFlag = on ? JUMPLINK_FLAG_ALL : JUMPLINK_FLAG_NONE;
		getJumpLinkSetOrNew().dirtyJumpLinks();
		repaint();
	}

	public boolean shouldJumpLinks() {
		return jumpLinkFlag != JUMPLINK_FLAG_NONE;
	}

	public boolean isJumpLinksSmooth() {
		return jumpLinksSmooth;
	}

	public boolean isJumpLinksAngledIn() {
		return jumpLinksAngledIn;
	}

	public boolean isJumpLinksOnBottom() {
		return jumpLinksOnBottom;
	}

	public JumpLinkSet getJumpLinkSet() {
		return jumpLinkSet;
	}

	private JumpLinkSet getJumpLinkSetOrNew() {
		if (jumpLinkSet == null) {
			jumpLinkSet = new JumpLinkSet();
		}
		return jumpLinkSet;
	}

	/**
	 * Whether the line is in the feedback layer (a line drawn while dragging).
	 */
	protected boolean isFeedbackLayer() {
		for (IFigure f = getParent(); f != null; f = f.getParent()) {
			IFigure pane = f.getParent();
			// True when f is the feedback layer of the LayeredPane that holds it.
			if (pane instanceof LayeredPane && ((LayeredPane) pane).getLayer(LayerConstants.FEEDBACK_LAYER) == f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The direction the jumps rise to: 1 above the line, -1 below; reversed in the feedback layer
	 * so a dragged line's jumps do not flicker against the final ones.
	 */
	protected int calculateJumpLinkIncline(boolean isFeedbackLayer) {
		int incline = jumpLinksAngledIn ? 1 : -1;
		return isFeedbackLayer ? -incline : incline;
	}

	/**
	 * Finds the crossings with the other connections of the same layer (those before this one in
	 * the layer, or after it when the jumps are on the bottom) and makes a jump for each.
	 */
	@SuppressWarnings("unchecked")
	public void regenerateJumpLinks() {
		JumpLinkSet set = getJumpLinkSetOrNew();
		List<JumpLink> links = new ArrayList<JumpLink>();
		IFigure parent = getParent();
		if (parent != null && shouldJumpLinks()) {
			List<IFigure> siblings = (List<IFigure>) parent.getChildren();
			// Is -1 when this line is not among its parent's children; every sibling then counts
			// as after it.
			int own = siblings.indexOf(this);
			// The jump is 10 device pixels wide and 5 high, converted to logical units.
			int width = HiMetricMapMode.INSTANCE.DPtoLP(JUMP_SIZE);
			int height = HiMetricMapMode.INSTANCE.DPtoLP(JUMP_SIZE / 2);
			List<LineSeg> mySegments = PointListUtilities.getLineSegments(getPoints());
			// With no points there is no start, and every jump distance is 0.
			Point start = getPoints().size() > 0 ? getPoints().getFirstPoint() : null;
			for (int i = 0; i < siblings.size(); i++) {
				IFigure sibling = siblings.get(i);
				if (sibling == this || !(sibling instanceof PolylineConnectionEx) || !sibling.isVisible()) {
					continue;
				}
				boolean below = i < own;
				// Siblings earlier in the list are taken as below. By default only those are
				// jumped; with jumps on the bottom, only the later ones are.
				if (jumpLinksOnBottom ? below : !below) {
					continue;
				}
				for (LineSeg other : PointListUtilities.getLineSegments(((PolylineConnectionEx) sibling).getPoints())) {
					for (LineSeg mine : mySegments) {
						Point crossing = mine.intersect(other);
						// A crossing at one of this line's own segment ends is skipped, since a
						// bend point lies on both segments meeting there.
						if (crossing != null && !crossing.equals(mine.getOrigin()) && !crossing.equals(mine.getTerminus())) {
							JumpLink link = new JumpLink();
							link.m_ptIntersect = crossing;
							link.m_nWidth = width;
							link.m_nHeight = height;
							// Straight-line distance from the first point, not the length along
							// the line.
							link.m_nDistance = start == null ? 0 : (int) Math.sqrt(start.getDistance2(crossing));
							links.add(link);
						}
					}
				}
			}
			// Subtracting is safe here because the distances are non-negative ints.
			java.util.Collections.sort(links, new java.util.Comparator<JumpLink>() {
				public int compare(JumpLink a, JumpLink b) {
					return a.m_nDistance - b.m_nDistance;
				}
			});
		}
		// Always replaced and marked clean, even when jumps are off or there is no parent; the
		// list is then empty.
		set.m_pJumpLinks = links;
		set.m_bDirty = false;
	}

	/**
	 * The points of the line, with its bends smoothed when a smoothness is set.
	 */
	public PointList getSmoothPoints() {
		PointList points = getPoints();
		// Fewer than three points have no bend. A copy is returned, so callers may change it
		// without moving the line.
		if (smoothness == SMOOTH_NONE || points.size() < 3) {
			return points.getCopy();
		}
		// corner cutting: each bend is replaced by two points moved towards its neighbours
		double cut = Math.min(0.45, smoothness / 256.0);
		PointList result = new PointList(points.size() * 2);
		result.addPoint(points.getFirstPoint());
		for (int i = 1; i < points.size() - 1; i++) {
			Point prev = points.getPoint(i - 1);
			Point cur = points.getPoint(i);
			Point next = points.getPoint(i + 1);
			// For example, with prev (0,0), cur (100,0), next (100,100) and a cut of 0.25, the
			// bend becomes (75,0) and (100,25).
			result.addPoint(new Point((int) Math.round(cur.x + (prev.x - cur.x) * cut), (int) Math.round(cur.y + (prev.y - cur.y) * cut)));
			result.addPoint(new Point((int) Math.round(cur.x + (next.x - cur.x) * cut), (int) Math.round(cur.y + (next.y - cur.y) * cut)));
		}
		result.addPoint(points.getLastPoint());
		return result;
	}

	/**
	 * The points the line is drawn through: its points, smoothed when a smoothness is set.
	 */
	public PointList getPolygonPoints() {
		return getSmoothPoints();
	}

	@Override
	public void setPoints(PointList points) {
		super.setPoints(points);
		// A null set has never been asked for, so there is nothing to mark dirty.
		if (jumpLinkSet != null) {
			jumpLinkSet.dirtyJumpLinks();
		}
	}

	@Override
	public boolean containsPoint(int x, int y) {
		// Quick rejection by the bounds, widened by the tolerance so points just outside the
		// line's box still hit.
		if (!getBounds().getExpanded(lpTolerance, lpTolerance).contains(x, y)) {
			return false;
		}
		if (shapeContainsPoint(x, y)) {
			return true;
		}
		// Visible children, such as labels on the line, also count as hits.
		for (Object child : getChildren()) {
			if (((IFigure) child).isVisible() && ((IFigure) child).containsPoint(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the point is within the tolerance of the line.
	 */
	protected boolean shapeContainsPoint(int x, int y) {
		// Tests the unsmoothed points.
		for (LineSeg seg : PointListUtilities.getLineSegments(getPoints())) {
			// The threshold is the larger of the tolerance and the line width.
			if (seg.distanceToPoint(x, y) <= Math.max(lpTolerance, getLineWidth())) {
				return true;
			}
		}
		return false;
	}
}
