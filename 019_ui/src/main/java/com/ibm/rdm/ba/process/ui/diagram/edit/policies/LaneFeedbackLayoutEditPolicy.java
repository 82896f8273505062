/*
 * Drives drop feedback while a lane is being created and finds which flow nodes the new lane would
 * cover. Subclasses supply the lane's bounds through getLaneLayoutObjectSize and the edit part
 * whose children may move into the lane through getLaneReparentContainer. If a task, event,
 * subprocess, gateway or data object intersects those bounds, a LaneReparentCommand is built and
 * its final lane constraint shapes the feedback. Otherwise the subclass's size is used. In both
 * cases the feedback's x coordinate is pinned to LANE_OFFSET.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.commands.LaneReparentCommand;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.DataObjectEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.EventEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GatewayEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SubProcessEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.process.ui.diagram.figures.LaneFigure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.CreateRequest;

public abstract class LaneFeedbackLayoutEditPolicy extends ProcessContainerLayoutEditPolicy {

	/**
	 * Fixed x position, in layout coordinates, given to lane feedback wherever the pointer is.
	 */
	private static final int LANE_OFFSET = 150;
	
	@Override
	protected void showPreviewOnDropFeedback(CreateRequest request) {
		IFigure feedback = getPreviewOnDropFeedback(request);
		// Only lane feedback for a request with no dragged-out size takes this path; a sized
		// request or any other feedback uses the parent behaviour.
		if (feedback instanceof LaneFigure && request.getSize() == null) {
			Rectangle newBounds = null;
			LaneReparentCommand cmd = getLaneReparentCommand(request);
			if (cmd != null) {
				// The command's constraint is relative to the container, because
				// getLaneReparentCommand subtracted its top-left, so adding the top-left back puts
				// it in the same space as the subclass size.
				newBounds = cmd.getFinalLaneConstraint()
						.translate(getContainerFigureTopLeft());
			} else {
				newBounds = getLaneLayoutObjectSize(request);
			}

			if (newBounds != null) {
				feedback.setBounds(newBounds);
				Point p = request.getLocation().getCopy();
				IFigure figure = getFeedbackLayoutContainer();
				// convert into local coordinates
				figure.translateToRelative(p);
				figure.translateFromParent(p);

				// convert into the coordinates of the layout manager. By taking
				// away the layout origin, causing in the p so the constraint
				// figure will be place on the drop location
				p.translate(getLayoutOrigin().getNegated());

				// convert into local coordinates
				figure.translateToRelative(newBounds);
				figure.translateFromParent(newBounds);

				// Only the drop point's y is kept. For example, a pointer at (420, 260) in layout
				// coordinates places the feedback at (150, 260).
				p.x = LANE_OFFSET;
				feedback.setLocation(p);
			}
		} else {
			super.showPreviewOnDropFeedback(request);
		}
	}
	
	protected abstract Rectangle getLaneLayoutObjectSize(CreateRequest request);

	/**
	 * Takes the subclass's lane bounds, makes them relative by subtracting the container's
	 * top-left, then keeps each container child that passes canReparentIntoLane and whose figure
	 * intersects those bounds. Returns null when the bounds or top-left are null, or when no child
	 * qualifies.
	 */
	protected LaneReparentCommand getLaneReparentCommand(CreateRequest request) {
		Rectangle newBounds = getLaneLayoutObjectSize(request);
		if (newBounds != null
				&& getContainerFigureTopLeft() != null) {
			newBounds.translate(getContainerFigureTopLeft().negate());
			List<IGraphicalEditPart> parts = new ArrayList<IGraphicalEditPart>();
			for (Object childObj : getLaneReparentContainer().getChildren()) {
				if (canReparentIntoLane(childObj)) {
					IFigure fig = ((IGraphicalEditPart) childObj).getFigure();
					if (fig.intersects(newBounds)) {
						parts.add((IGraphicalEditPart) childObj);
					}
				}
			}
			if (parts.size() != 0) {
				return new LaneReparentCommand(
						((IGraphicalEditPart) getHost()).getEditingDomain(),
						request, parts, newBounds);
			} else {
				return null;
			}
		}
		return null;
	}

	protected abstract EditPart getLaneReparentContainer();

	/**
	 * True only for the five flow-node edit part types; any other object, including null, gives
	 * false.
	 */
	protected boolean canReparentIntoLane(Object childEp) {
		if (!(childEp instanceof TaskEditPart) && 
				!(childEp instanceof EventEditPart) &&
				!(childEp instanceof SubProcessEditPart) &&
				!(childEp instanceof GatewayEditPart) &&
				!(childEp instanceof DataObjectEditPart)) {
			return false;
		}
		return true;
	}
}
