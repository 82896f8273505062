package com.ibm.rdm.attribute;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Date Attribute</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.DateAttribute#getValue <em>Value</em>}</li>
 * </ul>
 * </p>
 * @see com.ibm.rdm.attribute.AttributePackage#getDateAttribute()
 * @model extendedMetaData="name='DateAttribute' kind='empty'"
 * @generated
 */
public interface DateAttribute extends Attribute {
    /**
     * Returns the value of the '<em><b>Value</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Value</em>' attribute.
     * @see #setValue(XMLGregorianCalendar)
     * @see com.ibm.rdm.attribute.AttributePackage#getDateAttribute_Value()
     * @model extendedMetaData="kind='attribute' name='value'"
     * @generated
     */
    XMLGregorianCalendar getValue();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DateAttribute#getValue <em>Value</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Value</em>' attribute.
     * @see #getValue()
     * @generated
     */
    void setValue(XMLGregorianCalendar value);

} // DateAttribute
