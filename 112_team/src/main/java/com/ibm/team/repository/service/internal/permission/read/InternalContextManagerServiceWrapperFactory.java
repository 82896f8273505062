/*
 * Wraps each IInternalContextManagerService in a SecureInternalContextManagerService built from
 * the original service and the id of the dependent component.
 */
package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.service.IServiceProviderWrapperFactory;
import com.ibm.team.repository.service.internal.permission.read.impl.SecureInternalContextManagerService;

import java.util.Map;

public class InternalContextManagerServiceWrapperFactory implements
		IServiceProviderWrapperFactory<IInternalContextManagerService> {

	public IInternalContextManagerService createWrappedService(
			IInternalContextManagerService service, Map prerequisiteServices,
			String dependentComponentId) {
		return new SecureInternalContextManagerService(service, dependentComponentId);
	}

}
