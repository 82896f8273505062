// Stand-in for the resource group category of the document-generation engine's
// data-configuration model, which no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the resource groups of one data configuration.
 */
public class ResourceGroupCategory {
	private final List<ResourceGroup> resourceGroups = new ArrayList<ResourceGroup>();

	public List<ResourceGroup> getResourceGroups() {
		return resourceGroups;
	}
}
