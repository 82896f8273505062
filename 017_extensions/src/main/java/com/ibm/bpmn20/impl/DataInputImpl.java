/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.ActivityDataRequirement;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.DataInput;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>DataInput</b></em>'.
 * @generated
 */
public class DataInputImpl extends BaseElementImpl implements DataInput {
	/** @generated */
	protected DataInputImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.DATA_INPUT;
	}

	/** @generated */
	public ActivityDataRequirement getRequirement() {
		if (eContainerFeatureID() != Bpmn20Package.DATA_INPUT__REQUIREMENT) return null;
		return (ActivityDataRequirement)eInternalContainer();
	}

	/** @generated */
	public NotificationChain basicSetRequirement(ActivityDataRequirement newRequirement, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newRequirement, Bpmn20Package.DATA_INPUT__REQUIREMENT, msgs);
		return msgs;
	}

	/** @generated */
	public void setRequirement(ActivityDataRequirement newRequirement) {
		if (newRequirement != eInternalContainer() || (eContainerFeatureID() != Bpmn20Package.DATA_INPUT__REQUIREMENT && newRequirement != null)) {
			if (EcoreUtil.isAncestor(this, newRequirement))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newRequirement != null)
				msgs = ((InternalEObject)newRequirement).eInverseAdd(this, Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT, ActivityDataRequirement.class, msgs);
			msgs = basicSetRequirement(newRequirement, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.DATA_INPUT__REQUIREMENT, newRequirement, newRequirement));
	}
	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.DATA_INPUT__REQUIREMENT:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetRequirement((ActivityDataRequirement)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.DATA_INPUT__REQUIREMENT:
				return basicSetRequirement(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case Bpmn20Package.DATA_INPUT__REQUIREMENT:
				return eInternalContainer().eInverseRemove(this, Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT, ActivityDataRequirement.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.DATA_INPUT__REQUIREMENT:
				return getRequirement();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.DATA_INPUT__REQUIREMENT:
				setRequirement((ActivityDataRequirement)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.DATA_INPUT__REQUIREMENT:
				setRequirement((ActivityDataRequirement)null);
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.DATA_INPUT__REQUIREMENT:
				return getRequirement() != null;
		}
		return super.eIsSet(featureID);
	}

} //DataInputImpl
