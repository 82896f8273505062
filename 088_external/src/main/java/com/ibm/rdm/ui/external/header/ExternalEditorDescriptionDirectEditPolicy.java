/*
 * Direct-edit policy for the header description text figure: it keeps the base description
 * behaviour and only replaces the command title with the shared description message.
 */
package com.ibm.rdm.ui.external.header;

import com.ibm.rdm.ui.external.editors.Messages;
import com.ibm.rdm.ui.gef.editpolicies.DescriptionDirectEditPolicy;
import com.ibm.rdm.ui.gef.figures.TextFigure;

public class ExternalEditorDescriptionDirectEditPolicy extends DescriptionDirectEditPolicy {

	public ExternalEditorDescriptionDirectEditPolicy(TextFigure fig) {
		super(fig);
	}
	
	public String getCommandTitle(){
		return Messages.ElementHeaderDescriptionEditPart_0;
	}
}
