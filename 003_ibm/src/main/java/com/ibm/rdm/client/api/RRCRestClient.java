/*
 * Sends HTTP requests to a requirements repository through Apache HttpClient and wraps each answer
 * in a RestResponse. Every perform method builds the request with createConnection, adds the
 * caller's headers through applyRequestHeader, attaches a body if it has one, and passes the
 * request to executeHttpMethod. That method adds fixed headers, logs the start and end through
 * HttpLogService, and runs the request on the repository's client. On a 401 it switches to a JSA
 * handshake, which follows the challenge with manual GETs and stores Set-Cookie values in the
 * per-instance jsaCookies map for later handshakes.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.log.HttpLogService;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.NDC;

public class RRCRestClient {

	/**
	 * Shared instance with default settings: the private header is on and redirects are not
	 * followed. Every caller that goes through it also shares its jsaCookies map.
	 */
	public final static RRCRestClient INSTANCE = new RRCRestClient();

	/**
	 * When true, executeHttpMethod marks each request with the DoorsRP-Request-Type private
	 * header.
	 */
	public boolean usePrivateHeader = true;

	/**
	 * Copied into each request's params by createConnection. It also decides whether the last
	 * request of a JSA handshake carries Basic authorization.
	 */
	private boolean isRedirecting = false;
	/**
	 * Cookie name to value pairs gathered from Set-Cookie headers during JAS handshakes. They live
	 * as long as this instance and are sent on later handshake requests. While the map is
	 * non-empty, Basic authorization is no longer added.
	 */
	private Map<String, String> jsaCookies = new HashMap<String, String>();

	public RRCRestClient() {
		super();
	}

	public RRCRestClient(boolean usePrivateHeader) {
		super();
		this.usePrivateHeader = usePrivateHeader;
	}

	public RRCRestClient(boolean usePrivateHeader, boolean isRedirecting) {
		this(usePrivateHeader);
		this.isRedirecting = isRedirecting;
	}

	/**
	 * Only the JfsQueryScopeConfiguration header, matched without regard to case, is sent as
	 * several header values.
	 */
	private static boolean shouldSplitHeader(String name) {
		return "JfsQueryScopeConfiguration".equalsIgnoreCase(name);
	}

	/**
	 * Adds every entry as a request header after sanitizing both name and value. A null map adds
	 * nothing. For the split header, a value such as "a,b" becomes two headers with the same name,
	 * "a" and "b". Values are not trimmed after the split.
	 */
	private static void applyRequestHeader(HttpRequest method, Map<String, String> requestHeaderAttributes) {
		if (requestHeaderAttributes != null) {
			Set<String> keys = requestHeaderAttributes.keySet();
			for (String headerName : keys) {
				String name = SecurityUtil.sanitizeHeader(headerName);
				String value = SecurityUtil.sanitizeHeader(requestHeaderAttributes.get(headerName));
				String[] values = shouldSplitHeader(headerName) ? value.split(",") : new String[] { value };
				for (String v : values) {
					method.addHeader(name, v);
				}
			}
		}
	}

	/**
	 * Maps the method enum onto the matching HttpClient request class. Each request gets a fresh
	 * params object, so redirect handling follows isRedirecting instead of client defaults. When
	 * that flag is false, a 3xx answer comes back to the caller unchanged.
	 */
	private HttpRequest createConnection(HTTP.Method method, String url) throws IOException {

		HttpRequest o = null;
		if (method == HTTP.Method.GET) {
			o = new HttpGet(url);
		} else if (method == HTTP.Method.PUT) {
			o = new HttpPut(url);
		} else if (method == HTTP.Method.DELETE) {
			o = new HttpDelete(url);
		} else if (method == HTTP.Method.HEAD) {
			o = new HttpHead(url);
		} else if (method == HTTP.Method.POST) {
			o = new HttpPost(url);
		}

		// Necessary to have authentication/cookie work
		HttpParams params = new BasicHttpParams();
		HttpClientParams.setRedirecting(params, isRedirecting);
		o.setParams(params);

		return o;
	}

	/**
	 * Reads the given stream, decodes the bytes using {@linkplain CharSet#getJavaCanonicalForm()} and returns the results as a
	 * string.
	 * 
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	public static String readStream(InputStream stream) throws IOException {
		// Decodes the bytes as UTF-8 and reads them line by line. Every line, the last included,
		// gets a '\n' appended, so "a\r\nb" comes back as "a\nb\n" and an empty stream gives "".
		// The stream is not closed here.
		BufferedReader in = new BufferedReader(new InputStreamReader(stream, CharSet.Utf8.getJavaCanonicalForm()));
		StringBuilder buffer = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			buffer.append(line);
			buffer.append('\n');
		}
		return buffer.toString();
	}

	/**
	 * Reads the given stream, then closes.
	 * 
	 * @param stream
	 * @throws IOException
	 */
	public static void flushStream(InputStream stream) throws IOException {
		// A null stream is a no-op. Any other stream is read to its end and then closed,
		// discarding the text.
		if (stream == null) {
			return;
		}
		readStream(stream);
		stream.close();
	}

	/**
	 * Perform an http DELETE request of the form:
	 * DELETE scheme://host/basePath/serviceName?requestParams
	 * 
	 * @param repository
	 * @param url
	 * @param requestHeaderAttributes
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performDelete(IRequirementsRepository repository, String url, Map<String, String> requestHeaderAttributes)
			throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		// Same pattern in every perform method: build the request, add the caller headers, then
		// execute. The caller headers go on before executeHttpMethod so that its own fixed
		// headers, set with setHeader, replace any caller header with the same name.
		method = createConnection(HTTP.Method.DELETE, url);
		applyRequestHeader(method, requestHeaderAttributes);
		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	/**
	 * Perform an http GET request of the form:
	 * GET scheme://host/basePath/serviceName?requestParams
	 * 
	 * @param repository
	 * @param url
	 * @param requestHeaderAttributes
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performGet(IRequirementsRepository repository, String url, Map<String, String> requestHeaderAttributes)
			throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.GET, url);
		applyRequestHeader(method, requestHeaderAttributes);
		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	/**
	 * Perform an http HEAD request of the form:
	 * HEAD scheme://host/basePath/serviceName?requestParams
	 * 
	 * @param repository
	 * @param url
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performHead(IRequirementsRepository repository, String url) throws IOException {
		// Delegates with no extra headers. applyRequestHeader skips a null map.
		return performHead(repository, url, null);
	}

	/**
	 * Perform an http HEAD request of the form:
	 * HEAD scheme://host/basePath/serviceName?requestParams
	 * 
	 * @param repository
	 * @param url
	 * @param requestHeaderAttributes
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performHead(IRequirementsRepository repository, String url, Map<String, String> requestHeaderAttributes)
			throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.HEAD, url);
		applyRequestHeader(method, requestHeaderAttributes);
		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	public RestResponse performPost(IRequirementsRepository repository, String url, InputStream contents, String contentType,
			Map<String, String> requestHeaderAttributes) throws IOException {
		// Delegates with longWait false, so the default timeouts stay in place.
		return performPost(repository, url, contents, contentType, requestHeaderAttributes, false);
	}

	/**
	 * Perform an http POST request with body contents of the form:
	 * POST scheme://host/basePath/serviceName?requestParams
	 * 
	 * @param repository
	 * @param url
	 * @param contents
	 * @param contentType
	 * @param requestHeaderAttributes
	 * @param longWait
	 *            create a long wait timeout, for operations such as
	 *            copyProject, or submitting work items.
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performPost(IRequirementsRepository repository, String url, InputStream contents, String contentType,
			Map<String, String> requestHeaderAttributes, boolean longWait) throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.POST, url);
		applyRequestHeader(method, requestHeaderAttributes);
		// A long wait writes 1800000 into both the connection and the socket timeout params.
		// executeHttpMethod then rescales a positive connection timeout before sending.
		if (longWait) {
			HttpConnectionParams.setConnectionTimeout(method.getParams(), 1800000);
			HttpConnectionParams.setSoTimeout(method.getParams(), 1800000);
		}
		// BasicHttpEntity wraps the caller's stream without reading it. Because the entity is not
		// repeatable, preExecute swaps it for a buffered copy before the request is sent.
		BasicHttpEntity e = new BasicHttpEntity();
		e.setContent(contents);
		e.setContentType(contentType);
		((HttpEntityEnclosingRequest) method).setEntity(e);
		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	/**
	 * Perform an http POST request with an enctype of multipart/form-data of the form:
	 * POST scheme://host/basePath/serviceName?requestParams
	 * 
	 * @param repository
	 * @param url
	 * @param formParameters
	 * @param requestHeaderAttributes
	 * @param atatchmentName
	 * @param attachment
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performFormPostWithAttachment(IRequirementsRepository repository, String url,
			Map<String, String> formParameters, Map<String, String> requestHeaderAttributes, String atatchmentName,
			ContentBody attachment) throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.POST, url);
		applyRequestHeader(method, requestHeaderAttributes);

		// The attachment always becomes the first part, under atatchmentName. The form fields
		// follow in the map's iteration order, each as a text part.
		List<FormBodyPart> parts = new ArrayList<FormBodyPart>();

		parts.add(new FormBodyPart(atatchmentName, attachment));

		// A form field with the same name as the attachment adds a second part under that name
		// rather than replacing the attachment.
		for (String formParameterKey : formParameters.keySet()) {
			String parameterValue = formParameters.get(formParameterKey);
			parts.add(new FormBodyPart(formParameterKey, new StringBody(parameterValue)));
		}

		MultipartEntity e = new MultipartEntity();
		for (FormBodyPart formBodyPart : parts) {
			e.addPart(formBodyPart);
		}
		((HttpEntityEnclosingRequest) method).setEntity(e);

		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}
	/**
	 * Perform an http PUT request with an enctype of multipart/form-data of the form:
	 * PUT scheme://host/basePath/serviceName?requestParams
	 * 
	 * @param repository
	 * @param url
	 * @param formParameters
	 * @param requestHeaderAttributes
	 * @param atatchmentName
	 * @param attachment
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performFormPutWithAttachment(IRequirementsRepository repository, String url,
			Map<String, String> formParameters, Map<String, String> requestHeaderAttributes, String atatchmentName,
			ContentBody attachment) throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.PUT, url);
		applyRequestHeader(method, requestHeaderAttributes);

		// Built the same way as performFormPostWithAttachment. Only the HTTP method, PUT, differs.
		List<FormBodyPart> parts = new ArrayList<FormBodyPart>();

		parts.add(new FormBodyPart(atatchmentName, attachment));

		for (String formParameterKey : formParameters.keySet()) {
			String parameterValue = formParameters.get(formParameterKey);
			parts.add(new FormBodyPart(formParameterKey, new StringBody(parameterValue)));
		}

		MultipartEntity e = new MultipartEntity();
		for (FormBodyPart formBodyPart : parts) {
			e.addPart(formBodyPart);
		}
		((HttpEntityEnclosingRequest) method).setEntity(e);

		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	/**
	 * Perform an http POST request with an enctype of multipart/form-data, one part per form parameter.
	 */
	public RestResponse performMultipartFormPost(IRequirementsRepository repository, String url,
			Map<String, String> formParameters, Map<String, String> requestHeaderAttributes) throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.POST, url);
		applyRequestHeader(method, requestHeaderAttributes);

		// Every form field becomes its own text part. An empty map yields a multipart body with no
		// parts.
		List<FormBodyPart> parts = new ArrayList<FormBodyPart>();

		for (String formParameterKey : formParameters.keySet()) {
			String parameterValue = formParameters.get(formParameterKey);
			parts.add(new FormBodyPart(formParameterKey, new StringBody(parameterValue)));

		}

		MultipartEntity e = new MultipartEntity();
		for (FormBodyPart formBodyPart : parts) {
			e.addPart(formBodyPart);
		}
		((HttpEntityEnclosingRequest) method).setEntity(e);

		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	/**
	 * Perform a multipart/form-data style http POST request equivalent to what the dojo style forms do
	 * 
	 * @param repository
	 * @param url
	 * @param partMap
	 * @param headers
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performDojoStylePost(IRequirementsRepository repository, String url,
			Map<String, WrappedResourceServiceClient.MultiPartData> partMap, Map<String, String> headers) throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.POST, url);
		applyRequestHeader(method, headers);

		List<FormBodyPart> parts = new ArrayList<FormBodyPart>();
		// Only entries with the file flag set produce parts; other entries are skipped. Each file
		// part takes the entry key as its part name and value.name as its file name.
		for (Map.Entry<String, WrappedResourceServiceClient.MultiPartData> p : partMap.entrySet()) {
			WrappedResourceServiceClient.MultiPartData value = p.getValue();
			if (value.file) {
				// Base64 content is encoded before sending, and a
				// userContentTransferEncoding=base64 part is appended right after it. A
				// userMimeType part follows whenever a content type is known. With several files,
				// these marker parts repeat after each file part.
				if (value.base64) {
					byte[] encoded = Base64.encode(value.contents);
					ByteArrayBody body = new ByteArrayBody(encoded, value.name);
					FormBodyPart s = new FormBodyPart(p.getKey(), body);
					parts.add(s);
					parts.add(new FormBodyPart("userContentTransferEncoding", new StringBody("base64")));
				} else {
					ByteArrayBody body = new ByteArrayBody(value.contents, value.name);
					FormBodyPart s = new FormBodyPart(p.getKey(), body);
					parts.add(s);
				}
				if (value.contentType != null) {
					parts.add(new FormBodyPart("userMimeType", new StringBody(value.contentType)));
				}
			}
		}

		MultipartEntity e = new MultipartEntity();
		for (FormBodyPart formBodyPart : parts) {
			e.addPart(formBodyPart);
		}
		((HttpEntityEnclosingRequest) method).setEntity(e);

		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	/**
	 * Perform a multipart/form-data style http POST request equivalent to what the dojo style forms do
	 * 
	 * @param repository
	 * @param url
	 * @param fileName
	 * @param content
	 * @param contentType
	 * @param headers
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performDojoStylePost(IRequirementsRepository repository, String url, String fileName, byte[] content,
			String contentType, Map<String, String> headers) throws IOException {
		// Wraps the single file as one map entry under the part name "upload", with the two flags
		// given to the MultiPartData constructor.
		return performDojoStylePost(repository, url,
				Collections.singletonMap("upload",
						new WrappedResourceServiceClient.MultiPartData(fileName, contentType, content, true, false)), headers);
	}

	public RestResponse performFormPost(IRequirementsRepository repository, String url, Map<String, String> formParameters,
			Map<String, String> requestHeaderAttributes) throws IOException {
		// A timeout of -1 leaves the client's default timeouts alone.
		return performFormPost(repository, url, formParameters, requestHeaderAttributes, -1);
	}

	/**
	 * Perform an http POST request with an enctype of application/x-www-form-urlencoded of the form:
	 * POST scheme://host/basePath/serviceName?requestParams
	 * 
	 * @param repository
	 * @param url
	 * @param formParameters
	 * @param requestHeaderAttributes
	 * @param timeout
	 *            in seconds
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performFormPost(IRequirementsRepository repository, String url, Map<String, String> formParameters,
			Map<String, String> requestHeaderAttributes, int timeout) throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.POST, url);
		applyRequestHeader(method, requestHeaderAttributes);
		// Any value from 0 up is stored as the connection and socket timeout. executeHttpMethod
		// turns a positive value from seconds into milliseconds, so 30 becomes 30000. A 0 is not
		// rescaled and reaches the client as 0.
		if (timeout > -1) {
			HttpConnectionParams.setConnectionTimeout(method.getParams(), timeout);
			HttpConnectionParams.setSoTimeout(method.getParams(), timeout);
		}
		// Each form field becomes one name=value pair. UrlEncodedFormEntity then percent-encodes
		// the pairs into an application/x-www-form-urlencoded body.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String formParameterKey : formParameters.keySet()) {
			String parameterValue = formParameters.get(formParameterKey);
			params.add(new BasicNameValuePair(formParameterKey, parameterValue));
		}

		UrlEncodedFormEntity e = new UrlEncodedFormEntity(params);
		((HttpEntityEnclosingRequest) method).setEntity(e);

		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	public RestResponse performFormPostMultiParams(IRequirementsRepository repository, String url,
			Map<String, String[]> formParameters, Map<String, String> requestHeaderAttributes) throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.POST, url);
		applyRequestHeader(method, requestHeaderAttributes);

		// Each value in a field's array becomes its own pair with the same name, so {"id":
		// ["1","2"]} is sent as id=1&id=2. An empty array sends nothing for that field.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String formParameterKey : formParameters.keySet()) {
			String[] parameterValues = formParameters.get(formParameterKey);
			for (String parameterValue : parameterValues) {
				params.add(new BasicNameValuePair(formParameterKey, parameterValue));
			}
		}
		UrlEncodedFormEntity e = new UrlEncodedFormEntity(params);
		((HttpEntityEnclosingRequest) method).setEntity(e);

		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	/**
	 * Perform an http PUT request of the form:
	 * PUT scheme://host/basePath/serviceName
	 * 
	 * @param repository
	 * @param url
	 * @param contents
	 * @param contentType
	 * @param requestHeaderAttributes
	 * @return RestResponse
	 * @throws IOException
	 */
	public RestResponse performPut(IRequirementsRepository repository, String url, InputStream contents, String contentType,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpRequest method = null;
		HttpResponse responseMethod = null;
		method = createConnection(HTTP.Method.PUT, url);
		applyRequestHeader(method, requestHeaderAttributes);
		// The stream is wrapped as it is, with no content length set. It is buffered later by
		// preExecute because a BasicHttpEntity is not repeatable.
		BasicHttpEntity e = new BasicHttpEntity();
		e.setContent(contents);
		e.setContentType(contentType);
		((HttpEntityEnclosingRequest) method).setEntity(e);
		responseMethod = executeHttpMethod(repository, method, url);
		return new RestResponse(responseMethod);
	}

	public HttpResponse executeHttpMethod(IRequirementsRepository repository, HttpRequest method, String url) throws IOException {
		/*
		 * Make sure we have the correct URL specified.
		 */
		try {
			// A header value that fails sanitizing must not stop the request, so any exception is
			// swallowed and the request goes out without Request-URI.
			method.setHeader("Request-URI", SecurityUtil.sanitizeHeader(url));
		} catch (Exception e) {
			// Best effort. May be invalid headers. Don't worry - just keep trucking.
		}
		method.setHeader("x-com-ibm-team-ANYTHING", "true");

		if (usePrivateHeader) {
			method.setHeader("DoorsRP-Request-Type", "private");
		}

		// add correlation id if not already set, otherwise assume performHttpMethod is being used to make nested service requests
		if (method.getFirstHeader("X-com-ibm-rdm-request-correlation-id") == null)
			method.setHeader("X-com-ibm-rdm-request-correlation-id", NDC.get() + System.nanoTime());

		RestHttpClient httpClient = repository.getHttpClient();
		// Must run before execute. It buffers a one-shot request body so the body can be read for
		// the log and still be sent, including the second time on the 401 path.
		String token = preExecute(repository, method);

		// The connection timeout is read as seconds and written back in milliseconds to both the
		// socket and the connection timeout keys. For example, 30 becomes 30000. A 0 or unset
		// value leaves the params as they are.
		int to = HttpConnectionParams.getConnectionTimeout(method.getParams());
		if (to > 0) {
			method.getParams().setIntParameter("http.socket.timeout", to * 1000);
			method.getParams().setIntParameter("http.connection.timeout", to * 1000);
		}

		HttpResponse response = httpClient.execute((HttpUriRequest) method);

		// The 401 body is consumed first so the connection is freed. Then the same request object
		// is replayed through the JSA handshake, and its answer replaces the 401 answer.
		if (401 == response.getStatusLine().getStatusCode()) {
			EntityUtils.consume(response.getEntity());
			response = tryJASauthentication(repository, httpClient, (HttpUriRequest) method);
		}

		// The end of the log capture records whichever response is returned, so after a handshake
		// it logs the final response, not the 401.
		postExecute(response, token);

		return response;
	}

	/**
	 * Perform JAS handshake
	 * 
	 * @param initialRequest
	 * @return
	 * @throws IOException
	 */
	private HttpResponse tryJASauthentication(IRequirementsRepository repository, HttpClient client, HttpUriRequest initialRequest)
			throws IOException {

		// Resends the original request with Basic credentials while no cookies are stored, or with
		// the stored cookies otherwise. A 200 means credentials alone were enough.
		addCookieHeaders(repository, initialRequest, true);
		HttpResponse response = client.execute(initialRequest);

		try {
			int status = getStatus(response);

			if (status == 200) {
				// Already authenticated.
				return response;
			}

			// Any non-200 answer without the JSA redirect header ends the handshake with an
			// IOException. The catch block below consumes that response's body before rethrowing.
			Header xjsa = response.getFirstHeader("X-JSA-AUTHORIZATION-REDIRECT");

			if (xjsa == null) {
				// This is not the response we're looking for.
				throw new IOException("Non-JSA response " + response.getStatusLine());
			}

			String jsaUri = xjsa.getValue();
			getCookies(response);

			// jsaUri is expected to carry a query string already, because "&prompt=none" is
			// appended directly. The previous body is consumed before each new execute so its
			// connection is released.
			HttpUriRequest method = new HttpGet(jsaUri + "&prompt=none");
			addCookieHeaders(repository, method, true);
			EntityUtils.consume(response.getEntity());
			response = client.execute(method);

			getCookies(response);
			status = getStatus(response);
			// A 301, 302, 303 or 307 answer here ends the handshake through redirect.
			if (moved(status)) {
				return redirect(repository, client, response);
			}

			if (status != 200) {
				throw new IOException("Unexpected response (no redirect, but not ok either): " + response.getStatusLine());
			}
			// A non-redirect 200 must say X-JSA-LOGIN-REQUIRED: true, compared case-sensitively
			// with "true". Anything else, including a missing header, fails.
			Header loginChallenge = response.getFirstHeader("X-JSA-LOGIN-REQUIRED");
			String loginRequired = loginChallenge == null ? null : loginChallenge.getValue();
			// Now, get login
			if (!Boolean.TRUE.toString().equals(loginRequired)) {
				throw new IOException("X-JSA-LOGIN-REQUIRED expected but not present: " + response.getStatusLine());
			}

			// Repeats the prompt=none request with the cookies gathered so far. It must answer 200
			// before the plain authorization URI is tried.
			method = new HttpGet(jsaUri  + "&prompt=none");

			addCookieHeaders(repository, method, true);
			EntityUtils.consume(response.getEntity());
			response = client.execute(method);

			getCookies(response);

			status = getStatus(response);
			if (status != 200) {
				throw new IOException("Unexpected response from login challenge " + response.getStatusLine());
			}

			// The plain jsaUri, without the prompt parameter, is the last handshake step and must
			// also answer 200.
			method = new HttpGet(jsaUri);
			addCookieHeaders(repository, method, true);
			EntityUtils.consume(response.getEntity());
			response = client.execute(method);

			getCookies(response);
			status = getStatus(response);
			if (status != 200) {
				throw new IOException("Unexpected response post jsa authentication: " + response.getStatusLine());
			}

			// Replays the original request with the collected cookies. Basic authorization is
			// added only when isRedirecting is true and no cookies were stored. A redirect answer
			// is followed through redirect.
			addCookieHeaders(repository, initialRequest, isRedirecting);
			EntityUtils.consume(response.getEntity());
			response = client.execute(initialRequest);

			getCookies(response);
			status = getStatus(response);
			if (!moved(status)) {
				return response;
			} else {
				return redirect(repository, client, response);
			}
		} catch (IOException e) {
			EntityUtils.consume(response.getEntity());
			throw e;
		}
	}

	/**
	 * @param response
	 * @return response
	 */
	private HttpResponse redirect(IRequirementsRepository repository, HttpClient client, HttpResponse response) throws IOException {
		// Follows the Location header with a GET that carries the stored cookies, then gathers any
		// new cookies from the answer.
		HttpUriRequest method = new HttpGet(response.getFirstHeader("Location").getValue());
		addCookieHeaders(repository, method, true);
		EntityUtils.consume(response.getEntity());
		HttpResponse r = client.execute(method);

		getCookies(r);

		int status = getStatus(r);
		// Follows at most one more hop. That second answer must be 200, and its cookies are not
		// collected. A first hop that is not a redirect is returned whatever its status.
		if (moved(status)) {
			method = new HttpGet(r.getFirstHeader("Location").getValue());
			addCookieHeaders(repository, method, isRedirecting);
			EntityUtils.consume(r.getEntity());
			r = client.execute(method);
			status = getStatus(r);
			if (status != 200) {
				EntityUtils.consume(r.getEntity());
				throw new IOException("Unexpected response from redirected URL: " + response.getStatusLine());
			}
			return r;
		} else {
			return r; // response is ok
		}
	}

	private static boolean moved(int status) {
		// Only 301, 302, 303 and 307 count as redirects.
		return (307 == status || 302 == status || 301 == status || 303 == status);
	}

	/**
	 * @param response
	 */
	private void getCookies(HttpResponse response) {
		// Keeps only the name=value pair before the first ';' of each Set-Cookie header. For
		// example, "JSESSIONID=abc; Path=/" stores JSESSIONID -> abc. A later cookie with the same
		// name overwrites the earlier one.
		Header[] cookies = response.getHeaders("Set-Cookie");
		if (cookies == null) {
			// We're done here
			return;
		}
		for (int i = 0; i < cookies.length; i++) {
			Header cookie = cookies[i];
			if (cookie != null) {
				String value = cookie.getValue();
				int semi = value.indexOf(';');
				String pair = semi < 0 ? value : value.substring(0, semi);
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs that have no '=' or an empty name.
				if (eq > 0) {
					jsaCookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
	}

	/**
	 * @param response
	 * @return
	 */
	private static int getStatus(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	private void addCookieHeaders(IRequirementsRepository repository, HttpUriRequest method, boolean addAuthorization)
			throws UnsupportedEncodingException {
		// Authorization is only added while no JSA cookies have been collected yet
		if (jsaCookies.isEmpty()) {
			if (addAuthorization) {
				String user = ((Repository) repository).getUserName();
				String pswd = ((Repository) repository).getUserPassword();
				String pair = user + ":" + pswd;
				// Builds a Basic credential from "user:password" encoded as UTF-8 and then base64.
				// The added header sits alongside any Authorization header already on the request.
				method.addHeader("Authorization", "Basic " + new String(Base64.encode(pair.getBytes(CharSet.Utf8.getJavaNioCanonicalForm())), CharSet.Utf8.getJavaNioCanonicalForm()));
			}
		}
		// Each stored cookie is sent as its own Cookie header rather than joined into one.
		for (String name : jsaCookies.keySet()) {
			method.addHeader("Cookie", name + "=" + jsaCookies.get(name));
		}
	}

	private static String preExecute(IRequirementsRepository repo, HttpRequest method) {
		String requestBody = "";
		try {
			// Only requests that carry a body are logged with it. Others log an empty body string.
			if (method instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest entityMethod = (HttpEntityEnclosingRequest) method;
				HttpEntity entity = entityMethod.getEntity();
				// A non-repeatable entity is replaced on the request by a BufferedHttpEntity,
				// which holds the bytes and can be written more than once.
				if (entity != null && !entity.isRepeatable()) {
					BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
					entityMethod.setEntity(bufferedEntity);
				}
				if (entity != null) {
					ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
					entity.writeTo(bytesOutputStream);
					requestBody = bytesOutputStream.toString("UTF-8");
				}
			}

			// The request URI, the method and the body as UTF-8 text are passed to the log
			// service. It returns a token that postExecute uses to close the same capture.
			String token = HttpLogService.getService().captureStart(
					new String[] { method.getRequestLine().getUri(), method.getRequestLine().getMethod(), requestBody });
			return token;
		} catch (Exception e) {
			e.printStackTrace();
			// Eat the exception
			return null;
		}
	}

	private static void postExecute(HttpResponse method, String token) {
		// The log end entry gets the status code and "Content-Type:value", or "" when the response
		// has no Content-Type header.
		Header contenttype = method.getFirstHeader("Content-Type");

		String ctype = "";
		if (contenttype != null)
			ctype = contenttype.getName() + ":" + contenttype.getValue();
		Header[] hs = method.getAllHeaders();
		String hstrs = "";
		for (int i = 0; i < hs.length; ++i) {
			hstrs += hs[i].getName() + ":" + hs[i].getValue();
			hstrs += ";";
		}
		HttpLogService.getService().captureEnd(token, new String[] { "" + (method.getStatusLine().getStatusCode()), ctype });
	}

}
