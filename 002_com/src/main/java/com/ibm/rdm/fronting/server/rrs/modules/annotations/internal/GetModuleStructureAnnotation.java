/*
 * Retrieves one annotation resource from the storage service and returns the storage response as
 * is.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetModuleStructureAnnotation extends OrdinaryServiceRequest<ModuleStructureAnnotationParams>{

	private static final long serialVersionUID = -989723549051727856L;
	
	public static Log logger = LogFactory.getLog(GetModuleStructureAnnotation.class);    	
	
	GetModuleStructureAnnotation(ModuleStructureAnnotationParams params) {
		super(params);
	}

	@Override
	protected IServiceResponse executeServiceRequest() {
		
		if (logger.isDebugEnabled()) {
			
		}
			
		// Get the Storage Service
		IStorageService stService = (IStorageService) Activator.getInstance().getService(IStorageService.class);

		// Build the storage parameters
		StorageParams storageServiceParams = (StorageParams) params.init(new StorageParams());
		// The storage parameters are first seeded by params.init, then the URI is set explicitly
		// to the annotation's own URI, so the retrieve targets exactly that resource.
		storageServiceParams.setURI(params.getURI());
		
		// Get Annotation
		IServiceResponse response = stService.retrieveResource(storageServiceParams);
		
		// The storage response is passed back unchanged, so its content type and body come from
		// the storage service.
		return response;
	}
}
