/*
 * Handles the baselines resource by forwarding requests to the JFS baselines service. A delete
 * takes the baseline URL from a query parameter, checks permissions on the baseline's project and
 * forwards a conditional delete. HEAD maps the last path segment onto the configured baselines
 * URL. Creation runs through POST, or through a GET carrying a date parameter; it builds a JFS
 * query from the date and the request's project and posts an empty body. Each forwarded call
 * checks the JFS status, copies headers and status back, and finalizes the JFS response in a
 * finally block; PUT is refused.
 */
package com.ibm.rdm.fronting.server.services.baselines.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.baselines.BaselinesService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.net.URLEncoder;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.eclipse.osgi.util.NLS;

public class BaselineServiceInternal extends InternalDomainServiceBase {

	public BaselineServiceInternal() {
		super();
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);

		String location = null;

		Map<String, String[]> params = RequestUtils
				.getParameterMap(frontingServerRequest);
		String[] baselineParam = params.get("baseline");
		// Requests without a non-empty "baseline" parameter fail as bad requests before any remote
		// call; only the first value is used.
		if (baselineParam != null && baselineParam.length > 0) {
			location = baselineParam[0];
		}
		if (location == null) {
			throw RRSException.newBadRequestParametersException();
		}
		
		// The project owning the baseline is resolved from the baseline's URL, so permissions are
		// checked against that project.
		ProjectContext projectContext = new ProjectContext(context
				.getService(IProjectAreaService.class).getProjectForResource(
						location, context));

		// A delete carries no request body, hence null.
		checkPermissions(context, projectContext, null);

		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);

		Header ifMatchHeader = frontingServerRequest.getFirstHeader("If-Match");

		HttpResponse jfsResponse = null;
		// The client's If-Match ETag is passed through so the delete fails on a stale version;
		// without one, "*" matches whatever version JFS holds.
		if (ifMatchHeader != null) {
			String eTag = ifMatchHeader.getValue();
			jfsResponse = httpClient.deleteResource(location, eTag,
					frontingServerRequest);
		} else {
			jfsResponse = httpClient.deleteResource(location, "*",
					frontingServerRequest);
		}

		try {
			// Only 200 counts as success; any other status, including other 2xx codes, becomes an
			// UnexpectedResponseException.
			if (HttpStatus.SC_OK != jfsResponse.getStatusLine()
					.getStatusCode()) {
				throw new UnexpectedResponseException(jfsResponse);
			}

			// now we need to set the remaining headers from the JFS response,
			// including the ones we already set.
			HttpClientUtil.setResponseHeaders(frontingServerResponse,
					jfsResponse, requestURI);

			// also need to respond with the same status code that JFS
			// responded with.
			frontingServerResponse.setStatusLine(jfsResponse.getStatusLine());

		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		//map getting baseline requests to post requests
		Map<String, String[]> params = RequestUtils.getParameterMap(context
				.getRequest());
		// A present date parameter routes the GET to the create path whatever its value, so such a
		// GET creates a baseline just as a POST would.
		if (params.get("date") != null) {
			doPostInternal(context);

		} else {
			super.doGetInternal(context);
		}

	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		// The name is the text after the last slash with any fragment dropped:
		// ".../baselines/b1#x" gives "b1".
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		String[] nameFragmentSplit = name.split("#");
		name = nameFragmentSplit[0];

		String location = Config.getInstance().getJFSBaselinesUrl() + "/"
				+ name;

		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);

		HttpResponse jfsResponse = httpClient
				.headResource(location, frontingServerRequest);

		try {
			if (HttpStatus.SC_OK != jfsResponse.getStatusLine()
					.getStatusCode()) {
				throw new UnexpectedResponseException(jfsResponse);
			}
			// now we need to set the remaining headers from the JFS response,
			// including the ones we already set.
			HttpClientUtil.setResponseHeaders(frontingServerResponse,
					jfsResponse, requestURI);

			// also need to respond with the same status code that JFS
			// responded with.
			frontingServerResponse.setStatusLine(jfsResponse.getStatusLine());

		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}

	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();
		
		Map<String, String[]> params = RequestUtils.getParameterMap(request);


		String date = null;
		String projectUrl = null;
		String title = null;
		String description = null;
		
		// The owning project comes from the request itself; without it the request is rejected
		// before permissions are checked.
		ProjectContext projectContext = new ProjectContext(request);
		projectUrl = projectContext.getOwningContextUrl();

		if (projectUrl == null) {
			throw RRSException
					.newBadRequestException(ServerMessages.Baseline_Create_Missing_Param);
		}
		
		// Baselines are created purely from URL parameters, so an empty body is both checked for
		// permissions and posted with length 0.
		byte[] postBody = new byte[0];

		checkPermissions(context, projectContext, postBody);

		// the date is mandatory
		if (params.get("date") != null && params.get("date").length > 0) {
			// The value must parse as an XML Schema lexical date; it is then wrapped as a typed
			// dc:issued literal for the JFS query.
			String dateValue = params.get("date")[0];
			if (dateValue == null || !isXmlDateValue(dateValue)) {
				throw RRSException.newBadRequestParametersException();
			}
			date = "dc:issued=\"" + dateValue + "^^http://www.w3.org/2001/XMLSchema#dateTime\"";
		}

		
		// remaining are optional
		if (params.get("title") != null && params.get("title").length > 0) {
			title = params.get("title")[0];
			// A title holding characters XML cannot carry is rejected with the offending value in
			// the message, before it is URL-encoded.
			if( ! XMLUtil.testBadXmlCharacters(title) ) {
				throw RRSException.newBadRequestException(NLS.bind(ServerMessages.Baseline_Bad_Xml_Character,
						new String[] {title}));
			}
			// Encoding is needed because the title is appended raw after "&title=" in the query
			// string.
			title = URLEncoder.encode(title, CharSet.Utf8.toString());
		}
		if (params.get("description") != null
				&& params.get("description").length > 0) {
			description = params.get("description")[0];
			if( ! XMLUtil.testBadXmlCharacters(description) ) {
				throw RRSException.newBadRequestException(NLS.bind(ServerMessages.Baseline_Bad_Xml_Character,
						new String[] {description}));
			}
			description = URLEncoder.encode(description, CharSet.Utf8.toString());
		}

		// This check comes after the title and description checks, so a bad title is reported even
		// when the date is also missing.
		if (date == null) {
			throw RRSException
					.newBadRequestException(ServerMessages.Baseline_Create_Missing_Param);
		}

		// The date clause and the project filter are encoded together as the single value of the
		// request parameter.
		String queryString = URLEncoder.encode(date + " and jazz:resourceContext=<" + projectUrl + ">", CharSet.Utf8.toString());
		
		StringBuffer baselinesUrl = new StringBuffer(Config.getInstance()
				.getJFSBaselinesUrl());
		baselinesUrl.append("?request=");
		baselinesUrl.append(queryString); 

		if (title != null) {
			baselinesUrl.append("&title=" + title);
		}
		if (description != null) {
			baselinesUrl.append("&description=" + description);
		}
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		HttpResponse jfsStorageResponse = null;
		try {
			BaselinesService.logger.debug("CRRRS4120I   POST baseline request:  " + baselinesUrl.toString() );
			jfsStorageResponse = httpClient.postResource(
					baselinesUrl.toString(), postBody, 0,
					HttpContentTypes.RdfXml.getMimeType(), null, request);
			if (jfsStorageResponse != null)  {
				BaselinesService.logger.debug("CRRRS4120I   baseline response:  " + jfsStorageResponse.getStatusLine().getStatusCode() );
			}
			// Both 201 and 202 count as success; for any other status the body is read and carried
			// in the exception.
			if (jfsStorageResponse != null && jfsStorageResponse.getStatusLine().getStatusCode() != 202
					&& jfsStorageResponse.getStatusLine().getStatusCode() != 201) {
				String response = StreamUtil.readStream( jfsStorageResponse.getEntity().getContent() );
				throw new UnexpectedResponseException( response, response, jfsStorageResponse);
			}

			// Headers and status are copied only when JFS supplies a Location header; its value is
			// passed where the other methods pass the request URI.
			Header header = jfsStorageResponse.getFirstHeader("Location");
			if (header != null) {
				HttpClientUtil.setResponseHeaders(frontingServerResponse,
						jfsStorageResponse, header.getValue());
				int rc = jfsStorageResponse.getStatusLine().getStatusCode();
				// A 202 from JFS is reported to the client as 201.
				if (rc == HttpStatus.SC_CREATED
						|| rc == HttpStatus.SC_ACCEPTED) {
					// both 201 and 202 are reported to the client as 201
					rc = HttpStatus.SC_CREATED;
				}

				String reason = jfsStorageResponse.getStatusLine()
						.getReasonPhrase();
				ProtocolVersion version = jfsStorageResponse.getStatusLine()
						.getProtocolVersion();

				// The status line keeps the JFS protocol version and reason phrase but carries the
				// mapped code.
				frontingServerResponse.setStatusLine(version, rc, reason);
				frontingServerResponse.setStatusCode(rc);
			}
		} finally {
			httpClient.finalizeResponse(jfsStorageResponse);
		}

	}

	/**
	 * Returns true when DatatypeFactory accepts the string as a lexical XML calendar value and
	 * false when it throws IllegalArgumentException; a factory configuration failure propagates to
	 * the caller instead.
	 */
	private static boolean isXmlDateValue(String value)
			throws DatatypeConfigurationException {
		try {
			DatatypeFactory.newInstance().newXMLGregorianCalendar(value);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// Baselines are not updated in place, so PUT always fails as method not allowed.
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Baselines;
	}

	@Override
	public boolean requiresLicenseCheck() {
		// Unlike the admin home service, baseline requests require a license check.
		return true;
	}

}
