/*
 * Checks whether a request's Referer header passes SecurityUtil.isSafeUrl against the request's
 * own URI, taking input either from an execution context or from a parsed URI plus header value.
 * Both forms share one cached config switch that makes every check pass when set. A helper renders
 * a request's headers as text.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class RefererHeaderCheck {
	/**
	 * Null until the first check; then holds the config's acceptsEmptyReferer value, reused for
	 * every later call.
	 */
	private static Boolean bypassRefererGuard = null;
    
	public static boolean isRefererSafe(IInternalHttpServiceExecutionContext aContext){
		if(isBypassRefererGuard())
			return true;
		
		HttpRequest request = aContext.getRequest();
		Header referer = request.getFirstHeader("Referer");
		// A missing Referer fails the check unless the bypass is on.
		if(referer != null) {
			String currentURL = request.getRequestLine().getUri();
			return SecurityUtil.isSafeUrl(referer.getValue(), new String[]{currentURL});
		} else {
			return false;
		}
	}
	public static boolean isRefererSafe(URIUtil.ParsedURI incomingRequestUri, String referrerHeaderValue){
	    if(isBypassRefererGuard())
	        return true;
	    
	    if(referrerHeaderValue != null) {
	        // Same test as the context form, with the current URL built from the parsed URI.
	        String currentURL = incomingRequestUri.toURI().toString();
	        return SecurityUtil.isSafeUrl(referrerHeaderValue, new String[]{currentURL});
	    } else {
	        return false;
	    }
	}
	private static boolean isBypassRefererGuard() {
		if(bypassRefererGuard == null){ //first call
			bypassRefererGuard = Activator.getInstance().getService(IConfig.class).acceptsEmptyReferer();
		}
		return bypassRefererGuard;
	}

	/**
	 * Returns an empty string for a null request; otherwise one "\tname : value\n" line per
	 * header, in request order.
	 */
	public static String buildHeaderString(HttpRequest httpRequest) {
		String buffer = "";
		if(httpRequest != null) {
			buffer += "";
			//log every header field
			for(Header h: httpRequest.getAllHeaders())
			      buffer += "\t" + h.getName() + " : " + h.getValue() + "\n";
    	}
		return buffer;
	}
}
