/*
 * Tag figure for filter tags that adds nothing to ActionableTagFigure beyond its constructor.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.figures.ActionableTagFigure;

import org.eclipse.gef.GraphicalEditPart;

public class FilterTagFigure extends ActionableTagFigure {

	
	public FilterTagFigure(Tag tag, GraphicalEditPart filterTagPart) {
		super(tag, filterTagPart);
	}

	
}
