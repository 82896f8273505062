/*
 * Edit part for the description line of the external editor header. It shows the element's
 * description as a left-aligned label, using the placeholder message when the description is null
 * or empty. A left click starts in-place text editing unless the parent header part refuses direct
 * edit. The text is refreshed from the model in refreshVisuals.
 */
package com.ibm.rdm.ui.external.header;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.external.editors.Messages;
import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.gef.figures.TextFigure;
import com.ibm.rdm.ui.header.HeaderEditPart;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;

public class ExternalEditorHeaderDescriptionEditPart <TEObject extends Element> extends EMFEditPart<TEObject> {
	
	protected ExternalEditorHeaderDescriptionEditPart(Element req) {
		super(req);
	}

	/**
	 * Returns no identifier for this part.
	 */
	protected String getUuid() {
		return null;
	}

	protected IFigure createFigure() {
		ExLabel label = new ExLabel();
		
		label.setLabelAlignment(PositionConstants.LEFT);
		Element model = (Element) getModel();
		String description = model.getDescriptionAsText();
		label.setText(description == null || description.length() == 0 ? Messages.ElementHeaderDescriptionEditPart_0 : description);
		label.addMouseListener(new MouseListener.Stub(){
			@Override
			public void mousePressed(MouseEvent me) {
				// Only the left button starts editing, and the event is consumed so no other
				// listener handles the same press.
				if (me.button != 1)
					return;
				//consume it here 
				me.consume();
				performDirectEdit(null);
			}
		});
		return label;
	}
	
	@Override
	protected void createEditPolicies() {
		// getFigure returns the TextFigure built by createFigure, so the policy edits the same
		// label that shows the text.
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new ExternalEditorDescriptionDirectEditPolicy(getFigure()));
	}
	
	@Override
	public TextFigure getFigure() {
		return (TextFigure) super.getFigure();
	}
	
	public void performDirectEdit(Request request) {
		// Editing is blocked only when the parent is a HeaderEditPart that reports it cannot
		// direct edit; any other parent lets it go ahead.
		if (getParent() != null && 
				getParent() instanceof HeaderEditPart && !((HeaderEditPart)getParent()).canPerformDirectEdit()) {
			return;
		} 
		
		Element model = (Element) getModel();
		String description = model.getDescriptionAsText();
		// The editor opens empty rather than showing the placeholder text, so the placeholder is
		// never saved as a description.
		description = description == null || description.length() == 0 ? new String() : description;
		TextDirectEditManager.show(this, new TextFigureLocator(getFigure()), description, getFigure().getFont());
	}
	
	protected void refreshVisuals() {
		Element model = (Element) getModel();
		String description = model.getDescriptionAsText();
		getFigure().setText(description == null || description.length() == 0 ? Messages.ElementHeaderDescriptionEditPart_0 : description);
	}
}
