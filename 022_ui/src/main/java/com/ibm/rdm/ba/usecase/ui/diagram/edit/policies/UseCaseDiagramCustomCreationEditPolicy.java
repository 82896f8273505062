/*
 * Creation policy for use case diagrams that widens the reparenting rules: only use case edit
 * parts may be reparented, and a use case reference dropped into a use case context is always
 * reparented.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.ui.diagram.edit.policies.CustomCreationEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;

/**
 * Creation custom policy for the usecase diagrams
 *
 */
public class UseCaseDiagramCustomCreationEditPolicy extends
		CustomCreationEditPolicy {

	protected boolean canReparentEditPart(EditPart ep) {
		return ep instanceof UseCaseEditPart;
	}
	
	@Override
	protected boolean shouldReparent(EObject element, EObject newContext) {
		// Accepted before the superclass is asked, so the base rules cannot veto moving a use case
		// reference into a context.
		if (element instanceof UsecaseRef && newContext instanceof UseCaseContext)
			return true;
		return super.shouldReparent(element, newContext);
	}
}
