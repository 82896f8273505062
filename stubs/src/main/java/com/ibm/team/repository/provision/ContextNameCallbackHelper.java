/*
 * Stand-in for com.ibm.team.repository.provision.ContextNameCallbackHelper of the team server
 * platform, which can't be had: it reads, from the servlet bridge the web application runs the
 * OSGi framework in, the context path of the application and whether the bridge servlet has been
 * destroyed. The bridge classes (com.ibm.team.repository.server.servletbridge.JazzServlet and
 * ContextNameCallback) are reached by reflection: the callback class's static getContextPath() and
 * the servlet class's static isDestroyed(). Without a bridge (the framework runs on its own) the
 * context path is the framework property "com.ibm.team.repository.server.contextPath" and the
 * servlet counts as not destroyed.
 */
package com.ibm.team.repository.provision;

import java.lang.reflect.Method;

import org.osgi.framework.BundleContext;

public class ContextNameCallbackHelper {

	public static final String SERVLET_CLASS = "com.ibm.team.repository.server.servletbridge.JazzServlet"; //$NON-NLS-1$
	public static final String CALLBACK_CLASS = "com.ibm.team.repository.server.servletbridge.ContextNameCallback"; //$NON-NLS-1$
	public static final String CONTEXT_PATH_PROPERTY = "com.ibm.team.repository.server.contextPath"; //$NON-NLS-1$

	private final BundleContext context;
	private final Class<?> servletClass;
	private final Class<?> callbackClass;

	public ContextNameCallbackHelper(BundleContext context) {
		this.context = context;
		this.servletClass = load(SERVLET_CLASS);
		this.callbackClass = load(CALLBACK_CLASS);
	}

	public ContextNameCallbackHelper(Class<?> servletClass, Class<?> callbackClass) {
		this.context = null;
		this.servletClass = servletClass;
		this.callbackClass = callbackClass;
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		} catch (LinkageError e) {
			return null;
		}
	}

	/**
	 * @return the context path of the web application (such as "/jts"), or null when it can't be
	 *         told
	 */
	public String getContextPathFromServletCallback() {
		Object path = callStatic(callbackClass, "getContextPath"); //$NON-NLS-1$
		if (path instanceof String) {
			return (String) path;
		}
		if (context != null) {
			return context.getProperty(CONTEXT_PATH_PROPERTY);
		}
		return System.getProperty(CONTEXT_PATH_PROPERTY);
	}

	/**
	 * @return whether the bridge servlet has been destroyed (the web application is stopping)
	 */
	public boolean hasBridgeServletBeenDestroyed() {
		return Boolean.TRUE.equals(callStatic(servletClass, "isDestroyed")); //$NON-NLS-1$
	}

	private static Object callStatic(Class<?> type, String methodName) {
		if (type == null) {
			return null;
		}
		try {
			Method method = type.getMethod(methodName);
			return method.invoke(null);
		} catch (ReflectiveOperationException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
