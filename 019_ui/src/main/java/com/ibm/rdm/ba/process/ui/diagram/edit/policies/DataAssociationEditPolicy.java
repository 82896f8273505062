/*
 * Deletes a data association's view and, for the host association, also removes the activity ports
 * created with it. A DataOutput source and a DataInput target are each handed to
 * getActivityDataCommand with -1 as the last argument, where connection creation passed 1. These
 * port commands are chained after the superclass delete command.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.DataAssociation;
import com.ibm.bpmn20.DataInput;
import com.ibm.bpmn20.DataOutput;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.ConnectionEditPolicy;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.DataAssociationEditPart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

@SuppressWarnings("rawtypes")
public class DataAssociationEditPolicy extends ConnectionEditPolicy {

	public DataAssociationEditPolicy() {
		super();
	}

	@Override
	protected Command createDeleteViewCommand(GroupRequest deleteRequest) {
    TransactionalEditingDomainImpl editingDomain = ((IGraphicalEditPart) getHost()).getEditingDomain();
    // Without an editing domain, no delete command is offered at all.
    if(editingDomain==null){
      return null;
    }

    List<EditPart> toBeDeleted = deleteRequest.getEditParts();
    // A request that carries no edit part list is treated as deleting the host alone.
    if(toBeDeleted == null) {
    	toBeDeleted = new ArrayList<EditPart>(1);
    	toBeDeleted.add(getHost());
    }
    
    // Port removal is appended to the ordinary view deletion, so it executes after it and undoes
    // before it.
    Command cmd = super.createDeleteViewCommand(deleteRequest);
    EObject element = null;
    for (int i=0; i<toBeDeleted.size(); i++) {
      EditPart part = toBeDeleted.get(i);
      // Only the host is handled here; other edit parts in the request are left to their own policies.
      if (part == getHost() && part instanceof DataAssociationEditPart) {
        BaseElement source = null;
        element = ((DataAssociationEditPart)part).resolveSemanticElement();
        if (element instanceof DataAssociation) {
          source = ((DataAssociation)element).getSourceRef();
        }
        // Only DataOutput and DataInput ends are passed on, so a DataObject end is left in place.
        // The source side uses 1, as when the DataOutput was created.
        if (source instanceof DataOutput) {
          cmd = cmd.chain(BPMNElementItemSemanticEditPolicy.getActivityDataCommand(
                  ((IGraphicalEditPart) getHost()).getEditingDomain(),
                  null,
                  1,
                  source,
                  -1));
        }
        
        BaseElement target = null;
        if (element instanceof DataAssociation) {
          target = ((DataAssociation)element).getTargetRef();
        }
        // The target side uses 2, matching the value used when the DataInput was created.
        if (target instanceof DataInput) {
          cmd = cmd.chain(BPMNElementItemSemanticEditPolicy.getActivityDataCommand(
                  ((IGraphicalEditPart) getHost()).getEditingDomain(),
                  null,
                  2,
                  target,
                  -1));
        }
      }
    }

    return cmd;
	}
}
