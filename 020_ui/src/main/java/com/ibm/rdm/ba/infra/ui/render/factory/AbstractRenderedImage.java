/*
 * Holds the source bytes and the normalized render info shared by the SVG and raster images. It
 * turns the subclass's ImageData into an SWT image lazily and caches the result.
 */
package com.ibm.rdm.ba.infra.ui.render.factory;

import com.ibm.rdm.ba.infra.ui.render.RenderInfo;
import com.ibm.rdm.ba.infra.ui.render.RenderedImage;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * A rendered image that renders its source once, on first use.
 */
abstract class AbstractRenderedImage implements RenderedImage {

	private final byte[] buffer;

	private final RenderedImageKey key;

	private Image swtImage;

	private boolean rendered;

	AbstractRenderedImage(byte[] buffer, RenderedImageKey key) {
		this.buffer = buffer;
		this.key = key;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Returns a fresh copy, so callers can change it with setValues without altering this image's
	 * key or the factory cache.
	 */
	public RenderInfo getRenderInfo() {
		return new RenderedImageKey(key);
	}

	RenderedImageKey getKey() {
		return key;
	}

	public RenderedImage getNewRenderedImage(RenderInfo info) {
		// Wrapping the info normalizes it, so equals works for any RenderInfo implementation.
		if (key.equals(new RenderedImageKey(info))) {
			return this;
		}
		return RenderedImageFactory.getInstance(buffer, info);
	}

	public synchronized Image getSWTImage() {
		// Renders on the first call, and again only if the cached image was disposed. A failed
		// render leaves null with rendered true, so it is not retried.
		if (!rendered || (swtImage != null && swtImage.isDisposed())) {
			rendered = true;
			ImageData data = renderImageData();
			Display display = Display.getCurrent();
			if (display == null) {
				display = Display.getDefault();
			}
			swtImage = data == null || display == null ? null : new Image(display, data);
		}
		return swtImage;
	}

	/**
	 * Renders the source as the render info says; null when it cannot be rendered.
	 */
	abstract ImageData renderImageData();
}
