// Stand-in for the resource group of the document-generation engine's data-configuration model,
// which no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A data source: a base URL, how to sign in to it, and the resources found under it.
 */
public class ResourceGroup {
	private String name;
	private String description;
	private String url;
	private String authentication;
	private int authtype;
	private int type;
	private final List<Resource> resource = new ArrayList<Resource>();

	public ResourceGroup(String name, String description, String url, int authtype, String authentication, int type) {
		this.name = name;
		this.description = description;
		this.url = url;
		this.authtype = authtype;
		this.authentication = authentication;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public int getAuthtype() {
		return authtype;
	}

	public void setAuthtype(int authtype) {
		this.authtype = authtype;
	}

	public int getType() {
		return type;
	}

	/**
	 * The resources of this group, in the order they were added.
	 */
	public List<Resource> getResource() {
		return resource;
	}

	/**
	 * Adds the resource to this group and makes this group its owner.
	 */
	public void addResource(Resource res) {
		res.setResourceGroup(this);
		resource.add(res);
	}
}
