/*
 * Maps content-type strings to image providers that are built once from the extension registry
 * when the singleton is created. BackgroundWorker asks it for a provider for each request that has
 * a content type.
 */
package com.ibm.rdm.ui.image.internal;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.image.IImageProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class ProviderRegistry
{
	private static final String EXTENSION_POINT_PLUGINID = "com.ibm.rdm.ui.image"; //$NON-NLS-1$
	private static final String  EXTENSION_POINT_NAME = "imageProvider"; //$NON-NLS-1$
	private static final String PROVIDER_NAME = "provider"; //$NON-NLS-1$
	private static final String PROVIDER_CLASS = "providerClass"; //$NON-NLS-1$
	private static final String CONTENT_TYPE = "content-type"; //$NON-NLS-1$
	private static final ProviderRegistry instance = new ProviderRegistry();
	private final Map providerMap;
	
	private ProviderRegistry()
	{
		providerMap = new HashMap();
		loadFromRegistry();
	}
	
	public static ProviderRegistry getRegistry()
	{
		return instance;
	}
	
	public IImageProvider getProviderFor( String contentType )
	{
		// Returns null for a content type that no extension registered, and work then records
		// nothing.
		return (IImageProvider) providerMap.get( contentType );
	}

	/**
	 * Processes the Extension Registry to load in the Providers 
	 *
	 */
	private void loadFromRegistry()
	{
		IConfigurationElement config[] = Platform.getExtensionRegistry().getConfigurationElementsFor( EXTENSION_POINT_PLUGINID , EXTENSION_POINT_NAME );
		for (int j = 0; j < config.length; j++)
		{
			IConfigurationElement element = config[j];
			String name = element.getName();
			
			// Only elements named provider are used; any other element under the extension point
			// is skipped.
			if( name.equals( PROVIDER_NAME ) )
			{
				String contentType = element.getAttribute( CONTENT_TYPE );
				try
				{
					IImageProvider provider = (IImageProvider) element.createExecutableExtension( PROVIDER_CLASS );
					// A later extension with the same content type replaces an earlier one, and a
					// missing attribute is stored under the null key.
					providerMap.put( contentType, provider );
				}
				catch( Exception e )
				{
					// A provider that fails to load is logged and left out, so the remaining
					// providers still register.
					RDMPlatform.log( EXTENSION_POINT_PLUGINID, e );
				}
			}
		}
	}
}
