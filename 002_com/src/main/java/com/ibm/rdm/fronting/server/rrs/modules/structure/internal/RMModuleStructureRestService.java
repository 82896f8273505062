/*
 * Adapts HTTP PUT requests on module structures to the module-structure service. createPutISR
 * validates the query string and copies the session id and previous version URIs into
 * ModuleStructureParams, along with the body stream and base URI. It then returns an UPDATE
 * request. After that request runs, serializeISR adds the new structure version's location as a
 * response header.
 */
package com.ibm.rdm.fronting.server.rrs.modules.structure.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.structure.IModuleStructureService;
import com.ibm.rdm.fronting.server.rrs.modules.structure.ModuleStructureParams;
import com.ibm.rdm.fronting.server.rrs.modules.structure.VersionUpdateResponse;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RMModuleStructureRestService extends RMRestService
{
	private static final Log logger = LogFactory.getLog(RMModuleStructureRestService.class);
	
	public RMModuleStructureRestService()
	{
		
	}
	
	@Override
    public void serializeISR(IServiceExchange isr, InternalHttpExecutionContext httpContext)
    {
        super.serializeISR(isr, httpContext);
        // For UPDATE requests the response is cast to VersionUpdateResponse, which relies on
        // PutModuleStructure returning one.
        if (isr.getRequest().getRequestType() == ModuleStructureRequestType.UPDATE)
        {
        	
            VersionUpdateResponse r = (VersionUpdateResponse)isr.getResponse();     
            httpContext.getResponse().setHeader("versionLocation", r.getVersionLocation());
        }
    }
	
	@Override
    public IServiceRequest createPutISR(RestParams p)
    {

		ModuleStructureParams msp = (ModuleStructureParams)p.init(new ModuleStructureParams());						
		URIUtil.ParsedURI u = p.getURI();
		
		// Query parameter names are looked up in lower case, so "sessionId" is matched under the
		// key "sessionid".
		Map<String,String> map = u.getAllParamsUnique();
		// sessionId and previousSourceVersion are required, and a missing one is logged and
		// rejected as a bad request; previousTargetVersion is optional.
		if (!map.containsKey("sessionId".toLowerCase())){
			logger.error("RMModuleStructureRestService:  Missing SessionId");
			throw RRSException.newBadRequestException("RMModuleStructureRestService:  Missing SessionId");
		} else {
			msp.setSessionId(map.get("sessionId".toLowerCase()));
		}
                
        if (!map.containsKey("previousSourceVersion".toLowerCase())){
        	logger.error("RMModuleStructureRestService:  Missing PreviousSourceVersion");
			throw RRSException.newBadRequestException("RMModuleStructureRestService:  Missing PreviousSourceVersion");
        } else {        	
        	msp.setPreviousSourceVersion(map.get("previousSourceVersion".toLowerCase()));
        }  
        
        if (!map.containsKey("previousTargetVersion".toLowerCase())){
        	logger.debug("RMModuleStructureRestService:  No PreviousTargetVersion");
        } else {        	
        	msp.setPreviousTargetVersion(map.get("previousTargetVersion".toLowerCase()));
        }        

        msp.setStream(p.getStream());
    	// Only the base URI is kept, and storeAnnotation later derives the structure concept from
    	// it.
    	msp.setURI(u.getBaseUri());    	
		IModuleStructureService service = (IModuleStructureService)
				 Activator.getInstance().getService(IModuleStructureService.class); 
        // The request is returned without being executed here; its UPDATE tag makes the service
        // run PutModuleStructure for it.
        return IModuleStructureService.UPDATE.create(msp);

    }
	
	@Override
	public RRCConstants.Service getServiceInfo()
	{
		return RRCConstants.Service.ModuleStructure;
	}
	
	
}
