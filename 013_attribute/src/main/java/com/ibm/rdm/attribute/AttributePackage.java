package com.ibm.rdm.attribute;

import com.ibm.rdm.base.BasePackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc --> The <b>Package</b> for the model. It contains accessors for the meta
 * objects to represent each class and each feature. <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.AttributeFactory
 * @model kind="package"
 * @generated
 */
public interface AttributePackage extends EPackage {
    /**
     * The package name.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    String eNAME = "attribute";

    /**
     * The package namespace URI.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    String eNS_URI = "http://schema.ibm.com/rdm/2008/Attribute";

    /**
     * The package namespace name.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    String eNS_PREFIX = "attribute";

    /**
     * The singleton instance of the package.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    AttributePackage eINSTANCE = com.ibm.rdm.attribute.impl.AttributePackageImpl.init();

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ATTRIBUTE = 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ATTRIBUTE__KEY = BasePackage.ANNOTATION_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ATTRIBUTE_FEATURE_COUNT = BasePackage.ANNOTATION_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ATTRIBUTE_GROUP = 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ATTRIBUTE_GROUP__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ATTRIBUTE_GROUP_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int BOOLEAN_ATTRIBUTE = 2;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int BOOLEAN_ATTRIBUTE__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int BOOLEAN_ATTRIBUTE__VALUE = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int BOOLEAN_ATTRIBUTE_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int COLLECTION_ATTRIBUTE = 3;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int COLLECTION_ATTRIBUTE__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int COLLECTION_ATTRIBUTE__VALUE = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int COLLECTION_ATTRIBUTE_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DATE_ATTRIBUTE = 4;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DATE_ATTRIBUTE__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DATE_ATTRIBUTE__VALUE = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DATE_ATTRIBUTE_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DECIMAL_ATTRIBUTE = 5;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DECIMAL_ATTRIBUTE__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DECIMAL_ATTRIBUTE__VALUE = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DECIMAL_ATTRIBUTE_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ENUMERATION_ATTRIBUTE = 7;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ENUMERATION_ATTRIBUTE__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ENUMERATION_ATTRIBUTE__VALUE = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int ENUMERATION_ATTRIBUTE_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int FLOAT_ATTRIBUTE = 8;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int FLOAT_ATTRIBUTE__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int FLOAT_ATTRIBUTE__VALUE = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int FLOAT_ATTRIBUTE_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int INTEGER_ATTRIBUTE = 9;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int INTEGER_ATTRIBUTE__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int INTEGER_ATTRIBUTE__VALUE = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int INTEGER_ATTRIBUTE_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int STRING_ATTRIBUTE = 10;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int STRING_ATTRIBUTE__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int STRING_ATTRIBUTE__VALUE = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int STRING_ATTRIBUTE_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int URI_ATTRIBUTE = 11;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int URI_ATTRIBUTE__KEY = ATTRIBUTE__KEY;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int URI_ATTRIBUTE__VALUE = ATTRIBUTE_FEATURE_COUNT + 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int URI_ATTRIBUTE_FEATURE_COUNT = ATTRIBUTE_FEATURE_COUNT + 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT = 6;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__MIXED = 0;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__ATTRIBUTE_GROUP = 3;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__BOOLEAN_ATTRIBUTE = 4;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__COLLECTION_ATTRIBUTE = 5;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__DATE_ATTRIBUTE = 6;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__DECIMAL_ATTRIBUTE = 7;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE = 8;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__FLOAT_ATTRIBUTE = 9;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__INTEGER_ATTRIBUTE = 10;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__STRING_ATTRIBUTE = 11;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT__URI_ATTRIBUTE = 12;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    int DOCUMENT_ROOT_FEATURE_COUNT = 13;

    /**
     * Returns the meta object for '<em>Attribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getAttribute();

    /**
     * Returns the meta object for '<em>Attribute_Key</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getAttribute_Key();

    /**
     * Returns the meta object for '<em>AttributeGroup</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getAttributeGroup();

    /**
     * Returns the meta object for '<em>BooleanAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getBooleanAttribute();

    /**
     * Returns the meta object for '<em>BooleanAttribute_Value</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getBooleanAttribute_Value();

    /**
     * Returns the meta object for '<em>CollectionAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getCollectionAttribute();

    /**
     * Returns the meta object for '<em>CollectionAttribute_Value</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getCollectionAttribute_Value();

    /**
     * Returns the meta object for '<em>DateAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getDateAttribute();

    /**
     * Returns the meta object for '<em>DateAttribute_Value</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getDateAttribute_Value();

    /**
     * Returns the meta object for '<em>DecimalAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getDecimalAttribute();

    /**
     * Returns the meta object for '<em>DecimalAttribute_Value</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getDecimalAttribute_Value();

    /**
     * Returns the meta object for '<em>EnumerationAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getEnumerationAttribute();

    /**
     * Returns the meta object for '<em>EnumerationAttribute_Value</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getEnumerationAttribute_Value();

    /**
     * Returns the meta object for '<em>FloatAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getFloatAttribute();

    /**
     * Returns the meta object for '<em>FloatAttribute_Value</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getFloatAttribute_Value();

    /**
     * Returns the meta object for '<em>IntegerAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getIntegerAttribute();

    /**
     * Returns the meta object for '<em>IntegerAttribute_Value</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getIntegerAttribute_Value();

    /**
     * Returns the meta object for '<em>StringAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getStringAttribute();

    /**
     * Returns the meta object for '<em>StringAttribute_Value</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getStringAttribute_Value();

    /**
     * Returns the meta object for '<em>URIAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getURIAttribute();

    /**
     * Returns the meta object for '<em>URIAttribute_Value</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getURIAttribute_Value();

    /**
     * Returns the meta object for '<em>DocumentRoot</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EClass getDocumentRoot();

    /**
     * Returns the meta object for '<em>DocumentRoot_Mixed</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EAttribute getDocumentRoot_Mixed();

    /**
     * Returns the meta object for '<em>DocumentRoot_XMLNSPrefixMap</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_XMLNSPrefixMap();

    /**
     * Returns the meta object for '<em>DocumentRoot_XSISchemaLocation</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_XSISchemaLocation();

    /**
     * Returns the meta object for '<em>DocumentRoot_AttributeGroup</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_AttributeGroup();

    /**
     * Returns the meta object for '<em>DocumentRoot_BooleanAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_BooleanAttribute();

    /**
     * Returns the meta object for '<em>DocumentRoot_CollectionAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_CollectionAttribute();

    /**
     * Returns the meta object for '<em>DocumentRoot_DateAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_DateAttribute();

    /**
     * Returns the meta object for '<em>DocumentRoot_DecimalAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_DecimalAttribute();

    /**
     * Returns the meta object for '<em>DocumentRoot_EnumerationAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_EnumerationAttribute();

    /**
     * Returns the meta object for '<em>DocumentRoot_FloatAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_FloatAttribute();

    /**
     * Returns the meta object for '<em>DocumentRoot_IntegerAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_IntegerAttribute();

    /**
     * Returns the meta object for '<em>DocumentRoot_StringAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_StringAttribute();

    /**
     * Returns the meta object for '<em>DocumentRoot_URIAttribute</em>'.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    EReference getDocumentRoot_URIAttribute();

    /**
     * Returns the factory that creates the instances of the model.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    AttributeFactory getAttributeFactory();

    /**
     * <!-- begin-user-doc --> Defines literals for the meta objects that represent each class and
     * each feature. <!-- end-user-doc -->
     * @generated
     */
    interface Literals {
        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass ATTRIBUTE = eINSTANCE.getAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute ATTRIBUTE__KEY = eINSTANCE.getAttribute_Key();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass ATTRIBUTE_GROUP = eINSTANCE.getAttributeGroup();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass BOOLEAN_ATTRIBUTE = eINSTANCE.getBooleanAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute BOOLEAN_ATTRIBUTE__VALUE = eINSTANCE.getBooleanAttribute_Value();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass COLLECTION_ATTRIBUTE = eINSTANCE.getCollectionAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute COLLECTION_ATTRIBUTE__VALUE = eINSTANCE.getCollectionAttribute_Value();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass DATE_ATTRIBUTE = eINSTANCE.getDateAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute DATE_ATTRIBUTE__VALUE = eINSTANCE.getDateAttribute_Value();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass DECIMAL_ATTRIBUTE = eINSTANCE.getDecimalAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute DECIMAL_ATTRIBUTE__VALUE = eINSTANCE.getDecimalAttribute_Value();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass ENUMERATION_ATTRIBUTE = eINSTANCE.getEnumerationAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute ENUMERATION_ATTRIBUTE__VALUE = eINSTANCE.getEnumerationAttribute_Value();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass FLOAT_ATTRIBUTE = eINSTANCE.getFloatAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute FLOAT_ATTRIBUTE__VALUE = eINSTANCE.getFloatAttribute_Value();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass INTEGER_ATTRIBUTE = eINSTANCE.getIntegerAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute INTEGER_ATTRIBUTE__VALUE = eINSTANCE.getIntegerAttribute_Value();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass STRING_ATTRIBUTE = eINSTANCE.getStringAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute STRING_ATTRIBUTE__VALUE = eINSTANCE.getStringAttribute_Value();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass URI_ATTRIBUTE = eINSTANCE.getURIAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute URI_ATTRIBUTE__VALUE = eINSTANCE.getURIAttribute_Value();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__ATTRIBUTE_GROUP = eINSTANCE.getDocumentRoot_AttributeGroup();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__BOOLEAN_ATTRIBUTE = eINSTANCE.getDocumentRoot_BooleanAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__COLLECTION_ATTRIBUTE = eINSTANCE.getDocumentRoot_CollectionAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__DATE_ATTRIBUTE = eINSTANCE.getDocumentRoot_DateAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__DECIMAL_ATTRIBUTE = eINSTANCE.getDocumentRoot_DecimalAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE = eINSTANCE.getDocumentRoot_EnumerationAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__FLOAT_ATTRIBUTE = eINSTANCE.getDocumentRoot_FloatAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__INTEGER_ATTRIBUTE = eINSTANCE.getDocumentRoot_IntegerAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__STRING_ATTRIBUTE = eINSTANCE.getDocumentRoot_StringAttribute();

        /**
         * <!-- begin-user-doc --> <!-- end-user-doc -->
         * @generated
         */
        EReference DOCUMENT_ROOT__URI_ATTRIBUTE = eINSTANCE.getDocumentRoot_URIAttribute();

    }

} // AttributePackage
