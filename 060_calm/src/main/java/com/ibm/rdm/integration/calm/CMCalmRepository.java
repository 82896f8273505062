/*
 * Specializes CalmRepository for change-management service providers. It parses service
 * descriptors as CMServiceDescriptorDocument, requests them with the OSLC change-management
 * service description media type, and reports ImplementedBy as its link type.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.oslc.CMServiceDescriptorDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceDescriptorDocument;

import java.io.InputStream;
import java.net.URI;

public class CMCalmRepository extends CalmRepository
{
    public CMCalmRepository(URI server) throws CalmConnectionException {
		super(server);
	}

	protected ServiceDescriptorDocument createServiceDescriptorDocument(InputStream xml) {
        return new CMServiceDescriptorDocument(xml);
    };
    
    /**
     * This link type is what CalmRepositoryRegistry lookups can match against.
     */
    public OSLCLinkType getLinkType() {
        return OSLCLinkType.ImplementedBy;
	}
    
	protected String getServiceDescriptorHeader() {
        return CalmConstants.OSLC_CM_SERVICE_DESCRIPTOR_HEADER;
	}
}
