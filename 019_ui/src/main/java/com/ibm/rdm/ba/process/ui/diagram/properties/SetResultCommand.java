/*
 * Transactional EMF operation that replaces the result event definitions of a throw event with at
 * most one new definition. canExecute refuses a null event. doExecute clears the result list and
 * then adds the given definition only if it is not null, so a null definition leaves the event
 * with no results.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.ThrowEvent;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetResultCommand extends AbstractEMFOperation {

    ThrowEvent endEvent;
    EventDefinition result;
    
    public SetResultCommand( TransactionalEditingDomainImpl domain, String label, ThrowEvent endEvent, EventDefinition result) {
        super(domain, label);
        this.endEvent = endEvent;
        this.result = result;
    }

    public boolean canExecute() {
        if (endEvent == null)
            return false;
        return super.canExecute();
    }
    
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
        // Clearing first means that running the command again never piles up definitions.
        endEvent.getResult().clear();
        if (result!=null)
           endEvent.getResult().add(result);
        return Status.OK_STATUS;
    }

}
