/*
 * Abstract container whose children live in a FlowTypeContainerList (feature 2), created on first
 * access. The childrenGroup feature (1) is a ForwardingBasicFeatureMap over that same list, built
 * anew on each call, so both features see one set of children. The reflective methods route IDs 1
 * and 2 to these views and pass any other ID to the superclass.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.ElementContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

public abstract class ElementContainerImpl extends FlowContainerImpl implements ElementContainer{

	/**
	 * Backing list for both features; it stays null until getChildren is first called, and
	 * subclasses in this package read it directly.
	 */
	EList childrenGroup;

	protected ElementContainerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.ELEMENT_CONTAINER;
	}

	public FeatureMap getChildrenGroup() {
		// A new wrapper object on every call; the children list itself is shared.
		return new ForwardingBasicFeatureMap(this, 1, getChildren());
	}

	public EList<FlowType> getChildren() {
		if (childrenGroup == null) {
			childrenGroup = new FlowTypeContainerList(this, 2);		}
		return childrenGroup;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 1:
			return ((InternalEList) getChildrenGroup()).basicRemove(otherEnd, msgs);
		case 2:
			return ((InternalEList) getChildren()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 1:
			if (coreType)
				return getChildrenGroup();
			return ((FeatureMap.Internal)getChildrenGroup()).getWrapper();
		case 2:
			return getChildren();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 1:
			((FeatureMap.Internal)getChildrenGroup()).set(newValue);
			return;
		case 2:
			// Replaces the children outright: the list is cleared, then every element of the given
			// collection is added in its order.
			getChildren().clear();
			getChildren().addAll((Collection<? extends FlowType>)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 1:
			getChildrenGroup().clear();
			return;
		case 2:
			getChildren().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 1:
			// Reads the field directly so the check never creates the list; feature 2 goes through
			// getChildren, which does.
			return childrenGroup != null && !childrenGroup.isEmpty();
		case 2:
			return !getChildren().isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (childrenGroup: ");
		result.append(childrenGroup);
		result.append(')');
		return result.toString();
	}

}
