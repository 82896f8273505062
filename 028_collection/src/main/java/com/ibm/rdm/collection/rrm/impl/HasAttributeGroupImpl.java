/*
 * Implements the Has Attribute Group object, which holds one AttributeGroup in a single field.
 * setAttributeGroup is the public path: it detaches the old group, attaches the new one, then
 * records the change through basicSetAttributeGroup, and dispatches the collected notifications as
 * one chain. eInverseRemove is the path taken when the group leaves from its own side, and it only
 * clears the field. The reflective methods map this one feature ID onto these methods and pass
 * every other ID to EObjectImpl.
 */
package com.ibm.rdm.collection.rrm.impl;

import com.ibm.rdm.collection.rrm.AttributeGroup;
import com.ibm.rdm.collection.rrm.HasAttributeGroup;
import com.ibm.rdm.collection.rrm.RrmPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Has Attribute Group</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.HasAttributeGroupImpl#getAttributeGroup <em>Attribute Group</em>}</li>
 * </ul>
 */
public class HasAttributeGroupImpl extends EObjectImpl implements HasAttributeGroup {
	/**
	 * The cached value of the '{@link #getAttributeGroup() <em>Attribute Group</em>}' containment reference.
	 * @see #getAttributeGroup()
	 */
	protected AttributeGroup attributeGroup;

	protected HasAttributeGroupImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RrmPackage.Literals.HAS_ATTRIBUTE_GROUP;
	}

	public AttributeGroup getAttributeGroup() {
		return attributeGroup;
	}

	/**
	 * Stores the new value without touching either group's container. When listeners exist, a SET
	 * notification holding the old and new values either starts the chain or is appended to it,
	 * and the caller must dispatch the returned chain.
	 */
	public NotificationChain basicSetAttributeGroup(AttributeGroup newAttributeGroup, NotificationChain msgs) {
		AttributeGroup oldAttributeGroup = attributeGroup;
		attributeGroup = newAttributeGroup;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, RrmPackage.HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP, oldAttributeGroup, newAttributeGroup);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	public void setAttributeGroup(AttributeGroup newAttributeGroup) {
		// Identity comparison, so only a different object runs the handshake. The old group gets
		// eInverseRemove and the new one gets eInverseAdd, each with EOPPOSITE_FEATURE_BASE minus
		// this feature ID, the negative form EMF uses for a containment with no opposite
		// reference, so each group updates its own container. The field changes last. Setting the
		// same object again only sends a SET notification with equal old and new values, and only
		// if anyone listens.
		if (newAttributeGroup != attributeGroup) {
			NotificationChain msgs = null;
			if (attributeGroup != null)
				msgs = ((InternalEObject)attributeGroup).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - RrmPackage.HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP, null, msgs);
			if (newAttributeGroup != null)
				msgs = ((InternalEObject)newAttributeGroup).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - RrmPackage.HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP, null, msgs);
			msgs = basicSetAttributeGroup(newAttributeGroup, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RrmPackage.HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP, newAttributeGroup, newAttributeGroup));
	}

	/**
	 * Reached when the contained group is removed or moved elsewhere. Clearing through basicSet
	 * avoids calling back into the group, which is already handling its own side.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP:
				return basicSetAttributeGroup(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP:
				return getAttributeGroup();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP:
				setAttributeGroup((AttributeGroup)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP:
				setAttributeGroup((AttributeGroup)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case RrmPackage.HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP:
				// Reads the field directly; null is the only unset state.
				return attributeGroup != null;
		}
		return super.eIsSet(featureID);
	}

} //HasAttributeGroupImpl
