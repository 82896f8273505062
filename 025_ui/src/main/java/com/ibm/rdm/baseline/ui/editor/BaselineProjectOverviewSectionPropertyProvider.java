/*
 * Supplies the project overview with exactly one baseline property per project, building a new
 * BaselineProjectOverviewSectionProperty for the given project on each call.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.ui.explorer.projectdashboard.IProjectOverviewSectionProperty;
import com.ibm.rdm.ui.explorer.projectdashboard.IProjectOverviewSectionPropertyProvider;

public class BaselineProjectOverviewSectionPropertyProvider implements IProjectOverviewSectionPropertyProvider {
	
	public BaselineProjectOverviewSectionPropertyProvider() {
	}

	public IProjectOverviewSectionProperty[] createProperties( Project project )
	{
		return new IProjectOverviewSectionProperty[] {new BaselineProjectOverviewSectionProperty(project)};
	}

}
