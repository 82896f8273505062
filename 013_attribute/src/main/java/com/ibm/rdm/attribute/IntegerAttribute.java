package com.ibm.rdm.attribute;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Integer Attribute</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.IntegerAttribute#getValue <em>Value</em>}</li>
 * </ul>
 * </p>
 * @see com.ibm.rdm.attribute.AttributePackage#getIntegerAttribute()
 * @model extendedMetaData="name='IntegerAttribute' kind='empty'"
 * @generated
 */
public interface IntegerAttribute extends Attribute {
    /**
     * Returns the value of the '<em><b>Value</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Value</em>' attribute.
     * @see #setValue(int)
     * @see com.ibm.rdm.attribute.AttributePackage#getIntegerAttribute_Value()
     * @model extendedMetaData="kind='attribute' name='value'"
     * @generated
     */
    int getValue();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.IntegerAttribute#getValue <em>Value</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Value</em>' attribute.
     * @see #getValue()
     * @generated
     */
    void setValue(int value);

    /**
     * Unsets the value of the '{@link com.ibm.rdm.attribute.IntegerAttribute#getValue <em>Value</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #isSetValue()
     * @see #getValue()
     * @see #setValue(int)
     * @generated
     */
    void unsetValue();

    /**
     * Returns whether the value of the '{@link com.ibm.rdm.attribute.IntegerAttribute#getValue <em>Value</em>}' attribute is set.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return whether the value of the '<em>Value</em>' attribute is set.
     * @see #unsetValue()
     * @see #getValue()
     * @see #setValue(int)
     * @generated
     */
    boolean isSetValue();

} // IntegerAttribute
