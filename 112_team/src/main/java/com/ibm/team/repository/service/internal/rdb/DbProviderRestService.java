/*
 * Exposes the registered database providers. getIds returns the ids held by the provider registry.
 * getInfo builds a DTO holding a given id and the implementation class attribute of that
 * provider's descriptor in the registry.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dto.DbProviderInfoDTO;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;

import java.util.List;

public class DbProviderRestService extends AbstractService implements IDbProviderRestService {
	public String[] getIds() {
		List<String> descriptors = DbProviderRegistry.INSTANCE.getDescriptors();
		// Copies the registry's list into a new array of the same size.
		return descriptors.toArray(new String[descriptors.size()]);
	}
	
	public DbProviderInfoDTO getInfo(IdParam param) throws TeamRepositoryException {
		// A null id is rejected before any DTO is created or the registry is consulted.
		if (param.id == null) {
			throw new IllegalArgumentException("The parameter 'id' must not be null.");
		}
		DbProviderInfoDTO dto = DtoFactory.eINSTANCE.createDbProviderInfoDTO();
		dto.setId(param.id);
		
		IExtensionServiceElementDescriptor<IDbProvider> descriptor = DbProviderRegistry.INSTANCE.getProviderServiceDescriptor(param.id);
		// The class name is taken from the descriptor's attribute as a string; no provider
		// instance is created here.
		String implementationClassName = descriptor.getImplementationClassAttribute();
		dto.setImplementationClass(implementationClassName);
		return dto;
	}
}
