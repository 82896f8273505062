package com.ibm.rdm.ba.usecase.ui.diagram.edit.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.ba.usecasecontext.Association;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.ElementWithID;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

/**
 * Changes which end of a two-ended Association points at another element. End index 0 is the
 * source and index 1 is the target, so both checking and editing depend on that order.
 */
public class AssociationReorientCommand extends AbstractEMFOperation {

	/** Re-orientation of a link's source endpoint. */
	private static int REORIENT_SOURCE = 1;
	/** Re-orientation of a link's target endpoint. */
	private static int REORIENT_TARGET = 2;

	/** The link element to be re-oriented. */
	private final EObject elementToEdit;
	/** The direction of this re-orientation (e.g. Source or Target). */
	private final int reorientDirection;
	/** The old source or target of the link, depending on the reorientation direction. */
	private final EObject oldEnd;
	/** The new source or target endpoint of this link. */
	private final EObject newEnd;

	/**
	 * Creates a command to reorient an association link.
	 */
	public AssociationReorientCommand(TransactionalEditingDomainImpl domain,String label, EObject elementToEdit, int reorientDirection, EObject oldend, EObject newEnd) {
		super(domain,label == null ? "Associtation Reorient Command" : label);
		this.elementToEdit = elementToEdit;
		this.reorientDirection = reorientDirection;
		this.oldEnd = oldend;
		this.newEnd = newEnd;
		
	}

	@Override
	public boolean canExecute() {
		if (false == elementToEdit instanceof Association) {
			return false;
		}

		// Only the values 1 and 2 are accepted. Any other direction makes the command
		// non-executable instead of failing later.
		if (reorientDirection == REORIENT_SOURCE) {
			return canReorientSource();
		}
		if (reorientDirection == REORIENT_TARGET) {
			return canReorientTarget();
		}
		return false;
	}
	
	protected boolean canReorientSource() {
		if (!(oldEnd instanceof Element && newEnd instanceof Element)) {
			return false;
		}
		// An association with more or fewer than two ends has no defined source and target, so it
		// cannot be reoriented.
		if (getLink().getEnd().size() != 2) {
			return false;
		}
		Element target = (Element)getLink().getEnd().get(1);
		if(!(getLink().eContainer() instanceof UseCaseContext)){
			return false;//if the moved association is not contained in the use case context,then reoriented failed.
		}
		else{
			// Rejects a new source that is the current target, since that would connect the
			// element to itself.
			if(getNewSource() != target){
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	protected boolean canReorientTarget() {
		if (!(oldEnd instanceof Element && newEnd instanceof Element)) {
			return false;
		}
		if (getLink().getEnd().size() != 2) {
			return false;
		}
		Element source = (Element)getLink().getEnd().get(0);
		if(!(getLink().eContainer() instanceof UseCaseContext)){
			return false;//if the moved association is not contained in the use case context,then reorientation failed.
		}
		else{		if(getNewTarget() != source){
						return true;
					}
					else{
						return false;
			}
		}
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)throws ExecutionException {
		// Checks again at execution time, because the ends may have changed since the editor last
		// called canExecute.
		if (!canExecute()) {
			throw new ExecutionException("Invalid arguments in reorient link command"); //$NON-NLS-1$
		}

		if (reorientDirection == REORIENT_SOURCE) {
			return reorientSource();
		}
		if (reorientDirection == REORIENT_TARGET) {
			return reorientTarget();
		}
		throw new IllegalStateException();
	}

	protected IStatus reorientSource() throws ExecutionException {
		// Removing first and then inserting at index 0 keeps the list at two ends, with the new
		// source ahead of the target. Adding first would leave three ends until the remove.
		getLink().getEnd().remove(getOldSource());
		getLink().getEnd().add(0,getNewSource());
	return Status.OK_STATUS;
	}

	protected IStatus reorientTarget() throws ExecutionException {
		getLink().getEnd().remove(getOldTarget());
		// After the old target is removed only the source remains, so inserting at index 1 appends
		// the new target after it.
		getLink().getEnd().add(1, getNewTarget());
		return Status.OK_STATUS;
	}

	protected Association getLink() {
		return (Association) elementToEdit;
	}

	protected ElementWithID getOldSource() {
		return (ElementWithID) oldEnd;
	}

	protected ElementWithID getNewSource() {
		return (ElementWithID) newEnd;
	}

	protected ElementWithID getOldTarget() {
		return (ElementWithID) oldEnd;
	}

	protected ElementWithID getNewTarget() {
		return (ElementWithID) newEnd;
	}
	
}
