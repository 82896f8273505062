// Stand-in for the authentication helper of the document-generation engine's data services
// client, which no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.dataservices.client.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class AuthenticationUtil {

	/**
	 * Encodes the credentials as "user:password" in UTF-8 and then Base64, the form a Basic
	 * authorization header carries.
	 */
	public static String encodeAuthentication(String user, String password) throws UnsupportedEncodingException {
		return Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
