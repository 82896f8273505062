package com.ibm.rdm.ba.infra.ui.tools;

import com.ibm.rdm.ba.infra.ui.editpolicies.DragDropEditPolicy;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.tools.DragEditPartsTracker;

/**
 * Drags edit parts; dragged onto another container, the parts are dropped on it (a drop request
 * the container's drop policy answers) instead of being orphaned and added.
 */
public class DragEditPartsTrackerEx extends DragEditPartsTracker {

	public DragEditPartsTrackerEx(EditPart sourceEditPart) {
		super(sourceEditPart);
	}

	@Override
	protected Command getCommand() {
		// Moves inside the same container, and drags over nothing, keep GEF's default command.
		if (isMove() || getTargetEditPart() == null) {
			return super.getCommand();
		}
		Request request = getTargetRequest();
		Object type = request.getType();
		// The type is restored in finally, so the tracker's request keeps its own type even when
		// the target throws.
		request.setType(DragDropEditPolicy.REQ_DROP);
		try {
			return getTargetEditPart().getCommand(request);
		} finally {
			request.setType(type);
		}
	}
}
