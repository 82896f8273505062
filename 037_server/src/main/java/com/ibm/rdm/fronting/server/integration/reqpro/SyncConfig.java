/*
 * Loads a fixed set of settings from a fronting.properties file under the directory named by the
 * com.ibm.team.jfs.conf system property, and serves them through the ISyncConfig getters.
 * getInstance builds the single SyncConfig on first use. The private constructor reads the file
 * once and stores every value in static fields, so each getter returns what was read then.
 * Construction throws IllegalStateException at the first of the thirteen keys that is absent, so a
 * caller of getInstance gets either a fully filled object or that exception. The three numeric
 * getters parse their strings at each call, not at load time.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.rdm.fronting.server.services.counters.internal.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncConfig implements ISyncConfig
{
    /**
     * Class-wide logger, handed out by getLogger.
     */
    private static Log logger = LogFactory.getLog(SyncConfig.class);

    /**
     * Stays null until a constructor call completes, so a load that throws leaves nothing cached
     * and the next getInstance call tries again.
     */
    private static ISyncConfig INSTANCE = null;

    /**
     * Loaded values, kept as the raw strings from the file. They are static, so all instances
     * share them.
     */
    private static String JFS_SERVER_BASE_URL;
    private static String RDM_FRONTSIDE_URL;
    private static String RDM_CONSUMER_SECRET;
    private static String RDM_CONSUMER_KEY;
    private static String RDM_FUNCTIONAL_USER_ID;
    private static String RDM_FUNCTIONAL_USER_PASSWORD;
    private static String RDM_WEBAPP_REQ_PICKER_URL;
    private static String RDM_WEBAPP_REQ_PICKER_WIDTH;
    private static String RDM_WEBAPP_REQ_PICKER_HEIGHT;
    private static String RDM_WEBAPP_PRESENTATION_SERVLET_URL;
    private static String MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS;
    private static String POLLING_DURATION;
    private static String TOTAL_QUANTITY_OF_TRANSACTION_LOGS;

    /**
     * Keys looked up in fronting.properties, one for each static field above. Renaming a key
     * changes what the file must contain.
     */
    private static final String _serverBaseUrlProp                 = "com.ibm.rdm.fronting.server.serverBaseUrl";
    private static final String _serverFrontsideURLProp           = "com.ibm.rdm.fronting.server.RDMFrontsideURL";
    private static final String _consumerSecretProp               = "com.ibm.rdm.fronting.server.consumerSecret";
    private static final String _consumerKeyProp                  = "com.ibm.rdm.fronting.server.consumerKey";
    private static final String _functionalUserIdProp             = "com.ibm.rdm.fronting.server.functionalUserId";
    private static final String _functionalUserPasswordProp       = "com.ibm.rdm.fronting.server.functionalUserPassword";
    private static final String _serverWebAppReqPickerUrlProp     = "com.ibm.rdm.fronting.server.RDMWebAppRequirementPickerUrl";
    private static final String _serverWebAppReqPickerWidthProp   = "com.ibm.rdm.fronting.server.RDMWebAppRequirementPickerUrl.WidthHint";
    private static final String _serverWebAppReqPickerHeightProp  = "com.ibm.rdm.fronting.server.RDMWebAppRequirementPickerUrl.HeightHint";
    private static final String _serverWebAppPresentationServletProp = "com.ibm.rdm.fronting.server.RDMWebAppPresentationServletUrl";
    private static final String _maximumNumberOfSynchronisationThreads = "com.ibm.rdm.fronting.server.MaximumNumberOfSynchronisationThreads";
    private static final String _pollingDuration                  = "com.ibm.rdm.fronting.server.PollingDuration";
    private static final String _totalQuantityOfTLogs             = "com.ibm.rdm.fronting.server.TotalQuantityOfTLogs";

    /**
     * Appends /fronting.properties to the system property value, parses the result as a URL and
     * keeps only its path part, so the property must be given in URL form. For example,
     * file:/opt/conf gives the path /opt/conf/fronting.properties.
     */
    private SyncConfig()
    {
        String configDir = new StringBuilder(String.valueOf(System.getProperty("com.ibm.team.jfs.conf"))).append("/fronting.properties").toString();

        File appConfigDir = null;

        if (configDir != null)
        {
            try
            {
                URL url = new URL(configDir);
                appConfigDir = new File(url.getFile());
            }
            catch (MalformedURLException e)
            {
                new String(Messages.getServerString("AppContainerServlet.ErrorConfigUri")); //$NON-NLS-1$
            }
        }

        Properties props = new Properties();
        try
        {
            // A missing or unreadable file is only printed, not rethrown. props then stays empty,
            // and the first key check below throws IllegalStateException naming the server base
            // URL key.
            props.load(new FileInputStream(appConfigDir));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Keys are read and checked in this order, and the first absent one ends construction.
        // Only null is rejected, so a key written with an empty value passes and is stored as an
        // empty string.
        JFS_SERVER_BASE_URL                       = props.getProperty(_serverBaseUrlProp);
        if (JFS_SERVER_BASE_URL == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _serverBaseUrlProp));
        RDM_FRONTSIDE_URL                         = props.getProperty(_serverFrontsideURLProp);
        if (RDM_FRONTSIDE_URL == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _serverFrontsideURLProp));
        RDM_CONSUMER_SECRET                       = props.getProperty(_consumerSecretProp);
        if (RDM_CONSUMER_SECRET == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _consumerSecretProp));
        RDM_CONSUMER_KEY                          = props.getProperty(_consumerKeyProp);
        if (RDM_CONSUMER_KEY == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _consumerKeyProp));
        RDM_FUNCTIONAL_USER_ID                    = props.getProperty(_functionalUserIdProp);
        if (RDM_FUNCTIONAL_USER_ID == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _functionalUserIdProp));
        RDM_FUNCTIONAL_USER_PASSWORD              = props.getProperty(_functionalUserPasswordProp);
        if (RDM_FUNCTIONAL_USER_PASSWORD == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _functionalUserPasswordProp));
        RDM_WEBAPP_REQ_PICKER_URL                 = props.getProperty(_serverWebAppReqPickerUrlProp);
        if (RDM_WEBAPP_REQ_PICKER_URL == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _serverWebAppReqPickerUrlProp));
        RDM_WEBAPP_REQ_PICKER_WIDTH               =  props.getProperty(_serverWebAppReqPickerWidthProp);
        if (RDM_WEBAPP_REQ_PICKER_WIDTH == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _serverWebAppReqPickerWidthProp));
        RDM_WEBAPP_REQ_PICKER_HEIGHT              = props.getProperty(_serverWebAppReqPickerHeightProp);
        if (RDM_WEBAPP_REQ_PICKER_HEIGHT == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _serverWebAppReqPickerHeightProp));
        RDM_WEBAPP_PRESENTATION_SERVLET_URL       = props.getProperty(_serverWebAppPresentationServletProp);
        if (RDM_WEBAPP_PRESENTATION_SERVLET_URL == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _serverWebAppPresentationServletProp));
        MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS = props.getProperty(_maximumNumberOfSynchronisationThreads);
        if (MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _maximumNumberOfSynchronisationThreads));
        POLLING_DURATION                            = props.getProperty(_pollingDuration);
        if (POLLING_DURATION == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _pollingDuration));
        TOTAL_QUANTITY_OF_TRANSACTION_LOGS          = props.getProperty(_totalQuantityOfTLogs);
        if (TOTAL_QUANTITY_OF_TRANSACTION_LOGS == null)
            throw new IllegalStateException(String.format("Unable to retrieve \"%s\" application property", _totalQuantityOfTLogs));
    }

    /**
     * Returns the cached object after the first successful construction. If construction throws,
     * nothing is cached and the exception reaches the caller.
     */
    public static ISyncConfig getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new SyncConfig();
        return INSTANCE;
    }

    public String getJFSServerURL()
    {
        return JFS_SERVER_BASE_URL;
    }

    public String getRDMFrontSideURL()
    {
        return RDM_FRONTSIDE_URL;
    }

    public String getRDMWebAppRequirementPickerURL()
    {
        return RDM_WEBAPP_REQ_PICKER_URL;
    }

    public String getRDMWebAppRequirementPickerWidth()
    {
        return RDM_WEBAPP_REQ_PICKER_WIDTH;
    }

    public String getRDMWebAppRequirementPickerHeight()
    {
        return RDM_WEBAPP_REQ_PICKER_HEIGHT;
    }

    public String getRDMWebAppPresentationServletUrl()
    {
        return RDM_WEBAPP_PRESENTATION_SERVLET_URL;
    }

    public String getRDMFunctionalUserId()
    {
        return RDM_FUNCTIONAL_USER_ID;
    }

    public String getRDMFunctionalUserPassword()
    {
        return RDM_FUNCTIONAL_USER_PASSWORD;
    }

    /**
     * Parsed at each call, so a value that is not a whole number throws NumberFormatException here
     * rather than when the file is loaded.
     */
    public int getMaximumNumberOfSynchronisationThreads()
    {
        return Integer.parseInt(MAXIMUM_NUMBER_OF_SYNCHRONISATION_THREADS);
    }

    /**
     * The property is in minutes and is returned in milliseconds: 5 gives 5*1000*60 = 300000.
     */
    public int getPollingDuration()
    {
        return Integer.parseInt(POLLING_DURATION)*1000*60;
    }

    public int getTotalQuantityOfTransactionLogs()
    {
        // The property is a count and is returned as is, for example 2 gives 2.
        return Integer.parseInt(TOTAL_QUANTITY_OF_TRANSACTION_LOGS);
    }

    /**
     * Returns the class-wide logger. The lock taken is on this instance, not on the class.
     */
    @Override
    public synchronized Log getLogger()
    {
        return logger;
    }
}
