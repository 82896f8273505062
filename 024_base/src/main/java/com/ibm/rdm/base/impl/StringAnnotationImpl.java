package com.ibm.rdm.base.impl;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.StringAnnotation;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>String Annotation</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.base.impl.StringAnnotationImpl#getKey <em>Key</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.StringAnnotationImpl#getValue <em>Value</em>}</li>
 * </ul>
 *
 * @generated
 */
public class StringAnnotationImpl extends AnnotationImpl implements StringAnnotation {
	/**
	 * Storage for the virtual feature values.
	 * @generated
	 */
	protected Object[] eVirtualValues;

	/**
	 * Bit field of the virtual feature indices.
	 * @generated
	 */
	protected int eVirtualIndexBits0;

	/**
	 * The default value of the '{@link #getKey() <em>Key</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getKey()
	 * @generated
	 * @ordered
	 */
	protected static final String KEY_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getValue()
	 * @generated
	 * @ordered
	 */
	protected static final String VALUE_EDEFAULT = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected StringAnnotationImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return BasePackage.Literals.STRING_ANNOTATION;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getKey() {
		return (String)eVirtualGet(BasePackage.STRING_ANNOTATION__KEY, KEY_EDEFAULT);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setKey(String newKey) {
		Object oldKey = eVirtualSet(BasePackage.STRING_ANNOTATION__KEY, newKey);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, BasePackage.STRING_ANNOTATION__KEY, oldKey == EVIRTUAL_NO_VALUE ? KEY_EDEFAULT : oldKey, newKey));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getValue() {
		return (String)eVirtualGet(BasePackage.STRING_ANNOTATION__VALUE, VALUE_EDEFAULT);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setValue(String newValue) {
		Object oldValue = eVirtualSet(BasePackage.STRING_ANNOTATION__VALUE, newValue);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, BasePackage.STRING_ANNOTATION__VALUE, oldValue == EVIRTUAL_NO_VALUE ? VALUE_EDEFAULT : oldValue, newValue));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case BasePackage.STRING_ANNOTATION__KEY:
				return getKey();
			case BasePackage.STRING_ANNOTATION__VALUE:
				return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case BasePackage.STRING_ANNOTATION__KEY:
				setKey((String)newValue);
				return;
			case BasePackage.STRING_ANNOTATION__VALUE:
				setValue((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case BasePackage.STRING_ANNOTATION__KEY:
				setKey(KEY_EDEFAULT);
				return;
			case BasePackage.STRING_ANNOTATION__VALUE:
				setValue(VALUE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case BasePackage.STRING_ANNOTATION__KEY:
				return KEY_EDEFAULT == null ? eVirtualGet(BasePackage.STRING_ANNOTATION__KEY) != null : !KEY_EDEFAULT.equals(eVirtualGet(BasePackage.STRING_ANNOTATION__KEY));
			case BasePackage.STRING_ANNOTATION__VALUE:
				return VALUE_EDEFAULT == null ? eVirtualGet(BasePackage.STRING_ANNOTATION__VALUE) != null : !VALUE_EDEFAULT.equals(eVirtualGet(BasePackage.STRING_ANNOTATION__VALUE));
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected Object[] eVirtualValues() {
		return eVirtualValues;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected void eSetVirtualValues(Object[] newValues) {
		eVirtualValues = newValues;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected int eVirtualIndexBits(int offset) {
		switch (offset) {
			case 0:
				return eVirtualIndexBits0;
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected void eSetVirtualIndexBits(int offset, int newIndexBits) {
		switch (offset) {
			case 0:
				eVirtualIndexBits0 = newIndexBits;
				return;
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (key: ");
		result.append(eVirtualGet(BasePackage.STRING_ANNOTATION__KEY));
		result.append(", value: ");
		result.append(eVirtualGet(BasePackage.STRING_ANNOTATION__VALUE));
		result.append(')');
		return result.toString();
	}

} //StringAnnotationImpl
