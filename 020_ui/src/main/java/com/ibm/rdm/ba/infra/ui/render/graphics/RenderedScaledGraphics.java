package com.ibm.rdm.ba.infra.ui.render.graphics;

import com.ibm.rdm.ba.infra.ui.graphics.ScaledGraphics;
import com.ibm.rdm.ba.infra.ui.render.RenderedImage;
import com.ibm.rdm.ba.infra.ui.render.image.RenderHelper;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A scaled graphics that renders images at the resolution of the device, so images stay sharp when
 * zoomed or printed.
 */
public class RenderedScaledGraphics extends ScaledGraphics {

	/**
	 * Passed to RenderHelper; kept so callers can read it.
	 */
	private final boolean renderDirect;

	/**
	 * Largest render size in pixels; null for no limit.
	 */
	private final Dimension maxRenderSize;

	public RenderedScaledGraphics(Graphics graphics) {
		this(graphics, false, null);
	}

	public RenderedScaledGraphics(Graphics graphics, boolean renderDirect, Dimension maxRenderSize) {
		super(graphics);
		this.renderDirect = renderDirect;
		this.maxRenderSize = maxRenderSize;
	}

	/**
	 * Draws the image in the rectangle (in this graphics' units), rendered at the device size of the
	 * rectangle; returns the image as rendered.
	 */
	public RenderedImage drawRenderedImage(RenderedImage image, Rectangle rect) {
		// A new helper per call, with no delayed rendering and no listener.
		return RenderHelper.getInstance(1.0, renderDirect, false, maxRenderSize).drawRenderedImage(this, image,
				rect, null);
	}

	public boolean shouldRenderDirect() {
		return renderDirect;
	}

	public Dimension getMaximumRenderSize() {
		return maxRenderSize;
	}
}
