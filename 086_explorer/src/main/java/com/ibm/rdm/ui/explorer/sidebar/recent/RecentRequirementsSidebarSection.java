/*
 * Section for recent requirements. It keeps the artifacts section's setup but has its own title
 * and builds a RecentRequirementsSidebarContentComposite, which is populated right after creation
 * and fills the section.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.ui.explorer.ExplorerMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class RecentRequirementsSidebarSection extends RecentArtifactsSidebarSection {

	protected String getSectionName(){
		return ExplorerMessages.RecentRequirementsSidebarSection_0;
	}

	@Override
	protected void createContentComposite(Composite parent) {
		content = new RecentRequirementsSidebarContentComposite(parent, this);
		content.populateView();
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gd);
	}

}
