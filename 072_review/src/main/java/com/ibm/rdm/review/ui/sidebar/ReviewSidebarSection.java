/*
 * Sidebar section whose content is the review list composite, created for the given parent and
 * section.
 */
package com.ibm.rdm.review.ui.sidebar;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.ui.explorer.sidebar.result.JobSidebarContentComposite;
import com.ibm.rdm.ui.explorer.sidebar.result.ModelSidebarSection;

import org.eclipse.swt.widgets.Composite;

public class ReviewSidebarSection extends ModelSidebarSection {

	@Override
	protected JobSidebarContentComposite doCreateSidebarContentComposite(Composite parent, SidebarSection section) {
		return new ReviewJobSidebarContentComposite(parent, section);
	}
}
