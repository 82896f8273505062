/*
 * Makes a given sequence flow the default outgoing flow of an exclusive or inclusive gateway,
 * inside an EMF operation. canExecute rejects a null gateway, or any other kind of gateway, before
 * the operation's own checks run.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.commands;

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

public class SetDefaultFlowCommand extends AbstractEMFOperation {
	
	/**
	 * The flow recorded as the gateway's default; canExecute does not check it, so a null value is
	 * passed on to setDefault as it is.
	 */
	private SequenceFlow newObject;

	private Gateway source;
	
	public SetDefaultFlowCommand(TransactionalEditingDomainImpl editingDomain, SequenceFlow newObject, Gateway source) {
		super(editingDomain, "Set Default Gateway Flow");
		this.newObject = newObject;
		this.source = source;
	}
	
	@Override
	public boolean canExecute() {
		if(source == null)
			return false;
		if(!( source instanceof ExclusiveGateway || source instanceof InclusiveGateway))
			return false;
		return super.canExecute();
	}
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Each of the two gateway types declares setDefault separately, so each needs its own
		// cast; any other type falls through and still returns OK_STATUS with nothing changed.
		if(source instanceof ExclusiveGateway) {
			((ExclusiveGateway)source).setDefault(newObject);
		} else if(source instanceof InclusiveGateway) {
			((InclusiveGateway)source).setDefault(newObject);
		}
		return Status.OK_STATUS;
	}

}
