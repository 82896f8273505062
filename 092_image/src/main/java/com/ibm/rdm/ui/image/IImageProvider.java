package com.ibm.rdm.ui.image;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.graphics.ImageData;

/**
 * Interface to an extension point that generates preview images.
 */
public interface IImageProvider {
	/**
	 * Generate an image for the specified target URI.
	 * 
	 * @param targetURI URI to open
	 * @return generated image data
	 */
	public ImageData generateImageFor(URI targetURI);
}
