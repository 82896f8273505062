package com.ibm.team.repository.service.internal;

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
}
