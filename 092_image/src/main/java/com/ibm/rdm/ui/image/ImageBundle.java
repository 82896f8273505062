package com.ibm.rdm.ui.image;

import com.ibm.rdm.ui.image.internal.RepositoryImageDescriptor;

import org.eclipse.emf.common.util.URI;

/**
 * Object composed of an image descriptor and a thumbnail descriptor.
 */
public class ImageBundle {
	/**
	 * Live image for this artifact.
	 */
	private RepositoryImageDescriptor fullsize;
	
	/**
	 * URI associated with this bundle.
	 */
	private URI uri;

	/**
	 * Live thumbnail for this artifact.
	 */
	private RepositoryImageDescriptor thumbnail;
	
	/**
	 * Any descriptor may be null; getETag allows for a null fullsize.
	 */
	public ImageBundle(URI uri, RepositoryImageDescriptor fullsize, RepositoryImageDescriptor thumbnail) {
		this.uri = uri;
		this.fullsize = fullsize;
		this.thumbnail = thumbnail;
	}
	
	/**
	 * Return the URI associated with this bundle
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * Return the current fullsize image descriptor
	 */
	public RepositoryImageDescriptor getFullsize() {
		return fullsize;
	}

	/**
	 * Return the current thumbnail image descriptor
	 */
	public RepositoryImageDescriptor getThumbnail() {
		return thumbnail;
	}

	/**
	 * Return the etag of the fullsize image descriptor.
	 * 
	 * @return the etag, or <code>null</code> if there is no fullsize image descriptor.
	 */
	public String getETag() {
		// Only the fullsize descriptor's etag counts; the thumbnail's is never consulted.
		return fullsize==null? null : fullsize.getETag();
	}
}
