/*
 * Carries the picker dialogs offered by one linked project area: its services URI, link kind,
 * provider title, and its selection and creation dialogs. CalmUtil builds one entry only when the
 * descriptor offers at least one selection or creation dialog. The lists are stored as given, not
 * copied, so changes to them through the getters are seen by every holder.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceDescriptorDocument;

import java.net.URI;
import java.util.List;

public class ProjectAreaDialogs {

	private URI servicesUri;
	private LinksDocument.LinkType linkType;
	private String serviceProviderName;
	private List<ServiceDescriptorDocument.Dialog> selectionDialogs;
	private List<ServiceDescriptorDocument.Dialog> creationDialogs;
	
	public ProjectAreaDialogs(URI servicesUri, LinksDocument.LinkType linkType,
			String serviceProviderName, List<ServiceDescriptorDocument.Dialog> selectionDialogs,
			List<ServiceDescriptorDocument.Dialog> creationDialogs) {
		super();
		this.servicesUri = servicesUri;
		this.linkType = linkType;
		this.serviceProviderName = serviceProviderName;
		this.selectionDialogs = selectionDialogs;
		this.creationDialogs = creationDialogs;
	}


	public URI getServicesURI() {
		return servicesUri;
	}


	public LinksDocument.LinkType getLinkType() {
		return linkType;
	}


	public String getServiceProviderName() {
		return serviceProviderName;
	}


	public List<ServiceDescriptorDocument.Dialog> getSelectionDialogs() {
		return selectionDialogs;
	}


	public List<ServiceDescriptorDocument.Dialog> getCreationDialogs() {
		return creationDialogs;
	}	
	
}
