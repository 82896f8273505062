/*
 * Discovery handler for OSLC 1.0 service description requests; it differs from the default only in
 * the descriptor it returns.
 */
package com.ibm.rdm.fronting.server.services.discovery.internal;

import com.ibm.rdm.fronting.server.common.discovery.OSLC10ServiceDescriptor;
import com.ibm.rdm.fronting.server.common.discovery.ServiceDescriptor;

public class OSLC10DiscoveryService extends DiscoveryServiceInternal {

	@Override
	protected ServiceDescriptor getServiceDescriptor() {
		return new OSLC10ServiceDescriptor();
	}
	
}
