/*
 * Transactional EMF operation that replaces the triggers of a catch event with at most one event
 * definition. canExecute refuses a null event. doExecute empties the trigger list and then adds
 * the given definition unless it is null, which is how a trigger is reset to none.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.bpmn20.CatchEvent;
import com.ibm.bpmn20.EventDefinition;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetTriggerCommand extends AbstractEMFOperation {

    CatchEvent triggeredEvent;
    EventDefinition trigger;
    
    public SetTriggerCommand( TransactionalEditingDomainImpl domain, String label, CatchEvent triggeredEvent, EventDefinition trigger) {
        super(domain, label);
        this.triggeredEvent = triggeredEvent;
        this.trigger = trigger;
    }

    public boolean canExecute() {
        if (triggeredEvent == null)
            return false;
        return super.canExecute();
    }
    
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
        triggeredEvent.getTrigger().clear();
        // A null trigger stops here and leaves the trigger list empty.
        if (trigger!=null)
           triggeredEvent.getTrigger().add(trigger);
        return Status.OK_STATUS;
    }

}
