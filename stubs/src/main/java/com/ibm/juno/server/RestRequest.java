/*
 * Stand-in for com.ibm.juno.server.RestRequest of a REST/serialization framework,
 * which can't be had: the request of a REST call, with the servlet's default headers, the path
 * variables and remainder of the matched method, the request body parsed by the servlet's parsers,
 * the servlet's messages and a resolver for $L{..}/$R{..} variables.
 */
package com.ibm.juno.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.encoders.Encoder;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.parser.Parser;
import com.ibm.juno.core.utils.StringUtils;
import com.ibm.juno.core.utils.StringVarResolver;

public class RestRequest extends HttpServletRequestWrapper {

	private final RestServlet servlet;
	private final Map<String,String> defaultHeaders;
	private final String method;
	private Map<String,String> pathVars = Collections.emptyMap();
	private String pathRemainder;
	private Map<String,Object> methodProperties = Collections.emptyMap();
	private StringVarResolver varResolver;

	RestRequest(RestServlet servlet, HttpServletRequest req, Map<String,String> defaultHeaders, boolean allowMethodParam) {
		super(req);
		this.servlet = servlet;
		this.defaultHeaders = defaultHeaders;
		String m = req.getMethod();
		if (allowMethodParam) {
			String p = req.getParameter("method");
			if (p != null && !p.isEmpty())
				m = p;
		}
		this.method = m.toUpperCase(Locale.ENGLISH);
	}

	void setMatch(Map<String,String> pathVars, String pathRemainder, Map<String,Object> methodProperties) {
		this.pathVars = pathVars;
		this.pathRemainder = pathRemainder;
		this.methodProperties = methodProperties;
	}

	/** The servlet that serves this request. */
	public RestServlet getServlet() {
		return servlet;
	}

	/** The HTTP method, or the "method" parameter when the servlet allows it (RestServlet.allowMethodParam). */
	@Override
	public String getMethod() {
		return method;
	}

	/** The header, or the servlet's default for it when the request has none. */
	@Override
	public String getHeader(String name) {
		String h = super.getHeader(name);
		if (h == null && defaultHeaders != null)
			h = defaultHeaders.get(name.toLowerCase(Locale.ENGLISH));
		return h;
	}

	@Override
	public String getContentType() {
		String ct = super.getContentType();
		return ct != null ? ct : getHeader("Content-Type");
	}

	/** A path variable of the matched method ({name} in its path), else the request attribute. */
	@Override
	public Object getAttribute(String name) {
		if (pathVars.containsKey(name))
			return pathVars.get(name);
		return super.getAttribute(name);
	}

	/** The path variables of the matched method, in the order of its path. */
	public Map<String,String> getPathVariables() {
		return Collections.unmodifiableMap(pathVars);
	}

	/** The part of the path matched by the trailing /* of the method's path (null when it has none). */
	public String getPathRemainder() {
		return pathRemainder;
	}

	/** The servlet's messages for the request's locale. */
	public ResourceBundle getMessages() {
		return servlet.getMessages(getLocale());
	}

	/** A message of the servlet for the request's locale, arguments in {0} form; "{!!key}" when missing. */
	public String getMessage(String key, Object... args) {
		try {
			return StringUtils.format(getMessages().getString(key), args);
		} catch (MissingResourceException e) {
			return "{!!" + key + "}";
		}
	}

	/** The bean context (filters and settings) of the servlet. */
	public BeanContext getBeanContext() {
		return servlet.getBeanContext();
	}

	/** Properties for this call: the servlet's, then the method's. */
	public Map<String,Object> getProperties() {
		Map<String,Object> m = new LinkedHashMap<String,Object>(servlet.getProperties());
		m.putAll(methodProperties);
		return m;
	}

	/**
	 * Resolves $L{key} (messages), $R{name} (request values: servletURI, servletPath, servletParentURI,
	 * requestURI, requestParentURI, contextPath, pathInfo, method, pathRemainder, or a path variable),
	 * $S{..} and $E{..}.
	 */
	public StringVarResolver getVarResolver() {
		if (varResolver == null) {
			varResolver = new StringVarResolver().addVar("L", new StringVarResolver.Var() {
				public String resolve(String name) {
					try {
						return getMessages().getString(name);
					} catch (MissingResourceException e) {
						return null;
					}
				}
			}).addVar("R", new StringVarResolver.Var() {
				public String resolve(String name) {
					return requestVar(name);
				}
			});
		}
		return varResolver;
	}

	private String requestVar(String name) {
		if (name.equals("servletURI"))
			return getServletURI();
		if (name.equals("servletPath"))
			return getServletPath();
		if (name.equals("servletParentURI"))
			return parent(getServletURI());
		if (name.equals("requestURI"))
			return getRequestURI();
		if (name.equals("requestParentURI"))
			return parent(getRequestURI());
		if (name.equals("contextPath"))
			return getContextPath();
		if (name.equals("pathInfo"))
			return getPathInfo();
		if (name.equals("method"))
			return getMethod();
		if (name.equals("pathRemainder"))
			return pathRemainder;
		return pathVars.get(name);
	}

	private static String parent(String uri) {
		if (uri == null)
			return null;
		String u = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		int i = u.lastIndexOf('/');
		return i <= 0 ? u : u.substring(0, i);
	}

	/** The absolute URI of the servlet: scheme, host, port, context path and servlet path. */
	public String getServletURI() {
		StringBuilder sb = new StringBuilder();
		sb.append(getScheme()).append("://").append(getServerName());
		int port = getServerPort();
		if (!(port == 80 && "http".equals(getScheme()) || port == 443 && "https".equals(getScheme()) || port <= 0))
			sb.append(':').append(port);
		sb.append(getContextPath() == null ? "" : getContextPath()).append(getServletPath() == null ? "" : getServletPath());
		return sb.toString();
	}

	/** The request body, decoded by the servlet's encoder for its Content-Encoding. */
	public InputStream getInput() throws IOException {
		InputStream is = getInputStream();
		String ce = getHeader("Content-Encoding");
		if (ce != null && !ce.trim().isEmpty() && !ce.trim().equalsIgnoreCase("identity")) {
			Encoder e = servlet.findEncoder(ce.trim());
			if (e == null)
				throw new RestException(415, "Unsupported encoding ''{0}''", ce);
			is = e.getInputStream(is);
		}
		return is;
	}

	/** The request body as text, decoded with the request's charset (UTF-8 when none is given). */
	public BufferedReader getReader() throws IOException {
		String cs = getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(getInput(), cs == null ? Charset.forName("UTF-8") : Charset.forName(cs)));
	}

	/**
	 * The body parsed into the given type by the servlet's parser for the Content-Type; a "content"
	 * parameter (lax JSON) stands for the body when the servlet allows method parameters.
	 */
	public Object getContent(Type type) throws IOException, ParseException {
		Class<?> c = BeanContext.rawClass(type);
		if (c == InputStream.class)
			return getInput();
		if (c == Reader.class)
			return getReader();
		String param = servlet.isAllowMethodParam() ? getParameter("content") : null;
		if (param != null)
			return getBeanContext().convert(JsonParser.parseValue(param), type);
		String ct = getContentType();
		Parser<?> p = servlet.findParser(ct);
		if (p == null)
			throw new RestException(415, "Unsupported media type ''{0}''", ct);
		@SuppressWarnings("unchecked")
		Parser<Reader> rp = (Parser<Reader>) p;
		return rp.parse(getReader(), type, getProperties());
	}

	@Override
	public String toString() {
		return getMethod() + " " + getRequestURI() + (getQueryString() == null ? "" : "?" + getQueryString());
	}
}
