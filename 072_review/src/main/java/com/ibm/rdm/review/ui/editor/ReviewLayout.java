package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.platform.ui.AccordianLayout;

import org.eclipse.swt.widgets.Control;

/**
 * An accordion layout that treats expanded review sections as expanded children.
 */
public class ReviewLayout extends AccordianLayout
{
	/**
	 * Only ReviewSection children can count as expanded; any other control is always treated as
	 * collapsed.
	 */
	@Override
	protected boolean isExpanded(Control control) {
		if ( control instanceof ReviewSection ) {
			if ( ((ReviewSection)control).isExpanded() )
				return true;
		}
		return false;
	}
}
