package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Sidebar section that wires in a RequirementsSidebarComposite. A subclass of
 * LinksSidebarSection.
 */
public class RequirementsSidebarSection extends LinksSidebarSection {

	/**
	 * This is the content that the section will display and operate on.
	 */
	RequirementsSidebarComposite content;

	/**
	 * Sets up a zero-margin layout on the parent and fills it with the requirements composite,
	 * passing in the outgoing-links helper found through the adapter lookup.
	 */
	@Override
	protected void createContent(Composite parent) {
		setText(BaseMessages.RequirementsSidebarSection_Reqs);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);

		// The helper comes from the adapter lookup and may be null if none is registered; the
		// composite receives it unchanged.
		AbstractLinksOutgoingHelper outHelper = findAdapter(AbstractLinksOutgoingHelper.class);
		content = new RequirementsSidebarComposite(parent, outHelper, null,
				this);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gd);
	}

	@Override
	public RequirementsSidebarComposite getContent() {
		return content;
	}

	@Override
	protected void visibilityChanged(boolean isVisible) {
		// This relies on createContent having run first; before that, content is null.
		content.visibilityChanged(isVisible);
	}
}
