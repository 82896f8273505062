package com.ibm.rdm.ba.glossary.ui.policies;

import com.ibm.rdm.ba.glossary.ui.figures.GlossaryTermFigure;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * Edit policy for enabling the save button when a glossary entry is being edited in line.
 */
public class EditableTermFieldChangedEditPolicy extends GraphicalEditPolicy implements EditPolicy {

	@Override
	public void showSourceFeedback(Request request) {
		if (request instanceof DirectEditRequest) {
			DirectEditRequest drequest = (DirectEditRequest) request;
			// A non-String cell editor value is treated as null, so the save state is then left
			// untouched.
			String value = (drequest.getCellEditor().getValue() instanceof String) 
					? (String) drequest.getCellEditor().getValue() : null;
		
			if (value != null) {
				// May be null when the request carries no original text; any non-null value then
				// counts as changed.
				String originalValue = (String) drequest.getExtendedData().get("Original Text");
				if (getHost() instanceof GlossaryTermEditPart) {
					GlossaryTermEditPart part = (GlossaryTermEditPart) getHost();
					// disable the save button when the new value is the same as the original one!
					if (part.isInEditMode()) {
						((GlossaryTermFigure) part.getFigure()).updateEnableSave(!value.equals(originalValue));
					}
				}
			}
		}
	}
}
