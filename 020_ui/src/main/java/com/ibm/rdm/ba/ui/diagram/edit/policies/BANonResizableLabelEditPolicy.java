package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editpolicies.NonResizableLabelEditPolicy;
import com.ibm.rdm.ui.gef.handles.HandleKit;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;

/**
 * Adds a move handle and, for the primary selection, non-resizable handles
 * on all sides and corners.
 */
public class BANonResizableLabelEditPolicy extends NonResizableLabelEditPolicy {

	/**
	 * Creates the move handle and, if the host is the primary selection, the disabled resize handles
	 */
	protected List<Handle> createSelectionHandles() {
		// The move handle is always present; the resize handles are added only for the primary
		// selection.
		List<Handle> toReturn = new ArrayList<Handle>();
		GraphicalEditPart shadowHost = (GraphicalEditPart) getHost();
		HandleKit.addMoveHandle(shadowHost, toReturn);
		if (getHost().getSelected() == EditPart.SELECTED_PRIMARY) {
			// Handles are passed false, so they are shown on all eight positions but do not resize
			// the label.
			HandleKit.addHandle(shadowHost, toReturn, PositionConstants.EAST, false);
			HandleKit.addHandle(shadowHost, toReturn, PositionConstants.SOUTH_EAST, false);
			HandleKit.addHandle(shadowHost, toReturn, PositionConstants.SOUTH, false);
			HandleKit.addHandle(shadowHost, toReturn, PositionConstants.SOUTH_WEST, false);
			HandleKit.addHandle(shadowHost, toReturn, PositionConstants.WEST, false);
			HandleKit.addHandle(shadowHost, toReturn, PositionConstants.NORTH_WEST, false);
			HandleKit.addHandle(shadowHost, toReturn, PositionConstants.NORTH, false);
			HandleKit.addHandle(shadowHost, toReturn, PositionConstants.NORTH_EAST, false);
		}
		return toReturn;
	}
}
