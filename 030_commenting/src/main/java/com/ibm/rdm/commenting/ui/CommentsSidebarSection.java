/*
 * Sidebar section that holds the comments UI. The constructor installs a commenting ActionService.
 * createContent gives the parent a GridLayout without margins and fills it with a
 * CommentSidebarComposite. Visibility changes are passed on to that composite.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.ui.gef.contexts.ActionService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Sidebar section for comments.
 */
public class CommentsSidebarSection extends SidebarSection {

	/**
	 * Null until createContent runs; getContent and visibilityChanged rely on createContent having
	 * run first.
	 */
	CommentSidebarComposite content;
	
	public CommentsSidebarSection()
	{
		CommentingSectionActionService as = new CommentingSectionActionService();
		installService(ActionService.class, as);
	}
	
	protected void createContent(Composite parent) {
		setText(Messages.CommentsSidebarSection_Comments);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		
		content = new CommentSidebarComposite(parent, this);
		GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gd);
	}
	
	public CommentSidebarComposite getContent()
	{
		return content;
	}

	protected void visibilityChanged(boolean newVisibility)
	{
		content.visibilityChanged(newVisibility);
	}

	
}
