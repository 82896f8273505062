/*
 * Wraps each IInternalDbContextManagerService handed to the factory in a new
 * SecureInternalDbContextManagerService, which gets the ID of the component that depends on it.
 */
package com.ibm.team.repository.service.internal.permission.read.impl;

import com.ibm.team.repository.service.IServiceProviderWrapperFactory;
import com.ibm.team.repository.service.internal.permission.read.IInternalDbContextManagerService;

import java.util.Map;

public class InternalDbContextManagerServiceWrapperFactory implements
		IServiceProviderWrapperFactory<IInternalDbContextManagerService> {

	public InternalDbContextManagerServiceWrapperFactory() {
	}

	public IInternalDbContextManagerService createWrappedService(
			IInternalDbContextManagerService service,
			Map prerequisiteServices,
			String dependentComponentId) {
		// The prerequisite services map is not read; only the wrapped service and the dependent
		// component's ID reach the wrapper.
		return new SecureInternalDbContextManagerService(service, dependentComponentId);
	}

}
