/*
 * Keeps an enumeration attribute's value as a string in EMF virtual slot 1 rather than in a field,
 * with null as the default. setValue writes the slot and sends a SET notification when listeners
 * need one. The reflective methods handle feature ID 1 through these accessors and hand every
 * other ID to AttributeImpl.
 */
package com.ibm.rdm.attribute.impl;

import com.ibm.rdm.attribute.AttributePackage;
import com.ibm.rdm.attribute.EnumerationAttribute;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Enumeration Attribute</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.impl.EnumerationAttributeImpl#getValue <em>Value</em>}</li>
 * </ul>
 * </p>
 */
public class EnumerationAttributeImpl extends AttributeImpl implements
	EnumerationAttribute {

	/**
	 * The default value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * @see #getValue()
	 */
	protected static final String VALUE_EDEFAULT = null;

	protected EnumerationAttributeImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AttributePackage.Literals.ENUMERATION_ATTRIBUTE;
	}

	public String getValue() {
		// Yields the null default while slot 1 has never been written.
		return (String) eVirtualGet(1, VALUE_EDEFAULT);
	}

	public void setValue(String newValue) {
		String _value = newValue;
		// eVirtualSet returns EVIRTUAL_NO_VALUE when the slot was empty. The notification reports
		// that case as the default, so listeners see an old value of null both for a never-set
		// slot and for an explicit null.
		Object oldValue = eVirtualSet(1, _value);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					1,
					oldValue == EVIRTUAL_NO_VALUE ? VALUE_EDEFAULT : oldValue,
					_value));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 1:
			return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 1:
			setValue((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 1:
			// Writes the default back, so afterwards eIsSet(1) is false.
			setValue(VALUE_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 1:
			String value = (String) eVirtualGet(1,
					VALUE_EDEFAULT);
			// With a null default this reduces to value != null: after setValue("x") it is true,
			// and after eUnset(1) it is false.
			return VALUE_EDEFAULT == null ? value != null : !VALUE_EDEFAULT
					.equals(value);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (value: ");
		// Reads with the default, so an empty slot prints as null.
		result.append(eVirtualGet(1, VALUE_EDEFAULT));
		result.append(')');
		return result.toString();
	}

} // EnumerationAttributeImpl
