/*
 * Sidebar section for recent comments. It builds a RecentCommentsSidebarContentComposite with a
 * RecentActivityUtilHelper, populates it at once and makes it fill the section. The no-argument
 * constructor uses the helper's DEFAULT; the other constructor takes one supplied by the caller.
 * refreshContents repopulates the existing content, so createContent must have run first, since
 * content is null until then.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class RecentCommentsSidebarSection extends RecentActivitySidebarSection {

	protected XQuery query;
	private RecentActivityUtil.RecentActivityUtilHelper recentActivityUtilHelper;
	
	
	public RecentCommentsSidebarSection() {
		this(RecentActivityUtil.RecentActivityUtilHelper.DEFAULT);
	}
	
	public RecentCommentsSidebarSection(RecentActivityUtil.RecentActivityUtilHelper recentActivityUtilHelper) {
		this.recentActivityUtilHelper = recentActivityUtilHelper;
	}	
	
	protected String getSectionName() {
		return ExplorerMessages.RecentCommentsSidebarSection_0;
	}



	protected void createContentComposite(Composite parent) {
		// The helper is passed through so the content's edit parts use the same instance as this
		// section.
		content = new RecentCommentsSidebarContentComposite(parent, this, recentActivityUtilHelper);
		content.populateView();
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gd);
	}

	@Override
	protected void createContent(Composite parent) {
		super.createContent(parent);
	}
	
	public void refreshContents(){
		content.populateView();
	}
}
