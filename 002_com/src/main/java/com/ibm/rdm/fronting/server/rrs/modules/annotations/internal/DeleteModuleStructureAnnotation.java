/*
 * Deletes one annotation resource by passing its URI to the storage service and returning the
 * storage response unchanged.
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

public class DeleteModuleStructureAnnotation extends OrdinaryServiceRequest<ModuleStructureAnnotationParams>{

	private static final long serialVersionUID = 2904445016576530663L;
	
	public static Log logger = LogFactory.getLog(DeleteModuleStructureAnnotation.class);    	
	
	DeleteModuleStructureAnnotation(ModuleStructureAnnotationParams params) {
		super(params);
	}

	@Override
	protected IServiceResponse executeServiceRequest() {
		
		if (logger.isDebugEnabled()) {
			
		}
		
		// Get the Storage Service
		IStorageService stService = (IStorageService) Activator.getInstance().getService(IStorageService.class);

		// Build the storage parameters
		StorageParams storageServiceParams = new StorageParams();
		// Only the URI is set on fresh storage parameters; unlike the get request, nothing else
		// from the annotation params is carried over through params.init.
		storageServiceParams.setURI(params.getURI());	

		// Delete Annotation
		IServiceResponse response = stService.deleteResource(storageServiceParams);
		
		// No translation of the result happens here, so the storage service's response reaches the
		// caller as it was returned.
		return response;
	}
}
