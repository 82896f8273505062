/*
 * Base class for REST services behind a servlet bridge. service() prepares each request before
 * dispatch: it rewrites the URI to the configured front-side host, stores a JFS client in a
 * per-request map, sets the locale and security contexts, and sends a CSRF cookie once per
 * session. Each do* entry point runs rmpsService, which checks CSRF, calls the overridable rmps*
 * hook for the HTTP method, turns failures into JSON or plain-text error bodies, and then runs
 * cleanUp in a finally block. Subclasses register path patterns in a MapNode tree with
 * registerRmpsService and match requests against it with isRegisteredOperation. Static helpers
 * read parameters, Accept and Content-Type headers, and read or write Jena models as RDF/XML,
 * N-Triples or RDF/JSON.
 */
package com.ibm.relm.frontservice.jaf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.frontservice.ActionNotAllowedException;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.ProcessSecurityData;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.relm.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.relm.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.relm.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.relm.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.relm.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.relm.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;
import com.ibm.relm.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.relm.rmpx.common.DateTimeUtils;
import com.ibm.relm.rmpx.common.IConstants;
import com.ibm.relm.rmpx.common.SecurityUtils;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.MessageHelper;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.format.JsonRdfEmitter;
import com.ibm.team.jfs.app.resource.format.JsonRdfParser;
import com.ibm.team.json.IJSONSerializable;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.CSRFException;
import com.ibm.team.repository.common.transport.HostUtil;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.team.repository.servlet.BridgeRestService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class RmpsFrontService extends BridgeRestService {

	/**
	 * rmpsHost starts null so that service() computes it from the configuration on the first
	 * request; serviceMap is the empty root that registerRmpsService grows.
	 */
	public RmpsFrontService() {
		this.rmpsHost = null;
		this.serviceMap = new MapNode();
	}

	/**
	 * Prepares the request context before the request is dispatched.
	 * Returns true when the response has already been completed here,
	 * false to let the request proceed.
	 */
	@Override
	public boolean service(String method, HttpRequest request, HttpResponse response) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder().append(method).append(' ').append(request.getRequestLine().getUri()).toString());
		}

		// Set only by one of the three catch blocks, because every normal path through the try
		// returns; the code after the catches therefore always has a non-null Throwable.
		Throwable trouble;
		try {
			/*
			 * Leave rootservices requests to the default handling.
			 * Do this early before allocating lots of resources.
			 */
			if (("GET".equalsIgnoreCase(method)) && ("rootservices".equals(getApplicationRelativeRequestPath(request)))) {
				// Returning false hands the request to the default handling before any
				// configuration, client or request map is created, so there is nothing for cleanUp
				// to remove.
				return false;
			}
			/**
			 * All RELM services use this configuration
			 * caching infrastructure.  Ensure it is created before
			 * using it.
			 */
			RELMConfig.createInstance();
			// A null configuration ends the request here with 503, and true tells the caller that
			// the response is complete.
			RELMConfig relmConfig = RELMConfig.getInstance(request, response);
			if (relmConfig == null) {
				response.setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
				return true;
			}

			// The host is derived once from the front-side URL and cached in the instance.
			// URI.getPort gives -1 when the URL names no port, and that value goes into the
			// HttpHost unchanged.
			if (this.rmpsHost == null) {
				// The result never changes, so only compute it once.
				URI rmps = URI.create(relmConfig.getRelmFrontSideUrl());
				this.rmpsHost = new HttpHost(rmps.getHost(), rmps.getPort(), rmps.getScheme());
			}

			HttpHost requestHost = (HttpHost) request.getParams().getParameter("com.ibm.team.jfs.request.host.info");
			if (!this.rmpsHost.equals(requestHost)) {
				String originalRequestUri = request.getRequestLine().getUri();
				String correctedRequestUri = originalRequestUri.replaceFirst(requestHost.toURI(), this.rmpsHost.toURI());

				final RequestWrapper requestWrapper;
				// Requests with a body need the entity-enclosing wrapper so that the original
				// entity stays attached to the rewritten request.
				if (request instanceof HttpEntityEnclosingRequest) {
					HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
					EntityEnclosingRequestWrapper entityRequestWrapper = new EntityEnclosingRequestWrapper(entityRequest);
					entityRequestWrapper.setEntity(entityRequest.getEntity());
					requestWrapper = entityRequestWrapper;
				} else {
					requestWrapper = new RequestWrapper(request);
				}
				requestWrapper.setURI(URI.create(correctedRequestUri));
				// Reloads the wrapper's headers from the wrapped request, so only the URI differs
				// from the original.
				requestWrapper.resetHeaders();

				// From here on, this method uses the wrapper, including as the key of the
				// request-local map.
				request = requestWrapper;
			}

			JfsBasicClient jfsBasicClient = null;

			if (jfsBasicClient == null) {
				jfsBasicClient = (JfsBasicClient) JfsBasicClient.create(request);
			}

			/**
			 * Now it is safe to create the request-local data map.
			 */
			Map<String, Object> requestMap = new HashMap<String, Object>();
			// Handlers can fetch this client with getRequestLocalObject(request, "jfsClient").
			requestMap.put("jfsClient", jfsBasicClient);
			// requestLocalObjects is shared by all concurrent requests on this service instance,
			// so each read and write holds its lock.
			synchronized (this.requestLocalObjects) {
				this.requestLocalObjects.put(request, requestMap);
			}
			if (jfsBasicClient == null) {
				jfsBasicClient = (JfsBasicClient) JfsBasicClient.create(request);
			}

			/**
			 * Inject environment information into the Thread and the
			 * request
			 */
			setHttpContext(request, response, relmConfig);

			// False lets the bridge dispatch to a do* method, and that method's rmpsService clears
			// the contexts set here through cleanUp.
			return false;
		} catch (Error e) {
			trouble = e;
		} catch (HttpException e) {
			trouble = e;
		} catch (RuntimeException e) {
			trouble = e;
		}

		// A failure caused by a refused connection is reported as the offline message, with the
		// cause's text as the explanation. Anything else, including a Throwable with no cause,
		// becomes the generic internal error.
		Throwable cause = trouble.getCause();
		final MessageBoxException mbe;
		if (!(cause instanceof HttpHostConnectException) && !(cause instanceof ConnectException)) {
			mbe = new MessageBoxException(MessageBoxException.Type.ERROR,
					Messages.getClientString("RmpsFrontService.InternalError"), trouble)
					.setUserAction(Messages.getClientString("RmpsFrontService.InternalError$useraction"));
		} else {
			mbe = new MessageBoxException(MessageBoxException.Type.ERROR,
					Messages.getClientString("RmpsFrontService.JtsOffline"), trouble)
					.setExplanation(cause.getLocalizedMessage())
					.setUserAction(Messages.getClientString("RmpsFrontService.JtsOffline$useraction"));
		}
		// Asks the container not to gzip the error body, as rmpsService does for normal responses.
		response.setHeader("X-Jfs-AppContainerServlet-DisableGzip", Boolean.TRUE.toString());
		sendJsonError(request, response, mbe);
		return true;
	}

	/**
	 * Returns the request URI when asked for, otherwise null.
	 */
	protected String getAuthorizationCallbackURL(HttpRequest request, boolean naked) {
		// With naked false the result is null, so callers get a URL only for requests they have
		// classed as naked.
		return naked ? request.getRequestLine().getUri() : null;
	}

	/**
	 * Stores the request locale and a ProcessSecurityData for the current request, which cleanUp
	 * clears later; the CSRF cookie step needs the servlet session.
	 */
	private void setHttpContext(HttpRequest request, HttpResponse response, RELMConfig config) {
		Locale locale = JfsSystemBasicClient.getLocaleOfRequest(request);
		LocaleContext.set(locale);
		SecurityContext.set(new ProcessSecurityData(request));
		/*
		 * Add the CSRF prevention cookie; this is done once per session.
		 */
		getSessionAndSetHeader(request, response);

	}

	/*
	 * Set up the csrf cookie for the entire session.
	 * The cookie is only added while the session attribute relm-csrf-initialized is not true.
	 */
	private static void getSessionAndSetHeader(HttpRequest request,
			HttpResponse response) {
		// The servlet request is read from the bridge parameters; getSession() creates a session
		// when none exists, so the attribute check below always has a session.
		HttpServletRequest hsr = (HttpServletRequest) request
				.getParams().getParameter(
						"com.ibm.team.jfs.servlet.request");

		HttpSession httpSession = hsr
				.getSession();

		Boolean initialized = (Boolean) httpSession
				.getAttribute(RELM_CSRF_INITIALIZED);

		// A missing attribute or any value other than TRUE causes the cookie to be sent, so it is
		// sent at most once per session unless the attribute is later removed.
		if (null == initialized // session has no attribute
				|| !initialized.equals(Boolean.TRUE)) // session attribute != true
		{
			httpSession = hsr.getSession();
			String httpSessionId = httpSession.getId();
			String contextPath = (String) request.getParams()
					.getParameter(
							"com.ibm.team.jfs.request.context.path");

			// The cookie value is the session id, scoped to the context path: session abc under
			// /app gives relm-csrf-prevent=abc; Path=/app.
			String newCookie = String.format("%s=%s; Path=%s", CSRF_COOKIE,
					httpSessionId, contextPath);
			// secure and HttpOnly are added only when the request URI string itself begins with
			// https, that is, when it is an absolute https URI.
			if (request.getRequestLine().getUri().startsWith("https")) {
				newCookie += "; secure";
				newCookie += "; HttpOnly";
			}
			// The session id is masked in the log output.
			String maskedSessionId = String.valueOf(httpSessionId);
			securityLog.trace(String.format(
					"Set cookie header to add to response is: %s", newCookie.replace(maskedSessionId, "***")));

			// CR and LF characters are removed before the value goes into the header, so the
			// cookie text cannot start a new header line.
			response.addHeader("set-cookie",
					SecurityUtils.removeCRLF(newCookie));
			securityLog.trace(String
					.format("Set cookie header added to response is: %s",
							String.valueOf(response.getFirstHeader("set-cookie")).replace(maskedSessionId, "***")));
			// Marks the session so that the next requests in it skip the cookie.
			httpSession.setAttribute(RELM_CSRF_INITIALIZED, Boolean.TRUE);
		}		
	}

	/*
	 * Subclasses may override to exempt certain calls from CSRF prevention.
	 */
	protected boolean needPreventCSRF(ServiceMethod serviceMethod,
			HttpRequest request) {
		// The default applies the CSRF check to every method; rmpsService consults this before
		// each dispatch.
		return true;
	}

	
	/*
	 * Allow a request lacking the CSRF prevention header to proceed if the request is 
	 * considered an internal REST call. 
	 */
	private static void preventCSRF(HttpRequest request) {
		
		// SecurityHelper.preventCSRF reads the current TeamServiceContext, so a copy that carries
		// this request's servlet request is installed first. The finally block puts the previous
		// context back whatever the outcome.
		TeamServiceContext tsc = TeamServiceContext.duplicateContext();
		HttpServletRequest servletRequest = (HttpServletRequest) request.getParams().getParameter("com.ibm.team.jfs.servlet.request");
		tsc.setHttpServletRequest(servletRequest);
		TeamServiceContext oldtsc = TeamServiceContext.setCurrent(tsc);
		 
		 
		try
		{
			SecurityHelper.preventCSRF();
		}
		catch (CSRFException e)
		{
			try
			{
				// A request that fails the header check is still accepted if
				// checkForInternalRestCall passes. If that check fails too, the original
				// CSRFException is rethrown, wrapped.
				checkForInternalRestCall(request);
				securityLog.debug("Allowing request to proceed. Lacked CSRF prevention header but was a verified internal REST call.");
			}
			catch (RmpsRuntimeException runtimeException)
			{
				//Report the original CSRF exception as we are not allowing non-compliant requests.
				throw new RmpsRuntimeException(e);
			}
		}
		finally {
			TeamServiceContext.setCurrent(oldtsc);
		}
	}

	/**
	 * Null input and any type other than JSONObject or JSONArray give "". An array is wrapped
	 * under the empty key, so [1] becomes for(;;);{"":[1]}, with the JSON_TAINT prefix in front of
	 * the object text.
	 */
	public static String getTaintedJsonString(IJSONSerializable object) {
		if (object == null) {
			return ""; //$NON-NLS-1$
		}
		JSONObject jsonObj = null;
		if (object instanceof JSONObject) {
			jsonObj = (JSONObject) object;
		} else if (object instanceof JSONArray) {
			jsonObj = new JSONObject();
			jsonObj.put("", object); //$NON-NLS-1$
		}
		return (jsonObj == null) ? "" //$NON-NLS-1$ 
				: new StringBuilder(JSON_TAINT).append(jsonObj.toString()).toString();
	}

	/**
	 * Compares the host of the Referer with the host of the request URI through
	 * HostUtil.hostsEquiv. It returns false when there is no Referer or either value is not a
	 * valid URI.
	 */
	public static boolean isReferedFromSameApplication(HttpRequest request) {
		Header referer = request.getFirstHeader("Referer");
		if (referer == null) {
			return false;
		}
		URI referedURI;
		URI requestURI;
		try {
			referedURI = new URI(referer.getValue());
			requestURI = new URI(request.getRequestLine().getUri());
		} catch (URISyntaxException e) {
			return false;
		}
		return HostUtil.hostsEquiv(referedURI.getHost(),
				requestURI.getHost());
	}

	private void rmpsService(final ServiceMethod serviceMethod, final HttpRequest request, final HttpResponse response)
			throws IOException {
		// The clock is read only when trace logging is on, and the completion message in the
		// finally block uses it.
		long startTime = 0;
		if (log.isTraceEnabled()) {
			startTime = System.currentTimeMillis();
		}
		try {
			Throwable uncaughtThrowable = null;
			try {
				//Prevent Cross Site Request Forgery (CSRF) unless the service exempts this call
				if (needPreventCSRF(serviceMethod, request)) {
					preventCSRF(request);
				}

				switch (serviceMethod) {
				case DELETE:
					rmpsDelete(request, response);
					break;
				case GET:
					rmpsGet(request, response);
					break;
				case PUT:
					rmpsPut(request, response);
					break;
				case POST:
					rmpsPost(request, response);
					break;
				case HEAD:
					rmpsHead(request, response);
					break;
				case OPTIONS:
					rmpsOptions(request, response);
					break;
				case OTHER:
					rmpsOther(request, response);
					break;
				case TRACE:
					rmpsTrace(request, response);
				}

				// A handler that leaves a status of 400 or more, for example 404, has it replaced
				// by 500 plus an internal-error message. Handlers report errors by throwing
				// RmpsRuntimeException instead.
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode >= 400) {
					response.setStatusCode(500);
					uncaughtThrowable = new RmpsRuntimeException(
							500,
							"RMPS service should use RmpsRuntimeException to report >= 400 problems: " + request.getRequestLine().toString());
				}
			} catch (RmpsRuntimeException e) {
				// The exception's status is used in every case. Exceptions flagged dont-log end
				// here with no body. Exceptions with a content type send their original message as
				// the raw body. All others fall through to the MessageBox handling below.
				response.setStatusCode(e.getStatusCode());
				if (e.isDontLog()) {
					// Exception don't want to be logged ... ignore it
					return;
				}
				String contentType = e.getContentType();
				if (contentType != null) {
					response.setHeader("Content-Type", contentType);
					String responseText = e.getOriginalMessage();
					if (responseText != null) {
						response.setEntity(new StringEntity(responseText));
					}
					return;
				}
				uncaughtThrowable = e;
			} catch (MessageBoxException mbe) {
				sendJsonError(request, response, mbe);
				return;
			} catch (Throwable e) {
				// Assertion failures are also printed to standard error. Unsupported operations
				// get their own message; all other Throwables get the generic internal error.
				if (e instanceof AssertionError) {
					e.printStackTrace();
				}
				final MessageBoxException mbe;
				if (e instanceof UnsupportedOperationException) {
					mbe = new MessageBoxException(MessageBoxException.Type.ERROR,
							"This operation is not supported yet. " + e.getMessage(), e);
				} else {
					mbe = new MessageBoxException(MessageBoxException.Type.ERROR,
							Messages.getClientString("RmpsFrontService.InternalError"), e).setUserAction(Messages.getClientString("RmpsFrontService.InternalError$useraction"));
				}
				sendJsonError(request, response, mbe);
				return;
			}
			if (uncaughtThrowable != null) {

				// The exception message is checked for the SAX parse exception class name, and a
				// match gets the dedicated parse-error texts. Any other message is shown as the
				// summary with the generic user action.
				if(uncaughtThrowable.getMessage().contains("org.xml.sax.SAXParseException")){
					MessageBoxException mbe =
						new MessageBoxException(MessageBoxException.Type.ERROR, 
									Messages.getClientString("RmpsFrontService.SAXParseError"), uncaughtThrowable).
									setExplanation(Messages.getClientString("RmpsFrontService.SAXParseError$explanation")).setUserAction(Messages.getClientString("RmpsFrontService.SAXParseError$useraction"));
				    sendJsonError(request, response, mbe);
				
				}else  {
				MessageBoxException mbe =
					new MessageBoxException(MessageBoxException.Type.ERROR, uncaughtThrowable.getMessage(), uncaughtThrowable).setUserAction(Messages.getClientString("RmpsFrontService.InternalError$useraction"));
					sendJsonError(request, response, mbe);
				}

			}
		} finally {

			// Runs on every exit, including the early returns above, so thread contexts and the
			// request map entry never outlive the request.
			cleanUp(request);
			// The duration should not include sending the response to the client.

			if (log.isTraceEnabled()) {
				log.trace(new StringBuilder().append(serviceMethod.toString()).append(' ').append(request.getRequestLine().getUri()).append(" COMPLETED ")
						.append((System.currentTimeMillis() - startTime)).append(" ms").toString());
			}
		}

		/**
		 * Ask the container not to gzip the response.
		 */
		response.setHeader("X-Jfs-AppContainerServlet-DisableGzip", Boolean.TRUE.toString());

	}

	/**
	 * Clients whose User-Agent starts with LQE get plain text. All others get the MessageBox JSON,
	 * and its response headers are copied into both the JSON and the HTTP headers. The status is
	 * set last from the exception.
	 */
	private static void sendJsonError(final HttpRequest request, final HttpResponse response, final MessageBoxException mbe) throws IOException {
		Header agent = request.getFirstHeader("User-Agent");
		if (agent != null && agent.getValue().startsWith("LQE")) {
			sendPlainTextError(request, response, mbe);
			return;
		}
		if (log.isTraceEnabled()) {
			log.trace("Sending exception as JSON: ", mbe);
		}
		JSONObject json = mbe.toJson();
		String stackTrace = MessageHelper.getStackTraceAsString(mbe);
		/*
		 * If the exception is anything but a RuntimeException, we assume it is a well known "expected" exception,
		 * and so do not output the stack trace.
		 */
		if (!log.isDebugEnabled() && !(mbe.getCause() instanceof RuntimeException)) {
			// Without debug logging, the stack trace is left out of the log unless the cause is a
			// RuntimeException.
			stackTrace = null;
		}
		String text = MessageHelper.formatForLog(mbe.getSummary(), mbe.getExplanation(), mbe.getUserAction(), stackTrace);
		// The log level follows the message type, and the entry is prefixed with the request URI.
		log.log(loggingLevelFor(mbe), new StringBuilder().append(request.getRequestLine().getUri()).append("\n").append(text).toString());
		for (Map.Entry<String, String> header : mbe.getResponseHeaders().entrySet()) {
			json.put(header.getKey(), header.getValue());
			response.addHeader(header.getKey(), header.getValue());
		}
		// If the JSON body cannot be created, the failure is only logged, and the status code
		// below is still set.
		try {
			response.setEntity(JSONEntity.createJSONEntity(json));
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		response.setStatusCode(mbe.getStatusCode());
	}

	/**
	 * The body is the summary, then the explanation and the user action, each after a blank line,
	 * with the user action followed by a newline; missing parts are skipped.
	 */
	private static void sendPlainTextError(final HttpRequest request, final HttpResponse response, final MessageBoxException mbe) throws IOException {
		final StringBuilder sb = new StringBuilder();
		sb.append(mbe.getSummary());
		if (mbe.getExplanation() != null) {
			sb.append("\n").append("\n").append(mbe.getExplanation());
		}
		if (mbe.getUserAction() != null) {
			sb.append("\n").append("\n").append(mbe.getUserAction()).append("\n");
		}
		response.setStatusCode(mbe.getStatusCode());
		response.setHeader("Content-Type", "text/plain");
		response.setEntity(new StringEntity(sb.toString(), "UTF-8"));
	}

	/**
	 * Maps WARNING, ERROR and INFO to the log4j level of the same name. Any other type trips the
	 * assertion when assertions are on, and otherwise falls back to ERROR.
	 */
	private static Level loggingLevelFor(final MessageBoxException mbe) {
		switch (mbe.getType()) {
			case WARNING:
				return Level.WARN;
			case ERROR:
				return Level.ERROR;
			case INFO:
				return Level.INFO;
		}
		assert false : new StringBuilder().append("Unhandled message level: ").append(mbe.getType()).toString();
		return Level.ERROR;
	}

	/**
	 * Undoes what service() set up: the locale and security contexts, the path-info parameter and
	 * this request's map entry. An override that does not call this method leaves all of them in
	 * place.
	 */
	protected void cleanUp(HttpRequest request) {
		LocaleContext.clear();
		SecurityContext.clear();
		request.getParams().removeParameter("com.ibm.team.jfs.request.path.info");
		synchronized (this.requestLocalObjects) {
			requestLocalObjects.remove(request);
		}
	}

	/**
	 * Gives null both when the request has no map and when the key is missing, so callers cannot
	 * tell these cases apart.
	 */
	protected Object getRequestLocalObject(HttpRequest request, String key) {
		synchronized (this.requestLocalObjects) {
			Map<String, Object> requestLocalMap = this.requestLocalObjects.get(request);
			if (requestLocalMap == null) {
				return null;
			}
			return requestLocalMap.get(key);
		}
	}

	/**
	 * Creates the request's map when it is missing, so this also works for a request that
	 * service() did not register.
	 */
	protected void setRequestLocalObject(HttpRequest request, String key, Object object) {
		synchronized (this.requestLocalObjects) {
			Map<String, Object> requestLocalMap = this.requestLocalObjects.get(request);
			if (requestLocalMap == null) {
				requestLocalMap = new HashMap<String, Object>();
				this.requestLocalObjects.put(request, requestLocalMap);
			}
			requestLocalMap.put(key, object);
		}
	}

	public void doDelete(final HttpRequest request, final HttpResponse response) throws IOException {
		rmpsService(ServiceMethod.DELETE, request, response);
	}

	/**
	 * Each rmps* hook defaults to 405 Method Not Allowed through methodNotAllowed; subclasses
	 * override only the methods they serve. doHead, doOptions, doOther and doTrace are final, so
	 * those requests always go through rmpsService.
	 */
	protected void rmpsDelete(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		methodNotAllowed(request);
	}

	public void doGet(final HttpRequest request, final HttpResponse response) throws IOException {
		rmpsService(ServiceMethod.GET, request, response);
	}

	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		methodNotAllowed(request);
	}

	public final void doHead(final HttpRequest request, final HttpResponse response) throws IOException {
		rmpsService(ServiceMethod.HEAD, request, response);
	}

	protected void rmpsHead(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		methodNotAllowed(request);
	}

	public final void doOptions(final HttpRequest request, final HttpResponse response) throws IOException {
		rmpsService(ServiceMethod.OPTIONS, request, response);
	}

	protected void rmpsOptions(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		methodNotAllowed(request);
	}

	public void doPost(final HttpRequest request, final HttpResponse response) throws IOException {
		rmpsService(ServiceMethod.POST, request, response);
	}

	protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		methodNotAllowed(request);
	}

	public void doPut(final HttpRequest request, final HttpResponse response) throws IOException {
		rmpsService(ServiceMethod.PUT, request, response);
	}

	protected void rmpsPut(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		methodNotAllowed(request);
	}

	/**
	 * The method argument is not passed on; methodNotAllowed reads the method from the request
	 * line instead.
	 */
	public final void doOther(String method, final HttpRequest request, final HttpResponse response) throws IOException {
		rmpsService(ServiceMethod.OTHER, request, response);
	}

	protected void rmpsOther(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		methodNotAllowed(request);
	}

	public final void doTrace(final HttpRequest request, final HttpResponse response) throws IOException {
		rmpsService(ServiceMethod.TRACE, request, response);
	}

	protected void rmpsTrace(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		methodNotAllowed(request);
	}

	/**
	 * Builds, for example, "PATCH not supported on svc/x" for path /app/svc/x and reports it with
	 * status 405.
	 */
	private static void methodNotAllowed(HttpRequest request) throws RmpsRuntimeException {
		String message = new StringBuilder().append(request.getRequestLine().getMethod()).append(" not supported on ").
				append(getApplicationRelativeRequestPath(request)).toString();
		throw new RmpsRuntimeException(HttpURLConnection.HTTP_BAD_METHOD, message);
	}

	protected static final boolean isOslcRequest(HttpRequest request) {
		// Only the presence of the header counts, not its value.
		Header osclVersionHeader = request.getFirstHeader("OSLC-Core-Version");
		if (osclVersionHeader != null) {
			return true;
		}
		return false;
	}

	protected static final boolean isNakedRequest(HttpRequest request) {
		boolean nakedBrowserRequest = true;

		// If the X-Requested-With header is present with the value
		// XMLHttpRequest, it identifies the request as originating from the
		// JAF.
		Header jafRequestedHeader = request.getFirstHeader("X-Requested-With");
		// The match is exact and case-sensitive, so any other value or a missing header leaves the
		// request marked naked.
		if ((jafRequestedHeader != null) && ("XMLHttpRequest".equals(jafRequestedHeader.getValue()))) {
			nakedBrowserRequest = false;
		}
		return nakedBrowserRequest;
	}

	public static final String getStringForRequest(HttpRequest req) {
		// Creates a new client from the request on each call.
		IBasicJfsClient jfsBasicClient = JfsBasicClient.create(req);
		return jfsBasicClient.getRequestAsString();
	}

	public static final Map<String, String[]> extractRequestParameters(HttpRequest request) {
		// The bridge stores the parameter map as a request parameter; an absent map is replaced by
		// an empty one so lookups never see null.
		Map<String, String[]> requestParameters = (Map<String, String[]>) request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		if (requestParameters == null) {
			requestParameters = Collections.emptyMap();
		}
		return requestParameters;
	}

	/**
	 * Decodes as UTF-8 and joins lines with \n, so "a\r\nb\n" becomes "a\nb" after the final trim.
	 * The stream is closed even when reading fails.
	 */
	protected static final String isToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")); //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} finally {
			is.close();
		}
		return sb.toString().trim();
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. The caller keeps ownership of the stream,
	 * which this method does not close.
	 */
	protected static final byte[] isToByteArray(InputStream is) throws IOException {
		byte[] BUFFER = new byte[1024];
		ByteArrayOutputStream baostr = new ByteArrayOutputStream(1024);
		int count;
		while ((count = is.read(BUFFER, 0, BUFFER.length)) >= 0) {
			baostr.write(BUFFER, 0, count);
		}
		return baostr.toByteArray();
	}

	/**
	 * Extract the application-relative path from the given request. For a
	 * request of the form "http://server/basepath/Connection", it will return
	 * "Connection".
	 * 
	 * @param request
	 *            the HTTP request to "externalize"
	 * @return the externalized path, or "" if there is no external relative
	 *         path.
	 */
	private static String getApplicationRelativeRequestPath(HttpRequest request) {
		// Tracing /app/svc/x/: i stops at 1, n trims back to the x at index 9, the first slash
		// after i is at 4, so i becomes 5 and the result is svc/x. /app, /app/ and a path of only
		// slashes all give "".
		String requestURI = request.getRequestLine().getUri();
		String path = URI.create(requestURI).getPath();
		int i = 0;
		int n = path.length();
		// Skip leading slashes.
		while ((i != n) && (path.charAt(i) == '/')) {
			i++;
		}
		if (i == n) {
			return "";
		}
		// Skip trailing slashes
		while (path.charAt(--n) == '/') {
		}
		// We have found two non-slash characters, one at i and one at n.
		// Find first slash after character i.
		i = path.indexOf('/', i) + 1;
		if (i > 0 && i <= n) {
			// There was a slash after the leading slashes, so return the
			// substring after the slash.
			return path.substring(i, n + 1);
		}
		// There is no slash after the first segment. No externalized path.
		return "";
	}

	/**
	 * The first loop counts slashes plus one, so the array always has at least one element. svc/x
	 * gives [svc, x], a//b gives [a, "", b], and an empty path gives [""].
	 */
	protected static final String[] getServiceSegments(final HttpRequest req) {
		String path = getApplicationRelativeRequestPath(req);
		int n = 1, i = 0;
		while ((i = (path.indexOf('/', i) + 1)) > 0) {
			++n;
		}
		String[] segments = new String[n];
		i = 0;
		int index = 0;
		while (true) {
			n = path.indexOf('/', i);
			if (n < 0) {
				segments[index] = path.substring(i);
				break;
			}
			segments[index] = path.substring(i, n);
			++index;
			i = n + 1;
		}
		return segments;
	}

	protected static final String getLastServiceSegment(final HttpRequest req) {
		String[] services = getServiceSegments(req);
		// Because getServiceSegments never returns an empty array, this returns the last segment,
		// or "" for an empty path.
		return services.length > 0 ? services[services.length - 1] : "";
	}

	public static final String getFirstParameter(HttpRequest req, String paramName) {
		Map<String, String[]> parameterMap = extractRequestParameters(req);
		String result = null;
		if (parameterMap.containsKey(paramName)) {
			// Only the first value of a repeated parameter is returned; an absent name gives null.
			result = parameterMap.get(paramName)[0];
		}
		return result;
	}

	public static final String getOptionalParameter(HttpRequest req, final String paramName) {
		return getFirstParameter(req, paramName);
	}

	public static final String getRequiredParameter(HttpRequest req, final String paramName) {
		String result = getFirstParameter(req, paramName);
		if (result != null) {
			return result;
		}
		// A missing parameter becomes a MessageBoxException, which rmpsService reports as a JSON
		// error with the parameter name in the message.
		throw new MessageBoxException(
				MessageBoxException.Type.ERROR,
				Messages.getClientString("RmpsFrontService.MissingRequiredParamX", paramName));
	}

	protected final void registerRmpsService(Method method, String... services) {
		// Walks from the root, creating one child per segment. A "**" segment stops the walk, so
		// later segments are ignored and the method is added to the "**" node. For example GET
		// with a, * and POST with b, ** give two branches under the root.
		MapNode n = serviceMap;

		for (String segment : services) {
			Map<String, MapNode> map = n.recursiveMap;
			n = map.get(segment);
			if (n == null) {
				n = new MapNode();
				map.put(segment, n);
			}
			// "**" matches all remaining segments
			if ("**".equals(segment)) {
				break;
			}
		}

		n.methods.add(method);
	}

	/**
	 * Determine if the user operation is known by matching the operation
	 * against the registered paths. If the operation is not valid a
	 * RmpsRuntimeException is thrown.
	 */
	protected void isRegisteredOperation(HttpRequest request) {
		final String servicePath = (String) request.getParams().getParameter("com.ibm.team.jfs.request.path.info");
		final String requestMethod = request.getRequestLine().getMethod();
		// Names outside the Method enum, such as OPTIONS, get null here and are rejected with 405
		// before the path is examined.
		final Method method = Method.fromString(requestMethod);

		if (method == null) {
			throw new RmpsRuntimeException(HttpURLConnection.HTTP_BAD_METHOD, "The method " + requestMethod + " is not allowed for service "
					+ servicePath);
		}

		MapNode n = serviceMap;
		for (final String segment : getServiceSegments(request)) {

			final boolean isRecursiveWildcard;

			MapNode n1 = n.recursiveMap.get(segment);
			if (n1 == null) {
				n1 = n.recursiveMap.get("*");
				if (n1 == null) {
					n1 = n.recursiveMap.get("**");
					isRecursiveWildcard = true;
				} else {
					isRecursiveWildcard = false;
				}
			} else {
				isRecursiveWildcard = false;
			}
			if (n1 == null) {
				throw new RmpsRuntimeException(HttpURLConnection.HTTP_FORBIDDEN, IConstants.RMPS_ERROR_CODES.UNKNOWN_SERVICE,
						"There is no REST service handler registered for the path " + servicePath);
			}
			if (isRecursiveWildcard) {
				// The last node is the end of a wildcard, so we are done.
				n = n1;
				break;
			}
			n = n1;
		}
		// A node with no methods is an intermediate path and gives 403. A registered node that
		// lacks this method gives 405.
		if (!n.methods.contains(method)) {

			if (n.methods.isEmpty()) {

				throw new RmpsRuntimeException(HttpURLConnection.HTTP_FORBIDDEN,
						"There is no REST service handler registered for the path " + servicePath);
			}
			throw new RmpsRuntimeException(HttpURLConnection.HTTP_BAD_METHOD, "The method " + requestMethod + " is not allowed for service " + servicePath);
		}
	}

	/**
	 * Verify that a request comes from the product itself, i.e. that it was not sent from a browser. The check relies,
	 * so far, on the internal call header, the Referer header and the user agent header.
	 */
	public static final void checkForInternalRestCall(HttpRequest request) {

		// A request carrying the internal call header is an internal product call
		if (null != request.getFirstHeader("X-ibm-rmps-internal")) {
			// Any value of this header is accepted, whatever the other headers contain.
			return;
		}

		/*
		 * Without a referer, known HTTP client user agents are accepted
		 */
		if (request.getFirstHeader("Referer") == null) {

			// Only requests without a Referer can pass on the User-Agent: an exact match on the
			// first name, or an agent containing either substring tested below.
			Header userAgent = request.getFirstHeader("User-Agent");

			if (userAgent != null && "JazzHttpClient".equals(userAgent.getValue())) {
				return;
			}
			if (userAgent != null && (userAgent.getValue().contains("Jakarta") || userAgent.getValue().contains("com.ibm.team.repository.transport.client"))) {
				return;
			}
		}

		// Every other request is refused with 403 and the internal-call violation code.
		throw new RmpsRuntimeException(HttpURLConnection.HTTP_FORBIDDEN, IConstants.RMPS_ERROR_CODES.INTERNAL_CALL_VIOLATION,
				"The request " + request.getRequestLine().getUri() + " is product internal");
	}

	public static final void checkForJfsAdminUser(HttpRequest request) {
		assertRole(request, "JazzAdmins"); //$NON-NLS-1$
	}
	
	protected static final void checkForJfsProjectAdminUser(HttpRequest request) {	
		assertRole(request, "JazzProjectAdmins"); //$NON-NLS-1$
	}

	public static final void assertRole(HttpRequest request, String roleName) {
		// Asks the server's role-asserting service, under the public root URL, whether the current
		// user holds roleName; a normal return from execute means the role is granted.
		IBasicJfsClient jfsBasicClient = JfsBasicClient.create(request);
		String assertAdminUserServiceURI =
			jfsBasicClient.getRmpsConfig().getPublicRootUrl() +
			"/service/com.ibm.team.repository.service.internal.IRoleAssertingService/assertRole?roleName=" + roleName; //$NON-NLS-1$
		JfsGetRequest checkAdminUser = new JfsGetRequest(assertAdminUserServiceURI, "*");

		JfsResponse response = null;
		try {
			response = jfsBasicClient.execute(checkAdminUser);
		} catch (RmpsRuntimeException re) {
			// Only status 500 is treated as a denial. An RmpsRuntimeException with any other
			// status returns normally, as a success does.
			if (re.getStatusCode() == 500) {
				ActionNotAllowedException actionNotAllowed = new ActionNotAllowedException(
						MessageBoxException.Type.ERROR,
						Messages.getClientString("RmpsFrontService.ActionNotAllowed", roleName), re);
				log.debug(re);
				throw actionNotAllowed;
			}
			return;

		}

		catch (JfsException e) {
			ActionNotAllowedException actionNotAllowed = new ActionNotAllowedException(
					MessageBoxException.Type.ERROR, Messages.getClientString("RmpsFrontService.ActionNotAllowed",
							roleName), e);
			log.debug(e);
			throw actionNotAllowed;
		} finally {
			// Runs on every path, including the failures where response is still null.
			jfsBasicClient.releaseResponse(response);
		}
	}

	@Deprecated
	public static final String checkAcceptHeader(HttpRequest request, String defaultContentType,
			String[]... acceptedContentTypeGroups) {
		return checkAcceptHeader(true, request, defaultContentType, acceptedContentTypeGroups);
	}

	/*
	 * Returns the first type of the first group that matches an entry of the Accept header.
	 */
	@Deprecated
	protected static final String checkAcceptHeader(boolean strict, HttpRequest request, String defaultContentType,
			String[]... acceptedContentTypeGroups) {
		if (acceptedContentTypeGroups == null || acceptedContentTypeGroups.length == 0) {
			return defaultContentType;
		}
		Header acceptHeader = request.getFirstHeader("Accept");
		if (acceptHeader == null) {
			return defaultContentType;
		}
		for (HeaderElement acceptHeaderElement : acceptHeader.getElements()) {
			String acceptType = acceptHeaderElement.getName().trim();
			if (acceptType.equals("*/*")) {
				return acceptedContentTypeGroups[0][0];
			}
			for (String[] acceptedContentTypeGroup : acceptedContentTypeGroups) {
				for (String acceptContentType : acceptedContentTypeGroup) {
					if (acceptType.startsWith(acceptContentType)) {
						return acceptedContentTypeGroup[0];
					}
				}
			}
		}
		throw new RmpsRuntimeException(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "Invalid accept header: " + acceptHeader.getValue());
	}

	protected static final Model parseJenaModelRequest(IBasicJfsClient jfsBasicClient, HttpEntityEnclosingRequest request) {
		// RDF/XML is assumed when there is no Content-Type. Parameters after ';' are dropped, so
		// "application/rdf+xml; charset=UTF-8" compares as application/rdf+xml; the match is
		// case-sensitive.
		String contentType = "application/rdf+xml";
		Header contentTypeHeader = request.getFirstHeader("Content-Type");
		if (contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue();
			int indexOfSemiColon = contentType.indexOf(';');
			if (indexOfSemiColon >= 0) {
				contentType = contentType.substring(0, indexOfSemiColon);
			}
		}
		try {
			if ("application/rdf+xml".equals(contentType)) {
				Model model = ModelFactory.createDefaultModel();
				model.read(request.getEntity().getContent(), null, "RDF/XML");
				return model;
			}
			if ("application/ntriples".equals(contentType)) {
				Model model = ModelFactory.createDefaultModel();
				model.read(request.getEntity().getContent(), null, "N-TRIPLE");
				return model;
			}
			// Any type other than the three handled here is rejected with 406.
			if (!"application/rdf+json".equals(contentType)) {
				throw new RmpsRuntimeException(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "Unacceptable content-type: " + contentType);
			}
			JsonRdfParser jsonParser = new JsonRdfParser();
			// The RDF/JSON body is always decoded as UTF-8, whatever charset the header gave.
			Reader reader = new InputStreamReader(request.getEntity().getContent(), "UTF-8");
			return jsonParser.parse(JSONObject.parse(reader));
		} catch (IllegalStateException e) {
			throw new RmpsRuntimeException(e);
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	public static final void produceJenaModelResponse(HttpRequest request, HttpResponse response, Model model) {
		// Uses plain RDF/XML rather than the abbreviated form.
		produceJenaModelResponse(request, response, model, true);
	}

	public static final void produceJenaModelResponse(HttpRequest request, HttpResponse response, Model model,
			boolean simpleXml) {
		// Group order sets the preference: Accept "text/json, application/xml" picks
		// application/rdf+json, because the first element matches the second group. No Accept
		// header gives RDF/XML.
		String responseType = checkAcceptHeader(true, request, "application/rdf+xml",
				new String[] { "application/rdf+xml", "application/xml", "*/*" },
				new String[] { "application/rdf+json", "application/json", "text/rdf+json", "text/json" },
				new String[] { "application/ntriples" });
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A null model is written as an empty model, so the response always has a well-formed
		// body.
		if (model == null) {
			model = ModelFactory.createDefaultModel();
		}
		String result;
		try {
			if ("application/ntriples".equals(responseType)) {
				model.write(baos, "N-TRIPLE");
				result = new String(baos.toByteArray(), "UTF-8");
			} else if ("application/rdf+json".equals(responseType)) {
				JsonRdfEmitter jsonEmitter = new JsonRdfEmitter();
				StringBuilder sb = new StringBuilder();
				jsonEmitter.write(model, sb);
				result = sb.toString();
			} else {
				RDFWriter writer;
				// simpleXml chooses between the plain RDF/XML writer and the abbreviated one. Both
				// are set to emit an XML declaration, accept bad URIs, write no relative URIs and
				// use no indentation.
				if (simpleXml) {
					writer = model.getWriter("RDF/XML");
				} else {
					writer = model.getWriter("RDF/XML-ABBREV");
				}
				writer.setProperty("showXMLDeclaration", Boolean.TRUE.toString());
				writer.setProperty("allowBadURIs", Boolean.TRUE.toString());
				writer.setProperty("relativeURIs", "");
				writer.setProperty("tab", "0");
				writer.write(model, baos, null);
				result = new String(baos.toByteArray(), "UTF-8");
			}
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
		StringEntity entity = new StringEntity(result, "UTF-8");
		entity.setContentEncoding("UTF-8");
		entity.setContentType(responseType);
		response.addHeader("Content-Type", responseType);
		response.setEntity(entity);
		// Content-Length is taken from the UTF-8 byte length of the entity, and Last-Modified is
		// the time of writing.
		response.setHeader("Content-Length", String.valueOf(entity.getContentLength()));
		response.setHeader("Last-Modified", DateTimeUtils.rfc1123Date(new Date()));
	}

	/**
	 * One node per registered path segment. Children are keyed by the literal segment, "*" or
	 * "**", and methods holds the verbs registered for a path that ends at this node.
	 */
	private final static class MapNode {

		final Map<String, MapNode> recursiveMap = new HashMap<String, MapNode>();

		final Set<Method> methods = new HashSet<Method>();

	}

	public static enum Method {
		PUT, DELETE, POST, GET, HEAD;

		/**
		 * The case-insensitive ordering makes fromString("get") return GET; unknown names give
		 * null.
		 */
		private final static Map<String, Method> valuesByName = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);

		static {
			for (final Method m : values()) {
				valuesByName.put(m.name(), m);
			}
		}

		/**
		 * Answer the corresponding enumerated value or null if this value in not defined.
		 */
		public static Method fromString(String name) {
			return valuesByName.get(name);
		}
	}

	private static final Logger log = Logger.getLogger(RmpsFrontService.class);
	protected static final String EXCEPTION_NO_REST_SERVICE_HANDLER = "There is no REST service handler registered for the path ";
	/**
	 * Session attribute that marks the CSRF cookie as sent.
	 */
	private static final String RELM_CSRF_INITIALIZED = "relm-csrf-initialized";
	/**
	 * Cookie name; its value is the session id.
	 */
	private static final String CSRF_COOKIE = "relm-csrf-prevent";
	//Prefix that prevents client side eval of the json
	private static final String JSON_TAINT = "for(;;);";


	/*
	 * Host of the RELM front side URL, computed once from the configuration.
	 */
	private HttpHost rmpsHost;

	/*
	 * requestLocalObjects maps the request to a Map of String keys to any objects which have request-local scope.
	 * 
	 * The HashMap for the request is created in the service method. The HashMap is removed from the Map
	 * in the corresponding cleanUp.
	 */
	private final Map<HttpRequest, Map<String, Object>> requestLocalObjects = new HashMap<HttpRequest, Map<String, Object>>();

	/**
	 * Root node of registered services.
	 */
	private final MapNode serviceMap;

	/**
	 * A separate ".security" logger category lets the cookie tracing be turned on apart from the
	 * main log.
	 */
	private static final Logger securityLog = Logger.getLogger(RmpsFrontService.class.getName() + ".security");

	/**
	 * Dispatch keys for rmpsService. OPTIONS, OTHER and TRACE have no Method value, so
	 * registerRmpsService cannot register them.
	 */
	protected static enum ServiceMethod {
		DELETE, GET, PUT, POST, HEAD, OPTIONS, OTHER, TRACE
	};

}
