package com.ibm.rdm.ba.infra.ui.geometry;

import org.eclipse.draw2d.geometry.Translatable;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * The mapping between the logical units of the diagrams, HiMetric (1/100 of a millimetre), and
 * device pixels of the display.
 */
public final class HiMetricMapMode {

	/** HiMetric units per inch. */
	private static final double HIMETRIC_PER_INCH = 2540.0;

	/** The dots per inch used when no display is at hand. */
	private static final int DEFAULT_DPI = 96;

	public static final HiMetricMapMode INSTANCE = new HiMetricMapMode();

	private double scale;

	private HiMetricMapMode() {
	}

	/**
	 * Device pixels per logical unit.
	 */
	public double getScale() {
		// The scale is computed on the first call and kept, so the display's DPI is never read
		// again. At 96 dpi it is 96 / 2540 ≈ 0.0378 pixels per unit, so 1000 units draw as about
		// 38 pixels.
		if (scale == 0) {
			int dpi = DEFAULT_DPI;
			// This is null off the UI thread. A first call made there keeps the 96 dpi default for
			// good.
			Display display = Display.getCurrent();
			if (display != null) {
				Point displayDPI = display.getDPI();
				if (displayDPI != null && displayDPI.x > 0) {
					dpi = displayDPI.x;
				}
			}
			scale = dpi / HIMETRIC_PER_INCH;
		}
		return scale;
	}

	/**
	 * Converts logical units to device pixels.
	 */
	public int LPtoDP(int logicalUnit) {
		return (int) Math.round(logicalUnit * getScale());
	}

	/**
	 * Converts device pixels to logical units.
	 */
	public int DPtoLP(int deviceUnit) {
		// The scale is positive, so the division is defined. Rounding loses precision: 38 pixels
		// come back as 38 × 2540 / 96 ≈ 1005 units, not 1000.
		return (int) Math.round(deviceUnit / getScale());
	}

	/**
	 * Converts a point, dimension or rectangle in logical units to device pixels, in place.
	 */
	public Translatable LPtoDP(Translatable t) {
		t.performScale(getScale());
		return t;
	}

	/**
	 * Converts a point, dimension or rectangle in device pixels to logical units, in place.
	 */
	public Translatable DPtoLP(Translatable t) {
		t.performScale(1.0 / getScale());
		return t;
	}
}
