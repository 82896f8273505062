/*
 * Static helpers for the recent-feeds service. Feed lookups read the project's service document,
 * map a feed name to its registered URI and convert that URI to a storage location, which can be
 * swapped for the revision in a given baseline. The GET, HEAD, PUT and POST helpers then call the
 * pre-authorized HTTP client or the project-resource utility on that location. Comment and
 * artifact helpers build locations from the last path segment of a URI under the configured
 * storage URL. Date parsing shares lazily created SimpleDateFormat fields guarded by synchronized
 * methods, and an XML escaper replaces five markup characters.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.ProjectResourceServiceUtil;
import com.ibm.rdm.fronting.server.util.ServiceDocumentUtil;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.IOException;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

public class RecentFeedsServiceWrapper {

	private static Log logger = LogFactory.getLog(RecentFeedsServiceWrapper.class);

	/**
	 * Name for the query parameter carrying an access token
	 */
	protected static final String ACCESS_TOKEN_PARAM_NAME = "accessToken";

	/*
	 * GMT formatter, created lazily and reused.
	 */
	public static SimpleDateFormat GmtFormat;

	/*
	 * UTC formatters with three, two and no millisecond digits, created lazily
	 * and reused.
	 */
	public static SimpleDateFormat UtcFormat3DigitMilliSeconds;
	public static SimpleDateFormat UtcFormat2DigitMilliSeconds;
	public static SimpleDateFormat UtcFormatNoMilliSeconds;

	/**
	 * The response is only needed for cleanup: it is finalized in every case, including when
	 * creation throws, and nothing is returned.
	 */
	public static void doPost(IInternalHttpServiceExecutionContext context, String resourceName, String resourceDescription,
			String resourceProject, byte[] content, String contentType, long contentLength) throws Exception {
		HttpResponse response = null;

		try {
			response = ProjectResourceServiceUtil.createAndRegisterProjectResource(resourceName, resourceDescription,
					resourceProject, content, contentLength, contentType, context);
		} finally {
			HttpResponseUtil.finalize(response);
		}
	}

	public static void doPut(IInternalHttpServiceExecutionContext context, String resourceName, String resourceProject,
			byte[] content, String contentType, long contentLength) throws Exception {

		// The project's service map gives the registered URI for resourceName, and that URI is
		// turned into the storage location for the PUT.
		Map<String, String> projectResources = ServiceDocumentUtil.getProjectServiceMap(
				ServiceDocumentUtil.getProjectServiceDocument(resourceProject, context), context);
		String requestURI = projectResources.get(resourceName);

		logger.debug("PUT: " + requestURI);

		// use jfsClient to save ProjectResource
		String location = ServiceDocumentUtil.getProjectResourcesLocation(requestURI);
		IPreAuthorizedHttpClientWrapperService httpClientUtil = context
				.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		try {
			ProjectContext projContext = new ProjectContext(resourceProject);
			// The project context is written into the request before the PUT because that same
			// request is passed to putResource.
			context.getService(IProjectAreaService.class).updateRequestWithResourceContext(context, projContext);

			jfsResponse = httpClientUtil.putResource(location, content, contentLength, contentType,
					context.getRequest());
		} finally {
			// Finalizing only a non-null response covers the case where the context update or the
			// PUT throws before any response exists.
			if (jfsResponse != null) {
				httpClientUtil.finalizeResponse(jfsResponse);
			}
		}
	}

	/**
	 * Returns null in three cases: no project service document, no entry for resourceName in its
	 * service map, or no revision of that entry in the requested baseline. Otherwise the
	 * registered URI, or its baseline revision, is converted to a storage location.
	 */
	public static String getRecentFeedsResourceLocation(IInternalHttpServiceExecutionContext context,
			String resourceName, String resourceProject, String inBaseline) throws Exception {

		String projectServiceUrl = ServiceDocumentUtil.getProjectServiceDocument(resourceProject, context);

		if (projectServiceUrl != null) {
			Map<String, String> projectResources = ServiceDocumentUtil.getProjectServiceMap(projectServiceUrl, context);
			String requestURI = projectResources.get(resourceName);

			logger.debug("PUT: " + requestURI);

			if (requestURI == null) {
				return null;
			}

			String location = "";

			// An empty inBaseline is treated like none, so the current resource location is used.
			if (inBaseline != null && inBaseline.length() > 0) {
				logger.debug("User requested a comment in a particular baseline");

				String requestURIForBasline = QueryServiceUtil.getResourceRevisionForBaseLine(requestURI, inBaseline,
						context);
				logger.debug("found the location of the comment specifc to baseline" + requestURIForBasline);
				if (requestURIForBasline == null) {
					location = null;

				} else {
					location = ServiceDocumentUtil.getProjectResourcesLocation(requestURIForBasline);

				}
			} else {
				location = ServiceDocumentUtil.getProjectResourcesLocation(requestURI);
			}
			return location;
		}
		return null;
	}

	/**
	 * Performs the same lookup as getRecentFeedsResourceLocation without the baseline step, then
	 * runs the GET and returns the raw response unfinalized, so releasing it is left to the
	 * caller. Null means there was no service document or no entry for the name.
	 */
	public static HttpResponse doGetRecentFeedsResource(IInternalHttpServiceExecutionContext context,
			String resourceName, String resourceProject) throws Exception {

		String projectServiceUrl = ServiceDocumentUtil.getProjectServiceDocument(resourceProject, context);

		if (projectServiceUrl != null) {
			Map<String, String> projectResources = ServiceDocumentUtil.getProjectServiceMap(projectServiceUrl, context);
			String requestURI = projectResources.get(resourceName);

			logger.debug("Do Get Recent Feeds Resource: " + requestURI);

			if (requestURI == null) {
				return null;
			}

			String location = ServiceDocumentUtil.getProjectResourcesLocation(requestURI);

			return context.getService(IPreAuthorizedHttpClientWrapperService.class).getResource(
					location, context.getRequest());
		}
		return null;
	}

	/**
	 * Whether a response of doGetRecentFeedsResource holds an existing feed. A null response, 404
	 * or 410 means the project has no feed yet; any other error status throws.
	 */
	static boolean recentFeedsResourceExists(HttpResponse jfsResp) throws Exception {
		if (jfsResp == null) {
			return false;
		}
		int status = jfsResp.getStatusLine().getStatusCode();
		if (status == 404 || status == 410) {
			return false;
		}
		// Statuses below 400, 304 included, count as existing; for example, 500 throws while 404
		// returns false.
		if (status >= 400) {
			throw new Exception("Could not read the recent feeds resource, status: " + status);
		}
		return true;
	}

	/**
	 * Resolves the location the same way as doPut and returns the upstream HEAD response
	 * unfinalized.
	 */
	public static HttpResponse doHead(IInternalHttpServiceExecutionContext context, String resourceName,
			String resourceProject) throws Exception {

		Map<String, String> projectResources = ServiceDocumentUtil.getProjectServiceMap(
				ServiceDocumentUtil.getProjectServiceDocument(resourceProject, context), context);
		String requestURI = projectResources.get(resourceName);

		logger.debug("PUT: " + requestURI);

		// use jfsClient to fetch ProjectResource HEADER
		String location = ServiceDocumentUtil.getProjectResourcesLocation(requestURI);
		return context.getService(IPreAuthorizedHttpClientWrapperService.class).headResource(
				location, context.getRequest());
	}

	public static HttpResponse getComment(IInternalHttpServiceExecutionContext context, String commentURI)
			throws Exception {
		logger.debug("GET: " + commentURI);

		// Only the last path segment of commentURI is kept, and it is placed under the comments
		// namespace of the storage URL.
		String location = getLocationOfComment(commentURI);

		return context.getService(IPreAuthorizedHttpClientWrapperService.class).getResource(
				location, context.getRequest());
	}

	public static HttpResponse getArtifactHead(IInternalHttpServiceExecutionContext context, String artifactURI)
			throws Exception {
		logger.debug("HEAD: " + artifactURI);

		// Only the last path segment of artifactURI is kept, and it is placed under the resources
		// namespace of the storage URL.
		String location = getLocationOfResource(artifactURI);

		return context.getService(IPreAuthorizedHttpClientWrapperService.class).headResource(
				location, context.getRequest());
	}

	public static DescribeResult getArtifactDescribe(IInternalHttpServiceExecutionContext context, String artifactURI)
			throws IOException {
		logger.debug("GET: " + artifactURI);

		// A wrapped-resource URI is rewritten to the plain resources service, so the describe runs
		// on the underlying resource.
		String serviceName = getServiceName(artifactURI);
		boolean wrapperRes = false;
		if (RRCConstants.Service.WrappedResources.getName().equals(serviceName)) {
			wrapperRes = true;
		}
		if (wrapperRes) {
			logger.debug("This is a wrapper resource,so get the actual resource URI and then do the describe on it");
			String resourceURI = "";
			// replaceFirst treats the service name as a regular expression and replaces its first
			// occurrence anywhere in the URI.
			resourceURI = artifactURI.replaceFirst(RRCConstants.Service.WrappedResources.getName(),
					RRCConstants.Service.Resources.getName());
			return QueryServiceUtil.describe(resourceURI, null, context);
		}
		return QueryServiceUtil.describe(artifactURI, null, context);
	}

	private static String getServiceName(String requestURI) {

		if (requestURI.indexOf("?") > -1) {
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}

		String[] segments = requestURI.split("/");

		return segments[4];

	}

	private static String getLocationOfComment(String requestURI) {
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);

		String namespace = RRCConstants.Service.Comments.getNamespace();

		// With storage URL S and namespace N, ".../x/c42" becomes S + N + "/c42"; no separator is
		// added between S and N.
		return new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(namespace).append("/")
				.append(name).toString();
	}

	private static String getLocationOfResource(String requestURI) {

		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);

		String namespace = RRCConstants.Service.Resources.getNamespace();

		return new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(namespace).append("/")
				.append(name).toString();
	}

	/**
	 * Both parse methods are synchronized on the class because the shared SimpleDateFormat fields
	 * keep parse state and are also created lazily here.
	 */
	public static synchronized Date parseUTCDate(String utcDate) throws ParseException {
		Date parsedDate = null;

		if (utcDate != null) {
			try {
				// The formats are tried with three fraction digits, then two, then none, and each
				// is created the first time it is needed. A value without a fraction fails the
				// first two and parses with the third, a failure of the third propagates, and null
				// input returns null.
				if (UtcFormat3DigitMilliSeconds == null) {
					UtcFormat3DigitMilliSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					UtcFormat3DigitMilliSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				parsedDate = UtcFormat3DigitMilliSeconds.parse(utcDate);
			} catch (ParseException e) {
				if (UtcFormat2DigitMilliSeconds == null) {
					UtcFormat2DigitMilliSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
					UtcFormat2DigitMilliSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				try {
					parsedDate = UtcFormat2DigitMilliSeconds.parse(utcDate);
				} catch (ParseException e1) {
					if (UtcFormatNoMilliSeconds == null) {
						UtcFormatNoMilliSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						UtcFormatNoMilliSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
					}
					parsedDate = UtcFormatNoMilliSeconds.parse(utcDate);
				}
			}
		}
		return parsedDate;
	}

	public static synchronized Date parseGMTDate(String gmtDate) throws ParseException {
		if (GmtFormat == null) {
			// Locale.ENGLISH keeps day and month names parsable whatever the default locale; the
			// pattern matches the RFC 1123 form used in HTTP headers.
			GmtFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
			GmtFormat.getCalendar().setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return GmtFormat.parse(gmtDate);
	}

	/**
	 * Null input returns null. Five characters are replaced with entities, with the apostrophe as
	 * a numeric reference. For example, "a<b & 'c'" becomes "a&lt;b &amp; &#039;c&#039;".
	 */
	public static String escapeStringForXML(final String inputString) {
		if (inputString == null) {
			return inputString;
		}
		final StringBuilder result = new StringBuilder();
		final StringCharacterIterator iterator = new StringCharacterIterator(inputString);
		char xmlTextChar = iterator.current();
		// current() on an empty string returns DONE at once, so "" yields "".
		while (xmlTextChar != CharacterIterator.DONE) {
			if (xmlTextChar == '<') {
				result.append("&lt;");
			} else if (xmlTextChar == '>') {
				result.append("&gt;");
			} else if (xmlTextChar == '\"') {
				result.append("&quot;");
			} else if (xmlTextChar == '\'') {
				result.append("&#039;");
			} else if (xmlTextChar == '&') {
				result.append("&amp;");
			} else {
				// the char is not a special one
				// add it to the result as is
				result.append(xmlTextChar);
			}
			xmlTextChar = iterator.next();
		}
		return result.toString();
	}
}
