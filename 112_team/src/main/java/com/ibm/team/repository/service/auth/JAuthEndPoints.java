/*
 * Looks up the JAuth service through a discovery service and turns five of its advertised
 * endpoints into URIs held by an immutable object: issue token, revoke token, check token, check
 * auth and proxy. The static get method is the only way to build one. It fetches the service
 * resource through getJAuthServiceResource, reads each endpoint property in a fixed order and
 * stops at the first one that is missing. It then passes the five strings to the private
 * constructor, which parses them. Each missing service, missing property or unparsable URI is
 * logged before it is thrown.
 */
package com.ibm.team.repository.service.auth;

import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JAuthEndPoints {
	/**
	 * Set once by the constructor and never changed afterwards; the getters return them directly.
	 */
	private final URI _issueTokenUrl;
	private final URI _checkTokenUrl;
	private final URI _revokeTokenUrl;
	private final URI _checkAuthUrl;
	private final URI _proxyUrl;
	
	/**
	 * Each call performs a fresh discovery lookup, since nothing here caches the result. An empty
	 * URL is rejected the same way as null, and no IOException is caught here, so any that is
	 * thrown reaches the caller.
	 */
	public static JAuthEndPoints get(final String discoveryServiceUrl) throws IOException {
		if(null == discoveryServiceUrl || 0 == discoveryServiceUrl.length()) {
			throw new IllegalArgumentException("discoveryUri must not be null");
		} 
		
		String issueTokenUrl = null;
		String revokeTokenUrl = null;
		String checkTokenUrl = null;
		String checkAuthUrl = null;
		String proxyUrl = null;
		
		IDiscoveryHelper discoveryHelper = Discovery.getHelper(discoveryServiceUrl);
		IServiceResource serviceResource = getJAuthServiceResource(discoveryHelper);
		
		// get the issue token url	
		IServiceResourceProperty serviceProperty = serviceResource.getProperty("http://galbenia.net/xmlns/foundation/1.0/jauthIssueTokenUrl");
		// Each endpoint gets two checks: the property must be present in the service resource, and
		// it must carry a resource URI. Either gap is logged and thrown as
		// IllegalArgumentException, so the endpoints after it are never read.
		if(serviceProperty == null) {
			final String msg = String.format("The service property '%s' is not defined for the service type '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/jauthIssueTokenUrl",
					"http://galbenia.net/xmlns/foundation/1.0/JAuth");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		issueTokenUrl = serviceProperty.getResourceURI();
		if(issueTokenUrl == null) {
			final String msg = String.format("The service URL is not defined for the property '%s'", "http://galbenia.net/xmlns/foundation/1.0/jauthIssueTokenUrl");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		// get the revoke token url
		serviceProperty = serviceResource.getProperty("http://galbenia.net/xmlns/foundation/1.0/jauthRevokeTokenUrl");
		// The order of these reads decides which endpoint gets reported when several are absent.
		// For example, with both revoke and proxy missing, only revoke is named.
		if(serviceProperty == null) {
			final String msg = String.format("The service property '%s' is not defined for the service type '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/jauthRevokeTokenUrl",
					"http://galbenia.net/xmlns/foundation/1.0/JAuth");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		revokeTokenUrl = serviceProperty.getResourceURI();
		if(revokeTokenUrl == null) {
			final String msg = String.format("The service URL is not defined for the property '%s'", "http://galbenia.net/xmlns/foundation/1.0/jauthRevokeTokenUrl");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		// get the check token url
		serviceProperty = serviceResource.getProperty("http://galbenia.net/xmlns/foundation/1.0/jauthCheckTokenUrl");
		if(serviceProperty == null) {
			final String msg = String.format("The service property '%s' is not defined for the service type '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/jauthCheckTokenUrl",
					"http://galbenia.net/xmlns/foundation/1.0/JAuth");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		checkTokenUrl = serviceProperty.getResourceURI();
		if(checkTokenUrl == null) {
			final String msg = String.format("The service URL is not defined for the property '%s'", "http://galbenia.net/xmlns/foundation/1.0/jauthCheckTokenUrl");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		// get the check auth url
		serviceProperty = serviceResource.getProperty("http://galbenia.net/xmlns/foundation/1.0/jauthCheckAuthUrl");
		if(serviceProperty == null) {
			final String msg = String.format("The service property '%s' is not defined for the service type '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/jauthCheckAuthUrl",
					"http://galbenia.net/xmlns/foundation/1.0/JAuth");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		checkAuthUrl = serviceProperty.getResourceURI();
		if(checkAuthUrl == null) {
			final String msg = String.format("The service URL is not defined for the property '%s'", "http://galbenia.net/xmlns/foundation/1.0/jauthCheckAuthUrl");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}	
		
		// get the proxy url
		serviceProperty = serviceResource.getProperty("http://galbenia.net/xmlns/foundation/1.0/jauthProxyUrl");
		if(serviceProperty == null) {
			final String msg = String.format("The service property '%s' is not defined for the service type '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/jauthProxyUrl",
					"http://galbenia.net/xmlns/foundation/1.0/JAuth");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		// getResourceURI yields the endpoint as a string, and it is parsed into a URI only later,
		// in the constructor.
		proxyUrl = serviceProperty.getResourceURI();
		if(proxyUrl == null) {
			final String msg = String.format("The service URL is not defined for the property '%s'", "http://galbenia.net/xmlns/foundation/1.0/jauthProxyUrl");
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}		
				
		// The five strings are known to be non-null by this point. The constructor still checks
		// the first four for empty values and parses all five.
		return new JAuthEndPoints(issueTokenUrl, revokeTokenUrl, checkTokenUrl, checkAuthUrl, proxyUrl);
	}	
	
		
	/**
	 * A missing JAuth service yields IllegalStateException rather than the
	 * IllegalArgumentException used for missing properties, so callers can tell an absent service
	 * from an incomplete one.
	 */
	private static IServiceResource getJAuthServiceResource(IDiscoveryHelper discoveryHelper) throws IOException {
		// retrieve the JAuth service resource from the discovery service
		IServiceResource serviceResource = discoveryHelper.getService("http://galbenia.net/xmlns/foundation/1.0/JAuth", null);
		if(null == serviceResource) {
			final String msg = String.format("Unable to retrieve the JAuth service type '%s' from the configured Jazz Team Server", "http://galbenia.net/xmlns/foundation/1.0/JAuth");
			_logger.error(msg);
			throw new IllegalStateException(msg);
		}	

		return serviceResource;		
	}
	
	
	
	/**
	 * Rejects a null or empty value for the four token and auth endpoints before any parsing,
	 * without logging.
	 */
	private JAuthEndPoints(String issueTokenUrl, String revokeTokenUrl, String checkTokenUrl, String checkAuthUrl, String proxyUrl) {
		if(issueTokenUrl == null || 0 == issueTokenUrl.length()) {
			throw new IllegalArgumentException("issueTokenUrl must not be null");
		}
		if(revokeTokenUrl == null || 0 == revokeTokenUrl.length()) {
			throw new IllegalArgumentException("revokeTokenUrl must not be null");
		}
		if(checkTokenUrl == null || 0 == checkTokenUrl.length()) {
			throw new IllegalArgumentException("checkTokenUrl must not be null");
		}
		if(checkAuthUrl == null || 0 == checkAuthUrl.length()) {
			throw new IllegalArgumentException("checkAuthUrl must not be null");
		}
		
		// Each string is parsed in its own try block, so the log names the exact value that
		// failed. A value containing a space, for instance, fails java.net.URI parsing and becomes
		// an IllegalArgumentException that carries only the parser's message. Because the fields
		// are final, no object is created if any parse fails.
		try {
			_issueTokenUrl = new URI(issueTokenUrl);
		} catch (URISyntaxException e) {
			final String msg = String.format("Error parsing JAuth endpoint '%s': '%s", issueTokenUrl, e.getMessage());
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		try {
			_revokeTokenUrl = new URI(revokeTokenUrl);
		} catch (URISyntaxException e) {
			final String msg = String.format("Error parsing JAuth endpoint '%s': '%s", revokeTokenUrl, e.getMessage());
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		try {
			_checkTokenUrl = new URI(checkTokenUrl);
		} catch (URISyntaxException e) {
			final String msg = String.format("Error parsing JAuth endpoint '%s': '%s", checkTokenUrl, e.getMessage());
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		try {
			_checkAuthUrl = new URI(checkAuthUrl);
		} catch (URISyntaxException e) {
			final String msg = String.format("Error parsing JAuth endpoint '%s': '%s", checkAuthUrl, e.getMessage());
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		try {
			_proxyUrl = new URI(proxyUrl);
		} catch (URISyntaxException e) {
			final String msg = String.format("Error parsing JAuth endpoint '%s': '%s", proxyUrl, e.getMessage());
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}
	
	/**
	 * java.net.URI is immutable, so returning the stored field cannot let callers change this
	 * object.
	 */
	public URI getIssueTokenUrl() { return _issueTokenUrl; }
	
	public URI getRevokeTokenUrl() { return _revokeTokenUrl; }
	
	public URI getCheckTokenUrl() { return _checkTokenUrl; }
	
	public URI getCheckAuthUrl() { return _checkAuthUrl; }
	
	public URI getProxyUrl() { return _proxyUrl; }
    
    /**
     * One logger is shared by all instances and by the static lookup methods.
     */
    private static final Log _logger = LogFactory.getLog(JAuthEndPoints.class);
}
