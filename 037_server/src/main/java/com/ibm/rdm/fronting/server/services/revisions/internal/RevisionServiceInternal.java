/*
 * A GET turns the url parameter into a storage location, using the service segment of the resource
 * path. It then asks the storage server's history service for that location through the HTTP
 * client wrapper. The answer's body, headers and status line are copied onto the response. POST,
 * PUT and DELETE are rejected.
 */
package com.ibm.rdm.fronting.server.services.revisions.internal;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * The revisions service: <code>GET revisions?url=&lt;resource URL&gt;</code> answers with the
 * feed of the revisions of a resource, read from the storage server's history service for the
 * resource's storage location. The service is read-only.
 */
public class RevisionServiceInternal extends InternalDomainServiceBase {

	private static final String PARAM_URL = "url"; //$NON-NLS-1$

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Revisions;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		String requestURI = RequestUtils.getRequestURI(request);

		String resourceUrl = getParameter(request, PARAM_URL);
		// A missing url parameter and an empty one are treated alike and answered with a bad
		// request.
		if (resourceUrl == null || resourceUrl.length() == 0) {
			throw RRSException.newBadRequestException("The url parameter naming the resource is required"); //$NON-NLS-1$
		}
		String location = getResourceStorageLocation(resourceUrl);
		// The location is URL-encoded in UTF-8 so that its slashes and other reserved characters
		// stay inside the query value of the history URL.
		String historyUrl = Config.getInstance().getJFSRevisionsHistoryUrl()
				+ RRCConstants.JFS_REVISIONS_HISTORY_PARAM + URLEncoder.encode(location, "UTF-8"); //$NON-NLS-1$

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(historyUrl, request);
		try {
			// A 304 is passed through as well as a 200, so a conditional GET can be answered with
			// not-modified. Any other status throws, and the finally block still releases the
			// storage response.
			if (200 != jfsResponse.getStatusLine().getStatusCode()
					&& 304 != jfsResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsResponse);
			}
			// The entity can be null, as on a 304 with no body. In that case only the headers and
			// status are copied.
			if (jfsResponse.getEntity() != null) {
				setResponseEntity(response, jfsResponse.getEntity().getContent());
			}
			HttpClientUtil.setResponseHeaders(response, jfsResponse, requestURI);
			response.setStatusLine(jfsResponse.getStatusLine());
		} finally {
			// This runs on every path, including when an exception is thrown, so the storage
			// server's response is always released.
			httpClient.finalizeResponse(jfsResponse);
		}
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// The history is read-only, so POST, PUT and DELETE all fail with method-not-allowed.
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * The storage location of a resource given by its front-side URL
	 * <code>&lt;front side&gt;/&lt;service&gt;/&lt;name&gt;</code>: the name in the storage area
	 * of that service.
	 */
	private String getResourceStorageLocation(String resourceUrl) throws RRSException {
		String path = resourceUrl;
		int query = path.indexOf('?');
		if (query > -1) {
			path = path.substring(0, query);
		}
		String frontSide = Config.getInstance().getRDMFrontSideURL();
		// If the URL does not start with the configured front-side URL, the path is kept whole and
		// the segment check below decides.
		if (frontSide != null && path.startsWith(frontSide)) {
			path = path.substring(frontSide.length());
		}
		// For example, with front side h/rm, the URL h/rm/svc/doc?x=1 gives the path /svc/doc and
		// the segments [svc, doc], so forName is asked for svc. Only the split uses the trimmed
		// form: getStorageLocation still receives /svc/doc with its leading slash.
		String[] segments = path.replaceFirst("^/+", "").split("/"); //$NON-NLS-1$ //$NON-NLS-2$
		RRCConstants.Service service = segments.length > 1 ? RRCConstants.Service.forName(segments[segments.length - 2]) : null;
		// A path with a single segment, an unknown service, or a service without a namespace is
		// answered with a bad request.
		if (service == null || service.getNamespace() == null) {
			throw RRSException.newBadRequestException("No revisions are kept for " + resourceUrl); //$NON-NLS-1$
		}
		return getStorageLocation(service.getNamespace(), path);
	}

	/** The first value of a request parameter, or null. */
	private static String getParameter(HttpRequest request, String name) {
		Object parameters = request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map"); //$NON-NLS-1$
		if (parameters instanceof Map) {
			Object value = ((Map<?, ?>) parameters).get(name);
			if (value instanceof String[]) {
				String[] values = (String[]) value;
				// Only the first of several values is used, and an empty array counts as absent.
				return values.length > 0 ? values[0] : null;
			}
			if (value != null) {
				// A value that is not a String array is read through toString.
				return value.toString();
			}
		}
		return null;
	}
}
