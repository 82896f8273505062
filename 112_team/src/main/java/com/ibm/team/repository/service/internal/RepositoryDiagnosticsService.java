/*
 * Serves an HTML diagnostics page about the current request whenever the service-relative path
 * starts with "requestInfo", for any of the seven HTTP methods, and passes every other path to the
 * inherited handler. Each perform_* override asks isRequestInfo first. returnRequestInfo then
 * converts the servlet request into an HttpRequest, lets returnRequestParameters fill a response
 * that starts as 200 OK, and copies that response back into the servlet response. The page is
 * built in one buffer, section by section, and most values go through escapeHtml before they are
 * inserted. Negotiation checks for text/html and UTF-8 run before any building and end with a 400
 * error instead of a page.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.internal.app.servlet.util.HttpTransformUtil;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.TeamRawService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;

/**
 * Overrides every HTTP verb hook with the same prefix test, so the diagnostics page answers
 * DELETE, GET, HEAD, OPTIONS, POST, PUT and TRACE alike, while all other paths behave exactly as
 * in TeamRawService.
 */
public class RepositoryDiagnosticsService extends TeamRawService implements IRepositoryDiagnosticsService {

	/**
	 * Matched as a case-sensitive prefix, so "requestInfo", "requestInfo/x" and
	 * "requestInfoAnything" all select the diagnostics page, but "RequestInfo" does not.
	 */
	private static final String REQUEST_INFO = "requestInfo";
	
	@Override
	public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The return after the page is written keeps super.perform_DELETE from also writing to the
		// same response; every other verb hook below follows the same order.
		if (isRequestInfo(uri)) {
			returnRequestInfo(request, response);
			return;
		}
		super.perform_DELETE(uri, request, response);
	}

	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (isRequestInfo(uri)) {
			returnRequestInfo(request, response);
			return;
		}
		super.perform_GET(uri, request, response);
	}
	
	@Override
	public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (isRequestInfo(uri)) {
			returnRequestInfo(request, response);
			return;
		}
		super.perform_HEAD(uri, request, response);
	}
	
	@Override
	public void perform_OPTIONS(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (isRequestInfo(uri)) {
			returnRequestInfo(request, response);
			return;
		}
		super.perform_OPTIONS(uri, request, response);
	}
	
	@Override
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (isRequestInfo(uri)) {
			returnRequestInfo(request, response);
			return;
		}
		super.perform_POST(uri, request, response);
	}
	
	@Override
	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (isRequestInfo(uri)) {
			returnRequestInfo(request, response);
			return;
		}
		super.perform_PUT(uri, request, response);
	}
	
	@Override
	public void perform_TRACE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (isRequestInfo(uri)) {
			returnRequestInfo(request, response);
			return;
		}
		super.perform_TRACE(uri, request, response);
	}
	
	/**
	 * Bridges servlet and HttpCore types so that returnRequestParameters can work only with
	 * HttpRequest and HttpResponse, then writes the result back through the servlet response.
	 */
	private void returnRequestInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// Reads the servlet from TeamServiceContext.getCurrent(), so this only works while a
			// service context is current on the handling thread.
			HttpRequest httpRequest = HttpTransformUtil.createHttpRequest(
					TeamServiceContext.getCurrent().getHttpServlet(), request, response, new BasicHttpParams());
			// The response starts as 200 OK so that returnRequestParameters only has to change it
			// on the two negotiation failures.
			HttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpServletResponse.SC_OK, "OK");
			returnRequestParameters(httpRequest, httpResponse);
			// Runs for both outcomes, so a 400 set by RestService.setError reaches the client the
			// same way a built page does.
			HttpTransformUtil.updateServletResponse(httpRequest, httpResponse, response);
		} catch (HttpException e) {
			// The HttpException becomes an IOException to fit the declared signature of the
			// perform_* hooks; only its message text is carried over.
			throw new IOException(String.format("An HTTP error occurred while servicing the request: %s", e.getMessage()));
		}
	}

	/**
	 * Builds the page from request headers, request params, servlet session data, local host data
	 * and inherited service getters, then sets the body, Content-Length, Content-Type and status
	 * on the given response.
	 */
	private void returnRequestParameters(final HttpRequest request, final HttpResponse response) throws UnsupportedEncodingException {
		
		// return the raw service diagnostics as HTML, using the HTTP APIs only
		
		if (!HttpParseUtil.isMimeTypeAcceptable(request, "text/html", null)) {
			// Any Accept header that does not allow text/html ends here with a 400 and an error
			// body, and nothing else is built.
			final String msg = "Only media type \"text/html\" supported";
			RestService.setError(response, HttpServletResponse.SC_BAD_REQUEST, msg);
			return;
		}
		
		// The same name drives both the Accept-Charset check and the byte encoding below, so the
		// advertised and actual encodings cannot drift apart.
		final String charsetName = "UTF-8";
		if (!HttpParseUtil.isCharsetAcceptable(request, charsetName)) {
			final String msg = String.format("Only encoding type \"%s\" supported", charsetName);
			RestService.setError(response, HttpServletResponse.SC_BAD_REQUEST, msg);
			return;
		}
		
		StringBuffer out = new StringBuffer("<html><body>");
		
		out.append("<h1>Request Information</h1>\n");
		RequestLine requestLine = request.getRequestLine();
		// Prints the request line as method, URI and protocol, for example "GET /x/requestInfo
		// HTTP/1.1".
		out.append(String.format("<p>%s %s %s </p>\n", escapeHtml(requestLine.getMethod()), escapeHtml(requestLine.getUri()), escapeHtml(requestLine.getProtocolVersion().toString())));
		
		out.append("<h2>Header Information</h2>\n");
		out.append("<ul>");
		// Reused for every "name: value" item in the later sections too, not only for headers.
		String headerItemFormat = "<li>%s: %s</li>";
		// Headers come out in getAllHeaders order, so a header sent twice appears as two list
		// items.
		for (Header header : request.getAllHeaders()) {
			String headerName = header.getName();
			out.append(String.format(headerItemFormat, escapeHtml(headerName), escapeHtml(header.getValue())));
		}
		out.append("</ul>");
		
		HttpParams params = request.getParams();
		
		out.append("<h2>Parameter Information</h2>");
		out.append("<ul>");
		// escapeHtml turns a null into the text "null", so parameters the request lacks show as
		// "null" instead of failing.
		out.append(String.format(headerItemFormat, "Context Root Uri", escapeHtml(RequestParams.getContextRootUri(params))));
		out.append(String.format(headerItemFormat, "Context Path", escapeHtml(RequestParams.getContextPath(params))));
		out.append(String.format(headerItemFormat, "Path Info", escapeHtml(RequestParams.getPathInfo(params))));
		HttpHost hostinfo = RequestParams.getHostInfo(params);
		out.append(String.format(headerItemFormat, "Hostinfo hostname", escapeHtml(hostinfo.getHostName())));
		// HttpHost reports -1 when the host carried no explicit port, and that number is printed
		// as is.
		out.append(String.format(headerItemFormat, "Hostinfo port", new Integer(hostinfo.getPort()).toString()));
		out.append(String.format(headerItemFormat, "Hostinfo scheme", escapeHtml(hostinfo.getSchemeName())));
		out.append(String.format(headerItemFormat, "Requesting local address", escapeHtml(RequestParams.getLocalAddress(params))));
		out.append(String.format(headerItemFormat, "Requesting local hostname", escapeHtml(RequestParams.getLocalHostname(params))));
		out.append(String.format(headerItemFormat, "Requesting local port", escapeHtml(RequestParams.getLocalPort(params))));
		out.append(String.format(headerItemFormat, "Requesting remote address", escapeHtml(RequestParams.getRemoteAddress(params))));
		out.append(String.format(headerItemFormat, "Requesting remote hostname", escapeHtml(RequestParams.getRemoteHostname(params))));
		out.append(String.format(headerItemFormat, "Requesting remote port", escapeHtml(RequestParams.getRemotePort(params))));
		out.append(String.format(headerItemFormat, "Requesting remote user", escapeHtml(RequestParams.getRemoteUsername(params))));
		out.append(String.format(headerItemFormat, "Servlet Info", escapeHtml(RequestParams.getServletContainerInfo(params))));
		out.append(String.format(headerItemFormat, "Servlet Name", escapeHtml(RequestParams.getServletName(params))));
		out.append(String.format(headerItemFormat, "Servlet Context", escapeHtml(RequestParams.getServletContextName(params))));
		out.append(String.format(headerItemFormat, "Header charset", escapeHtml(RequestParams.getHttpElementCharset(params))));
		out.append(String.format(headerItemFormat, "Server port", new Integer(RequestParams.getServerPort(params)).toString()));
		out.append(String.format(headerItemFormat, "User Agent", escapeHtml(RequestParams.getUserAgent(params))));
		out.append(String.format(headerItemFormat, "Protocol and Version", escapeHtml(RequestParams.getVersion(params).toString())));
		out.append(String.format(headerItemFormat, "Auth Type", escapeHtml(RequestParams.getAuthType(params))));
		out.append(String.format(headerItemFormat, "App config directory", escapeHtml(RequestParams.getAppConfigDir(params))));
		out.append(String.format(headerItemFormat, "Servlet app data directory", escapeHtml(RequestParams.getAppDataArea(params))));
		out.append(String.format(headerItemFormat, "Bundle app data directory", escapeHtml(RequestParams.getBundleDataArea(params))));
		out.append(String.format(headerItemFormat, "Preferred locale", escapeHtml(RequestParams.getLocale(params).toString())));

		Collection<Locale> locales = RequestParams.getLocales(params);
		StringBuffer buf = new StringBuffer();
		// Every locale is followed by a semicolon, so en_US and fr give "en_US;fr;", and an empty
		// collection gives an empty value.
		for (Locale locale : locales) {
			buf.append(locale.toString());
			buf.append(';');
		}
		out.append(String.format(headerItemFormat, "Listed locales", escapeHtml(buf.toString())));
		out.append("</ul>");
		
		// The whole session section is left out when params carry no servlet request.
		HttpServletRequest servletRequest = (HttpServletRequest)RequestParams.getServletRequest(params);
		if (servletRequest != null) {
			out.append("<h2>Session Information</h2>");
			out.append("<ul>");
			out.append(String.format(headerItemFormat, "Requested sessionId", escapeHtml(servletRequest.getRequestedSessionId())));
			// Booleans and ints are formatted through %s, printing "true", "false" or the number.
			out.append(String.format(headerItemFormat, "Requested sessionId from cookie", servletRequest.isRequestedSessionIdFromCookie()));
			out.append(String.format(headerItemFormat, "Requested sessionId from URL", servletRequest.isRequestedSessionIdFromURL()));
			out.append(String.format(headerItemFormat, "Requested sessionId valid", servletRequest.isRequestedSessionIdValid()));
			// Passing false reads an existing session without creating one, so viewing this page
			// does not start a session.
			HttpSession session = servletRequest.getSession(false);
			// Prints the session object's toString, or "null" when there is no session; the detail
			// items below need a non-null session.
			out.append(String.format(headerItemFormat, "Requested session", escapeHtml(session)));
			if (session != null) {
				out.append(String.format(headerItemFormat, "Session Id", escapeHtml(session.getId())));
				out.append(String.format(headerItemFormat, "New session", session.isNew()));
				// Creation and last-access times are milliseconds since the epoch, wrapped in a
				// Date and written in ISO 8601 form.
				out.append(String.format(headerItemFormat, "Session creation time", DateUtils.formatTimeISO8601(new Date(session.getCreationTime()))));
				out.append(String.format(headerItemFormat, "Session last access", DateUtils.formatTimeISO8601(new Date(session.getLastAccessedTime()))));
				// Per the servlet API, a negative value here means the session never times out.
				out.append(String.format(headerItemFormat, "Session max inactive interval (seconds)", session.getMaxInactiveInterval()));
			}
			out.append("</ul>");
		}
		
		out.append("<h2>Request Attribute Information</h2>");
		out.append("<ul>");
		Map<String, Object> attrMap = RequestParams.getRequestAttributes(params);
		for (Map.Entry<String, Object> entry : attrMap.entrySet()) {
			out.append(String.format(headerItemFormat, escapeHtml(entry.getKey()), escapeHtml(entry.getValue())));
		}
		out.append("</ul>");
		
		out.append("<h2>Request Parameter Information</h2>");
		out.append("<ul>");
		Map<String, String[]> parmMap = RequestParams.getParameterMap(params);
		for (Map.Entry<String, String[]> entry : parmMap.entrySet()) {
			// Multi-valued parameters are joined by catStrings, so a=1&a=2 shows as "a: 1, 2".
			out.append(String.format(headerItemFormat, escapeHtml(entry.getKey()), escapeHtml(catStrings(entry.getValue()))));
		}
		out.append("</ul>");
		
		out.append("<h2>Request Cookies</h2>");
		out.append("<ul>");
		Cookie[] cookies = RequestParams.getCookies(params);
		// A null field, such as the expiry date of a non-persistent cookie, is formatted by %s as
		// "null".
		String formatStr = "<li>Name: %s, Value: %s, Version: %s, Path: %s, Domain: %s, Expiration Date: %s, Comment: %s</li>";
		for (Cookie cookie : cookies) {
			out.append(String.format(formatStr, escapeHtml(cookie.getName()), escapeHtml(cookie.getValue()), cookie.getVersion(), escapeHtml(cookie.getPath()), escapeHtml(cookie.getDomain()), cookie.getExpiryDate(), escapeHtml(cookie.getComment())));
		}
		out.append("</ul>");
		
		out.append("<h2>Context Initialization Parameter Information</h2>");
		out.append("<ul>");
		Map<String, String> contextInitParmMap = RequestParams.getContextInitParms(params);
		for (Map.Entry<String, String> entry : contextInitParmMap.entrySet()) {
			out.append(String.format(headerItemFormat, escapeHtml(entry.getKey()), escapeHtml(entry.getValue())));
		}
		out.append("</ul>");
		
		out.append("<h2>Context Attribute Information</h2>");
		out.append("<ul>");
		Map<String, Object> contextAttrMap = RequestParams.getContextAttributes(params);
		for (Map.Entry<String, Object> entry : contextAttrMap.entrySet()) {
			out.append(String.format(headerItemFormat, escapeHtml(entry.getKey()), escapeHtml(entry.getValue())));
		}
		out.append("</ul>");
		
		out.append("<h2>Local InetAddress Information</h2>");
		// On UnknownHostException the heading stays, and one line of message text takes the place
		// of the list.
		try {
			InetAddress localHost = InetAddress.getLocalHost();
		    out.append("<ul>");
			out.append(String.format(headerItemFormat, "IP Address", localHost.getHostAddress()));
			out.append(String.format(headerItemFormat, "Canonical Hostname", escapeHtml(localHost.getCanonicalHostName())));
			out.append(String.format(headerItemFormat, "Hostname", escapeHtml(localHost.getHostName())));
			out.append(String.format(headerItemFormat, "Is Any Local Address", localHost.isAnyLocalAddress()));
			out.append(String.format(headerItemFormat, "Is Link Local Address", localHost.isLinkLocalAddress()));
			out.append(String.format(headerItemFormat, "Is Loopback Address", localHost.isLoopbackAddress()));
			out.append(String.format(headerItemFormat, "Is Site Local Address", localHost.isSiteLocalAddress()));
			out.append(String.format(headerItemFormat, "Is Multi-cast Address", localHost.isMulticastAddress()));
			out.append("</ul>");
		} catch (UnknownHostException e) {
			out.append(String.format("Unable to determine Inet information due to UnknownHostException: %s", escapeHtml(e.getMessage())));
		}
		
		// These values come from the inherited service getters, not from the request, and are
		// printed with the same escaping.
		out.append("<h2>AbstractService Information</h2>");
		out.append("<ul>");
		out.append(String.format(headerItemFormat, "Component Id", escapeHtml(getComponentId())));
		out.append(String.format(headerItemFormat, "Local Server URL", escapeHtml(getLocalServerURL())));
		out.append(String.format(headerItemFormat, "Public Repository URL", escapeHtml(getPublicRepositoryURL())));
		out.append(String.format(headerItemFormat, "Repository Context Root", escapeHtml(getRepositoryContextRoot())));
		out.append(String.format(headerItemFormat, "Request Repository URL", escapeHtml(getRequestRepositoryURL())));
		out.append("</ul>");
		
		// The entity is attached before its content exists; the content is set last, after headers
		// and status.
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		
		// Content-Length counts encoded bytes, not characters: "é" is one char but two UTF-8
		// bytes, so it adds 2.
		byte[] bytes = EncodingUtils.getBytes(out.toString(), charsetName);
		response.setHeader(new BasicHeader("Content-Length", new Integer(bytes.length).toString()));
		response.setHeader(new BasicHeader("Content-Type", "text/html"));

		// Sets 200 again, so a successful build always reports OK whatever status the response
		// held before.
		response.setStatusCode(HttpServletResponse.SC_OK);

		outEntity.setContent(new ByteArrayInputStream(bytes));
	}
	
	/**
	 * Joins values with ", ": null gives "", an empty array gives "", and {"a","b"} gives "a, b";
	 * a null element is appended as the text "null".
	 */
	private static String catStrings(String[] strings) {
		if (strings == null) return "";
		
		StringBuffer buf = new StringBuffer();
		// first suppresses the separator before the initial element only, so there is no leading
		// or trailing ", ".
		boolean first = true;
		
		for(String str : strings) {
			if (!first) buf.append(", ");
			first = false;
			buf.append(str);
		}
		
		return buf.toString();
	}
	
	// escapes request-supplied text before it is written into the HTML page
	private static String escapeHtml(Object value) {
		// "&" is replaced first so the ampersands added by later replacements are not escaped
		// again; "<a&b>" becomes "&lt;a&amp;b&gt;". Any object goes through String.valueOf, so
		// null becomes "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Receives the uri passed to the perform_* hooks and only checks its start against
	 * REQUEST_INFO.
	 */
	private static boolean isRequestInfo(String pathInfo) {
		return pathInfo.startsWith(REQUEST_INFO);
	}
}
