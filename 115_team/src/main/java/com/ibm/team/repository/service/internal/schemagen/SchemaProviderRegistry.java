/*
 * Reads the extensions that contribute schema providers and creates each provider lazily the first
 * time it is asked for. handleExtensionAdded and handleExtensionRemoved keep providerConfigs in
 * step with the registered extensions, keyed by the "class" attribute. getSchemaProviders walks
 * the current configurations, creates and caches any provider not yet built, and returns all of
 * them.
 */
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;

public class SchemaProviderRegistry extends ExtensionRegistryReader<String> {

    private static final String REPO_PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "internalSchemaProvider";   //$NON-NLS-1$
    private static final String ELEMENT_PROVIDER = "provider"; //$NON-NLS-1$
    private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$
    
    //Maps from the key (class name) to the extension configuration element and the loaded provider
    private Map<String, IConfigurationElement> providerConfigs = new ConcurrentHashMap<String, IConfigurationElement>();
    /**
     * Uses the same class-name keys as providerConfigs and is filled only by getSchemaProviders.
     */
    private Map<String, AbstractSchemaProvider> providers = new ConcurrentHashMap<String, AbstractSchemaProvider>();
    
    /**
     * Create a plug-in registry for the SchemaProvider plug-ins
     */
    public SchemaProviderRegistry() {
        super(REPO_PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {

        // A malformed element fails with IllegalArgumentException before anything is recorded.
        if (!element.getName().equals(ELEMENT_PROVIDER))
            throw new IllegalArgumentException(NLS.bind("The configuration element was not named \"{0}\" as expected",
                                                        ELEMENT_PROVIDER));
        
        String schemaProvider = element.getAttribute(ATTRIBUTE_CLASS);
        if (schemaProvider == null)
            throw new IllegalArgumentException(NLS.bind("The configuration element was missing the \"{0}\" attribute",
                                                        ATTRIBUTE_CLASS));
        
        // Because the class name is the key, a second extension naming the same class replaces the
        // earlier element.
        this.providerConfigs.put(schemaProvider, element);
        
        // The class name is the key that handleExtensionRemoved later receives and removes.
        return schemaProvider;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String schemaProvider) throws Exception {
        // Only the configuration is dropped; a provider already created stays in the providers
        // map.
        this.providerConfigs.remove(schemaProvider);
    }
    
    public List<AbstractSchemaProvider> getSchemaProviders() throws TeamRepositoryException {
        
        // The list follows the key set's iteration order, not the order in which extensions were
        // added.
        List<AbstractSchemaProvider> returnValue = new ArrayList<AbstractSchemaProvider>(this.providerConfigs.size());
        for (String clazz : this.providerConfigs.keySet()) {
            
            // The lock makes the check and the creation one step, so two concurrent callers cannot
            // both create the same provider.
            synchronized (providers) {
                AbstractSchemaProvider provider = this.providers.get(clazz);
                if (provider == null) {
                    
                    IConfigurationElement element = this.providerConfigs.get(clazz);
                    try {
                        provider = (AbstractSchemaProvider)element.createExecutableExtension(ATTRIBUTE_CLASS);
                        provider.setContributingPluginId(element.getDeclaringExtension().getNamespaceIdentifier());
                    }
                    catch (CoreException e) {
                        // A creation failure aborts the whole call. Its status message and cause
                        // are wrapped and rethrown with the failing class name, and no partial
                        // list is returned.
                        IStatus status = e.getStatus();
                        TeamServiceRegistryException exp = new TeamServiceRegistryException(status.getMessage(),
                                                                                            status.getException());
                        throw new TeamRepositoryException(NLS.bind("The schema provider \"{0}\" could not be created", clazz), exp);
                    }
                    this.providers.put(clazz, provider);
                }
                
                returnValue.add(provider);
            }
        }
        
        return returnValue;
    }
}
