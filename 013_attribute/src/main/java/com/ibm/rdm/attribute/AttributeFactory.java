package com.ibm.rdm.attribute;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc --> The <b>Factory</b> for the model. It provides a create method for each
 * non-abstract class of the model. <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.AttributePackage
 * @generated
 */
public interface AttributeFactory extends EFactory {
    /**
     * The singleton instance of the factory.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    AttributeFactory eINSTANCE = com.ibm.rdm.attribute.impl.AttributeFactoryImpl.init();

    /**
     * Returns a new object of class '<em>AttributeGroup</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>AttributeGroup</em>'.
     * @generated
     */
    AttributeGroup createAttributeGroup();

    /**
     * Returns a new object of class '<em>BooleanAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>BooleanAttribute</em>'.
     * @generated
     */
    BooleanAttribute createBooleanAttribute();

    /**
     * Returns a new object of class '<em>CollectionAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>CollectionAttribute</em>'.
     * @generated
     */
    CollectionAttribute createCollectionAttribute();

    /**
     * Returns a new object of class '<em>DateAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>DateAttribute</em>'.
     * @generated
     */
    DateAttribute createDateAttribute();

    /**
     * Returns a new object of class '<em>DecimalAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>DecimalAttribute</em>'.
     * @generated
     */
    DecimalAttribute createDecimalAttribute();

    /**
     * Returns a new object of class '<em>DocumentRoot</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>DocumentRoot</em>'.
     * @generated
     */
    DocumentRoot createDocumentRoot();

    /**
     * Returns a new object of class '<em>EnumerationAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>EnumerationAttribute</em>'.
     * @generated
     */
    EnumerationAttribute createEnumerationAttribute();

    /**
     * Returns a new object of class '<em>FloatAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>FloatAttribute</em>'.
     * @generated
     */
    FloatAttribute createFloatAttribute();

    /**
     * Returns a new object of class '<em>IntegerAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>IntegerAttribute</em>'.
     * @generated
     */
    IntegerAttribute createIntegerAttribute();

    /**
     * Returns a new object of class '<em>StringAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>StringAttribute</em>'.
     * @generated
     */
    StringAttribute createStringAttribute();

    /**
     * Returns a new object of class '<em>URIAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return a new object of class '<em>URIAttribute</em>'.
     * @generated
     */
    URIAttribute createURIAttribute();

    /**
     * Returns the package supported by this factory.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the package supported by this factory.
     * @generated
     */
    AttributePackage getAttributePackage();

} // AttributeFactory
