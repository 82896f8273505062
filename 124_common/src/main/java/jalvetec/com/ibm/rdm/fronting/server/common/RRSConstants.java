package jalvetec.com.ibm.rdm.fronting.server.common;

/**
 * RRS Constants
 * Use this to define any global
 * constants. All constants that are related
 * to a particular part of the system should
 * be put in the context of that system
 * to avoid bloating this class 
 *
 */
public class RRSConstants {
	
	/**
	 * Cookie names for the access token and its secret; readers and writers of these cookies must
	 * use exactly these strings.
	 */
	public static final String RRS_TOKEN_COOKIE_NAME = "jfs-oauth-access-token0";
	public static final String RRS_TOKEN_SECRET_COOKIE_NAME = "jfs-oauth-access_token-secret0"; 



}
