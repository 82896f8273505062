package com.ibm.team.repository.consolidation.internal.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.consolidation.IConsolidationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The consolidation handlers of the components, from the extension point
 * <code>com.ibm.team.repository.service.consolidationHandlers</code> (id chosen here; no schema
 * exists in the parts): an element <code>consolidationHandler</code> with the attribute
 * <code>componentId</code>, one <code>extensionService</code> child that provides the
 * {@link IConsolidationHandler}, and any number of <code>potentialDuplicate</code> children whose
 * attribute <code>itemType</code> names an item type of the component whose new items may stand for
 * items the repository already has. A later handler of a component replaces an earlier one.
 */
public class RepoConsolidationHandlerRegistry extends ExtensionRegistryReader<RepoConsolidationHandlerRegistry.Handler> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "consolidationHandlers"; //$NON-NLS-1$
    private static final String ELEMENT_HANDLER = "consolidationHandler"; //$NON-NLS-1$
    private static final String ATTRIBUTE_COMPONENT_ID = "componentId"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$
    private static final String ELEMENT_POTENTIAL_DUPLICATE = "potentialDuplicate"; //$NON-NLS-1$
    private static final String ATTRIBUTE_ITEM_TYPE = "itemType"; //$NON-NLS-1$

    /**
     * This is the shared registry; the dispatcher reads only from this instance.
     */
    public static final RepoConsolidationHandlerRegistry INSTANCE = new RepoConsolidationHandlerRegistry();

    private static final Log LOGGER = LogFactory.getLog(RepoConsolidationHandlerRegistry.class);

    /**
     * What the registry keeps of a <code>consolidationHandler</code> element.
     */
    static final class Handler {
        final String componentId;
        final ExtensionServiceElementDescriptor<IConsolidationHandler> service;
        final List<String> potentialDuplicateItemTypes;

        Handler(String componentId, ExtensionServiceElementDescriptor<IConsolidationHandler> service, List<String> potentialDuplicateItemTypes) {
            this.componentId = componentId;
            this.service = service;
            this.potentialDuplicateItemTypes = potentialDuplicateItemTypes;
        }
    }

    /**
     * The map is keyed by component id, so a later handler of a component replaces the earlier
     * one.
     */
    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

    public RepoConsolidationHandlerRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected Handler handleExtensionAdded(IConfigurationElement element) {
        // Other elements are not tracked; they return null.
        if (!ELEMENT_HANDLER.equals(element.getName())) {
            return null;
        }
        String componentId = element.getAttribute(ATTRIBUTE_COMPONENT_ID);
        IConfigurationElement[] services = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // An element without componentId, or with zero or several extensionService children, is
        // logged and ignored.
        if (componentId == null || services.length != 1) {
            LOGGER.error(NLS.bind("The consolidation handler of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_COMPONENT_ID, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        List<String> itemTypes = new ArrayList<String>();
        for (IConfigurationElement duplicate : element.getChildren(ELEMENT_POTENTIAL_DUPLICATE)) {
            String itemType = duplicate.getAttribute(ATTRIBUTE_ITEM_TYPE);
            // Blank item types are skipped. Names are trimmed so they match the exact type names
            // the dispatcher compares.
            if (itemType != null && itemType.trim().length() > 0) {
                itemTypes.add(itemType.trim());
            }
        }
        // The list is unmodifiable because getPotentialDuplicateItemTypes hands it out to callers.
        Handler handler = new Handler(componentId,
                new ExtensionServiceElementDescriptor<IConsolidationHandler>(services[0], IConsolidationHandler.class),
                Collections.unmodifiableList(itemTypes));
        handlers.put(componentId, handler);
        return handler;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, Handler handler) throws Exception {
        // The entry is removed only if it still maps to this handler, so removing an older
        // extension keeps a newer handler of the same component.
        handlers.remove(handler.componentId, handler);
        // The lock on the descriptor keeps stop from racing a start in getImplementation.
        synchronized (handler.service) {
            if (handler.service.isStarted()) {
                handler.service.stop();
            }
        }
    }

    /**
     * @return the handlers of all components that have one (those that cannot be started are
     *         logged and left out)
     */
    public List<IConsolidationHandler> getConsolidationHandlers() {
        List<IConsolidationHandler> result = new ArrayList<IConsolidationHandler>();
        // The order of the handlers follows the map and is not fixed.
        for (Handler handler : handlers.values()) {
            IConsolidationHandler implementation = getImplementation(handler);
            if (implementation != null) {
                result.add(implementation);
            }
        }
        return result;
    }

    /**
     * @return the handler of the component, or null when it has none (or it cannot be started)
     */
    public IConsolidationHandler getConsolidationHandler(String componentId) {
        Handler handler = handlers.get(componentId);
        return handler == null ? null : getImplementation(handler);
    }

    /**
     * @return the names of the item types of the component whose new items may be duplicates, or
     *         null when the component has no handler
     */
    public List<String> getPotentialDuplicateItemTypes(String componentId) {
        Handler handler = handlers.get(componentId);
        return handler == null ? null : handler.potentialDuplicateItemTypes;
    }

    /**
     * A handler is started on first use. The check and the start share one lock, so it is started
     * once.
     */
    private IConsolidationHandler getImplementation(Handler handler) {
        try {
            synchronized (handler.service) {
                if (!handler.service.isStarted()) {
                    handler.service.start();
                }
            }
            IConsolidationHandler implementation = handler.service.getImplementation();
            if (implementation != null) {
                // The component is set again on every fetch, so the handler always carries the id
                // it is registered under.
                implementation.setComponent(handler.componentId);
            }
            return implementation;
        } catch (TeamServiceRegistryException e) {
            LOGGER.error(NLS.bind("The consolidation handler of {0} could not be started", handler.componentId), e); //$NON-NLS-1$
            return null;
        }
    }
}
