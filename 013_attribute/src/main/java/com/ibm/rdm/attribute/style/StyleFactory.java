package com.ibm.rdm.attribute.style;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc --> The <b>Factory</b> for the model. It provides a create method for each
 * non-abstract class of the model. <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.style.StylePackage
 * @generated
 */
public interface StyleFactory extends EFactory {
    /**
     * The singleton instance of the factory.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    StyleFactory eINSTANCE = com.ibm.rdm.attribute.style.impl.StyleFactoryImpl.init();

    /**
     * Returns a new object of class '<em>AttributeGroupStyle</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    AttributeGroupStyle createAttributeGroupStyle();

    /**
     * Returns a new object of class '<em>AttributeStyle</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    AttributeStyle createAttributeStyle();

    /**
     * Returns a new object of class '<em>DocumentRoot</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    DocumentRoot createDocumentRoot();

    /**
     * Returns a new object of class '<em>EnumerationAttributeStyle</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EnumerationAttributeStyle createEnumerationAttributeStyle();

    /**
     * Returns a new object of class '<em>EnumerationLiteralStyle</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EnumerationLiteralStyle createEnumerationLiteralStyle();

    /**
     * Returns a new object of class '<em>ValidContentType</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    ValidContentType createValidContentType();

    /**
     * Returns the package supported by this factory.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    StylePackage getStylePackage();

} // StyleFactory
