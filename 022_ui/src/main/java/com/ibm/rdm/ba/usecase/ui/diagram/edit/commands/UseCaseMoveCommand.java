/*
 * Moves use case references into a system boundary or into the use case context, taking them out
 * of the boundaries they leave. Only the keys of the given map are read, and keys that are not use
 * case references are skipped. The guard allows execution only for one of those two target types,
 * a non-empty map, and keys that are all use case references.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

public class UseCaseMoveCommand extends AbstractEMFOperation {
	
	private EObject targetContainer;
	private Map elementsToMove;

	public UseCaseMoveCommand(TransactionalEditingDomainImpl domain,String label, EObject targetContainer,Map elementsToMove) {
		super(domain,label == null ? "UseCase Move Command" :label);
		this.targetContainer = targetContainer;
		this.elementsToMove = elementsToMove;
	}

	public IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// A boundary target adds each reference to its own list, then looks up its container's
		// boundaries, which assumes that container is a UseCaseContext.
		if(targetContainer instanceof SystemBoundary){//move use cases into a system boundary.
			SystemBoundary context = (SystemBoundary) targetContainer;
			Iterator i = elementsToMove.keySet().iterator();
			while(i.hasNext()){
				EObject element = (EObject)i.next();
				if(element instanceof UsecaseRef){
					UsecaseRef usecaseToMove = (UsecaseRef)element;
					context.getUsecaseref().add(usecaseToMove);
					Iterator j = ((UseCaseContext)context.eContainer()).getSystemboundary().iterator();
					while (j.hasNext()) {
						Object obj = j.next();
						if (obj instanceof SystemBoundary) {
							SystemBoundary tempContext = (SystemBoundary) obj;
							// The target itself is skipped; otherwise the reference just added
							// would be removed again.
							if (tempContext != context) {
								tempContext.getUsecaseref().remove(usecaseToMove);
							}
						}
					}
			}
		}
			return Status.OK_STATUS;
	}
		// A context target adds each reference to the context's list and removes it from every
		// boundary, leaving it in no boundary.
		if(targetContainer instanceof UseCaseContext){
			Iterator i = elementsToMove.keySet().iterator();//move a use case from one system boundary to no boundary area.
			while(i.hasNext()){
				EObject element = (EObject)i.next();
				if(element instanceof UsecaseRef){
					UsecaseRef usecaseToMove = (UsecaseRef)element;
					UseCaseContext ucc = (UseCaseContext)targetContainer;
					ucc.getUsecaseref().add(usecaseToMove);
					Iterator j = ucc.getSystemboundary().iterator();
					while(j.hasNext()){
						Object obj = j.next();
						if(obj instanceof SystemBoundary){
							SystemBoundary tempContext = (SystemBoundary)obj;
							tempContext.getUsecaseref().remove(usecaseToMove);
						}
					}
				}
			}
	}
		return Status.OK_STATUS;
}

	@Override
	public boolean canExecute() {
		// instanceof is false for null, so a null target already fails here. Example: the keys
		// {useCaseA, actorB} fail the loop below, because actorB is not a use case reference.
		if (!(targetContainer instanceof SystemBoundary) && !(targetContainer instanceof UseCaseContext)){
			return false;
		} else {
			if (targetContainer == null || elementsToMove == null || elementsToMove.isEmpty()) return false;
			Iterator i = elementsToMove.keySet().iterator();
			// only use case references can be moved
			while(i.hasNext()){
				EObject element = (EObject)i.next();
				if(!(element instanceof UsecaseRef)){
				return false;
				}
			}
		}
		return true;
	}
}
