/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.ActivityDataResult;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.DataOutput;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>DataOutput</b></em>'.
 * @generated
 */
public class DataOutputImpl extends BaseElementImpl implements DataOutput {
	/** @generated */
	protected DataOutputImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.DATA_OUTPUT;
	}

	/** @generated */
	public ActivityDataResult getResult() {
		if (eContainerFeatureID() != Bpmn20Package.DATA_OUTPUT__RESULT) return null;
		return (ActivityDataResult)eInternalContainer();
	}

	/** @generated */
	public NotificationChain basicSetResult(ActivityDataResult newResult, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newResult, Bpmn20Package.DATA_OUTPUT__RESULT, msgs);
		return msgs;
	}

	/** @generated */
	public void setResult(ActivityDataResult newResult) {
		if (newResult != eInternalContainer() || (eContainerFeatureID() != Bpmn20Package.DATA_OUTPUT__RESULT && newResult != null)) {
			if (EcoreUtil.isAncestor(this, newResult))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newResult != null)
				msgs = ((InternalEObject)newResult).eInverseAdd(this, Bpmn20Package.ACTIVITY_DATA_RESULT__DATA_OUTPUT, ActivityDataResult.class, msgs);
			msgs = basicSetResult(newResult, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.DATA_OUTPUT__RESULT, newResult, newResult));
	}
	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.DATA_OUTPUT__RESULT:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetResult((ActivityDataResult)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.DATA_OUTPUT__RESULT:
				return basicSetResult(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case Bpmn20Package.DATA_OUTPUT__RESULT:
				return eInternalContainer().eInverseRemove(this, Bpmn20Package.ACTIVITY_DATA_RESULT__DATA_OUTPUT, ActivityDataResult.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.DATA_OUTPUT__RESULT:
				return getResult();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.DATA_OUTPUT__RESULT:
				setResult((ActivityDataResult)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.DATA_OUTPUT__RESULT:
				setResult((ActivityDataResult)null);
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.DATA_OUTPUT__RESULT:
				return getResult() != null;
		}
		return super.eIsSet(featureID);
	}

} //DataOutputImpl
