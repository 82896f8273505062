/*
 * Declares the module-structure service contract and the request factories callers use to build
 * its requests. Each constant pairs this interface with one ModuleStructureRequestType and the
 * ModuleStructureParams class, so a call such as UPDATE.create(params) yields a request tagged
 * with that type. The implementing service uses that tag to route the request when it builds its
 * request sequence.
 */
package com.ibm.rdm.fronting.server.rrs.modules.structure;

import com.ibm.rdm.fronting.server.core.IService;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.DefaultOrdinaryServiceRequestFactory;
import com.ibm.rdm.fronting.server.core.spi.IServiceRequestFactory;
import com.ibm.rdm.fronting.server.rrs.modules.structure.internal.ModuleStructureRequestType;

public interface IModuleStructureService extends IService<ModuleStructureParams>
{
	IServiceRequestFactory<ModuleStructureParams> CREATE = new DefaultOrdinaryServiceRequestFactory<ModuleStructureParams>(IModuleStructureService.class, ModuleStructureRequestType.CREATE, ModuleStructureParams.class);
	IServiceRequestFactory<ModuleStructureParams> UPDATE = new DefaultOrdinaryServiceRequestFactory<ModuleStructureParams>(IModuleStructureService.class, ModuleStructureRequestType.UPDATE, ModuleStructureParams.class);
	IServiceRequestFactory<ModuleStructureParams> GET = new DefaultOrdinaryServiceRequestFactory<ModuleStructureParams>(IModuleStructureService.class, ModuleStructureRequestType.GET, ModuleStructureParams.class);
	IServiceRequestFactory<ModuleStructureParams> DELETE = new DefaultOrdinaryServiceRequestFactory<ModuleStructureParams>(IModuleStructureService.class, ModuleStructureRequestType.DELETE, ModuleStructureParams.class);

	/**
	 * Implemented by building an UPDATE request from the given params and executing it at once.
	 */
	IServiceResponse updateStructure(ModuleStructureParams params);	
}
