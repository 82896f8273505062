/*
 * Routes requests for the History service to their handlers. getServiceInfo ignores the request
 * URI and always reports History, and every request needs a license check. GET builds a
 * HistoryGetRequest from the context and this service and passes it to the command runner. POST,
 * PUT and DELETE throw the method-not-allowed exception before doing any work.
 */
package com.ibm.rdm.fronting.server.services.history.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;

/**
 * Serves the change history of artifacts. History entries are written by the change log
 * generators of the other services, so only GET is served here; it runs a HistoryGetRequest.
 */
public class HistoryServiceInternal extends InternalDomainServiceBase {

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.History;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		// Passing this service lets the command reach back to the service that created it; the
		// context supplies both the request and the command runner.
		IRRSServiceCommand getRequest = HistoryGetRequest.create(context, this);
		commandRunner.runCommand(getRequest);
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// POST, PUT and DELETE raise the same exception, so no write method has any effect through
		// this service.
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}
}
