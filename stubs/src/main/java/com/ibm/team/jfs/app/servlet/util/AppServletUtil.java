/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the application services
 * (servlets) the application container hosts, by path prefix.
 */
package com.ibm.team.jfs.app.servlet.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;

public final class AppServletUtil {

	private static final Map<String, Mapping> SERVICES = new ConcurrentHashMap<String, Mapping>();

	/** A hosted service. */
	public static final class Mapping {
		public final String path;
		public final HttpServlet servlet;
		public final boolean requiresAuthentication;

		Mapping(String path, HttpServlet servlet, boolean requiresAuthentication) {
			this.path = path;
			this.servlet = servlet;
			this.requiresAuthentication = requiresAuthentication;
		}
	}

	private AppServletUtil() {
	}

	/** Hosts a service under the path prefix (e.g. "/myService"). */
	public static void mapService(String path, HttpServlet servlet, boolean requiresAuthentication) {
		SERVICES.put(path, new Mapping(path, servlet, requiresAuthentication));
	}

	/** The hosted service whose path is the longest prefix of the request path (whole segments), or null. */
	public static Mapping getMapping(String pathInfo) {
		Mapping best = null;
		if (pathInfo == null) {
			return null;
		}
		for (Mapping mapping : SERVICES.values()) {
			boolean matches = pathInfo.equals(mapping.path)
					|| (pathInfo.startsWith(mapping.path) && (mapping.path.endsWith("/") || pathInfo.charAt(mapping.path.length()) == '/')); //$NON-NLS-1$
			if (matches && (best == null || mapping.path.length() > best.path.length())) {
				best = mapping;
			}
		}
		return best;
	}

	public static boolean isServiceMapped(String pathInfo) {
		return getMapping(pathInfo) != null;
	}

	/** Whether the service of the path needs an authenticated user (unmapped paths do). */
	public static boolean serviceRequiresAuthentication(String pathInfo) {
		Mapping mapping = getMapping(pathInfo);
		return mapping == null || mapping.requiresAuthentication;
	}
}
