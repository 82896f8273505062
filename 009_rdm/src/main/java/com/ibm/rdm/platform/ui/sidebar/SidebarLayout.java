/*
 * Treats a child as expanded only when it is an expanded SidebarSectionComposite, so only such a
 * section receives leftover height.
 */
package com.ibm.rdm.platform.ui.sidebar;

import com.ibm.rdm.platform.ui.AccordianLayout;

import org.eclipse.swt.widgets.Control;

class SidebarLayout extends AccordianLayout {
	@Override
	protected boolean isExpanded(Control control) {
		if (control instanceof SidebarSectionComposite && ((SidebarSectionComposite)control).isExpanded()) {
			return true;
		}
		return false;
	}
}
