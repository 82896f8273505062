/*
 * Builds the Links sidebar's section providers from the plug-in extension registry. getProviders
 * reads each configuration element contributed to EXTENSION_ID and keeps those whose element name
 * is EXTENSION_NAME. It creates the class named by the element's class attribute as an
 * AbstractLinkSidebarSectionProvider and calls init with the caller's sidebar arguments before
 * collecting it.
 */
package com.ibm.rdm.linking;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.ui.LinksSidebarComposite;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ResourceManager;

/**
 * 
 * Utilities methods for adding section providers to the side bar
 * @see {@link AbstractLinkSidebarSectionProvider}
 */
public class LinkSidebarSectionProviderUtil 
{
	private LinkSidebarSectionProviderUtil()
	{
		
	}
	/**
	 * The name of the configuration element this class is looking for.
	 */
	public static final String EXTENSION_NAME = "linkSidebarSectionProvider"; //$NON-NLS-1$
	
	/**
	 * The ID of the extension point.
	 */
	public static final String EXTENSION_ID = "com.ibm.rdm.linking.linkSidebarSectionProvider"; //$NON-NLS-1$
	
	private static final String CLASS_ATTR = "class"; //$NON-NLS-1$
	
	/**
	 * Returns a new list on each call, in the order the registry reports the elements; with no
	 * matching contributions the list is empty, not null.
	 */
	public static List<AbstractLinkSidebarSectionProvider> getProviders(
			LinksSidebarComposite composite, URL resourceURL,
			String contentType, ResourceManager resourceManager)
	{
		List<AbstractLinkSidebarSectionProvider> providerList = 
			new LinkedList<AbstractLinkSidebarSectionProvider>();
		IConfigurationElement[] elements =
			Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_ID);
		for ( IConfigurationElement element : elements ) {
			String name = element.getName();

			if (name.equals(EXTENSION_NAME)) 
			{
				try 
				{
					AbstractLinkSidebarSectionProvider provider = 
						(AbstractLinkSidebarSectionProvider)
							element.createExecutableExtension(CLASS_ATTR);
					// init must run before the provider is handed out, because its getters only
					// return what init stored and would otherwise yield null.
					provider.init(composite, resourceURL, contentType, resourceManager);
					providerList.add(provider);
				} catch (CoreException e) {
					// A contribution whose class cannot be created is logged and skipped, so the
					// remaining providers are still returned.
					RDMPlatform.log(RDMLinkingPlugin.getPluginId(), e);
				}
			}
		}
		
		return providerList;
	}
}
