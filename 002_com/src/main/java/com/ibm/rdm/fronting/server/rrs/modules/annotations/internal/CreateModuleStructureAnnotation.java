package com.ibm.rdm.fronting.server.rrs.modules.annotations.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationModel;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores a new annotation resource, unversioned, as RDF/XML.
 */
public class CreateModuleStructureAnnotation extends OrdinaryServiceRequest<ModuleStructureAnnotationParams> {
	private static final long serialVersionUID = -1437691477785908598L;
	public static Log logger = LogFactory.getLog(CreateModuleStructureAnnotation.class);    	
	
	CreateModuleStructureAnnotation(ModuleStructureAnnotationParams params) {
		super(params);
	}

	@Override
	protected IServiceResponse executeServiceRequest() {
		
		if (logger.isDebugEnabled()) {
			
		}
		
		// Get the Storage Service
		IStorageService stService = (IStorageService) Activator.getInstance().getService(IStorageService.class);
		
		// Build the model
		Model model = ModuleStructureAnnotationModel.generateModel(params);
		
		// Build the storage parameters
		StorageParams storageServiceParams = (StorageParams) params.init(new StorageParams());
		
		storageServiceParams.setModel(model);
		storageServiceParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		storageServiceParams.setDontVersion(true);
		// The storage service is given this fixed placeholder as the resource's about URL.
		storageServiceParams.setPlaceholder("http://emptyAboutUrlWorkaround");
		
		String targetUri = params.getURI().toString();
		// A target URI containing "annotations" is split into folder and name directly; otherwise
		// the location is derived from the structure version URI. Example: ".../annotations/a1"
		// stores name "a1" under ".../annotations".
		if (targetUri != null && targetUri.contains("annotations")) {
			/* The target is an annotation URI.  Name from the last segment of the
			 * input params URI, and URI from the URI less the name. */
			storageServiceParams.setName(params.getURI().toLastSegment());
			/* URL up to the last slash for the storage service.  */
			URIUtil.ParsedURI pURI = URIUtil.parse(targetUri);
			storageServiceParams.setURI(pURI.stripLastSegment());
			
		} else {
			/* The annotation URI is derived from the structure version uri. */
			String structureVersion = params.getModuleStructureVersionUri();
			String commentsFolderUri = ModuleStructureAnnotationModel.getAnnotationUrlFromStructureVersion(structureVersion);
			URIUtil.ParsedURI pURI = URIUtil.parse(commentsFolderUri);
			storageServiceParams.setName(pURI.toLastSegment());
			/* URL up to the last slash for the storage service.  */
			storageServiceParams.setURI(pURI.stripLastSegment());
		}
		
		/* Make sure that the storage area is there to store annotation resources */
		
		AnnotationStorageArea storageArea = new AnnotationStorageArea();
		// Must run before createResource, because the resource is written into the area's
		// namespace; this may block up to about 30 seconds while retrying creation.
		storageArea.checkAnnotationStorageArea();
		
		// Create Annotation
		IServiceResponse response = stService.createResource(storageServiceParams);
		
		return response;
	}
}
