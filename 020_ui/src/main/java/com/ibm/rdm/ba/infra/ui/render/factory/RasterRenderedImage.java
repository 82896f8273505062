/*
 * Decodes the source bytes with SWT and scales the result to the key's size, returning null when
 * decoding fails.
 */
package com.ibm.rdm.ba.infra.ui.render.factory;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;

/**
 * A raster image (PNG, GIF, JPEG, BMP...) scaled to the size of its render info.
 */
class RasterRenderedImage extends AbstractRenderedImage {

	RasterRenderedImage(byte[] buffer, RenderedImageKey key) {
		super(buffer, key);
	}

	public boolean isSVG() {
		return false;
	}

	@Override
	ImageData renderImageData() {
		ImageData data;
		try {
			data = new ImageData(new ByteArrayInputStream(getBuffer()));
		} catch (SWTException e) {
			return null;
		}
		int width = getKey().getWidth();
		int height = getKey().getHeight();
		if (width <= 0 && height <= 0) {
			return data;
		}
		if (width <= 0) {
			width = data.width * height / Math.max(1, data.height);
		} else if (height <= 0) {
			// With only one side given, the other follows the image's proportions: a 200x100 image
			// with width 50 and height 0 gives height 100*50/200 = 25.
			height = data.height * width / Math.max(1, data.width);
		} else if (getKey().shouldMaintainAspectRatio()) {
			// Fits inside both sides: 200x100 into 50x50 takes ratio min(0.25, 0.5) = 0.25, giving
			// 50x25.
			double ratio = Math.min((double) width / data.width, (double) height / data.height);
			width = (int) Math.round(data.width * ratio);
			height = (int) Math.round(data.height * ratio);
		}
		// Clamps each side to 1, so scaledTo never gets a zero size.
		return data.scaledTo(Math.max(1, width), Math.max(1, height));
	}
}
