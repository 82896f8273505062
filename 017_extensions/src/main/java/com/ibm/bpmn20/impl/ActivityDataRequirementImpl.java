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
import com.ibm.bpmn20.InputSet;
import java.util.Collection;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ActivityDataRequirement</b></em>'.
 * @generated
 */
public class ActivityDataRequirementImpl extends ActivityRequirementImpl implements ActivityDataRequirement {
	/**
	 * The cached value of the '{@link #getDataInput() <em>DataInput</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<DataInput> dataInput;

	/**
	 * The cached value of the '{@link #getInputSet() <em>InputSet</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<InputSet> inputSet;

	/** @generated */
	protected ActivityDataRequirementImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.ACTIVITY_DATA_REQUIREMENT;
	}

	/** @generated */
	public EList<DataInput> getDataInput() {
		if (dataInput == null) {
			dataInput = new EObjectContainmentWithInverseEList<DataInput>(DataInput.class, this, Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT, Bpmn20Package.DATA_INPUT__REQUIREMENT);
		}
		return dataInput;
	}

	/** @generated */
	public EList<InputSet> getInputSet() {
		if (inputSet == null) {
			inputSet = new EObjectContainmentEList<InputSet>(InputSet.class, this, Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__INPUT_SET);
		}
		return inputSet;
	}
	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getDataInput()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT:
				return ((InternalEList<?>)getDataInput()).basicRemove(otherEnd, msgs);
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__INPUT_SET:
				return ((InternalEList<?>)getInputSet()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT:
				return getDataInput();
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__INPUT_SET:
				return getInputSet();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT:
				getDataInput().clear();
				getDataInput().addAll((Collection<? extends DataInput>)newValue);
				return;
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__INPUT_SET:
				getInputSet().clear();
				getInputSet().addAll((Collection<? extends InputSet>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT:
				getDataInput().clear();
				return;
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__INPUT_SET:
				getInputSet().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT:
				return dataInput != null && !dataInput.isEmpty();
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT__INPUT_SET:
				return inputSet != null && !inputSet.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //ActivityDataRequirementImpl
