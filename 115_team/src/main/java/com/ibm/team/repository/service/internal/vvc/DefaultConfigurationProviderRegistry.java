package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.vvc.IDefaultConfigurationProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The default configuration providers of the applications, from the extension point
 * <code>com.ibm.team.repository.service.defaultConfigurationProviders</code>: an element
 * <code>defaultConfigurationProvider</code> with the attribute <code>id</code> and one
 * <code>extensionService</code> child that provides the {@link IDefaultConfigurationProvider}.
 * The provider the configuration management service asks ({@link #getProvider()}) is the first
 * one registered.
 */
public class DefaultConfigurationProviderRegistry extends ExtensionRegistryReader<String> {

	/**
	 * These ids, with the plugin id, name the extension point that is read.
	 */
	private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_ID = "defaultConfigurationProviders"; //$NON-NLS-1$
	private static final String ELEMENT_PROVIDER = "defaultConfigurationProvider"; //$NON-NLS-1$
	private static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$
	private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

	/**
	 * Unlike LocalComponentParticipantRegistry, the constructor does not call start().
	 */
	public static final DefaultConfigurationProviderRegistry INSTANCE = new DefaultConfigurationProviderRegistry();

	private static final Log LOGGER = LogFactory.getLog(DefaultConfigurationProviderRegistry.class);

	/** providers by id, in the order they were added */
	private final Map<String, ExtensionServiceElementDescriptor<IDefaultConfigurationProvider>> providers =
		java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, ExtensionServiceElementDescriptor<IDefaultConfigurationProvider>>());

	private DefaultConfigurationProviderRegistry() {
		super(PLUGIN_ID, EXTENSION_POINT_ID);
	}

	@Override
	protected String handleExtensionAdded(IConfigurationElement element) {
		// Elements of any other name are ignored rather than rejected; the null return is what
		// handleExtensionRemoved skips.
		if (!ELEMENT_PROVIDER.equals(element.getName())) {
			return null;
		}
		String id = element.getAttribute(ATTRIBUTE_ID);
		IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
		// A missing id, or zero or several extensionService children, is logged and skipped rather
		// than thrown.
		if (id == null || children.length != 1) {
			LOGGER.error(NLS.bind("The default configuration provider of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
					element.getContributor().getName(), ATTRIBUTE_ID, ELEMENT_EXTENSION_SERVICE));
			return null;
		}
		// A second provider with the same id replaces the descriptor but keeps the first one's
		// place, because LinkedHashMap keeps the insertion order on a re-put. The service is not
		// started here; getProvider starts it on first use.
		providers.put(id, new ExtensionServiceElementDescriptor<IDefaultConfigurationProvider>(children[0], IDefaultConfigurationProvider.class));
		return id;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, String id) throws Exception {
		if (id != null) {
			// Removing the first provider makes the next one in order the one getProvider()
			// returns.
			providers.remove(id);
		}
	}

	/**
	 * @return the first provider registered, or null if there is none (or it cannot be started)
	 */
	public IDefaultConfigurationProvider getProvider() {
		String first;
		// The map's own lock is held while iterating its key set, as synchronizedMap requires, so
		// a concurrent removal cannot empty it between isEmpty and next().
		synchronized (providers) {
			if (providers.isEmpty()) {
				return null;
			}
			first = providers.keySet().iterator().next();
		}
		// Looked up again by id outside the lock, so a provider removed in between yields null.
		return getProvider(first);
	}

	/**
	 * @return the provider registered under the id, or null if there is none (or it cannot be started)
	 */
	public IDefaultConfigurationProvider getProvider(String id) {
		ExtensionServiceElementDescriptor<IDefaultConfigurationProvider> descriptor = providers.get(id);
		if (descriptor == null) {
			return null;
		}
		try {
			// Locking on the descriptor keeps two threads from starting the same provider at once;
			// different providers start independently.
			synchronized (descriptor) {
				if (!descriptor.isStarted()) {
					descriptor.start();
				}
			}
			return descriptor.getImplementation();
		} catch (TeamServiceRegistryException e) {
			LOGGER.error(NLS.bind("The default configuration provider {0} could not be started", id), e); //$NON-NLS-1$
			return null;
		}
	}
}
