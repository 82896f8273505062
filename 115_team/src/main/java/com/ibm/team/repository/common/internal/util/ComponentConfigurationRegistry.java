/*
 * Collects the componentConfiguration elements of the components extension point into a map keyed
 * by id, in the order they are read. It offers them as a list, as id-to-version maps, and as a
 * formatted header value. The reader base class calls handleExtensionAdded and
 * handleExtensionRemoved as extensions come and go, and every access to the map locks it. The
 * getters call start() first, so the shared instance reads on first use.
 */
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The component configurations, read from the <code>componentConfiguration</code> elements of
 * the components extension point (<code>com.ibm.team.repository.common.components</code>):
 * 
 * <pre>
 * &lt;componentConfiguration id="com.ibm.team.jazz.foundation" version="6.0.6" clientCompatibilityVersion="6.0"/&gt;
 * </pre>
 * 
 * A component names the configuration it follows with its <code>componentConfiguration</code>
 * attribute. The shared {@link #INSTANCE} starts reading on first use.
 */
public class ComponentConfigurationRegistry extends ExtensionRegistryReader<ComponentConfiguration> {

    private static final String ELEMENT_NAME = "componentConfiguration"; //$NON-NLS-1$
    private static final String ATTR_ID = "id"; //$NON-NLS-1$
    private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
    private static final String ATTR_CLIENT_COMPATIBILITY_VERSION = "clientCompatibilityVersion"; //$NON-NLS-1$

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final ComponentConfigurationRegistry INSTANCE = new ComponentConfigurationRegistry();

    /**
     * LinkedHashMap keeps insertion order, which getComponentConfigurations relies on to return
     * configurations in read order; every access synchronizes on this map.
     */
    private final Map<String, ComponentConfiguration> configurations = new LinkedHashMap<String, ComponentConfiguration>();

    private ComponentConfigurationRegistry() {
        // Reads the same extension point as ComponentRegistry, so it sees component elements as
        // well and has to filter by element name.
        super(ComponentRegistry.PLUGIN_ID, ComponentRegistry.EXTENSION_POINT_ID);
    }

    /**
     * @return the configurations in the form of the configuration versions header:
     *         <code>id=version,id=version</code>
     */
    public static String formatConfigurationsForHttpHeader(List<ComponentConfiguration> configurations) {
        StringBuilder header = new StringBuilder();
        for (ComponentConfiguration configuration : configurations) {
            // Configurations without a version are left out entirely, so no entry reads "id=null".
            // For example, [(a,1.0),(b,null),(c,2.0)] gives "a=1.0,c=2.0".
            if (configuration.getVersion() == null) {
                continue;
            }
            // The comma goes only between entries, so an empty list, or one where every version is
            // null, gives "".
            if (header.length() > 0) {
                header.append(',');
            }
            header.append(configuration.getId()).append('=').append(configuration.getVersion());
        }
        return header.toString();
    }

    @Override
    protected ComponentConfiguration handleExtensionAdded(IConfigurationElement element) throws Exception {
        // Elements with any other name, such as component, return null and nothing is recorded for
        // them here.
        if (!ELEMENT_NAME.equals(element.getName())) {
            return null;
        }
        // The descriptor's checkElement requires the id attribute to be set.
        ConfigurationElementDescriptor descriptor = new ConfigurationElementDescriptor(element);
        ComponentConfiguration configuration = new ComponentConfiguration(descriptor.getAttribute(ATTR_ID),
                descriptor.getAttribute(ATTR_VERSION), descriptor.getAttribute(ATTR_CLIENT_COMPATIBILITY_VERSION));
        synchronized (configurations) {
            // A second definition of an id throws, and the first definition stays in the map.
            if (configurations.containsKey(configuration.getId())) {
                throw new IllegalArgumentException(NLS.bind("The component configuration \"{0}\" of bundle \"{1}\" is already defined", //$NON-NLS-1$
                        configuration.getId(), descriptor.getBundleSymbolicName()));
            }
            configurations.put(configuration.getId(), configuration);
        }
        return configuration;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, ComponentConfiguration configuration) throws Exception {
        synchronized (configurations) {
            // This is an identity check, so a different configuration object stored under the same
            // id is left in place.
            if (configurations.get(configuration.getId()) == configuration) {
                configurations.remove(configuration.getId());
            }
        }
    }

    /**
     * @return the configurations known, in the order they were read
     */
    public List<ComponentConfiguration> getComponentConfigurations() {
        // Reading is started before the lock is taken.
        start();
        synchronized (configurations) {
            // The copy is made under the lock, so callers iterate a snapshot that later additions
            // and removals do not change.
            return new ArrayList<ComponentConfiguration>(configurations.values());
        }
    }

    /**
     * @return the version of each configuration, by configuration id
     */
    public Map<String, String> getComponentConfigurationsVersionMap() {
        // Unlike the header formatter, this keeps configurations whose version is null, as null
        // values.
        Map<String, String> versions = new LinkedHashMap<String, String>();
        for (ComponentConfiguration configuration : getComponentConfigurations()) {
            versions.put(configuration.getId(), configuration.getVersion());
        }
        return versions;
    }

    /**
     * @return the client compatibility version of each configuration, by configuration id
     */
    public Map<String, String> getClientCompatibilityMap() {
        Map<String, String> versions = new LinkedHashMap<String, String>();
        for (ComponentConfiguration configuration : getComponentConfigurations()) {
            versions.put(configuration.getId(), configuration.getClientCompatibilityVersion());
        }
        return versions;
    }

    private static class ConfigurationElementDescriptor extends AbstractElementDescriptor {

        ConfigurationElementDescriptor(IConfigurationElement element) {
            super(element, ELEMENT_NAME);
        }

        @Override
        protected void checkElement() {
            super.checkElement();
            // Any other attribute may be absent; only id is enforced.
            checkAttributeIsSet(getAttribute(ATTR_ID), ATTR_ID);
        }
    }
}
