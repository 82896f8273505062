/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): typed access to the
 * request parameters (HttpParams) the host's servlet bridge fills in for each request, under the
 * "com.ibm.team.jfs.request.*" and "com.ibm.team.jfs.servlet.*" names.
 */
package com.ibm.team.jfs.app;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpHost;

import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public final class RequestParams {

	public static final String CONTEXT_ROOT = "com.ibm.team.jfs.request.context.root";
	public static final String PARAMETER_MAP = "com.ibm.team.jfs.request.parameter.map";
	public static final String APP_STATIC_CONTEXT = "com.ibm.team.jfs.app.static.context";
	public static final String LOCALE = "com.ibm.team.jfs.request.locale";
	/** The servlet request the params were made from. */
	public static final String SERVLET_REQUEST = "com.ibm.team.jfs.servlet.request";
	/** The name of the servlet that serves the request. */
	public static final String SERVLET_NAME = "com.ibm.team.jfs.servlet.name";

	private RequestParams() {
	}

	/** The protocol version of the request; HTTP/1.1 when none was recorded. */
	public static ProtocolVersion getVersion(HttpParams params) {
		Object version = params == null ? null : params.getParameter(CoreProtocolPNames.PROTOCOL_VERSION);
		if (version instanceof ProtocolVersion) {
			return (ProtocolVersion) version;
		}
		return HttpVersion.HTTP_1_1;
	}

	/** The preferred locale of the request; the default locale when none was recorded. */
	public static Locale getLocale(HttpParams params) {
		Object locale = params == null ? null : params.getParameter(LOCALE);
		if (locale instanceof Locale) {
			return (Locale) locale;
		}
		return Locale.getDefault();
	}

	/** The query and form parameters of the request; empty when there are none. */
	@SuppressWarnings("unchecked")
	public static Map<String, String[]> getParameterMap(HttpParams params) {
		Object map = params == null ? null : params.getParameter(PARAMETER_MAP);
		if (map instanceof Map) {
			return (Map<String, String[]>) map;
		}
		return Collections.emptyMap();
	}

	/** scheme://host:port/context/servlet of the request, without a trailing slash. */
	public static String getContextRootUri(HttpParams params) {
		return params == null ? null : (String) params.getParameter(CONTEXT_ROOT);
	}

	/**
	 * The static context of the application: the one set on these params, else the one the host
	 * started the application with; null before the application is started.
	 */
	public static IAppStaticContext getAppStaticContext(HttpParams params) {
		Object context = params == null ? null : params.getParameter(APP_STATIC_CONTEXT);
		if (context instanceof IAppStaticContext) {
			return (IAppStaticContext) context;
		}
		return AppHost.getAppStaticContext();
	}

	/*
	 * The request details below are read from the servlet request recorded under SERVLET_REQUEST;
	 * without one they are null (numbers -1, collections empty).
	 */

	/** The servlet request the params were made from, or null. */
	public static ServletRequest getServletRequest(HttpParams params) {
		Object request = params == null ? null : params.getParameter(SERVLET_REQUEST);
		return request instanceof ServletRequest ? (ServletRequest) request : null;
	}

	private static HttpServletRequest http(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request instanceof HttpServletRequest ? (HttpServletRequest) request : null;
	}

	private static ServletContext servletContext(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request == null ? null : request.getServletContext();
	}

	/** The context path of the web application ("" for the root context). */
	public static String getContextPath(HttpParams params) {
		HttpServletRequest request = http(params);
		return request == null ? null : request.getContextPath();
	}

	/** The path of the request after the servlet path. */
	public static String getPathInfo(HttpParams params) {
		HttpServletRequest request = http(params);
		return request == null ? null : request.getPathInfo();
	}

	/** The host the request was sent to: server name, port and scheme. */
	public static HttpHost getHostInfo(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request == null ? null : new HttpHost(request.getServerName(), request.getServerPort(), request.getScheme());
	}

	public static String getLocalAddress(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request == null ? null : request.getLocalAddr();
	}

	public static String getLocalHostname(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request == null ? null : request.getLocalName();
	}

	public static int getLocalPort(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request == null ? -1 : request.getLocalPort();
	}

	public static String getRemoteAddress(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request == null ? null : request.getRemoteAddr();
	}

	public static String getRemoteHostname(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request == null ? null : request.getRemoteHost();
	}

	public static int getRemotePort(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request == null ? -1 : request.getRemotePort();
	}

	/** The user the container authenticated, or null. */
	public static String getRemoteUsername(HttpParams params) {
		HttpServletRequest request = http(params);
		return request == null ? null : request.getRemoteUser();
	}

	/** The name and version of the servlet container. */
	public static String getServletContainerInfo(HttpParams params) {
		ServletContext context = servletContext(params);
		return context == null ? null : context.getServerInfo();
	}

	/** The name of the servlet serving the request, as the host recorded it under SERVLET_NAME. */
	public static String getServletName(HttpParams params) {
		Object name = params == null ? null : params.getParameter(SERVLET_NAME);
		return name instanceof String ? (String) name : null;
	}

	public static String getServletContextName(HttpParams params) {
		ServletContext context = servletContext(params);
		return context == null ? null : context.getServletContextName();
	}

	/** The charset of the request's headers and body: the params' own, else the request's. */
	public static String getHttpElementCharset(HttpParams params) {
		Object charset = params == null ? null : params.getParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET);
		if (charset instanceof String) {
			return (String) charset;
		}
		ServletRequest request = getServletRequest(params);
		return request == null ? null : request.getCharacterEncoding();
	}

	public static int getServerPort(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		return request == null ? -1 : request.getServerPort();
	}

	public static String getUserAgent(HttpParams params) {
		HttpServletRequest request = http(params);
		if (request != null) {
			return request.getHeader("User-Agent"); //$NON-NLS-1$
		}
		Object agent = params == null ? null : params.getParameter(CoreProtocolPNames.USER_AGENT);
		return agent instanceof String ? (String) agent : null;
	}

	/** The authentication scheme of the request (BASIC, FORM, ...), or null. */
	public static String getAuthType(HttpParams params) {
		HttpServletRequest request = http(params);
		return request == null ? null : request.getAuthType();
	}

	public static File getAppConfigDir(HttpParams params) {
		IAppStaticContext context = getAppStaticContext(params);
		return context == null ? null : context.getAppConfigDir();
	}

	public static File getAppDataArea(HttpParams params) {
		IAppStaticContext context = getAppStaticContext(params);
		return context == null ? null : context.getAppDataDir();
	}

	public static File getBundleDataArea(HttpParams params) {
		IAppStaticContext context = getAppStaticContext(params);
		return context == null ? null : context.getBundleDataDir();
	}

	/** The locales the request accepts, preferred first. */
	public static Collection<Locale> getLocales(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		if (request == null) {
			return Collections.singletonList(getLocale(params));
		}
		return Collections.list(request.getLocales());
	}

	public static Map<String, Object> getRequestAttributes(HttpParams params) {
		ServletRequest request = getServletRequest(params);
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		if (request != null) {
			for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				attributes.put(name, request.getAttribute(name));
			}
		}
		return attributes;
	}

	public static Map<String, String> getContextInitParms(HttpParams params) {
		ServletContext context = servletContext(params);
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		if (context != null) {
			for (Enumeration<String> names = context.getInitParameterNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				parameters.put(name, context.getInitParameter(name));
			}
		}
		return parameters;
	}

	public static Map<String, Object> getContextAttributes(HttpParams params) {
		ServletContext context = servletContext(params);
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		if (context != null) {
			for (Enumeration<String> names = context.getAttributeNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				attributes.put(name, context.getAttribute(name));
			}
		}
		return attributes;
	}

	/** The cookies of the request; a max age becomes an expiry date from now. */
	public static Cookie[] getCookies(HttpParams params) {
		HttpServletRequest request = http(params);
		javax.servlet.http.Cookie[] servletCookies = request == null ? null : request.getCookies();
		if (servletCookies == null) {
			return new Cookie[0];
		}
		List<Cookie> cookies = new ArrayList<Cookie>(servletCookies.length);
		for (javax.servlet.http.Cookie servletCookie : servletCookies) {
			BasicClientCookie cookie = new BasicClientCookie(servletCookie.getName(), servletCookie.getValue());
			cookie.setVersion(servletCookie.getVersion());
			cookie.setPath(servletCookie.getPath());
			cookie.setDomain(servletCookie.getDomain());
			cookie.setComment(servletCookie.getComment());
			cookie.setSecure(servletCookie.getSecure());
			if (servletCookie.getMaxAge() >= 0) {
				cookie.setExpiryDate(new Date(System.currentTimeMillis() + servletCookie.getMaxAge() * 1000L));
			}
			cookies.add(cookie);
		}
		return cookies.toArray(new Cookie[cookies.size()]);
	}
}
