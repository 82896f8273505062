package com.ibm.rdm.ba.infra.ui.commands;

import com.ibm.rdm.ba.infra.ui.requests.DestroyElementRequest;
import com.ibm.rdm.ba.infra.ui.resources.CrossReferenceAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Destroys a model element: the references of other objects to it and its own one-way references
 * are cleared, then it is removed from its container (or resource).
 */
public class DestroyElementCommand extends AbstractTransactionalCommand {

	private final DestroyElementRequest request;

	public DestroyElementCommand(DestroyElementRequest request) {
		super(request.getEditingDomain(), request.getLabel());
		this.request = request;
	}

	/**
	 * The command destroying the element of the request.
	 */
	public static ICommand getDestroyElementCommand(DestroyElementRequest request) {
		return new DestroyElementCommand(request);
	}

	public DestroyElementRequest getRequest() {
		return request;
	}

	protected EObject getElementToDestroy() {
		return request.getElementToDestroy();
	}

	@Override
	public boolean canExecute() {
		// Executable only when the request names an element.
		return getElementToDestroy() != null && super.canExecute();
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		EObject destructee = getElementToDestroy();
		// Checked again because execute can be called without canExecute being asked first.
		if (destructee == null) {
			return Status.OK_STATUS;
		}
		// An element outside any resource is left untouched, and the command still reports OK.
		if (destructee.eResource() != null) {
			// References are cleared first, while the element is still in its resource.
			tearDownIncomingReferences(destructee);
			tearDownOutgoingReferences(destructee);
			EcoreUtil.remove(destructee);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Clears the one-way, changeable references of the destroyed element (containments and
	 * references with an opposite are left alone).
	 */
	protected void tearDownOutgoingReferences(EObject destructee) {
		for (EReference reference : destructee.eClass().getEAllReferences()) {
			// Only plain one-way references are unset. Containment and container references go
			// with the removal itself, and derived or unchangeable ones cannot be set.
			if (!reference.isChangeable() || reference.isDerived() || reference.isContainer()
					|| reference.isContainment() || reference.getEOpposite() != null) {
				continue;
			}
			// Only set features are unset, so unset ones cause no change.
			if (destructee.eIsSet(reference)) {
				destructee.eUnset(reference);
			}
		}
	}

	/**
	 * Removes the destroyed element from the references other objects hold to it (found by the
	 * cross reference adapter of its resource set, if any).
	 */
	protected void tearDownIncomingReferences(EObject destructee) {
		CrossReferenceAdapter crossReferencer = CrossReferenceAdapter.getExistingCrossReferenceAdapter(destructee);
		// Without an adapter, incoming references stay in place, but the element is still removed.
		if (crossReferencer == null) {
			return;
		}
		Collection<EStructuralFeature.Setting> settings = crossReferencer.getInverseReferences(destructee);
		// Loops over a copy because each removal changes the adapter's inverse references.
		List<EStructuralFeature.Setting> copy = new ArrayList<EStructuralFeature.Setting>(settings);
		for (EStructuralFeature.Setting setting : copy) {
			EReference reference = (EReference) setting.getEStructuralFeature();
			// Containment references are skipped: removing the element takes it out of its
			// container.
			if (!reference.isChangeable() || reference.isDerived() || reference.isContainment()
					|| reference.isContainer()) {
				continue;
			}
			// Removes the element from a many-valued reference, or unsets a single-valued one that
			// holds it.
			EcoreUtil.remove(setting.getEObject(), reference, destructee);
		}
	}
}
