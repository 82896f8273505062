package com.ibm.rdm.draw2d;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Image helpers that work on images of any depth and palette (direct palettes of 24 or 32 bits
 * included), pixel by pixel.
 */
public class PatchedImageUtilities {

	private PatchedImageUtilities() {
	}

	/**
	 * A new image that is the given image rotated left by 90 degrees (its top edge becomes its left
	 * edge), with the same palette and alpha. The caller disposes it.
	 */
	public static Image createRotatedImage(Image srcImage) {
		ImageData src = srcImage.getImageData();
		// Width and height swap, and depth and palette are kept, so raw pixel values can be copied
		// unchanged.
		ImageData dst = new ImageData(src.height, src.width, src.depth, src.palette);
		boolean alpha = src.alphaData != null;
		for (int y = 0; y < src.height; y++) {
			for (int x = 0; x < src.width; x++) {
				int dx = y;
				// For a 3x2 source, pixel (0,0) lands at (0,2) and pixel (2,1) at (1,0).
				int dy = src.width - 1 - x;
				dst.setPixel(dx, dy, src.getPixel(x, y));
				if (alpha) {
					dst.setAlpha(dx, dy, src.getAlpha(x, y));
				}
			}
		}
		// An image made on a device that is not a display is given the display of the calling
		// thread.
		Display display = srcImage.getDevice() instanceof Display ? (Display) srcImage.getDevice() : Display.getCurrent();
		return new Image(display, dst);
	}
}
