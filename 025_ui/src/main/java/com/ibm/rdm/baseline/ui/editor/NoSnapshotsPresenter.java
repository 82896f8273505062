/*
 * Sidebar value presenter whose figure depends only on the project's permissions. Users allowed
 * the createProjectSnapshot permission get a clickable "create snapshot" link backed by
 * CreateSnapshotHandler. Everyone else gets a plain "no snapshots" label.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;
import com.ibm.rdm.ui.sidebar.PropertyFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

public class NoSnapshotsPresenter implements PropertyFigure.ValuePresenter {

	private Project project;

	public NoSnapshotsPresenter(Project project){
		this.project = project;
	}

	public IFigure createFigure() {
		if (project.getPermission("com.ibm.rrs.createProjectSnapshot").getIsAllowed()){
			return new ResourceNameFigure(Messages.OverviewSection_CreateShapshot, new CreateSnapshotHandler(project));	
		} else{
			return new Label(Messages.OverviewSection_NoShapshots);
		}
	}

	/**
	 * The value is ignored, because the figure is fully decided by the project's permission in
	 * createFigure.
	 */
	public void setValue(Object value) {
		// Nothing to do
	}
}
