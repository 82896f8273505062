/*
 * Wraps a target element and a tag string in an undoable EMF operation on a transactional editing
 * domain; it refuses to execute when no element was given, and otherwise the base class decides.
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

public class SetTagsCommand extends AbstractEMFOperation {
	
	Element element;
	String tagValue;

	public SetTagsCommand(TransactionalEditingDomainImpl domain, String label, Element ele, String value) {
		super(domain, label);
		element = ele;
		tagValue = value;
	}
	
	@Override
	public boolean canExecute() {
		// A null element disables the command before the base-class checks run.
		if(element == null)
			return false;
		
		return super.canExecute();
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return Status.OK_STATUS;
	}
}
