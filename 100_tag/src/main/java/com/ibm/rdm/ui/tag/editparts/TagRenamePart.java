/*
 * Edit part that shows a single Tag in a TagRenameFigure and has no edit policies or child parts.
 */
package com.ibm.rdm.ui.tag.editparts;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.figures.TagRenameFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class TagRenamePart extends AbstractGraphicalEditPart {
	
	
	public TagRenamePart(Tag model) {
		setModel(model);
	}
	
	protected IFigure createFigure() {
		return new TagRenameFigure(getModel());
	}
	
	public Tag getModel() {
		return (Tag) super.getModel();
	}
	
	protected void createEditPolicies() {
	}

	
}
