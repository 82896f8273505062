/*
 * Domain service for images that serves GET only. POST, DELETE, HEAD and PUT each throw a
 * method-not-allowed RRSException, while GET defers to the base implementation. Data redirects are
 * turned off and a license check is required.
 */
package com.ibm.rdm.fronting.server.services.images.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public class ImagesServiceInternal extends InternalDomainServiceBase {

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Images;
	}
    
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// The exception is thrown before anything in the context is read, so the request is not
		// processed at all.
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}
	
	@Override
	 public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception{
		super.doGetInternal(context);
	}
	
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
}
