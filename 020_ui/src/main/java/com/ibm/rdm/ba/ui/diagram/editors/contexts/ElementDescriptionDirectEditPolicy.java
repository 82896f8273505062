package com.ibm.rdm.ba.ui.diagram.editors.contexts;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ui.gef.editpolicies.DescriptionDirectEditPolicy;
import com.ibm.rdm.ui.gef.figures.TextFigure;

/**
 * A direct edit policy added to the ExLabel figure of an editable description.
 */
public class ElementDescriptionDirectEditPolicy extends
		DescriptionDirectEditPolicy {

	/**
	 * The figure passed in is handed to the base policy, which edits the description text it
	 * shows.
	 */
	public ElementDescriptionDirectEditPolicy(TextFigure fig) {
		super(fig);
	}
	
	/**
	 * Uses the same message as the empty-description placeholder for the command title.
	 */
	@Override
	public String getCommandTitle() {
		return Messages.ElementHeaderDescriptionEditPart_0;
	}
}
