/*
 * Internal domain service for configurations. GET and PUT pass through to
 * InternalDomainServiceBase unchanged, every request URI maps to the Configurations service entry,
 * and no license check is required.
 */
package com.ibm.rdm.fronting.server.services.configurations;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public class ConfigurationsServiceInternal extends
		InternalDomainServiceBase {

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		super.doPutInternal(context);
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		super.doGetInternal(context);
	}
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// The request URI is ignored, so any path routed here is treated as Configurations.
		return RRCConstants.Service.Configurations;
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}
	
	

}
