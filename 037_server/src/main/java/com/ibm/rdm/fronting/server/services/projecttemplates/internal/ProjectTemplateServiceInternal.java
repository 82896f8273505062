/*
 * Handles project template requests by turning each HTTP method into a request command for the
 * context's ICommandRunnerService. GET, PUT and DELETE run their commands through runCommand. POST
 * validates its command first, then submits it with runCommandAsync and answers with the task's
 * Location and an accepted status line. HEAD runs no command and passes to the base class only for
 * JazzAdmins or JazzProjectAdmins callers.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

public class ProjectTemplateServiceInternal extends InternalDomainServiceBase {

	/**
	 * The same service constant is returned whatever the request URI is.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.ProjectTemplates;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	/**
	 * Unlike POST, the delete command runs through the blocking runCommand, so no Location header
	 * or accepted status is set here.
	 */
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
	    ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		IRRSServiceCommand putRequest = ProjectTemplateDeleteRequest.create(context,this);
		commandRunner.runCommand(putRequest);
	}

	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
	    ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		IRRSServiceCommand getRequest = ProjectTemplateGetRequest.create(context,this);
		commandRunner.runCommand(getRequest);
		
	}
	
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		// Either admin role is enough; a caller with neither gets a forbidden exception before the
		// base class sees the request.
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins) && !RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzProjectAdmins))
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);

		super.doHeadInternal(context);
	
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		
		// The cast gives access to preValidate, which is called on the concrete post request next.
		ProjectTemplatePostRequest postRequest = (ProjectTemplatePostRequest) ProjectTemplatePostRequest.create(context,this);
		
		//Do validation here since we dont want to runCommandAsync if there is an exception
		postRequest.preValidate();

		IAsyncRRSCommandResult status = commandRunner.runCommandAsync(postRequest);
		
		//An async job was submitted so respond with Accepted and the Location of the status URI resource
		context.getResponse().removeHeaders("Location");
		context.getResponse().addHeader("Location", status.getTaskUri());
		
		//Server is accepting the request for processing but processing has not completed yet
		ProjectTemplateUtil.getInstance().setAcceptedStatusLineOnResponse(context);

}
	
    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
         
    	ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
    	IRRSServiceCommand putRequest = ProjectTemplatePutRequest.create(context,this);
    	commandRunner.runCommand(putRequest);
    }
}
