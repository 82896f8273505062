/*
 * Domain service with no service info, since getServiceInfo returns null for any argument, and
 * with license checks turned off.
 */
package com.ibm.rdm.fronting.server.services.request.async;

import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public class AsyncRequestService extends InternalDomainServiceBase {

	@Override
	protected RRCConstants.Service getServiceInfo(String string) {
		return null;
	}


	@Override
	public boolean requiresLicenseCheck()
	{
		return false;
	}

}
