/*
 * Wraps a commons HttpClient to send GET, HEAD, PUT, POST, DELETE, form and multipart requests to
 * a repository. Each perform method follows the same steps: it builds the method object with
 * createConnection, applies the caller's headers, runs it through executeHttpMethod, wraps the
 * result in a RestResponse and releases the connection in a finally block. executeHttpMethod adds
 * tracing and cookie headers, logs each exchange through HttpLogService and answers 302 or 401 by
 * logging in through the repository's login handler. The static set authenticatedClients is shared
 * by every instance. Clients in the set run without a lock, and all other clients are serialized
 * per HttpClient until a login succeeds.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.client.api.util.AuthenticationException;
import com.ibm.rdm.client.api.util.JFSRepository;
import com.ibm.rdm.fronting.server.common.log.HttpLogService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.log4j.NDC;

public class RRCRestClient {

	/**
	 * Shared instance that uses the default settings, with usePrivateHeader left true.
	 */
	public static final RRCRestClient INSTANCE = new RRCRestClient();

	/**
	 * Read by preExecute: when true, GET requests on a JFSRepository are rewritten to the proxied
	 * URI before they are sent.
	 */
	public static boolean useRedirect = false;

	// Indicates whether requests are marked with the private request-type header
	public boolean usePrivateHeader = true;

	public RRCRestClient() {
	}

	public RRCRestClient(boolean usePriv) {
		usePrivateHeader = usePriv;
	}

	/**
	 * Adds only a forwarding constructor to the package-level RestResponse.
	 */
	public class RestResponse extends com.ibm.rdm.client.api.RestResponse {

		public RestResponse(HttpMethod responseMethod) throws IOException {
			super(responseMethod);
		}

	}

	/**
	 * setRequestHeader replaces any header of the same name already on the method; a null map adds
	 * nothing.
	 */
	private static void applyRequestHeader(HttpMethodBase conn,
			Map<String, String> requestHeaderAttributes) {
		if (requestHeaderAttributes != null) {
			final Set<String> keys = requestHeaderAttributes.keySet();
			for (String headerName : keys) {
				conn
						.setRequestHeader(headerName, requestHeaderAttributes
								.get(headerName));
			}
		}
	}

	/**
	 * Redirects are turned off so that a 302 reaches executeHttpMethod, which handles it as an
	 * authentication challenge. The URI is parsed as already escaped, so the caller must pass a
	 * percent-encoded url; if parsing fails, the stack trace is printed and a null URI is set.
	 */
	private static HttpMethodBase createConnection(HTTP.Method requestMethod,
			String url) throws IOException {
		HttpMethodBase conn = null;
		if (requestMethod == HTTP.Method.GET) {
			conn = new GetMethod();
		} else if (requestMethod == HTTP.Method.PUT) {
			conn = new PutMethod();
		} else if (requestMethod == HTTP.Method.DELETE) {
			conn = new DeleteMethod();
		} else if (requestMethod == HTTP.Method.HEAD) {
			conn = new HeadMethod();
		} else if (requestMethod == HTTP.Method.POST) {
			conn = new PostMethod();
		}
		conn.setFollowRedirects(false);

		URI uri = null;
		try {
			uri = new URI(url, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		conn.setURI(uri);

		return conn;
	}

	/**
	 * Decodes with the platform default charset and turns every line ending into '\n', adding one
	 * after the last line too: "a\r\nb" becomes "a\nb\n", and an empty stream gives "".
	 */
	public static String readStream(InputStream stream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		String line;
		StringBuilder buffer = new StringBuilder();
		while ((line = in.readLine()) != null) {
			buffer.append(line);
			buffer.append('\n');
		}
		return buffer.toString();
	}

	/**
	 * Reads the stream to its end and then closes it; a null stream is ignored.
	 */
	public static void flushStream(InputStream stream) throws IOException {
		if(stream == null){
			return;
		}
		readStream(stream);
		stream.close();
	}

	/**
	 * The response is wrapped before releaseConnection runs; if executeHttpMethod throws,
	 * responseMethod stays null and nothing is released here.
	 */
	public RestResponse performDelete(IRequirementsRepository repository,
			String url, Map<String, String> requestHeaderAttributes)
			throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {
			conn = createConnection(HTTP.Method.DELETE, url);
			applyRequestHeader(conn, requestHeaderAttributes);
			responseMethod = executeHttpMethod(repository, conn, url);

			return new RestResponse(responseMethod);
		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}

	public RestResponse performGet(IRequirementsRepository repository,
			String url, Map<String, String> requestHeaderAttributes)
			throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {

			conn = createConnection(HTTP.Method.GET, url);
			applyRequestHeader(conn, requestHeaderAttributes);
			responseMethod = executeHttpMethod(repository, conn, url);
			return new RestResponse(responseMethod);

		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}

	public RestResponse performHead(IRequirementsRepository repository,
			String url) throws IOException {
		return performHead(repository, url, null);
	}

	public RestResponse performHead(IRequirementsRepository repository,
			String url, Map<String, String> requestHeaderAttributes)
			throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {

			conn = createConnection(HTTP.Method.HEAD, url);
			applyRequestHeader(conn, requestHeaderAttributes);
			responseMethod = executeHttpMethod(repository, conn, url);
			return new RestResponse(responseMethod);

		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}

	public RestResponse performPost(IRequirementsRepository repository,
			String url, InputStream contents, String contentType,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {
			conn = createConnection(HTTP.Method.POST, url);
			// The cast holds because createConnection returns a PostMethod for POST.
			PostMethod post = (PostMethod) conn;
			applyRequestHeader(conn, requestHeaderAttributes);

			RequestEntity requestEntity = new InputStreamRequestEntity(
					contents, contentType);
			post.setRequestEntity(requestEntity);
			responseMethod = executeHttpMethod(repository, conn, url);
			return new RestResponse(responseMethod);

		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}

	public RestResponse performFormPostWithAttachment(
			IRequirementsRepository repository, String url,
			Map<String, String> formParameters,
			Map<String, String> requestHeaderAttributes, String atatchmentName,
			ByteArrayPartSource attachment) throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {
			conn = createConnection(HTTP.Method.POST, url);
			PostMethod post = (PostMethod) conn;
			applyRequestHeader(conn, requestHeaderAttributes);

			// Slot 0 holds the attachment, so the array has one more slot than there are
			// parameters. Each parameter is also added with addParameter as well as being sent as
			// a StringPart.
			Part[] parts = new Part[formParameters.keySet().size() + 1];
			parts[0] = new FilePart(atatchmentName, attachment);
			int c = 1;
			for (String formParameterKey : formParameters.keySet()) {
				String parameterValue = formParameters.get(formParameterKey);
				post.addParameter(formParameterKey, parameterValue);
				parts[c++] = new StringPart(formParameterKey, parameterValue);
			}

			MultipartRequestEntity multipartRequestEntity = new MultipartRequestEntity(
					parts, post.getParams());

			post.setRequestEntity(multipartRequestEntity);
			responseMethod = executeHttpMethod(repository, conn, url);
			return new RestResponse(responseMethod);

		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}

	public RestResponse performFormPutWithAttachment(
			IRequirementsRepository repository, String url,
			Map<String, String> formParameters,
			Map<String, String> requestHeaderAttributes, String atatchmentName,
			ByteArrayPartSource attachment) throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {
			conn = createConnection(HTTP.Method.PUT, url);
			// Each form value is stored in the method's HttpMethodParams, which are then passed to
			// MultipartRequestEntity; the same values are also sent as StringParts after the
			// attachment.
			PutMethod post = (PutMethod) conn;
			applyRequestHeader(conn, requestHeaderAttributes);

			Part[] parts = new Part[formParameters.keySet().size() + 1];
			parts[0] = new FilePart(atatchmentName, attachment);
			int c = 1;
			for (String formParameterKey : formParameters.keySet()) {
				String parameterValue = formParameters.get(formParameterKey);
				post.getParams().setParameter(formParameterKey, parameterValue);
				parts[c++] = new StringPart(formParameterKey, parameterValue);
			}

			MultipartRequestEntity multipartRequestEntity = new MultipartRequestEntity(
					parts, post.getParams());

			post.setRequestEntity(multipartRequestEntity);
			responseMethod = executeHttpMethod(repository, conn, url);
			return new RestResponse(responseMethod);

		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}

	public RestResponse performMultipartFormPost(
			IRequirementsRepository repository, String url,
			Map<String, String> formParameters,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {
			conn = createConnection(HTTP.Method.POST, url);
			PostMethod post = (PostMethod) conn;
			applyRequestHeader(conn, requestHeaderAttributes);

			// There is no attachment here, so the parts start at index 0 and there is one part per
			// parameter.
			Part[] parts = new Part[formParameters.keySet().size()];
			int c = 0;
			for (String formParameterKey : formParameters.keySet()) {
				String parameterValue = formParameters.get(formParameterKey);
				post.getParams().setParameter(formParameterKey, parameterValue);
				parts[c++] = new StringPart(formParameterKey, parameterValue);
			}

			MultipartRequestEntity multipartRequestEntity = new MultipartRequestEntity(
					parts, post.getParams());

			post.setRequestEntity(multipartRequestEntity);
			responseMethod = executeHttpMethod(repository, conn, url);
			return new RestResponse(responseMethod);

		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}

	/**
	 * Sends the parameters as an ordinary form body; formParameters must not be null, since its
	 * keySet is read directly.
	 */
	public RestResponse performFormPost(IRequirementsRepository repository,
			String url, Map<String, String> formParameters,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {
			conn = createConnection(HTTP.Method.POST, url);
			PostMethod post = (PostMethod) conn;
			applyRequestHeader(conn, requestHeaderAttributes);

			for (String formParameterKey : formParameters.keySet()) {
				String parameterValue = formParameters.get(formParameterKey);
				post.addParameter(formParameterKey, parameterValue);
			}
			responseMethod = executeHttpMethod(repository, conn, url);
			return new RestResponse(responseMethod);

		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}

	/**
	 * Each array element becomes a repeated parameter of the same name, so {"id": ["1","2"]} sends
	 * id=1 and id=2.
	 */
	public RestResponse performFormPostMultiParams(
			IRequirementsRepository repository, String url,
			Map<String, String[]> formParameters,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {
			conn = createConnection(HTTP.Method.POST, url);
			PostMethod post = (PostMethod) conn;
			applyRequestHeader(conn, requestHeaderAttributes);

			for (String formParameterKey : formParameters.keySet()) {
				String[] parameterValues = formParameters.get(formParameterKey);
				for (String parameterValue : parameterValues) {
					post.addParameter(formParameterKey, parameterValue);
				}
			}
			responseMethod = executeHttpMethod(repository, conn, url);
			return new RestResponse(responseMethod);

		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}


	public RestResponse performPut(IRequirementsRepository repository,
			String url, InputStream contents, String contentType,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpMethodBase conn = null;
		HttpMethod responseMethod = null;
		try {
			conn = createConnection(HTTP.Method.PUT, url);
			PutMethod put = (PutMethod) conn;
			applyRequestHeader(conn, requestHeaderAttributes);

			RequestEntity requestEntity = new InputStreamRequestEntity(
					contents, contentType);
			put.setRequestEntity(requestEntity);

			responseMethod = executeHttpMethod(repository, conn, url);
			return new RestResponse(responseMethod);

		} finally {
			if (responseMethod != null) {
				responseMethod.releaseConnection();
			}
		}
	}

	private HttpMethod executeHttpMethod(IRequirementsRepository repository,
			HttpMethod conn, String url) throws HttpException, IOException {
		int responseCode = -1;
		try {
			// In case a Request-URI has been added to the connection method
			// from a previous loop, remove it prior to adding the new Request-URI value
			conn.removeRequestHeader("Request-URI");
		} catch(Exception e) {};
			// Puts the caller's url in a header, before any proxy rewrite that preExecute may
			// apply.
			conn.addRequestHeader("Request-URI", url);
		if (usePrivateHeader) {
			conn.addRequestHeader("DoorsRP-Request-Type", "private");
		}
		// A correlation id is generated only when the caller supplied none: the log4j NDC text
		// followed by System.nanoTime(). A retry through recursion keeps the first id.
		if (conn.getRequestHeader("X-com-ibm-rdm-request-correlation-id") == null) {
			conn.addRequestHeader("X-com-ibm-rdm-request-correlation-id", NDC
					.get()
					+ String.valueOf(System.nanoTime()));
		}

		HttpClient httpClient = repository.getHttpClient();
		conn.addRequestHeader("Accept-Encoding", "gzip");

		// Only on a non-secure protocol, each cookie in the client state is also sent as its own
		// explicit Cookie header, with the path defaulting to "/". For example, cookie sid=abc
		// with no path gives sid=abc; $Path="/".
		boolean isSecure = httpClient.getHostConfiguration().getProtocol()
				.isSecure();
		if (!isSecure) {
			Cookie[] cookiesToAdd = httpClient.getState().getCookies();
			if (cookiesToAdd != null) {
				for (Cookie cookie : cookiesToAdd) {
					String path = cookie.getPath() != null ? cookie.getPath()
							: "/";
					conn.addRequestHeader("Cookie", String.format(
							"%s=%s; $Path=\"%s\"", cookie.getName(), cookie
									.getValue(), path));
				}
			}
		}
		String token;
		// Fast path for clients known to be authenticated, with no lock. On 302 or 401 the client
		// is dropped from the set and the same method is sent again; that call takes the locked
		// branch, where the login handler can run.
		if (authenticatedClients.contains(httpClient)) {
			token = preExecute(repository, conn);
			responseCode = httpClient.executeMethod(conn);
			postExecute(conn, responseCode, token);
			// Token has expired, or has very short-lived life to cause an
			// authentication redirection
			if (responseCode == 302 || responseCode == 401) {
				conn.releaseConnection();
				authenticatedClients.remove(httpClient);
				return executeHttpMethod(repository, conn, url);
			}
		} else {
			// Locking on the HttpClient means only one thread at a time sends an unauthenticated
			// request or login through a given client.
			synchronized (httpClient) {
				token = preExecute(repository, conn);
				responseCode = httpClient.executeMethod(conn);
				postExecute(conn, responseCode, token);
				// A login is tried only when the repository has a login handler. The authenticated
				// method it returns is executed and replaces conn, so the Date header and the
				// returned method both come from that request. An AuthenticationException is
				// logged and thrown again with its localized message.
				if ((responseCode == 302 || responseCode == 401)
						&& repository.getLoginHandler() != null) {
					conn.releaseConnection();
					try {
						HttpMethod authenticatedConn = repository
								.getLoginHandler().authenticate(repository,
										conn);
						responseCode = repository.getHttpClient()
								.executeMethod(authenticatedConn);
						conn = authenticatedConn;
					} catch (AuthenticationException ex) {
						Activator.LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
						throw new AuthenticationException(ex
								.getLocalizedMessage());
					}
				}
				// The client is still unauthenticated, so it is not added to the set and the 302
				// or 401 response goes back to the caller.
				if (responseCode == 302 || responseCode == 401) {
					// go no further
				} else {
					// The client joins the fast path only when its state holds a cookie named
					// jfs-oauth-access-token0; otherwise later requests keep taking the lock.
					boolean isAuthenticatedWithRRSOauthTokenCookie = false;
					Cookie[] cookies = httpClient.getState().getCookies();
					if (cookies != null) {
						for (Cookie cookie : cookies) {
							if (cookie.getName().equals(
									"jfs-oauth-access-token0")) {
								isAuthenticatedWithRRSOauthTokenCookie = true;
								break;
							}
						}
					}
					if (isAuthenticatedWithRRSOauthTokenCookie) {
						authenticatedClients.add(httpClient);
					}
				}
			}
		}
		// The Date of the last response is the repository's server time.
		Header date = conn.getResponseHeader("Date");
		if (date != null) {
			try {
				// A Date that does not parse is ignored, and the repository keeps its previous
				// server time.
				repository.setServerTime(DateUtil.parseDate(date.getValue()));
			} catch (DateParseException e) {
			}
		}
		return conn;
	}

	/**
	 * Static and synchronized, so every instance and thread shares the same view of which clients
	 * skip the lock.
	 */
	private static final Collection<HttpClient> authenticatedClients = Collections
			.synchronizedCollection(new HashSet<HttpClient>());

	public static boolean isAuthenticated(HttpClient client) {
		return authenticatedClients.contains(client);
	}

	/**
	 * Clears the cookies and removes the client from the set, so its next request goes through the
	 * locked branch again.
	 */
	public static void deauthenticateClient(HttpClient client) {
		client.getState().clearCookies();
		authenticatedClients.remove(client);
	}

	/**
	 * Starts a log capture and returns its token, or null if any step throws. The request body is
	 * captured, decoded as UTF-8, only for entity methods whose entity is repeatable and has a
	 * non-zero length. It is left empty for URIs that contain /j_security_check or resources/rrc,
	 * or that end with resources.
	 */
	private static String preExecute(IRequirementsRepository repo, HttpMethod conn) {
		String requestbody = "";
		try {
			if (conn.getURI().toString().contains("/j_security_check")
					|| conn.getURI().toString().endsWith("resources")) {
				requestbody = "";
			}
			else if (conn.getURI().toString().contains("resources/rrc")) {
				requestbody = "";
			}
			else if (conn instanceof EntityEnclosingMethod) {
				EntityEnclosingMethod eem = (EntityEnclosingMethod) conn;
				if (eem.getRequestEntity() != null
						&& eem.getRequestEntity().getContentLength() != 0) {
					if(eem.getRequestEntity().isRepeatable()){
						ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
						eem.getRequestEntity().writeRequest(bytesOutputStream);
						requestbody = bytesOutputStream.toString("UTF-8");
					}
				}
				
			}
			// The rewrite changes the method itself, so both the logged URI and the request that
			// is sent use the proxied address.
			if (useRedirect && conn instanceof GetMethod && repo instanceof JFSRepository) {
				URI uri = ((JFSRepository)repo).getProxiedURI(conn.getURI());
				conn.setURI(uri);
			}
			String token = HttpLogService.getService().captureStart(
					new String[] { conn.getURI().toString(), conn.getName(),
							requestbody });
			return token;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Ends the capture for the token with the status code and the response Content-Type as
	 * "Content-Type:value", or an empty string when the response has no such header.
	 */
	private static void postExecute(HttpMethod conn, int responsecode,
			String token) {
		Header contenttype = conn.getResponseHeader("Content-Type");
		String ctype = "";
		if (null != contenttype) {
			ctype = contenttype.getName() + ":" + contenttype.getValue();
		}
		Header[] hs = conn.getRequestHeaders();
		String hstrs = "";
		for (int i = 0; i < hs.length; i++) {
			hstrs += hs[i].getName() + ":" + hs[i].getValue();
			hstrs += ";";
		}
		HttpLogService.getService().captureEnd(token,
				new String[] { responsecode + "", ctype });
	}
}
