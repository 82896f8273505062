package com.ibm.team.repository.service.auth;

import com.ibm.team.jfs.app.http.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers for reading a JAuth credential out of the raw values of one or more 'Authorization'
 * request headers.
 */
public class JAuthUtil {
	
	/**
	 * Determines if the passed-in request contains an 'Authorization' header indicating a JAuth authorization
	 * 
	 * @param authHeaders A String array corresponding to the value(s) of the 'Authorization' request header(s)
	 * @return true if a JAuth 'Authorization' request header is found, false if otherwise.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isJAuthAuthorization(String[] authHeaders)
	{
		// A null or empty array means no Authorization header was sent at all, so this is not a
		// JAuth request.
		if (authHeaders == null || authHeaders.length == 0)
		{
			if (_logger.isDebugEnabled()) _logger.debug("Missing Authorization header");
			return false;
		}

		for (String header : authHeaders)
		{
			debug("Checking Authorization header value");
			// Surrounding whitespace is dropped before matching, so a padded header value is still
			// recognised.
			String trimmedHeader = header.trim();
			// find() succeeds on a match anywhere in the value, not only on the whole value.
			Matcher jauthPattern = JAuthConstants.JAUTH_PATTERN.matcher(trimmedHeader);
			if (jauthPattern.find())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Retrieves the JAuth authorization header.
	 * 
	 * @param authHeaders A String array corresponding to the value(s) of the 'Authorization' request header(s)
	 * @return A String corresponding to the JAuth 'Authorization' header value if present.  If not present null is returned.
	 */
	@SuppressWarnings("deprecation")
	public static String getJAuthHeader(String[] authHeaders)
	{
		// Running the same check first lets the caller tell "no JAuth header" (null) apart from a
		// header that parses.
		if (!isJAuthAuthorization(authHeaders))
			return null;

		String retval = null;
		for (String header : authHeaders)
		{
			debug("Checking Authorization header value");
			String trimmedHeader = header.trim();
			Matcher jauthPattern = JAuthConstants.JAUTH_PATTERN.matcher(trimmedHeader);
			if (jauthPattern.find())
			{
				// Only the first matching value is kept; any later ones are reported and then
				// ignored.
				if (retval != null)
					warn("Multiple JAuth headers encountered");
				
				if (retval == null)
					retval = trimmedHeader;
			}
		}
		
		// Never null here: the check above ensures at least one value matched.
		return retval;
	}

	/**
	 * Parses the JAuth 'Authorization' request header to extract the name/value pairs.
	 * The keys used in the returned map are trimmed; the realm key is converted
	 * to lowercase.
	 * 
	 * @param authHeaders
	 *            The raw 'Authorization' values
	 * 
	 * @return an empty Map if the value is not a JAuth Authorization.
	 *         Otherwise all of the parameters will be entered as a String key
	 *         in the Map, with the String[] returned as the mapped value. The
	 *         realm will be mapped to a String[0]. If parameters are present,
	 *         the value is mapped as a String[1]. If parameters are duplicated,
	 *         then they will be mapped to string arrays of length 2 or more, in
	 *         the order they appear.
	 */
	public static Map<String,String[]> parseJAuthHeaders(String[] authHeaders)
	{
		// The map always holds the scheme token plus whatever name=value pairs follow it.
		Map<String,String[]> headers = new HashMap<String,String[]>(7);
		String authHeader = getJAuthHeader(authHeaders);
		if (authHeader == null) return headers;
		authHeader = authHeader.trim();
		
		// The scheme ends at the first space; everything after it is the comma-separated parameter
		// list.
		int ndx = authHeader.indexOf(' ');
		String realm = authHeader.substring(0,ndx);
		// Only the scheme key is lowercased; parameter names keep their case, so lookups such as
		// "app_token" match exactly.
		headers.put(realm.toLowerCase(), new String[0]);
		authHeader = authHeader.substring(ndx+1).trim();
		
		// Splitting on every comma means a value that itself contains a comma is cut into separate
		// tokens.
		StringTokenizer tokenizer = new StringTokenizer(authHeader, ",");
		String[] splitPair;
		String[] vals;
		while (tokenizer.hasMoreTokens())
		{
			splitPair = StringUtil.splitPair(tokenizer.nextToken(), '=');
			// Names are trimmed before lookup, so "a=1, a=2" collects both values under "a".
			vals = headers.get(splitPair[0].trim());
			
			if (vals == null)
			{
				vals = new String[1];
				vals[0] = splitPair[1].trim();
				headers.put(splitPair[0].trim(), vals);
				debug("Adding \"%s\" to map", splitPair[0]);
			}
			else
			{
				// Repeated names grow the array by one and keep the header order, e.g. a=1,a=2,a=3
				// gives {"1","2","3"}.
				String[] newVals = new String[vals.length+1];
				System.arraycopy(vals, 0, newVals, 0, vals.length);
				newVals[vals.length] = splitPair[1].trim();
				headers.put(splitPair[0].trim(), newVals);
				debug("Adding \"%s\" to existing map entry", splitPair[0]);
			}
		}
		
		return headers;
	}
	
	/**
	 * Returns a two-element array: index 0 is the app token and index 1 is the app secret. Either
	 * may be null when absent.
	 */
	public static String[] getAppToken(String[] authHeaders)
	{
		// Return value
		String[] retVal = new String[2];
		
		// Get JAuth header parameters
		Map<String,String[]> jAuthParms = parseJAuthHeaders(authHeaders);
		
		// Pick out the app token
		String appToken = null;
		String[] appTokens = jAuthParms.get("app_token");
		if (appTokens != null && appTokens.length > 0)
		{
			// Only the first value is used when the name repeats; the rest are only logged.
			appToken = appTokens[0];
			if (appTokens.length > 1)
			{
				warn("Unexpected multiple application tokens in headers: %s", (Object)authHeaders);
			}
		}
		
		// Pick out the app secret
		String appSecret = null;
		String[] appSecrets = jAuthParms.get("app_secret");
		if (appSecrets != null && appSecrets.length > 0)
		{
			appSecret = appSecrets[0];
			if (appSecrets.length > 1)
			{
				warn("Unexpected multiple application secrets in request: %s", (Object)authHeaders);
			}
		}
		
		retVal[0] = appToken;
		retVal[1] = appSecret;
		
		return retVal;
	}
	
	/**
	 * Returns the first "user_token" value, or null when the header is absent or has no such
	 * parameter.
	 */
	@SuppressWarnings("deprecation")
	public static String getUserToken(String[] authHeaders)
	{
		// Get JAuth header parameters
		Map<String,String[]> jAuthParms = parseJAuthHeaders(authHeaders);
		
		// Pick out the user token
		String userToken = null;
		String[] userTokens = jAuthParms.get("user_token");
		if (userTokens != null && userTokens.length > 0)
		{
			userToken = userTokens[0];
			if (userTokens.length > 1)
			{
				warn("Unexpected multiple application tokens in headers: %s", (Object)authHeaders);
			}
		}

		if (userTokens != null)
		{
			userToken = userTokens[0];
		}

		return userToken;
	}
	
	/**
	 * The format string is applied only when debug logging is on, so callers pay nothing for
	 * disabled messages.
	 */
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
		LogFactory.getLog(JAuthUtil.class);
}
