/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.Message;
import com.ibm.bpmn20.MessageFlow;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>MessageFlow</b></em>'.
 * @generated
 */
public class MessageFlowImpl extends BaseElementImpl implements MessageFlow {
	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getSourceRef() <em>SourceRef</em>}'  reference.
	 * @generated
	 * @ordered
	 */
	protected BaseElement sourceRef;

	/**
	 * The cached value of the '{@link #getTargetRef() <em>TargetRef</em>}'  reference.
	 * @generated
	 * @ordered
	 */
	protected BaseElement targetRef;

	/**
	 * The cached value of the '{@link #getMessageRef() <em>MessageRef</em>}'  reference.
	 * @generated
	 * @ordered
	 */
	protected Message messageRef;

	/** @generated */
	protected MessageFlowImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.MESSAGE_FLOW;
	}

	/** @generated */
	public String getName() {
		return name;
	}

	/** @generated */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.MESSAGE_FLOW__NAME, oldName, name));
	}

	/** @generated */
	public BaseElement getSourceRef() {
		if (sourceRef != null && sourceRef.eIsProxy()) {
			InternalEObject oldSourceRef = (InternalEObject)sourceRef;
			sourceRef = (BaseElement)eResolveProxy(oldSourceRef);
			if (sourceRef != oldSourceRef) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, Bpmn20Package.MESSAGE_FLOW__SOURCE_REF, oldSourceRef, sourceRef));
			}
		}
		return sourceRef;
	}

	/** @generated */
	public BaseElement basicGetSourceRef() {
		return sourceRef;
	}

	/** @generated */
	public void setSourceRef(BaseElement newSourceRef) {
		BaseElement oldSourceRef = sourceRef;
		sourceRef = newSourceRef;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.MESSAGE_FLOW__SOURCE_REF, oldSourceRef, sourceRef));
	}

	/** @generated */
	public BaseElement getTargetRef() {
		if (targetRef != null && targetRef.eIsProxy()) {
			InternalEObject oldTargetRef = (InternalEObject)targetRef;
			targetRef = (BaseElement)eResolveProxy(oldTargetRef);
			if (targetRef != oldTargetRef) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, Bpmn20Package.MESSAGE_FLOW__TARGET_REF, oldTargetRef, targetRef));
			}
		}
		return targetRef;
	}

	/** @generated */
	public BaseElement basicGetTargetRef() {
		return targetRef;
	}

	/** @generated */
	public void setTargetRef(BaseElement newTargetRef) {
		BaseElement oldTargetRef = targetRef;
		targetRef = newTargetRef;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.MESSAGE_FLOW__TARGET_REF, oldTargetRef, targetRef));
	}

	/** @generated */
	public Message getMessageRef() {
		if (messageRef != null && messageRef.eIsProxy()) {
			InternalEObject oldMessageRef = (InternalEObject)messageRef;
			messageRef = (Message)eResolveProxy(oldMessageRef);
			if (messageRef != oldMessageRef) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, Bpmn20Package.MESSAGE_FLOW__MESSAGE_REF, oldMessageRef, messageRef));
			}
		}
		return messageRef;
	}

	/** @generated */
	public Message basicGetMessageRef() {
		return messageRef;
	}

	/** @generated */
	public void setMessageRef(Message newMessageRef) {
		Message oldMessageRef = messageRef;
		messageRef = newMessageRef;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.MESSAGE_FLOW__MESSAGE_REF, oldMessageRef, messageRef));
	}
	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.MESSAGE_FLOW__NAME:
				return getName();
			case Bpmn20Package.MESSAGE_FLOW__SOURCE_REF:
				if (resolve) return getSourceRef();
				return basicGetSourceRef();
			case Bpmn20Package.MESSAGE_FLOW__TARGET_REF:
				if (resolve) return getTargetRef();
				return basicGetTargetRef();
			case Bpmn20Package.MESSAGE_FLOW__MESSAGE_REF:
				if (resolve) return getMessageRef();
				return basicGetMessageRef();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.MESSAGE_FLOW__NAME:
				setName((String)newValue);
				return;
			case Bpmn20Package.MESSAGE_FLOW__SOURCE_REF:
				setSourceRef((BaseElement)newValue);
				return;
			case Bpmn20Package.MESSAGE_FLOW__TARGET_REF:
				setTargetRef((BaseElement)newValue);
				return;
			case Bpmn20Package.MESSAGE_FLOW__MESSAGE_REF:
				setMessageRef((Message)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.MESSAGE_FLOW__NAME:
				setName(NAME_EDEFAULT);
				return;
			case Bpmn20Package.MESSAGE_FLOW__SOURCE_REF:
				setSourceRef((BaseElement)null);
				return;
			case Bpmn20Package.MESSAGE_FLOW__TARGET_REF:
				setTargetRef((BaseElement)null);
				return;
			case Bpmn20Package.MESSAGE_FLOW__MESSAGE_REF:
				setMessageRef((Message)null);
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.MESSAGE_FLOW__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case Bpmn20Package.MESSAGE_FLOW__SOURCE_REF:
				return sourceRef != null;
			case Bpmn20Package.MESSAGE_FLOW__TARGET_REF:
				return targetRef != null;
			case Bpmn20Package.MESSAGE_FLOW__MESSAGE_REF:
				return messageRef != null;
		}
		return super.eIsSet(featureID);
	}

	/** @generated */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(')');
		return result.toString();
	}

} //MessageFlowImpl
