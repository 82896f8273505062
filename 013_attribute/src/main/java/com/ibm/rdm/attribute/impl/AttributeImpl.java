package com.ibm.rdm.attribute.impl;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributePackage;
import com.ibm.rdm.base.impl.AnnotationImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Attribute</b></em>'. <!--
 * end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.impl.AttributeImpl#getKey <em>Key</em>}</li>
 * </ul>
 * @generated
 */
public abstract class AttributeImpl extends AnnotationImpl implements Attribute {
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    protected AttributeImpl() {
        super();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    protected EClass eStaticClass() {
        return AttributePackage.Literals.ATTRIBUTE;
    }

    /**
     * The default value of the '{@link #getKey() <em>Key</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @see #getKey()
     * @generated
     * @ordered
     */
    protected static final String KEY_EDEFAULT = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getKey() {
        return (String)eVirtualGet(0, KEY_EDEFAULT);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setKey(String newKey) {
        String key = newKey;
        Object oldKey = eVirtualSet(0, key);
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 0, oldKey == EVIRTUAL_NO_VALUE
                    ? KEY_EDEFAULT
                    : oldKey, key));
        }
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case 0:
                return getKey();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case 0:
                setKey((String)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case 0:
                setKey(KEY_EDEFAULT);
                return;
        }
        super.eUnset(featureID);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case 0:
                {
                    String key = (String)eVirtualGet(0, KEY_EDEFAULT);
                    return KEY_EDEFAULT == null ? key != null : !KEY_EDEFAULT.equals(key);
                }
        }
        return super.eIsSet(featureID);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    protected Object[] eVirtualValues;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    protected int eVirtualIndexBits0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    protected Object[] eVirtualValues() {
        return eVirtualValues;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    protected void eSetVirtualValues(Object[] newValues) {
        eVirtualValues = newValues;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    protected int eVirtualIndexBits(int offset) {
        switch (offset) {
            case 0:
                return eVirtualIndexBits0;
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    protected void eSetVirtualIndexBits(int offset, int newIndexBits) {
        switch (offset) {
            case 0:
                eVirtualIndexBits0 = newIndexBits;
                return;
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public String toString() {
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (key: ");
        result.append(eVirtualGet(0, KEY_EDEFAULT));
        result.append(')');
        return result.toString();
    }

} //AttributeImpl
