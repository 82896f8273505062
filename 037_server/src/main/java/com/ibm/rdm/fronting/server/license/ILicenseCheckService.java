package com.ibm.rdm.fronting.server.license;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.process.IContributorService;

/**
 * Checks user licenses and assigns or revokes them
 */
public interface ILicenseCheckService {
	
	/**
	 * Ensures that the current user has a valid license
	 * @param context
	 * @throws Exception
	 */
	public void handleRequest(IInternalHttpServiceExecutionContext context) throws Exception;
	
	/**
	 * Check whether a license is assigned to a user
	 * 
	 * @param context
	 * @return - true if the given license is assigned to the user
	 * @throws Exception
	 */
	public boolean isLicenseAssigned(IInternalHttpServiceExecutionContext context, String user, String preAuthLicense)throws Exception;
	
	/**
	 * Assign a license to a contributor
	 * 
	 * @param context
	 * @param contributor
	 * @param license
	 * @throws Exception
	 */
	public void assignLicense(IInternalHttpServiceExecutionContext context, IContributorService.IContributor contributor, String license)throws Exception;
	
	/**
	 * Revoke a license from a contributor
	 * 
	 * 
	 * @param context
	 * @param contributor
	 * @param license
	 * @throws Exception
	 */
	public void revokeLicense(IInternalHttpServiceExecutionContext context, IContributorService.IContributor contributor, String license)throws Exception;
}
