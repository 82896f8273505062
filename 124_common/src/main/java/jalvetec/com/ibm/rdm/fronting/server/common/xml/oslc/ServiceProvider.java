/*
 * Holds one provider entry from a service provider catalog: a title plus details and services
 * URIs, each of which is null when its element was absent. Implementing EntryElement lets an Entry
 * hold it.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc;

import java.net.URI;

public class ServiceProvider implements ServiceProviderCatalogDocument.EntryElement {
	
	private String title;
	private URI details;
	private URI services;
	
	public ServiceProvider(String title, URI details, URI services)
	{
		this.title = title;
		this.details = details;
		this.services = services;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the details
	 */
	public URI getDetails() {
		return details;
	}

	/**
	 * @return the services
	 */
	public URI getServices() {
		return services;
	}
}
