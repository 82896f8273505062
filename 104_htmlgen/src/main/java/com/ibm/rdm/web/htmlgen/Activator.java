/*
 * Bundle activator for the HTML generation converter. On start it configures log4j and loads the
 * converter settings from files under JAZZ_HOME/rm/converter. It then switches the display service
 * to headless mode and the repository list to multi-threaded mode, and passes the cache directory
 * to ConvertedResource. The instance is held in a static field for getDefault, set in start and
 * cleared in stop, and the static log helpers forward to RDMPlatform under the bundle id.
 */
package com.ibm.rdm.web.htmlgen;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.forms.DisplayService;
import com.ibm.rdm.web.htmlgen.convert.ConvertedResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

    public static final String PLUGIN_ID = "com.ibm.rdm.web.htmlgen"; //$NON-NLS-1$

    
    static private final String COMPOSER_WEB_PROPERTIES = "composerweb.properties"; //$NON-NLS-1$

 
    private static final String PROPERTIES_KEY_CACHEDIR = "com.ibm.rdm.web.converter.cachedir"; //$NON-NLS-1$

    private static final String LOG4J_PROPS_FILE = "log4j.properties"; //$NON-NLS-1$

    private static final Log logger = LogFactory.getLog(Activator.class);
    
    /**
     * Set by start and cleared by stop, so getDefault returns null outside the bundle's active
     * period.
     */
    static Activator singleton;

    /**
     * The converter's settings, read from JAZZ_HOME/rm/converter/composerweb.properties when the
     * bundle starts (cache directory and size, caching switches, delegate user).
     */
    public static Properties ComposerWebProperties = new Properties();

    
    /**
     * Builds the path JAZZ_HOME/rm/converter/log4j.properties and applies that file. When the file
     * is absent the properties stay empty, but log4j is still reset and configured with the empty
     * set.
     */
    private synchronized void loadLoggingProperties(String confLocation) {
        Properties properties = new Properties();
        URI uri = URI.createURI(confLocation).appendSegments(
                new String[] { DEFAULT_RM_CONTEXT_NAME, DEFAULT_CONVERTER_CONTEXT_NAME, LOG4J_PROPS_FILE });        
        File f = new File(uri.path());
        if (f != null && f.exists()) {
            loadProperties(properties, f);
        }
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(properties);
    }
    
    /**
     * If the file's path cannot form a URL, the file is skipped silently and the properties are
     * left as they were.
     */
    private void loadProperties(Properties properties, File f) {
        try {
            loadProperties(properties, f.toURI().toURL());    
        }catch(MalformedURLException e) {

        }
    }

    
    /**
     * Read failures are printed rather than thrown, so start carries on with whatever the
     * Properties object holds. The stream is closed in finally either way.
     */
    private void loadProperties(Properties properties, URL url) {
        InputStream s = null;
        try{
            s = url.openStream();
            properties.load(s);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if (s!=null){
                try {
                    s.close();
                } catch (IOException e) {
                }
                } 
        }
    }
   
    
    private static final String DEFAULT_RM_CONTEXT_NAME = "rm"; //$NON-NLS-1$
    
    private static final String DEFAULT_CONVERTER_CONTEXT_NAME = "converter"; //$NON-NLS-1$
    
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singleton = this;
   
		if (logger.isDebugEnabled())
			logger.debug("com.ibm.rdm.web.htmlgen.Activator starting..."); //$NON-NLS-1$

        String filePath = null;
		
        // Assume RRC is installed in the currently running jazz server deployment
        String confLocation = URI.decode(System.getProperty("JAZZ_HOME"));  //$NON-NLS-1$
		
        loadLoggingProperties(confLocation);
		
        //do stuff after reading the properties
        DisplayService.enableHeadless();
        RepositoryList.enableMultiThreadedMode();

		String cacheDirectoryLocation;
		// Only a missing properties file takes the fallback. Other IO errors from load propagate
		// out of start, and a file without the cache directory key leaves the location null.
		try {
			URI uri = URI.createURI(confLocation).appendSegments(
                new String[] { DEFAULT_RM_CONTEXT_NAME, DEFAULT_CONVERTER_CONTEXT_NAME, COMPOSER_WEB_PROPERTIES });
        
        	File propertiesFile = new File(uri.path());
    	
        	// $TODO Localize
    		filePath = propertiesFile.getAbsolutePath();
    		if (logger.isDebugEnabled())
    			logger.debug(new StringBuilder("Loading ").append(COMPOSER_WEB_PROPERTIES).append(" from ").append(filePath).toString()); //$NON-NLS-1$

    		try (FileInputStream propertiesStream = new FileInputStream(propertiesFile)) {
    			ComposerWebProperties.load(propertiesStream);
    		}
    		cacheDirectoryLocation = ComposerWebProperties.getProperty(PROPERTIES_KEY_CACHEDIR);
		} catch (FileNotFoundException e) {
    		// fallback default of rrcweb/cache
    		cacheDirectoryLocation = new StringBuilder("rrcweb").append(File.separator).append("cache").toString(); //$NON-NLS-1$//$NON-NLS-2$
    		
    		String msg = NLS.bind(Messages.ActivatorPropertiesError, filePath);
			logger.error(msg, e);
		}

		ConvertedResource.setCacheDirectoryLocation(cacheDirectoryLocation);
    }

    public void stop(BundleContext context) throws Exception {
		if (logger.isDebugEnabled())
			logger.debug("com.ibm.rdm.web.htmlgen.Activator stopping..."); //$NON-NLS-1$
		

		// Undoes the multi-threaded mode switched on in start, before the singleton is cleared.
		RepositoryList.disableMultiThreadedMode();
        singleton = null;
        super.stop(context);
    }

    public static Activator getDefault(){
        return singleton;
    }

    /**
     * A null message falls back to the throwable's message. The entry is logged with code 0 at the
     * given IStatus severity.
     */
    public static void log(String msg, Throwable t, int severity) {
        if (msg == null && t != null)
            msg = t.getMessage();
        RDMPlatform.log(PLUGIN_ID, msg, 0, t, severity);
    }

    /**
     * Logs at INFO with a method-style prefix. For example, cls Foo, meth null and msg hi give
     * "Foo.(): hi".
     */
    public static void log(String cls, String meth, String msg) {
        log((cls == null ? "" : cls) + "." + (meth == null ? "" : meth) + "(): " + msg, null, IStatus.INFO); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Logs at ERROR using the throwable's own message.
     */
    public static void log(Throwable e) {
        log(e.getMessage(), e, IStatus.ERROR);
    }
    
}
