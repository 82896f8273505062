package com.ibm.team.repository.service;

/**
 * <p>
 * Service for identifying the server.
 * </p>
 * <p>
 * This service <strong>must</strong> be available for all components in the
 * system, and is created through auto-discovery.
 * </p>
 */
public interface IServerDescriptionService extends IBaseServerDescriptionService {
    
    /**
     * Identifier for the 'JTS' server mode
     *
     * @see #getServerModeString()
     */
    public static final String MODE_JTS = "JTS";

    /**
     * Identifier for the 'APPLICATION' server mode
     */
    public final static String MODE_APPLICATION = "APPLICATION"; 

    /**
     * Identifier for standalone mode where both the JTS and some application
     * are running on the same server
     */
    public final static String MODE_STANDALONE = "STANDALONE";  
    
    /**
     * <p>
     * Obtain the URI root of the server.
     * </p>
     * 
     * @return the server URI root. Not <code>null</code>.
     */
    public String getPublicUriRoot();
    
    /**
     * Obtains the URI that is configured by the administrator of the Jazz Team Server (Deployment manager) to be associated with the current application server
     * A null reply implies that there is no known association between the current application server and a Jazz Team Server.
     * @return the Jazz Team Server URI.  May be <code>null</code>.
     */
    public String getConfiguredJazzTeamServerURI();    
    
    /**
     * <p>
     * Obtains the URI that is currently being used by the discovery service to discover the Jazz Team Server.
     * This URI is dynamically set by the discovery mechanism and determined by availability, and so may differ
     * from the configured Jazz Team Server URI.
     * </p>
     * @return the Jazz Team Server URI. Not <code>null</code>.
     * @throws RuntimeException if there is no association (currently) between the current server and a 
     * Jazz Team Server.
     */
    @SuppressWarnings("nls")
	public String getJazzTeamServerURI();
        
    /**
     * Obtains the URI of the discovery service.
     * @return the discovery service URI. Not <code>null</code>.
     */
    public String getJazzTeamServerDiscoveryService();
    
    /**
     * <p>
     * The servers security realm name. 
     * </p>
     * <p>
     * This name should be useful as a token in an BASIC or DIGEST authentication 
     * challenge, for example, when returning a 401 (not authorized response).
     * </p>
     * @return the realm name. <em>Not</em> <code>null</code>.
     */
    public String getAuthRealmName();
    
    /**
     * <p>
     * Identify if this application server is the Jazz Team server.
     * </p>
     * @return <code>true</code> iff this application server provides
     * the Jazz team server services.
     */
    public boolean isThisJazzTeamServer();

    /**
     * <p>
     * Identify if this application server is in stand alone mode
     * </p>
     * @return <code>true</code> iff this application server provides
     * the Jazz team server services and runs alongside an application service
     */
    boolean isThisStandalone();
    
    /**
     * <p>
     * Identify if this application server runs an application 
     * </p>
     * @return <code>true</code> iff this application server services
     * runs an application repository
     */
    boolean isThisApplication();
    
    /**
     * <p>
     * Identify if this application server is providing services that are
     * in use.
     * </p>
     * @return <code>true</code> iff this application server provides
     * services that other repositories are actively using.
     */
    public boolean providesCoreIntegrationServices();
    
    /**
     * Obtain the server mode via a string identifer
     */
    public String getServerModeString();
    
    /**
     * Obtain the configured server mode as a raw String
     */
    public String getRawServerModeConfigProperty();
    
    /**
     * Get the common default request timeout for internal communications
     * between servers.
     * 
     * @return The timeout in milliseconds.
     */
    public int getCrossServerTimeout();
}
