/*
 * Stores a project resource's bytes in the JFS storage service and, if storage succeeds, registers
 * the resource in the service document under its project area. The method posts the cached bytes
 * and takes the last path segment of the returned Location header as the resource id. It then
 * appends that id to the front-side project resources service URL to build the registration URL.
 * The storage response is returned whether or not registration happened, so callers check its
 * status themselves.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ProjectResourceServiceUtil {

	public final static String BOOKMARK_CONTENT_TYPE = "application/rdf+xml";

	public static HttpResponse createAndRegisterProjectResource(String projectResourceName, String projectResourceDescription, String projectResourceProjectAreaId,
			byte [] tempStoreCache, long length, String contentType,
			IInternalHttpServiceExecutionContext context) throws Exception {
		HttpResponse resourceTemporaryStoreServiceResponse = null;
		// With a null name or project area id, nothing is posted and null is returned.
		if(projectResourceName != null && projectResourceProjectAreaId != null)
		{
			String namespace = RRCConstants.Service.ProjectResources.getNamespace();

			IHttpClientWrapperService httpClientService = context.getService(IHttpClientWrapperService.class);
			// Sets the header on the caller's own request, which postResource then receives. The
			// header stays on that request after this method returns.
			context.getRequest().setHeader("net.galbenia.jfs.owning-context", projectResourceProjectAreaId);
			String projectResourceServiceURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.ProjectResources.getName();
			resourceTemporaryStoreServiceResponse = httpClientService.postResource(Config.getInstance().getJFSStorageUrl() + namespace, tempStoreCache, length, contentType, null, context.getRequest());
			// Any 2xx status counts as success, for example 201 / 100 == 2.
			if(resourceTemporaryStoreServiceResponse != null && resourceTemporaryStoreServiceResponse.getStatusLine() != null
					&& resourceTemporaryStoreServiceResponse.getStatusLine().getStatusCode() / 100 == 2)
			{
				Header locationHeader = resourceTemporaryStoreServiceResponse.getFirstHeader("Location");
				if(locationHeader != null && locationHeader.getValue() != null)
				{
				// If the Location ends in /abc123, the path is abc123. With no slash at all,
				// lastIndexOf gives -1, so the whole value is used.
				String path = locationHeader.getValue().substring(locationHeader.getValue().lastIndexOf("/") + 1);
				String projectResourceRequestUrl = projectResourceServiceURL + '/' + path;
				ServiceDocumentUtil.addProjectResource(projectResourceRequestUrl, projectResourceName, projectResourceDescription, projectResourceProjectAreaId, context);
				}
			}
		}
		return resourceTemporaryStoreServiceResponse;
	}

}
