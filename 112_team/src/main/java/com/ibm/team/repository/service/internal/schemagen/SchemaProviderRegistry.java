/*
 * Collects schema provider declarations from the "internalSchemaProvider" extension point of the
 * "com.ibm.team.repository.service" plugin and turns them into provider instances on demand. As
 * "provider" elements are added or removed, their configuration is kept or dropped, keyed by the
 * value of their "class" attribute. getSchemaProviders then walks the recorded configurations,
 * creating each provider once and reusing it from a cache on later calls.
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

public class SchemaProviderRegistry extends ExtensionRegistryReader<String>
{
	private final static String REPO_PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$

	private final static String EXTENSION_POINT_ID = "internalSchemaProvider"; //$NON-NLS-1$
	
	private final static String ELEMENT_PROVIDER = "provider"; //$NON-NLS-1$
	
	private final static String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$
	
	/**
	 * Keyed by the "class" attribute, so two elements naming the same class share one entry and
	 * the later one replaces the earlier. A concurrent map lets additions and removals overlap the
	 * loop in getSchemaProviders.
	 */
	private Map<String, IConfigurationElement> fProviderConfigs = new ConcurrentHashMap<String, IConfigurationElement>();
	
	/**
	 * Written only inside getSchemaProviders, while holding the lock on this map.
	 */
	private Map<String, AbstractSchemaProvider> fProviders = new ConcurrentHashMap<String, AbstractSchemaProvider>();
	
	public SchemaProviderRegistry()
	{
		super(REPO_PLUGIN_ID, EXTENSION_POINT_ID);
	}
	
	@Override
	protected String handleExtensionAdded(IConfigurationElement configuration)
	{
		// Any element other than "provider" is rejected before its attributes are read.
		if (!configuration.getName().equals(ELEMENT_PROVIDER)) {
			throw new IllegalArgumentException(NLS.bind("The configuration element was not named \"{0}\" as expected", ELEMENT_PROVIDER)); //$NON-NLS-1$
		}
        
		String schemaProvider = configuration.getAttribute(ATTRIBUTE_CLASS);
		if (schemaProvider == null)
		{
			throw new IllegalArgumentException(NLS.bind("The configuration element was missing the \"{0}\" attribute", ATTRIBUTE_CLASS)); //$NON-NLS-1$
		}
		// The class name serves as the map key and as the value returned here.
		fProviderConfigs.put(schemaProvider, configuration);
		return schemaProvider;
	}

	protected void handleExtensionRemoved(IConfigurationElement configuration, String schemaProvider)
		throws Exception
	{
		// Only the configuration is dropped; a provider already created stays in fProviders.
		fProviderConfigs.remove(schemaProvider);
	}
	
	/**
	 * Returns the schema providers for all registered provider configurations, creating and
	 * caching each provider the first time it is requested.
	 */
	public List<AbstractSchemaProvider> getSchemaProviders() throws TeamRepositoryException
	{		
		// The list gets one provider per configuration key visited. ConcurrentHashMap gives those
		// keys no defined order.
		List<AbstractSchemaProvider> returnValue = new ArrayList<AbstractSchemaProvider>(fProviderConfigs.size());
		
		for (String clazz : fProviderConfigs.keySet())
		{
			// The lock makes the look-up, create and put sequence one step, so concurrent callers
			// create each provider at most once.
			synchronized(fProviders) {
				AbstractSchemaProvider provider = fProviders.get(clazz);
				if (provider == null) {
					IConfigurationElement element = fProviderConfigs.get(clazz);

					try {
						provider = (AbstractSchemaProvider)element.createExecutableExtension(ATTRIBUTE_CLASS);
						// The contributing plugin id is the namespace of the extension that
						// declared the element.
						provider.setContributingPluginId(element.getDeclaringExtension().getNamespaceIdentifier());
					}
					catch (CoreException e)
					{
						// The first failure ends the loop and no list is returned. The core status
						// is rewrapped with the failing class name.
						IStatus status = e.getStatus();
						TeamServiceRegistryException exp = 
							new TeamServiceRegistryException(status.getMessage(),
									status.getException());
						throw new TeamRepositoryException(NLS.bind("The schema provider \"{0}\" could not be created", clazz), exp); //$NON-NLS-1$
					}	
					fProviders.put(clazz, provider);
				}
				returnValue.add(provider);
			}
		}
			
		return returnValue;
	}

}
