/*
 * Sizes a target figure to cover a reference figure's bounds plus the target's insets, going
 * through absolute coordinates so the two figures may use different coordinate systems.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

public class HaloLocator implements Locator {

	private static final int unit = HiMetricMapMode.INSTANCE.DPtoLP(6);
	private final IFigure referenceFigure;
	protected IFigure getReferenceFigure() {
		return referenceFigure;
	}

	public HaloLocator(IFigure referenceFigure ) {
		this.referenceFigure = referenceFigure;
	}

	public void relocate(IFigure target) {
		// Get reference in absolute coords
		Rectangle bounds = referenceFigure.getBounds();
		// A PrecisionRectangle copy keeps fractional values through both translations and leaves
		// the reference figure's own bounds unchanged.
		bounds = new PrecisionRectangle(bounds);
		referenceFigure.translateToAbsolute(bounds);

		// Transform back to relative coords
		target.translateToRelative(bounds);

		// Expand the rect by the target's insets
		bounds.expand(target.getInsets());
		target.setBounds(bounds);
	}
}
