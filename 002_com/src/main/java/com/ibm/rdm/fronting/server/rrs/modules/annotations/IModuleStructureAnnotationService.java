/*
 * Declares the service for module structure annotations: request factories that each bind this
 * interface, a request type and ModuleStructureAnnotationParams, plus operations that all take
 * those params and return an IServiceResponse.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations;

import com.ibm.rdm.fronting.server.core.IService;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.DefaultOrdinaryServiceRequestFactory;
import com.ibm.rdm.fronting.server.core.spi.IServiceRequestFactory;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.internal.ModuleStructureAnnotationRequestType;

public interface IModuleStructureAnnotationService extends
		IService<ModuleStructureAnnotationParams> {
	/**
	 * Every factory is built the same way and differs only in the
	 * ModuleStructureAnnotationRequestType it carries; a new factory follows this pattern with its
	 * own request type constant.
	 */
	static final IServiceRequestFactory<ModuleStructureAnnotationParams> GET_ALL_CHANGESET_ANNOTATIONS = new DefaultOrdinaryServiceRequestFactory<ModuleStructureAnnotationParams>(
			IModuleStructureAnnotationService.class,
			ModuleStructureAnnotationRequestType.GET_ALL_CHANGESET_ANNOTATIONS,
			ModuleStructureAnnotationParams.class);
	static final IServiceRequestFactory<ModuleStructureAnnotationParams> CREATE = new DefaultOrdinaryServiceRequestFactory<ModuleStructureAnnotationParams>(
			IModuleStructureAnnotationService.class,
			ModuleStructureAnnotationRequestType.CREATE,
			ModuleStructureAnnotationParams.class);
	static final IServiceRequestFactory<ModuleStructureAnnotationParams> GET = new DefaultOrdinaryServiceRequestFactory<ModuleStructureAnnotationParams>(
			IModuleStructureAnnotationService.class,
			ModuleStructureAnnotationRequestType.GET,
			ModuleStructureAnnotationParams.class);
	static final IServiceRequestFactory<ModuleStructureAnnotationParams> UPDATE = new DefaultOrdinaryServiceRequestFactory<ModuleStructureAnnotationParams>(
			IModuleStructureAnnotationService.class,
			ModuleStructureAnnotationRequestType.UPDATE,
			ModuleStructureAnnotationParams.class);
	static final IServiceRequestFactory<ModuleStructureAnnotationParams> DELETE = new DefaultOrdinaryServiceRequestFactory<ModuleStructureAnnotationParams>(
			IModuleStructureAnnotationService.class,
			ModuleStructureAnnotationRequestType.DELETE,
			ModuleStructureAnnotationParams.class);

	/**
	 * All five operations share one params type, so each implementation reads the fields it needs,
	 * such as the module structure version or previous version URIs, from the same parameter map.
	 */
	public IServiceResponse getAnnotations(ModuleStructureAnnotationParams params);
	
	public IServiceResponse getAnnotation(ModuleStructureAnnotationParams params);

	public IServiceResponse createAnnotation(ModuleStructureAnnotationParams params);

	public IServiceResponse updateAnnotation(ModuleStructureAnnotationParams params);

	public IServiceResponse deleteAnnotation(ModuleStructureAnnotationParams params);
}
