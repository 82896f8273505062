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
import com.ibm.bpmn20.Collaboration;
import com.ibm.bpmn20.MessageFlow;
import com.ibm.bpmn20.Pool;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Collaboration</b></em>'.
 * @generated
 */
public class CollaborationImpl extends ReusableElementImpl implements Collaboration {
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
	 * The cached value of the '{@link #getPool() <em>Pool</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Pool> pool;

	/**
	 * The cached value of the '{@link #getMessageFlow() <em>MessageFlow</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<MessageFlow> messageFlow;

	/** @generated */
	protected CollaborationImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.COLLABORATION;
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
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.COLLABORATION__NAME, oldName, name));
	}

	/** @generated */
	public EList<Pool> getPool() {
		if (pool == null) {
			pool = new EObjectContainmentEList<Pool>(Pool.class, this, Bpmn20Package.COLLABORATION__POOL);
		}
		return pool;
	}

	/** @generated */
	public EList<MessageFlow> getMessageFlow() {
		if (messageFlow == null) {
			messageFlow = new EObjectContainmentEList<MessageFlow>(MessageFlow.class, this, Bpmn20Package.COLLABORATION__MESSAGE_FLOW);
		}
		return messageFlow;
	}
	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.COLLABORATION__POOL:
				return ((InternalEList<?>)getPool()).basicRemove(otherEnd, msgs);
			case Bpmn20Package.COLLABORATION__MESSAGE_FLOW:
				return ((InternalEList<?>)getMessageFlow()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.COLLABORATION__NAME:
				return getName();
			case Bpmn20Package.COLLABORATION__POOL:
				return getPool();
			case Bpmn20Package.COLLABORATION__MESSAGE_FLOW:
				return getMessageFlow();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.COLLABORATION__NAME:
				setName((String)newValue);
				return;
			case Bpmn20Package.COLLABORATION__POOL:
				getPool().clear();
				getPool().addAll((Collection<? extends Pool>)newValue);
				return;
			case Bpmn20Package.COLLABORATION__MESSAGE_FLOW:
				getMessageFlow().clear();
				getMessageFlow().addAll((Collection<? extends MessageFlow>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.COLLABORATION__NAME:
				setName(NAME_EDEFAULT);
				return;
			case Bpmn20Package.COLLABORATION__POOL:
				getPool().clear();
				return;
			case Bpmn20Package.COLLABORATION__MESSAGE_FLOW:
				getMessageFlow().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.COLLABORATION__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case Bpmn20Package.COLLABORATION__POOL:
				return pool != null && !pool.isEmpty();
			case Bpmn20Package.COLLABORATION__MESSAGE_FLOW:
				return messageFlow != null && !messageFlow.isEmpty();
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

} //CollaborationImpl
