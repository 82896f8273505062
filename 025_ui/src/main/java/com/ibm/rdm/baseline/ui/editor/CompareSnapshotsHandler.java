/*
 * Action handler for a clickable resource name figure. It is created from a project and a list of
 * baseline entries and keeps the project in a field.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;

import java.util.List;

public class CompareSnapshotsHandler implements ResourceNameFigure.ActionHandler {

	private Project project;
	
	public CompareSnapshotsHandler (Project project, List<BaselineEntry> baselines){
		this.project = project;
	}
	
	public void handleAction () {
	}
}
