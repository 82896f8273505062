/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): typed access to the
 * request parameters (HttpParams) the host's servlet bridge fills in for each request, under the
 * "com.ibm.team.jfs.request.*" and "com.ibm.team.jfs.servlet.*" names.
 */
package com.ibm.team.jfs.app;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public final class RequestParams {

	public static final String CONTEXT_ROOT = "com.ibm.team.jfs.request.context.root";
	public static final String PARAMETER_MAP = "com.ibm.team.jfs.request.parameter.map";
	public static final String APP_STATIC_CONTEXT = "com.ibm.team.jfs.app.static.context";
	public static final String LOCALE = "com.ibm.team.jfs.request.locale";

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
}
