/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the host's plain
 * IAppStaticContext, a fixed set of directories under one context name.
 */
package com.ibm.team.jfs.app;

import java.io.File;

public class AppStaticContext implements IAppStaticContext {

	private final String contextName;
	private final File appConfigDir;
	private final File appContextConfigDir;
	private final File appDataDir;
	private final File bundleDataDir;
	private final File[] appDirs;

	/**
	 * @param contextName the context name the application is served under
	 * @param appConfigDir the host's configuration directory; the application's own one is the
	 *            subdirectory of that name, and both are the configuration search path
	 * @param appDataDir the application's data directory; the bundle data is kept in its
	 *            "bundle" subdirectory
	 */
	public AppStaticContext(String contextName, File appConfigDir, File appDataDir) {
		this(contextName, appConfigDir, new File(appConfigDir, contextName), appDataDir, new File(appDataDir, "bundle"),
				new File[] { new File(appConfigDir, contextName), appConfigDir });
	}

	public AppStaticContext(String contextName, File appConfigDir, File appContextConfigDir, File appDataDir,
			File bundleDataDir, File[] appDirs) {
		this.contextName = contextName;
		this.appConfigDir = appConfigDir;
		this.appContextConfigDir = appContextConfigDir;
		this.appDataDir = appDataDir;
		this.bundleDataDir = bundleDataDir;
		this.appDirs = appDirs.clone();
	}

	public File getAppContextConfigDir() {
		return appContextConfigDir;
	}

	public File getAppConfigDir() {
		return appConfigDir;
	}

	public File getAppDataDir() {
		return appDataDir;
	}

	public File[] getAppDirs() {
		return appDirs.clone();
	}

	public File getBundleDataDir() {
		return bundleDataDir;
	}

	public String getContextName() {
		return contextName;
	}
}
