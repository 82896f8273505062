/*
 * Implements the Has Attribute object, a holder for one Attribute kept in a single field. The
 * public setter runs the container handshake on the old and new attribute before storing the value
 * through basicSetAttribute, which queues a notification. eInverseRemove only clears the field
 * when the attribute detaches itself. The reflective eGet, eSet, eUnset and eIsSet route this
 * feature's ID to those methods and pass other IDs to EObjectImpl.
 */
package com.ibm.rdm.collection.rrm.impl;

import com.ibm.rdm.collection.rrm.Attribute;
import com.ibm.rdm.collection.rrm.HasAttribute;
import com.ibm.rdm.collection.rrm.RrmPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Has Attribute</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.HasAttributeImpl#getAttribute <em>Attribute</em>}</li>
 * </ul>
 */
public class HasAttributeImpl extends EObjectImpl implements HasAttribute {
	/**
	 * The cached value of the '{@link #getAttribute() <em>Attribute</em>}' containment reference.
	 * @see #getAttribute()
	 */
	protected Attribute attribute;

	protected HasAttributeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RrmPackage.Literals.HAS_ATTRIBUTE;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	/**
	 * Swaps the field and, if listeners exist, adds a SET notification to msgs or starts a new
	 * chain. Dispatching the returned chain is left to the caller.
	 */
	public NotificationChain basicSetAttribute(Attribute newAttribute, NotificationChain msgs) {
		Attribute oldAttribute = attribute;
		attribute = newAttribute;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, RrmPackage.HAS_ATTRIBUTE__ATTRIBUTE, oldAttribute, newAttribute);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	public void setAttribute(Attribute newAttribute) {
		// Runs only for a different object by identity. The old attribute is told it is leaving
		// and the new one that it is joining, through the negative EOPPOSITE_FEATURE_BASE-based
		// ID, before the field is updated and all notifications are dispatched together. The same
		// object again yields a SET notification with equal values, and only when notification is
		// required.
		if (newAttribute != attribute) {
			NotificationChain msgs = null;
			if (attribute != null)
				msgs = ((InternalEObject)attribute).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - RrmPackage.HAS_ATTRIBUTE__ATTRIBUTE, null, msgs);
			if (newAttribute != null)
				msgs = ((InternalEObject)newAttribute).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - RrmPackage.HAS_ATTRIBUTE__ATTRIBUTE, null, msgs);
			msgs = basicSetAttribute(newAttribute, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RrmPackage.HAS_ATTRIBUTE__ATTRIBUTE, newAttribute, newAttribute));
	}

	/**
	 * Used when the attribute leaves from its own side, so only the field is cleared, with no call
	 * back into the attribute.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE__ATTRIBUTE:
				return basicSetAttribute(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE__ATTRIBUTE:
				return getAttribute();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE__ATTRIBUTE:
				setAttribute((Attribute)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE__ATTRIBUTE:
				// Unsetting goes through the full setter with null, so the old attribute is
				// detached and listeners are notified.
				setAttribute((Attribute)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE__ATTRIBUTE:
				return attribute != null;
		}
		return super.eIsSet(featureID);
	}

} //HasAttributeImpl
