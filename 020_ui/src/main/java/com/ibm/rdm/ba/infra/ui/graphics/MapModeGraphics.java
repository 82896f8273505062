package com.ibm.rdm.ba.infra.ui.graphics;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * A graphics for figures laid out in logical (HiMetric) units: it converts them to the device
 * pixels of the graphics it wraps.
 */
public class MapModeGraphics extends ScaledGraphics {

	private final boolean renderDirect;

	private final Dimension maxRenderSize;

	public MapModeGraphics(Graphics graphics) {
		// By default images go through the image cache and their render size has no limit.
		this(graphics, false, null);
	}

	/**
	 * @param renderDirect whether images are drawn straight to the device rather than through an
	 *            image cache
	 * @param maxRenderSize the largest size (in pixels) images are rendered at, or null
	 */
	public MapModeGraphics(Graphics graphics, boolean renderDirect, Dimension maxRenderSize) {
		super(graphics);
		this.renderDirect = renderDirect;
		this.maxRenderSize = maxRenderSize;
		// The scale is taken once, at construction, from the shared map mode. At 96 dpi, 2540
		// logical units draw as 96 pixels.
		scale(HiMetricMapMode.INSTANCE.getScale());
	}

	public boolean shouldRenderDirect() {
		return renderDirect;
	}

	public Dimension getMaximumRenderSize() {
		return maxRenderSize;
	}
}
