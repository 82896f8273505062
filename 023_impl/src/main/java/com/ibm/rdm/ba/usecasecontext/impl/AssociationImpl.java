/*
 * Implements an EMF model object whose only own feature, ID 5, is a plain reference list of
 * ElementWithID objects. The list is created on first access, and the reflective methods send ID 5
 * to it and every other ID to ElementWithIDImpl.
 */
package com.ibm.rdm.ba.usecasecontext.impl;

import com.ibm.rdm.ba.usecasecontext.Association;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.ElementWithID;
import com.ibm.rdm.base.impl.ElementWithIDImpl;

import java.util.Collection;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EObjectEList;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Association</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.AssociationImpl#getEnd <em>End</em>}</li>
 * </ul>
 * </p>
 */
public class AssociationImpl extends ElementWithIDImpl implements Association {
	/**
	 * The cached value of the '{@link #getEnd() <em>End</em>}' reference list.
	 * @see #getEnd()
	 */
	protected EList<ElementWithID> end;

	protected AssociationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return UsecasecontextPackage.Literals.ASSOCIATION;
	}

	/**
	 * EObjectEList stores references without becoming their container, so listed elements stay
	 * owned wherever they already are.
	 */
	public EList<ElementWithID> getEnd() {
		if (end == null) {
			end = new EObjectEList<ElementWithID>(ElementWithID.class, this, 5);
		}
		return end;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 5:
				return getEnd();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 5:
				// The whole list is replaced: old contents are cleared before the new Collection
				// is added, so newValue must be a Collection of ElementWithID.
				getEnd().clear();
				getEnd().addAll((Collection<? extends ElementWithID>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 5:
				getEnd().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 5:
				// Reads the field instead of calling getEnd, so this query never creates the list;
				// a list that exists but is empty also counts as unset.
				return end != null && !end.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //AssociationImpl
