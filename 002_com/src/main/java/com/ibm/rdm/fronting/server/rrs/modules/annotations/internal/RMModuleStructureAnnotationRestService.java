/*
 * Turns REST calls for module structure annotations into service requests. Each create method
 * first initialises a fresh ModuleStructureAnnotationParams from the REST params. GET and DELETE
 * copy the request URI into those params and build the GET or DELETE request. POST is treated as a
 * query for all change-set annotations of a session: it needs a sessionId query parameter, and it
 * copies that parameter, the request body stream and the base URI into the params. A POST without
 * the parameter is logged and rejected as a bad request.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.IModuleStructureAnnotationService;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationParams;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RMModuleStructureAnnotationRestService extends RMRestService
{

    private static final Log logger = LogFactory.getLog( RMModuleStructureAnnotationRestService.class);
    
    /**
     * Identifies this REST service as the module structure annotation service.
     */
    public RRCConstants.Service getServiceInfo()
    {
        return RRCConstants.Service.ModuleStructureAnnotation;
        
    }

    @Override
    public IServiceRequest createGetISR(RestParams p)
    {
        // p.init fills the new params from the REST request, and its result is cast back to the
        // annotation params type.
        ModuleStructureAnnotationParams m = (ModuleStructureAnnotationParams)p.init(new ModuleStructureAnnotationParams());
        m.setURI(p.getURI());
        IModuleStructureAnnotationService service = (IModuleStructureAnnotationService) Activator.getInstance().getService(IModuleStructureAnnotationService.class);
        return IModuleStructureAnnotationService.GET.create(m);
    }

    @Override
    public IServiceRequest createPostISR(RestParams p)
    {
        ModuleStructureAnnotationParams m = (ModuleStructureAnnotationParams)p.init(new ModuleStructureAnnotationParams());
        URIUtil.ParsedURI u = p.getURI(); 
        // Query parameters come back as a map with one value per key.
        Map <String, String> map = u.getAllParamsUnique();
        // The key is looked up as the lower-case string "sessionid".
        if (map.containsKey("sessionId".toLowerCase())){
            m.setSessionId(map.get("sessionId".toLowerCase()));
            m.setStream(p.getStream());
            // The params carry the base URI of the request rather than the parsed URI with its
            // query parameters.
            m.setURI(u.getBaseUri());
            IModuleStructureAnnotationService service = (IModuleStructureAnnotationService) Activator.getInstance().getService(IModuleStructureAnnotationService.class);
            // A POST with a session id yields the change-set query request, not a write.
            return IModuleStructureAnnotationService.GET_ALL_CHANGESET_ANNOTATIONS.create(m);
        }
        logger.error("RMModuleStructureAnnotationRestService:  Missing SessionId");
        // Reached only when the session id is absent; the bad-request exception ends the call
        // after the error is logged.
        throw RRSException.newBadRequestException("RMModuleStructureAnnotationRestService:  Missing SessionId");
    }

    @Override
    public IServiceRequest createDeleteISR(RestParams p)
    {
        // DELETE builds its params the same way as GET, using the full request URI.
        ModuleStructureAnnotationParams m = (ModuleStructureAnnotationParams)p.init(new ModuleStructureAnnotationParams());
        m.setURI(p.getURI());
        IModuleStructureAnnotationService service = (IModuleStructureAnnotationService) Activator.getInstance().getService(IModuleStructureAnnotationService.class);
        return IModuleStructureAnnotationService.DELETE.create(m);
    }
   
}
