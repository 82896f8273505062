/*
 * GEF factory for requirement headers. A Requirement model gets a RequirementHeaderEditPart
 * carrying the customization supplied at construction, and any other model yields null.
 */
package com.ibm.rdm.requirement.ui.editor.header;

import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.editparts.RequirementHeaderEditPart;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class RequirementHeaderPartFactory implements EditPartFactory {

	private IHeaderCustomization headerCustomization;
	
	public RequirementHeaderPartFactory(IHeaderCustomization headerCustomization) {
		this.headerCustomization = headerCustomization;
	}
	
	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof Requirement) {
			return new RequirementHeaderEditPart<Requirement>((Requirement)model, headerCustomization);
		}
		// Null tells the caller that this factory makes no edit part for the model.
		return null;
	}
}
