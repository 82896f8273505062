/*
 * Handles the client-init GET. It reports that a license check is required and that data redirect
 * is not allowed. On GET it evicts the calling user's entry from the license cache and replies
 * 200. The service identity given to the base is always ClientInit, whatever the request URI.
 */
package com.ibm.rdm.fronting.server.services.init.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.license.ILicenseCheckService;
import com.ibm.rdm.fronting.server.license.LicenseCheckService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import org.apache.http.HttpStatus;

public class ClientInitServiceInternal extends InternalDomainServiceBase {
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.ClientInit;
	}

	@Override
	public boolean requiresLicenseCheck() {
			
	  return true;
	}
	
	@Override
	public boolean allowsDataRedirect() {
	  return false;
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {	
	  ILicenseCheckService licenseCheckService = context.getService(ILicenseCheckService.class);

	  // Eviction happens only when the registered service is the concrete LicenseCheckService. Any
	  // other implementation is left untouched, and the request still returns 200.
	  if (licenseCheckService instanceof LicenseCheckService) {
	    // drop the current user's cached license state
	    IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
	    String user = projectAreaService.getCurrentUser(context);
	    ((LicenseCheckService)licenseCheckService).removeUserFromCache(user);
	  }

	  // No entity is set, so the reply is a bare status.
	  context.getResponse().setStatusCode(HttpStatus.SC_OK);
	}
}
