/*
 * Edit part for a tag in the filter area: it draws the tag with FilterTagFigure and, after the
 * parent's edit policies, adds a tag edit policy in the container role.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.editparts.policies.TagEditPolicy;
import com.ibm.rdm.ui.tag.editparts.ActionableTagPart;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPolicy;

public class FilterTagPart extends ActionableTagPart {


	public FilterTagPart(Tag tag) {
		super(tag);
	}

	protected IFigure createFigure() {
		return new FilterTagFigure(getModel(), this);
	}



	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new TagEditPolicy(getModel()));
	}
}
