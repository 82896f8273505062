// Stand-in for the XML data configuration of the document-generation engine's data model, which
// no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.data.model;

/**
 * An opened data configuration file and its resource groups.
 */
public class XMLDataConfiguration {
	private final String path;
	private final ResourceGroupCategory resourceGroupCategory = new ResourceGroupCategory();

	public XMLDataConfiguration(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public ResourceGroupCategory getResourceGroupCategory() {
		return resourceGroupCategory;
	}
}
