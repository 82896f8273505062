package com.ibm.team.repository.common.transport.internal.registry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

/**
 * The extension services that are running: each service object with the descriptor it was
 * created from (extension services register here when they are created and unregister when they
 * are stopped).
 */
public final class ExtensionServiceRegistry {

    public static final ExtensionServiceRegistry INSTANCE = new ExtensionServiceRegistry();

    /**
     * Keyed by identity, so two service objects that are equal still get separate entries, and the
     * services' own equals and hashCode are never called.
     */
    private final Map<Object, IExtensionServiceElementDescriptor<?>> services = new IdentityHashMap<Object, IExtensionServiceElementDescriptor<?>>();

    private ExtensionServiceRegistry() {
    }

    /**
     * @return false when the service is registered already
     */
    public synchronized boolean register(Object service, IExtensionServiceElementDescriptor<?> descriptor) {
        // Null is refused up front, because an IdentityHashMap would otherwise take a null key.
        if (service == null || descriptor == null) {
            throw new IllegalArgumentException("service and descriptor must not be null"); //$NON-NLS-1$
        }
        // A service registered already keeps its first descriptor, and the new one is ignored.
        if (services.containsKey(service)) {
            return false;
        }
        services.put(service, descriptor);
        return true;
    }

    /**
     * @return false when the service is not registered
     */
    public synchronized boolean unregister(Object service) {
        // Null means there was no entry, since register never stores a null descriptor.
        return services.remove(service) != null;
    }

    /**
     * @return the id of the component of the registered service, or null when it isn't registered
     */
    public synchronized String getComponentId(Object service) {
        IExtensionServiceElementDescriptor<?> descriptor = services.get(service);
        return descriptor == null ? null : descriptor.getComponentIdAttribute();
    }

    /**
     * @return the descriptors of the registered services
     */
    public synchronized List<IExtensionServiceElementDescriptor<?>> getServiceProviderElementDescriptors() {
        // A copy made under the lock, so callers may use it while services register and
        // unregister.
        return new ArrayList<IExtensionServiceElementDescriptor<?>>(services.values());
    }

    /**
     * @return the descriptors of the registered services by component id
     */
    public synchronized Map<String, List<IExtensionServiceElementDescriptor<?>>> getExtensionsByComponent() {
        // Components appear in the order they are first met while iterating the identity map, and
        // that order is not defined.
        Map<String, List<IExtensionServiceElementDescriptor<?>>> result = new LinkedHashMap<String, List<IExtensionServiceElementDescriptor<?>>>();
        for (IExtensionServiceElementDescriptor<?> d : services.values()) {
            String id = d.getComponentIdAttribute();
            List<IExtensionServiceElementDescriptor<?>> l = result.get(id);
            if (l == null) {
                l = new ArrayList<IExtensionServiceElementDescriptor<?>>();
                result.put(id, l);
            }
            l.add(d);
        }
        return result;
    }
}
