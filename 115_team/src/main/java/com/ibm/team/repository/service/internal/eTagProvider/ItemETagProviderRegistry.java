/*
 * Keeps one extension service descriptor per component id and adds or removes entries as the base
 * reader reports extensions. The id returned on add is the value removal later looks up. Each
 * provider is started lazily by its first lookup and stopped when its extension is removed. Both
 * happen under a lock on that descriptor, so one component's start does not block lookups of other
 * components. The concurrent map lets lookups run while extensions change.
 */
package com.ibm.team.repository.service.internal.eTagProvider;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemETagProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The item entity tag providers of the components, from the extension point
 * <code>com.ibm.team.repository.service.itemETagProviders</code> (id chosen here; no schema exists
 * in the parts): an element <code>itemETagProvider</code> with the attribute
 * <code>componentId</code> and one <code>extensionService</code> child that provides the
 * {@link IItemETagProvider}. A later provider of a component replaces an earlier one.
 */
public class ItemETagProviderRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "itemETagProviders"; //$NON-NLS-1$
    private static final String ELEMENT_PROVIDER = "itemETagProvider"; //$NON-NLS-1$
    private static final String ATTRIBUTE_COMPONENT_ID = "componentId"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    public static final ItemETagProviderRegistry INSTANCE = new ItemETagProviderRegistry();

    private static final Log LOGGER = LogFactory.getLog(ItemETagProviderRegistry.class);

    /**
     * The map is keyed by component id, so put makes a later provider of the same component
     * replace the earlier entry.
     */
    private final Map<String, ExtensionServiceElementDescriptor<IItemETagProvider>> providers =
        new ConcurrentHashMap<String, ExtensionServiceElementDescriptor<IItemETagProvider>>();

    public ItemETagProviderRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {
        // Elements with other names are ignored and yield null, the same result as an invalid
        // provider element.
        if (!ELEMENT_PROVIDER.equals(element.getName())) {
            return null;
        }
        String componentId = element.getAttribute(ATTRIBUTE_COMPONENT_ID);
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // Exactly one extensionService child is required: zero children or two both log an error
        // that names the contributor and add nothing.
        if (componentId == null || children.length != 1) {
            LOGGER.error(NLS.bind("The item entity tag provider of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_COMPONENT_ID, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        providers.put(componentId, new ExtensionServiceElementDescriptor<IItemETagProvider>(children[0], IItemETagProvider.class));
        return componentId;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String componentId) throws Exception {
        // Removing the entry first makes new lookups return null at once, while callers that
        // already obtained the implementation keep their reference.
        ExtensionServiceElementDescriptor<IItemETagProvider> descriptor = providers.remove(componentId);
        if (descriptor != null) {
            // The lock is the same one getETagProviderFor takes, so stopping a descriptor cannot
            // interleave with starting it.
            synchronized (descriptor) {
                if (descriptor.isStarted()) {
                    descriptor.stop();
                }
            }
        }
    }

    /**
     * @return the entity tag provider of the component, or null if it has none (or it cannot be
     *         started)
     */
    public IItemETagProvider getETagProviderFor(String componentId) {
        ExtensionServiceElementDescriptor<IItemETagProvider> descriptor = providers.get(componentId);
        if (descriptor == null) {
            return null;
        }
        try {
            // The check and the start share one lock so that concurrent first lookups start the
            // descriptor only once; getImplementation is then read outside the lock.
            synchronized (descriptor) {
                if (!descriptor.isStarted()) {
                    descriptor.start();
                }
            }
            return descriptor.getImplementation();
        } catch (TeamServiceRegistryException e) {
            LOGGER.error(NLS.bind("The item entity tag provider of {0} could not be started", componentId), e); //$NON-NLS-1$
            return null;
        }
    }
}
