package com.ibm.team.repository.service.internal;

import java.util.Map;

/**
 * Read-only configuration switches for the repository servlet.
 */
public interface IServletConfigurationService {

	public boolean isLoggingExceptions();

	public boolean useCanonicalHostName();

	public boolean useGzipConfiguration();

	public boolean useRequestHostName();

	public boolean useBatchRequestPipeline();

	public boolean isIdentityAssertionAllowed();

	public boolean isAdminAccessAllowed();

	public String getHostName();

	/**
	 * Checks whether anonymous access is allowed for the given access setting.
	 */
	public boolean isAnonymousAccessAllowed(String anonymousAccess);
	
	public boolean isSelfRegistrationEnabled();

	/**
	 * @return whether this server authenticates its users itself on behalf of the authorization
	 *         server (its URL is then one of the authentication domains it announces)
	 */
	public boolean useDelegatedAuthentication();

	/**
	 * @return whether browser POSTs to the method of the service must prove that they are no
	 *         cross-site request forgery (see SecurityHelper#preventCSRF)
	 */
	public boolean shouldCheckForCSRF(Class<?> serviceClass, String methodName);

	/**
	 * @return whether unauthenticated browser requests are served as the guest user
	 */
	public boolean isGuestAccessEnabled();

	/**
	 * @return whether requests are authenticated through the single sign-on (OIDC) authorization
	 *         server
	 */
	public boolean isSsoAuthenticationActivated();

	/**
	 * @return the URL of the OIDC authorization server
	 */
	public String getAuthServerUrl();

	/**
	 * @return the parameters the sign-in SDK is given as the servlet context attribute
	 *         "client_parameters": client_id, client_secret and auth_url of this application
	 */
	public Map<String, String> getOidcBaseParameters();
}
