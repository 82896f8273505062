/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the directories and the
 * context name the host gives an application when it starts it.
 */
package com.ibm.team.jfs.app;

import java.io.File;

public interface IAppStaticContext {

	/** The configuration directory of this application context (e.g. conf/rm). */
	File getAppContextConfigDir();

	/** The configuration directory of the host (e.g. conf). */
	File getAppConfigDir();

	/** The data directory of the application. */
	File getAppDataDir();

	/** The directories searched, in order, for the application's configuration files. */
	File[] getAppDirs();

	/** The private data directory of the application's bundle. */
	File getBundleDataDir();

	/** The context name the application is served under (e.g. "rm"). */
	String getContextName();
}
