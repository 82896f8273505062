package com.ibm.rdm.review.ui.editor.sidebar.artifactComments;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.review.ui.Messages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * SidebarSection to display the Artifact Comments.
 * 
 */
public class ReviewArtifactCommentsSidebarSection extends SidebarSection {

	/**
	 * Graphical viewer to display the comments.
	 */
	protected ScrollingGraphicalViewer viewer;

	/**
	 * Toolbar for this section
	 */
	protected ToolBar sidebarToolBar;

	/**
	 * Content of this section
	 */
	protected ReviewArtifactCommentsSidebarContentComposite content;

	/**
	 * Holds the user defined XQuery
	 */
	protected XQuery query;

	/**
	 * @see com.ibm.rdm.platform.ui.sidebar.SidebarSection#createContent(org.eclipse.swt.widgets.Composite)
	 */
	protected void createContent(Composite parent) {

		// Set section text
		setText(getSectionName());

		// Setup grid layout for content
		GridLayout layout = new GridLayout();

		// No margins so the content composite fills the section edge to edge.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);

		createContentComposite(parent);
	}

	protected void createContentComposite(Composite parent) {
		// Building the content composite starts loading the review comments in a background job
		// straight away.
		this.content = new ReviewArtifactCommentsSidebarContentComposite(parent, this);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gd);
	}

	/**
	 * Creates a toolbar for the given parent. This toolbar will not have a
	 * label
	 * 
	 * @param parent
	 *            composite to create the toolbar for.
	 */
	protected void createToolBar(Composite parent) {
		// The toolbar is flat and horizontal with a white background, filling the width but not
		// growing in height.
		sidebarToolBar = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL);

		sidebarToolBar.setBackground(ColorConstants.white);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);

		sidebarToolBar.setLayoutData(gridData);
	}

	/**
	 * @return the section name.
	 */
	protected String getSectionName() {
		return Messages.ReviewArtifactCommentsSidebarSection_sectionName;
	}

	public ReviewArtifactCommentsSidebarContentComposite getContent() {
		return content;
	}

}
