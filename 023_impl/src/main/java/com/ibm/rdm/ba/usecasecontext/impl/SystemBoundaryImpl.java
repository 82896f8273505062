/*
 * Implements an EMF model object that owns a list of UsecaseRef children as its only own feature,
 * ID 5. The list is a containment list created on first access, so adding a UsecaseRef makes this
 * boundary its container. eInverseRemove lets EMF take a child out of the list when the child is
 * moved elsewhere. The reflective methods send ID 5 to the list and every other ID to
 * ElementWithIDImpl.
 */
package com.ibm.rdm.ba.usecasecontext.impl;

import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.impl.ElementWithIDImpl;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>System Boundary</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.SystemBoundaryImpl#getUsecaseref <em>Usecaseref</em>}</li>
 * </ul>
 * </p>
 */
public class SystemBoundaryImpl extends ElementWithIDImpl implements SystemBoundary {
	/**
	 * The cached value of the '{@link #getUsecaseref() <em>Usecaseref</em>}' containment reference list.
	 * @see #getUsecaseref()
	 */
	protected EList<UsecaseRef> usecaseref;

	protected SystemBoundaryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return UsecasecontextPackage.Literals.SYSTEM_BOUNDARY;
	}

	public EList<UsecaseRef> getUsecaseref() {
		if (usecaseref == null) {
			// EObjectContainmentEList makes this object the container of each added child under
			// feature ID 5, and that same ID is what arrives in eInverseRemove when a child
			// leaves.
			usecaseref = new EObjectContainmentEList<UsecaseRef>(UsecaseRef.class, this, 5);
		}
		return usecaseref;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 5:
				// basicRemove drops the child from the list without calling back into it, since
				// the child is already being detached by the caller of this method.
				return ((InternalEList<?>)getUsecaseref()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 5:
				return getUsecaseref();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 5:
				// Clearing first releases the current children from this container before the new
				// Collection, which must hold UsecaseRef objects, is added.
				getUsecaseref().clear();
				getUsecaseref().addAll((Collection<? extends UsecaseRef>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 5:
				getUsecaseref().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 5:
				// Reads the field instead of calling getUsecaseref, so this query never creates
				// the list; an empty list counts as unset.
				return usecaseref != null && !usecaseref.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //SystemBoundaryImpl
