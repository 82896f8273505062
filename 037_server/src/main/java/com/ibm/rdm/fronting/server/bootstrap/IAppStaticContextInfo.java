package com.ibm.rdm.fronting.server.bootstrap;

import java.io.File;

/**
 * View of the application's static context directories and name, used to locate configuration
 * files; implementations may return null from getAppContextConfigFile when nothing is found.
 */
public interface IAppStaticContextInfo {

    /**
     * @see IAppStaticContext#getAppConfigDir()
     */
    public File getAppConfigDir();

    /**
     * @see IAppStaticContext#getAppContextConfigDir()
     */
    public File getAppContextConfigDir();

    /**
     * @see IAppStaticContext#getAppDataDir()
     */
    public File getAppDataDir();

    /**
     * @see IAppStaticContext#getAppDirs()
     */
    public File[] getAppDirs();

    /**
     * @see IAppStaticContext#getBundleDataDir()
     */
    public File getBundleDataDir();

    /**
     * @see IAppStaticContext#getContextName()
     */
    public String getContextName();

    /**
     * Searches the application directories for the given configuration file.
     */
    public File getAppContextConfigFile(String filename);
}
