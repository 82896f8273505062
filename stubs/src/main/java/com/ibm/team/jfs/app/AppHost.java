/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): starts an application. It
 * publishes the configuration directories as the host's system properties (as file: URLs,
 * "com.ibm.team.jfs.conf" and "com.ibm.team.jfs.app.context.conf", unless already set), keeps the
 * application's static context for RequestParams.getAppStaticContext, and runs the application's
 * initializer once. The REST services are then mounted in the servlet container, one servlet each.
 */
package com.ibm.team.jfs.app;

import java.io.IOException;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public final class AppHost {

	public static final String CONF_PROPERTY = "com.ibm.team.jfs.conf";
	public static final String APP_CONTEXT_CONF_PROPERTY = "com.ibm.team.jfs.app.context.conf";

	private static volatile IAppStaticContext appStaticContext;

	private AppHost() {
	}

	public static void start(IAppInitializer initializer, IAppStaticContext context)
			throws InitializationException, IOException {
		if (context.getAppConfigDir() != null && System.getProperty(CONF_PROPERTY) == null) {
			System.setProperty(CONF_PROPERTY, context.getAppConfigDir().toURI().toString());
		}
		if (context.getAppContextConfigDir() != null && System.getProperty(APP_CONTEXT_CONF_PROPERTY) == null) {
			System.setProperty(APP_CONTEXT_CONF_PROPERTY, context.getAppContextConfigDir().toURI().toString());
		}
		appStaticContext = context;
		HttpParams params = new BasicHttpParams();
		params.setParameter(RequestParams.APP_STATIC_CONTEXT, context);
		initializer.init(params, context);
	}

	/** The static context of the started application, or null before start. */
	public static IAppStaticContext getAppStaticContext() {
		return appStaticContext;
	}
}
