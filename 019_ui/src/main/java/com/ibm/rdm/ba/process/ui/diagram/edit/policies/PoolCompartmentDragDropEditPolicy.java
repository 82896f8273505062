/*
 * Decides whether shapes dragged into a pool compartment may be dropped. The drop is refused if
 * any dragged part is a pool, if any moved shape leaves the host's bounds, or if any moved shape
 * overlaps a child already in the compartment. Otherwise the parent class builds the drop command.
 * All comparisons use absolute coordinates after the request's move and resize are applied.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.ShapeCompartmentDropEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;

import java.util.Iterator;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;

public class PoolCompartmentDragDropEditPolicy extends ShapeCompartmentDropEditPolicy {

	protected Command getDropCommand(ChangeBoundsRequest request) {
		for (Iterator requestEPs = request.getEditParts().iterator(); requestEPs.hasNext();) {
			IGraphicalEditPart child = (IGraphicalEditPart)requestEPs.next();
			if (child instanceof PoolEditPart) {
				return UnexecutableCommand.INSTANCE;
			}
			Rectangle childBounds = child.getFigure().getBounds().getCopy();
			child.getFigure().translateToAbsolute(childBounds);
			// Applying the request's transformation gives where the shape would land, not where it
			// is now.
			childBounds = request.getTransformedRectangle(childBounds);
			Rectangle hostBounds = getHostFigure().getBounds().getCopy();
			getHostFigure().translateToAbsolute(hostBounds);
			// The landing bounds must lie entirely inside the host; partial overlap of the host
			// edge is refused.
			if (!hostBounds.contains(childBounds)) {
				return UnexecutableCommand.INSTANCE;
			}
			
		}
		// Second pass: every existing host child is tested against every moved shape, so one
		// overlap anywhere rejects the whole drop.
		for (Iterator hostChildren = getHost().getChildren().iterator(); hostChildren.hasNext();) {
			IGraphicalEditPart hostChild = (IGraphicalEditPart)hostChildren.next();
			if (hostChild == null) {
				continue;
			}
			for (Iterator requestEPs = request.getEditParts().iterator(); requestEPs.hasNext();) {
				IGraphicalEditPart child = (IGraphicalEditPart)requestEPs.next();
				Rectangle childBounds = child.getFigure().getBounds().getCopy();
				child.getFigure().translateToAbsolute(childBounds);
				childBounds = request.getTransformedRectangle(childBounds);
				// shrink childBounds by 2 pixels on each side so that merely touching edges don't count as overlapping
				childBounds.shrink(2, 2);
				Rectangle hostBounds = hostChild.getFigure().getBounds().getCopy();
				hostChild.getFigure().translateToAbsolute(hostBounds);
				
				if (hostBounds.intersects(childBounds)) {
					return UnexecutableCommand.INSTANCE;
				}
			}
		}

		return super.getDropCommand(request);
	}
}
