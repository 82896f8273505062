/*
 * Reports the project of the loader's baseline as the current project.
 */
package com.ibm.rdm.baseline.ui.editorCustomizations;

import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.utils.IProjectInfoProvider;

public class BaselineProjectInfoProvider implements IProjectInfoProvider {

	private BaselineLoader baselineLoader;

	public BaselineProjectInfoProvider(BaselineLoader baselineLoader) {
		this.baselineLoader = baselineLoader;
	}

	public Project getProject() {
		return baselineLoader.getBaseline().getProject();
	}
}
