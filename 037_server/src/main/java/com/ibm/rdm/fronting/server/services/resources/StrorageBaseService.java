/*
 * Exposes the storage REST service by filling the RRSRestServiceBase hooks with a shared
 * StorageBaseServiceInternal, the Activator's service provider and a class logger, and declares
 * that compact rendering is supported.
 */
package com.ibm.rdm.fronting.server.services.resources;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.resources.internal.StorageBaseServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StrorageBaseService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(StrorageBaseService.class);
    /**
     * Because this field is static, every instance of this service hands requests to the same
     * domain service object, and being public and non-final, other code can replace it.
     */
    public static StorageBaseServiceInternal domainService = new StorageBaseServiceInternal();
	
	public StrorageBaseService() {
		super();
	}

    //Whether a domain supports the compact rendering or not.
    @Override
    protected boolean supportsCompactRendering() {
    	return true;
    }
    
	@Override
    protected IInternalDomainService getInternalRdpDomainService() {
        return domainService;
    }
    
    @Override
    protected IInternalServiceProvider getInternalServiceProvider() {
        return Activator.getInstance();
    }
    
	@Override
	protected Log getLogger() {
		return logger;
	}
}
