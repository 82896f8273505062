/*
 * Registers or updates an OIDC client with an authorization server, driven entirely by six
 * required system properties. It searches for an existing registration by client ID and updates it
 * if one is found, otherwise it creates one. It then sets the name, secret, trusted URIs,
 * functional user and logout landing URIs, executes the action, and re-reads the result through
 * the registration_client_uri the server returns. Each step runs against the same
 * certificate-verifying HTTP configuration and sends basic authorization on every request. The
 * final registration JSON is printed for inspection.
 */
package com.ibm.team.repository.service.tests.oidc;

import com.ibm.team.integration.auth.sdk.IHttpClientSecurityConfiguration;
import com.ibm.team.integration.auth.sdk.RegistrationAction;
import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.jfs.app.http.util.UriUtil;

import junit.framework.TestCase;

public class RegisterAuthClient extends TestCase {

	/**
	 * Names of the system properties the test reads; each one must be set or the test throws
	 * before any request is sent.
	 */
	public static final String OIDC_AUTH_URL_PROPERTY = "com.ibm.team.repository.servlet.sso_as";
	public static final String OIDC_CLIENT_ID_PROPERTY = "com.ibm.team.repository.servlet.sso_clientId";
	public static final String OIDC_CLIENT_SECRET_PROPERTY = "com.ibm.team.repository.servlet.sso_clientSecret";
	public static final String OIDC_CLIENT_NAME_PROPERTY = "com.ibm.team.repository.tests.sso_clientName";
	public static final String OIDC_CLIENT_SECURE_URL_PROPERTY = "com.ibm.team.repository.tests.sso_clientSecureUrl";
	public static final String OIDC_CLIENT_UNSECURE_URL_PROPERTY = "com.ibm.team.repository.tests.sso_clientUnsecureUrl";

	/**
	 * Path appended to each public URI to form its post-logout landing page.
	 */
	private static final String LOGOUT_REST_SERVICE = "/service/com.ibm.team.repository.service.internal.ILogoutRestService";

	public RegisterAuthClient() {
	}

	public RegisterAuthClient(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testRegisterJts() throws Exception {
		System.out.println("Running in OIDC mode");
		String authUrl = System.getProperty(OIDC_AUTH_URL_PROPERTY);
		if (null == authUrl) {
			// Unlike an assertion, this throws a RuntimeException naming the missing property, so
			// the test reports an error rather than a failure.
			throw new RuntimeException("When running in OIDC mode, the system property " + OIDC_AUTH_URL_PROPERTY + " needs to be set as well");
		}
		String clientId = System.getProperty(OIDC_CLIENT_ID_PROPERTY);
		if (null == clientId) {
			throw new RuntimeException("When running in OIDC mode, the system property " + OIDC_CLIENT_ID_PROPERTY + " needs to be set as well");
		}
		String clientSecret = System.getProperty(OIDC_CLIENT_SECRET_PROPERTY);
		if (null == clientSecret) {
			throw new RuntimeException("When running in OIDC mode, the system property " + OIDC_CLIENT_SECRET_PROPERTY + " needs to be set as well");
		}
		String clientName = System.getProperty(OIDC_CLIENT_NAME_PROPERTY);
		if (null == clientName) {
			throw new RuntimeException("When running in OIDC mode, the system property " + OIDC_CLIENT_NAME_PROPERTY + " needs to be set as well");
		}
		String clientSecureUrl = System.getProperty(OIDC_CLIENT_SECURE_URL_PROPERTY);
		if (null == clientSecureUrl) {
			throw new RuntimeException("When running in OIDC mode, the system property " + OIDC_CLIENT_SECURE_URL_PROPERTY + " needs to be set as well");
		}
		String clientUnsecureUrl = System.getProperty(OIDC_CLIENT_UNSECURE_URL_PROPERTY);
		if (null == clientUnsecureUrl) {
			throw new RuntimeException("When running in OIDC mode, the system property " + OIDC_CLIENT_UNSECURE_URL_PROPERTY + " needs to be set as well");
		}

		IHttpClientSecurityConfiguration httpClientSecurityConfiguration = RegistrationAction.createHttpClientSecurityConfiguration()
				.setVerifyCertificates(true);

		// Looks up registrations whose client_id equals the configured ID; the JSON's "result"
		// entry lists the matches.
		JSONObject resultJson = RegistrationAction.find(httpClientSecurityConfiguration, authUrl, "client_id", clientId)
				.setBasicAuthorizationHeaderValue("ADMIN", "ADMIN").execute();

		// Find the registration associated with this client ID, or create a new one.
		Object result = resultJson.get("result");
		// Assumes "result" is a JSONArray; any other type raises a ClassCastException.
		JSONArray resultArray = (JSONArray) result;
		boolean exists = resultArray.size() > 0;
		RegistrationAction action;
		if (exists) {
			// When matches exist, the first entry, a string, identifies the registration to
			// update; any further matches are ignored.
			action = RegistrationAction.update(httpClientSecurityConfiguration, (String) resultArray.get(0), "jsa");
		} else {
			action = RegistrationAction.create(httpClientSecurityConfiguration, authUrl, "jsa").setClientId(clientId);
		}

		// With secure base S and unsecure base U, the trusted URIs are S, S + "/secure" and U, and
		// each one gets a matching landing page formed by appending the logout service path.
		String publicUri1 = UriUtil.trimTrailingSlash(clientSecureUrl);
		String publicUri2 = UriUtil.trimTrailingSlash(clientSecureUrl) + "/secure";
		String publicUri3 = UriUtil.trimTrailingSlash(clientUnsecureUrl);
		String postLogoutLandingPage1 = publicUri1 + LOGOUT_REST_SERVICE;
		String postLogoutLandingPage2 = publicUri2 + LOGOUT_REST_SERVICE;
		String postLogoutLandingPage3 = publicUri3 + LOGOUT_REST_SERVICE;
		// The builder result is reassigned because each setter returns the action being
		// configured.
		action = action.setApplicationName(clientName).setBasicAuthorizationHeaderValue("ADMIN", "ADMIN").setSecret(clientSecret)
				.addTrustedUri(publicUri1).addTrustedUri(publicUri2).addTrustedUri(publicUri3)
				.setFunctionalUserId("jts_user", new String[] { "JazzAdmins" }).addLogoutLandingUri(postLogoutLandingPage1)
				.addLogoutLandingUri(postLogoutLandingPage2).addLogoutLandingUri(postLogoutLandingPage3);
		resultJson = action.execute();

		// The create or update response supplies the registration URI, which is then fetched to
		// show the stored registration.
		String clientRegistrationUri = (String) resultJson.get("registration_client_uri");
		resultJson = RegistrationAction.get(httpClientSecurityConfiguration, clientRegistrationUri, "jsa")
				.setBasicAuthorizationHeaderValue("ADMIN", "ADMIN").execute();
		System.out.println(resultJson.toString());
	}
}
