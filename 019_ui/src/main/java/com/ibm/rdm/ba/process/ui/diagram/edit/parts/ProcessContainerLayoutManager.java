/*
 * Lays out the children of a process container figure by turning each child's constraint,
 * preferred size and minimum and maximum sizes into bounds, with margins, minimum size and
 * vertical gap converted from device units to HiMetric logical units once, in the constructor.
 * Lane and pool figures are aligned to one left edge and share the widest width among them.
 * Children are then walked top to bottom, and lanes, pools and flow elements that overlap the
 * lane/pool region are pushed below it. calculatePreferredSize caches the bounds map and preferred
 * size per width/height hint pair; layout forces a recalculation and applies the cached bounds,
 * and invalidate clears the cache.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.figures.FreeFormLayoutEx;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;

public class ProcessContainerLayoutManager extends FreeFormLayoutEx implements
		LayoutManager {

	/**
	 * Gives access to the viewer's visual part map, and its parent supplies size hints when that
	 * parent is a ProcessComponentEditPart.
	 */
	private final IGraphicalEditPart parentEditPart;

	/**
	 * Stored in logical units; the left margin becomes the shared x of every lane and pool.
	 */
	public final Insets margins;

	/**
	 * minSize is a floor only for lane and pool children; verticalSpace is the gap left below each
	 * stacked element; the grab flag lets lanes take the full reference width.
	 */
	public Dimension minSize;
	public int verticalSpace;
	public boolean grabExcessHorizontalSpace;

	private static class RectanglesComparator implements Comparator<Rectangle> {

		public static final RectanglesComparator INSTANCE = new RectanglesComparator();

		/**
		 * Orders by top edge; at equal y it falls back to the hash code difference, and returns -1
		 * for distinct rectangles whose hashes match, so two separate rectangles are never
		 * reported as equal.
		 */
		public int compare(Rectangle o1, Rectangle o2) {
			if (o1.y != o2.y) {
				return o1.y - o2.y;
			}
			int hash = o1.hashCode() - o2.hashCode();
			if (hash == 0 && (o1 != o2)) {
				return -1;
			}
			return hash;
		}
	}

	/**
	 * When true, a lane or pool that sorts first is moved to margins.top, even if that moves it
	 * up.
	 */
	public boolean removeExcessTopSpace = true;

	public ProcessContainerLayoutManager(IGraphicalEditPart parentEditPart,
			Insets margins, Dimension minSize) {
		// Defaults to a vertical gap of 5 device units and no horizontal grabbing.
		this(parentEditPart, margins, minSize, 5, false);
	}

	public ProcessContainerLayoutManager(IGraphicalEditPart parentEditPart,
			Insets margins, Dimension minSize, int verticalSpace,
			boolean grabExcessHorizontalSpace) {
		this.parentEditPart = parentEditPart;
		// Each side is converted separately, in Insets' top, left, bottom, right order.
		this.margins = new Insets(HiMetricMapMode.INSTANCE
				.DPtoLP(margins.top), HiMetricMapMode.INSTANCE
				.DPtoLP(margins.left), HiMetricMapMode.INSTANCE
				.DPtoLP(margins.bottom), HiMetricMapMode.INSTANCE
				.DPtoLP(margins.right));
		this.minSize = (Dimension) HiMetricMapMode.INSTANCE.DPtoLP(minSize);
		this.verticalSpace = HiMetricMapMode.INSTANCE.DPtoLP(verticalSpace);
		this.grabExcessHorizontalSpace = grabExcessHorizontalSpace;
	}

	/**
	 * Passes forceRelayout as false, so a call with the same resolved hints returns the cached
	 * size.
	 */
	protected final Dimension calculatePreferredSize(IFigure f, int wHint, int hHint) {
		return calculatePreferredSize(f, wHint, hHint, false);
	}

	/**
	 * Results of the last calculation, valid only for the stored hints and cleared by invalidate;
	 * layout reads cachedBoundsMap and getNewLaneRect reads cachedSynchronizedWidth.
	 */
	private int cachedHHint;
	private int cachedWHint;
	private Dimension cachedPreferredSize;
	private Dimension cachedSynchronizedWidth;
	private Map<IFigure, Rectangle> cachedBoundsMap;
	private Rectangle newParentBounds;

	/**
	 * Records the figure's bounds whenever it moves, so the next unconstrained calculation uses
	 * them as hints.
	 */
	private FigureListener figureListener = new FigureListener() {
		public void figureMoved(IFigure source) {
			newParentBounds = source.getBounds().getCopy();
		}
	};

	protected Dimension calculatePreferredSize(IFigure f, int wHint, int hHint, boolean forceRelayout) {

		if (f.getParent() instanceof FreeformViewport) {
			// Removing first keeps repeated calls from registering the listener more than once.
			f.removeFigureListener(figureListener);
			f.addFigureListener(figureListener);
		}
		// A hint of -1 means unconstrained and is resolved in this order: the last recorded moved
		// bounds (width hint is the right edge), then the grandparent component's model bounds,
		// then the figure's current bounds.
		if (wHint == -1 || hHint == -1) {
			if (newParentBounds != null) {
				if (wHint == -1)
					wHint = newParentBounds.right();
				if (hHint == -1)
					hHint = newParentBounds.height;
			} else if (parentEditPart.getParent() instanceof ProcessComponentEditPart) {
				Rectangle constRect = ((ProcessComponentEditPart) parentEditPart
						.getParent()).getModelBounds();
				IFigure constFigure = ((ProcessComponentEditPart) parentEditPart
						.getParent()).getFigure();
				IFigure ff = f;
				// Translates constRect through each figure from f upward, stopping before the
				// component's figure, or at null if that figure is not an ancestor.
				while (ff != constFigure && ff != null) {
					ff.translateFromParent(constRect);
					ff = ff.getParent();
				}
				// Example: component bounds right edge 1200 and right margin 18 give a width hint
				// of 1182.
				if (wHint == -1)
					wHint = constRect.right() - margins.right;
				if (hHint == -1)
					hHint = constRect.bottom();
			} else {
				if (wHint == -1)
					wHint = f.getBounds().width;
				if (hHint == -1)
					hHint = f.getBounds().height;
			}
		}

		// Resolved hints are compared, so calls that pass -1 can still hit the cache.
		if (!forceRelayout && cachedPreferredSize != null && cachedWHint == wHint && cachedHHint == hHint) {
			return cachedPreferredSize;
		}

		// Ends as the last lane or pool whose constraint leaves a size at -1, and only if no lane
		// or pool constraint fixes both width and height; for example, A(-1) and B(-1) give B,
		// while A(-1) and C(100x50) give null.
		IFigure firstNewSynchronizedFigure = null;
		for (IFigure child : (List<IFigure>)f.getChildren()) {
			if (!isXCoordAndWidthSynchronized(child)) {
				continue;
			}
			Rectangle r = (Rectangle)constraints.get(child);
			if (r == null) {
				continue;
			}
			if (r.width != -1 && r.height != -1) {
				firstNewSynchronizedFigure = null;
				break;
			}
			firstNewSynchronizedFigure = child;
		}

		final int left;
		// A negative x of a figure inside a viewport shrinks the reference width; for example,
		// hint 1000, no insets, margins 20 wide and x -50 give 930.
		if (f.getParent() instanceof Viewport) {
			int x = f.getBounds().x;
			left = Math.min(x, 0);
		} else {
			left = 0;
		}

		final int referenceWidth = wHint - f.getInsets().getWidth() - margins.getWidth()+left;
		final Map<IFigure, Rectangle> constraintMap = new HashMap<IFigure, Rectangle>();
		final Dimension synchronizedWidth = new Dimension();

		for (Iterator iterator = f.getChildren().iterator(); iterator.hasNext();) {
			IFigure child = (IFigure) iterator.next();

			// Missing constraints fall back to the current bounds; -1 sizes are filled from the
			// preferred size, and a grabbing lane asks with the reference width. Constraints are
			// copied, so the stored ones are never changed.
			Rectangle r = (Rectangle) constraints.get(child);
			if (r == null) {
				r = child.getBounds().getCopy();
			} else if (r.width == -1 || r.height == -1) {
				int childWHint = r.width;
				if (isGrabExcessHorizontalSpace(child)) {
					childWHint = referenceWidth;
				}
				Dimension preferredSize = child.getPreferredSize(childWHint, r.height);
				r = r.getCopy();
				if (r.width == -1) {
					r.width = preferredSize.width;
				}
				if (r.height == -1) {
					r.height = preferredSize.height;
				}
			} else {
				r = r.getCopy();
			}
			Dimension max = child.getMaximumSize();
			Dimension min = child.getMinimumSize();
			if (isXCoordAndWidthSynchronized(child)) {
				min = min.getUnioned(minSize);
			}
			// Minimum is checked before maximum, so when the two conflict the minimum wins.
			if (min.width > r.width) {
				r.width = min.width;
			} else if (max.width < r.width) {
				r.width = max.width;
			}
			if (min.height > r.height) {
				r.height = min.height;
			} else if (max.height < r.height) {
				r.height = max.height;
			}
			
			// This runs after the max clamp, so a grabbing lane or new lane/pool can exceed its
			// maximum width.
			if (isGrabExcessHorizontalSpace(child) || child == firstNewSynchronizedFigure) {
				r.width = Math.max(min.width, referenceWidth);
			}
			constraintMap.put(child, r);
			// Union keeps the largest width and height seen among lanes and pools.
			if (isXCoordAndWidthSynchronized(child)) {
				synchronizedWidth.union(r.getSize());
			}
		}

		final Rectangle synchronizedRect = new Rectangle();

		// Second pass: every lane and pool gets the left margin and the shared width, and
		// synchronizedRect collects the region they cover.
		for (Iterator entryIterator = constraintMap.entrySet().iterator(); entryIterator.hasNext();) {
			Map.Entry<IFigure, Rectangle> element = (Map.Entry) entryIterator.next();
			if (isXCoordAndWidthSynchronized(element.getKey())) {
				Rectangle r = element.getValue();
				r.x = margins.left;
				r.width = synchronizedWidth.width;
				synchronizedRect.union(r);
			}
		}

		final Map<IFigure, Rectangle> fConstraintMap = constraintMap;
		List<IFigure> sortedChildren = new ArrayList(fConstraintMap.keySet());
		// Children are stacked in order of their computed top edge.
		Collections.sort(sortedChildren, new Comparator<IFigure>() {
			public int compare(IFigure o1, IFigure o2) {
				Rectangle r1 = fConstraintMap.get(o1);
				Rectangle r2 = fConstraintMap.get(o2);
				return RectanglesComparator.INSTANCE.compare(r1, r2);
			}
		});
		// Stack lanes and pools from the top, pushing overlapping elements below them
		int currentTop = margins.top;
		// Allows only one flow element to be pushed down after each lane or pool; seeing another
		// lane or pool allows it again.
		boolean canMoveNodeNextToLane = true;
		for (int i = 0; i < sortedChildren.size(); i++) {
			IFigure child = sortedChildren.get(i);
			Rectangle bounds = constraintMap.get(child);
			if (isXCoordAndWidthSynchronized(child) || isComponent(child)) {
				int yDelta = 0;
				// A first lane or pool snaps to the top margin, while a flow element sorted first
				// stays in place and blocks pushing the next one.
				if (i == 0 && removeExcessTopSpace) {
					if (isXCoordAndWidthSynchronized(child)) {
						yDelta = currentTop - bounds.y;
					} else {
						canMoveNodeNextToLane = false;
					}
				} else if (synchronizedRect.intersects(bounds) && (isXCoordAndWidthSynchronized(child) || canMoveNodeNextToLane)) {
					yDelta = currentTop - bounds.y;
					yDelta = Math.max(yDelta, 0);
					canMoveNodeNextToLane = false;
				}
				if (yDelta != 0) {
					// The shift applies to this child and every later one, so their relative order
					// holds, and the region grows by the same amount so later elements are still
					// tested against it.
					for (int j = i; j < sortedChildren.size(); j++) {
						Rectangle bounds2 = constraintMap.get(sortedChildren.get(j));
						bounds2.performTranslate(0, yDelta);
					}
					synchronizedRect.height += yDelta;
				}
				if (synchronizedRect.intersects(bounds)) {
					// Example: an overlapping lane ending at 400 with a vertical space of 20 moves
					// the next stacking position to at least 420.
					currentTop = Math.max(bounds.bottom() + verticalSpace, currentTop);
				}
				canMoveNodeNextToLane |= isXCoordAndWidthSynchronized(child);
			}
		}

		// Preferred size is the union of all child bounds plus insets, at least the border's
		// preferred size, then grown by the margins and widened to at least the width hint.
		Rectangle clientArea = new Rectangle();
		for (Iterator iterator = constraintMap.values().iterator(); iterator.hasNext();) {
			clientArea.union((Rectangle) iterator.next());
		}

		Insets insets = f.getInsets();
		Dimension result = new Dimension(clientArea.width + insets.getWidth(), clientArea.height + insets.getHeight());
		result.union(getBorderPreferredSize(f));
		result.expand(margins.getWidth(), margins.getHeight());

		result.union(new Dimension(wHint, 0));
		cachedWHint = wHint;
		cachedHHint = hHint;
		cachedBoundsMap = constraintMap;
		cachedPreferredSize = result.getCopy();
		cachedSynchronizedWidth = synchronizedWidth;
		return cachedPreferredSize;
	}

	/**
	 * Only lanes grab, and only when the flag is set.
	 */
	private boolean isGrabExcessHorizontalSpace(IFigure figure) {
		if (!grabExcessHorizontalSpace) {
			return false;
		}
		IGraphicalEditPart part = findEditPartFromFigure(figure);
		return part instanceof LaneEditPart;
	}

	private boolean isXCoordAndWidthSynchronized(IFigure figure) {
		IGraphicalEditPart part = findEditPartFromFigure(figure);
		if (!(part instanceof LaneEditPart) && !(part instanceof PoolEditPart)) {
			return false;
		}
		return true;
	}

	private boolean isComponent(IFigure figure) {
		IGraphicalEditPart part = findEditPartFromFigure(figure);
		return ProcessEditPartUtil.isFlowElement(part);
	}

	/**
	 * Lookup cache, checked before walking the visual part map; entries are removed in remove.
	 */
	private Map<IFigure, IGraphicalEditPart> childToEditPart = new HashMap<IFigure, IGraphicalEditPart>();

	private IGraphicalEditPart findEditPartFromFigure(IFigure figure) {
		IGraphicalEditPart result = childToEditPart.get(figure);
		if (result == null && !childToEditPart.containsKey(figure)) {
			EditPart part = null;
			// Walks from the figure up through its ancestors until the viewer maps one to an edit
			// part; a non-graphical or missing part gives null.
			while (part == null && figure != null) {
				part = (EditPart)parentEditPart.getViewer().getVisualPartMap().get(
				                figure);
				figure = figure.getParent();
			}
			if (part instanceof IGraphicalEditPart) {
				result = (IGraphicalEditPart) part;
			}
			childToEditPart.put(figure, result);
		}
		return result;
	}
	
	/**
	 * Drops every cached result, including the recorded moved bounds, so the next calculation
	 * resolves hints and bounds from scratch.
	 */
	protected void invalidate(IFigure child) {
		super.invalidate(child);
		cachedWHint = 0;
		cachedHHint = 0;
		cachedPreferredSize = null;
		cachedSynchronizedWidth = null;
		cachedBoundsMap = null;
		newParentBounds = null;
	}
	
	@Override
	public void remove(IFigure figure) {
		super.remove(figure);
		childToEditPart.remove(figure);
	}

	public void layout(IFigure parent) {
		// Forced with -1 hints so the bounds map is rebuilt even when the hints match the cache.
		calculatePreferredSize(parent, -1, -1, true);
		Map<IFigure, Rectangle> map = cachedBoundsMap;
		Point offset = getOrigin(parent);

		for (Iterator iterator = parent.getChildren().iterator(); iterator.hasNext();) {
			IFigure child = (IFigure) iterator.next();
			Rectangle bounds = map.get(child);
			if (bounds != null) {
				// Cached bounds are relative to the layout origin, so they are shifted by it
				// before being applied.
				bounds = bounds.getTranslated(offset);
				child.setBounds(bounds);
			}
		}
	}

	/**
	 * Returns a copy of r placed at the container's x plus the left margin, sized to the shared
	 * lane/pool width or, when there are none, to the client width minus margins, and at least
	 * minSize tall; a null r returns null.
	 */
	public Rectangle getNewLaneRect(IFigure f, Rectangle r) {

		if (r != null) {
			r = r.getCopy();
			r.x = f.getBounds().x + margins.left;
			if (cachedSynchronizedWidth == null)
				calculatePreferredSize(f, -1, -1);
			if (!cachedSynchronizedWidth.isEmpty())
				r.width = cachedSynchronizedWidth.width;
			else
				r.width = f.getClientArea().width - this.margins.getWidth();
			if (r.height < minSize.height)
				r.height = minSize.height;
		}
		return r;
	}
}
