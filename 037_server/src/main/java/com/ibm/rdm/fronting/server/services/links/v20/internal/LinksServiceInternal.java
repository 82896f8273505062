/*
 * Domain service for links requests: each HTTP verb handler defers unchanged to
 * InternalDomainServiceBase, so the only behaviour this class adds is reporting the Links service
 * for any request URI and asking for a license check.
 */
package com.ibm.rdm.fronting.server.services.links.v20.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;

/**
 *
 * Links Service
 */
public class LinksServiceInternal extends InternalDomainServiceBase {

	public static final String FRONTING_LINKS_FRAGMENT = "/links";
	
	/**
	 * These overrides only call the base implementation, so removing one would not change how that
	 * verb is handled.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doGetInternal(context);
	}
	
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doHeadInternal(context);
	}
	
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doPostInternal(context);
	}
	
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doPutInternal(context);
	}
	
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doDeleteInternal(context);
	}
		
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Links;
	}

	/**
	 * Returning true tells the base class that calls to this service need a license check.
	 */
	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
}
