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
import com.ibm.bpmn20.ActivityRequirement;
import com.ibm.bpmn20.ActivityResult;
import com.ibm.bpmn20.Bpmn20Package;
import java.util.Collection;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Activity</b></em>'.
 * @generated
 */
public abstract class ActivityImpl extends FlowElementImpl implements Activity {
	/**
	 * The cached value of the '{@link #getActivityRequirement() <em>ActivityRequirement</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<ActivityRequirement> activityRequirement;

	/**
	 * The cached value of the '{@link #getActivityResult() <em>ActivityResult</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<ActivityResult> activityResult;

	/** @generated */
	protected ActivityImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.ACTIVITY;
	}

	/** @generated */
	public EList<ActivityRequirement> getActivityRequirement() {
		if (activityRequirement == null) {
			activityRequirement = new EObjectContainmentWithInverseEList<ActivityRequirement>(ActivityRequirement.class, this, Bpmn20Package.ACTIVITY__ACTIVITY_REQUIREMENT, Bpmn20Package.ACTIVITY_REQUIREMENT__ACTIVITY);
		}
		return activityRequirement;
	}

	/** @generated */
	public EList<ActivityResult> getActivityResult() {
		if (activityResult == null) {
			activityResult = new EObjectContainmentWithInverseEList<ActivityResult>(ActivityResult.class, this, Bpmn20Package.ACTIVITY__ACTIVITY_RESULT, Bpmn20Package.ACTIVITY_RESULT__ACTIVITY);
		}
		return activityResult;
	}
	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY__ACTIVITY_REQUIREMENT:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getActivityRequirement()).basicAdd(otherEnd, msgs);
			case Bpmn20Package.ACTIVITY__ACTIVITY_RESULT:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getActivityResult()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY__ACTIVITY_REQUIREMENT:
				return ((InternalEList<?>)getActivityRequirement()).basicRemove(otherEnd, msgs);
			case Bpmn20Package.ACTIVITY__ACTIVITY_RESULT:
				return ((InternalEList<?>)getActivityResult()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY__ACTIVITY_REQUIREMENT:
				return getActivityRequirement();
			case Bpmn20Package.ACTIVITY__ACTIVITY_RESULT:
				return getActivityResult();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY__ACTIVITY_REQUIREMENT:
				getActivityRequirement().clear();
				getActivityRequirement().addAll((Collection<? extends ActivityRequirement>)newValue);
				return;
			case Bpmn20Package.ACTIVITY__ACTIVITY_RESULT:
				getActivityResult().clear();
				getActivityResult().addAll((Collection<? extends ActivityResult>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY__ACTIVITY_REQUIREMENT:
				getActivityRequirement().clear();
				return;
			case Bpmn20Package.ACTIVITY__ACTIVITY_RESULT:
				getActivityResult().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY__ACTIVITY_REQUIREMENT:
				return activityRequirement != null && !activityRequirement.isEmpty();
			case Bpmn20Package.ACTIVITY__ACTIVITY_RESULT:
				return activityResult != null && !activityResult.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //ActivityImpl
