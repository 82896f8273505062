/*
 * Fills the whole major axis of its parent with its children. One measuring pass takes each
 * child's preferred, minimum and maximum size. The space left after the fixed children goes to
 * ratio children in proportion to their ratios, or else to the children that can grow. When the
 * fixed children overflow, space is taken back from the last children down to their minimums. A
 * Transposer lets one vertical code path serve horizontal layouts too.
 */
package com.ibm.rdm.ba.infra.ui.figures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Transposer;

/**
 * A toolbar layout (vertical by default) that fills its whole area along the major axis: children
 * with a ratio constraint (a {@link Double}, e.g. 0.5) share the space left by the others in
 * proportion to their ratios; without ratios the space left is shared equally by the children that
 * can grow. Children are stretched along the minor axis when {@link #setStretchMinorAxis(boolean)}
 * is set (the default).
 */
public class ConstrainedToolbarLayout extends ToolbarLayout {

	/**
	 * Ratio constraints by child; a child without an entry takes its preferred size. An entry is
	 * dropped when a non-Double constraint is set or when the child is removed.
	 */
	private final Map<IFigure, Double> ratios = new HashMap<IFigure, Double>();

	public ConstrainedToolbarLayout() {
		this(false);
	}

	public ConstrainedToolbarLayout(boolean horizontal) {
		super(horizontal);
		setStretchMinorAxis(true);
		setMinorAlignment(ALIGN_TOPLEFT);
	}

	@Override
	public void setConstraint(IFigure child, Object constraint) {
		if (constraint instanceof Double) {
			ratios.put(child, (Double) constraint);
		} else {
			ratios.remove(child);
		}
		invalidate(child);
	}

	@Override
	public Object getConstraint(IFigure child) {
		return ratios.get(child);
	}

	@Override
	public void remove(IFigure child) {
		ratios.remove(child);
		super.remove(child);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void layout(IFigure parent) {
		List<IFigure> children = (List<IFigure>) parent.getChildren();
		int count = children.size();
		if (count == 0) {
			return;
		}
		Transposer t = new Transposer();
		t.setEnabled(isHorizontal());
		// For horizontal layouts the transposer swaps the axes, so below "height" and "y" mean the
		// major axis and "width" and "x" the minor.
		Rectangle area = t.t(parent.getClientArea());
		int spacing = getSpacing();
		// Spacing is reserved between every pair of children, visible or not: a height of 100 with
		// three children and spacing 5 leaves 90.
		int available = area.height - spacing * (count - 1);

		int[] sizes = new int[count];
		int[] minSizes = new int[count];
		int[] maxSizes = new int[count];
		double ratioTotal = 0;
		int fixed = 0;
		for (int i = 0; i < count; i++) {
			IFigure child = children.get(i);
			Dimension pref = t.t(child.getPreferredSize(isHorizontal() ? -1 : area.width, isHorizontal() ? area.width : -1));
			Dimension min = t.t(child.getMinimumSize(isHorizontal() ? -1 : area.width, isHorizontal() ? area.width : -1));
			Dimension max = t.t(child.getMaximumSize());
			minSizes[i] = min.height;
			maxSizes[i] = Math.max(max.height, min.height);
			Double ratio = ratios.get(child);
			if (ratio != null && child.isVisible()) {
				ratioTotal += ratio.doubleValue();
			} else {
				// Invisible children take no space; visible children without a ratio take their
				// preferred extent and count as fixed.
				sizes[i] = child.isVisible() ? pref.height : 0;
				fixed += sizes[i];
			}
		}
		int remaining = Math.max(0, available - fixed);
		if (ratioTotal > 0) {
			for (int i = 0; i < count; i++) {
				Double ratio = ratios.get(children.get(i));
				if (ratio != null && children.get(i).isVisible()) {
					// Ratio children split what is left in proportion and never go below their
					// minimum: 60 left with ratios 1 and 3 gives 15 and 45.
					sizes[i] = Math.max(minSizes[i], (int) (remaining * ratio.doubleValue() / ratioTotal));
				}
			}
		} else if (remaining > 0) {
			// give the space left to the children that can grow
			int growable = 0;
			for (int i = 0; i < count; i++) {
				if (children.get(i).isVisible() && maxSizes[i] > sizes[i]) {
					growable++;
				}
			}
			for (int i = 0; i < count && growable > 0; i++) {
				if (children.get(i).isVisible() && maxSizes[i] > sizes[i]) {
					// Each growable child gets an equal share of what is still left, capped by its
					// maximum, so rounding leftovers reach later children: 10 shared among three
					// gives 3, 3 and 4.
					int extra = Math.min(remaining / growable, maxSizes[i] - sizes[i]);
					sizes[i] += extra;
					remaining -= extra;
					growable--;
				}
			}
		} else if (remaining == 0 && fixed > available) {
			// shrink towards the minimum sizes
			int excess = fixed - available;
			// Without ratio children, shrinks from the last child backwards, each no lower than
			// its minimum, until the overflow is gone or no child can shrink further.
			for (int i = count - 1; i >= 0 && excess > 0; i--) {
				int shrink = Math.min(excess, Math.max(0, sizes[i] - minSizes[i]));
				sizes[i] -= shrink;
				excess -= shrink;
			}
		}
		int y = area.y;
		for (int i = 0; i < count; i++) {
			IFigure child = children.get(i);
			Dimension pref = t.t(child.getPreferredSize(isHorizontal() ? -1 : area.width, isHorizontal() ? area.width : -1));
			int width = getStretchMinorAxis() ? area.width : Math.min(area.width, pref.width);
			int x = area.x;
			if (!getStretchMinorAxis()) {
				if (getMinorAlignment() == ALIGN_CENTER) {
					x += (area.width - width) / 2;
				} else if (getMinorAlignment() == ALIGN_BOTTOMRIGHT) {
					x += area.width - width;
				}
			}
			Rectangle childBounds = new Rectangle(x, y, width, sizes[i]);
			child.setBounds(t.t(childBounds));
			// A hidden child of zero size adds no spacing after it.
			y += sizes[i] + (sizes[i] > 0 || child.isVisible() ? spacing : 0);
		}
	}

	@Override
	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
		Dimension size = super.calculatePreferredSize(container, wHint, hHint);
		Insets insets = container.getInsets();
		// The preferred size is at least the insets, even with no children.
		return size.getUnioned(new Dimension(insets.getWidth(), insets.getHeight()));
	}
}
