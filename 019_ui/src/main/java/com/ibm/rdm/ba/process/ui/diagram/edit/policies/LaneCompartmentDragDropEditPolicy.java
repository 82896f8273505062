/*
 * Decides whether shapes dragged onto a lane's compartment may be dropped there. getDropCommand
 * first asks wouldCollide whether any dragged shape, at its new absolute bounds, would overlap a
 * current child of the compartment. The drop is also refused if a lane, group or text annotation
 * is among the dragged parts, or if a shape sitting directly on the diagram is dragged into a lane
 * that lies inside a pool. Otherwise the accepted parts and the request's geometry are copied into
 * a fresh "add children" request, and the host compartment turns that request into the real
 * command.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.FlowElement;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.DragDropEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gmf.runtime.notation.View;

public class LaneCompartmentDragDropEditPolicy extends DragDropEditPolicy {
	
	/**
	 * Parts without a notation View are left out of the new request instead of refusing the drop;
	 * if every part lacks one, an empty request is still forwarded to the host.
	 */
	protected Command getDropCommand(
			ChangeBoundsRequest request) {
		
		if (wouldCollide(request)) {
			return UnexecutableCommand.INSTANCE;
		}
		
		ChangeBoundsRequest req = new ChangeBoundsRequest("add children"); //$NON-NLS-1$
		
		Iterator editParts = request.getEditParts().iterator();
		List<EditPart> parts = new ArrayList<EditPart>();
		
		// The host's parent is cast to LaneEditPart, so this policy must only sit on a compartment
		// directly owned by a lane.
		LaneEditPart lane = (LaneEditPart) getHost().getParent();
		
		while (editParts.hasNext()) {
			EditPart ep = (EditPart) editParts.next();
			View view = ep.getAdapter(View.class);
			if(view == null)
				continue;
			
			if (ep instanceof LaneEditPart)
				return UnexecutableCommand.INSTANCE;
			
			if(ep instanceof GroupEditPart || ep instanceof TextAnnotationEditPart) {
				return UnexecutableCommand.INSTANCE;
			}
			
			// Shapes lying directly on the diagram may enter a lane only when that lane is itself
			// on the diagram, not nested in a pool compartment.
			if (ep.getParent() instanceof ProcessDiagramEditPart) {
				if (lane.getParent() instanceof PoolCompartmentEditPart)
					return UnexecutableCommand.INSTANCE;
			}
			
			EObject semantic = view.getElement(); 
			
			if(semantic instanceof FlowElement) {
				parts.add(ep);
			}
			else {
				parts.add(ep);
			}			
		}
		
		req.setEditParts(parts);
		
		// Copying move, size, location and resize direction keeps the forwarded request describing
		// the same gesture as the original.
		req.setMoveDelta(request.getMoveDelta());
		req.setSizeDelta(request.getSizeDelta());
		req.setLocation(request.getLocation());
		req.setResizeDirection(request.getResizeDirection());
		
		return getHost().getCommand(req);
	}

	/**
	 * Returns true at the first overlap. Parts whose parent is not the diagram, a pool compartment
	 * or a lane compartment are never checked, and text annotations are always skipped.
	 */
	private boolean wouldCollide(ChangeBoundsRequest request) {
		
		Iterator requestEditParts = request.getEditParts().iterator();
		while (requestEditParts.hasNext()) {

			IGraphicalEditPart requestElement = (IGraphicalEditPart) requestEditParts.next();
			
			if (requestElement instanceof TextAnnotationEditPart)
				continue;
			
			EditPart host = requestElement.getParent();
			if (host instanceof ProcessDiagramEditPart) {
				
				Iterator children = getHost().getChildren().iterator();
				while (children.hasNext()) {
					IGraphicalEditPart child = (IGraphicalEditPart) children.next();
					Rectangle childBounds = child.getFigure().getBounds().getCopy();
					
					child.getFigure().translateToAbsolute(childBounds);
					
					// Shrinking by 2 on each side lets shapes that only touch a child's edge pass:
					// a child at (10,10) of size 100x50 is tested as (12,12) of size 96x46.
					childBounds.shrink(2, 2);
					
					Rectangle requestElementBounds = requestElement.getFigure().getBounds().getCopy();				
					requestElement.getFigure().translateToAbsolute(requestElementBounds);						
					// getTransformedRectangle applies both the move and the size delta, so a
					// resize is tested at its final size.
					requestElementBounds = request.getTransformedRectangle(requestElementBounds);
					
					if (childBounds.intersects(requestElementBounds)) 
						return true;
				}
				continue;
			}
			
			if (host instanceof PoolCompartmentEditPart) {
				
				Iterator children = getHost().getChildren().iterator();
				while (children.hasNext()) {
					IGraphicalEditPart child = (IGraphicalEditPart) children.next();
					Rectangle childBounds = child.getFigure().getBounds().getCopy();
					
					child.getFigure().translateToAbsolute(childBounds);
					
					childBounds.shrink(2, 2);
					
					Rectangle requestElementBounds = requestElement.getFigure().getBounds().getCopy();				
					requestElement.getFigure().translateToAbsolute(requestElementBounds);						
					requestElementBounds = request.getTransformedRectangle(requestElementBounds);
					
					if (childBounds.intersects(requestElementBounds)) 
						return true;
				}
				continue;
			}
			if (host instanceof LaneCompartmentEditPart) {
				
				Iterator children = getHost().getChildren().iterator();
				
				while (children.hasNext()) {
					IGraphicalEditPart child = (IGraphicalEditPart) children.next();
					
					IFigure childFig = child.getFigure();
					
					Rectangle childBounds = childFig.getBounds().getCopy();
					
					IFigure requestElementFig = requestElement.getFigure();
					Rectangle requestElementFigRelBounds = requestElementFig.getBounds().getCopy();
					
					requestElementFig.translateToAbsolute(requestElementFigRelBounds);
					childFig.translateToAbsolute(childBounds);
					
					childBounds.shrink(2, 2);
					
					// Within a lane compartment only the move delta is applied, so a size change
					// does not affect this test.
					requestElementFigRelBounds.translate(request.getMoveDelta());			
					
					if (childBounds.intersects(requestElementFigRelBounds)) 
						return true;
				}
				continue;
			}
		}
		return false;
	}
}
