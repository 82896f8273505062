package com.ibm.team.repository.service.internal.crud;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ICrudService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The CRUD services of the components, from the extension point
 * <code>com.ibm.team.repository.service.crudServices</code> (id chosen here; no schema exists in
 * the parts): a <code>crudService</code> element with the attribute <code>componentId</code>, one
 * <code>extensionService</code> child that provides the {@link ICrudService} and optionally a
 * <code>uriPrefix</code> child (see {@link CrudServiceDescriptor}). A later service of a component
 * replaces an earlier one. The extension service is started when it is first asked for.
 */
public class CrudServiceRegistry extends ExtensionRegistryReader<ICrudServiceDescriptor> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "crudServices"; //$NON-NLS-1$

    public static final CrudServiceRegistry INSTANCE = new CrudServiceRegistry();

    private static final Log LOGGER = LogFactory.getLog(CrudServiceRegistry.class);

    /**
     * This is a concurrent map so lookups can run while extensions are being added or removed.
     */
    private final Map<String, ICrudServiceDescriptor> descriptorsByComponent = new ConcurrentHashMap<String, ICrudServiceDescriptor>();

    public CrudServiceRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected ICrudServiceDescriptor handleExtensionAdded(IConfigurationElement element) {
        ICrudServiceDescriptor descriptor;
        try {
            // The constructor rejects a malformed element with IllegalArgumentException. The error
            // is logged and only that element is skipped.
            descriptor = new CrudServiceDescriptor(element);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
        // Without an extension service there is nothing to start, so the element is not
        // registered.
        if (descriptor.getExtensionServiceElementDescriptor() == null) {
            LOGGER.error(NLS.bind("The crudService element of component {0} contributed by {1} has no extensionService element", //$NON-NLS-1$
                    descriptor.getComponentIdAttribute(), element.getContributor().getName()));
            return null;
        }
        // put replaces any earlier descriptor of the same component, so the later contribution
        // wins.
        descriptorsByComponent.put(descriptor.getComponentIdAttribute(), descriptor);
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, ICrudServiceDescriptor descriptor) throws Exception {
        // The two-argument remove drops the entry only if it still maps to this descriptor.
        // Removing a replaced contribution therefore leaves its successor registered.
        descriptorsByComponent.remove(descriptor.getComponentIdAttribute(), descriptor);
        IExtensionServiceElementDescriptor<ICrudService> service = descriptor.getExtensionServiceElementDescriptor();
        // The same lock as in getCrudServiceByComponent, so stopping and starting one service
        // never interleave.
        synchronized (service) {
            if (service.isStarted()) {
                service.stop();
            }
        }
    }

    /**
     * @return the CRUD service of the component, or null when it has none (or it cannot be started)
     */
    public ICrudService getCrudServiceByComponent(String componentId) {
        ICrudServiceDescriptor descriptor = descriptorsByComponent.get(componentId);
        if (descriptor == null) {
            return null;
        }
        IExtensionServiceElementDescriptor<ICrudService> service = descriptor.getExtensionServiceElementDescriptor();
        try {
            // The isStarted check and start run under one lock, so concurrent first calls start
            // the service only once.
            synchronized (service) {
                if (!service.isStarted()) {
                    service.start();
                }
            }
            return service.getImplementation();
        } catch (TeamServiceRegistryException e) {
            LOGGER.error(NLS.bind("The CRUD service of component {0} could not be started", componentId), e); //$NON-NLS-1$
            return null;
        }
    }
}
