/*
 * Implements the module-structure service by turning each request into a sequence of steps for the
 * framework to run. Only UPDATE requests produce a step, a PutModuleStructure built from the
 * request's parameters. The other request types yield an empty sequence.
 */
package com.ibm.rdm.fronting.server.rrs.modules.structure.internal;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.rrs.modules.structure.IModuleStructureService;
import com.ibm.rdm.fronting.server.rrs.modules.structure.ModuleStructureParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleStructureService extends AbstractOrdinaryService<ModuleStructureParams> implements IModuleStructureService
{
	public static Log logger = LogFactory.getLog( ModuleStructureService.class );
	
	public ModuleStructureService()
	{
		
	}
	
	@Override
	public IServiceResponse updateStructure(ModuleStructureParams params)
	{
		// The factory tags the request as UPDATE, so executing it runs the PutModuleStructure step
		// built in createRequestSequence.
		return IModuleStructureService.UPDATE.create(params).execute();
	}
	
	@Override
    protected String getServiceName()
    {
        return IModuleStructureService.class.getSimpleName();
    }
	
	
	
    /**
     * Returns true for every request, so each one is treated as having a request sequence.
     */
    @Override
    protected boolean hasRequestSequence(BaseServiceRequest<ModuleStructureParams> Params)
    {
        return true;
    }
    
	
	public RequestSequence createRequestSequence(BaseServiceRequest<ModuleStructureParams> requestParams)
    {
		
		try {			
						
	    	RequestSequence seq = new RequestSequence();
	    		    			    	
	    	switch ((ModuleStructureRequestType)requestParams.getRequestType())
	    	{
	    		// GET, CREATE and DELETE add no step and return an empty sequence.
	    		case GET:
	    			break;
	    		case CREATE:
	    			break;
	    		case UPDATE:	    			
	    			PutModuleStructure putModuleStructure = new PutModuleStructure((ModuleStructureParams)requestParams.getParameters());
	    			seq.addSequential(putModuleStructure);	   
	    			break;	    			
	    		case DELETE:
	    			break;	    		
	    		default:
	    			logger.debug("ModuleStructureService:  Got a bad RequestType!");
	    	}
	    	
	    	return seq;
	    	
		} catch (Exception e) {
			// Unchecked exceptions are rethrown as they are; checked ones are wrapped in a
			// RuntimeException.
			throw Throwables.propagate(e); 
		}
    }
	
	
}
