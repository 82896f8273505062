/*
 * Bootstraps the server application when the hosting framework calls init. It wraps the
 * framework's static context in one static IAppStaticContextInfo, builds the shared IConfig from
 * it, and configures log4j from a log4j.properties found on the config search path, optionally
 * overridden by a system property. It then registers the bootstrap properties and initializes each
 * service the Activator reports as needing it. The static getters hand the wrapper and config to
 * other code and throw until init has set them. The nested wrapper adds a context-name fallback
 * and a three-stage search for configuration files across the application directories.
 */
package com.ibm.rdm.fronting.server.bootstrap;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.internal.IInitializableService;
import com.ibm.rdm.fronting.server.util.ConfigImpl;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.IAppInitializer;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.InitializationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Set;

import net.galbenia.ajax.BootstrapProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.params.HttpParams;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;
import org.eclipse.osgi.util.NLS;

public class RRSAppInitializer implements IAppInitializer {

    /**
     * Placeholder written to the log instead of a null context name or directory.
     */
    private static final String NULL = "NULL";

    /**
     * Context name used when neither the framework nor a readable pointer file supplies one.
     */
    public final static String DEFAULT_RDM_CONTEXT_NAME = "rdm";
    public final static String DEFAULT_RM_CONTEXT_NAME = "rm";

    // File in the app config dir holding the context name, read when no
    // context name is available
    public final static String RDM_CONTEXT_FILE = "rdmContext.txt";

    /**
     * Suffix stripped from the end of a context name, so "rdm.war" is reported as "rdm".
     */
    private static final String WAS_CONTEXT_NAME_SUFFIX = ".war";

    private final static Log _logger = LogFactory.getLog(RRSAppInitializer.class.getName());

    private static final String LOG4J_PROPS_FILE = "log4j.properties";

    /**
     * Static state shared by all instances; it stays null until init runs, and the getters below
     * refuse to return it before then.
     */
    private static IAppStaticContextInfo appStaticContextInfo = null;
    private static IConfig config = null;

    public static IAppStaticContextInfo getAppStaticContextInfo() {
        if (appStaticContextInfo == null)
            throw new IllegalStateException(ServerMessages.AppContextNotInitialized);
        return appStaticContextInfo;
    }

    public static IConfig getConfig() {
        if (config == null)
            throw new IllegalStateException(ServerMessages.ConfigNotInitialized);
        return config;
    }

    /**
     * The order matters: the context wrapper must exist before ConfigImpl is built from it and
     * before logging looks up log4j.properties through it. Services are initialized only after the
     * configuration-loaded notification has gone out.
     */
    public void init(HttpParams params, IAppStaticContext iAppStaticContext) throws InitializationException,
            IOException {
        // Only the first context passed in is kept; later calls leave the wrapper unchanged, while
        // config is rebuilt on every call.
        initializeAppStaticContextInfo(iAppStaticContext);
        config = new ConfigImpl(appStaticContextInfo);

        Activator.getInstance().getService(IConfig.class);

        loadLoggingProperties(getAppStaticContextInfo());

        // The web client framework reads the application's name and version from these.
        BootstrapProperties.setBootstrapProperties(new RRSBootstrapProperties());

        Activator.getInstance().configurationLoaded();

        Set<IInitializableService> services = Activator.getInstance().getServicesRequiringInitialization();
        for (IInitializableService iservice : services) {
            iservice.initialize(Activator.getInstance());
        }
        String buildTag = RRSBootstrapProperties.getBuiltOn();
        _logger.info(NLS.bind(ServerMessages.ServerInitialized, buildTag));
    }

    /**
     * Starts from the log4j.properties found by the config file search, if any. The
     * log4j.configuration system property can then add to it or replace it, but only when the
     * override itself contains enabled=true; replace=true swaps the whole set, otherwise override
     * keys win key by key.
     */
    private synchronized void loadLoggingProperties(IAppStaticContextInfo staticContextInfo) {
        Properties properties = new Properties();

        File configFile = staticContextInfo.getAppContextConfigFile(LOG4J_PROPS_FILE);
        if (configFile != null) {
            loadProperties(properties, configFile);
        }

        String override = System.getProperty("log4j.configuration"); //$NON-NLS-1$
        if (override != null) {
            // Is it a file or a resource?
            URL url = null;
            // A value that does not parse as a URL is looked up as a classpath resource. If that
            // also fails, url is null, and the resulting exception is swallowed by loadProperties,
            // leaving the override empty and therefore disabled.
            try {
                url = new URL(override);
            } catch (MalformedURLException e) {
                url = Loader.getResource(override);
            }
            Properties oProperties = new Properties();
            loadProperties(oProperties, url);
            if (Boolean.parseBoolean(oProperties.getProperty("enabled", "false"))) { //$NON-NLS-1$ //$NON-NLS-2$
                if (Boolean.parseBoolean(oProperties.getProperty("replace", "false"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    properties = oProperties;
                } else {
                    properties.putAll(oProperties);
                }
            }
        }

        // Clears any existing log4j setup first, so appenders from an earlier configuration are
        // not kept alongside the new ones.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(properties);
        // Dumps the context properties once logging is live, so they reach the newly configured
        // appenders.
        logStaticContextInfo(staticContextInfo);
    }

    /**
     * File variant that converts to a URL and delegates; a conversion failure leaves properties
     * unchanged.
     */
    private void loadProperties(Properties properties, File file) {
        try {
            loadProperties(properties, file.toURI().toURL());
        } catch (MalformedURLException e) {
            // ignore
        }
    }

    /**
     * Any read failure, including a null url, leaves whatever was already loaded in properties and
     * is not reported. The stream is closed in every case where it was opened.
     */
    private void loadProperties(Properties properties, URL url) {
        InputStream stream = null;
        try {
            stream = url.openStream();
            properties.load(stream);
        } catch (Exception e) {
            // ignore
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private synchronized void initializeAppStaticContextInfo(IAppStaticContext internalContext) {
        if (appStaticContextInfo == null) {
            appStaticContextInfo = new AppStaticContextInfo(internalContext);
        }
    }

    /**
     * Delegates the directory getters straight to the framework context, and adds behaviour only
     * for the context name and the config file search.
     */
    private class AppStaticContextInfo implements IAppStaticContextInfo {

        private IAppStaticContext appStaticContext = null;

        AppStaticContextInfo(IAppStaticContext internalContext) {
            appStaticContext = internalContext;
        }

        public File getAppContextConfigDir() {
            return appStaticContext.getAppContextConfigDir();
        }

        public File getAppConfigDir() {
            return appStaticContext.getAppConfigDir();
        }

        public File getAppDataDir() {
            return appStaticContext.getAppDataDir();
        }

        public File[] getAppDirs() {
            return appStaticContext.getAppDirs();
        }

        public File getBundleDataDir() {
            return appStaticContext.getBundleDataDir();
        }

        /**
         * Resolution order is the framework's name, then the first line of rdmContext.txt in the
         * app config dir, then the "rdm" default. A trailing ".war" is removed in every case.
         */
        public String getContextName() {
            String contextName = appStaticContext.getContextName();
            if (contextName == null || contextName.length() == 0) {
                // fall back to the context name pointer file in the app config dir
                File rootConfDir = appStaticContext.getAppConfigDir();
                String backUpContextPointerFilePath = rootConfDir.getAbsolutePath() + File.separator + RDM_CONTEXT_FILE;

                File contextFile = new File(backUpContextPointerFilePath);
                String msg = ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Info_NoContextNameAvailable,
                        backUpContextPointerFilePath);
                _logger.info(msg);

                if (contextFile.exists()) {
                    try {
                        BufferedReader input = new BufferedReader(new FileReader(backUpContextPointerFilePath));
                        try {
                            // readLine returns null for an empty file; that case falls back to
                            // the default name below.
                            contextName = input.readLine();
                        } finally {
                            input.close();
                        }
                    } catch (IOException ex) {
                        msg = ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Error_openingContextFile,
                                backUpContextPointerFilePath);
                        _logger.error(msg, ex);
                    }
                    // Covers both an empty pointer file and a read error, since contextName is
                    // still null in either case.
                    if (contextName == null) {
                        contextName = DEFAULT_RDM_CONTEXT_NAME;
                    }
                } else {
                    contextName = DEFAULT_RDM_CONTEXT_NAME;
                    msg = ServerMessages.bind(
                            ServerMessages.Startup_RRSAppInitializer_Info_fallingBackToDefaultContextName, contextName);
                    _logger.warn(msg);
                }
            }

            // Cuts at the first ".war", not the last, so "a.war.war" becomes "a".
            if (contextName.endsWith(WAS_CONTEXT_NAME_SUFFIX)) {
                int suffixStartIndex = contextName.indexOf(WAS_CONTEXT_NAME_SUFFIX);
                contextName = contextName.substring(0, suffixStartIndex);
            }

            return contextName;
        }

        /**
         * Searches three passes over the app dirs, returning the first existing file. With dirs
         * [/a, /b], context "rdm" and file "x", it tries /a/x, /b/x, /a/rdm/x, /b/rdm/x, /a/rm/x
         * and /b/rm/x. It returns null and logs an error when none exist.
         */
        public File getAppContextConfigFile(String filename) {
            if (filename == null)
                throw new IllegalArgumentException("filename must not be null");

            _logger.debug("[" + appStaticContext.getContextName() + "] Searching for " + filename);

            File file = null;
            String logPrefix = "Trying ";

            File[] appDirs = appStaticContext.getAppDirs();
            for (File path : appDirs) {
                _logger.debug(logPrefix + path.getAbsolutePath());
                file = new File(path, filename);
                if (file.exists())
                    return file;
            }
            // add the context name to the path for the second loop
            logPrefix = "[" + appStaticContext.getContextName() + "] Trying ";
            // Uses the wrapper's resolved context name (with fallback and ".war" stripped) for the
            // path, while the log prefix shows the framework's raw name.
            for (File path : appStaticContext.getAppDirs()) {
                String defaultConfigPath = path.getAbsolutePath() + File.separator + getContextName(); //$NON-NLS-1$ 
                _logger.debug(logPrefix + defaultConfigPath);
                file = new File(defaultConfigPath, filename);
                if (file.exists())
                    return file;
            }

            // fall back to the rm context
            _logger.debug("!TEMP WORKAROUND! falling back to rm context if file not found in rdm context.");
            
            logPrefix = "[rm] Trying ";
            for (File path : appStaticContext.getAppDirs()) {
                String defaultConfigPath = path.getAbsolutePath() + File.separator + "rm"; //$NON-NLS-1$ 
                _logger.debug(logPrefix + defaultConfigPath);
                file = new File(defaultConfigPath, filename);
                if (file.exists())
                    return file;
            }

            _logger.error(ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Error_ConfigFileNotFound,
                    filename, appStaticContext.getContextName()));
            // On a miss, also dumps the search path and directories to help locate the missing
            // file; this needs the static wrapper to be set already.
            logStaticContextInfo(getAppStaticContextInfo());
            return null;
        }
    }

    /**
     * Each value is logged with NULL in place of a missing name or directory. The app dirs are
     * then numbered from 1 in search order.
     */
    private void logStaticContextInfo(IAppStaticContextInfo staticContextInfo) {
        // log the static context properties
        _logger.info(ServerMessages.Startup_RRSAppInitializer_Info_ContextProperties_Intro);
        _logger.info(ServerMessages
                .bind(ServerMessages.Startup_RRSAppInitializer_Info_ContextProperties_ContextName, staticContextInfo
                        .getContextName() == null ? NULL : staticContextInfo.getContextName()));
        _logger.info(ServerMessages.bind(
                ServerMessages.Startup_RRSAppInitializer_Info_ContextProperties_AppConfigDir,
                staticContextInfo.getAppConfigDir() == null ? NULL : staticContextInfo.getAppConfigDir()
                        .getAbsolutePath()));
        _logger.info(ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Info_ContextProperties_AppContextConfigDir,
                staticContextInfo.getAppContextConfigDir() == null ? NULL : staticContextInfo.getAppContextConfigDir()
                        .getAbsolutePath()));
        _logger.info(ServerMessages.bind(ServerMessages.Startup_RRSAppInitializer_Info_ContextProperties_AppDataDir,
                staticContextInfo.getAppDataDir() == null ? NULL : staticContextInfo.getAppDataDir().getAbsolutePath()));
        _logger.info(ServerMessages.bind(
                ServerMessages.Startup_RRSAppInitializer_Info_ContextProperties_BundleDataDir,
                staticContextInfo.getBundleDataDir() == null ? NULL : staticContextInfo.getBundleDataDir()
                        .getAbsolutePath()));

        // log the app dirs array (those are the config search path)
        File[] appDirs = staticContextInfo.getAppDirs();
        int idx = 1;
        _logger.info(ServerMessages.Startup_RRSAppInitializer_Info_ContextProperties_ConfigSearchPathsIntro);
        for (File file : appDirs) {
            _logger.info(ServerMessages.bind(
                    ServerMessages.Startup_RRSAppInitializer_Info_ContextProperties_ConfigSearchPathPrefix,
                    Integer.valueOf(idx++), file.getAbsolutePath()));
        }

    }
}
