/*
 * Maps model namespace URIs to the location resolvers contributed through an extension point.
 * handleExtensionAdded validates each contributed element and records a descriptor under its
 * namespace. handleExtensionRemoved drops the entry of the key it is given. getLocationResolver
 * looks up a descriptor and starts it on the first request, so a resolver service is started only
 * when it is used.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The location resolvers of the components, from the extension point
 * <code>com.ibm.team.repository.service.locationResolvers</code>: an element
 * <code>locationResolver</code> with the attribute <code>namespaceURI</code> (the model whose item
 * paths it resolves) and one <code>extensionService</code> child that provides the
 * {@link ILocationResolver}. A later resolver of a namespace replaces an earlier one.
 */
public class LocationResolverRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "locationResolvers"; //$NON-NLS-1$
    private static final String ELEMENT_LOCATION_RESOLVER = "locationResolver"; //$NON-NLS-1$
    private static final String ATTRIBUTE_NAMESPACE_URI = "namespaceURI"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    public static final LocationResolverRegistry INSTANCE = new LocationResolverRegistry();

    private static final Log LOGGER = LogFactory.getLog(LocationResolverRegistry.class);

    /**
     * The map is keyed by namespace URI, and put replaces an earlier descriptor of the same
     * namespace, so the last one added wins.
     */
    private final Map<String, ExtensionServiceElementDescriptor<ILocationResolver>> resolvers =
        new ConcurrentHashMap<String, ExtensionServiceElementDescriptor<ILocationResolver>>();

    public LocationResolverRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {
        // Elements with other names are skipped, and null is returned in place of a namespace.
        if (!ELEMENT_LOCATION_RESOLVER.equals(element.getName())) {
            return null;
        }
        String namespaceURI = element.getAttribute(ATTRIBUTE_NAMESPACE_URI);
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // An element with no namespace, or with zero or several extensionService children, is
        // logged with its contributor's name and is not registered.
        if (namespaceURI == null || children.length != 1) {
            LOGGER.error(NLS.bind("The location resolver of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_NAMESPACE_URI, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        resolvers.put(namespaceURI, new ExtensionServiceElementDescriptor<ILocationResolver>(children[0], ILocationResolver.class));
        // The namespace is returned; handleExtensionRemoved treats its second argument as this
        // namespace.
        return namespaceURI;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String namespaceURI) throws Exception {
        // Removing by namespace also drops a later descriptor that replaced this element's
        // descriptor for the same namespace.
        resolvers.remove(namespaceURI);
    }

    /**
     * @return the resolver of the model, or null if it has none (or it cannot be started)
     */
    public ILocationResolver getLocationResolver(String namespaceURI) {
        ExtensionServiceElementDescriptor<ILocationResolver> descriptor = resolvers.get(namespaceURI);
        if (descriptor == null) {
            return null;
        }
        try {
            // Locking on the descriptor makes concurrent first calls start it once; a second
            // caller waits and then finds it started.
            synchronized (descriptor) {
                if (!descriptor.isStarted()) {
                    descriptor.start();
                }
            }
            return descriptor.getImplementation();
        } catch (TeamServiceRegistryException e) {
            LOGGER.error(NLS.bind("The location resolver of {0} could not be started", namespaceURI), e); //$NON-NLS-1$
            return null;
        }
    }
}
