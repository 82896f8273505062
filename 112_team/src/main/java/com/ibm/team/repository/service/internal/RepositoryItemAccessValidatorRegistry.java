/*
 * Reads every "itemAccessValidator" extension of the repository service plug-in, builds a
 * descriptor for each one, starts its extension service and files it under its component id. A
 * lookup by server mode and component id gathers the validators of that component's descriptors
 * that list the mode, and combines them when more than one applies. Extension adds and removes
 * keep the per-component lists in step under a lock on the map, and the lookup takes the same
 * lock.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;
import com.ibm.team.repository.service.IRepositoryItemAccessValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/*
 * This is an Extension Registry reader that takes care of consuming 'validator'(s) 
 * contributed by any JAZZ component; those decide whether an item of the
 * component may be read or written in a given repository server mode.
 * 
 */
public class RepositoryItemAccessValidatorRegistry extends 
							ExtensionRegistryReader<IRepositoryItemValidatorDescriptor> {

	private static final String EXTENSION_POINT_ID = "itemAccessValidator"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
	
	/*
	 *  We have a list of Access Validator descriptors for each Jazz Component Id.
	 *  When several validators apply, they are combined into one.
	 */
	private Map<String, List<IRepositoryItemValidatorDescriptor>> descriptorMap = new HashMap<String, List<IRepositoryItemValidatorDescriptor>>(3);
	
	/**
	 * The superclass is given the plug-in id and extension point id, which together name the
	 * extension point that is read.
	 */
	public RepositoryItemAccessValidatorRegistry() {
		super(PLUGIN_ID, EXTENSION_POINT_ID);
	}

	protected void initialize() {
		super.initialize();
	}

	public Iterator<IRepositoryItemValidatorDescriptor> iterator() {
		return getDescriptors().iterator();
	}

	/**
	 * Returns null when the component has no descriptors or none of them lists the mode, the
	 * single validator when exactly one does, and a collective validator otherwise. For example,
	 * two descriptors for one component that both list APPLICATION_MIGRATION_MODE yield a
	 * CollectiveItemAccessValidator over both.
	 */
	public IRepositoryItemAccessValidator getValidator(IRepositoryItemAccessValidationService.ServerMode serverMode, String componentId) {
		synchronized (descriptorMap) {
			List<IRepositoryItemValidatorDescriptor> descriptors = descriptorMap.get(componentId);
			if (descriptors != null) {
				// A new list is built on every call, so the caller never holds the list stored in
				// the map.
				List<IRepositoryItemAccessValidator> validators = 
					new ArrayList<IRepositoryItemAccessValidator>(descriptors.size());
				for (IRepositoryItemValidatorDescriptor descriptor : descriptors) {
					if (descriptor != null && descriptor.getModes().contains(serverMode)) {
						validators.add(descriptor.getValidator());
					}
				}
				if (validators.size() == 0) {
					return null;
				}
				if (validators.size() == 1) {
					return validators.get(0);
				}
				return new CollectiveItemAccessValidator(validators);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Unlike getValidator, this covers every component and returns the list as is, possibly empty,
	 * without combining entries.
	 */
	public List<IRepositoryItemAccessValidator> getValidators(final IRepositoryItemAccessValidationService.ServerMode serverMode) {
		List<IRepositoryItemAccessValidator> validators = new ArrayList<IRepositoryItemAccessValidator>();
		for (IRepositoryItemValidatorDescriptor descriptor : getDescriptors()) {
			if (descriptor.getModes().contains(serverMode)) {
				validators.add(descriptor.getValidator());
			}
		}
		return validators;
	}
	
	protected IRepositoryItemValidatorDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
		IRepositoryItemValidatorDescriptor descriptor = new RepositoryItemAccessValidatorDescriptor(element);
		String componentId = descriptor.getComponentId();
		
		// The service is started before the descriptor enters the map, so a lookup only sees
		// started descriptors; if starting throws, the descriptor is never added.
		descriptor.startExtensionService();

		synchronized (descriptorMap) {
			List<IRepositoryItemValidatorDescriptor> descriptors = descriptorMap.get(componentId);
			if (descriptors == null) {
				descriptors = new ArrayList<IRepositoryItemValidatorDescriptor>(1); // This list will only be one deep in most cases!
				descriptors.add(descriptor);
				descriptorMap.put(componentId, descriptors);
			} else {
				descriptors.add(descriptor);
			}
		}
		
		return descriptor;
	}
	
	protected void handleExtensionRemoved(IConfigurationElement element, IRepositoryItemValidatorDescriptor descriptor)
	throws Exception {
		String componentId = descriptor.getComponentId();
		synchronized (descriptorMap) {
			List<IRepositoryItemValidatorDescriptor> descriptors = descriptorMap.get(componentId);
			if (descriptors != null) {
				descriptors.remove(descriptor);
				// Empty lists are dropped so the component goes back to having no entry, which
				// getValidator reports as null.
				if (descriptors.isEmpty()) {
					descriptorMap.remove(componentId);
				}
			}
		}
		// The service is stopped only after the descriptor has left the map, so lookups no longer
		// return it.
		descriptor.stopExtensionService();
	}

}
