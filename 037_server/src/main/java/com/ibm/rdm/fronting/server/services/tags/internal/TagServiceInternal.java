/*
 * Serves a single tag: POST attaches resources to it, GET returns its tagged-resource list as
 * RDF/XML (optionally inside a baseline), and DELETE removes either the tag's stored resource or
 * one tagged resource. Each branch that touches storage first resolves the tag's storage location
 * with getStorageLocation and checks it there before doing any work. Every storage response that
 * is obtained is released in a finally block. The tagged-resource work itself is delegated to
 * TagServiceUtil and TaggedResourcesUtil, and GETs without a tagged-resources query fall through
 * to the base class.
 */
package com.ibm.rdm.fronting.server.services.tags.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.tags.ITagHelper;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.TaggedResourcesUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class TagServiceInternal extends InternalDomainServiceBase {

	@Override
    protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Tags;
	}

    /**
     * This service requires a license check.
     */
    @Override
    public boolean requiresLicenseCheck() {
    	return true;
    }

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		String requestURI = RequestUtils.getRequestURI(request);

		// The query is cut off so that storage lookups and TagServiceUtil receive the bare tag
		// URI; for example "/t/1?taggedResources=a" becomes "/t/1".
		String strippedURI = requestURI;
		if (requestURI.indexOf("?") > -1) {
			strippedURI = requestURI.substring(0, requestURI.indexOf("?"));
		}

		String requestURIString = RequestUtils.getRequestURI(request);
		Map<String,String> params = RequestUtils.buildQueryParamsMap(requestURIString);

		// The cast requires an entity-enclosing request, and the body stream is taken before the
		// query is checked.
		InputStream taggedResourcesContent = ((BasicHttpEntityEnclosingRequest)request).getEntity().getContent();

		// Only a POST carrying the taggedResources parameter is accepted; any other POST is
		// rejected as method not allowed.
		if (params.containsKey("taggedResources")) { //$NON-NLS-1$
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

			String folderStorageUri = getStorageLocation(context, strippedURI);
			// A HEAD on the storage location confirms the tag exists before any tagged resources
			// are written.
			HttpResponse jfsResponse = httpClient.headResource(folderStorageUri, request);
			int rc = jfsResponse.getStatusLine().getStatusCode();

			// The finally block releases the HEAD response whether the status check, the post or
			// the header setting throws.
			try {
				if (rc != HttpStatus.SC_OK) {
					throw new UnexpectedResponseException(jfsResponse);
			    }

				ProjectContext projectContext = new ProjectContext(context.getRequest());
			    // The status returned by TagServiceUtil becomes the client's status, and Location
			    // echoes the full request URI including its query.
			    rc = TagServiceUtil.doPostTaggedResources( strippedURI, taggedResourcesContent, context, projectContext);

			    response.setStatusCode(rc);
			    response.setHeader("Location", requestURI); //$NON-NLS-1$
			} finally {
				httpClient.finalizeResponse(jfsResponse);
			}

			return;
		} else {
			throw RRSException.newMethodNotAllowException();
		}
	}

	/**
     * Get content from the storage system.
     */
	@Override
    public void doGetInternal(IInternalHttpServiceExecutionContext context)
            throws Exception {

		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		String requestURI = RequestUtils.getRequestURI(request);
		boolean taggedResources = context.getService(ITagHelper.class).isTaggedResourcesRequest(context);

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		
		try {
			if (taggedResources) {
				String strippedUri = requestURI;
				if (requestURI.indexOf("?") > -1) {
					strippedUri = requestURI.substring(0, requestURI.indexOf("?"));			
				}
				String folderStorageUri = getStorageLocation(context, strippedUri);
				// The storage HEAD response's status line and headers are copied to the client,
				// and the entity set below then replaces any body.
				jfsResponse = httpClient.headResource(folderStorageUri, context.getRequest() );
				if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new UnexpectedResponseException(jfsResponse);
				}
				response.setStatusLine(jfsResponse.getStatusLine());
				HttpClientUtil.setResponseHeaders(response, jfsResponse, requestURI);			
		
				// A null value means no baseline was requested; getInBaseline has already rejected
				// an empty value with a bad request.
				String inBaseline = getInBaseline(context);
				String contentToString = null;
				if (inBaseline == null)
					contentToString = TaggedResourcesUtil.getTaggedResources(strippedUri, context);
				else 
					contentToString = TaggedResourcesUtil.getTaggedResourcesInBaseline(strippedUri, inBaseline, context);
				
				BasicHttpEntity outEntity = new BasicHttpEntity();
				response.setEntity(outEntity);
				// Content-Length is taken from the UTF-8 byte count, not the character count, so
				// multi-byte characters still give a correct length.
				byte[] bytes = contentToString.getBytes(CharSet.Utf8.toString());
				outEntity.setContent(new ByteArrayInputStream(bytes));
				outEntity.setContentLength(bytes.length);
				response.setHeader("Content-Length", String.valueOf(bytes.length));
				response.setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
			} else {
				// On this path jfsResponse stays null, which is why the finally block checks it
				// before releasing.
				super.doGetInternal(context);
			}
		} finally {
		    if(jfsResponse != null)
		        httpClient.finalizeResponse(jfsResponse);
		}

    }

	/**
     * Delete content from the storage system.
     */
	@Override
    public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
            throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		String requestURI = RequestUtils.getRequestURI(request);
		// A null tagged resource means the tag itself is deleted; otherwise only that one resource
		// is untagged.
		String taggedResource = context.getService(ITagHelper.class).getTaggedResourceFromQuery(context);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		if (taggedResource == null) {
			// The returned project is not used; the call only runs before the storage delete.
			context.getService(IProjectAreaService.class).getProjectForResource(requestURI, context);
			String storageLocation = getStorageLocation(context, requestURI.split("\\?")[0]);
			HttpResponse deleteResourceResponse = httpClient.deleteResource(storageLocation, "*", context.getRequest());
			try {
				// A null response is treated as a failure as well, and only status 200 counts as
				// success.
				if (deleteResourceResponse == null || deleteResourceResponse.getStatusLine().getStatusCode() != 200) {
					throw new UnexpectedResponseException(deleteResourceResponse);
				}
			} finally {
				httpClient.finalizeResponse(deleteResourceResponse);
			}
		} else {

			String strippedRequestURI = requestURI;
			if (strippedRequestURI.indexOf("?") > -1) {
				strippedRequestURI = strippedRequestURI.substring(0, strippedRequestURI.indexOf("?"));
			}
			//we need to verify that the storage location actually exists before doing the untagging
			String folderStorageUri = getStorageLocation(context, strippedRequestURI);
			// The existence check here uses a GET, unlike the HEAD used by the other methods.
			HttpResponse jfsResponse = httpClient.getResource(folderStorageUri, context.getRequest());
			try {
				if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new UnexpectedResponseException(jfsResponse);
				}
				int rc = TagServiceUtil.doDeleteTaggedResources(strippedRequestURI, new String[]{taggedResource}, context);
				if (rc != HttpStatus.SC_OK) {
					// A non-200 untag result keeps its code but uses the same message as both the
					// reason phrase and the body.
					response.setStatusLine(HttpVersion.HTTP_1_1, rc, ServerMessages.TagServiceInternal_0);

					response.setEntity(new StringEntity(ServerMessages.TagServiceInternal_0, CharSet.Utf8.toString()));
				} else {
					response.setStatusLine(HttpVersion.HTTP_1_1, rc);
				}
				response.setHeader("Location", requestURI); //$NON-NLS-1$
			} finally {
				httpClient.finalizeResponse(jfsResponse);
			}
		}
	}

    /**
     * Returns null when inBaseline is absent and throws a bad request when it is present but
     * empty, so callers only ever see null or a non-empty value.
     */
    protected String getInBaseline(IInternalHttpServiceExecutionContext context) throws Exception {
        String inBaseline = RequestUtils.getFirstParameterValue(context.getRequest(), "inBaseline");
        if (inBaseline != null && inBaseline.length()==0)
            throw RRSException.newBadRequestException(ServerMessages.FolderServiceInternal_5);

        return inBaseline;
    }

}
