package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.productregistry.IProductElementDescriptor;
import com.ibm.team.repository.service.productregistry.ProductRegistry;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Service which provides information about this server's publicly addressed name and the
 * JTS.
 */
public class ServerDescriptionService extends AbstractService implements IServerDescriptionService, IServerModeService {

    /**
     * Represents this server's configuration posture.
     */
    enum ServerMode {
        JTS,
        APPLICATION,
        STANDALONE
    }
    
    /**
     * Represents the mode of the server. This value is resolved at activation
     * time.
     */
	private ServerMode serverMode = null;
	
    private static boolean modeInformationHasBeenLogged = false;
    private static final Logger LOGGER = Logger.getLogger(ServerDescriptionService.class);

    private static final String MSGID_APPLICATION_CONFIGURATION = "ServerDescriptionService.ApplicationConfiguration";
    private static final String MSGID_JTS_CONFIGURATION = "ServerDescriptionService.JtsConfiguration";
    private static final String MSGID_SERVER_MODE_PROPERTY_SET = "ServerDescriptionService.ServerModePropertySet";
    private static final String MSGID_PUBLIC_URL_UNSPECIFIED = "ServerDescriptionService.UriUnspecified"; 
    private static final String MSGID_APPLICATION_INFO2 = "ServerDescriptionService.ApplicationInfo"; 
    private static final String MSGID_SERVER_INFO= "ServerDescriptionService.ServerInfo"; 
    private static final String MSG_UNEXPECTED_CONFIGURATION = "The server is incorrectly configured.  It is in neither JTS nor APPLICATION mode.";

    
    final static String FOUNDATION_SERVER_PRODUCT_ID = "com.ibm.team.jazz.foundation.server"; //$NON-NLS-1$
    
    static {
        LOGGER.setLevel(Level.INFO);
    }
    
    static final String XSERVER_TIMEOUT = "xserver.timeout";
	static final int DEFAULT_CROSS_SERVER_TIMEOUT = 30; // 30 seconds
	static final String SERVER_MODE_PROPERTY = "server.mode";
    public static final String JTS_SERVER_URI = "server.jts.url";
    private static final String DISCOVERY_SERVICE_ALIAS = "discovery";
    
    @Override
    protected void activate() {
    	// we always have the configuration data before we start serving various
    	// discovery data
    	serverMode = determineServerMode(getStringConfigProperty(SERVER_MODE_PROPERTY));
        // provide the server mode as a property on the service
        updateServiceModeServiceProperties(serverMode);
    	
        String publicUrl = getPublicUriRoot();
        if (publicUrl != null && publicUrl.length() != 0) {
            if (serverMode == ServerMode.APPLICATION) {
                String jtsServerUrl = getJazzTeamServerURI();
                LOGGER.info(NLS.bind(Messages.getServerString(MSGID_APPLICATION_INFO2), publicUrl, new Object[] { jtsServerUrl }));
            } else {
            	String message = NLS.bind(Messages.getServerString(MSGID_SERVER_INFO), publicUrl, new Object[] {} );
            	LOGGER.info(message);
            }
        } else {
            LOGGER.warn(Messages.getServerString(MSGID_PUBLIC_URL_UNSPECIFIED));
        }
        super.activate();
    }

    /**
     * Set the serverMode service property. This allows the server mode to be discovered by
     * interested parties querying the server mode service
     *
     * Note that the serverMode is considered to not change during
     * the active period of the service provider.
     */
    private void updateServiceModeServiceProperties(ServerMode serverMode) {
        Dictionary<String, String> properties = new Hashtable<String, String>();
        // Published in lower case, e.g. APPLICATION becomes "application", so consumers must
        // filter on the lower-case form.
        properties.put("serverMode", serverMode.toString().toLowerCase());
        setProvidedServiceProperties(IServerModeService.class, properties);
    }

    /**
     * Determines the server mode of the current application based on the given
     * config parameter. May be null.
     */
    public static ServerMode determineServerMode(String serverModeProperty) {
    	ServerMode mode = null;
    	if (serverModeProperty != null) {
    		// This server is explicitly provided with a server mode. Any value
    		// other than STANDALONE or APPLICATION is treated as JTS.
    		mode = serverModeProperty.equalsIgnoreCase(ServerMode.STANDALONE.toString()) ? ServerMode.STANDALONE : 
	    				(serverModeProperty.equalsIgnoreCase(ServerMode.APPLICATION.toString()) ? ServerMode.APPLICATION :
	    				ServerMode.JTS
	    			);
    		
    		logServerModePropertySet(mode);
    	} else {
    		// The server mode isn't configured, so determine it from the product
    		// registry: if nothing or only the foundation server is registered,
    		// the mode is JTS; otherwise it is APPLICATION.
    		ProductRegistry registry = new ProductRegistry();
    		registry.start();
    		try {
    			List<IProductElementDescriptor> descs = registry.getDescriptors();
    			// An empty registry or a single foundation server entry means JTS; any other
    			// product, or two products even if one is the foundation server, means
    			// APPLICATION.
    			boolean jtsIsOnlyProductRegistered = descs.size() == 0 || (descs.size() == 1 && descs.get(0).getIdAttribute().equals(FOUNDATION_SERVER_PRODUCT_ID));
    			mode = jtsIsOnlyProductRegistered ? ServerMode.JTS : ServerMode.APPLICATION;
    		} finally {
    			// The registry is stopped even when reading the descriptors throws.
    			registry.stop();
    		}

    		logImplicitMode(mode);
    	}

    	return mode;
	}

    private static void logServerModePropertySet(ServerMode mode) {
    	String pattern = Messages.getServerString(MSGID_SERVER_MODE_PROPERTY_SET);
    	String message = NLS.bind( pattern, mode, new Object[] {} );
    	logModeInformationOnce(message);
	}

	private static void logImplicitMode(ServerMode mode) {
    	if (ServerMode.JTS == mode) {
    		String message = Messages.getServerString(MSGID_JTS_CONFIGURATION);
    		logModeInformationOnce(message);
    	} else if (ServerMode.APPLICATION == mode) {
    		String message = Messages.getServerString(MSGID_APPLICATION_CONFIGURATION);
    		logModeInformationOnce(message);
    	} else {
    		// If we reach this point, the server is NOT in an appropriate state to
    		// progress with this implicit configuration.
    		String message = MSG_UNEXPECTED_CONFIGURATION;
    		LOGGER.error(message);
    	}
    	
	}

	private static void logModeInformationOnce(String message) {
		// Only the first mode message of the process is logged; later activations or validator
		// calls stay silent, even if the mode differs.
		synchronized (ServerDescriptionService.class) {
			if (modeInformationHasBeenLogged)
				return;
			else
				modeInformationHasBeenLogged= true;
		}
	    // Logged outside the lock; the flag is already set, so no second caller can reach this
	    // line.
	    LOGGER.info(message);
	}
    
	/**
     * Gets the root URL for this server's application. For example: "https://jazz.example.com:7443/ccm"
     */
    public String getPublicUriRoot() {      
    	return getBaseServerDescriptionService().getPublicUriRoot();
    }

    /**
     * Returns the configured JTS Server URI without a trailing slash, or <code>null</code>
     * if it is not set.
     */
    public String getConfiguredJazzTeamServerURI() {
        String uriRoot = getStringConfigProperty(JTS_SERVER_URI);
        // Both a trailing slash and an empty value are normalised here, so callers see either null
        // or a non-empty URI.
        uriRoot = UriUtil.trimTrailingSlash(uriRoot);
        if (uriRoot == null || uriRoot.length() == 0)
            return null;
        return uriRoot;
    }
    /**
     * Gets the URI where the JTS discovery document can be found for this server: the configured
     * one if set, otherwise the public URI root or the public repository URL. The result ends with '/'.
     */
    public String getJazzTeamServerURI() {
    	String userServerURI = getConfiguredJazzTeamServerURI();
        if (userServerURI != null) {
            // Whitespace is trimmed only from the configured value, not from the public URI or
            // repository URL fallbacks.
            userServerURI = userServerURI.trim();
        }
        if (userServerURI == null || userServerURI.length() == 0) {
        	userServerURI = getPublicUriRoot();
        }

        if (userServerURI == null || userServerURI.length() == 0) {
            userServerURI = getPublicRepositoryURL();
        }
        // Appending the slash lets callers concatenate a path directly, e.g. ".../jts" becomes
        // ".../jts/" and the discovery URI becomes ".../jts/discovery".
        if (userServerURI != null && userServerURI.charAt(userServerURI.length() -1) != '/') {
        	userServerURI = userServerURI + "/";
        }
        return userServerURI;
    }

    /**
     * Returns this server's JTS Discovery Service URI or <code>null</code> if it does not have a JTS
     * Discovery Service.
     * 
     * http://localhost:8080/jts/discovery
     */
    public String getJazzTeamServerDiscoveryService() {
    	String contextRoot = getJazzTeamServerURI();
    	if (contextRoot != null && contextRoot.length() != 0) {
    		return contextRoot + DISCOVERY_SERVICE_ALIAS;
    	} else {
    		return null;
    	}
    }

    public String getAuthRealmName() {    	
    	return getBaseServerDescriptionService().getAuthRealmName();
    }

    /**
     * Returns true if this server is a JTS itself and false if it is an application using a remote
     * JTS.
     */
    public boolean isThisJazzTeamServer() {
        if (serverMode == ServerMode.JTS) {
        	return true;
        }
        return false;
    }


    /**
     * Returns true if this server is a Jazz application, rather than
     * providing JTS services.
     */
	public boolean isThisApplication() {
		if (serverMode == ServerMode.APPLICATION) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if this server is a standalone server.
	 */
	public boolean isThisStandalone() {
		if (serverMode == ServerMode.STANDALONE) {
			return true;
		}
		return false;
	}

	/**
	 * Answers whether or not this server can provide JTS-core services,
	 * that is, whether it is not in application mode.
	 */
	public boolean providesCoreIntegrationServices() {
		// True for both JTS and STANDALONE, and also before activation while the mode is null.
		return !isThisApplication();
	}

	/**
	 * The {@link #getRawServerModeConfigProperty()} may be null or not
	 * valid.
	 */
	public String getServerModeString() {
		// Throws a NullPointerException if called before activation, while the mode is still null.
		return this.serverMode.name();
	}

	public String getRawServerModeConfigProperty() {
		return (getStringConfigProperty(SERVER_MODE_PROPERTY));
	}

	public int getCrossServerTimeout() {
        Integer timeout = getIntegerConfigProperty(XSERVER_TIMEOUT);
        if (timeout == null) {
            timeout = DEFAULT_CROSS_SERVER_TIMEOUT; // default in seconds
        }
        // A configured negative or zero timeout becomes 0; an unset one becomes 30 seconds.
        return timeout > 0 ? timeout : 0; // non-positive values become 0
	}

    private IBaseServerDescriptionService getBaseServerDescriptionService() {
    	return getService(IBaseServerDescriptionService.class);
	}    
}
