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
import com.ibm.bpmn20.CallActivity;
import com.ibm.bpmn20.CallableElement;
import com.ibm.bpmn20.util.InternalBpmnUtil;
import javax.xml.namespace.QName;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>CallActivity</b></em>'.
 * @generated
 */
public class CallActivityImpl extends ActivityImpl implements CallActivity {
	/**
	 * The default value of the '{@link #getCalledElementQName() <em>CalledElementQName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final javax.xml.namespace.QName CALLED_ELEMENT_Q_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCalledElementQName() <em>CalledElementQName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected javax.xml.namespace.QName calledElementQName = CALLED_ELEMENT_Q_NAME_EDEFAULT;

	/** @generated */
	protected CallActivityImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.CALL_ACTIVITY;
	}

	/** @generated NOT */
	public CallableElement getCalledElement() {
		QName qName = getCalledElementQName();
		return qName == null ? null : (CallableElement)InternalBpmnUtil.resolveQName(this, qName);
	}

	/** @generated NOT */
	public void setCalledElement(CallableElement newCalledElement) {
		setCalledElementQName(newCalledElement == null ? null : InternalBpmnUtil.getQName(this, newCalledElement));
	}

	/** @generated */
	public javax.xml.namespace.QName getCalledElementQName() {
		return calledElementQName;
	}

	/** @generated */
	public void setCalledElementQName(javax.xml.namespace.QName newCalledElementQName) {
		javax.xml.namespace.QName oldCalledElementQName = calledElementQName;
		calledElementQName = newCalledElementQName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME, oldCalledElementQName, calledElementQName));
	}
	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.CALL_ACTIVITY__CALLED_ELEMENT:
				return getCalledElement();
			case Bpmn20Package.CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME:
				return getCalledElementQName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.CALL_ACTIVITY__CALLED_ELEMENT:
				setCalledElement((CallableElement)newValue);
				return;
			case Bpmn20Package.CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME:
				setCalledElementQName((javax.xml.namespace.QName)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.CALL_ACTIVITY__CALLED_ELEMENT:
				setCalledElement((CallableElement)null);
				return;
			case Bpmn20Package.CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME:
				setCalledElementQName(CALLED_ELEMENT_Q_NAME_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.CALL_ACTIVITY__CALLED_ELEMENT:
				return getCalledElementQName() != null;
			case Bpmn20Package.CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME:
				return CALLED_ELEMENT_Q_NAME_EDEFAULT == null ? calledElementQName != null : !CALLED_ELEMENT_Q_NAME_EDEFAULT.equals(calledElementQName);
		}
		return super.eIsSet(featureID);
	}

	/** @generated */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (calledElementQName: ");
		result.append(calledElementQName);
		result.append(')');
		return result.toString();
	}

} //CallActivityImpl
