/*
 * Sidebar section for recently changed artifacts. It supplies its own title. When the base
 * createContent calls createContentComposite, it builds a RecentArtifactsSidebarContentComposite,
 * populates it at once and makes it fill the section.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class RecentArtifactsSidebarSection extends RecentActivitySidebarSection {
	
	protected XQuery query;
	
	protected String getSectionName(){
		return ExplorerMessages.RecentArtifactsSidebarSection_0;
	}
	
	protected void createContentComposite(Composite parent) {
		content = new RecentArtifactsSidebarContentComposite(parent, this);
		content.populateView();
		// Grabs both directions so the content takes all the space left in the section.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gd);
	}

	@Override
	protected void createContent(Composite parent) {
		super.createContent(parent);		
	}


}
