/*
 * Serves a read by asking a subclass, through doRetrieve, for the repository response for the
 * resource mapped from the request path. That response is then passed back to the client. When the
 * response has a body, a new entity carrying its length, its content type if present, and its
 * stream is placed on the outgoing response. Headers and the status line are copied only for a 200
 * or 304 status; any other status raises UnexpectedResponseException. The repository response is
 * released in every case.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.io.InputStream;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;

public abstract class RRSRetrieveRequest extends RRSHttpCommandBase {

	protected RRSRetrieveRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainServices) {
		super(context, domainServices);
	}

	@Override
	protected void validate() throws Exception {
	}

	@Override
	protected void execute() throws Exception {
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		IServiceInfoRegistry serviceInfoRegistry = httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(requestURI, false);
		HttpResponse jfsGetResponse = doRetrieve(resourceMapping);
		try {
			InputStream content = null;
			if (jfsGetResponse.getEntity() != null) {
				content = jfsGetResponse.getEntity().getContent();
				// The body is handed on as the same InputStream instead of being read into memory.
				// The entity is attached to the response before its content is set.
				BasicHttpEntity outEntity = new BasicHttpEntity();
				outEntity.setContentLength(jfsGetResponse.getEntity().getContentLength());
				if (jfsGetResponse.containsHeader(HttpHeaders.CONTENT_TYPE))
					outEntity.setContentType(jfsGetResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE));
				jfsServices.getContext().getResponse().setEntity(outEntity);
				outEntity.setContent(content);
			}
			int statusCode = jfsGetResponse.getStatusLine().getStatusCode();
			if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_NOT_MODIFIED)) {
				HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsGetResponse, jfsServices.getRequestURI());
				jfsServices.getContext().getResponse().setStatusLine(jfsGetResponse.getStatusLine());
			} else {
				throw new UnexpectedResponseException(jfsGetResponse);
			}
		} finally {
			httpContext.getService(IHttpClientWrapperService.class).finalizeResponse(jfsGetResponse);
		}
	}

	/**
	 * Subclasses make the actual repository call for the given mapping and return its raw
	 * response, which execute then uses and releases.
	 */
	protected abstract HttpResponse doRetrieve(IRRSResourceMapping resourceMapping) throws Exception;

}
