package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.internal.configuration.OverridablePropertyFileServerConfiguration;
import com.ibm.team.repository.common.util.BasicExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.provision.IProvisionService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Manages a set of ServiceConfiguration objects. This includes a single
 * ServiceConfiguration for each descriptor. It also holds the override
 * properties used to configure services.
 */
class ConfigurationManager {

    /**
     * Maps IAbstractServiceElementDescriptor objects to ServiceConfiguration
     * objects.
     */
    private Map<IAbstractServiceElementDescriptor, ServiceConfiguration> configs;

    /**
     * Stores server properties used to configure services.
     */
    private OverridablePropertyFileServerConfiguration configOverrides;

    /**
     * Stores the provider registry that these configurations relate to.
     */
    private IServiceProviderRegistry registry;

    /**
     * Construct a ConfigurationManager.
     * 
     * @param registry
     *            the service provider registry which this configuration
     *            manager relates to; must not be <code>null</code>
     */
    ConfigurationManager(IServiceProviderRegistry registry) {
        if (registry == null)
            throw new IllegalArgumentException("registry must not be null"); //$NON-NLS-1$
        this.registry = registry;
        this.configs = new HashMap<IAbstractServiceElementDescriptor, ServiceConfiguration>();
        this.configOverrides = new OverridablePropertyFileServerConfiguration();
        // The listener drops a configuration when its extension is removed, so configs does not
        // keep entries for providers that have gone.
        registry.addListener(createServiceRegistryListener());
    }

    /**
     * Create the registry listener used to monitor changes to dynamic service
     * providers.
     * 
     * @return the listener that should be registered on the service provider
     *         registry
     */
    private ExtensionRegistryReaderListener<IServiceProviderElementDescriptor> createServiceRegistryListener() {
        return new BasicExtensionRegistryReaderListener<IServiceProviderElementDescriptor>() {

            @Override
            public void handleExtensionRemoved(
                    IConfigurationElement extension,
                    IServiceProviderElementDescriptor element)
                    throws Exception {
                removeConfiguration(element);
            }
        };
    }

    /**
     * Ensure a configuration exists for the argument descriptor.
     * 
     * @param descriptor
     */
    void addConfiguration(IAbstractServiceElementDescriptor descriptor) {
        getConfiguration(descriptor);
    }

    /**
     * Get the configuration object associated with the argument descriptor.
     * 
     * @param descriptor
     *            obtain the configuration for this descriptor; must not be
     *            <code>null</code>
     * @return the configuration for the argument descriptor
     * @exception IllegalArgumentException
     *                if <code>descriptor</code> is <code>null</code>
     */
    ServiceConfiguration getConfiguration(IAbstractServiceElementDescriptor descriptor) {
        if (descriptor == null)
            throw new IllegalArgumentException("descriptor must not be null"); //$NON-NLS-1$
        // Lookup and insert are one step under the lock, so two callers for the same descriptor
        // get the same configuration.
        synchronized (configs) {
            ServiceConfiguration config = configs.get(descriptor);
            if (config == null) {
                config = new ServiceConfiguration(descriptor, this);
                configs.put(descriptor, config);
            }
            return config;
        }
    }

    /**
     * Obtain the service configuration registered for an interface that the
     * service implements. If precisely one registered configuration provides
     * the interface, return it; if more than one does, return
     * <code>null</code>. If none does, obtain the descriptor from the
     * provider registry and return its configuration.
     * 
     * @param serviceInterfaceClassName
     *            the name of an interface class; must not be <code>null</code>
     * @return a configuration for the service interface
     */
    ServiceConfiguration getConfigurationForInterface(
            String serviceInterfaceClassName) {
        if (serviceInterfaceClassName == null)
            throw new IllegalArgumentException("serviceInterfaceClassName must not be null"); //$NON-NLS-1$
        IAbstractServiceElementDescriptor foundDescriptor = null;
        ServiceConfiguration foundConfig = null;
        synchronized (configs) {
            // Only service provider descriptors are checked; other descriptor kinds in the map are
            // skipped.
            for (Iterator<Map.Entry<IAbstractServiceElementDescriptor, ServiceConfiguration>> iter = configs.entrySet().iterator();
                    iter.hasNext();) {
                Map.Entry<IAbstractServiceElementDescriptor, ServiceConfiguration> entry = iter.next();
                IAbstractServiceElementDescriptor descriptor = entry.getKey();
                if (!(descriptor instanceof IServiceProviderElementDescriptor))
                    continue;
                IServiceProviderElementDescriptor serviceDescriptor = (IServiceProviderElementDescriptor) descriptor;
                if (serviceDescriptor.providesInterface(serviceInterfaceClassName)) {
                    // Keeps the first match; a second match means the interface is ambiguous.
                    if (foundDescriptor == null) {
                        foundDescriptor = descriptor;
                        foundConfig = entry.getValue();
                    }
                    // already found a descriptor that provides this interface
                    else {
                        // more than one descriptor provides this interface; we
                        // can't say which to use
                        return null;
                    }
                }
            }
            if (foundConfig != null)
                return foundConfig;
            // With no match, the registry descriptor gets a new configuration; if the registry
            // returns null, getConfiguration throws IllegalArgumentException.
            IServiceProviderElementDescriptor descriptor = registry.getServiceProviderElementDescriptorForInterface(serviceInterfaceClassName);
            return getConfiguration(descriptor);
        }
    }

    /**
     * Get the configuration for the service provider with the argument
     * implementation class name.
     * 
     * @param serviceImplementationClassName
     *            the class name of the service provider to obtain the
     *            configuration for; must not be <code>null</code>
     * @return the configuration
     * @exception IllegalArgumentException
     *                if <code>serviceImplementationClassName</code> is
     *                <code>null</code>
     */
    ServiceConfiguration getConfiguration(String serviceImplementationClassName) {
        if (serviceImplementationClassName == null)
            throw new IllegalArgumentException("serviceImplementationClassName must not be null"); //$NON-NLS-1$
        // Reentrant lock: the getConfiguration call below takes the same monitor again.
        synchronized (configs) {
            for (Iterator<Map.Entry<IAbstractServiceElementDescriptor, ServiceConfiguration>> iter = configs.entrySet().iterator();
                    iter.hasNext();) {
                Map.Entry<IAbstractServiceElementDescriptor, ServiceConfiguration> entry = iter.next();
                // A stored descriptor whose implementation class attribute is null would throw
                // here.
                if (entry.getKey().getImplementationClassAttribute().equals(
                        serviceImplementationClassName)) {
                    return entry.getValue();
                }
            }
            /*
             * The configuration was not found for the service descriptor, so
             * check the registry and register the configuration if need be.
             */
            IServiceProviderElementDescriptor descriptor = registry.getServiceProviderElementDescriptor(serviceImplementationClassName);
            // Throws IllegalArgumentException when the registry knows no provider with this class
            // name.
            return getConfiguration(descriptor);
        }
    }

    /**
     * Obtain the override value of the argument property.
     * 
     * @param property
     *            the name of the property for which to obtain a value
     * @return the property value
     */
    String getOverrideString(String property) {
        return configOverrides.getString(property);
    }

    /**
     * Load override properties from the argument url.
     * 
     * @param provisionedPropURL
     *            A url reference to a file containing properties.
     * @throws IOException
     *             if the properties cannot be loaded.
     */
    void loadProperties(String provisionedPropURL) throws IOException {
        configOverrides.loadProperties(provisionedPropURL);
    }

    /**
     * Remove the ServiceConfiguration for the argument descriptor.
     * 
     * @param descriptor
     *            the descriptor for which to remove the ServiceConfiguration.
     */
    void removeConfiguration(IAbstractServiceElementDescriptor descriptor) {
        synchronized (configs) {
            configs.remove(descriptor);
        }
    }

    /**
     * Set a property value that will be stored in the override properties.
     * If the property is already set in the java system properties, update it
     * there as well; a <code>null</code> value clears it from the system
     * properties.
     * 
     * @param key
     *            the key of the property to set
     * @param value
     *            the value to set the property to; may be <code>null</code>
     */
    void setOverrideValue(String key, String value) {
        configOverrides.setProperty(key, value);
        /*
         * Keep an existing System property in step with the override.
         */
        if (System.getProperty(key) != null) {
            if (value == null)
                System.clearProperty(key);
            else
                System.setProperty(key, value);
        }
    }

    public void setProvisionService(IProvisionService service) {
        configOverrides.setProvisionService(service);
    }
    
    public String getContextConfigurationUrl() {
    		return configOverrides.getLocation();
    }
}
