/*
 * Shows a tag that the user can act on: its figure is an ActionableTagFigure, GEF selection state
 * is copied onto that figure, and a direct-edit policy is bound to the owning TagViewer.
 */
package com.ibm.rdm.ui.tag.editparts;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.editpolicies.TagEditPolicy;
import com.ibm.rdm.ui.tag.figures.ActionableTagFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;

public class ActionableTagPart extends TagPart {


	public ActionableTagPart(Tag model) {
		super(model);
	}
	
	protected IFigure createFigure() {
		return new ActionableTagFigure(getModel(), this);
	}

	/**
	 * Both primary and secondary selection count as selected on the figure, because only
	 * SELECTED_NONE clears it.
	 */
	public void setSelected(int value) {
		super.setSelected(value);
		((ActionableTagFigure)getFigure()).setSelected(value != EditPart.SELECTED_NONE);
	}

	protected void createEditPolicies() {
		
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE,
				new TagEditPolicy((TagViewer)getViewer(), this));
		
	}
}
