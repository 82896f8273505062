package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPutRequest;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;

import org.apache.http.Header;
import org.eclipse.osgi.util.NLS;

/**
 * Handles a PUT of a project template. validate accepts only RDF/XML bodies, checks security and
 * validates the content against the request URI. execute parses the body, rewrites its URIs
 * relative to a fixed base under the project templates service, and replaces the request body with
 * the result. It then forwards that new body through the inherited put. validate sees the original
 * bytes, while the forwarded body is the converted one.
 */
public class ProjectTemplatePutRequest extends RRSPutRequest {

	protected ProjectTemplatePutRequest(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.request.RRSPutRequest#execute()
	 */
	@Override
	protected void execute() throws Exception {
		// populate the RRM model with the request content
		Model toModel = RRMModel.initialiseRRMModel();
		String requestURI = RequestUtils.getRequestURI(httpContext.getRequest());
		// A null language makes Jena read the body as RDF/XML, with the request URI as the base.
		toModel.read( new ByteArrayInputStream( jfsServices.getRequestContentBytes() ), requestURI, null);
		// Convert the URIs to relative
		IConfig config = context.getService(IConfig.class);
		// The base is the front-side URL, then "/", the service name, "/placeholder"; for a URL F
		// and service S this gives "F/S/placeholder", so URIs are made relative to the templates
		// collection.
		String relativeTo = new StringBuilder(String.valueOf(config.getRDMFrontSideURL())).append("/").append(RRCConstants.Service.ProjectTemplates.getName()).append("/").append("placeholder").toString(); //$NON-NLS-1$
		byte[] requestBytes = RRMModelUtil.convertModelURIsToRelative(requestURI, relativeTo, toModel);
		// The body must be replaced before super.execute(), which sends whatever bytes are cached
		// at that point.
		jfsServices.setRequestContentBytes(requestBytes);
		super.execute();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.request.RRSPutRequest#validate()
	 */
	@Override
	protected void validate() throws Exception {
		
		Header contentTypeHeader = ((IInternalHttpServiceExecutionContext) context).getRequest().getFirstHeader("Content-Type"); //$NON-NLS-1$
		String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;
		
		// This is a prefix match, so a content type with parameters such as a charset appended
		// still passes.
		if (contentType != null && contentType.startsWith(HttpContentTypes.RdfXml.getMimeType())){

			//check for authentication and authorization
			ProjectTemplateUtil.getInstance().checkSecurity(httpContext);
			
			//check the request
			String requestURI = RequestUtils.getRequestURI(httpContext.getRequest());
			// Validation runs on the original request bytes, before execute converts them.
			ProjectTemplateUtil.getInstance().validateRequest(httpContext, jfsServices.getRequestContentBytes(), requestURI);
		} else {
			// A missing header leaves contentType null and ends up here; the message names the
			// actual type and the expected type.
			throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS.bind(ServerMessages.ProjectTemplatePutRequest_1, contentType, HttpContentTypes.RdfXml.getMimeType())));
		}
	}
	
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService){
		return new ProjectTemplatePutRequest(context, domainService);
	}

}
