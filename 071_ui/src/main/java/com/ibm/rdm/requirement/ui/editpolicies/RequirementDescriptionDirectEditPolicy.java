/*
 * A direct-edit policy for a text figure that keeps the inherited description editing and only
 * supplies the command title from the localized messages.
 */
package com.ibm.rdm.requirement.ui.editpolicies;

import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.ui.gef.editpolicies.DescriptionDirectEditPolicy;
import com.ibm.rdm.ui.gef.figures.TextFigure;

public class RequirementDescriptionDirectEditPolicy extends
		DescriptionDirectEditPolicy {

	public RequirementDescriptionDirectEditPolicy(TextFigure fig) {
		super(fig);
	}

	public String getCommandTitle() {
		return Messages.RequirementDescriptionDirectEditPolicy_0;
	}

}
