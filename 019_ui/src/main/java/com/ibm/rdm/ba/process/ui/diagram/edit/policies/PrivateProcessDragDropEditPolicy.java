/*
 * Refuses a drag-and-drop whenever any dragged part other than a text annotation would overlap any
 * child of the host at its new position. Otherwise it defers to the inherited drop handling.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.DragDropEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;

import java.util.Iterator;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;

@SuppressWarnings("restriction")
public class PrivateProcessDragDropEditPolicy extends DragDropEditPolicy  {	
	@Override
	protected Command getDropCommand(ChangeBoundsRequest request) {
		Iterator hostChildren = getHost().getChildren().iterator();
		Iterator requestChildern = request.getEditParts().iterator();
		IGraphicalEditPart hostChild;

		while (hostChildren.hasNext()) {
			hostChild = (IGraphicalEditPart) hostChildren.next();

			if (hostChild == null) {
				continue;
			}
			// Each host child is compared in absolute coordinates against every dragged part's
			// transformed bounds.
			Rectangle r1 = hostChild.getFigure().getBounds().getCopy();
			hostChild.getFigure().translateToAbsolute(r1);

			requestChildern = request.getEditParts().iterator();
			while (requestChildern.hasNext()) {
				IGraphicalEditPart requestChild = (IGraphicalEditPart) requestChildern.next();

				// Text annotations may be dropped over other elements, so they are skipped.
				if (requestChild instanceof TextAnnotationEditPart) {
					continue;
				}
				Rectangle r2 = requestChild.getFigure().getBounds().getCopy();
				requestChild.getFigure().translateToAbsolute(r2);
				
				r2 = request.getTransformedRectangle(r2);
				// Shrinking by 2 on each side keeps edge-to-edge placement allowed.
				r2.shrink(2,2);
				if (r1.intersects(r2)) {
					// A single overlap makes the whole drop unexecutable.
					return UnexecutableCommand.INSTANCE;
				}			
			}	
		}
		return super.getDropCommand(request);
	}
}
