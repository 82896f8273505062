/*
 * Keeps, per component id, the descriptor of the extension service that provides the component's
 * data migration handler, together with the handler name from the extension. These entries are
 * added and removed as extension elements come and go, and a handler's service is started only
 * when it is first asked for. The two maps share one lock, the descriptors map, so a component's
 * descriptor and name change together. Lookups read both under that lock, then start the service
 * outside it under the descriptor's own lock. getDataMigrationHandlers copies the component ids
 * first and looks each one up, skipping components whose handler cannot start.
 */
package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractDataMigrationHandler;
import com.ibm.team.repository.migration.internal.impl.IDataMigrationHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The data migration handlers of the components, from the extension point
 * <code>com.ibm.team.repository.service.dataMigration</code>: an element
 * <code>dataMigrationHandler</code> with the attributes <code>componentId</code> and
 * <code>name</code> and one <code>extensionService</code> child that provides the
 * {@link IDataMigrationHandler}. One handler per component; a later one replaces an earlier one.
 */
public class DataMigrationHandlerRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "dataMigration"; //$NON-NLS-1$
    private static final String ELEMENT_HANDLER = "dataMigrationHandler"; //$NON-NLS-1$
    private static final String ATTRIBUTE_COMPONENT_ID = "componentId"; //$NON-NLS-1$
    private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    public static final DataMigrationHandlerRegistry INSTANCE = new DataMigrationHandlerRegistry();

    private static final Log LOGGER = LogFactory.getLog(DataMigrationHandlerRegistry.class);

    /**
     * Both maps are keyed by component id and keep insertion order, so getDataMigrationHandlers
     * returns handlers in the order their components were first registered; a put for an id
     * already present keeps its position.
     */
    private final Map<String, ExtensionServiceElementDescriptor<IDataMigrationHandler>> descriptors =
        new LinkedHashMap<String, ExtensionServiceElementDescriptor<IDataMigrationHandler>>();
    private final Map<String, String> names = new LinkedHashMap<String, String>();

    public DataMigrationHandlerRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {
        // Elements other than dataMigrationHandler are ignored and return null.
        if (!ELEMENT_HANDLER.equals(element.getName())) {
            return null;
        }
        String componentId = element.getAttribute(ATTRIBUTE_COMPONENT_ID);
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // A missing componentId, or zero or several extensionService children, is logged against
        // the contributing plug-in and not registered, so any earlier handler of that component
        // stays in place.
        if (componentId == null || children.length != 1) {
            LOGGER.error(NLS.bind("The data migration handler of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_COMPONENT_ID, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        // Both puts happen under one lock so a reader never sees a descriptor without its name;
        // the name is null when the attribute is absent.
        synchronized (descriptors) {
            descriptors.put(componentId, new ExtensionServiceElementDescriptor<IDataMigrationHandler>(children[0], IDataMigrationHandler.class));
            names.put(componentId, element.getAttribute(ATTRIBUTE_NAME));
        }
        return componentId;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String componentId) throws Exception {
        synchronized (descriptors) {
            descriptors.remove(componentId);
            names.remove(componentId);
        }
    }

    /**
     * @return the handler of the component (started), or null if it has none or it cannot start
     */
    public IDataMigrationHandler getDataMigrationHandler(String componentId) {
        ExtensionServiceElementDescriptor<IDataMigrationHandler> descriptor;
        String name;
        // Both values are read under the lock, so they belong to the same registration.
        synchronized (descriptors) {
            descriptor = descriptors.get(componentId);
            name = names.get(componentId);
        }
        if (descriptor == null) {
            return null;
        }
        try {
            // Locking on the descriptor lets two callers asking at once start it only once,
            // because isStarted is checked inside the lock.
            synchronized (descriptor) {
                if (!descriptor.isStarted()) {
                    descriptor.start();
                }
            }
            IDataMigrationHandler handler = descriptor.getImplementation();
            // Only handlers derived from AbstractDataMigrationHandler that have no name get the
            // extension's name, so a name the handler sets itself is kept.
            if (handler instanceof AbstractDataMigrationHandler && handler.getName() == null) {
                ((AbstractDataMigrationHandler) handler).setName(name);
            }
            return handler;
        } catch (TeamServiceRegistryException e) {
            // A start failure is logged and gives null, so callers treat it like a component
            // without a handler.
            LOGGER.error(NLS.bind("The data migration handler of {0} could not be started", componentId), e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * @return the handlers of all components that have one
     */
    public List<IDataMigrationHandler> getDataMigrationHandlers() {
        List<String> componentIds;
        synchronized (descriptors) {
            // The ids are copied under the lock, and each handler is then looked up, and perhaps
            // started, without holding the registry lock.
            componentIds = new ArrayList<String>(descriptors.keySet());
        }
        List<IDataMigrationHandler> result = new ArrayList<IDataMigrationHandler>(componentIds.size());
        for (String componentId : componentIds) {
            IDataMigrationHandler handler = getDataMigrationHandler(componentId);
            if (handler != null) {
                result.add(handler);
            }
        }
        return result;
    }
}
