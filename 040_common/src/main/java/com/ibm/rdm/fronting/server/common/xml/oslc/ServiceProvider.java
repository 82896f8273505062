/*
 * Holds the title and the details and services URIs of one provider entry;
 * ServiceProviderCatalogDocument creates it, leaving either URI null when its element is absent.
 */
package com.ibm.rdm.fronting.server.common.xml.oslc;

import java.net.URI;

public class ServiceProvider implements ServiceProviderCatalogDocument.EntryElement{

    
    private String title;
	private URI details;
	private URI services;

    
    public ServiceProvider(String title, URI details, URI services){
        this.title = title;
        this.details = details;
        this.services = services;
    }
    
    public String getTitle(){
    	return title;
    }
    public URI getDetails(){
    	return details;
    }
    
	public URI getServices(){
		return services;
	}
}
