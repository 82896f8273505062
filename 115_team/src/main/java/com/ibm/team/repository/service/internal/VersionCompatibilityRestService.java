package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.internal.util.VersionStringComparator;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.IVersionCompatibilityRestService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This service takes a version string sent by a client and checks it
 * against the allowable versions for this server. It returns a JSON
 * object that indicates whether the client is compatible and also
 * includes context-aware messaging for the client to report back to the
 * user.
 */
public class VersionCompatibilityRestService extends  TeamRawService implements IVersionCompatibilityRestService {
    
    private static final String CLIENT_VERSION = "clientVersion"; //$NON-NLS-1$
    private static final String MESSAGE_PROPERTY = "versionMismatchMessage"; //$NON-NLS-1$
    private static final String URI_PROPERTY = "versionMismatchURI"; //$NON-NLS-1$
    
    private static final String JSON_PROP_COMPATIBLE = "compatible"; //$NON-NLS-1$
    private static final String JSON_PROP_IS_JTS = "isJTS"; //$NON-NLS-1$
    private static final String JSON_PROP_MESSAGE = "message"; //$NON-NLS-1$
    private static final String JSON_PROP_SERVER_VERSION = "serverVersion"; //$NON-NLS-1$
    private static final String JSON_PROP_URI = "uri"; //$NON-NLS-1$
    
    private static final String DEFAULT_HELP_ROOT_URL = "https://galbenia.net/clmhelp"; //$NON-NLS-1$
    
    protected static final String FOUNDATION_COMPONENT_TAG = "com.ibm.team.jazz.foundation"; //$NON-NLS-1$
    protected static final String RTC_COMPONENT_TAG        = "com.ibm.team.rtc"; //$NON-NLS-1$
    
    protected static final String MINIMUM_CLIENT_COMPATIBILITY_VERSION = "minimumClientCompatibilityVersion";
    
    /**
     * There are a set of configuration properties for setting the behavior of the version compatibility service.
     * The minimumClientCompatibilityVersion indicates the minimum client version that will be accepted to
     * successfully log in and use this server.
     * 
     * The versionCompatibilityMode determines how strictly the server applies its version checks.  Version compatibility can be thought of as
     * having three different modes:
     *   1.) STRICT mode -- In this mode, the server will reject all clients that don't exactly match the server release.
     *   2.) NORMAL mode -- In this mode, the server accepts clients matching the allowable old versions, but uses the
     *       minimumClientCompatibilityVersion to reject clients that are older than this version.
     *   
     *   3.) TEST mode -- In this mode, all clients are accepted and the version checks are bypassed.
     *   
     */
    protected static final String COMPATIBILITY_MODE_PROPERTY = "versionCompatibiltyMode";
    protected static final String NORMAL_MODE = "NORMAL";
    protected static final String STRICT_MODE = "STRICT";
    protected static final String TEST_MODE   = "TEST";
    
    
    private static final String COMPATIBLE_COUNTER_GROUP = "Compatible client logins"; //$NON-NLS-1$
    private static final String COUNTER_FACET = "Number of logins"; //$NON-NLS-1$
    
    /**
     * Matches one to four dot-separated numeric parts. It is used with lookingAt(), so only a
     * leading prefix has to match: "5.0.2 (i20101201-2000)" yields "5.0.2".
     */
    private static final Pattern versionPattern =
        Pattern.compile( "\\d+(\\.\\d+(\\.\\d+(\\.\\d+)?)?)?"); //$NON-NLS-1$
    
    protected static final String MINIMUM_ALLOWABLE_VERSION = "5.0";
    
    
    /* This is a list of allowed old client versions, going back to the minimum desired
     * cut-off.
     */
    protected static final List<Pattern> ALLOWABLE_OLD_VERSIONS = new LinkedList<Pattern>();

    static {
        ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("5\\.\\d*\\.\\d*")); //$NON-NLS-1$
        ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("5\\.\\d*")); //$NON-NLS-1$
        ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("5\\.\\d*\\.\\d*\\.\\d*")); //$NON-NLS-1$
    }
    
    @Override
    public void perform_GET(String uri, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        doGetOrHead(request, response);
    }

    @Override
    public void perform_HEAD(String uri, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        doGetOrHead(request, response);
    }
    
	private void doGetOrHead(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String clientVersion = request.getParameter(CLIENT_VERSION);
        // Without the parameter the client gets a plain 400 error and no JSON body.
        if(clientVersion == null)
        {
        	getLog().trace("VersionCompatibilityRestService processed a request with a missing clientVersion argument");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing clientVersion argument");
            return;            
        }
        
        boolean compatibleClient = false;
        
        String compatibilityModeProperty = getStringConfigProperty(COMPATIBILITY_MODE_PROPERTY);
        String minimumClientCompatibilityVersion = getStringConfigProperty(MINIMUM_CLIENT_COMPATIBILITY_VERSION);
		// The order of these checks matters. TEST accepts everything before any other check runs.
		// An exact match with the server version is accepted even in STRICT mode and is never held
		// to the configured minimum.
		if(TEST_MODE.equals(compatibilityModeProperty))
		{
			getLog().trace("VersionCompatibilityRestService allowing all connections in TEST mode: " + clientVersion);
			compatibleClient = true;
		}
		else if (getVersionString().equals(clientVersion)) {
			getLog().trace("VersionCompatibilityRestService processed a request with a matching version: " + clientVersion);
            compatibleClient = true;
        } 
		else if(!STRICT_MODE.equals(compatibilityModeProperty))
		{        
	        for (Pattern pattern : ALLOWABLE_OLD_VERSIONS) {
	            Matcher matcher = pattern.matcher(clientVersion);
	            if(matcher.matches()) {
					getLog().trace("VersionCompatibilityRestService processed a request with a legal version: " + clientVersion + " matches " + pattern.toString());
	                compatibleClient = true;
	                break;
	            }
	        }
	        // The minimum is applied only to clients accepted through the old-version patterns.
	        // getNumericOnlyVersion throws IllegalArgumentException when either string does not
	        // start with a digit, so the configured minimum must begin with a number.
	        if(compatibleClient) {
	        	//If we accept this version string, then we currently check to see that it is no older then our 
	        	//minimum allowed version
	        	String vClient  = getNumericOnlyVersion(clientVersion);
	        	String vMinimum = getNumericOnlyVersion(minimumClientCompatibilityVersion);  
				
	    		VersionStringComparator comparator = new VersionStringComparator();
	    		
	    		// A negative result means the client is older than the minimum. For example, a
	    		// client "5.0.1" against a minimum "5.0.2" is rejected.
	    		int cmp = comparator.compare(vClient, vMinimum);
	    		if(cmp < 0)
	    		{
					getLog().trace("VersionCompatibilityRestService not allowing versions too old for the server-configured boundaries: " + clientVersion + " below " + vMinimum.toString());
	    			compatibleClient = false;	    			
	    		}
	    		else
	    		{
					getLog().trace("VersionCompatibilityRestService processed a request with a version within the server-configured boundaries: " + clientVersion + " at or above " + vMinimum.toString());
	    		}
	        }
		}
		else{
        	//Strict mode is on, not allowing old versions.
			getLog().trace("VersionCompatibilityRestService not allowing any old versions in STRICT mode: " + clientVersion);
		}
        JSONObject responseObj = new JSONObject();
        if(compatibleClient)
        {
        	// One counter exists per distinct client version string, and only accepted logins are
        	// counted.
        	updateCounters(clientVersion);
        	responseObj.put(JSON_PROP_COMPATIBLE, true);
        }
        else
        {
			getLog().trace("VersionCompatibilityRestService rejected a request with an illegal version: " + clientVersion);
        	// The message and URI are built only for rejected clients, so those config properties
        	// are read only on this path.
        	String message = getVersionMismatchMessage(clientVersion);
        	String updateUri = getUriProperty(request);
        	responseObj.put(JSON_PROP_COMPATIBLE, false);
        	responseObj.put(JSON_PROP_MESSAGE, message);
        	responseObj.put(JSON_PROP_URI, updateUri);
        	responseObj.put(JSON_PROP_SERVER_VERSION, getVersionString());
        }
        // isJTS is set on both the compatible and the rejected response.
        boolean isJTS = isJTS();
        responseObj.put(JSON_PROP_IS_JTS, isJTS);
        ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8,
                response);
        PrintWriter writer = response.getWriter();
        responseObj.serialize(writer);
    }

    private String getUriProperty(HttpServletRequest request) {
        // If the server config doesn't give us a good URI, use the rootservices
        // info center, and fall back on jazz.net
        //
        String configuredUri = getStringConfigProperty(URI_PROPERTY);
        boolean isValid = false;
        try {
            URI uri = new URI(configuredUri);
            isValid = (uri.getHost() != null);
        } catch (URISyntaxException e) {
        	//The configured uri is invalid
        }
        if (!isValid) {
            // create a suitable root services URL and poke it for the root
            String requestUrl = request.getRequestURL().toString();
            // replaceFirst treats the path info as a regular expression. It swaps this service's
            // path for "/rootservices" on the same server.
            requestUrl = requestUrl.replaceFirst(request.getPathInfo(), "/rootservices");  //$NON-NLS-1$
            RootServicesUtil rootServicesUtil = RootServicesUtil.instance(requestUrl);
            String root = rootServicesUtil.getInfoCenterRoot();
            if (root == null) {
                root = DEFAULT_HELP_ROOT_URL;
            }
            // This adds exactly one separator between the root and the configured value. It reads
            // the first character, so it expects a non-empty configured value.
            if (!root.endsWith("/") && configuredUri.charAt(0) != '/') { //$NON-NLS-1$
                root += '/';
            }
            configuredUri = root + configuredUri;
        }
        return configuredUri;
	}
    
    /**
     * The RTC component's version takes precedence over the foundation version. If neither is
     * registered, the result is null.
     */
    private String getVersionString()
    {
    	Map<String, String> compatibilityMap = ComponentConfigurationRegistry.INSTANCE.getClientCompatibilityMap();
    	String version = compatibilityMap.get(RTC_COMPONENT_TAG);
		if(version == null) {
			version = compatibilityMap.get(FOUNDATION_COMPONENT_TAG);
		}  

    	return version;
    }


	private void updateCounters(String clientVersion) {
		ICounterService counterService = getCounterService();
		IScalarCounter counter
			= 	counterService.createScalarCounter(COMPATIBLE_COUNTER_GROUP, clientVersion, COUNTER_FACET);
		counterService.incrementCounter(counter, 1L);
	}

	private String getVersionMismatchMessage(String clientVersion) {
		String message = getStringConfigProperty(MESSAGE_PROPERTY); 
		String currentVersion = getVersionString();
		// Both placeholders are replaced literally, so the configured text can reference the
		// server version and the client version.
		return message.replace("${version}", currentVersion).replace("${clientVersion}", clientVersion);
	}

	private boolean isJTS() {
		return getServerModeService().isThisJazzTeamServer();
	}

	private ICounterService getCounterService() {
		return getService(ICounterService.class);
	}
	
	private IServerModeService getServerModeService() {
		return getService(IServerModeService.class);
	}
	
	
    /**
	 * Get the version number while stripping off any build number info such as "(i20101201-2000)"
	 * @param version
	 */
	protected static String getNumericOnlyVersion(String version) throws IllegalArgumentException
	{
        Matcher matcher = versionPattern.matcher(version);
        
		if(matcher.lookingAt())
		{
			return matcher.group();
		}
		else
		{
			throw new IllegalArgumentException("Version string improperly formatted: " + version);
		}
	}
}
