package com.ibm.rdm.ui.image;

import org.eclipse.emf.common.util.URI;

public interface IImageListener {

	/**
	 * Fired when an image generation job completes successfully
	 * (i.e. provides a new image).
	 */
	public void newImageAvailable(URI imageUri, ImageBundle image);
	
	/**
	 * Fired when the local image cache is based on a different
	 * etag than what is now on the server.
	 */
	public boolean imageStale(URI imageUri);

}
