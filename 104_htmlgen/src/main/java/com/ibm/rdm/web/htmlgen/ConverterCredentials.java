/*
 * Holds the server URL and authorization kind for the converter's repository connection, with one
 * subclass per kind carrying that kind's values. The protected constructor parses the URL string;
 * a malformed string is logged and leaves the URL null instead of failing construction. The
 * manager reads the authorization type to decide which subclass to cast to.
 */
package com.ibm.rdm.web.htmlgen;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class ConverterCredentials {
	
	/**
	 * Path given to the OAuth cookies that the manager attaches to the repository client.
	 */
	public final static String RRS_PATH = "/rdm";

	/**
	 * The manager treats every value other than OAUTH as the functional-user case.
	 */
	public enum AuthorizationType { OAUTH, FUNCTIONAL_USER }
	
	/**
	 * Static nested class, so it can be created without an enclosing instance.
	 */
	public static class OAuthCredentials extends ConverterCredentials {
		private String oauthToken;
		private String requestTokenSecret;
		
		public OAuthCredentials(String serverURL, String oauthToken, String requestTokenSecret) {
			super(serverURL, AuthorizationType.OAUTH);
			this.oauthToken = oauthToken;
			this.requestTokenSecret = requestTokenSecret;
		}

		public String getOauthToken() {
			return oauthToken;
		}

		public String getRequestTokenSecret() {
			return requestTokenSecret;
		}
	}
	
	/**
	 * Non-static inner class, so Java requires an enclosing ConverterCredentials instance to
	 * create one.
	 */
	public class FunctionalUserCredentials extends ConverterCredentials {
		private String username;
		private String password;
		
		public FunctionalUserCredentials(String serverURL, String username, String password) {
			super(serverURL, AuthorizationType.FUNCTIONAL_USER);
			this.username = username;
			this.password = password;
		}
		public String getUsername() {
			return username;
		}
		
		public String getPassword() {
			return password;
		}
	}
	
	private AuthorizationType authorizationType;
	private URL serverURL;

	protected ConverterCredentials(String serverURL, AuthorizationType authorizationType) {
		try {
			// A MalformedURLException is caught below, so getServerURL returns null for a bad
			// string.
			this.serverURL = new URL(serverURL);
		} catch (MalformedURLException e) {
			final String msg = NLS.bind(Messages.ConverterCredentialsURLError, serverURL);
			Activator.log(msg, null, IStatus.ERROR);
			
		}
		this.authorizationType = authorizationType;
	}
	
	public AuthorizationType getAuthorizationType() {
		return authorizationType;
	}
	
	public URL getServerURL() {
		return serverURL;
	}
}
