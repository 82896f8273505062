// Stand-in for the helper that the document-generation engine's data-extraction (ETL) resource
// wizard shares among its pages, which no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.dataextraction.ui.wizards;

import com.ibm.rational.etl.data.model.ResourceGroup;

/**
 * The data source settings that earlier pages of a resource wizard hand on to later ones.
 */
public class DataExtractionHelper {
	private ResourceGroup dataSource;
	private String dataSourceUrl;
	private String userId;
	private String password;
	private int authenticationType;
	private String resourceName;
	private String resourceDescription;

	public ResourceGroup getDataSource() {
		return dataSource;
	}

	public void setDataSource(ResourceGroup dataSource) {
		this.dataSource = dataSource;
	}

	public String getDataSourceUrl() {
		return dataSourceUrl;
	}

	public void setDataSourceUrl(String dataSourceUrl) {
		this.dataSourceUrl = dataSourceUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(int authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceDescription() {
		return resourceDescription;
	}

	public void setResourceDescription(String resourceDescription) {
		this.resourceDescription = resourceDescription;
	}
}
