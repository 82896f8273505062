// Stand-in for the resource group service of the document-generation engine's data-extraction
// (ETL) library, which no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.common.service;

import com.ibm.rational.etl.common.exception.ETLException;
import com.ibm.rational.etl.data.model.ResourceGroup;
import com.ibm.rational.etl.data.model.ResourceGroupCategory;
import com.ibm.rational.etl.data.model.XMLDataConfiguration;

/**
 * Creates resource groups in a data configuration.
 */
public class ResourceGroupManager {
	private final XMLDataConfiguration model;

	public ResourceGroupManager(XMLDataConfiguration model) {
		this.model = model;
	}

	/**
	 * Creates a group and adds it to the category. A blank name, or a name that another group of
	 * the category has, is refused.
	 */
	public ResourceGroup createResourceGroup(String name, String description, String url, int authtype,
			ResourceGroupCategory category, String authentication, int type) throws ETLException {
		if (name == null || name.trim().isEmpty()) {
			throw new ETLException("A resource group needs a name"); //$NON-NLS-1$
		}
		for (ResourceGroup group : category.getResourceGroups()) {
			if (group.getName().equals(name)) {
				throw new ETLException("Resource group " + name + " already exists in " + model.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		ResourceGroup group = new ResourceGroup(name, description, url, authtype, authentication, type);
		category.getResourceGroups().add(group);
		return group;
	}
}
