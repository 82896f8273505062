/*
 * Builds the first dashboard column from four built-in sections: create project, my projects,
 * recent artifacts and get started. It keeps references to three of their edit parts, so the
 * dashboard can refresh the recent artifacts and projects sections directly.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.userdashboard.DashboardRefresh;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public class ColumnOneEditPart extends ColumnEditPart {

	/**
	 * These are assigned only in createChild, so they stay null until the children have been
	 * created.
	 */
	GraphicalEditPart myProjects;
	GraphicalEditPart myRecentArtifacts;
	GraphicalEditPart createProject;
	
	/**
	 * Enum constants serve as the model objects of the built-in sections; their order in
	 * getSections is their order on screen.
	 */
	private enum Sections {
		CREATE_PROJECT,
		MY_PROJECTS, 
		MY_RECENT_ARTIFACTS, 
		GET_STARTED	
	}
	
	private UserDashboard dashboard;
	
	public ColumnOneEditPart(Repository repo, UserDashboard dashboard){
		super(repo, 1);
		this.dashboard = dashboard;
	}

	protected List getSections() {
		// mutable, so that contributed sections can be inserted
		return new ArrayList(Arrays.asList(Sections.CREATE_PROJECT, Sections.MY_PROJECTS, 
				Sections.MY_RECENT_ARTIFACTS, 
				Sections.GET_STARTED));
	}

	protected EditPart createChild(Object model) {

		if (model.equals(Sections.CREATE_PROJECT)) {
			createProject = new CreateProjectControlEditPart(model, dashboard);
			return createProject;
		} else if (model.equals(Sections.MY_PROJECTS)) {
			myProjects = new MyProjectsEditPart(model, repo);
			return myProjects;
		} else if (model.equals(Sections.MY_RECENT_ARTIFACTS)) {
			myRecentArtifacts = new MyRecentArtifactsEditPart(model, repo);
			return myRecentArtifacts;
		} else if (model.equals(Sections.GET_STARTED)) {
			return new GetStartedDashboardEditPart();
		}

		// Anything else, such as a contributed section provider, is built by ColumnEditPart.
		return super.createChild(model);
	}

	
	/**
	 * Only valid once children exist; otherwise myRecentArtifacts is still null.
	 */
	public void refreshResources() {
		((DashboardRefresh)myRecentArtifacts).refreshResources();
	}
	
	public void refreshProjects(){
		((DashboardRefreshEditpart)myProjects).refreshResources();
	}
}
