package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The change event renderers of the components, from the extension point
 * <code>com.ibm.team.repository.service.changeEventRenderers</code> (id chosen here; no schema exists in the parts):
 * an element <code>changeEventRenderer</code> with the attribute <code>ownerNamespace</code> (the owner namespace of
 * the change events it renders) and one <code>extensionService</code> child that provides the
 * {@link IChangeEventRenderer}. A later renderer of a namespace replaces an earlier one.
 */
public class EventRendererRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "changeEventRenderers"; //$NON-NLS-1$
    private static final String ELEMENT_RENDERER = "changeEventRenderer"; //$NON-NLS-1$
    private static final String ATTRIBUTE_OWNER_NAMESPACE = "ownerNamespace"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    public static final EventRendererRegistry INSTANCE = new EventRendererRegistry();

    private static final Log LOGGER = LogFactory.getLog(EventRendererRegistry.class);

    /**
     * A concurrent map, so lookups need no lock while extensions are added or removed. A get or
     * remove with a null key would throw, which is why rendererByOwner checks for null first.
     */
    private final Map<String, ExtensionServiceElementDescriptor<IChangeEventRenderer>> renderers =
        new ConcurrentHashMap<String, ExtensionServiceElementDescriptor<IChangeEventRenderer>>();

    public EventRendererRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {
        // Returning null for any other element means nothing is recorded for it.
        if (!ELEMENT_RENDERER.equals(element.getName())) {
            return null;
        }
        String ownerNamespace = element.getAttribute(ATTRIBUTE_OWNER_NAMESPACE);
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // Exactly one extensionService child is required; zero or several are rejected with a log
        // entry, just like a missing namespace.
        if (ownerNamespace == null || children.length != 1) {
            LOGGER.error(NLS.bind("The change event renderer of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_OWNER_NAMESPACE, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        // A later renderer for the same namespace replaces the earlier map entry. The returned
        // namespace is the key handed to handleExtensionRemoved.
        renderers.put(ownerNamespace, new ExtensionServiceElementDescriptor<IChangeEventRenderer>(children[0], IChangeEventRenderer.class));
        return ownerNamespace;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String ownerNamespace) throws Exception {
        // Removed before it is stopped, so new lookups no longer find it.
        ExtensionServiceElementDescriptor<IChangeEventRenderer> descriptor = renderers.remove(ownerNamespace);
        if (descriptor != null) {
            // Locks the same descriptor monitor as rendererByOwner, so a stop cannot overlap a
            // start.
            synchronized (descriptor) {
                if (descriptor.isStarted()) {
                    descriptor.stop();
                }
            }
        }
    }

    /**
     * @return the renderer of the change events of the owner namespace, or null if it has none (or it cannot be
     *         started)
     */
    public IChangeEventRenderer rendererByOwner(String ownerNamespace) {
        // Guards the map lookup, since a concurrent map rejects a null key.
        if (ownerNamespace == null) {
            return null;
        }
        ExtensionServiceElementDescriptor<IChangeEventRenderer> descriptor = renderers.get(ownerNamespace);
        if (descriptor == null) {
            return null;
        }
        try {
            // The check and the start run under one lock, so two callers cannot start the same
            // descriptor twice.
            synchronized (descriptor) {
                if (!descriptor.isStarted()) {
                    descriptor.start();
                }
            }
            return descriptor.getImplementation();
        } catch (TeamServiceRegistryException e) {
            // The descriptor stays registered and unstarted, so each later call tries to start it
            // again.
            LOGGER.error(NLS.bind("The change event renderer of {0} could not be started", ownerNamespace), e); //$NON-NLS-1$
            return null;
        }
    }
}
