/*
 * Edit policy that understands only "add children" requests and turns a drop of tasks, events,
 * subprocesses, gateways, annotations, groups or data objects into one reparent command. Each
 * dropped part passes through canReparentEditPart, which accepts it when the host's grandparent is
 * the diagram, or when the host sits in a lane inside a pool compartment and the part's element
 * belongs to that same pool.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Pool;
import com.ibm.rdm.ba.infra.ui.commands.CompositeCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.CreationEditPolicy;
import com.ibm.rdm.ba.infra.ui.l10n.DiagramUIMessages;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.DataObjectEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.EventEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GatewayEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SubProcessEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;

import java.util.Iterator;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gmf.runtime.notation.View;

public class LaneCreationEditPolicy extends CreationEditPolicy {

	/**
	 * Parts that fail the filter or do not adapt to a View are skipped one by one, so a mixed
	 * selection still moves its valid parts.
	 */
	protected Command getReparentCommand(ChangeBoundsRequest request) {
		Iterator<?> editParts = request.getEditParts().iterator();
		CompositeCommand cc = new CompositeCommand(DiagramUIMessages.AddCommand_Label);
		while (editParts.hasNext()) {
			EditPart ep = (EditPart) editParts.next();
			if (!canReparentEditPart(ep)) {
				continue;
			}
			View view = ep.getAdapter(View.class);
			if (view == null) {
				continue;
			}
			cc.compose(getReparentViewCommand((IGraphicalEditPart) ep));
		}
		// Returning null when nothing was composed leaves the drop with no command to run.
		return cc.isEmpty() ? null : new ICommandProxy(cc.reduce());
	}
	
	protected boolean canReparentEditPart(EditPart ep) {
		if (ep instanceof TaskEditPart || ep instanceof EventEditPart
				|| ep instanceof SubProcessEditPart || ep instanceof TextAnnotationEditPart
				|| ep instanceof GroupEditPart || ep instanceof GatewayEditPart || ep instanceof DataObjectEditPart) {
			
			// Here the host's parent is a lane placed straight on the diagram, with no pool to
			// compare against, so any accepted type may enter.
			if (getHost().getParent().getParent() instanceof ProcessDiagramEditPart) { 
				// special case for when lanes are dropped directly on the diagram
				return true;
			}

			Pool parentPool = ProcessSemanticUtil.getAssociatedPool((BaseElement) ((GraphicalEditPart) ep).resolveSemanticElement());
			// An element with no associated pool cannot be matched to the target lane's pool, so
			// it is refused.
			if (parentPool == null) {
				return false;
			}
			if (getHost().getParent() instanceof LaneEditPart && getHost().getParent().getParent() instanceof PoolCompartmentEditPart) {
				// Walks up lane, pool compartment, pool; a part may only move between lanes of its
				// own pool.
				Pool p = (Pool) ((PoolEditPart) getHost().getParent().getParent().getParent()).resolveSemanticElement();
				return parentPool.equals(p);
			} 
		}
		return false;
	}
	
	public boolean understandsRequest(Request request) {
		return "add children".equals(request.getType()); //$NON-NLS-1$
	}

}
