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
import com.ibm.bpmn20.OutputSet;
import java.util.Collection;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ActivityDataResult</b></em>'.
 * @generated
 */
public class ActivityDataResultImpl extends ActivityResultImpl implements ActivityDataResult {
	/**
	 * The cached value of the '{@link #getDataOutput() <em>DataOutput</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<DataOutput> dataOutput;

	/**
	 * The cached value of the '{@link #getOutputSet() <em>OutputSet</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<OutputSet> outputSet;

	/** @generated */
	protected ActivityDataResultImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.ACTIVITY_DATA_RESULT;
	}

	/** @generated */
	public EList<DataOutput> getDataOutput() {
		if (dataOutput == null) {
			dataOutput = new EObjectContainmentWithInverseEList<DataOutput>(DataOutput.class, this, Bpmn20Package.ACTIVITY_DATA_RESULT__DATA_OUTPUT, Bpmn20Package.DATA_OUTPUT__RESULT);
		}
		return dataOutput;
	}

	/** @generated */
	public EList<OutputSet> getOutputSet() {
		if (outputSet == null) {
			outputSet = new EObjectContainmentEList<OutputSet>(OutputSet.class, this, Bpmn20Package.ACTIVITY_DATA_RESULT__OUTPUT_SET);
		}
		return outputSet;
	}
	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_RESULT__DATA_OUTPUT:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getDataOutput()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_RESULT__DATA_OUTPUT:
				return ((InternalEList<?>)getDataOutput()).basicRemove(otherEnd, msgs);
			case Bpmn20Package.ACTIVITY_DATA_RESULT__OUTPUT_SET:
				return ((InternalEList<?>)getOutputSet()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_RESULT__DATA_OUTPUT:
				return getDataOutput();
			case Bpmn20Package.ACTIVITY_DATA_RESULT__OUTPUT_SET:
				return getOutputSet();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_RESULT__DATA_OUTPUT:
				getDataOutput().clear();
				getDataOutput().addAll((Collection<? extends DataOutput>)newValue);
				return;
			case Bpmn20Package.ACTIVITY_DATA_RESULT__OUTPUT_SET:
				getOutputSet().clear();
				getOutputSet().addAll((Collection<? extends OutputSet>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_RESULT__DATA_OUTPUT:
				getDataOutput().clear();
				return;
			case Bpmn20Package.ACTIVITY_DATA_RESULT__OUTPUT_SET:
				getOutputSet().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.ACTIVITY_DATA_RESULT__DATA_OUTPUT:
				return dataOutput != null && !dataOutput.isEmpty();
			case Bpmn20Package.ACTIVITY_DATA_RESULT__OUTPUT_SET:
				return outputSet != null && !outputSet.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //ActivityDataResultImpl
