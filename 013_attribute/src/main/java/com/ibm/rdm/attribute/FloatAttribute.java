package com.ibm.rdm.attribute;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Float Attribute</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.FloatAttribute#getValue <em>Value</em>}</li>
 * </ul>
 * </p>
 * @see com.ibm.rdm.attribute.AttributePackage#getFloatAttribute()
 * @model extendedMetaData="name='FloatAttribute' kind='empty'"
 * @generated
 */
public interface FloatAttribute extends Attribute {
    /**
     * Returns the value of the '<em><b>Value</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Value</em>' attribute.
     * @see #setValue(float)
     * @see com.ibm.rdm.attribute.AttributePackage#getFloatAttribute_Value()
     * @model extendedMetaData="kind='attribute' name='value'"
     * @generated
     */
    float getValue();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.FloatAttribute#getValue <em>Value</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Value</em>' attribute.
     * @see #getValue()
     * @generated
     */
    void setValue(float value);

    /**
     * Unsets the value of the '{@link com.ibm.rdm.attribute.FloatAttribute#getValue <em>Value</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #isSetValue()
     * @see #getValue()
     * @see #setValue(float)
     * @generated
     */
    void unsetValue();

    /**
     * Returns whether the value of the '{@link com.ibm.rdm.attribute.FloatAttribute#getValue <em>Value</em>}' attribute is set.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return whether the value of the '<em>Value</em>' attribute is set.
     * @see #unsetValue()
     * @see #getValue()
     * @see #setValue(float)
     * @generated
     */
    boolean isSetValue();

} // FloatAttribute
