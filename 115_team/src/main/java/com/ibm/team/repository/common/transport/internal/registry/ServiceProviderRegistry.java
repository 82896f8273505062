/*
 * Keeps a registry of service provider descriptors read from the "serviceProvider" extension
 * point, keyed by each descriptor's implementation class name, plus two concurrent caches: URI
 * alias to service interface name, and service object to component id. The alias and component-id
 * lookups check their cache first. On a miss they scan the descriptor map under its lock and store
 * any hit with putIfAbsent. An extension whose component id is not yet known to ComponentRegistry
 * is held back as an orphan keyed by that id. A listener, added on start and removed on stop,
 * releases those orphans when the component appears. All four fields are null until initialize
 * assigns them.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.util.BasicExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.runtime.IConfigurationElement;

public class ServiceProviderRegistry extends ExtensionRegistryReader<IServiceProviderElementDescriptor> implements IServiceProviderRegistry {

    private static final String EXTENSION_POINT_ID = "serviceProvider";
    private static final String PLUGIN_ID = "com.ibm.team.repository.service";
    /**
     * The single shared registry; the constructor is private, so no other instance can be created.
     */
    public static final IServiceProviderRegistry INSTANCE = new ServiceProviderRegistry();
    private static final int SERVICE_PROVIDER_MAP_SIZE = 101;
    private static final int COMPONENT_ID_MAP_SIZE =      53;
    private static final int ALIAS_TO_SERVICE_NAME_MAP_SIZE = 17;
    /**
     * A plain HashMap, so every access in this class synchronizes on the map object itself; checks
     * and updates done under one lock cannot interleave.
     */
    private Map<String, IServiceProviderElementDescriptor> serviceProviderElementDescriptorMap;
    /**
     * Keys are the service objects themselves, matched by their equals and hashCode, so two
     * distinct instances of the same class get separate entries holding the same id.
     */
    private ConcurrentMap<Object, String> componentIdMap;
    /**
     * Filled by addAliasForServiceName, getServiceNameForAlias and isAliased; lookups read it
     * without locking because it is a ConcurrentMap.
     */
    private ConcurrentMap<String, String> aliasToServiceNameMap;
    private ExtensionRegistryReaderListener<IComponentElementDescriptor> componentRegistryListener;

    private ServiceProviderRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    /**
     * The existence check and the put run inside one synchronized block, so two concurrent adds
     * for the same class cannot both pass the check. With overwriteExisting false, a second
     * descriptor for an already registered implementation class throws IllegalStateException
     * naming both bundles and leaves the map unchanged; with true, the new descriptor replaces the
     * old.
     */
    public void addToServiceProviderElementDescriptorMap(IServiceProviderElementDescriptor descriptor, boolean overwriteExisting) {
        Map<String, IServiceProviderElementDescriptor> map = getServiceProviderElementDescriptorMap();
        String implementationClassName = descriptor.getImplementationClassAttribute();
        synchronized (map) {
            if (!overwriteExisting) {
                IServiceProviderElementDescriptor existing = map.get(implementationClassName);
                if (existing != null) {
                    String descriptorBsn = descriptor.getBundleSymbolicName();
                    String existingBsn = existing.getBundleSymbolicName();
                    String message = NLS.bind("Service implementation conflict. Bundle \"{0}\" is attempting to provide service class \"{1}\" but this is already provided by bundle \"{2}\".", descriptorBsn, new Object[] { implementationClassName, existingBsn });
                    throw new IllegalStateException(message);
                }
            }
            map.put(implementationClassName, descriptor);
        }
    }

    /**
     * Replaces any interface already cached under this alias; ConcurrentHashMap rejects a null
     * alias or interface name with NullPointerException.
     */
    public void addAliasForServiceName(String aliasPath, String interfaceName) {
        aliasToServiceNameMap.put(aliasPath, interfaceName);
    }

    /**
     * Forwards ComponentRegistry events to this registry; an added component triggers processing
     * of orphans waiting on its id.
     */
    private ExtensionRegistryReaderListener<IComponentElementDescriptor> createComponentRegistryListener() {
        return new BasicExtensionRegistryReaderListener<IComponentElementDescriptor>() {
            public void handleExtensionAdded(IConfigurationElement element, IComponentElementDescriptor descriptor) throws Exception {
                handleComponentAdded(descriptor);
            }
            public void handleExtensionRemoved(IConfigurationElement element, IComponentElementDescriptor descriptor) throws Exception {
                handleComponentRemoved(descriptor);
            }
        };
    }

    /**
     * Returns the URI alias attribute of the first provided service whose interface equals the
     * argument, or null when none matches. HashMap iteration order is unspecified, so if several
     * providers declare the same interface, which alias is returned is not fixed.
     */
    private String findAliasForServiceName(String service) {
        String uriAlias = null;
        Map<String, IServiceProviderElementDescriptor> map = getServiceProviderElementDescriptorMap();
        synchronized (map) {
            Collection<IServiceProviderElementDescriptor> values = map.values();
            Iterator<IServiceProviderElementDescriptor> iterator = values.iterator();
            boolean found = false;
            IServiceProviderElementDescriptor descriptor = null;
            // The shared found flag stops both the outer and inner loops as soon as a match is
            // seen.
            while (!found && iterator.hasNext()) {
                descriptor = iterator.next();
                IProvidesElementDescriptor provides = descriptor.getProvidesElementDescriptor();
                // Descriptors with no provides element cannot offer any interface and are skipped.
                if (provides == null) {
                    continue;
                }
                List<IProvidedServiceElementDescriptor> providedServices = provides.getProvidedServiceElementDescriptors();
                Iterator<IProvidedServiceElementDescriptor> providedServiceIterator = providedServices.iterator();
                IProvidedServiceElementDescriptor providedService = null;
                while (!found && providedServiceIterator.hasNext()) {
                    providedService = providedServiceIterator.next();
                    String serviceName = providedService.getInterfaceAttribute();
                    found = serviceName.equals(service);
                    if (found) {
                        uriAlias = providedService.getUriAliasAttribute();
                    }
                }
            }
        }
        return uriAlias;
    }

    /**
     * Linear scan comparing the given class name with each descriptor's implementation class
     * attribute. For example, "a.b.FooImpl" matches only a descriptor whose attribute is exactly
     * "a.b.FooImpl", and that descriptor's component id is returned.
     */
    private String findComponentId(String serviceImplClass) {
        String id;
        Map<String, IServiceProviderElementDescriptor> map = getServiceProviderElementDescriptorMap();
        synchronized (map) {
            Collection<IServiceProviderElementDescriptor> values = map.values();
            Iterator<IServiceProviderElementDescriptor> iterator = values.iterator();
            boolean found = false;
            IServiceProviderElementDescriptor descriptor = null;
            while (!found && iterator.hasNext()) {
                descriptor = iterator.next();
                String implementationClass = descriptor.getImplementationClassAttribute();
                found = serviceImplClass.equals(implementationClass);
            }
            // After the loop, descriptor holds the last one examined; it is read only when found
            // is true, since otherwise the iterator ran out without a match.
            id = found ? descriptor.getComponentIdAttribute() : null;
        }
        return id;
    }

    /**
     * The reverse of findAliasForServiceName: it looks for a provided service whose alias equals
     * the argument and returns that service's interface name, or null if none matches.
     */
    private String findServiceNameForUriAliasId(String uriAlias) {
        String serviceName = null;
        Map<String, IServiceProviderElementDescriptor> map = getServiceProviderElementDescriptorMap();
        synchronized (map) {
            Collection<IServiceProviderElementDescriptor> values = map.values();
            Iterator<IServiceProviderElementDescriptor> iterator = values.iterator();
            boolean found = false;
            IServiceProviderElementDescriptor descriptor = null;
            while (!found && iterator.hasNext()) {
                descriptor = iterator.next();
                IProvidesElementDescriptor provides = descriptor.getProvidesElementDescriptor();
                if (provides != null) {
                    List<IProvidedServiceElementDescriptor> providedServices = provides.getProvidedServiceElementDescriptors();
                    Iterator<IProvidedServiceElementDescriptor> providedServiceIterator = providedServices.iterator();
                    IProvidedServiceElementDescriptor providedService = null;
                    while (!found && providedServiceIterator.hasNext()) {
                        providedService = providedServiceIterator.next();
                        String alias = providedService.getUriAliasAttribute();
                        found = uriAlias.equals(alias);
                        if (found) {
                            serviceName = providedService.getInterfaceAttribute();
                        }
                    }
                }
            }
        }
        return serviceName;
    }

    /**
     * Wraps the raw configuration element in a fresh descriptor only to read its component id;
     * used as the orphan key and for the orphan check.
     */
    private String getComponentId(IConfigurationElement element) {
        IServiceProviderElementDescriptor descriptor = new ServiceProviderElementDescriptor(element);
        return descriptor.getComponentIdAttribute();
    }

    /**
     * A cache miss resolves the id from the object's canonical class name. A null result is not
     * cached, so a provider registered later can still be found. When two threads race,
     * putIfAbsent keeps the first stored id, and both callers return that same string.
     */
    public String getComponentId(Object service) {
        if (service == null) {
            throw new IllegalArgumentException("service must not be null");
        }
        ConcurrentMap<Object, String> map = getComponentIdMap();
        String componentId = map.get(service);
        if (componentId != null) {
            return componentId;
        }
        componentId = findComponentId(service.getClass().getCanonicalName());
        if (componentId == null) {
            return null;
        }
        String existingValue = map.putIfAbsent(service, componentId);
        if (existingValue != null) {
            componentId = existingValue;
        }
        return componentId;
    }

    private ConcurrentMap<Object, String> getComponentIdMap() {
        return componentIdMap;
    }

    private ExtensionRegistryReaderListener<IComponentElementDescriptor> getComponentRegistryListener() {
        return componentRegistryListener;
    }

    /**
     * Orphans are grouped by component id so that handleComponentAdded can call processOrphans
     * with that id and release exactly the extensions waiting on it.
     */
    protected Object getOrphanKey(IConfigurationElement element) {
        return getComponentId(element);
    }

    /**
     * Same cache-then-scan pattern as getComponentId: cached hits return at once, misses scan
     * descriptors, and only non-null results are stored, with putIfAbsent keeping a value another
     * thread stored first.
     */
    public String getServiceNameForAlias(String uriAlias) {
        if (uriAlias == null) {
            throw new IllegalArgumentException("uriAlias must not be null");
        }
        ConcurrentMap<String, String> map = getServiceNameForAliasMap();
        String serviceName = map.get(uriAlias);
        if (serviceName != null) {
            return serviceName;
        }
        serviceName = findServiceNameForUriAliasId(uriAlias);
        if (serviceName == null) {
            return null;
        }
        String existingValue = map.putIfAbsent(uriAlias, serviceName);
        if (existingValue != null) {
            serviceName = existingValue;
        }
        return serviceName;
    }

    private ConcurrentMap<String, String> getServiceNameForAliasMap() {
        return aliasToServiceNameMap;
    }

    public IServiceProviderElementDescriptor getServiceProviderElementDescriptor(String implementationClassName) {
        if (implementationClassName == null) {
            throw new IllegalArgumentException("implementationClassName must not be null");
        }
        Map<String, IServiceProviderElementDescriptor> map = getServiceProviderElementDescriptorMap();
        IServiceProviderElementDescriptor descriptor;
        synchronized (map) {
            // The read is synchronized as well, because a plain HashMap read that overlaps a
            // concurrent put or remove can see an inconsistent state.
            descriptor = map.get(implementationClassName);
        }
        return descriptor;
    }

    /**
     * Succeeds only when exactly one registered descriptor provides the interface. A second match
     * returns null at once, leaving the lock as the method returns, so an ambiguous interface
     * looks the same as an unknown one.
     */
    public IServiceProviderElementDescriptor getServiceProviderElementDescriptorForInterface(String interfaceClassName) {
        if (interfaceClassName == null) {
            throw new IllegalArgumentException("interfaceClassName must not be null");
        }
        Map<String, IServiceProviderElementDescriptor> map = getServiceProviderElementDescriptorMap();
        IServiceProviderElementDescriptor foundDescriptor = null;
        synchronized (map) {
            for (IServiceProviderElementDescriptor descriptor : map.values()) {
                if (descriptor.providesInterface(interfaceClassName)) {
                    if (foundDescriptor == null) {
                        foundDescriptor = descriptor;
                    }
                    else {
                        return null;
                    }
                }
            }
        }
        if (foundDescriptor != null) {
            return foundDescriptor;
        }
        return null;
    }

    private Map<String, IServiceProviderElementDescriptor> getServiceProviderElementDescriptorMap() {
        return serviceProviderElementDescriptorMap;
    }

    /**
     * Copies the values under the lock into a new list, so callers can iterate without holding the
     * lock and later registrations do not change the returned list.
     */
    public List<IServiceProviderElementDescriptor> getServiceProviderElementDescriptors() {
        Map<String, IServiceProviderElementDescriptor> map = getServiceProviderElementDescriptorMap();
        List<IServiceProviderElementDescriptor> descriptors;
        synchronized (map) {
            Collection<IServiceProviderElementDescriptor> values = map.values();
            int size = values.size();
            descriptors = new ArrayList<IServiceProviderElementDescriptor>(size);
            descriptors.addAll(values);
        }
        return descriptors;
    }

    /**
     * Re-examines orphans whose key, from getOrphanKey, equals the new component's id.
     */
    private void handleComponentAdded(IComponentElementDescriptor descriptor) {
        String id = descriptor.getIdAttribute();
        processOrphans(id);
    }

    private void handleComponentRemoved(IComponentElementDescriptor descriptor) {
        //
        // TODO: Is anything required upon removal?
        //
    }

    /**
     * Passing false makes a second bundle that declares an already registered implementation class
     * fail with IllegalStateException rather than silently replace the first.
     */
    @Override
    protected IServiceProviderElementDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
	    IServiceProviderElementDescriptor descriptor = new ServiceProviderElementDescriptor(element);
		addToServiceProviderElementDescriptorMap(descriptor, false);
		return descriptor;
	}

	@Override
    protected void handleExtensionRemoved(IConfigurationElement element, IServiceProviderElementDescriptor descriptor) throws Exception {
	    // Removal is by implementation class name, so it drops whatever descriptor currently holds
	    // that key.
	    removeFromServiceProviderElementDescriptorMap(descriptor);
	}

    /**
     * The listener instance created in initialize is used both here and in handleStopped, so
     * removeListener gets the same object that was added.
     */
    protected void handleStarted() {
        ExtensionRegistryReaderListener<IComponentElementDescriptor> listener = getComponentRegistryListener();
        ComponentRegistry.INSTANCE.addListener(listener);
    }

    protected void handleStopped() {
        ExtensionRegistryReaderListener<IComponentElementDescriptor> listener = getComponentRegistryListener();
        ComponentRegistry.INSTANCE.removeListener(listener);
    }

    /**
     * Assigns every map and the listener; any method here that runs before this finds those fields
     * null.
     */
    @Override
    protected void initialize() {
        setServiceProviderElementDescriptorMap(new HashMap<String,IServiceProviderElementDescriptor>(SERVICE_PROVIDER_MAP_SIZE));
        setAliasToServiceNameMap(new ConcurrentHashMap<String, String>(ALIAS_TO_SERVICE_NAME_MAP_SIZE));
        setComponentIdMap(new ConcurrentHashMap<Object, String>(COMPONENT_ID_MAP_SIZE));
        setComponentRegistryListener(createComponentRegistryListener());
    }

    /**
     * The cached values are checked first with a linear pass. If none matches, the descriptors are
     * scanned, and a found alias is cached so that the next call for this interface is answered
     * from the cache. putIfAbsent keeps any interface already stored under that alias, and the
     * result is true either way.
     */
    public boolean isAliased(String serviceInterfaceClass) {
        if (serviceInterfaceClass == null) {
            throw new IllegalArgumentException("serviceInterfaceClass must not be null");
        }
        ConcurrentMap<String, String> map = getServiceNameForAliasMap();
        Collection<String> values = map.values();
        for (String value : values) {
            if (serviceInterfaceClass.equals(value)) return true;
        }
        String alias = findAliasForServiceName(serviceInterfaceClass);
        if (alias != null) {
            map.putIfAbsent(alias, serviceInterfaceClass);
            return true;
        }
        //
        // is not aliased
        //
        return false;
    }

    /**
     * An element is an orphan when ComponentRegistry does not yet know its component id.
     */
    protected boolean isOrphan(IConfigurationElement element) {
        String id = getComponentId(element);
        boolean exists = ComponentRegistry.INSTANCE.isComponent(id);
        return !exists;
    }

    /**
     * Removes by implementation class name under the map lock, matching the key used by
     * addToServiceProviderElementDescriptorMap.
     */
    private void removeFromServiceProviderElementDescriptorMap(IServiceProviderElementDescriptor descriptor) {
        Map<String, IServiceProviderElementDescriptor> map = getServiceProviderElementDescriptorMap();
        String implementationClassName = descriptor.getImplementationClassAttribute();
        synchronized (map) {
            map.remove(implementationClassName);
        }
    }

    private void setAliasToServiceNameMap(ConcurrentMap<String, String> aliasToServiceNameMap) {
        this.aliasToServiceNameMap = aliasToServiceNameMap;
    }

    private void setComponentIdMap(ConcurrentMap<Object, String> componentIdMap) {
        this.componentIdMap = componentIdMap;
    }

    private void setComponentRegistryListener(ExtensionRegistryReaderListener<IComponentElementDescriptor> componentRegistryListener) {
        this.componentRegistryListener = componentRegistryListener;
    }

    private void setServiceProviderElementDescriptorMap(Map<String, IServiceProviderElementDescriptor> serviceProviderElementDescriptorMap) {
        this.serviceProviderElementDescriptorMap = serviceProviderElementDescriptorMap;
    }

}
