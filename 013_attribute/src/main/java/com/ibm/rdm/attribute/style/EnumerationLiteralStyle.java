package com.ibm.rdm.attribute.style;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>EnumerationLiteralStyle</b></em>'.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.style.StylePackage#getEnumerationLiteralStyle()
 * @model extendedMetaData="name='EnumerationLiteralStyle' kind='empty'"
 * @generated
 */
public interface EnumerationLiteralStyle extends EObject {
    /**
     * Returns the value of the '<em><b>DisplayName</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>DisplayName</em>' attribute.
     * @see com.ibm.rdm.attribute.style.StylePackage#getEnumerationLiteralStyle_DisplayName()
     * @generated
     */
    String getDisplayName();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.EnumerationLiteralStyle#getDisplayName <em>DisplayName</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>DisplayName</em>' attribute.
     * @see #getDisplayName()
     * @generated
     */
    void setDisplayName(String value);

    /**
     * Returns the value of the '<em><b>Id</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Id</em>' attribute.
     * @see com.ibm.rdm.attribute.style.StylePackage#getEnumerationLiteralStyle_Id()
     * @generated
     */
    String getId();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.EnumerationLiteralStyle#getId <em>Id</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Id</em>' attribute.
     * @see #getId()
     * @generated
     */
    void setId(String value);

    /**
     * Returns the value of the '<em><b>Enumeration</b></em>' container reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Enumeration</em>' container reference.
     * @see com.ibm.rdm.attribute.style.StylePackage#getEnumerationLiteralStyle_Enumeration()
     * @generated
     */
    EnumerationAttributeStyle getEnumeration();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.EnumerationLiteralStyle#getEnumeration <em>Enumeration</em>}' container reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Enumeration</em>' container reference.
     * @see #getEnumeration()
     * @generated
     */
    void setEnumeration(EnumerationAttributeStyle value);

    /**
     * <!-- begin-user-doc --> Returns the key under which attribute values of this style are
     * stored: the key of its enumeration. <!-- end-user-doc -->
     * @model kind="operation"
     * @generated
     */
    String getKey();

} // EnumerationLiteralStyle
