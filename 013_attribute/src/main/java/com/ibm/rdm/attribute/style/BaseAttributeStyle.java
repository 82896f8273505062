package com.ibm.rdm.attribute.style;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>BaseAttributeStyle</b></em>'.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.style.StylePackage#getBaseAttributeStyle()
 * @model abstract="true" extendedMetaData="name='BaseAttributeStyle' kind='empty'"
 * @generated
 */
public interface BaseAttributeStyle extends EObject {
    /**
     * Returns the value of the '<em><b>Description</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Description</em>' attribute.
     * @see com.ibm.rdm.attribute.style.StylePackage#getBaseAttributeStyle_Description()
     * @generated
     */
    String getDescription();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.BaseAttributeStyle#getDescription <em>Description</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Description</em>' attribute.
     * @see #getDescription()
     * @generated
     */
    void setDescription(String value);

    /**
     * Returns the value of the '<em><b>DisplayName</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>DisplayName</em>' attribute.
     * @see com.ibm.rdm.attribute.style.StylePackage#getBaseAttributeStyle_DisplayName()
     * @generated
     */
    String getDisplayName();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.BaseAttributeStyle#getDisplayName <em>DisplayName</em>}' attribute.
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
     * @see com.ibm.rdm.attribute.style.StylePackage#getBaseAttributeStyle_Id()
     * @generated
     */
    String getId();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.BaseAttributeStyle#getId <em>Id</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Id</em>' attribute.
     * @see #getId()
     * @generated
     */
    void setId(String value);

} // BaseAttributeStyle
