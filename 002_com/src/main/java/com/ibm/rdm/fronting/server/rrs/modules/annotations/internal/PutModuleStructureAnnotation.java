/*
 * Stores a module structure annotation by building an RDF model from the request parameters and
 * wrapping it as RDF/XML storage parameters addressed at the request URI. It then checks the
 * annotation storage area and passes the update to the storage service obtained from the
 * activator. The storage service's response is returned as the request's result.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationModel;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PutModuleStructureAnnotation extends OrdinaryServiceRequest<ModuleStructureAnnotationParams>
{
    private static final long serialVersionUID = -2656177358395906434L;
    /** Logger */
	public static Log logger = LogFactory.getLog(PutModuleStructureAnnotation.class);

    /**
     * Package-private, so only code in this package can create the request.
     */
    PutModuleStructureAnnotation(ModuleStructureAnnotationParams params)
    {
        super(params);
    }

    @Override
    protected  IServiceResponse executeServiceRequest()
    {
        logger.isDebugEnabled();
        IStorageService service = (IStorageService) Activator.getInstance().getService(IStorageService.class);
        // The model is built from the same params whose URI becomes the storage target below.
        Model m = ModuleStructureAnnotationModel.generateModel(params);
        StorageParams sParams = new StorageParams();
        sParams.setModel(m);
        // The content type is declared as RDF/XML to match the Jena model being stored.
        sParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
        sParams.setURI(params.getURI());
        // The update is flagged with setDontVersion(true) before it is sent.
        sParams.setDontVersion(true);
        AnnotationStorageArea sa = new AnnotationStorageArea(); //Make sure there is a ModuleStructureAnnotation Storage Area.
        sa.checkAnnotationStorageArea();
        
        // Runs only after the storage area check, and returns the storage service's response
        // unchanged.
        return service.updateResource(sParams);
    }

}
