/*
 * Routes HTTP calls for the archive service: GET returns the restore form page and POST runs an
 * archive restore. Each is handled by a request object built on a new DoorsResourceUtil for that
 * call.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsResourceUtil;

public class DoorsArchiveServiceInternal extends InternalDomainServiceBase {
	
	public DoorsArchiveServiceInternal() 
	{		
	}
	
	/**
	 * The URI argument is ignored, so every request maps to the DOORSArchive service value.
	 */
	protected RRCConstants.Service getServiceInfo(String requestURI) 
	{
		return RRCConstants.Service.DOORSArchive;
	}
	
	public RRCConstants.Service getServiceInfoTemp(String requestURI) 
	{
		return RRCConstants.Service.DOORS;
	}
	
	@Override
	public void doGetInternal(final IInternalHttpServiceExecutionContext context) throws Exception {
		
		DoorsArchiveServiceSendOptionsRequest.create(new DoorsResourceUtil(this, context)).call();				
	}
	
	
	@Override
	public void doPostInternal(final IInternalHttpServiceExecutionContext context) throws Exception {
		
		DoorsArchiveServiceRestoreRequest.create(new DoorsResourceUtil(this, context)).call();	
		
	}

	/**
	 * Reports that this service needs no license check.
	 */
	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}
}
