package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editpolicies.ShapeCompartmentDropEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;

import java.util.Iterator;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * The drop policy of the compartment of a system boundary: only use cases may be dropped into a
 * system boundary; the compartment is highlighted while they are dragged over it.
 */
public class SystemBoundaryCompartmentDragDropEditPolicy extends ShapeCompartmentDropEditPolicy {

	@Override
	protected Command getDropCommand(ChangeBoundsRequest request) {
		// A single part that is not a use case rejects the whole drop, and a null command
		// disallows it; an empty selection passes on to the superclass.
		for (Iterator<?> parts = request.getEditParts().iterator(); parts.hasNext();) {
			if (!(parts.next() instanceof UseCaseEditPart)) {
				return null;
			}
		}
		return super.getDropCommand(request);
	}
}
