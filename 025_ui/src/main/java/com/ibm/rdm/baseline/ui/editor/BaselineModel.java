/*
 * Wraps one BaselineEntry and forwards each getter to it, giving the header and description parts
 * one object for the name, project, URL, repository and description.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;

public class BaselineModel {

	private BaselineEntry baselineEntry;

	public BaselineModel(BaselineEntry baselineEntry) {
		this.baselineEntry = baselineEntry;
	}

	public BaselineEntry getBaselineEntry() {
		return baselineEntry;
	}

	public String getName() {
		return baselineEntry.getShortName();
	}

	public Project getProject() {
		return baselineEntry.getProject();
	}

	public String getUrl() {
		return baselineEntry.getResourceUrl();
	}

	public Repository getRepository() {
		return baselineEntry.getRepository();
	}
	
	public String getDescription() {
		return baselineEntry.getDescription();
	}
	
	public String getDescriptionAsText() {
		return baselineEntry.getDescriptionAsText();
	}
	
	
}
