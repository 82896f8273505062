/*
 * Lays out freeform children at their rectangle constraints shifted by the layout origin, filling
 * any width or height of -1 from the child's preferred size.
 */
package com.ibm.rdm.ba.infra.ui.figures;

import java.util.List;

import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A freeform XY layout where a constraint's width or height of -1 means the child's preferred width
 * or height.
 */
public class FreeFormLayoutEx extends FreeformLayout {

	@Override
	@SuppressWarnings("unchecked")
	public void layout(IFigure parent) {
		Point offset = getOrigin(parent);
		for (IFigure child : (List<IFigure>) parent.getChildren()) {
			Rectangle constraint = (Rectangle) getConstraint(child);
			// Children without a constraint keep their current bounds.
			if (constraint == null) {
				continue;
			}
			// Works on a copy so the stored constraint keeps its -1.
			Rectangle bounds = constraint.getCopy();
			if (bounds.width == -1 || bounds.height == -1) {
				// The known extent is passed as a hint: constraint (10, 20, -1, 30) asks for the
				// preferred width at height 30.
				Dimension pref = child.getPreferredSize(bounds.width, bounds.height);
				if (bounds.width == -1) {
					bounds.width = pref.width;
				}
				if (bounds.height == -1) {
					bounds.height = pref.height;
				}
			}
			bounds = bounds.getTranslated(offset);
			child.setBounds(bounds);
		}
	}
}
