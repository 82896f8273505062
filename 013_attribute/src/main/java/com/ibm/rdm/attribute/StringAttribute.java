package com.ibm.rdm.attribute;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>String Attribute</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.StringAttribute#getValue <em>Value</em>}</li>
 * </ul>
 * </p>
 * @see com.ibm.rdm.attribute.AttributePackage#getStringAttribute()
 * @model extendedMetaData="name='StringAttribute' kind='empty'"
 * @generated
 */
public interface StringAttribute extends Attribute {
    /**
     * Returns the value of the '<em><b>Value</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Value</em>' attribute.
     * @see #setValue(String)
     * @see com.ibm.rdm.attribute.AttributePackage#getStringAttribute_Value()
     * @model extendedMetaData="kind='attribute' name='value'"
     * @generated
     */
    String getValue();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.StringAttribute#getValue <em>Value</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Value</em>' attribute.
     * @see #getValue()
     * @generated
     */
    void setValue(String value);

} // StringAttribute
