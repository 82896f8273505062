package com.ibm.rdm.attribute;

import java.math.BigDecimal;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Decimal Attribute</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.DecimalAttribute#getValue <em>Value</em>}</li>
 * </ul>
 * </p>
 * @see com.ibm.rdm.attribute.AttributePackage#getDecimalAttribute()
 * @model extendedMetaData="name='DecimalAttribute' kind='empty'"
 * @generated
 */
public interface DecimalAttribute extends Attribute {
    /**
     * Returns the value of the '<em><b>Value</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Value</em>' attribute.
     * @see #setValue(BigDecimal)
     * @see com.ibm.rdm.attribute.AttributePackage#getDecimalAttribute_Value()
     * @model extendedMetaData="kind='attribute' name='value'"
     * @generated
     */
    BigDecimal getValue();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DecimalAttribute#getValue <em>Value</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Value</em>' attribute.
     * @see #getValue()
     * @generated
     */
    void setValue(BigDecimal value);

} // DecimalAttribute
