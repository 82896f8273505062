/*
 * Connection to a quality-management CALM server, used for ValidatedBy links. It requests the QM
 * service description media type and parses the response as a QMServiceDescriptorDocument.
 * Construction fails with CalmConnectionException when the superclass cannot connect.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.oslc.QMServiceDescriptorDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceDescriptorDocument;

import java.io.InputStream;
import java.net.URI;

public class QMCalmRepository extends CalmRepository {

	public QMCalmRepository(URI server) throws CalmConnectionException {
		super(server);
	}

	@Override
	protected ServiceDescriptorDocument createServiceDescriptorDocument(
			InputStream xml) {
		return new QMServiceDescriptorDocument(xml);
	}
	
	@Override
	protected String getServiceDescriptorHeader() {
		return "application/x-oslc-qm-service-description+xml";
	}

	@Override
	public OSLCLinkType getLinkType() {
		return OSLCLinkType.ValidatedBy;
	}

	
}
