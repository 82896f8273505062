/*
 * Measures and places a figure's visible children in one row or column. Size calculation and
 * layout both use getVisibleChildren, and through the inherited transposer both treat the layout
 * direction as height and the cross direction as width, so one path serves either orientation.
 */
package com.ibm.rdm.draw2d;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A ToolbarLayout that leaves invisible children out: they take no room and no spacing, so
 * hiding a child closes its gap. Visible children are sized and placed as ToolbarLayout does.
 */
public class PatchedToolbarLayout extends ToolbarLayout {

	public PatchedToolbarLayout() {
		super();
	}

	public PatchedToolbarLayout(boolean isHorizontal) {
		super(isHorizontal);
	}

	/**
	 * The children that take part in the layout, in child order.
	 */
	protected List<IFigure> getVisibleChildren(IFigure container) {
		List<IFigure> result = new ArrayList<IFigure>();
		for (Object child : container.getChildren()) {
			if (((IFigure) child).isVisible()) {
				result.add((IFigure) child);
			}
		}
		return result;
	}

	/**
	 * Heights add up along the direction and the widest child sets the width; spacing and insets
	 * are left to the caller.
	 */
	private Dimension calculateChildrenSize(List<IFigure> children, int wHint, int hHint, boolean preferred) {
		int height = 0, width = 0;
		for (IFigure child : children) {
			Dimension childSize = transposer.t(preferred ? getChildPreferredSize(child, wHint, hHint)
					: getChildMinimumSize(child, wHint, hHint));
			height += childSize.height;
			width = Math.max(width, childSize.width);
		}
		return new Dimension(width, height);
	}

	private Dimension calculateSize(IFigure container, int wHint, int hHint, boolean preferred) {
		Insets insets = container.getInsets();
		// Only the cross-direction hint limits children: the hint along the direction is dropped,
		// and the cross hint loses the insets without going below 0.
		if (isHorizontal()) {
			wHint = -1;
			if (hHint >= 0)
				hHint = Math.max(0, hHint - insets.getHeight());
		} else {
			hHint = -1;
			if (wHint >= 0)
				wHint = Math.max(0, wHint - insets.getWidth());
		}
		List<IFigure> children = getVisibleChildren(container);
		Dimension size = calculateChildrenSize(children, wHint, hHint, preferred);
		// A second pass with the widest child as hint, as ToolbarLayout does
		if (wHint >= 0 && size.width > wHint) {
			size = calculateChildrenSize(children, size.width, hHint, preferred);
		} else if (hHint >= 0 && size.width > hHint) {
			size = calculateChildrenSize(children, wHint, size.width, preferred);
		}
		// One gap fewer than children, so an empty container adds no spacing instead of a negative
		// one.
		size.height += Math.max(0, children.size() - 1) * spacing;
		return transposer.t(size).expand(insets.getWidth(), insets.getHeight())
				.union(getBorderPreferredSize(container));
	}

	protected Dimension calculateMinimumSize(IFigure container, int wHint, int hHint) {
		return calculateSize(container, wHint, hHint, false);
	}

	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
		return calculateSize(container, wHint, hHint, true);
	}

	public void layout(IFigure parent) {
		List<IFigure> children = getVisibleChildren(parent);
		int numChildren = children.size();
		// Transposed so that y and height run along the layout direction for either orientation.
		Rectangle clientArea = transposer.t(parent.getClientArea());
		int x = clientArea.x;
		int y = clientArea.y;
		int availableHeight = clientArea.height;

		Dimension prefSizes[] = new Dimension[numChildren];
		Dimension minSizes[] = new Dimension[numChildren];

		// Children are measured against the client area width of a vertical layout, or its height
		// for a horizontal one.
		int wHint = -1;
		int hHint = -1;
		if (isHorizontal()) {
			hHint = parent.getClientArea(Rectangle.SINGLETON).height;
		} else {
			wHint = parent.getClientArea(Rectangle.SINGLETON).width;
		}

		int totalHeight = 0;
		int totalMinHeight = 0;
		for (int i = 0; i < numChildren; i++) {
			IFigure child = children.get(i);
			prefSizes[i] = transposer.t(getChildPreferredSize(child, wHint, hHint));
			minSizes[i] = transposer.t(getChildMinimumSize(child, wHint, hHint));
			totalHeight += prefSizes[i].height;
			totalMinHeight += minSizes[i].height;
		}
		totalHeight += Math.max(0, numChildren - 1) * spacing;
		totalMinHeight += Math.max(0, numChildren - 1) * spacing;
		int prefMinSumHeight = totalHeight - totalMinHeight;

		// Children shrink towards their minimum sizes, each in proportion to its own slack, when
		// the preferred sizes do not fit.
		int amntShrinkHeight = totalHeight - Math.max(availableHeight, totalMinHeight);
		// Negative when the preferred sizes fit, so nothing shrinks; the shrink is also capped so
		// that children stop at their minimums and overflow the client area when even those do not
		// fit.
		if (amntShrinkHeight < 0) {
			amntShrinkHeight = 0;
		}

		for (int i = 0; i < numChildren; i++) {
			IFigure child = children.get(i);
			int amntShrinkCurrentHeight = 0;
			int prefHeight = prefSizes[i].height;
			int minHeight = minSizes[i].height;
			int prefWidth = prefSizes[i].width;
			int minWidth = minSizes[i].width;
			Rectangle newBounds = new Rectangle(x, y, prefWidth, prefHeight);

			// Example with no spacing: two children of preferred 50 and minimum 20, with 75
			// available, give a shrink of 25 over a slack of 60; the first loses 30*25/60 = 12,
			// and the second loses 30*13/30 = 13, so the heights are 38 and 37. The guard avoids
			// dividing by zero when no child has slack.
			if (prefMinSumHeight != 0)
				amntShrinkCurrentHeight = (prefHeight - minHeight) * amntShrinkHeight / prefMinSumHeight;

			// The width is the preferred width capped by the maximum, or the maximum itself with
			// matchWidth, then held to the client width but never below the minimum.
			int width = Math.min(prefWidth, transposer.t(child.getMaximumSize()).width);
			if (matchWidth)
				width = transposer.t(child.getMaximumSize()).width;
			width = Math.max(minWidth, Math.min(clientArea.width, width));
			newBounds.width = width;

			// ALIGN_TOPLEFT offsets by none of the free cross space, ALIGN_CENTER by half of it
			// and ALIGN_BOTTOMRIGHT by all of it.
			int adjust = clientArea.width - width;
			switch (minorAlignment) {
			case ALIGN_TOPLEFT:
				adjust = 0;
				break;
			case ALIGN_CENTER:
				adjust /= 2;
				break;
			case ALIGN_BOTTOMRIGHT:
				break;
			}
			newBounds.x += adjust;
			newBounds.height -= amntShrinkCurrentHeight;
			child.setBounds(transposer.t(newBounds));

			// Lowering the running totals passes rounding losses to later children, so the last
			// child with slack takes exactly what remains.
			amntShrinkHeight -= amntShrinkCurrentHeight;
			prefMinSumHeight -= (prefHeight - minHeight);
			y += newBounds.height + spacing;
		}
	}
}
