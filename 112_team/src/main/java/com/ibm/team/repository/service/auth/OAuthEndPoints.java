package com.ibm.team.repository.service.auth;

import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Endpoints for OAuth-specific URIs related to the Jazz services.
 *
 */
public class OAuthEndPoints
{
	/**
	 * Constructs a new OAuthEndPoints instance from the RootServices
	 * document at the given URL. 
	 * 
	 * @param discoveryUri The URL of the root services document
	 * @return A new OAuthEndPoints instance constructed from OAuth elements contained
	 * in the Jazz RootServices document.
	 */
	public static OAuthEndPoints
	fromRootServices(String discoveryUri)
	{
		// An empty string is rejected as well as null, even though the message only mentions null.
		if (discoveryUri == null || discoveryUri.length() == 0)
			throw new IllegalArgumentException("discoveryUri must not be null");
		String requestUrl = null;
		String authUrl = null;
		String tokenUrl = null;
		
		// Retrieve the root services document.
		RootServicesUtil rootServices = RootServicesUtil.instance(discoveryUri);
		
		// Retrieve the OAuth RequestToken URL
		requestUrl = rootServices.getOauthRequestTokenUrl();
		// Blank values are treated as missing, so whitespace alone cannot produce an endpoint.
		if (requestUrl == null || requestUrl.trim().length() == 0)
		{
			String msg = String.format(
					"The OAuth RequestToken URL is not defined the root services document located at \"%s\"",
					discoveryUri);
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
		
		// Retrieve the OAuth Authorization URL
		authUrl = rootServices.getOauthUserAuthorizationUrl();
		if (authUrl == null || authUrl.trim().length() == 0)
		{
			String msg = String.format(
					"The OAuth Authorization URL is not defined the root services document located at \"%s\"",
					discoveryUri);
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
		
		// Retrieve the OAuth AccessToken URL
		tokenUrl = rootServices.getOauthAccessTokenUrl();
		if (tokenUrl == null || tokenUrl.trim().length() == 0)
		{
			String msg = String.format(
					"The OAuth AccessToken URL is not defined the root services document located at \"%s\"",
					discoveryUri);
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
		
		// The constructor parses each value as a URI and rejects any that fail to parse.
		return new OAuthEndPoints(requestUrl, authUrl, tokenUrl);
	}

	/**
	 * Constructs a new OAuthEndPoints instance from the Jazz service
	 * discovery URI provided.
	 * 
	 * @param discoveryUri The URI from which the base Jazz discovery services URIs were discovered
	 * @param appUri An application-specific target URI. This parameter may be null.
	 * @return A new OAuthEndPoints instance constructed from OAuth elements contained
	 * in the Jazz service document located by the discovery URIs.
	 * 
	 * @throws IOException if an error occurs retrieving service document information.
	 */
	public static OAuthEndPoints
	get(String discoveryUri, String appUri) throws IOException
	{
		// An empty string is rejected as well as null, even though the message only mentions null.
		if (discoveryUri == null || discoveryUri.length() == 0)
			throw new IllegalArgumentException("discoveryUri must not be null");
		String requestUrl = null;
		String authUrl = null;
		String tokenUrl = null;
		
		// Retrieve the service resource for the OAuth service type.
		IDiscoveryHelper discoveryHelper = Discovery.getHelper(discoveryUri);
		// With a null appUri this is the single default OAuth service. Otherwise it is the first
		// service whose oauthDomain contains appUri.
		IServiceResource serviceResource = getOAuthServiceResource(discoveryHelper, appUri);
		// Reached only when appUri was given and no advertised domain contained it. The default
		// lookup throws instead of returning null.
		if (serviceResource == null)
		{
			String msg = String.format("An OAuth service resource is not defined for the application identified at '%s'", appUri);
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		// Retrive the OAuth Authorization URL
		IServiceResourceProperty serviceProperty = serviceResource.getProperty("http://galbenia.net/xmlns/foundation/1.0/oauthUserAuthorizationUrl");
		// All three endpoint properties are required, and each missing one stops construction with
		// its own message.
		if (serviceProperty == null)
		{
			String msg = String.format(
					"The service property '%s' is not defined for the service type '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/oauthUserAuthorizationUrl",
					"http://galbenia.net/xmlns/foundation/1.0/OAuth");
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
		
		authUrl = serviceProperty.getResourceURI();
		// Unlike fromRootServices, an empty value passes here and is rejected later by the
		// constructor.
		if (authUrl == null)
		{
			String msg = String.format(
					"The service URL is not defined for the property '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/oauthUserAuthorizationUrl");
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
		
		// Retrieve the OAuth Request Token URL
		serviceProperty = serviceResource.getProperty("http://galbenia.net/xmlns/foundation/1.0/oauthRequestTokenUrl");
		if (serviceProperty == null)
		{
			String msg = String.format(
					"The service property '%s' is not defined for the service type '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/oauthRequestTokenUrl",
					"http://galbenia.net/xmlns/foundation/1.0/OAuth");
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
		
		requestUrl = serviceProperty.getResourceURI();
		if (requestUrl == null)
		{
			String msg = String.format(
					"The service URL is not defined for the property '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/oauthRequestTokenUrl");
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
		
		// Retrieve the OAuth Token URL
		serviceProperty = serviceResource.getProperty("http://galbenia.net/xmlns/foundation/1.0/oauthAccessTokenUrl");
		if (serviceProperty == null)
		{
			String msg = String.format(
					"The service property '%s' is not defined for the service type '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/oauthAccessTokenUrl",
					"http://galbenia.net/xmlns/foundation/1.0/OAuth");
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
		
		tokenUrl = serviceProperty.getResourceURI();
		if (tokenUrl == null)
		{
			String msg = String.format(
					"The service URL is not defined for the property '%s'",
					"http://galbenia.net/xmlns/foundation/1.0/oauthAccessTokenUrl");
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
		
		return new OAuthEndPoints(requestUrl, authUrl, tokenUrl);
	}
	
	/**
	 * Constructs a new OAuthEndPoints instance from the Jazz service
	 * discovery URI provided.
	 * 
	 * @param discoveryUri The URI from which the base Jazz discovery services URIs were discovered
	 * @return A new OAuthEndPoints instance constructed from OAuth elements contained
	 * in the Jazz service document located by the discovery URIs.
	 * 
	 * @throws IOException if an error occurs retrieving service document information.
	 */
	public static OAuthEndPoints
	get(String discoveryUri) throws IOException
	{
		// Without an application URI the default OAuth service from discovery is used.
		return get(discoveryUri, null);
	}
	
	/**
	 * Throws rather than returning null, so callers of this variant never see a missing service.
	 */
	private static IServiceResource
	getOAuthServiceResource(IDiscoveryHelper discoveryHelper) throws IOException
	{
		IServiceResource serviceResource = 
			discoveryHelper.getService("http://galbenia.net/xmlns/foundation/1.0/OAuth", null);
		if (serviceResource == null)
		{
			String msg =
				String.format(
						"Unable to retrieve the OAuth service type '%s' from the configured Jazz Team Server", 
						"http://galbenia.net/xmlns/foundation/1.0/OAuth");
			_logger.error (msg);
			throw new IllegalStateException(msg);
		}
		return serviceResource;
	}
	
	private static IServiceResource
	getOAuthServiceResource(IDiscoveryHelper discoveryHelper, String appUri) throws IOException
	{
		// Pass through to getOAuthServiceResource(IDiscoveryHelper) if no 'appUri' parameter provided
		if (appUri == null)
			return getOAuthServiceResource(discoveryHelper);
		
		// Retrieve the OAuth service documents.
		IServiceResource[] serviceResources = 
			discoveryHelper.getServices("http://galbenia.net/xmlns/foundation/1.0/OAuth", null);
		// No advertised OAuth services is treated as a server setup error, not as "no match".
		if (serviceResources.length == 0)
		{
			String msg =
				String.format(
						"Unable to retrieve the OAuth service type '%s' from the configured Jazz Team Server for the URL '%s'", 
						"http://galbenia.net/xmlns/foundation/1.0/OAuth", appUri);
			_logger.error (msg);
			throw new IllegalStateException(msg);
		}
		
		URI targetUrl = null;
		try
		{
			// The application URI is parsed once, outside the loop, so a bad appUri fails before
			// any domain is checked.
			targetUrl = new URI(appUri);
		}
		catch (URISyntaxException e)
		{
			String msg = String.format("The application url \"%s\" contains a syntax error: %s", appUri, e.getMessage());
			_logger.error (msg);
			throw new IllegalArgumentException (msg);
		}
			
		// For each service document, check each of its domain entries against URL specified
		for (IServiceResource serviceResource : serviceResources)
		{
			IServiceResourceProperty[] serviceProperties = 
				serviceResource.getProperties("http://galbenia.net/xmlns/foundation/1.0/oauthDomain");
			// Every OAuth service document must list at least one oauthDomain. A document without
			// one aborts the whole search.
			if (serviceProperties == null || serviceProperties.length == 0)
			{
				String msg = String.format(
						"The service property '%s' is not defined for the service type '%s'",
						"http://galbenia.net/xmlns/foundation/1.0/oauthDomain",
						"http://galbenia.net/xmlns/foundation/1.0/OAuth");
				_logger.error (msg);
				throw new IllegalArgumentException (msg);
			}
			
			for (IServiceResourceProperty serviceProperty : serviceProperties)
			{
				// The domain is read as a literal value, not as a resource URI.
				String oauthDomain = serviceProperty.getLiteral();
				if (oauthDomain == null)
				{
					String msg = String.format(
							"The service URL is not defined for the property '%s'",
							"http://galbenia.net/xmlns/foundation/1.0/oauthDomain");
					// Bad domain entries are logged and skipped, so one faulty entry does not hide
					// later valid ones.
					warn(msg);
					continue;
				}
				
				URI domainBase = null;
				try
				{
					domainBase = new URI(oauthDomain);
				}
				catch (URISyntaxException e)
				{
					warn(String.format("The URL \"%s\" in the '%s' application's service document contains a syntax error - ignoring.",
							oauthDomain, appUri));
					continue;
				}
				
				// A relative domain has no authority to compare with, so it can never match.
				if (!domainBase.isAbsolute())
				{
					warn(
						String.format(
							"The URL \"%s\" in the '%s' application's service document must be absolute - ignoring.",
							oauthDomain, appUri));
					continue;
				}
				
				// Scheme, host and port must be equivalent before paths are compared.
				if (!HostUtil.authorityEquiv(domainBase, targetUrl))
					continue;
					
				String domainPath = domainBase.getPath();
				String targetPath = targetUrl.getPath();
				if (domainPath == null || targetPath == null) continue;
				
				// Adding a trailing slash to both paths makes the prefix test match whole path
				// segments only. For example, domain "/jts" becomes "/jts/": it matches target
				// "/jts/app/" but not "/jtsx/".
				if (!domainPath.endsWith(SLASH))
					domainPath += SLASH;
				
				if (!targetPath.endsWith(SLASH))
					targetPath += SLASH;
				
				// If the complete domain base path is specified, then the service
				// being domain matched is 'within' the specified base.
				// If the path is a subset of the domain base path, then it 
				// is not 'within' the specified base.
				if (!targetPath.startsWith(domainPath))
					continue;
				
				debug("\"%s\" URL matches that of oauth domain base URL \"%s\"", targetUrl, domainBase);
				debug("\"%s\" found in oauthDomain", targetUrl);
				// The first match wins, in service order and then domain order. Overlapping
				// domains resolve to the earliest one.
				return serviceResource;
			}
		}
		// The caller turns a null result into an IllegalArgumentException naming appUri.
		return null;
	}
	
	/**
	 * All three endpoints must be non-empty and valid URIs, so every instance holds three non-null
	 * URIs.
	 */
	private
	OAuthEndPoints(String requestUrl, String authUrl, String tokenUrl)
	{
		if (requestUrl == null || requestUrl.length() == 0)
			throw new IllegalArgumentException("requestUrl must not be null");
		
		if (authUrl == null || authUrl.length() == 0)
			throw new IllegalArgumentException("authUrl must not be null");
		
		if (tokenUrl == null || tokenUrl.length() == 0)
			throw new IllegalArgumentException("tokenUrl must not be null");
		
		try
		{
			_requestUrl = new URI(requestUrl);
		}
		catch (URISyntaxException e)
		{
			String msg = String.format("Error parsing OAuth endpoint '%s': '%s", requestUrl, e.getMessage());
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		try
		{
			_authUrl = new URI(authUrl);
		}
		catch (URISyntaxException e)
		{
			String msg = String.format("Error parsing OAuth endpoint '%s': '%s", authUrl, e.getMessage());
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		try
		{
			_tokenUrl = new URI(tokenUrl);
		}
		catch (URISyntaxException e)
		{
			String msg = String.format("Error parsing OAuth endpoint '%s': '%s", tokenUrl, e.getMessage());
			_logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}
	
	public URI getRequestUrl() { return _requestUrl; }
	public URI getAuthUrl() { return _authUrl; }
	public URI getTokenUrl() { return _tokenUrl; }
	
	private final URI _requestUrl;
	private final URI _authUrl;
	private final URI _tokenUrl;
	
	private static void debug(String message, Object... args)
	{
		if (message == null) return;
		if (_logger.isDebugEnabled())
			_logger.debug(String.format(message, args));
	}

	private static void warn(String message, Object... args)
	{
		if (message == null) return;
		if (_logger.isWarnEnabled())
			_logger.warn(String.format(message, args));
	}
	
	private static final Log _logger = 
		LogFactory.getLog(OAuthEndPoints.class);
	
	/**
	 * Appended to paths so that prefix matching in getOAuthServiceResource works on whole
	 * segments.
	 */
	private static final String SLASH = "/";
}
