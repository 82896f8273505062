/*
 * Shows a requirement's description as a left-aligned label in a header and lets a left click open
 * an in-place text editor on it. createFigure and refreshVisuals both show the description, or a
 * placeholder message when it is null or empty. performDirectEdit opens the editor seeded with the
 * description, unless the parent header refuses direct edits. getFigure casts the label to
 * TextFigure, which both the direct-edit policy and the editor locator use.
 */
package com.ibm.rdm.requirement.ui.editparts;

import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.requirement.ui.editpolicies.RequirementDescriptionDirectEditPolicy;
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

public class RequirementHeaderDescriptionEditPart<TEObject extends Requirement> extends EMFEditPart<TEObject> {
	
	protected RequirementHeaderDescriptionEditPart(Requirement req) {
		super(req);
	}

	protected String getUuid() {
		return null;
	}

	protected IFigure createFigure() {
		ExLabel label = new ExLabel();
		label.setLabelAlignment(PositionConstants.LEFT);
		
		Requirement model = (Requirement) getModel();
		String description = model.getDescriptionAsText();
		label.setText(description != null && description.length() != 0 ? description : Messages.RequirementHeaderDescriptionEditPart_0);
		
		label.addMouseListener(new MouseListener.Stub() {
			
			public void mousePressed(MouseEvent me) {
				// Only button 1 starts editing; consuming the event keeps the same press from
				// reaching other mouse listeners.
				if (me.button != 1)
					return;
				me.consume();
				performDirectEdit(null);
			}
		});

		return label;
	}

	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new RequirementDescriptionDirectEditPolicy(getFigure()));
	}

	public TextFigure getFigure() {
		return (TextFigure) super.getFigure();
	}

	public void performDirectEdit(Request request) {
		// Editing is skipped only when the parent is a HeaderEditPart that says no; with no parent
		// or another kind of parent, editing goes ahead.
		if((getParent() != null) && (getParent() instanceof HeaderEditPart) && (!((HeaderEditPart)getParent()).canPerformDirectEdit()))
			return;
		Requirement model = (Requirement) getModel();
		String description = model.getDescriptionAsText();
		// An empty seed makes the editor open blank rather than showing the placeholder message as
		// if it were the text.
		description = description != null && description.length() != 0 ? description : new String();
		TextDirectEditManager.show(this, new TextFigureLocator(getFigure()), description, getFigure().getFont());
	}

	protected void refreshVisuals() {
		Requirement model = (Requirement) getModel();
		String description = model.getDescriptionAsText();
		getFigure().setText(description != null && description.length() != 0 ? description : Messages.RequirementHeaderDescriptionEditPart_0);
	}

}
