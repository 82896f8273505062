package com.ibm.rdm.ui.image.facade;

import com.ibm.rdm.repository.client.utils.URLRedirector;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * facade for image operations
 * 
 */
public abstract class ImageFacade
{

	/**
	 * get facade for image operations
	 * 
	 * @return facade for image operations
	 */
	public static ImageFacade getInstance()
	{
		if( INSTANCE == null )
		{
			 // The fresh Object is only a placeholder to look up an adapter registered under the
			 // ImageFacade type name.
			 INSTANCE =  (ImageFacade)Platform.getAdapterManager().loadAdapter( new Object(), ImageFacade.class.getName());
			 
			 if( INSTANCE == null )
			 {
				 // With no contribution, the fallback is cached as well, so getChildThumnbnail
				 // then always returns null and no later lookup happens.
				 INSTANCE = DEFAULT;
			 }
		}
		
		return INSTANCE;
	}
	
	/**
	 * By default the target is returned unchanged; subclasses may map it elsewhere.
	 */
	public URI reresolveImageResource( URI target )
	{
		return target;
	}
	


	/**
	 * returns an ImageDescriptor that can be used as an image when showing a
	 * child resource, such as a thumbnail image of the passed in resource.
	 * 
	 * @param target the target URI of the resource
	 * @param context the URI of the resource in which the target occurs
	 * @param urlRedirector the redirector used to reach the resource (may be null)
	 * @return an ImageDescriptor for the target, or null
	 */
	public abstract ImageDescriptor getChildThumnbnail(URI target, URI context, URLRedirector urlRedirector);
	private static ImageFacade INSTANCE = null;
	
	private static ImageFacade DEFAULT = new ImageFacade()
	{
		@Override
		public ImageDescriptor getChildThumnbnail( URI target, URI context, URLRedirector urlRedirector )
		{
			return null;
		}
	};
}
