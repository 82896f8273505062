/*
 * Base edit part that shows one Tag in a TagFigure. refresh(Tag) swaps the model and redraws the
 * figure from the new tag.
 */
package com.ibm.rdm.ui.tag.editparts;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.figures.TagFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class TagPart extends AbstractGraphicalEditPart {

	public TagPart(Tag model) {
		setModel(model);
	}

	protected IFigure createFigure() {
		return new TagFigure(getModel(), this);
	}

	protected void createEditPolicies() {
	}
	
	public Tag getModel() {
		return (Tag)super.getModel();
	}
	
	public void refresh(Tag model) {
		setModel(model);
		
		super.refresh();
	}
	
	/**
	 * The figure field is null until the figure is created, so a refresh before then draws
	 * nothing.
	 */
	protected void refreshVisuals() {
		if(getTagFigure() != null) {
			getTagFigure().refresh(getModel());
		}
		
	}

	public TagFigure getTagFigure() {
		return (TagFigure)figure;
	}
	
	
}
