/*
 * Adds requirements-specific content to a service provider description by appending XML to a
 * buffer the caller passes in. For each entry from getCreationFactories() it writes one OSLC
 * creation factory block, then it writes a single folder query capability. The folder query base
 * comes from the field below, so it must be set before addNonOSLCContent runs, or the text null is
 * written.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RmPublicV10;

public class Papi10ProjectServiceProviderResource extends OSLC20ServiceDescriptor {
	
	private String foldersQueryCapabilityBaseUrl = null;
	
	public String getFoldersQueryCapabilityBaseUrl() {
		return foldersQueryCapabilityBaseUrl;
	}

	public void setFoldersQueryCapabilityBaseUrl(
			String foldersQueryCapabilityBaseUrl) {
		this.foldersQueryCapabilityBaseUrl = foldersQueryCapabilityBaseUrl;
	}

	/**
	 * Only the factory title passes through safeXML, since it is written as an rdf Literal; the
	 * URL and type values are appended unchanged.
	 */
	protected void addNonOSLCContent(StringBuffer xmlContent) {
		
		
		// add the creation factories
		
		for (CreationFactoryEntry factory : getCreationFactories()) {
			xmlContent.append("			<oslc:creationFactory>\n");
			xmlContent.append("				<oslc:CreationFactory>\n");
			xmlContent.append("					<dcterms:title rdf:parseType=\"Literal\">" + safeXML(factory.title) + "</dcterms:title>\n");
			xmlContent.append("					<oslc:creation rdf:resource=\"" + factory.factoryURL + "\" />\n");
			xmlContent.append("					<oslc:resourceType rdf:resource=\"" + OSLCModel.requirementClass20.getURI() + "\" />\n");
			xmlContent.append("					<rm:ofType rdf:resource=\"" + factory.rmType + "\" />\n");
			// The same rmType value serves as both the ofType target and the resource shape.
			xmlContent.append("					<oslc:resourceShape rdf:resource=\"" + factory.rmType + "\" />\n");
			xmlContent.append("				</oslc:CreationFactory>\n");
			xmlContent.append("			</oslc:creationFactory>\n");
		}
		// query capability for folder
		xmlContent.append("			<oslc:queryCapability>\n");
		// This block is written once, after the loop, even when there are no creation factories.
		xmlContent.append("				<oslc:QueryCapability>\n");
		xmlContent.append("					<dcterms:title>Folder Query</dcterms:title>\n");
		xmlContent.append("					<oslc:label>Folder Query</oslc:label>\n");
		xmlContent.append("					<oslc:queryBase rdf:resource=\"" + foldersQueryCapabilityBaseUrl + "\" />\n");
		xmlContent.append("					<oslc:resourceType rdf:resource=\"" + RmPublicV10.FolderClass + "\" />\n");
		xmlContent.append("				</oslc:QueryCapability>\n");
		xmlContent.append("			</oslc:queryCapability>\n");
	}
}
