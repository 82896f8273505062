package com.ibm.rdm.attribute.style;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>DocumentRoot</b></em>'.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.style.StylePackage#getDocumentRoot()
 * @model extendedMetaData="name='' kind='mixed'"
 * @generated
 */
public interface DocumentRoot extends EObject {
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see com.ibm.rdm.attribute.style.StylePackage#getDocumentRoot_Mixed()
     * @generated
     */
    FeatureMap getMixed();

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see com.ibm.rdm.attribute.style.StylePackage#getDocumentRoot_XMLNSPrefixMap()
     * @generated
     */
    EMap<String, String> getXMLNSPrefixMap();

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see com.ibm.rdm.attribute.style.StylePackage#getDocumentRoot_XSISchemaLocation()
     * @generated
     */
    EMap<String, String> getXSISchemaLocation();

    /**
     * Returns the value of the '<em><b>AttributeGroupStyle</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>AttributeGroupStyle</em>' containment reference.
     * @see com.ibm.rdm.attribute.style.StylePackage#getDocumentRoot_AttributeGroupStyle()
     * @generated
     */
    AttributeGroupStyle getAttributeGroupStyle();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.DocumentRoot#getAttributeGroupStyle <em>AttributeGroupStyle</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>AttributeGroupStyle</em>' containment reference.
     * @see #getAttributeGroupStyle()
     * @generated
     */
    void setAttributeGroupStyle(AttributeGroupStyle value);

    /**
     * Returns the value of the '<em><b>AttributeStyle</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>AttributeStyle</em>' containment reference.
     * @see com.ibm.rdm.attribute.style.StylePackage#getDocumentRoot_AttributeStyle()
     * @generated
     */
    AttributeStyle getAttributeStyle();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.DocumentRoot#getAttributeStyle <em>AttributeStyle</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>AttributeStyle</em>' containment reference.
     * @see #getAttributeStyle()
     * @generated
     */
    void setAttributeStyle(AttributeStyle value);

    /**
     * Returns the value of the '<em><b>EnumerationAttributeStyle</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>EnumerationAttributeStyle</em>' containment reference.
     * @see com.ibm.rdm.attribute.style.StylePackage#getDocumentRoot_EnumerationAttributeStyle()
     * @generated
     */
    EnumerationAttributeStyle getEnumerationAttributeStyle();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.DocumentRoot#getEnumerationAttributeStyle <em>EnumerationAttributeStyle</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>EnumerationAttributeStyle</em>' containment reference.
     * @see #getEnumerationAttributeStyle()
     * @generated
     */
    void setEnumerationAttributeStyle(EnumerationAttributeStyle value);

    /**
     * Returns the value of the '<em><b>EnumerationLiteralStyle</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>EnumerationLiteralStyle</em>' containment reference.
     * @see com.ibm.rdm.attribute.style.StylePackage#getDocumentRoot_EnumerationLiteralStyle()
     * @generated
     */
    EnumerationLiteralStyle getEnumerationLiteralStyle();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.DocumentRoot#getEnumerationLiteralStyle <em>EnumerationLiteralStyle</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>EnumerationLiteralStyle</em>' containment reference.
     * @see #getEnumerationLiteralStyle()
     * @generated
     */
    void setEnumerationLiteralStyle(EnumerationLiteralStyle value);

    /**
     * Returns the value of the '<em><b>ValidContentType</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>ValidContentType</em>' containment reference.
     * @see com.ibm.rdm.attribute.style.StylePackage#getDocumentRoot_ValidContentType()
     * @generated
     */
    ValidContentType getValidContentType();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.DocumentRoot#getValidContentType <em>ValidContentType</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>ValidContentType</em>' containment reference.
     * @see #getValidContentType()
     * @generated
     */
    void setValidContentType(ValidContentType value);

} // DocumentRoot
