/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.CatchEvent;
import com.ibm.bpmn20.EventDefinition;
import java.util.Collection;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>CatchEvent</b></em>'.
 * @generated
 */
public abstract class CatchEventImpl extends EventImpl implements CatchEvent {
	/**
	 * The cached value of the '{@link #getTrigger() <em>Trigger</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<EventDefinition> trigger;

	/** @generated */
	protected CatchEventImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.CATCH_EVENT;
	}

	/** @generated */
	public EList<EventDefinition> getTrigger() {
		if (trigger == null) {
			trigger = new EObjectContainmentEList<EventDefinition>(EventDefinition.class, this, Bpmn20Package.CATCH_EVENT__TRIGGER);
		}
		return trigger;
	}
	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.CATCH_EVENT__TRIGGER:
				return ((InternalEList<?>)getTrigger()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.CATCH_EVENT__TRIGGER:
				return getTrigger();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.CATCH_EVENT__TRIGGER:
				getTrigger().clear();
				getTrigger().addAll((Collection<? extends EventDefinition>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.CATCH_EVENT__TRIGGER:
				getTrigger().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.CATCH_EVENT__TRIGGER:
				return trigger != null && !trigger.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //CatchEventImpl
