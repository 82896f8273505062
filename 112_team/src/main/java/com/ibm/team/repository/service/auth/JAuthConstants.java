/*
 * Holds string keys for JAuth input and output parameters, and a compiled pattern that spots the
 * JAuth scheme at the start of a header value.
 */
package com.ibm.team.repository.service.auth;

import java.util.regex.Pattern;

public class JAuthConstants {

	// Output parameter keys  
	public static final String USER_TOKEN_PARM = "user_token";
	public static final String APP_TOKEN_PARM = "app_token";
	public static final String APP_SECRET_PARM = "app_secret";
	public static final String OAUTH_TOKEN_PARM = "oauth_token";
	public static final String OAUTH_SECRET_PARM = "oauth_secret";
	public static final String AUTH_PARM = "authenticated";
	public static final String AUTH_CHALLENGE_PARM = "auth_challenge_header";
	public static final String USER_PRINCIPAL_PARM = "user_principal";
	public static final String APP_PRINCIPAL_PARM = "app_principal";
	public static final String FUNCTIONAL_USER_PARM = "functional_user";
	public static final String URL_PARM = "url";
	public static final String CONTEXT_PARM = "context";
	
	// Input parameter keys
	public static final String CALLBACK_PARM = "callback_uri";
	public static final String TOKEN_URI = "token_uri";
	
	public static final String EXPIRATION_PARM = "expiration";
	public static final String USER_ROLES_PARM = "user_roles";	
	public static final String SSO_REALM_MEMBERS_PARM = "sso_realm_members";
	public static final String SSO_REALM_COOKIES_PARM = "sso_realm_cookie_names";
	
	public static final String JAUTH = "jauth";
	public static final String REALM = "realm";
	public static final String STALE = "stale";
	
	/**
	 * Anchored at the start, the pattern allows leading whitespace, then the letters jauth in any
	 * case, then at least one whitespace character. So "  JAuth realm=x" matches, while "JAuthX"
	 * or a bare "jauth" with nothing after it does not.
	 */
	public static final Pattern JAUTH_PATTERN = Pattern.compile("^\\s*[Jj][Aa][Uu][Tt][Hh]\\s+");
}
