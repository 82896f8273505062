/*
 * Builds and caches, per component id, the configuration property names and value provider
 * declared through the componentConfiguration extension point of the
 * com.ibm.team.rtc.common.service plug-in. A lazily created singleton owns a map from component id
 * to details. An inner extension registry reader fills that map for each added extension: it
 * starts the extension's nested service descriptor and reads its component id, property names and
 * implementation from it. getInstance reloads whenever the map is empty, and the public accessors
 * synchronize on the singleton. Stopping the reader clears the map and stops every service
 * descriptor whose details it published.
 */
package com.ibm.team.rtc.common.service.internal.configuration;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.IConfigurationPropertiesElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IConfigurationPropertyElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IPrerequisitesElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.rtc.common.service.IConfigurationValueProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class ComponentConfigurationRegistry {
    
    /**
     * Plug-in id and extension point name passed to the reader's superclass; together they select
     * which extensions feed this registry.
     */
    private static final String pluginId = "com.ibm.team.rtc.common.service";
    private static final String extensionPointId = "componentConfiguration";
    
    /**
     * Turns each componentConfiguration extension into a descriptor, registers its details in the
     * enclosing registry's fConfigurations map, and keeps the descriptor so its service can be
     * stopped later.
     */
    private class ComponentConfigurationRegistryReader extends ExtensionRegistryReader<ComponentConfigurationDescriptor> {
        
        /**
         * Descriptors whose details were published; kept only so handleStopped can stop their
         * service descriptors, and emptied afterwards.
         */
        private final List<ComponentConfigurationDescriptor> fDescriptors = new ArrayList<ComponentConfigurationDescriptor>();
        
        private ComponentConfigurationRegistryReader() {
            super(pluginId, extensionPointId);
        }
        
        @Override
        protected ComponentConfigurationDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
            // Wraps the extension element; its extensionService child supplies the service
            // descriptor used on the next line.
            ComponentConfigurationDescriptor descriptor = new ComponentConfigurationDescriptor(element);
            
            ComponentConfigurationDetails configurationDetails = createConfigurationDetails(descriptor.fExtensionServiceElementDescriptor);
            // Component ids must be unique across extensions, so a second extension with an id
            // already in the map is rejected with an exception before anything is stored; the
            // first registration stays in place.
            if (fConfigurations.containsKey(configurationDetails.getComponentId())) {
                throw new TeamServiceRegistryException(NLS.bind(Messages.getString("ComponentConfigurationRegistry.COMPONENT_ALREADY_REGISTERED"),
                        configurationDetails.getComponentId()));
            }
            // The map entry and the descriptor are recorded together, so handleStopped stops
            // exactly the services whose details were published.
            fConfigurations.put(configurationDetails.getComponentId(), configurationDetails);
            fDescriptors.add(descriptor);
            return descriptor;
        }
        
        /**
         * Starts the service descriptor before reading anything from it, then collects the name
         * attribute of each configuration property under its prerequisites element. A missing
         * prerequisites or properties element gives an empty name list rather than an error.
         */
        private ComponentConfigurationDetails createConfigurationDetails(
                                IExtensionServiceElementDescriptor<IConfigurationValueProvider> serviceDescriptor) throws TeamServiceRegistryException {
            serviceDescriptor.start();
            
            ArrayList<String> configurationNames = new ArrayList<String>();
            
            IPrerequisitesElementDescriptor requiredPlugins = serviceDescriptor.getPrerequisitesElementDescriptor();
            if (requiredPlugins != null) {
                IConfigurationPropertiesElementDescriptor configurationPropertiesElementDescriptor = requiredPlugins.getConfigurationPropertiesElementDescriptor();
                if (configurationPropertiesElementDescriptor != null) {
                    List<IConfigurationPropertyElementDescriptor> configurationDescriptors = configurationPropertiesElementDescriptor.getConfigurationPropertyElementDescriptors();
                    for (IConfigurationPropertyElementDescriptor configurationDescriptor : configurationDescriptors) {
                        configurationNames.add(configurationDescriptor.getNameAttribute());
                    }
                }
            }
            
            // The name list is wrapped unmodifiable, so holders of the details cannot change it.
            // Example: component id X with property elements a and b gives details (X, [a, b],
            // provider).
            return new ComponentConfigurationDetails(serviceDescriptor.getComponentIdAttribute(), Collections.unmodifiableList(configurationNames),
                            serviceDescriptor.getImplementation());
        }
        
        /**
         * Clears the published details first, then stops each started service descriptor; an
         * exception from one is swallowed so the rest are still stopped, and the list is emptied
         * so a restart begins from nothing.
         */
        protected void handleStopped() {
            fConfigurations.clear();
            for (ComponentConfigurationDescriptor descriptor : fDescriptors) {
                try {
                    descriptor.fExtensionServiceElementDescriptor.stop();
                } catch (TeamServiceRegistryException e) {
                }
            }
            fDescriptors.clear();
        }
        
        /**
         * Exposes the inherited started state to the enclosing registry, which uses it to decide
         * whether a reload must stop the reader first.
         */
        protected boolean isReaderStarted() {
            return isStarted();
        }
        
    }
    
    /**
     * Singleton, created lazily inside the class-synchronized getInstance.
     */
    private static ComponentConfigurationRegistry fgRegistry = null;
    
    /**
     * Return the sole instance of this class
     * 
     * @return the sole instance of this class
     */
    public static synchronized ComponentConfigurationRegistry getInstance() {
        if (fgRegistry == null) {
            fgRegistry = new ComponentConfigurationRegistry();
        }
        // An empty map counts as uninitialized, so a registry that found no extensions reloads on
        // every getInstance call.
        if (!fgRegistry.isInitialized()) {
            fgRegistry.loadConfigurations();
        }
        return fgRegistry;
    }
    
    /**
     * Component id to details; filled by the reader and cleared on every reload and stop.
     */
    private final HashMap<String, ComponentConfigurationDetails> fConfigurations = new HashMap<String, ComponentConfigurationDetails>();
    /**
     * One reader per registry, reused across reloads through stop and start.
     */
    private ComponentConfigurationRegistryReader fRegistryReader = new ComponentConfigurationRegistryReader();
    
    private ComponentConfigurationRegistry() {
    }
    
    /**
     * Load configurations from the configuration registry
     */
    synchronized void loadConfigurations() {
        // A reader that is already running is stopped before it is started again, so its
        // descriptors are stopped and its list emptied before the extensions are read once more.
        if (fRegistryReader.isReaderStarted()) {
            // already initialized
            fRegistryReader.stop();
        }
        // Cleared here as well because the reader may never have been started, so no stale entries
        // survive into the new load.
        fConfigurations.clear();
        fRegistryReader.start();
    }
    
    /**
     * Get a list of all registered configurations
     * 
     * @return a collection of {@link ComponentConfigurationDetails} for registered configurations
     */
    public synchronized Collection<ComponentConfigurationDetails> getConfigurations() {
        // Returns a copy of the map values, so a later reload does not change what a caller is
        // iterating.
        return new ArrayList<ComponentConfigurationDetails>(fConfigurations.values());
    }
    
    /**
     * Get the configuration for a particular component
     * 
     * @param componentId component Id to fetch configurations
     * @return {@link ComponentConfigurationDetails} details for requested component
     */
    public synchronized ComponentConfigurationDetails getConfiguration(String componentId) {
        // Returns null when no extension declared this component id.
        return fConfigurations.get(componentId);
    }
    
    private boolean isInitialized() {
        if (fConfigurations == null || fConfigurations.isEmpty()) {
            return false;
        }
        return true;
    }
    
    /**
     * Provides basic information about a component configuration. Instances of this class are cached by the ComponentConfigurationRegistry.
     */
    private class ComponentConfigurationDescriptor extends AbstractElementDescriptor {
        
        /**
         * Name of the element this descriptor wraps, passed to the superclass.
         */
        private static final String ELEMENT_PROVIDER = "configuration";
        /**
         * Set from the extensionService child during child processing; the reader starts it when
         * building details and stops it in handleStopped.
         */
        private IExtensionServiceElementDescriptor<IConfigurationValueProvider> fExtensionServiceElementDescriptor;
        
        private ComponentConfigurationDescriptor(IConfigurationElement element) {
            super(element, ELEMENT_PROVIDER);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void processChild(IConfigurationElement child) {
            // Child names are matched case-insensitively; an extensionService child becomes the
            // typed service descriptor and is not handed to the superclass, while any other child
            // is.
            String elementName = child.getName();
            if (elementName.equalsIgnoreCase("extensionService")) {
                // The raw cast retypes the descriptor to the IConfigurationValueProvider type it
                // was built for, which is why the method suppresses unchecked warnings.
                fExtensionServiceElementDescriptor = (IExtensionServiceElementDescriptor) new ExtensionServiceElementDescriptor(child,
                                IConfigurationValueProvider.class);
                return;
            }
            super.processChild(child);
        }
        
    }
    
    /**
     * Basic component configuration information
     */
    public static class ComponentConfigurationDetails {
        
        /**
         * All fields are final; the property names are the unmodifiable list built by the reader.
         */
        private final String fComponentId;
        private final Collection<String> fConfigurations;
        private final IConfigurationValueProvider fProvider;
        
        /**
         * Private, so instances are created only inside the registry.
         */
        private ComponentConfigurationDetails(String componentId, Collection<String> properties, IConfigurationValueProvider provider) {
            fComponentId = componentId;
            fConfigurations = properties;
            fProvider = provider;

        }
        
        /**
         * Get the id of the component associated with this configuration information.
         * 
         * @return component id
         */
        public String getComponentId() {
            return fComponentId;
        }
        
        /**
         * Get the identifiers of all configurations associated with this component
         * 
         * @return collection of configuration names
         */
        public Collection<String> getConfigurations() {
            // Returns the stored collection itself, which the reader made unmodifiable.
            return fConfigurations;
        }
        
        /**
         * Get the information provider for this component
         * 
         * @return the value provider for this component
         */
        public IConfigurationValueProvider getProvider() {
            // The same provider instance goes to every caller; ComponentConfigurationService asks
            // it for the value of each property name.
            return fProvider;
        }
    }
}
