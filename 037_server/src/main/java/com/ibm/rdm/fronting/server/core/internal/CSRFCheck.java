package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * Decides whether a request may proceed without a same-site Referer; any match on bypass setting,
 * marker header or client user agent accepts it before the Referer is examined.
 */
public class CSRFCheck {

	/**
	 * Read once from configuration on first use and cached for the life of the class; later
	 * configuration changes are not picked up.
	 */
	private static Boolean bypassCsrfGuard = null;
	
	private static final String PROGRAMATIC_CLIENTS_HEADERS[] = {
		"X-Requested-With",
		"X-com-ibm-rdm-request-internal",
		"X-Jazz-CSRF-Prevent"
	};
	private static final String PROGRAMATIC_CLIENTS_USER_AGENTS[] = {
		"Jakarta Commons-HttpClient",
		"JazzHttpClient"
	};
	//Returns true if the request is CSRF safe
	public static boolean isCsrfSafe(IInternalHttpServiceExecutionContext ctx)
	{
		//Tactical way of ignoring CSRF checks
		if (isBypassCsrfGuard())
			return true;
		
		
		//If there exists a header called X-Requested-With - CSRF safe 
		HttpRequest request = ctx.getRequest();
		//We consider programatic requests as CSRF safe
		for(String header : PROGRAMATIC_CLIENTS_HEADERS)
		{
			// Only the presence of the header counts, so any value, including an empty one, makes
			// the request acceptable.
			if(request.getFirstHeader(header) != null)
			{
				return true;
			}
		}
		
		//Special case : Check if the User agent of request is JazzHttpClient 
		Header userAgentHeader = request.getFirstHeader("User-Agent");	
		if(userAgentHeader != null){
			String userAgent = userAgentHeader.getValue();
			for (String PROGRAMATIC_CLIENT : PROGRAMATIC_CLIENTS_USER_AGENTS) {
				// Substring match, so a user agent that merely contains one of these names
				// anywhere is accepted.
				if(userAgent.indexOf(PROGRAMATIC_CLIENT) >= 0){
					return true;
				}
			}
		}
		
		//Otherwise it is CSRF safe if the referring URL is from the same site i.e. cross-host and
		//cross-port is not allowed
		Header refererHeader = request.getFirstHeader("Referer");
		// With none of the markers and no Referer the request is rejected.
		if(refererHeader != null){
			String refererHeaderValue = refererHeader.getValue();
			// The request URI is the only comparison target, so the Referer must match the site of
			// the request itself.
			return SecurityUtil.isSafeUrl(refererHeaderValue, new String[] { request.getRequestLine().getUri() });
		}
		return false;
	}
	public static boolean isCsrfSafe(HttpRequest request)
	{
		
		//bypassCsrfGuard is true when the configuration accepts an empty referer
		if (isBypassCsrfGuard())
			return true;

		//If the property is not set and there exists a header called X-Requested-With - CSRF safe 
		for(String header : PROGRAMATIC_CLIENTS_HEADERS)
		{
			// Unlike the context variant, this overload also requires the header value to be
			// non-null.
			if(request.getFirstHeader(header) != null && 
					request.getFirstHeader(header).getValue() != null){
				return true;
			}
		}

		//Special case : Check if the User agent of request is JazzHttpClient 
		if(request.getFirstHeader("User-Agent") != null){
			String userAgent = request.getFirstHeader("User-Agent").getValue();
			// Guards against a User-Agent header whose value is null before the substring search.
			if(userAgent != null){
				for (String PROGRAMATIC_CLIENT : PROGRAMATIC_CLIENTS_USER_AGENTS) {
					if(userAgent.indexOf(PROGRAMATIC_CLIENT) >= 0){
						return true;
					}
				}
			}
		}
		//Otherwise it is CSRF safe if the referring URL is from the same site i.e. cross-host and
		//cross-port is not allowed
		Header refererHeader = request.getFirstHeader("Referer");
		if(refererHeader != null){
			String refererHeaderValue = refererHeader.getValue();
			return SecurityUtil.isSafeUrl(refererHeaderValue, new String[] { request.getRequestLine().getUri() });
		}
		return false;
	}

	/**
	 * The cache check is not synchronized, so concurrent first calls may each read the
	 * configuration; they store the same result.
	 */
	private static boolean isBypassCsrfGuard() {
		if (bypassCsrfGuard == null){
			bypassCsrfGuard = Activator.getInstance().getService(IConfig.class).acceptsEmptyReferer();
		}
		return bypassCsrfGuard; 
	}
	/**
	 * Produces one tab-indented "name : value" line per header; a null request gives an empty
	 * string.
	 */
	public static String buildHeaderString(HttpRequest req){
		String result="";
		if(req!=null){
			result+="";
			for(Header h : req.getAllHeaders())
				result += "\t" + h.getName() + " : " + h.getValue() + "\n";
		}
		return result;
	}
}
