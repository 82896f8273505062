// Stand-in for the resource of the document-generation engine's data-configuration model, which
// no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.data.model;

/**
 * One data resource of a resource group; its URL is relative to the group's URL or absolute.
 */
public class Resource {
	private String name;
	private String description;
	private String url;
	private ResourceGroup resourceGroup;

	public Resource(String name, String description, String url) {
		this.name = name;
		this.description = description;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ResourceGroup getResourceGroup() {
		return resourceGroup;
	}

	void setResourceGroup(ResourceGroup resourceGroup) {
		this.resourceGroup = resourceGroup;
	}
}
