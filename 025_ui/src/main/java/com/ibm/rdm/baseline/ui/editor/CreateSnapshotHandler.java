/*
 * Action handler for a clickable resource name figure. Each click launches the create-baseline
 * wizard for the project given at construction, passing true as the wizard's second argument.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;

public class CreateSnapshotHandler implements ResourceNameFigure.ActionHandler {

	private Project project;
	
	public CreateSnapshotHandler (Project project){
		this.project = project;
	}
	
	public void handleAction () {
		BaselineUtil.launchCreateBaselineWizard(project, true);
	}
}
