/*
 * Places the visible children one after another along the gravity's axis, each at its preferred
 * major extent and the full minor extent of the client area, with a fixed gap between them. EAST
 * and SOUTH start at the far edge minus the total run; WEST and NORTH start at the near edge. The
 * preferred size sums the same extents plus the gaps and insets.
 */
package com.ibm.rdm.ba.infra.ui.figures;

import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Lays out children in a row packed against one side (the gravity): WEST or EAST make a horizontal
 * row packed to the left or right, NORTH or SOUTH a vertical column packed to the top or bottom.
 * Children are stretched across the minor axis to the area's size.
 */
public class GravityConstrainedFlowLayout extends AbstractLayout {

	/**
	 * Defaults to NORTH, and setting a null gravity later also falls back to NORTH.
	 */
	private GravityDirectionType gravity = GravityDirectionType.NORTH;

	/**
	 * Gap between adjacent visible children; zero unless set.
	 */
	private int spacing;

	public GravityDirectionType getGravity() {
		return gravity;
	}

	public void setGravity(GravityDirectionType gravity) {
		this.gravity = gravity == null ? GravityDirectionType.NORTH : gravity;
	}

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	private boolean isHorizontal() {
		return gravity == GravityDirectionType.WEST || gravity == GravityDirectionType.EAST;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
		int major = 0;
		int minor = 0;
		int visible = 0;
		for (IFigure child : (List<IFigure>) container.getChildren()) {
			if (!child.isVisible()) {
				continue;
			}
			// Hints fix the minor axis only, leaving the major extent free: a vertical layout
			// passes the width hint and -1 for the height.
			Dimension pref = child.getPreferredSize(isHorizontal() ? -1 : wHint, isHorizontal() ? hHint : -1);
			major += isHorizontal() ? pref.width : pref.height;
			minor = Math.max(minor, isHorizontal() ? pref.height : pref.width);
			visible++;
		}
		// Gaps come only between visible children: widths 20, 30 and 10 with spacing 5 give a
		// major extent of 70.
		major += Math.max(0, visible - 1) * spacing;
		Dimension size = isHorizontal() ? new Dimension(major, minor) : new Dimension(minor, major);
		return size.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
	}

	@SuppressWarnings("unchecked")
	public void layout(IFigure container) {
		Rectangle area = container.getClientArea();
		List<IFigure> children = (List<IFigure>) container.getChildren();
		int total = 0;
		int visible = 0;
		for (IFigure child : children) {
			if (child.isVisible()) {
				Dimension pref = child.getPreferredSize(isHorizontal() ? -1 : area.width, isHorizontal() ? area.height : -1);
				total += isHorizontal() ? pref.width : pref.height;
				visible++;
			}
		}
		total += Math.max(0, visible - 1) * spacing;
		int position;
		switch (gravity) {
		case EAST:
			// Packs the run against the far edge: a client area from x 0 to 100 with a run of 70
			// starts at 30.
			position = area.right() - total;
			break;
		case SOUTH:
			position = area.bottom() - total;
			break;
		case WEST:
			position = area.x;
			break;
		// NORTH falls to the default case and starts at the top of the area.
		default:
			position = area.y;
			break;
		}
		for (IFigure child : children) {
			if (!child.isVisible()) {
				continue;
			}
			Dimension pref = child.getPreferredSize(isHorizontal() ? -1 : area.width, isHorizontal() ? area.height : -1);
			if (isHorizontal()) {
				child.setBounds(new Rectangle(position, area.y, pref.width, area.height));
				position += pref.width + spacing;
			} else {
				child.setBounds(new Rectangle(area.x, position, area.width, pref.height));
				position += pref.height + spacing;
			}
		}
	}
}
