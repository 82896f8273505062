/*
 * ImageDescriptor that wraps already generated ImageData with the resource URI, etag and a
 * thumbnail flag. Equality requires all three to match.
 */
package com.ibm.rdm.ui.image.internal;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class RepositoryImageDescriptor extends ImageDescriptor
{

	private final URI uri;
	private final String eTag;
	private final ImageData data;
	private boolean isThumbnail;
	
	
	public RepositoryImageDescriptor( URI uri, ImageData data, String eTag , boolean isThumbnail )
	{
		this.uri = uri;
		this.data = data;
		// Only enforced when assertions are enabled; equals and hashCode call methods on eTag.
		assert eTag != null;
		this.eTag = eTag;
		this.isThumbnail = isThumbnail;
	}

	public boolean equals( Object o )
	{
		if( o instanceof RepositoryImageDescriptor )
		{
			RepositoryImageDescriptor desc = (RepositoryImageDescriptor) o;
			if( eTag.equals( desc.eTag ) && isThumbnail == desc.isThumbnail && uri.equals( desc.uri ))
			{
				return true;
			}
			
			return false;
		}
		
		return false; 
	}
	
	public ImageData getImageData()
	{
		return data;
	}
	
	public int hashCode()
	{
		// Leaves out isThumbnail, so the full-size and thumbnail descriptors of one URI and etag
		// share a hash but are not equal.
		return uri.hashCode() ^ eTag.hashCode();
	}

	public String getETag()
	{
		return eTag;
	}

}
