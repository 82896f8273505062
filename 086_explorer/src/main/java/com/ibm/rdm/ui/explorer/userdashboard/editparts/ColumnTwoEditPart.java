/*
 * Builds the second dashboard column around a single recently updated section. It forwards
 * refreshResources to that section.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.EditPart;

public class ColumnTwoEditPart extends ColumnEditPart {
	
	
	private enum Sections { RECENTLY_UPDATED }
	
	private UserDashboard dashboard;
	public ColumnTwoEditPart(Repository repo, UserDashboard dashboard) {
		super(repo, 2);
		this.dashboard = dashboard;
	}

	protected List getSections() {
		// mutable, so that contributed sections can be inserted
		return new ArrayList(Arrays.asList(Sections.RECENTLY_UPDATED));
	}

	/**
	 * Assigned in createChild; refreshResources needs the child to have been created first.
	 */
	private RecentlyUpdatedEditPart recentlyUpdated;
	
	protected EditPart createChild(Object model) {
		if (model.equals(Sections.RECENTLY_UPDATED)) {
			recentlyUpdated = new RecentlyUpdatedEditPart(repo, dashboard);
			return recentlyUpdated;
		}
		
		return super.createChild(model);
	}
	
	public void refreshResources(){
		recentlyUpdated.refreshResources();
	}
	
}
