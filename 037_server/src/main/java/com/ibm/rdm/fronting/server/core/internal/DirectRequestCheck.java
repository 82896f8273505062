package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

/**
 * This class is similar to "CSRFCheck" class. It is used to check request directly sent to RRS server. Here we just check
 * the source of request rather than "Referer" Header.
 */
public class DirectRequestCheck {
	/**
	 * Shares the acceptsEmptyReferer setting with CSRFCheck and is cached the same way on first
	 * use.
	 */
	private static Boolean bypassDirectRequestGuard = null;
	
	/**
	 * Verify if the referring source is safe against the configured JFSServerURL and FrontingURL
	 * @param incomingUrl
	 * @return
	 */
	public static boolean isDirectRequestSafe(String incomingUrl)
	{		
		IConfig config = Activator.getInstance().getService(IConfig.class);
		// Accepts the URL when it matches either the configured JFS server URL or the fronting
		// URL.
		return isDirectRequestSafe(incomingUrl, config.getJFSServerURL(), config.getRDMFrontSideURL());
	}
	
	/**
	 * verify if the referring source is safe against the givenUrls.
	 * If urlToVerify is null or no urlsOfVerifying are given, the request is rejected.
	 * @param urlToVerify
	 * @param urlsOfVerifying
	 * @return
	 */
	public static boolean isDirectRequestSafe(String urlToVerify, String... urlsOfVerifying){
		//Tactical way of ignoring request check
		if (isBypassDirectRequestGuard())
			return true;
		
		// The bypass setting takes precedence, so even a null URL is accepted while it is on.
		if(null != urlToVerify && null != urlsOfVerifying && urlsOfVerifying.length > 0){
				return SecurityUtil.isSafeUrl(urlToVerify, urlsOfVerifying);
		}
		
		return false;
	}
	
	private static boolean isBypassDirectRequestGuard() {
		if (bypassDirectRequestGuard == null){
			bypassDirectRequestGuard = Activator.getInstance().getService(IConfig.class).acceptsEmptyReferer();
		}
		return bypassDirectRequestGuard; 
	}
}
