/*
 * Keeps an id-to-descriptor map of the diagnostics read from the diagnostic extension point of
 * com.ibm.team.repository.service. The add and remove callbacks update the map under a lock on it.
 * A descriptor's service element is started before the descriptor is stored, and the descriptor is
 * taken out of the map before its element is stopped. Every lookup first copies the descriptors
 * whose isActivated is true, so inactive entries are never returned.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Singleton that reads the diagnostics extension point and maintains a registry of
 * the available {@link IDiagnostic}s.
 */
public class DiagnosticRegistry extends ExtensionRegistryReader<DiagnosticDescriptor> {

	/**
	 * Created when the class loads; the private constructor allows no other instance.
	 */
	public static DiagnosticRegistry INSTANCE = new DiagnosticRegistry();

	private static final String REPO_PLUGIN_ID = "com.ibm.team.repository.service";
	private static final String EXTENSION_POINT_ID = "diagnostic";
	
	private final Map<String,DiagnosticDescriptor> descriptorMap = new HashMap<String,DiagnosticDescriptor>(estimateHashedCollectionSize(10));
	
	private DiagnosticRegistry()
	{
		super(REPO_PLUGIN_ID, EXTENSION_POINT_ID);
	}
	
	/**
	 * Builds a new map on every call and holds the lock only while copying, so callers can use the
	 * result without locking.
	 */
	private Map<String,DiagnosticDescriptor> getAllActiveDiagnosticDescriptionsMap()
	{
		Map<String,DiagnosticDescriptor> activeDescriptorMap = new HashMap<String,DiagnosticDescriptor>();
		
		synchronized(descriptorMap)
		{
			for(String key : descriptorMap.keySet())
			{
				DiagnosticDescriptor desc=descriptorMap.get(key);
				if (desc.isActivated())
					activeDescriptorMap.put(key, desc);
			}
		}
		
		return activeDescriptorMap;
	}
	
	/**
	 * The array's order follows the HashMap and is unspecified.
	 */
	public DiagnosticDescriptor[] getAllDiagnosticDescriptions() throws TeamServiceRegistryException {
		return getAllActiveDiagnosticDescriptionsMap().values().toArray(new DiagnosticDescriptor[0]);
	}
	
	public DiagnosticDescriptor getDescriptionForId(String id)
	{
		if (id==null)
			throw new IllegalArgumentException("id must not be null");
		// Returns null for an id that is unknown or not activated.
		return getAllActiveDiagnosticDescriptionsMap().get(id);
	}

	public IDiagnostic getDiagnosticForId(String id) throws TeamServiceRegistryException {
		if (id==null)
			throw new IllegalArgumentException("id must not be null");
		DiagnosticDescriptor desc = getDescriptionForId(id);
		if (desc == null) {
			return null;
		}
		else {
			// The implementation comes from the descriptor's service element, which
			// handleExtensionAdded started.
			return (IDiagnostic)desc.getExtensionServiceElementDescriptor().getImplementation();
		}
	}

	@Override
	protected DiagnosticDescriptor handleExtensionAdded(IConfigurationElement element)
				throws TeamServiceRegistryException
	{
	    final DiagnosticDescriptor descriptor = new DiagnosticDescriptor(element);
	    descriptor.getExtensionServiceElementDescriptor().start();
	    addDiagnosticDescriptor(descriptor);
	    return descriptor;
	}

	protected void handleExtensionRemoved(IConfigurationElement element, DiagnosticDescriptor descriptor)
				throws TeamServiceRegistryException
	{
		removeDiagnosticDescriptor(descriptor);
		descriptor.getExtensionServiceElementDescriptor().stop();
	}
	
	private void addDiagnosticDescriptor(DiagnosticDescriptor descriptor) {
		
		synchronized(descriptorMap)
		{
			descriptorMap.put(descriptor.getId(), descriptor);
		}
	}
	
	private void removeDiagnosticDescriptor(DiagnosticDescriptor descriptor) {
		
		synchronized(descriptorMap)
		{
			descriptorMap.remove(descriptor.getId());
		}
	}
}
