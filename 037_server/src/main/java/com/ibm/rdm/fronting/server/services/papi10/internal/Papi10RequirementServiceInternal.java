/*
 * Handles a PUT on an artifact. RDF/XML bodies update metadata through the inherited OSLC handler.
 * Any other body replaces the wrapped content and must match the wrapped MIME type recorded for
 * the artifact. Both branches rely on describeResult, filled before the checks, for the stored
 * MIME type, the wrapped resource URI and its resource context.
 */
package com.ibm.rdm.fronting.server.services.papi10.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.util.Collections;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;

public class Papi10RequirementServiceInternal extends OSLC20ContentHandler {

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context, byte[] bytes) throws Exception {
		// describeResult is read right after this call, so this call has to come first.
		initializeData(context);
		Header contentType = context.getRequest().getFirstHeader("Content-Type");
		
		DescribeEntry wrappedResourceMimeTypeEntry = describeResult.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceMimeType.getLocalName(), RRMWrapperResource.getURI());
		String wrappedResourceMimeType = wrappedResourceMimeTypeEntry.getValue();
		// Apart from RDF/XML metadata, the request type must equal the stored wrapped MIME type exactly.
		// Differing parameters or case are rejected with 415.
		if (!contentType.getValue().startsWith(HttpContentTypes.RdfXml.getMimeType()) && !contentType.getValue().equals(wrappedResourceMimeType))
			throw RRSException.newUnsupportedMediaTypeException("");

		//TODO need to check whether we need to update the parent bookmark in response to the change in artifact format here..?
		if (contentType != null && contentType.getValue().startsWith(HttpContentTypes.RdfXml.getMimeType()))
			super.doPutInternal(context, bytes);
		else {
			// we need to put the backing resource
			putWrappedResource(context, contentType);
		}
	}
	
	private void putWrappedResource(IInternalHttpServiceExecutionContext context, Header accept) throws Exception, RRSException {
		// The wrapped resource URI and resource context are read from the describeResult loaded in
		// doPutInternal, so this method depends on that call having run.
		DescribeEntry wrapperURLDescribeEntry = describeResult.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceURI.getLocalName(), RRMWrapperResource.getURI());
		String wrapperResourceURI = wrapperURLDescribeEntry.getValue();
		
		DescribeEntry resourceContextDescribeEntry = describeResult.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(), JFSFoundationVocabulary.getURI());
		String resourceContext = resourceContextDescribeEntry.getValue();

		// The header is added before initializeOwningContext so that the context reflects the
		// artifact's own resource context.
		context.getRequest().addHeader("net.galbenia.jfs.owning-context", resourceContext);
		context.initializeOwningContext();
		
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		OAuthAccessToken token = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
		String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
		// Only the owning-context header is forwarded, in an immutable map.
		Map<String, String> headers = Collections.singletonMap("net.galbenia.jfs.owning-context", resourceContext);

		if (!(context.getRequest() instanceof HttpEntityEnclosingRequest))
			throw RRSException.newMethodForbiddenException("");

		//Copy the content ot he original request into this new request to be sent.
		HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) context.getRequest();
		// The body is buffered in full so it can be passed as bytes to the internal PUT.
		byte[] resourceBytes = StreamUtil.toBytes(entityRequest.getEntity().getContent());

		//Issue the request.
		HttpResponse wrapperPostResponse = internalExecutionService.doPut(token,
				RRCConstants.Service.WrappedResources, wrapperResourceURI, resourceBytes, contentType, headers, correlationId);

		//Add all headers from wrapperPostResponse to the original response here.
		for (Header respHeader : context.getResponse().getAllHeaders()) {
			// Only headers are copied back here; the caller's status line is left as it is.
			context.getResponse().removeHeader(respHeader);
		}
		for (Header wrapResponseHeader : wrapperPostResponse.getAllHeaders()) {
			context.getResponse().addHeader(wrapResponseHeader);
		}
	}
}
