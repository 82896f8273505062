/*
 * Attaches an already created model element to a container through a containment reference, then
 * copies feature values from an options map onto it, all inside one EMF operation run against the
 * editing domain. canExecute checks that the reference holds objects of the element's type and
 * that the container accepts it, either directly or through an extended-metadata affiliation,
 * before deferring to the superclass. doExecute attaches the element before it applies the option
 * values, so the element is already in its container when its features are set.
 */
package com.ibm.rdm.ba.ui.diagram.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;

/**
 * An EMF command that adds a new element to its container and sets the
 * features given in the options.
 */
public class ConfigureElementCommand extends AbstractEMFOperation {

	/**
	 * Reference through which the element is added; if it or the container is null, the element is
	 * only configured and never attached.
	 */
	protected EReference containmentFeature;
	protected EObject newElement = null;
	protected EObject container;
	/**
	 * Keys that are EStructuralFeatures name features of newElement to set, and all other keys are
	 * ignored. For a many-valued feature a Collection value is appended entry by entry and any
	 * other value as one entry.
	 */
	protected Map<Object, Object> options;

	public ConfigureElementCommand(TransactionalEditingDomainImpl domain, String label, EObject newElement, EReference containmentFeature, EObject container,
			Map<Object, Object> options) {
		super(domain, label);
		this.containmentFeature = containmentFeature;
		this.container = container;
		this.options = options;
		this.newElement = newElement;
	}

	public ConfigureElementCommand(TransactionalEditingDomainImpl domain, EObject newElement, EReference containmentFeature, EObject container,
			Map<Object, Object> options) {
		// The label comes from the element's EClass name, so an element of class Task gives
		// "Configure Task"; newElement must be non-null here, because this line runs before the
		// null check in canExecute.
		this(domain, "Configure " + newElement.eClass().getName(), newElement, containmentFeature, container, options); //$NON-NLS-1$
	}

	public boolean canExecute() {
		if (newElement == null)
			return false;
		if (container != null && containmentFeature != null) {
			if (!containmentFeature.isContainment())
				return false;
			if (!containmentFeature.getEReferenceType().isSuperTypeOf(newElement.eClass()))
				return false;
			// If the container's class does not declare the reference, it can still be accepted
			// through an affiliation the container has. A feature-map affiliation defers to its
			// validator, another affiliation is accepted outright, and no affiliation rejects it;
			// these branches return without consulting super.canExecute.
			if (!containmentFeature.getEContainingClass().isSuperTypeOf(container.eClass())) {
				EStructuralFeature affiliation = ExtendedMetaData.INSTANCE.getAffiliation(container.eClass(), containmentFeature);
				if (affiliation != null) {
					if (FeatureMapUtil.isFeatureMap(affiliation)) {
						FeatureMapUtil.Validator validator = FeatureMapUtil.getValidator(container.eClass(), affiliation);
						return validator.isValid(containmentFeature);
					}
					return true;
				} else {
					return false;
				}
			}
		}
		return super.canExecute();
	}

	@SuppressWarnings("unchecked")
	@Override
	public IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		newElement.eClass();

		if (containmentFeature != null && container != null) {
			// A many-valued reference is appended to the live list returned by eGet, while a
			// single-valued one is replaced by eSet.
			if (containmentFeature.isMany()) {
				EList<EObject> containmentList = (EList<EObject>) container.eGet(containmentFeature, true);
				containmentList.add(newElement);
			} else {
				container.eSet(containmentFeature, newElement);
			}
		}

		if (options != null) {
			for (Object key : options.keySet()) {
				if ((key instanceof EStructuralFeature)) {
					EStructuralFeature feature = (EStructuralFeature) key;
					if (feature.isMany()) {
						// eGet returns the live feature list, so adding to it changes the element;
						// values already there are kept, not cleared.
						List<Object> values = (List) newElement.eGet(feature, true);
						Object value = options.get(key);
						if (value instanceof Collection) {
							values.addAll((Collection) value);
						} else {
							values.add(value);
						}
					} else {
						newElement.eSet(feature, options.get(key));
					}
				}
			}
		}

		return Status.OK_STATUS;
	}
}
