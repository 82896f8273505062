/*
 * Transactional EMF operation that makes a given sequence flow the default outgoing flow of a
 * gateway. canExecute rejects a null flow, a gateway that is neither exclusive nor inclusive, a
 * flow in a different container from the gateway, or a flow whose source is not that gateway, and
 * only then defers to the inherited check. doExecute then picks the gateway's default feature by
 * its EClass classifier id and sets it.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.ExclusiveGateway;
import com.ibm.bpmn20.Gateway;
import com.ibm.bpmn20.InclusiveGateway;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Command which supports setting the default SequenceFlow on an
 * Exclusive or Inclusive gateway.
 */
public class SetAsDefaultCommand extends AbstractEMFOperation {

    SequenceFlow    sequenceFlow;
    Gateway    gateway;
    
    public SetAsDefaultCommand(TransactionalEditingDomainImpl domain, String label, Gateway gateway,SequenceFlow sequenceFlow) {
        super(domain, label);
        this.gateway = gateway;
        this.sequenceFlow = sequenceFlow;
    }

    public boolean canExecute() {
        if (sequenceFlow == null)
            return false;
        
        if (!(gateway instanceof ExclusiveGateway)&& !(gateway instanceof InclusiveGateway))
            return false;

        // Gateway and flow must be held by the very same container object, since the check
        // compares identity.
        if (gateway.eContainer()!=sequenceFlow.eContainer())
            return false;
        
        if (sequenceFlow.getSourceRef()!=gateway)
            return false;
        return super.canExecute();
    }
    
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
    	EStructuralFeature feature = null;
    	// classifier ids: 36 = exclusive gateway, 46 = inclusive gateway
    	switch (gateway.eClass().getClassifierID())
		{
    		case 36: 
    			feature = Bpmn20Package.Literals.EXCLUSIVE_GATEWAY__DEFAULT;
    			break;
    		case 46:
    			feature = Bpmn20Package.Literals.INCLUSIVE_GATEWAY__DEFAULT;
    			break;
		}
        // Any classifier id other than the two cases leaves feature null, so nothing is changed
        // and CANCEL_STATUS is returned instead of OK_STATUS.
        if (feature != null) {
            // The default is a single reference, so setting it replaces whatever flow was the
            // default before.
            gateway.eSet(feature, sequenceFlow);
            return Status.OK_STATUS;
        }
        return Status.CANCEL_STATUS;
    }

}
