package com.ibm.rdm.fronting.server.common;

public class RRSConstants {
	
	/**
	 * Cookie names for the OAuth access token and its secret; they must match the names the
	 * issuing server sets, character for character.
	 */
	public static final String RRS_TOKEN_COOKIE_NAME = "jfs-oauth-access-token0";	// OAuth Access Token
	public static final String RRS_TOKEN_SECRET_COOKIE_NAME = "jfs-oauth-access_token-secret0";	// OAuth Access Token Secret
}
