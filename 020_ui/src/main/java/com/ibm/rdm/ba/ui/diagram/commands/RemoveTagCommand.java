/*
 * EMF operation built around an element and a tag value; it is runnable only when an element is
 * given, and then it defers to the superclass's checks.
 */
package com.ibm.rdm.ba.ui.diagram.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.base.Element;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RemoveTagCommand extends AbstractEMFOperation {

	Element element;
	String tagValue;
	
	public RemoveTagCommand(TransactionalEditingDomainImpl domain, String label, Element element, String tagValue) {
		super(domain, label);
		this.element = element;
		this.tagValue = tagValue;
	}

	/**
	 * Only a null element disables the command; the tag value is not checked and may be null.
	 */
	public boolean canExecute() {
		if (element == null)
			return false;
		return super.canExecute();
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// no tag is removed; the command only reports success
		return Status.OK_STATUS;
	}
}
