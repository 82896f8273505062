/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.Activity;
import com.ibm.bpmn20.ActivityResult;
import com.ibm.bpmn20.Bpmn20Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>ActivityResult</b></em>'.
 * @generated
 */
public abstract class ActivityResultImpl extends BaseElementImpl implements ActivityResult {
	/** @generated */
	protected ActivityResultImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.ACTIVITY_RESULT;
	}

	/** @generated */
	public Activity getActivity() {
		if (eContainerFeatureID() != Bpmn20Package.ACTIVITY_RESULT__ACTIVITY) return null;
		return (Activity)eInternalContainer();
	}

	/** @generated */
	public NotificationChain basicSetActivity(Activity newActivity, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newActivity, Bpmn20Package.ACTIVITY_RESULT__ACTIVITY, msgs);
		return msgs;
	}

	/** @generated */
	public void setActivity(Activity newActivity) {
		if (newActivity != eInternalContainer() || (eContainerFeatureID() != Bpmn20Package.ACTIVITY_RESULT__ACTIVITY && newActivity != null)) {
			if (EcoreUtil.isAncestor(this, newActivity))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newActivity != null)
				msgs = ((InternalEObject)newActivity).eInverseAdd(this, Bpmn20Package.ACTIVITY__ACTIVITY_RESULT, Activity.class, msgs);
			msgs = basicSetActivity(newActivity, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.ACTIVITY_RESULT__ACTIVITY, newActivity, newActivity));
	}
	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_RESULT__ACTIVITY:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetActivity((Activity)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_RESULT__ACTIVITY:
				return basicSetActivity(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case Bpmn20Package.ACTIVITY_RESULT__ACTIVITY:
				return eInternalContainer().eInverseRemove(this, Bpmn20Package.ACTIVITY__ACTIVITY_RESULT, Activity.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_RESULT__ACTIVITY:
				return getActivity();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_RESULT__ACTIVITY:
				setActivity((Activity)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_RESULT__ACTIVITY:
				setActivity((Activity)null);
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_RESULT__ACTIVITY:
				return getActivity() != null;
		}
		return super.eIsSet(featureID);
	}

} //ActivityResultImpl
