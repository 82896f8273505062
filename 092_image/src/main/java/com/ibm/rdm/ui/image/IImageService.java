package com.ibm.rdm.ui.image;

import java.net.URL;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Public API to the image service.
 */
public interface IImageService {
	/**
	 * Listeners receive newImageAvailable and imageStale events for images handled by the service.
	 */
	public void addImageListener(IImageListener listener);

	/**
	 * Flush all images in the image cache.
	 * @throws IllegalAccessException 
	 */
	public void flush() throws IllegalAccessException;
	
	/**
	 * Return the known image data for the specified URL.
	 * 
	 * @param url URL of the image
	 */
	public ImageBundle getCurrentImage(URL url);
	
	/**
	 * Return the known image data for the specified composite URI.
	 * 
	 * @param compositeURI composite URI containing a URI pointer
	 */
	public ImageBundle getCurrentImage(URI compositeURI);
	
	/**
	 * Return the known image data for the specified composite URI.
	 * 
	 * @param compositeURI composite URI containing a URI pointer.
	 * @param params current parameter map to use when matching the image
	 */
	public ImageBundle getCurrentImage(URI compositeURI, Map<String,String> params);
	
	/**
	 * Return a fullsize asynchronous image descriptor for the specified URI.  Changes
	 * to the target resource will result in the image bundle being updated.
	 */
	public ImageDescriptor getFullsizeImage(URI uri)
			throws IllegalAccessException;
	
	/**
	 * Return a thumbnail asynchronous image descriptor for the specified URI.  Changes
	 * to the target resource will result in the image bundle being updated.
	 */
	public ImageDescriptor getThumbnail(URI uri)
			throws IllegalAccessException;

	public void removeImageListener(IImageListener listener);
	
	/**
	 * Scale an image to fit in a box of the specified dimensions, keeping the
	 * aspect ratio of the image constant.  If the image is smaller than the box,
	 * the image won't be changed at all.
	 * 
	 * @param sourceDescriptor image to scale
	 * @param x width of box
	 * @param y height of box
	 * @return the source descriptor cropped and scaled to the box
	 */
	public ImageDescriptor getScaledImageDescriptor(
			ImageDescriptor sourceDescriptor, int x, int y);
}
