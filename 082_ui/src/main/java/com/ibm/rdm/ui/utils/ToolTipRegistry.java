package com.ibm.rdm.ui.utils;

import com.ibm.rdm.core.RDMPlatform;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * A registry for instances of {@link IToolTipProvider}s. Provides access to
 * the provider registered for a given content type.
 *
 */
public class ToolTipRegistry {

	private static final String EXTENSION_POINT_PLUGINID = "com.ibm.rdm.ui"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_NAME = "tooltipProvider"; //$NON-NLS-1$

	private static final String PROVIDER_NAME = "tooltipProvider"; //$NON-NLS-1$
	private static final String PROVIDER_CLASS = "providerClass"; //$NON-NLS-1$
	private static final String CONTENT_TYPE = "content_type"; //$NON-NLS-1$

	private static final ToolTipRegistry instance = new ToolTipRegistry();

	/**
	 * Maps content type to its provider; a later extension with the same content type replaces an
	 * earlier one.
	 */
	private final Map providerMap;

	/**
	 * Constructor.
	 */
	private ToolTipRegistry() {
		super();
		providerMap = new HashMap();
		loadFromRegistry();
	}

	/**
	 * Accessor for the static instance of the registry.
	 *
	 * @return The static instance of the registry
	 */
	public static ToolTipRegistry getRegistry() {
		return instance;
	}

	/**
	 * Accessor for the tooltip provider of a particular content type.
	 *
	 * @param contentType Type to find a provider for
	 * 
	 * @return The provider for the content type
	 */
	public IToolTipProvider getProviderFor(String contentType) {
		// Returns null when no provider is registered for the content type.
		return (IToolTipProvider) providerMap.get(contentType);
	}

	/**
	 * Loads the providers registered as extensions into this registry. This
	 * method should only be called once, from the constructor.
	 */
	private void loadFromRegistry() {
		IConfigurationElement[] elements = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(EXTENSION_POINT_PLUGINID,
						EXTENSION_POINT_NAME);
		for (int j = 0; j < elements.length; j++) {
			IConfigurationElement config = elements[j];
			String name = config.getName();
			// Only elements named tooltipProvider are read; a provider whose class cannot be
			// created is logged and skipped so the rest still load.
			if (name.equals(PROVIDER_NAME)) {
				String contentType = config.getAttribute(CONTENT_TYPE);
				try {
					IToolTipProvider provider = (IToolTipProvider) config
							.createExecutableExtension(PROVIDER_CLASS);
					providerMap.put(contentType, provider);
				} catch (Exception e) {
					RDMPlatform.log("com.ibm.rdm.ui", e);
				}
			}
		}
	}
}
