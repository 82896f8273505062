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
import com.ibm.bpmn20.FlowElement;
import com.ibm.bpmn20.SequenceFlow;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>SequenceFlow</b></em>'.
 * @generated
 */
public class SequenceFlowImpl extends FlowElementImpl implements SequenceFlow {
	/**
	 * The cached value of the '{@link #getSourceRef() <em>SourceRef</em>}'  reference.
	 * @generated
	 * @ordered
	 */
	protected FlowElement sourceRef;

	/**
	 * The cached value of the '{@link #getTargetRef() <em>TargetRef</em>}'  reference.
	 * @generated
	 * @ordered
	 */
	protected FlowElement targetRef;

	/** @generated */
	protected SequenceFlowImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.SEQUENCE_FLOW;
	}

	/** @generated */
	public FlowElement getSourceRef() {
		if (sourceRef != null && sourceRef.eIsProxy()) {
			InternalEObject oldSourceRef = (InternalEObject)sourceRef;
			sourceRef = (FlowElement)eResolveProxy(oldSourceRef);
			if (sourceRef != oldSourceRef) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, Bpmn20Package.SEQUENCE_FLOW__SOURCE_REF, oldSourceRef, sourceRef));
			}
		}
		return sourceRef;
	}

	/** @generated */
	public FlowElement basicGetSourceRef() {
		return sourceRef;
	}

	/** @generated */
	public void setSourceRef(FlowElement newSourceRef) {
		FlowElement oldSourceRef = sourceRef;
		sourceRef = newSourceRef;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.SEQUENCE_FLOW__SOURCE_REF, oldSourceRef, sourceRef));
	}

	/** @generated */
	public FlowElement getTargetRef() {
		if (targetRef != null && targetRef.eIsProxy()) {
			InternalEObject oldTargetRef = (InternalEObject)targetRef;
			targetRef = (FlowElement)eResolveProxy(oldTargetRef);
			if (targetRef != oldTargetRef) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, Bpmn20Package.SEQUENCE_FLOW__TARGET_REF, oldTargetRef, targetRef));
			}
		}
		return targetRef;
	}

	/** @generated */
	public FlowElement basicGetTargetRef() {
		return targetRef;
	}

	/** @generated */
	public void setTargetRef(FlowElement newTargetRef) {
		FlowElement oldTargetRef = targetRef;
		targetRef = newTargetRef;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.SEQUENCE_FLOW__TARGET_REF, oldTargetRef, targetRef));
	}
	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.SEQUENCE_FLOW__SOURCE_REF:
				if (resolve) return getSourceRef();
				return basicGetSourceRef();
			case Bpmn20Package.SEQUENCE_FLOW__TARGET_REF:
				if (resolve) return getTargetRef();
				return basicGetTargetRef();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.SEQUENCE_FLOW__SOURCE_REF:
				setSourceRef((FlowElement)newValue);
				return;
			case Bpmn20Package.SEQUENCE_FLOW__TARGET_REF:
				setTargetRef((FlowElement)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.SEQUENCE_FLOW__SOURCE_REF:
				setSourceRef((FlowElement)null);
				return;
			case Bpmn20Package.SEQUENCE_FLOW__TARGET_REF:
				setTargetRef((FlowElement)null);
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.SEQUENCE_FLOW__SOURCE_REF:
				return sourceRef != null;
			case Bpmn20Package.SEQUENCE_FLOW__TARGET_REF:
				return targetRef != null;
		}
		return super.eIsSet(featureID);
	}

} //SequenceFlowImpl
