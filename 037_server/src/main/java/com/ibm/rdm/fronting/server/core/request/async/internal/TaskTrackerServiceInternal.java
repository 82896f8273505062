/*
 * Task tracker domain service. GET reads the stored resource and then runs the RDF/JSON response
 * normaliser. POST starts a diagnostic command through the command runner and replies with the new
 * task's location. HEAD, PUT and DELETE are rejected as method not allowed. No licence check is
 * required, and permission checks are left to the base class.
 */
package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IPermissions;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonResponseNormaliserCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;

public class TaskTrackerServiceInternal extends InternalDomainServiceBase implements
		IPermissions {

	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// Order matters: the get request runs first, and the normaliser runs after it on the same
		// context.
		RRSGetRequest.create(context,this).call();
		RdfJsonResponseNormaliserCommand.create(context, this).call();
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();

	}

	
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		// Three updates 5000 ms apart, so the diagnostic command spends at least 15 seconds
		// sleeping.
		IAsyncRRSCommandResult status = commandRunner.runCommandAsync(TaskTrackerDiagnosticPostRequest.create(context, this,3,5000));	
		// Clearing any existing Location first leaves exactly one such header, pointing at the
		// returned task URI.
		context.getResponse().removeHeaders("Location");
		context.getResponse().addHeader("Location", status.getTaskUri());
		// An accepted status line, rather than plain success, tells the client the command may
		// still be running.
		this.setAcceptedStatusLineOnResponse(context);			
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();

	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();

	}
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.TaskTracker;
	}

	@Override
	public void checkPermissions(IInternalHttpServiceExecutionContext context,
			ProjectContext gpc, byte[] content) throws Exception {
		super.checkPermissions(context, gpc, content);
	}

}
