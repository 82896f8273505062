/*
 * Internal publish service that hands GET, POST and DELETE requests to one LegacyPublishService
 * and rejects HEAD and PUT as methods not allowed; it always reports the Publish service, requires
 * a license check and disallows data redirects.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public class PublishServiceInternal extends InternalDomainServiceBase {

	final private LegacyPublishService delegate;
	
	public PublishServiceInternal() {
		// The delegate is given this service instance and is created once per service object, so
		// all handled requests share it.
		delegate = new LegacyPublishService(this);
	}
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// The request URI is ignored; every request maps to the Publish service.
		return RRCConstants.Service.Publish;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
	
	public void doPostInternal(IInternalHttpServiceExecutionContext ctx) throws Exception {
		delegate.doPost(ctx);
	}

	public void doDeleteInternal(IInternalHttpServiceExecutionContext ctx) throws Exception {
		delegate.doDelete(ctx);
	}

	public void doHeadInternal(IInternalHttpServiceExecutionContext ctx) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	public void doPutInternal(IInternalHttpServiceExecutionContext ctx) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	public void doGetInternal(IInternalHttpServiceExecutionContext ctx) throws Exception {
		delegate.doGet(ctx);
	}

	@Override
	public boolean allowsDataRedirect() {
		return false;
	}

}
