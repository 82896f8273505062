/*
 * Turns each incoming servlet request into an HttpCore request and hands it to an IRestService,
 * which writes its answer into a StreamingHttpResponse that wraps the servlet response. The
 * service method builds the request with createHttpRequest. That method copies the URL, query and
 * headers, fills a fresh HttpParams with container and servlet data through updateRequestParams,
 * and then attaches a body. A form-encoded POST gets a body rebuilt from the parameter map, and
 * any other request gets the raw input stream through deserializeEntity. dispatchRequest lets
 * restService.service claim the request first, then falls back to a per-method call. Once the
 * request has been built, the finally block always calls complete on the streaming response.
 */
package com.ibm.rdm.fronting.server.core.servlet;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.team.jfs.app.IRestService;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentLengthStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.entity.LaxContentLengthStrategy;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * A servlet that uses meta data about the servlet itself to construct an {@link org.apache.http.HttpRequest}
 * from the {@link javax.servlet.http.HttpServletRequest} and dispatch to the rest service.
 *
 */
public abstract class RestServiceStreamingServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final String EMPTY_STRING = "";
	/**
	 * A single static instance is shared by every call to deserializeEntity; it works out the body
	 * length from the message's Transfer-Encoding and Content-Length headers.
	 */
	private static final ContentLengthStrategy lengthStrategy = new LaxContentLengthStrategy();
	/**
	 * Must be set through setRestService before the first request; dispatchRequest dereferences it
	 * without a null check, and the resulting exception reaches the caller wrapped in a
	 * ServletException.
	 */
	protected IRestService restService;
	
	public void setRestService(IRestService restService) {
		this.restService = restService;
	}
	
	/**
	 * Routing has two stages: the generic service hook gets the first chance, and only when it
	 * returns false is the method name mapped to a specific do-method.
	 */
	private void dispatchRequest(HttpRequest request, HttpResponse response) throws IOException {
		String methodName = request.getRequestLine().getMethod();
		
		if (methodName == null) {
			// No service call is made; the client gets status 400 with an empty body.
			setError(request, response, 400, EMPTY_STRING);
			
			return;
		} else {
		    boolean handled = restService.service(methodName, request, response);
		    if (handled) {
		        return;
		    }
		}
		

		// A name outside the known enum, such as a custom WebDAV-style verb, yields null and is
		// passed unchanged to doOther.
		HttpConstants.HttpMethod method = HttpConstants.HttpMethod.fromString(methodName);
		if (method == null) {
			restService.doOther(methodName, request, response);
			return;
		}

		switch (method) {
		case OPTIONS:
			restService.doOptions(request, response);
			break;
		case GET:
			restService.doGet(request, response);
			break;
		case HEAD:
			restService.doHead(request, response);
			break;
		case POST:
			restService.doPost(request, response);
			break;
		case PUT:
			restService.doPut(request, response);
			break;
		case DELETE:
			restService.doDelete(request, response);
			break;
		case TRACE:
			restService.doTrace(request, response);
			break;
		// Reached only by enum constants not listed above; they receive the same empty 400 as a
		// missing method name.
		default:
			setError(request, response, 400, EMPTY_STRING);
		}
	}

	
	@Override
	protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
			
		// Created outside the try so the finally block can still finish the response after a
		// dispatch failure.
		StreamingHttpResponse streamingResponse = new StreamingHttpResponse(servletResponse);		 
		// Stays null if createHttpRequest throws; in that case complete is skipped because it
		// needs the request to decide on gzip.
		HttpRequest httpRequest = null;
		
		try {
					
			//always decode the request as UTF-8
			servletRequest.setCharacterEncoding("UTF-8");
			
			// A new params object per request, because updateRequestParams stores request-specific
			// values in it and attaches it to the built request.
			HttpParams newServletParams = new BasicHttpParams();
			httpRequest = RestServiceStreamingServlet.createHttpRequest(this, servletRequest, servletResponse, newServletParams);						
			dispatchRequest(httpRequest,streamingResponse);
									
		} catch (Exception e) {
			// Every failure, including an IOException from the service, is wrapped in a
			// ServletException; the finally block still runs first.
			throw new ServletException(e);
		} finally {
			//guarantee that anything written normally gets flushed to the servlet container
			if (httpRequest != null) {
				streamingResponse.complete(httpRequest);
			}
		}
	}

	
	/** Send an error to the client. Only safe to use if the streaming response has not
	 *  seen any output yet.
	 */
   	private void setError(HttpRequest request, HttpResponse response, int errorCode, String errorMsg) throws UnsupportedEncodingException {
		// Takes the protocol version from the request's params. When the response is a
		// StreamingHttpResponse, the setEntity call below switches it to entity mode, and it
		// throws IllegalStateException if a writer or output stream was already taken.
		response.setStatusLine(RequestParams.getVersion(request.getParams()),errorCode,errorMsg);
        response.setEntity(new StringEntity(errorMsg,CharSet.Utf8.toString()));
        response.setHeader("Content-Type", HttpContentTypes.TextPlain.getMimeType());
    }
	   	
   	/**
   	 * Factory method for converting from servlet request to HttpRequest.
   	 */
   	public static HttpRequest createHttpRequest(HttpServlet servlet, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, HttpParams requestParams) throws IOException, HttpException {	
		
		// requestParams must also be non-null, because updateRequestParams writes into it without
		// a check.
		if (servlet == null) {
			throw new IllegalArgumentException("servlet must not be null");
		}
		if (httpServletRequest == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		
		String method = httpServletRequest.getMethod();
		String uri = httpServletRequest.getRequestURL().toString();
		if (httpServletRequest.getQueryString() != null) {
			uri = uri.concat("?" + httpServletRequest.getQueryString());
		}
		
		// The entity-enclosing type is used for every method so that a body can always be
		// attached; the cast before the return depends on this.
		HttpRequest httpRequest = new BasicHttpEntityEnclosingRequest(method, uri);
		
		//add headers to http request
		Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
		// Each value is added separately, so a header sent several times becomes repeated headers
		// rather than one joined value.
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			Enumeration<?> headerVals = httpServletRequest.getHeaders(headerName);
			while (headerVals.hasMoreElements()) {
				httpRequest.addHeader(headerName, (String) headerVals.nextElement());
			}
		}
				
		// Must run before the form check, because the form branch reads the parameter map from the
		// params this call attaches to httpRequest.
		updateRequestParams(servlet, httpServletRequest, httpServletResponse, httpRequest, requestParams);
				
		boolean urlFormEncoded = false;
		if (method.equalsIgnoreCase(HttpConstants.HttpMethod.POST.toString())) {
			String contentType = httpServletRequest.getHeader("Content-Type");
			// The media type is matched case-insensitively, ignoring any parameters such as a
			// charset suffix.
			if(contentType != null && contentType.split(";")[0].trim().equalsIgnoreCase("application/x-www-form-urlencoded"))
			urlFormEncoded = true;
		}
		// Once the container has parsed a form body into parameters, the input stream may no
		// longer hold it, so form posts get their body rebuilt from the parsed values instead.
		HttpEntity entity = null;
		if(urlFormEncoded) {
			Map<String, String[]> parms =RequestParams.getParameterMap(httpRequest.getParams());
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			for(Map.Entry<String, String[]>entry:parms.entrySet()) {
				for(String value:entry.getValue()) {
					// Each value becomes its own pair, so a=[1,2] is re-encoded as a=1&a=2; the
					// map may also hold query-string parameters, and these end up in the rebuilt
					// body as well.
					pairList.add(new BasicNameValuePair(entry.getKey(),value));
				}
			}
			// UTF-8 matches the character encoding forced on the servlet request before parsing.
			entity = new UrlEncodedFormEntity(pairList, "UTF-8");
		} else {
			// The entity wraps the live input stream without reading it, so the rest service
			// consumes the body.
			entity = deserializeEntity(httpRequest, httpServletRequest.getInputStream());
		}
		((BasicHttpEntityEnclosingRequest)httpRequest).setEntity(entity);
		
		return httpRequest;
	}
	

	/**
	 * Populates requestParams with one JFS key per piece of container data. Several string values
	 * are replaced with the empty string when null, but the auth type and the requested session id
	 * are stored as returned and may be null.
	 */
	private static void updateRequestParams(HttpServlet servlet, HttpServletRequest servletRequest, HttpServletResponse servletResponse, HttpRequest request, HttpParams requestParams) {
		
		// Target host
		HttpHost host = new HttpHost(servletRequest.getServerName(), servletRequest.getServerPort(), servletRequest.getScheme());
		// Target host is built from the server name, port and scheme the client addressed.
		requestParams.setParameter("com.ibm.team.jfs.request.host.info", host);
		
		// Context root
		String contextRoot = getContextRootUri(servletRequest);
		requestParams.setParameter("com.ibm.team.jfs.request.context.root", contextRoot);		
		
		// Context path 
		String contextPath = UriUtil.trimTrailingSlash(servletRequest.getContextPath());
		// trimTrailingSlash may give null, for example for a root context; the empty string keeps
		// readers of this key from null checks.
		if (contextPath == null) {
			contextPath = EMPTY_STRING;
		}
		requestParams.setParameter("com.ibm.team.jfs.request.context.path", contextPath);
		
		// Scheme
		requestParams.setParameter("com.ibm.team.jfs.request.scheme", servletRequest.getScheme());
		
		// Server name
		requestParams.setParameter("com.ibm.team.jfs.request.server.hostname", servletRequest.getServerName());
		
		// Server port 
		requestParams.setParameter("com.ibm.team.jfs.request.server.port.number", servletRequest.getServerPort());
		
		// AuthType
		requestParams.setParameter("com.ibm.team.jfs.request.authtype", servletRequest.getAuthType());
		
		// Requested session Id
		requestParams.setParameter("com.ibm.team.jfs.requested.session.id", servletRequest.getRequestedSessionId());
		
		// Request locale
		requestParams.setParameter("com.ibm.team.jfs.request.locale", servletRequest.getLocale());		
		
		// Request locales list		
		ArrayList<Locale> preferredLocales = new ArrayList<Locale>(5);
		// Locales are copied in the order the container returns them, which is the client's
		// preference order.
		for (Enumeration locales = servletRequest.getLocales(); locales.hasMoreElements();) {
			preferredLocales.add((Locale) locales.nextElement());
		}
		requestParams.setParameter("com.ibm.team.jfs.request.locales", preferredLocales);
		
		// Path info
		String pathInfo = servletRequest.getPathInfo();
		// A bare "/" is treated like no path info, so "/" and null both become "" while "/items"
		// is kept.
		if (pathInfo == null || (pathInfo.length() == 1 && pathInfo.startsWith("/"))) {
			pathInfo = EMPTY_STRING;
		}
		requestParams.setParameter("com.ibm.team.jfs.request.path.info", pathInfo);
		
		// Request attributes
		HashMap<String, Object> requestAttrMap = new HashMap<String, Object>();
		// Guards against the container returning a null enumeration instead of an empty one.
		for (Enumeration<String> requestAttrNames = servletRequest.getAttributeNames(); requestAttrNames != null && requestAttrNames.hasMoreElements();) {
			String requestAttrName = requestAttrNames.nextElement();
			requestAttrMap.put(requestAttrName, servletRequest.getAttribute(requestAttrName));
		}
		requestParams.setParameter("com.ibm.team.jfs.request.attr.map", requestAttrMap);
		
		// Local address
		String localAddr = servletRequest.getLocalAddr();
		if (localAddr == null) {
			localAddr = EMPTY_STRING;
		}
		requestParams.setParameter("com.ibm.team.jfs.request.local.address", localAddr);
		
		// Local hostname
		String localHostname = servletRequest.getLocalName();
		if (localHostname == null) {
			localHostname = EMPTY_STRING;
		}
		requestParams.setParameter("com.ibm.team.jfs.request.local.hostname", localHostname);
		
		// Local port number
		requestParams.setParameter("com.ibm.team.jfs.request.local.port.number", servletRequest.getLocalPort());
		
		// Remote address 
		String remoteAddr = servletRequest.getRemoteAddr();
		if (remoteAddr == null) {
			remoteAddr = EMPTY_STRING;
		}
		requestParams.setParameter("com.ibm.team.jfs.request.remote.address", remoteAddr);
		
		// Remote hostname
		String remoteHostname = servletRequest.getRemoteHost();
		if (remoteHostname == null) {
			remoteHostname = EMPTY_STRING;
		}
		requestParams.setParameter("com.ibm.team.jfs.request.remote.hostname", remoteHostname);
		
		// Remote port number
		requestParams.setParameter("com.ibm.team.jfs.request.remote.port.number", servletRequest.getRemotePort());
		
		// Remote username
		String remoteUsername = servletRequest.getRemoteUser();
		if (remoteUsername == null) {
			remoteUsername = EMPTY_STRING;
		}
		requestParams.setParameter("com.ibm.team.jfs.request.remote.user", remoteUsername);
		
		// Request parameters
		Map<String, String[]> servletRequestParams = servletRequest.getParameterMap();
		if (servletRequestParams == null) {
			servletRequestParams = new HashMap<String, String[]>();
		}
		// Stores the same map object the container returned; only a null map is replaced, with an
		// empty one.
		requestParams.setParameter("com.ibm.team.jfs.request.parameter.map", servletRequestParams);
		
		// Cookies
		requestParams.setParameter("com.ibm.team.jfs.request.cookies", getCookies(servletRequest));
		
		// Servlet
		requestParams.setParameter("com.ibm.team.jfs.servlet", servlet);
		// The raw servlet request and response are exposed so that services can reach container
		// features not copied into params.
		requestParams.setParameter("com.ibm.team.jfs.servlet.request", servletRequest);
		requestParams.setParameter("com.ibm.team.jfs.servlet.response", servletResponse);
		
		// Servlet name
		String servletName = servlet.getServletName();
		if (servletName == null) {
			servletName = EMPTY_STRING;
		}
		requestParams.setParameter("com.ibm.team.jfs.servlet.name", servletName);
		
		// Servlet info
		String servletInfo = servlet.getServletInfo();
		if (servletInfo == null) {
			servletInfo = EMPTY_STRING;
		}
		requestParams.setParameter("com.ibm.team.jfs.servlet.container.info", servletInfo);
		
		// Servlet context
		ServletContext servletContext = servlet.getServletContext();
		// Context-related keys are only set when a context exists; otherwise those keys are absent
		// from the params.
		if (servletContext != null) {
			
			// Servlet context name
			String servletContextName = servletContext.getServletContextName();
			if (servletContextName == null) {
				servletContextName = EMPTY_STRING;
			}
			requestParams.setParameter("com.ibm.team.jfs.servlet.context.name", servletContextName);
			
			// Servlet context init parameters
			HashMap<String, String> contextInitMap = new HashMap<String, String>();
			for (Enumeration<String> contextInitNames = servletContext.getInitParameterNames(); contextInitNames != null && contextInitNames.hasMoreElements();) {
				String contextInitName = contextInitNames.nextElement();
				String contextInitValue = servletContext.getInitParameter(contextInitName);
				// A null init value is stored as "".
				if (contextInitValue == null){
					contextInitValue = EMPTY_STRING;
				}
				contextInitMap.put(contextInitName, contextInitValue);
			}
			requestParams.setParameter("com.ibm.team.jfs.servlet.context.init.parm.map", contextInitMap);
						
			// Servlet context attributes
			HashMap<String, Object> contextAttrMap = new HashMap<String, Object>();
			for (Enumeration<String> contextAttrNames = servletContext.getAttributeNames(); contextAttrNames != null && contextAttrNames.hasMoreElements();) {
				String contextAttrName = contextAttrNames.nextElement();
				contextAttrMap.put(contextAttrName, servletContext.getAttribute(contextAttrName));
			}
			requestParams.setParameter("com.ibm.team.jfs.servlet.context.attr.map", contextAttrMap);
		}
		
		request.setParams(requestParams);
	}	
	
    /**
     * Converts servlet cookies to HttpClient cookies; when there are none it returns an empty
     * array, never null.
     */
    private static Cookie[] getCookies(HttpServletRequest request) {
		javax.servlet.http.Cookie[] cookies = request.getCookies();
		
		if (cookies == null) return new Cookie[0];  
		
		List<Cookie> newCookieList = new ArrayList<Cookie>(cookies.length);
		
		for (javax.servlet.http.Cookie cookie : cookies) {
			BasicClientCookie newCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
			newCookie.setComment(cookie.getComment());
			newCookie.setPath(cookie.getPath());
			newCookie.setDomain(cookie.getDomain());
			newCookie.setSecure(cookie.getSecure());
			newCookie.setVersion(cookie.getVersion());
			int seconds = cookie.getMaxAge();
			// A max age of -1 marks a browser-session cookie, which keeps no expiry date; 60 gives
			// an expiry 60000 ms from now, and 0 gives an expiry of now.
			if (seconds != -1) {
				newCookie.setExpiryDate(new Date(System.currentTimeMillis() + (seconds * 1000)));
			}
			
			newCookieList.add(newCookie);
		}
		
		return newCookieList.toArray(new Cookie[newCookieList.size()]);
	}
	
	private static String getContextRootUri(HttpServletRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}		
		
		StringBuffer buffer = new StringBuffer(30);
		
        buffer.append(request.getScheme());
        buffer.append("://");
        String serverName = request.getServerName();
        buffer.append(serverName);
        int port = request.getServerPort();
        // The port is appended whenever it is positive, even for a scheme's default port.
        if (port > 0) {
            buffer.append(':');
            buffer.append(port);
        }
        
        buffer.append(request.getContextPath());
        String servletPath = request.getServletPath();
        if (servletPath == null) {
        	servletPath = EMPTY_STRING;
        }
        buffer.append(servletPath);
       
        
        String result = buffer.toString();
        // Trimming removes a trailing slash left by an empty or slash-ended servlet path.
        result = UriUtil.trimTrailingSlash(result);
        return result;
	}

	/**
	 * Wraps the stream in an entity whose length, chunking and content headers come from the
	 * message headers; the stream itself is not read here.
	 */
	public static HttpEntity deserializeEntity(HttpMessage message, InputStream stream) throws HttpException {
		if (message == null) {
			throw new IllegalArgumentException("message must not be null");
		}
		
		BasicHttpEntity entity = new BasicHttpEntity();
		long contentLength = lengthStrategy.determineLength(message);
		// Chunked transfer and read-until-close bodies both have an unknown length, marked -1;
		// only the chunked flag tells them apart.
		if (contentLength == ContentLengthStrategy.CHUNKED) {
			entity.setChunked(true);
			entity.setContentLength(-1);
		} else if (contentLength == ContentLengthStrategy.IDENTITY) {
			entity.setChunked(false);
			entity.setContentLength(-1);
		} else {
			entity.setChunked(false);
			entity.setContentLength(contentLength);
		}

		entity.setContent(stream);

		String contentEncoding = HttpParseUtil.getHeaderValue("Content-Encoding", message);
		// An empty header value leaves the entity without a content encoding.
		if (contentEncoding.length() > 0) {
			entity.setContentEncoding(contentEncoding);
		}

		// Only the first Content-Type header is used when several are present.
		Header contentType = message.getFirstHeader("Content-Type");  //$NON-NLS-1$
		if (contentType != null) {
			entity.setContentType(contentType);
		}

		return entity;
	}
}
