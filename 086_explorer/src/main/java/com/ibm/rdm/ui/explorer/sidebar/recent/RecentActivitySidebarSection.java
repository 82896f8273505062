/*
 * Base sidebar section for recent-activity lists. createContent sets the section title from
 * getSectionName, gives the parent a zero-margin grid layout, and then calls
 * createContentComposite. That hook is empty here; subclasses override it to build the content
 * composite, store it in content and so expose it through getContent. createToolBar builds a flat
 * white horizontal toolbar that spans the parent's width.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class RecentActivitySidebarSection extends SidebarSection {

	protected ScrollingGraphicalViewer viewer;
	protected ToolBar sidebarToolBar;
	/**
	 * Assigned by subclasses in createContentComposite; if a subclass does not assign it, it stays
	 * null and getContent returns null.
	 */
	protected RecentActivitySidebarContentComposite content;

	protected void createContent(Composite parent) {
		setText(getSectionName());
		
		GridLayout layout = new GridLayout();
		// Zero margins let the content composite reach the section's edges.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		
		// create content composite
		createContentComposite(parent);

	}
	
	/**
	 * Subclasses override this to create the content composite and assign it to content.
	 */
	protected void createContentComposite(Composite parent) {
		
	}

	protected void createToolBar(Composite parent) {
		sidebarToolBar = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL);
		sidebarToolBar.setBackground(ColorConstants.white);
		// Fills and grabs horizontal space but not vertical space, so the toolbar keeps its
		// natural height.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		sidebarToolBar.setLayoutData(gridData);
	}
	
	protected String getSectionName() {
		return ExplorerMessages.RecentActivitySidebarSection_0;
	}

	public RecentActivitySidebarContentComposite getContent() {
		return content;
	}

}
