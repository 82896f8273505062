package com.ibm.rdm.ui.richtext.editparts;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.tools.DragEditPartsTracker;

/**
 * The drag tracker for dragging images.
 *
 */
public class ImageDragTracker extends DragEditPartsTracker {

	/**
	 * Creates a new tracker for an image
	 * 
	 * @param owner
	 *            - The owning edit part
	 */
	public ImageDragTracker(GraphicalEditPart owner) {
		super(owner);
	}

	/**
	 * Override to define the operation set as only the source edit part.
	 */
	protected List createOperationSet() {
		// Only the dragged image moves, never the rest of the viewer selection.
		return Collections.singletonList(getSourceEditPart());
	}

	/**
	 * Track the target edit part under the mouse
	 */
	protected boolean updateTargetUnderMouse() {
		if (!isTargetLocked()) {
			EditPart editPart = getSelectionRangeTarget();
			boolean changed = getTargetEditPart() != editPart;
			setTargetEditPart(editPart);
			return changed;
		}
		return false;
	}

	/**
	 * Finds the selectable edit part at the mouse location.
	 */
	private EditPart getSelectionRangeTarget() {
		// Targets are limited to selectable parts and no figure is excluded, so the image's own
		// part may be found.
		EditPart result = getCurrentViewer().findObjectAtExcluding(getLocation(), Collections.EMPTY_LIST,
				new EditPartViewer.Conditional() {
					public boolean evaluate(EditPart editpart) {
						return editpart.isSelectable();
					}
				});
		return result;
	}

	protected Command getCommand() {
		if (getTargetEditPart() == null) {
			return UnexecutableCommand.INSTANCE;
		}

		// Get a move command from the first edit part in the set.
		Request request = getTargetRequest();
		// The request type is forced to move so the image's part answers with a move command.
		request.setType(RequestConstants.REQ_MOVE); // This is so that the
		// command is
		// considered a move command
		EditPart selectedEditPart = (EditPart) getOperationSet().get(0);
		return selectedEditPart.getCommand(request);
	}
}
