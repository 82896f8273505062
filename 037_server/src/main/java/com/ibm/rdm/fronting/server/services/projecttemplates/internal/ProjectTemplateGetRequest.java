package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;

/**
 * Serves GET requests for project templates. validate runs the inherited checks, then the security
 * check, then a HEAD against the template's storage location. execute retrieves the resource
 * through the mapping for the request URI and reads the whole body into memory. When the body is
 * RDF/XML, it rewrites relative URIs to absolute ones against the request path before handing the
 * bytes to the front response. A 200 or 304 copies the backend headers and status line; any other
 * status throws. The backend response is finalized in finally on every path that got one.
 */
public class ProjectTemplateGetRequest extends RRSGetRequest {

	protected ProjectTemplateGetRequest(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest#execute()
	 */
	@Override
	protected void execute() throws Exception {
		
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		
		IServiceInfoRegistry serviceInfoRegistry = httpContext.getService(IServiceInfoRegistry.class);
		// The resource mapping for the request URI decides which backend resource doRetrieve
		// fetches.
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(requestURI);
		
		HttpResponse jfsGetResponse= null;
		try {
			jfsGetResponse = doRetrieve(resourceMapping);

			// set the entity (and content) 
			if (jfsGetResponse.getEntity() != null) {

				// Get the content from JFS
				InputStream content = jfsGetResponse.getEntity().getContent();
				// The body is buffered so it can be parsed and its final length known before the
				// outgoing entity is built.
				byte[] resourceBytes = StreamUtil.toBytes(content);

				Header contentTypeHeader = jfsGetResponse.getFirstHeader("Content-Type"); //$NON-NLS-1$
				String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;
				// Resolve relative URIs of RDF XML resources
				if (contentType != null && contentType.startsWith(HttpContentTypes.RdfXml.getMimeType())){

					// populate the RRM model with the returned content
					Model requirementModel = RRMRequirements.initialiseRRMModel();
					// The query string is dropped so the base URI is the path alone; for example,
					// "/t/1?a=b" gives "/t/1".
					String[] uriQuerySplit = requestURI.split("\\?");
					String resourceUriPath = uriQuerySplit[0];
					// Parsed as RDF/XML-ABBREV with the path as base, so relative URIs in the
					// content resolve against the resource itself.
					requirementModel.read(new ByteArrayInputStream(resourceBytes), resourceUriPath, "RDF/XML-ABBREV"); //$NON-NLS-1$
					// Convert all relative URIs in the requirement to absolute URIs and return as an XML string
					resourceBytes = RRMModelUtil.convertModelURIsToAbsolute((IInternalHttpServiceExecutionContext)context, resourceUriPath, requirementModel);
				} 

				BasicHttpEntity outEntity = new BasicHttpEntity();
				// The length is that of the final bytes, which may differ from the backend's after
				// URI conversion.
				outEntity.setContentLength(resourceBytes.length);
				if(jfsGetResponse.containsHeader("Content-Type")){ //$NON-NLS-1$
					outEntity.setContentEncoding(jfsGetResponse.getFirstHeader("Content-Type")); //$NON-NLS-1$
				}
				// The entity object is attached first and filled just after; because the response
				// holds the same object, it still gets the content.
				jfsServices.getContext().getResponse().setEntity(outEntity);
				outEntity.setContent(new ByteArrayInputStream(resourceBytes));
			}
			
			// validate the status code
			if ( HttpStatus.SC_OK == jfsGetResponse.getStatusLine().getStatusCode() || HttpStatus.SC_NOT_MODIFIED == jfsGetResponse.getStatusLine().getStatusCode()) {
				
				// Headers are copied only on 200 or 304. A 304 often has no entity, in which case
				// only the headers and status line are passed on.
				HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsGetResponse, jfsServices.getRequestURI());
				
				// Set the status line to create a valid response
				jfsServices.getContext().getResponse().setStatusLine(jfsGetResponse.getStatusLine());
			} else { 
				// Any other status, such as 404, throws, even if a body was already set on the
				// front response above.
				throw new UnexpectedResponseException(jfsGetResponse);
			}
		} finally {
			// The response is null when doRetrieve throws before returning.
			if (jfsGetResponse != null)
				HttpResponseUtil.finalize(jfsGetResponse);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest#validate()
	 */
	@Override
	protected void validate() throws Exception {
		super.validate();
		
		//check for authentication and authorization
		ProjectTemplateUtil.getInstance().checkSecurity(httpContext);
		
		//check for the existence of the resource
		String requestURI = RequestUtils.getRequestURI(httpContext.getRequest());
		// The HEAD goes to the storage location derived from the request URI, and only a 200
		// passes.
		String storageUrl = ProjectTemplateUtil.getInstance().getLocation(requestURI);
		IHttpClientWrapperService httpClient = httpContext.getService(IHttpClientWrapperService.class);
		HttpResponse headResponse = httpClient.headResource(storageUrl, httpContext.getRequest());
		try {
			if (headResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new UnexpectedResponseException(headResponse);
		}finally{
			// Finalized whether or not the status check throws.
			httpClient.finalizeResponse(headResponse);
		}
		
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService){
		return new ProjectTemplateGetRequest(context, domainService);
	}
}
