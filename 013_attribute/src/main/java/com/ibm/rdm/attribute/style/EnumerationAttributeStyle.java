package com.ibm.rdm.attribute.style;

import org.eclipse.emf.common.util.EList;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>EnumerationAttributeStyle</b></em>'.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.style.StylePackage#getEnumerationAttributeStyle()
 * @model extendedMetaData="name='EnumerationAttributeStyle' kind='elementOnly'"
 * @generated
 */
public interface EnumerationAttributeStyle extends AttributeStyle {
    /**
     * Returns the value of the '<em><b>Literals</b></em>' containment reference list.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Literals</em>' containment reference list.
     * @see com.ibm.rdm.attribute.style.StylePackage#getEnumerationAttributeStyle_Literals()
     * @generated
     */
    EList<EnumerationLiteralStyle> getLiterals();

    /**
     * Returns the value of the '<em><b>Default</b></em>' reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Default</em>' reference.
     * @see com.ibm.rdm.attribute.style.StylePackage#getEnumerationAttributeStyle_Default()
     * @generated
     */
    EnumerationLiteralStyle getDefault();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.EnumerationAttributeStyle#getDefault <em>Default</em>}' reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Default</em>' reference.
     * @see #getDefault()
     * @generated
     */
    void setDefault(EnumerationLiteralStyle value);

} // EnumerationAttributeStyle
