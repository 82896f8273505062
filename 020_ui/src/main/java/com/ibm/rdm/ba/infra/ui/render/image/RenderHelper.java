package com.ibm.rdm.ba.infra.ui.render.image;

import com.ibm.rdm.ba.infra.ui.render.RenderInfo;
import com.ibm.rdm.ba.infra.ui.render.RenderedImage;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * Draws rendered images: the image is rendered at the device size of the target rectangle (its
 * size times the graphics' absolute scale, limited to the maximum render size) and drawn into it.
 */
public final class RenderHelper {

	/** Told when a delayed rendering is done. */
	public interface RenderingListener {
		void paintFigureWhileRendering(Graphics g);

		void imageRendered(RenderedImage image);
	}

	private final double scale;

	private final boolean renderDirect;

	private final boolean delayRender;

	private final Dimension maxRenderSize;

	private RenderHelper(double scale, boolean renderDirect, boolean delayRender, Dimension maxRenderSize) {
		this.scale = scale;
		this.renderDirect = renderDirect;
		this.delayRender = delayRender;
		this.maxRenderSize = maxRenderSize;
	}

	/**
	 * @param scale the device pixels per unit of the rectangles given, used when the graphics
	 *            reports no scale of its own
	 * @param renderDirect whether images are drawn straight to the device
	 * @param delayRender whether rendering may happen later
	 * @param maxRenderSize the largest render size in pixels, or null
	 */
	public static RenderHelper getInstance(double scale, boolean renderDirect, boolean delayRender,
			Dimension maxRenderSize) {
		return new RenderHelper(scale, renderDirect, delayRender, maxRenderSize);
	}

	public boolean shouldRenderDirect() {
		return renderDirect;
	}

	public boolean shouldDelayRender() {
		return delayRender;
	}

	/**
	 * Draws the image into the rectangle; returns the image as rendered for it (null when nothing
	 * could be drawn).
	 */
	public RenderedImage drawRenderedImage(Graphics g, RenderedImage image, Rectangle rect, RenderingListener listener) {
		// With nothing to draw, the image is returned as given.
		if (image == null || rect == null || rect.width <= 0 || rect.height <= 0) {
			return image;
		}
		double absoluteScale = g.getAbsoluteScale();
		// Falls back to the helper's scale when the graphics reports none above 0.
		if (absoluteScale <= 0) {
			absoluteScale = scale;
		}
		// E.g. a 100x40 rectangle at scale 1.5 renders at 150x60 pixels.
		int width = (int) Math.round(rect.width * absoluteScale);
		int height = (int) Math.round(rect.height * absoluteScale);
		if (maxRenderSize != null) {
			// Each side is limited on its own, so a clipped size may change the ratio before the
			// image's aspect rule applies.
			width = Math.min(width, maxRenderSize.width);
			height = Math.min(height, maxRenderSize.height);
		}
		RenderInfo info = image.getRenderInfo();
		// At least 1 pixel each way, since a size of 0 would mean the image's own size.
		info.setValues(Math.max(1, width), Math.max(1, height), info.shouldMaintainAspectRatio(),
				info.shouldAntiAlias(), info.getBackgroundColor(), info.getForegroundColor());
		RenderedImage sized = image.getNewRenderedImage(info);
		Image swtImage = sized.getSWTImage();
		if (swtImage == null) {
			return sized;
		}
		org.eclipse.swt.graphics.Rectangle bounds = swtImage.getBounds();
		// The whole rendered image is drawn scaled into the rectangle, back in graphics units.
		g.drawImage(swtImage, 0, 0, bounds.width, bounds.height, rect.x, rect.y, rect.width, rect.height);
		// The listener hears only about images that were drawn.
		if (listener != null) {
			listener.imageRendered(sized);
		}
		return sized;
	}
}
