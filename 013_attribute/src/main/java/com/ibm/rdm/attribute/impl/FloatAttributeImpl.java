package com.ibm.rdm.attribute.impl;

import com.ibm.rdm.attribute.AttributePackage;
import com.ibm.rdm.attribute.FloatAttribute;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Float Attribute</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.impl.FloatAttributeImpl#getValue <em>Value</em>}</li>
 * </ul>
 * </p>
 */
public class FloatAttributeImpl extends AttributeImpl implements FloatAttribute {

	/**
	 * The default value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * @see #getValue()
	 */
	protected static final float VALUE_EDEFAULT = 0.0F;

	/**
	 * The cached value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * @see #getValue()
	 */
	protected float value = VALUE_EDEFAULT;

	/**
	 * Flag bit in eFlags that is set when the Value attribute has been set.
	 */
	protected static final int VALUE_ESETFLAG = 1 << 8;

	protected FloatAttributeImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AttributePackage.Literals.FLOAT_ATTRIBUTE;
	}

	public float getValue() {
		return value;
	}

	/**
	 * The old set flag goes into the notification as its last argument, true only when this is the
	 * first set, so listeners can tell it apart from replacing a value.
	 */
	public void setValue(float newValue) {
		float oldValue = value;
		value = newValue;
		boolean oldValueESet = (eFlags & VALUE_ESETFLAG) != 0;
		eFlags |= VALUE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					1, oldValue, value, !oldValueESet));
	}

	/**
	 * Returns the value to 0.0 and clears the flag, so isSetValue becomes false even if the value
	 * was set to 0.0 explicitly beforehand.
	 */
	public void unsetValue() {
		float oldValue = value;
		boolean oldValueESet = (eFlags & VALUE_ESETFLAG) != 0;
		value = VALUE_EDEFAULT;
		eFlags &= ~VALUE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					1, oldValue, VALUE_EDEFAULT,
					oldValueESet));
	}

	/**
	 * Set-ness depends only on the flag, not the value: an explicit 0.0 counts as set, while the
	 * untouched default does not.
	 */
	public boolean isSetValue() {
		return (eFlags & VALUE_ESETFLAG) != 0;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 1:
			return new Float(getValue());
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 1:
			setValue(((Float) newValue).floatValue());
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 1:
			unsetValue();
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Delegates to the flag so an explicitly stored 0.0 is still reported as set.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 1:
			return isSetValue();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Prints <unset> when the flag is clear, distinguishing it from a value of 0.0 that was set
	 * explicitly.
	 */
	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (value: ");
		if ((eFlags & VALUE_ESETFLAG) != 0)
			result.append(value);
		else
			result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} // FloatAttributeImpl
