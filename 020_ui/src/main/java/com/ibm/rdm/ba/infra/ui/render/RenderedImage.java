package com.ibm.rdm.ba.infra.ui.render;

import org.eclipse.swt.graphics.Image;

/**
 * An image (SVG or raster) rendered to an SWT image as its render info says.
 */
public interface RenderedImage {

	/**
	 * The rendered image, or null when it cannot be rendered (no display, unreadable data).
	 */
	Image getSWTImage();

	/**
	 * A copy of the render info of this image.
	 */
	RenderInfo getRenderInfo();

	/**
	 * The same source rendered with the given render info (this image when the info is the same).
	 */
	RenderedImage getNewRenderedImage(RenderInfo info);

	/**
	 * The source data of the image.
	 */
	byte[] getBuffer();

	/**
	 * Whether the source is an SVG document.
	 */
	boolean isSVG();
}
