/*
 * Deletes a project template in two stages. validate runs the inherited checks, the template
 * security check, then a HEAD command to confirm the template exists. execute removes the
 * template's stored archive and then hands off to the inherited delete of the descriptor. The
 * order in execute matters: the descriptor is read to find its archive, so the archive has to go
 * before the descriptor does. Any non-200 status at any stage throws UnexpectedResponseException
 * and stops the rest of the chain.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHeadRequest;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ProjectTemplateDeleteRequest extends RRSDeleteRequest{

	protected ProjectTemplateDeleteRequest(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest#execute()
	 */
	@Override
	protected void execute() throws Exception {
		
		//1. delete the related archive
		String templateUrl = RequestUtils.getRequestURI(httpContext.getRequest());
		// The descriptor is fetched from the request URI to learn its archive reference; this has
		// to happen before super.execute() removes the descriptor.
		ProjectTemplate template = ProjectTemplateUtil.getInstance().doGetProjectTemplatePojo(templateUrl, httpContext);
		String templateArchive = template.getArchive();
		// ProjectTemplateUtil turns the archive reference into the storage location that the
		// delete is sent to.
		String archiveLocation = ProjectTemplateUtil.getInstance().getLocation(templateArchive);
		IHttpClientWrapperService httpClient = httpContext.getService(IHttpClientWrapperService.class);
		HttpResponse deleteArchive = httpClient.deleteResource(archiveLocation, "*", httpContext.getRequest()); //$NON-NLS-1$
		try{
			// Only 200 counts as success, so a 204 from storage also throws, and the descriptor is
			// then left in place.
			if (deleteArchive.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new UnexpectedResponseException(deleteArchive);
		}finally{
			// Runs on both the success path and the thrown path, so the response is always
			// finalized.
			httpClient.finalizeResponse(deleteArchive);
		}
	
		//2. delete the project template descriptor
		super.execute();
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest#validate()
	 */
	@Override
	protected void validate() throws Exception {
		super.validate();
		
		//check for authentication and authorization
		ProjectTemplateUtil.getInstance().checkSecurity(httpContext);
		
		//check for the existence of the project template
		IRRSServiceCommand headRequest = RRSHeadRequest.create(httpContext, domainService);
		// The HEAD command runs through the command runner service, and its result is read back
		// below as the context's response.
		ICommandRunnerService commandRunnerService = httpContext.getService(ICommandRunnerService.class);
		commandRunnerService.runCommand(headRequest);
		HttpResponse response =  httpContext.getResponse();
		try {	
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
				throw new UnexpectedResponseException(response);
		}finally{
			// Finalized whether or not the status check throws.
			httpContext.getService(IHttpClientWrapperService.class).finalizeResponse(response);
		}
			
	}
	
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
            IInternalDomainService domainService){
		return new ProjectTemplateDeleteRequest(context, domainService);
	}

}
