/*
 * Declares the internal contract of a domain service. There is one handler per HTTP method, each
 * receiving the execution context, along with permission checks inherited from IPermissions.
 * Further queries cover the storage location for a role URL, whether data redirects are allowed,
 * whether licensing is checked first, and a service lookup by licensing id.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.core.internal.request.IPermissions;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public interface IInternalDomainService extends IPermissions {

	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception;
	
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception;
	
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception;
	
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception;
	
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception;

	/**
	 * @param context
	 * @param roleUrl
	 * @return
	 */
	public String getStorageLocation(IInternalHttpServiceExecutionContext context, String roleUrl);
	
	/**
	 * A fixed per-service flag, since it takes no context or request.
	 */
	public boolean allowsDataRedirect();
	
	/**
	 * 
	 * @return true if RRSService#doGet should perform licensing checks before calling this service's #doGet
	 */
	public boolean requiresLicenseCheck();
	
	public RRCConstants.Service getServiceInfoTemp(String rrs_licensing_id);
	
}
