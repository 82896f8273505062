package com.ibm.team.repository.service.auth;

import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

/**
 * Helpers for detecting OAuth 1.0 credentials on a servlet request and for building a signed
 * Authorization header.
 */
public class OAuthUtil {
	
	/**
	 * This header can carry OAuth parameters in place of the query string, and it is checked the
	 * same way.
	 */
	public static final String AUTH_BODY_HEADER = "X-Jazz-Body";

	/**
	 * Determines if the passed in request contains an OAuth Authorization
	 * header or query parameters. Returns true if these are found, false
	 * otherwise
	 * 
	 * @param request - servlet request object containing the relevant headers
	 * @return true if OAuth headers are found, false otherwise
	 */
	public static boolean hasOAuthAuthorization(HttpServletRequest request)
	{
		// Look for the OAuth header first
		for (Enumeration<String> headers = request.getHeaders("Authorization"); headers.hasMoreElements();)
		{
			String authorizationHeader = headers.nextElement();
			
			// The scheme test ignores case, and the trailing space keeps longer scheme names from
			// matching.
			if (authorizationHeader.toLowerCase().startsWith(("OAuth ").toLowerCase()))
				return true;
		}
		
		// Next, check for any OAuth request elements in X-Jazz-Body request headers
		for (Enumeration<String> headers = request.getHeaders(AUTH_BODY_HEADER); headers.hasMoreElements();)
		{
			String jazzBodyHeader = headers.nextElement();
		
			if (isOAuthQuery(jazzBodyHeader)) {
				return true;
			}
		}
			
		// Last check the query parameters
		String queryString = request.getQueryString();
		// A request with no query string gives null, which reports false.
		return isOAuthQuery(queryString);
	}
	
	public static String 
	buildOAuthAuthorizationHeader(
			String url,
			String method,
			OAuthConsumerProperties consumerProps,
			String accessToken,
			String tokenSecret) throws IOException
	{
		// Construct OAuth request parameters.
		List<OAuth.Parameter> parameters = new ArrayList<OAuth.Parameter>();
		// Generate a nonce for this OAuth request
		parameters.add(new OAuth.Parameter(
				OAuth.OAUTH_NONCE,
				String.valueOf(System.nanoTime() + randomNumberGenerator.nextLong())));

		try
		{
			// Construct accessor.
			OAuthConsumer consumer = new OAuthConsumer(null, consumerProps.consumerKey, consumerProps.consumerSecret, null);
			OAuthAccessor accessor = new OAuthAccessor(consumer);
			accessor.accessToken = accessToken;
			accessor.tokenSecret = tokenSecret;
	
			// Sign the request and build the Authorization header from it
			OAuthMessage message = null;
			
			// Signing uses the consumer secret and token secret together with the method, URL and
			// nonce, so the header fits only this exact request.
			message = accessor.newRequestMessage(method, url, parameters);
			
			return message.getAuthorizationHeader(null);
		}
		catch (OAuthException ex)
		{
			// Both failure types are wrapped as IOException, so callers deal with a single checked
			// exception.
			throw new IOException("Exception building OAuth Authorization Header." + ex.getMessage());
		}
		catch (URISyntaxException e)
		{
			throw new IOException("Exception building OAuth Authorization Header." + e.getMessage());
		}
	}

	/*
	 * Returns true if the query looks like any of the following:
	 * xxx?xxx&oauth_signature=xxxx&xxx
	 * xxx?xxx&oauth_consumer_key=xxx&xxx&oauth_nonce=xxx&xxx
	 */
	private static boolean isOAuthQuery(String query)
	{
		if (query == null) return false;

		// A signature alone is enough. Otherwise the consumer key and nonce must both be present,
		// and their order in the query does not matter.
		if (query.contains("oauth_signature=")
				|| (query.contains("oauth_consumer_key=") 
						&& query.contains("oauth_nonce=")))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * One shared generator is used for all nonces; java.util.Random is safe to call from several
	 * threads.
	 */
	private static Random randomNumberGenerator = new Random();
}
