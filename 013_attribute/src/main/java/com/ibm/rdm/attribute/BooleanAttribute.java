package com.ibm.rdm.attribute;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Boolean Attribute</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.BooleanAttribute#isValue <em>Value</em>}</li>
 * </ul>
 * </p>
 * @see com.ibm.rdm.attribute.AttributePackage#getBooleanAttribute()
 * @model extendedMetaData="name='BooleanAttribute' kind='empty'"
 * @generated
 */
public interface BooleanAttribute extends Attribute {
    /**
     * Returns the value of the '<em><b>Value</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Value</em>' attribute.
     * @see #setValue(boolean)
     * @see com.ibm.rdm.attribute.AttributePackage#getBooleanAttribute_Value()
     * @model extendedMetaData="kind='attribute' name='value'"
     * @generated
     */
    boolean isValue();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.BooleanAttribute#isValue <em>Value</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Value</em>' attribute.
     * @see #isValue()
     * @generated
     */
    void setValue(boolean value);

    /**
     * Unsets the value of the '{@link com.ibm.rdm.attribute.BooleanAttribute#isValue <em>Value</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #isSetValue()
     * @see #isValue()
     * @see #setValue(boolean)
     * @generated
     */
    void unsetValue();

    /**
     * Returns whether the value of the '{@link com.ibm.rdm.attribute.BooleanAttribute#isValue <em>Value</em>}' attribute is set.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return whether the value of the '<em>Value</em>' attribute is set.
     * @see #unsetValue()
     * @see #isValue()
     * @see #setValue(boolean)
     * @generated
     */
    boolean isSetValue();

} // BooleanAttribute
