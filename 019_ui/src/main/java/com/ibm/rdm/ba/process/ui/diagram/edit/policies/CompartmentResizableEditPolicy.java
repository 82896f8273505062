/*
 * Handles resize requests on a host whose children include lanes and flow elements. A width change
 * is forwarded to each lane as its own resize request with no height change. The resize is refused
 * when a flow element falls outside the new bounds, or when a height change would leave a lane
 * reaching below the new bottom edge. Any other request goes to GraphicalEditPolicy.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessEditPartUtil;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;

public class CompartmentResizableEditPolicy extends GraphicalEditPolicy {

	@SuppressWarnings("unchecked")
	public Command getCommand(Request request) {
		if (REQ_RESIZE.equals(request.getType())) {
			return getResizeCommand((ChangeBoundsRequest) request);
		}

		return super.getCommand(request);
	}

	@SuppressWarnings("unchecked")
	protected Command getResizeCommand(ChangeBoundsRequest request) {
		Rectangle hostRect = ProcessEditPartUtil.getAbsoluteRect(getHost());
		// Both rectangles are absolute, and the request transforms the host's current bounds to
		// give the proposed bounds.
		Rectangle movedHostRect = request.getTransformedRectangle(hostRect);		
		PrecisionDimension delta = new PrecisionDimension(movedHostRect
				.getSize().getDifference(hostRect.getSize()));
		// Captured before the loop, because the delta's height is zeroed for every lane below.
		boolean heightChanged = delta.height != 0;
		double topMost = Double.MAX_VALUE;
		double bottomMost = Double.MIN_VALUE;
		CompoundCommand command = new CompoundCommand();
		for (Object o : getHost().getChildren()) {
			Rectangle currentRect = null;
			if (o instanceof LaneEditPart) {
				ChangeBoundsRequest req = new ChangeBoundsRequest(REQ_RESIZE);
				req.setEditParts((EditPart) o);
				req.setMoveDelta(new Point(0, 0));
				// Lanes follow only the width. For a host resized by (30, 50), each lane is asked
				// to resize by (30, 0) with no move.
				delta.preciseHeight = 0;
				delta.updateInts();
				req.setSizeDelta(delta);
				req.setExtendedData(request.getExtendedData());
				Command cmd = ((EditPart) o).getCommand(req);
				// A lane that returns no command is ignored; one whose command cannot execute
				// vetoes the whole resize.
				if (cmd != null) {
					if (cmd.canExecute()) {
						command.add(cmd);
					} else {
						return UnexecutableCommand.INSTANCE;
					}
				}						
				if (heightChanged){
					Rectangle laneRect = ProcessEditPartUtil.getAbsoluteRect((EditPart) o);
					// Example: the new host spans y=0 with height 200, so its bottom is 200. A
					// lane at y=150 with height 80 ends at 230, which lies below 200, so the
					// resize is refused.
					if (preciseY(movedHostRect)+preciseHeight(movedHostRect) < preciseY(laneRect)+preciseHeight(laneRect)){
						return UnexecutableCommand.INSTANCE;
					}
					currentRect = laneRect;
				}
			} else if (ProcessEditPartUtil.isFlowElement((EditPart) o)) {
				Rectangle flowElementRect = ProcessEditPartUtil.getAbsoluteRect((EditPart) o);
				// Runs whether or not the height changed, so a shrink in width alone can also be
				// refused.
				if (!movedHostRect.contains(flowElementRect)){
					return UnexecutableCommand.INSTANCE;
				}
				currentRect = flowElementRect;
			}
			if (heightChanged && currentRect != null){
				topMost = Math.min(preciseY(currentRect), topMost);
				bottomMost = Math.max(preciseY(currentRect)+preciseHeight(currentRect), bottomMost);				
			}
		}		
		// Returns null when no lane produced a command, even if every flow element passed the
		// containment check.
		if (command.isEmpty()) {
			return null;
		}
		return command.unwrap();
	}


	/**
	 * Reads the double fields of a PrecisionRectangle and the int fields of a plain Rectangle
	 * otherwise.
	 */
	private static double preciseY(Rectangle r) {
		return r instanceof PrecisionRectangle ? ((PrecisionRectangle) r).preciseY : r.y;
	}

	private static double preciseHeight(Rectangle r) {
		return r instanceof PrecisionRectangle ? ((PrecisionRectangle) r).preciseHeight : r.height;
	}
}
