package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.DestroyElementCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.SemanticEditPolicy;
import com.ibm.rdm.ba.infra.ui.requests.DestroyElementRequest;
import com.ibm.rdm.ba.infra.ui.requests.MoveRequest;
import com.ibm.rdm.ba.infra.ui.requests.ReorientRelationshipRequest;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;

public class BaseSemanticEditPolicy extends SemanticEditPolicy {

	/**
	 * Returns the command needed for editing the base element associated to the host 
	 * edit part in the model.
	 * @param request
	 * @return
	 */
	protected Command getSemanticCommand(Request request) {
		// The request is completed before dispatch, so the switch sees the completed request, not
		// the raw one.
		Request completedRequest = completeRequest(request);
		return getSemanticCommandSwitch(completedRequest);
	}
	
	/**
	 * Quick switch evaluating request to return the corresponding command.
	 * @param req the incoming request
	 * @return the resulting command
	 */
	protected Command getSemanticCommandSwitch(Request req) {
		if (req instanceof DestroyElementRequest) {
			return getDestroyElementCommand((DestroyElementRequest) req);
		} else if ((Object) req instanceof MoveRequest) {
			return getMoveCommand((MoveRequest) (Object) req);
		} else if ((Object) req instanceof ReorientRelationshipRequest) {
			return getReorientRelationshipCommand((ReorientRelationshipRequest) (Object) req);
		}
		return null;
	}
	
    /**
     * Returns the destroy element command.
     * @param req
     * @return
     */
    protected Command getDestroyElementCommand(DestroyElementRequest req) {
        CompoundCommand cc = new CompoundCommand();
        // Child node deletions are added before the element's own destroy command, so they run
        // first.
        addDestroyChildNodesCommand(cc);
        cc.add(new RDCommandProxy(new DestroyElementCommand(req)));
        // unwrap returns the single command directly when only the destroy command was added.
        return cc.unwrap();
    }
	/**
	 * Adds delete commands for the nodes inside the host's shape compartments.
	 * @param cmd
	 */
    @SuppressWarnings("unchecked")
	protected void addDestroyChildNodesCommand(CompoundCommand cmd) {
		
		// Every child of the host view is cast to Node, and only children typed "Shape
		// Compartment" are searched for nested nodes.
		View view = (View) getHost().getModel();

		List<EditPart> parts = new ArrayList<EditPart>();
		Iterator it = view.getChildren().iterator();
		while(it.hasNext()) {
			Node node = (Node) it.next();
			if("Shape Compartment".equals(node.getType())) {
				Iterator cit = node.getChildren().iterator();
				
				while(cit.hasNext()) {
					Node cnode = (Node) cit.next();
					// The registry can hold no edit part for a node; such nodes are skipped.
					EditPart child = (EditPart) getHost().getViewer().getEditPartRegistry().get(cnode);
					if (child != null)
						parts.add(child);
					
				}
			}
		}
		
		GroupRequest request = new GroupRequest(REQ_DELETE);
		request.setEditParts(parts);
		// The host is added to the list after the request is given it, but it is skipped below, so
		// only the nested parts are asked for delete commands.
		parts.add(getHost());
		for (EditPart part : parts) {
			if (part != getHost()) {
				Command deleteCmd = part.getCommand(request);
				if (deleteCmd != null)
					cmd.add(deleteCmd);
			}
		}
	}
	
	protected Command getMoveCommand(MoveRequest req) {
		
		return null;
	}
	protected Command getReorientRelationshipCommand(ReorientRelationshipRequest req) {
		
		// Reorienting relationships is always refused at this level.
		return UnexecutableCommand.INSTANCE;
	}
	
	protected TransactionalEditingDomainImpl getEditingDomain() {
		return ((IGraphicalEditPart)getHost()).getEditingDomain();
	}

    /**
     * Returns the destroy element command for diagram element.
     * @param view
     * @return
     */
    protected Command getDestroyElementCommand(View view) {

        EditPart editPart = (EditPart) getHost().getViewer().getEditPartRegistry().get(view);
        DestroyElementRequest request = new DestroyElementRequest(getEditingDomain());
        // Returns null when the view has no registered edit part.
        return editPart == null ? null : editPart.getCommand(request);
    }

    /**
     * Returns all destroy elements commands for connections.
     * @return
     */
    @SuppressWarnings("unchecked")
	protected CompoundCommand getDestroyEdgesCommand() {
        // Destroy commands for outgoing edges are added before those for incoming edges; null
        // entries are left to CompoundCommand.
        CompoundCommand cmd = new CompoundCommand();

        View view = (View) getHost().getModel();

        for (Iterator<?> it = view.getSourceEdges().iterator(); it.hasNext();) {
            cmd.add(getDestroyElementCommand((Edge) it.next()));
        }
        for (Iterator<?> it = view.getTargetEdges().iterator(); it.hasNext();) {
            cmd.add(getDestroyElementCommand((Edge) it.next()));
        }
        return cmd;
    }
}
