/*
 * Keeps the diagnostic descriptors contributed to the "diagnostic" extension point of the
 * repository service plug-in, keyed by id, in one shared instance. The extension-reader base class
 * calls the add and remove callbacks, which start or stop each descriptor's service element and
 * update the map. Lookups see only activated descriptors, through a fresh copy taken under the
 * map's lock.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

public class DiagnosticRegistry extends ExtensionRegistryReader<DiagnosticDescriptor> {

	/**
	 * This is the single shared registry that the diagnostic services use. The constructor is
	 * private, so no second map exists.
	 */
	public static DiagnosticRegistry INSTANCE = new DiagnosticRegistry();

	private static final String REPO_PLUGIN_ID = "com.ibm.team.repository.service";
	private static final String EXTENSION_POINT_ID = "diagnostic";

	/**
	 * Every read and write of this map synchronizes on the map itself. Adding an id that is
	 * already present replaces the earlier descriptor.
	 */
	private final Map<String, DiagnosticDescriptor> descriptorMap;

	private DiagnosticRegistry() {
		super(REPO_PLUGIN_ID, EXTENSION_POINT_ID);
		descriptorMap = new HashMap<String, DiagnosticDescriptor>(
				estimateHashedCollectionSize(10));
	}

	/**
	 * The copy holds only activated descriptors, so callers can iterate it without the lock. An
	 * inactive descriptor is treated exactly like an unknown id.
	 */
	private Map<String, DiagnosticDescriptor> getAllActiveDiagnosticDescriptionsMap() {
		Map<String, DiagnosticDescriptor> activeDescriptorMap = new HashMap<String, DiagnosticDescriptor>();
		synchronized (descriptorMap) {
			for (String key : descriptorMap.keySet()) {
				DiagnosticDescriptor desc = descriptorMap.get(key);
				if (desc.isActivated()) {
					activeDescriptorMap.put(key, desc);
				}
			}
			return activeDescriptorMap;
		}
	}

	public DiagnosticDescriptor[] getAllDiagnosticDescriptions() throws TeamServiceRegistryException {
		return getAllActiveDiagnosticDescriptionsMap().values().toArray(
				new DiagnosticDescriptor[0]);
	}

	public DiagnosticDescriptor getDescriptionForId(String id) {
		if (id == null) {
			throw new IllegalArgumentException("id must not be null");
		}
		return getAllActiveDiagnosticDescriptionsMap().get(id);
	}

	/**
	 * Returns null for an unknown or inactive id; otherwise it returns the implementation from the
	 * descriptor's service element.
	 */
	public IDiagnostic getDiagnosticForId(String id) throws TeamServiceRegistryException {
		if (id == null) {
			throw new IllegalArgumentException("id must not be null");
		}
		DiagnosticDescriptor desc = getDescriptionForId(id);
		if (desc == null) {
			return null;
		}
		return desc.getExtensionServiceElementDescriptor()
				.getImplementation();

	}

	@Override
	protected DiagnosticDescriptor handleExtensionAdded(
			IConfigurationElement element) throws TeamServiceRegistryException {
		DiagnosticDescriptor descriptor = new DiagnosticDescriptor(element);
		// The service element is started before the descriptor becomes visible in the map.
		descriptor.getExtensionServiceElementDescriptor().start();

		addDiagnosticDescriptor(descriptor);
		return descriptor;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element,
			DiagnosticDescriptor descriptor) throws TeamServiceRegistryException {
		// The descriptor is removed from the map before its service element is stopped, the
		// reverse of the add order.
		removeDiagnosticDescriptor(descriptor);
		descriptor.getExtensionServiceElementDescriptor().stop();
	}

	private void addDiagnosticDescriptor(DiagnosticDescriptor descriptor) {
		synchronized (descriptorMap) {
			descriptorMap.put(descriptor.getId(), descriptor);
		}
	}

	private void removeDiagnosticDescriptor(DiagnosticDescriptor descriptor) {

		synchronized (descriptorMap) {
			descriptorMap.remove(descriptor.getId());
		}

	}
}
