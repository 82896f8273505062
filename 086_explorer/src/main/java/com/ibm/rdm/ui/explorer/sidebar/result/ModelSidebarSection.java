/*
 * Sidebar section that holds one JobSidebarContentComposite created by the subclass hook.
 * createContent gives the parent a zero-margin grid layout and adds the content, which fills the
 * space left over. The section title starts as the content's loading text, the same text
 * updateCount(-1) shows. createToolBar adds a flat white toolbar that stretches horizontally.
 */
package com.ibm.rdm.ui.explorer.sidebar.result;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public abstract class ModelSidebarSection extends SidebarSection {


	protected ScrollingGraphicalViewer viewer;
	protected ToolBar sidebarToolBar;

	protected JobSidebarContentComposite content;

	/**
	 * @param parent
	 *            the parent control
	 */
	protected void createContent(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginWidth=0;
		layout.marginHeight=0;
		parent.setLayout(layout);
		createContentComposite(parent);
	}

	protected void createContentComposite(Composite contentComposite) {
		content = doCreateSidebarContentComposite(contentComposite, this);
		
		setText(content.getSectionNameLoading());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gd);
	}

	protected abstract JobSidebarContentComposite doCreateSidebarContentComposite(Composite parent, SidebarSection section);

	protected void createToolBar(Composite parent) {
		sidebarToolBar = new ToolBar(parent, SWT.HORIZONTAL | SWT.FLAT);
		sidebarToolBar.setBackground(ColorConstants.white);

		// The toolbar grabs extra width but no extra height, so the content below gets the
		// remaining vertical space.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		sidebarToolBar.setLayoutData(gridData);

	}

	public JobSidebarContentComposite getContent() {
		return content;
	}

}
