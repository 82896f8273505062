/*
 * Adapter factory that wraps a URL in a URLImageDescriptor when an ImageDescriptor is requested,
 * and returns null for any other request.
 */
package com.ibm.rdm.ui.server;

import java.net.URL;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Turns URLs into ImageDescriptors for ImageRegistry
 * 
 *
 */
public class URLImageDescFactory implements IAdapterFactory 
{

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
     */
    public Object getAdapter(Object adaptableObject, Class adapterType) 
    {
        // Both checks must pass, so an ImageDescriptor request for an object that is not a URL
        // also falls through to null.
        if (adapterType == ImageDescriptor.class && adaptableObject instanceof URL) 
        {
        	return new URLImageDescriptor((URL)adaptableObject);
        }
        
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    public Class[] getAdapterList() 
    {
        return new Class[] { ImageDescriptor.class };
    }

}
