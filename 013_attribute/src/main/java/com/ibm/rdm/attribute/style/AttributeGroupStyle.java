package com.ibm.rdm.attribute.style;

import org.eclipse.emf.common.util.EList;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>AttributeGroupStyle</b></em>'.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeGroupStyle()
 * @model extendedMetaData="name='AttributeGroupStyle' kind='elementOnly'"
 * @generated
 */
public interface AttributeGroupStyle extends BaseAttributeStyle {
    /**
     * Returns the value of the '<em><b>ValidContentTypes</b></em>' containment reference list.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>ValidContentTypes</em>' containment reference list.
     * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeGroupStyle_ValidContentTypes()
     * @generated
     */
    EList<ValidContentType> getValidContentTypes();

    /**
     * Returns the value of the '<em><b>AttributeStyles</b></em>' containment reference list.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>AttributeStyles</em>' containment reference list.
     * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeGroupStyle_AttributeStyles()
     * @generated
     */
    EList<AttributeStyle> getAttributeStyles();

    /**
     * Returns the value of the '<em><b>Namespace</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Namespace</em>' attribute.
     * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeGroupStyle_Namespace()
     * @generated
     */
    String getNamespace();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.AttributeGroupStyle#getNamespace <em>Namespace</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Namespace</em>' attribute.
     * @see #getNamespace()
     * @generated
     */
    void setNamespace(String value);

} // AttributeGroupStyle
