/*
 * Adapts the registry's "DOORS" service mapping to one DOORS resource: URL getters append that
 * resource's fronting or JFS name to the mapping's base URLs, and the revision getters report an
 * unrevisioned resource.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;

public class DoorsDataRRSResourceMappingAdapter implements IRRSResourceMapping {

	// RRS resource mapping for "DOORS"
	private final IRRSResourceMapping rrsResourceMapping;
	private final DoorsResourceName doorsResourceName;

	public DoorsDataRRSResourceMappingAdapter(IInternalServiceProvider serviceProvider, DoorsResourceName doorsResourceName) throws Exception {
		IServiceInfoRegistry serviceInfoRegistry = serviceProvider.getService(IServiceInfoRegistry.class);
		// Looked up once per adapter, in the constructor; a failure reaching the registry is
		// thrown from here.
		rrsResourceMapping = serviceInfoRegistry.getServiceMapping("DOORS"); //$NON-NLS-1$
		this.doorsResourceName = doorsResourceName;
	}

	@Override
	public String getFrontingResourceName() {
		return doorsResourceName.getResourceName();
	}
	
	@Override
	public String getJFSResourceName() throws Exception {
		return doorsResourceName.getJFSResourceName();
	}
	
	@Override
	public String getJFSStorageAreaResourceUrl() throws Exception {
		// For base URL B and JFS name n the result is B/n; the name is appended as returned, with
		// no further encoding.
		return rrsResourceMapping.getJFSStorageAreaResourceUrl() + "/" + doorsResourceName.getJFSResourceName(); //$NON-NLS-1$
	}

	@Override
	public String getRRSFrontingResourceUrl() {
		return rrsResourceMapping.getRRSFrontingResourceUrl() + "/" + doorsResourceName.getResourceName(); //$NON-NLS-1$
	}
	
	/**
	 * No revision: getRevision returns null and isRevisioned returns false.
	 */
	@Override
	public String getRevision() {
		return null;
	}
	
	@Override
	public boolean isRevisioned() {
		return false;
	}
	
	/**
	 * No ServiceInfo is attached to this mapping.
	 */
	@Override
	public ServiceInfo getAssociatedServiceInfo() {
		return null;
	}

}
