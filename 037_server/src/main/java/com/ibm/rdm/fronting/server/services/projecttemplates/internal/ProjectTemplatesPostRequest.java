/*
 * Handles POST requests that create a project template from an RDF/XML descriptor, in stages.
 * preValidate checks the content type and permissions, validates the body with
 * ProjectTemplateUtil, and reserves the project in ProjectTemplateStatusManager. execute runs the
 * archive command and then the descriptor command, each in a new command context, and publishes
 * progress that ends with "<templateUrl> 100" or with a failure message, which is the format
 * ProjectTemplateUtil's polling loop reads. On the exits the code shows, the reservation is
 * released through finish: in execute's finally, or in validate when both permission checks fail.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

public class ProjectTemplatesPostRequest extends RRSPostRequest {

	
	/**
	 * The body is later deserialized several times, in preValidate, validate and execute.
	 */
	protected ProjectTemplatesPostRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);

		try {
			// Read the request content up front.
			jfsServices.getRequestContentBytes();
		} catch (IOException e) {
			// A read failure is only printed; construction still succeeds.
			e.printStackTrace();
		}
		
	}

	@Override
	protected void execute() throws Exception {
		
		ProjectTemplate template = new ProjectTemplate();
		// The template is given the service's project template URL as its resource URL before the
		// body is parsed.
		template.setResourceURL(RelativeUriHelper.getProjectTemplateUrl());
		template.deserialize(new ByteArrayInputStream(jfsServices.getRequestContentBytes()));

		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		try {
			
			ICommandRunnerService commandRunnerService = httpContext.getService(ICommandRunnerService.class);

			// run the archive command first
			publishStatus(RRSCommandStatus.Running.getI8NName(), 5);

			// Headers passed on to both command contexts; the owning-context header is added only
			// when the request carries one.
			Map<String, String> requestHeaders = new HashMap<String, String>();

			if(httpContext.getJfsOwningContext() != null) {
				requestHeaders.put("net.galbenia.jfs.owning-context", httpContext.getJfsOwningContext());
			}
			
			OAuthAccessToken accessTokenFromRequest = internalExecutionService.getAccessTokenFromRequest(httpContext.getRequest());
			String correlationId = internalExecutionService.getCorrelationIdFromRequest(httpContext.getRequest());
			// Each sub-command gets a new context built from the template's XML, carrying the
			// caller's access token and correlation id.
			IInternalHttpServiceExecutionContext tempContext = internalExecutionService.createCommandContextForPost(
			accessTokenFromRequest, RRCConstants.Service.ProjectTemplates, template.getXmlString().getBytes(CharSet.Utf8.toString()), HttpContentTypes.RdfXml.getMimeType(), requestHeaders, correlationId);

			ProjectTemplateArchivePostRequest projectTemplateArchiveCmd = ProjectTemplateArchivePostRequest.create(tempContext, domainService, template);
			projectTemplateArchiveCmd.setCommandStatusListener(getCommandStatusListener());
			// Runs before the descriptor command; progress moves from 5 to 90 around it.
			commandRunnerService.runCommand(projectTemplateArchiveCmd);
			
			
			publishStatus(RRSCommandStatus.Running.getI8NName(), 90);

			// A second new context is built for the descriptor command, whose response is read
			// below.
			tempContext = internalExecutionService.createCommandContextForPost(
					accessTokenFromRequest, RRCConstants.Service.ProjectTemplates, template.getXmlString().getBytes(CharSet.Utf8.toString()), HttpContentTypes.RdfXml.getMimeType(),
					requestHeaders, correlationId);

			
			commandRunnerService.runCommand(ProjectTemplateDescriptorPostRequest.create_2(tempContext, domainService));
			
			HttpResponse response = tempContext.getResponse();

			try {
				// Only 201 Created counts as success; any other status goes to the catch below,
				// which publishes the failure message.
				if(response.getStatusLine().getStatusCode() != 201) {
					throw new UnexpectedResponseException(response);
				}
				
				String templateUrl = response.getFirstHeader("Location").getValue();

				// Publishes "<Location> 100", which the poller splits into template URL and
				// percentage.
				publishStatus(templateUrl, 100);
			}
			finally {
				HttpResponseUtil.finalize(response);
			}
		}
		catch(Exception e) {
			// The poller recognizes this message and stops waiting; the exception is still
			// rethrown.
			publishStatus(ServerMessages.ProjectTemplatePostRequest_10);
			throw e;
		}
		finally {
			// Releases the project reserved by start in preValidate, whether execution succeeded
			// or failed.
			ProjectTemplateStatusManager.getInstance().finish(template.getProjectUrl());
		}
	}

	@Override
	protected void validate() throws Exception {
		
		// Admin roles are tried first; project-level permissions are checked only if that fails.
		try {
			ProjectTemplateUtil.getInstance().checkSecurity((IInternalHttpServiceExecutionContext) context);
		}
		catch(Exception e) {
			try {
				((InternalDomainServiceBase)domainService).checkPermissions((IInternalHttpServiceExecutionContext) context, getProjectContext(), null);
			}
			catch(Exception e2) {
				// Release the status of the project
				try {
					// The body is parsed again only to find the project URL whose reservation must
					// be released.
					ProjectTemplate template = new ProjectTemplate();
					template.setResourceURL(RelativeUriHelper.getProjectTemplateUrl());
					template.deserialize(new ByteArrayInputStream(jfsServices.getRequestContentBytes()));
					String projectUrl = template.getProjectUrl();
					if(projectUrl != null) {
						ProjectTemplateStatusManager.getInstance().finish(template.getProjectUrl()); 
					}
				}
				catch(Exception e3) {

					e3.printStackTrace();
				}
				
				// The project-permission error, not the admin-role error, reaches the caller.
				throw e2;
			}
		}

	}

	public void preValidate() throws Exception {

		// check content type header
		Header contentTypeHeader = ((IInternalHttpServiceExecutionContext) context).getRequest().getFirstHeader("Content-Type");
		String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;
		// The content type must begin with the RDF/XML MIME type, so values with parameters such
		// as a charset are accepted.
		if(contentType != null && contentType.startsWith(HttpContentTypes.RdfXml.getMimeType())) {

			try {
				// If both this check and the project-permission check fail, the exception leaves
				// preValidate before any reservation is made.
				ProjectTemplateUtil.getInstance().checkSecurity((IInternalHttpServiceExecutionContext) context);
			}
			catch(Exception e) {
				((InternalDomainServiceBase)domainService).checkPermissions((IInternalHttpServiceExecutionContext) context, getProjectContext(), null);
			}
			
			// Validates the body as a creation, since the request method is POST.
			ProjectTemplateUtil.getInstance().validateRequest(httpContext, jfsServices.getRequestContentBytes(), RelativeUriHelper.getProjectTemplateUrl());

			ProjectTemplate template = new ProjectTemplate();
			template.setResourceURL(RelativeUriHelper.getProjectTemplateUrl());
			template.deserialize(new ByteArrayInputStream(jfsServices.getRequestContentBytes()));

			// start returns false while the project already has a template in progress, which
			// becomes a bad request.
			boolean isInProgress = !ProjectTemplateStatusManager.getInstance().start(template.getProjectUrl(), 0, 0);
			if(isInProgress){
				throw RRSException.newBadRequestException(ServerMessages.ProjectTemplatesPostRequest_3);
			}
		}
		else {
			
			// A missing header reaches here with a null content type, which is shown in the error
			// message.
			throw DefaultValidatorsService.buildValidationErrorException(
					new RequirementValidationError(NLS.bind(ServerMessages.ProjectTemplatePutRequest_1, 
							new Object[] {contentType, HttpContentTypes.RdfXml.getMimeType()})));
		}
	}

	/**
	 * Factory used by the service dispatcher; the constructor reads the request body immediately.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		return new ProjectTemplatesPostRequest(context, domainService);
	}
}
