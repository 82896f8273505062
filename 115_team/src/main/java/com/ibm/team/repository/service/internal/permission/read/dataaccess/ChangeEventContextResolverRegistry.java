package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.permission.read.IChangeEventContextResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The change event context resolvers of the components, from the extension point
 * <code>com.ibm.team.repository.service.changeEventContextResolvers</code> (id chosen here; no
 * schema exists in the parts): an element <code>changeEventContextResolver</code> with the
 * attribute <code>namespaceURI</code> (the owner namespace of the change events it resolves, the
 * namespace URI of the component's model) and one <code>extensionService</code> child that provides
 * the {@link IChangeEventContextResolver}. A later resolver of a namespace replaces an earlier one.
 */
public class ChangeEventContextResolverRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "changeEventContextResolvers"; //$NON-NLS-1$
    private static final String ELEMENT_RESOLVER = "changeEventContextResolver"; //$NON-NLS-1$
    private static final String ATTRIBUTE_NAMESPACE_URI = "namespaceURI"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    /**
     * Static fields are set in text order, so LOGGER is still null while this instance is built;
     * the constructor must not log.
     */
    public static final ChangeEventContextResolverRegistry INSTANCE = new ChangeEventContextResolverRegistry();

    private static final Log LOGGER = LogFactory.getLog(ChangeEventContextResolverRegistry.class);

    /**
     * A concurrent map, because lookups run alongside extension adds and removals; it rejects null
     * keys and null lookups.
     */
    private final Map<String, ExtensionServiceElementDescriptor<IChangeEventContextResolver>> resolvers =
        new ConcurrentHashMap<String, ExtensionServiceElementDescriptor<IChangeEventContextResolver>>();

    public ChangeEventContextResolverRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {
        if (!ELEMENT_RESOLVER.equals(element.getName())) {
            return null;
        }
        String namespaceURI = element.getAttribute(ATTRIBUTE_NAMESPACE_URI);
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // Zero or several extensionService children are rejected like a missing namespace; the
        // null check also keeps put from throwing on a null key.
        if (namespaceURI == null || children.length != 1) {
            LOGGER.error(NLS.bind("The change event context resolver of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_NAMESPACE_URI, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        // Only the descriptor is made here; the service is started on its first lookup.
        resolvers.put(namespaceURI, new ExtensionServiceElementDescriptor<IChangeEventContextResolver>(children[0], IChangeEventContextResolver.class));
        // The namespace is returned as this element's key; removal deletes the entry by the key it
        // receives.
        return namespaceURI;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String namespaceURI) throws Exception {
        ExtensionServiceElementDescriptor<IChangeEventContextResolver> descriptor = resolvers.remove(namespaceURI);
        if (descriptor != null) {
            // Same lock as the start in getChangeEventContextResolver, so a stop never interleaves
            // with a start of this descriptor.
            synchronized (descriptor) {
                if (descriptor.isStarted()) {
                    descriptor.stop();
                }
            }
        }
    }

    /**
     * @return the resolver of the change events owned by the namespace, or null if it has none (or
     *         it cannot be started)
     */
    public IChangeEventContextResolver getChangeEventContextResolver(String namespaceURI) {
        // A null namespace throws NullPointerException here from the concurrent map.
        ExtensionServiceElementDescriptor<IChangeEventContextResolver> descriptor = resolvers.get(namespaceURI);
        if (descriptor == null) {
            return null;
        }
        try {
            // Locking the descriptor lets only one caller start it when several look it up at
            // once.
            synchronized (descriptor) {
                if (!descriptor.isStarted()) {
                    descriptor.start();
                }
            }
            // Read outside the lock; the descriptor stays registered even when starting fails.
            return descriptor.getImplementation();
        } catch (TeamServiceRegistryException e) {
            LOGGER.error(NLS.bind("The change event context resolver of {0} could not be started", namespaceURI), e); //$NON-NLS-1$
            return null;
        }
    }
}
