package com.ibm.rdm.attribute.impl;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.attribute.AttributePackage;
import com.ibm.rdm.attribute.BooleanAttribute;
import com.ibm.rdm.attribute.CollectionAttribute;
import com.ibm.rdm.attribute.DateAttribute;
import com.ibm.rdm.attribute.DecimalAttribute;
import com.ibm.rdm.attribute.DocumentRoot;
import com.ibm.rdm.attribute.EnumerationAttribute;
import com.ibm.rdm.attribute.FloatAttribute;
import com.ibm.rdm.attribute.IntegerAttribute;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.attribute.URIAttribute;
import com.ibm.rdm.attribute.style.StylePackage;
import com.ibm.rdm.attribute.style.impl.StylePackageImpl;
import com.ibm.rdm.base.BasePackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * <!-- begin-user-doc --> An implementation of the model <b>Package</b>. <!-- end-user-doc -->
 * @generated
 */
public class AttributePackageImpl extends EPackageImpl implements AttributePackage {
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass attributeEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass attributeGroupEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass booleanAttributeEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass collectionAttributeEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass dateAttributeEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass decimalAttributeEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass documentRootEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass enumerationAttributeEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass floatAttributeEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass integerAttributeEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass stringAttributeEClass = null;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private EClass uRIAttributeEClass = null;

    /**
     * Creates an instance of the model <b>Package</b>, registered with
     * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package package URI
     * value.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see com.ibm.rdm.attribute.AttributePackage#eNS_URI
     * @see #init()
     * @generated
     */
    private AttributePackageImpl() {
        super(eNS_URI, AttributeFactory.eINSTANCE);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private static boolean isInited = false;

    /**
     * Creates, registers, and initializes the <b>Package</b> for this model, and for any others
     * upon which it depends. Simple dependencies are satisfied by calling this method on all
     * dependent packages before doing anything else. This method drives initialization for
     * interdependent packages directly, in parallel with this package, itself.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #eNS_URI
     * @see #createPackageContents()
     * @see #initializePackageContents()
     * @generated
     */
    public static AttributePackage init() {
        if (isInited) return (AttributePackage)EPackage.Registry.INSTANCE.getEPackage(AttributePackage.eNS_URI);

        // Obtain or create and register package
        AttributePackageImpl theAttributePackage = (AttributePackageImpl)(EPackage.Registry.INSTANCE.getEPackage(eNS_URI) instanceof AttributePackageImpl ? EPackage.Registry.INSTANCE.getEPackage(eNS_URI) : new AttributePackageImpl());

        isInited = true;

        // Initialize simple dependencies
        BasePackage.eINSTANCE.eClass();
        XMLTypePackage.eINSTANCE.eClass();

        // Obtain or create and register interdependencies
        StylePackageImpl theStylePackage = (StylePackageImpl)(EPackage.Registry.INSTANCE.getEPackage(StylePackage.eNS_URI) instanceof StylePackageImpl ? EPackage.Registry.INSTANCE.getEPackage(StylePackage.eNS_URI) : StylePackage.eINSTANCE);

        // Create package meta-data objects
        theAttributePackage.createPackageContents();
        theStylePackage.createPackageContents();

        // Initialize created meta-data
        theAttributePackage.initializePackageContents();
        theStylePackage.initializePackageContents();

        // Mark meta-data to indicate it can't be changed
        theAttributePackage.freeze();

        return theAttributePackage;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getAttribute() {
        return attributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getAttribute_Key() {
        return (EAttribute)attributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getAttributeGroup() {
        return attributeGroupEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getBooleanAttribute() {
        return booleanAttributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getBooleanAttribute_Value() {
        return (EAttribute)booleanAttributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getCollectionAttribute() {
        return collectionAttributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getCollectionAttribute_Value() {
        return (EAttribute)collectionAttributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getDateAttribute() {
        return dateAttributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getDateAttribute_Value() {
        return (EAttribute)dateAttributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getDecimalAttribute() {
        return decimalAttributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getDecimalAttribute_Value() {
        return (EAttribute)decimalAttributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getEnumerationAttribute() {
        return enumerationAttributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getEnumerationAttribute_Value() {
        return (EAttribute)enumerationAttributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getFloatAttribute() {
        return floatAttributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getFloatAttribute_Value() {
        return (EAttribute)floatAttributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getIntegerAttribute() {
        return integerAttributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getIntegerAttribute_Value() {
        return (EAttribute)integerAttributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getStringAttribute() {
        return stringAttributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getStringAttribute_Value() {
        return (EAttribute)stringAttributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getURIAttribute() {
        return uRIAttributeEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getURIAttribute_Value() {
        return (EAttribute)uRIAttributeEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EClass getDocumentRoot() {
        return documentRootEClass;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EAttribute getDocumentRoot_Mixed() {
        return (EAttribute)documentRootEClass.getEStructuralFeatures().get(0);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_XMLNSPrefixMap() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(1);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_XSISchemaLocation() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(2);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_AttributeGroup() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(3);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_BooleanAttribute() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(4);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_CollectionAttribute() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(5);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_DateAttribute() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(6);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_DecimalAttribute() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(7);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_EnumerationAttribute() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(8);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_FloatAttribute() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(9);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_IntegerAttribute() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(10);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_StringAttribute() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(11);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EReference getDocumentRoot_URIAttribute() {
        return (EReference)documentRootEClass.getEStructuralFeatures().get(12);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public AttributeFactory getAttributeFactory() {
        return (AttributeFactory)getEFactoryInstance();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private boolean isCreated = false;

    /**
     * Creates the meta-model objects for the package. This method is guarded to have no affect on
     * any invocation but its first.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void createPackageContents() {
        if (isCreated) return;
        isCreated = true;

        // Create classes and their features
        attributeEClass = createEClass(ATTRIBUTE);
        createEAttribute(attributeEClass, ATTRIBUTE__KEY);

        attributeGroupEClass = createEClass(ATTRIBUTE_GROUP);

        booleanAttributeEClass = createEClass(BOOLEAN_ATTRIBUTE);
        createEAttribute(booleanAttributeEClass, BOOLEAN_ATTRIBUTE__VALUE);

        collectionAttributeEClass = createEClass(COLLECTION_ATTRIBUTE);
        createEAttribute(collectionAttributeEClass, COLLECTION_ATTRIBUTE__VALUE);

        dateAttributeEClass = createEClass(DATE_ATTRIBUTE);
        createEAttribute(dateAttributeEClass, DATE_ATTRIBUTE__VALUE);

        decimalAttributeEClass = createEClass(DECIMAL_ATTRIBUTE);
        createEAttribute(decimalAttributeEClass, DECIMAL_ATTRIBUTE__VALUE);

        documentRootEClass = createEClass(DOCUMENT_ROOT);
        createEAttribute(documentRootEClass, DOCUMENT_ROOT__MIXED);
        createEReference(documentRootEClass, DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
        createEReference(documentRootEClass, DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
        createEReference(documentRootEClass, DOCUMENT_ROOT__ATTRIBUTE_GROUP);
        createEReference(documentRootEClass, DOCUMENT_ROOT__BOOLEAN_ATTRIBUTE);
        createEReference(documentRootEClass, DOCUMENT_ROOT__COLLECTION_ATTRIBUTE);
        createEReference(documentRootEClass, DOCUMENT_ROOT__DATE_ATTRIBUTE);
        createEReference(documentRootEClass, DOCUMENT_ROOT__DECIMAL_ATTRIBUTE);
        createEReference(documentRootEClass, DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE);
        createEReference(documentRootEClass, DOCUMENT_ROOT__FLOAT_ATTRIBUTE);
        createEReference(documentRootEClass, DOCUMENT_ROOT__INTEGER_ATTRIBUTE);
        createEReference(documentRootEClass, DOCUMENT_ROOT__STRING_ATTRIBUTE);
        createEReference(documentRootEClass, DOCUMENT_ROOT__URI_ATTRIBUTE);

        enumerationAttributeEClass = createEClass(ENUMERATION_ATTRIBUTE);
        createEAttribute(enumerationAttributeEClass, ENUMERATION_ATTRIBUTE__VALUE);

        floatAttributeEClass = createEClass(FLOAT_ATTRIBUTE);
        createEAttribute(floatAttributeEClass, FLOAT_ATTRIBUTE__VALUE);

        integerAttributeEClass = createEClass(INTEGER_ATTRIBUTE);
        createEAttribute(integerAttributeEClass, INTEGER_ATTRIBUTE__VALUE);

        stringAttributeEClass = createEClass(STRING_ATTRIBUTE);
        createEAttribute(stringAttributeEClass, STRING_ATTRIBUTE__VALUE);

        uRIAttributeEClass = createEClass(URI_ATTRIBUTE);
        createEAttribute(uRIAttributeEClass, URI_ATTRIBUTE__VALUE);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    private boolean isInitialized = false;

    /**
     * Complete the initialization of the package and its meta-model. This method is guarded to
     * have no affect on any invocation but its first.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void initializePackageContents() {
        if (isInitialized) return;
        isInitialized = true;

        // Initialize package
        setName(eNAME);
        setNsPrefix(eNS_PREFIX);
        setNsURI(eNS_URI);

        // Obtain other dependent packages
        BasePackage theBasePackage = (BasePackage)EPackage.Registry.INSTANCE.getEPackage(BasePackage.eNS_URI);
        XMLTypePackage theXMLTypePackage = (XMLTypePackage)EPackage.Registry.INSTANCE.getEPackage(XMLTypePackage.eNS_URI);

        // Add supertypes to classes
        attributeEClass.getESuperTypes().add(theBasePackage.getAnnotation());
        attributeGroupEClass.getESuperTypes().add(this.getAttribute());
        booleanAttributeEClass.getESuperTypes().add(this.getAttribute());
        collectionAttributeEClass.getESuperTypes().add(this.getAttribute());
        dateAttributeEClass.getESuperTypes().add(this.getAttribute());
        decimalAttributeEClass.getESuperTypes().add(this.getAttribute());
        enumerationAttributeEClass.getESuperTypes().add(this.getAttribute());
        floatAttributeEClass.getESuperTypes().add(this.getAttribute());
        integerAttributeEClass.getESuperTypes().add(this.getAttribute());
        stringAttributeEClass.getESuperTypes().add(this.getAttribute());
        uRIAttributeEClass.getESuperTypes().add(this.getAttribute());

        // Initialize classes and features; add operations and parameters
        initEClass(attributeEClass, Attribute.class, "Attribute", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getAttribute_Key(), theXMLTypePackage.getString(), "key", null, 0, 1, Attribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(attributeGroupEClass, AttributeGroup.class, "AttributeGroup", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

        initEClass(booleanAttributeEClass, BooleanAttribute.class, "BooleanAttribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getBooleanAttribute_Value(), theXMLTypePackage.getBoolean(), "value", null, 0, 1, BooleanAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(collectionAttributeEClass, CollectionAttribute.class, "CollectionAttribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getCollectionAttribute_Value(), theXMLTypePackage.getString(), "value", null, 0, 1, CollectionAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(dateAttributeEClass, DateAttribute.class, "DateAttribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getDateAttribute_Value(), theXMLTypePackage.getDate(), "value", null, 0, 1, DateAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(decimalAttributeEClass, DecimalAttribute.class, "DecimalAttribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getDecimalAttribute_Value(), theXMLTypePackage.getDecimal(), "value", null, 0, 1, DecimalAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getDocumentRoot_Mixed(), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage.getEStringToStringMapEntry(), null, "xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_AttributeGroup(), this.getAttributeGroup(), null, "attributeGroup", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_BooleanAttribute(), this.getBooleanAttribute(), null, "booleanAttribute", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_CollectionAttribute(), this.getCollectionAttribute(), null, "CollectionAttribute", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_DateAttribute(), this.getDateAttribute(), null, "dateAttribute", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_DecimalAttribute(), this.getDecimalAttribute(), null, "decimalAttribute", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_EnumerationAttribute(), this.getEnumerationAttribute(), null, "enumerationAttribute", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_FloatAttribute(), this.getFloatAttribute(), null, "floatAttribute", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_IntegerAttribute(), this.getIntegerAttribute(), null, "integerAttribute", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_StringAttribute(), this.getStringAttribute(), null, "stringAttribute", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEReference(getDocumentRoot_URIAttribute(), this.getURIAttribute(), null, "URIAttribute", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

        initEClass(enumerationAttributeEClass, EnumerationAttribute.class, "EnumerationAttribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getEnumerationAttribute_Value(), theXMLTypePackage.getString(), "value", null, 0, 1, EnumerationAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(floatAttributeEClass, FloatAttribute.class, "FloatAttribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getFloatAttribute_Value(), theXMLTypePackage.getFloat(), "value", null, 0, 1, FloatAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(integerAttributeEClass, IntegerAttribute.class, "IntegerAttribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getIntegerAttribute_Value(), theXMLTypePackage.getInt(), "value", null, 0, 1, IntegerAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(stringAttributeEClass, StringAttribute.class, "StringAttribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getStringAttribute_Value(), theXMLTypePackage.getString(), "value", null, 0, 1, StringAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(uRIAttributeEClass, URIAttribute.class, "URIAttribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getURIAttribute_Value(), theXMLTypePackage.getAnyURI(), "value", null, 0, 1, URIAttribute.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        // Create resource
        createResource(eNS_URI);

        // Create annotations
        // http:///org/eclipse/emf/ecore/util/ExtendedMetaData
        createExtendedMetaDataAnnotations();
    }

    /**
     * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    protected void createExtendedMetaDataAnnotations() {
        String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";
        addAnnotation
          (attributeEClass,
           source,
           new String[] {
             "name", "Attribute",
             "kind", "empty"
           });
        addAnnotation
          (getAttribute_Key(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "key"
           });
        addAnnotation
          (attributeGroupEClass,
           source,
           new String[] {
             "name", "AttributeGroup",
             "kind", "empty"
           });
        addAnnotation
          (booleanAttributeEClass,
           source,
           new String[] {
             "name", "BooleanAttribute",
             "kind", "empty"
           });
        addAnnotation
          (getBooleanAttribute_Value(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "value"
           });
        addAnnotation
          (collectionAttributeEClass,
           source,
           new String[] {
             "name", "CollectionAttribute",
             "kind", "empty"
           });
        addAnnotation
          (getCollectionAttribute_Value(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "value"
           });
        addAnnotation
          (dateAttributeEClass,
           source,
           new String[] {
             "name", "DateAttribute",
             "kind", "empty"
           });
        addAnnotation
          (getDateAttribute_Value(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "value"
           });
        addAnnotation
          (decimalAttributeEClass,
           source,
           new String[] {
             "name", "DecimalAttribute",
             "kind", "empty"
           });
        addAnnotation
          (getDecimalAttribute_Value(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "value"
           });
        addAnnotation
          (enumerationAttributeEClass,
           source,
           new String[] {
             "name", "EnumerationAttribute",
             "kind", "empty"
           });
        addAnnotation
          (getEnumerationAttribute_Value(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "value"
           });
        addAnnotation
          (floatAttributeEClass,
           source,
           new String[] {
             "name", "FloatAttribute",
             "kind", "empty"
           });
        addAnnotation
          (getFloatAttribute_Value(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "value"
           });
        addAnnotation
          (integerAttributeEClass,
           source,
           new String[] {
             "name", "IntegerAttribute",
             "kind", "empty"
           });
        addAnnotation
          (getIntegerAttribute_Value(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "value"
           });
        addAnnotation
          (stringAttributeEClass,
           source,
           new String[] {
             "name", "StringAttribute",
             "kind", "empty"
           });
        addAnnotation
          (getStringAttribute_Value(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "value"
           });
        addAnnotation
          (uRIAttributeEClass,
           source,
           new String[] {
             "name", "URIAttribute",
             "kind", "empty"
           });
        addAnnotation
          (getURIAttribute_Value(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "value"
           });
        addAnnotation
          (documentRootEClass,
           source,
           new String[] {
             "name", "",
             "kind", "mixed"
           });
        addAnnotation
          (getDocumentRoot_Mixed(),
           source,
           new String[] {
             "kind", "elementWildcard",
             "name", ":mixed"
           });
        addAnnotation
          (getDocumentRoot_XMLNSPrefixMap(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "xmlns:prefix"
           });
        addAnnotation
          (getDocumentRoot_XSISchemaLocation(),
           source,
           new String[] {
             "kind", "attribute",
             "name", "xsi:schemaLocation"
           });
        addAnnotation
          (getDocumentRoot_AttributeGroup(),
           source,
           new String[] {
             "kind", "element",
             "name", "attributeGroup",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
        addAnnotation
          (getDocumentRoot_BooleanAttribute(),
           source,
           new String[] {
             "kind", "element",
             "name", "booleanAttribute",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
        addAnnotation
          (getDocumentRoot_CollectionAttribute(),
           source,
           new String[] {
             "kind", "element",
             "name", "CollectionAttribute",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
        addAnnotation
          (getDocumentRoot_DateAttribute(),
           source,
           new String[] {
             "kind", "element",
             "name", "dateAttribute",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
        addAnnotation
          (getDocumentRoot_DecimalAttribute(),
           source,
           new String[] {
             "kind", "element",
             "name", "decimalAttribute",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
        addAnnotation
          (getDocumentRoot_EnumerationAttribute(),
           source,
           new String[] {
             "kind", "element",
             "name", "enumerationAttribute",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
        addAnnotation
          (getDocumentRoot_FloatAttribute(),
           source,
           new String[] {
             "kind", "element",
             "name", "floatAttribute",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
        addAnnotation
          (getDocumentRoot_IntegerAttribute(),
           source,
           new String[] {
             "kind", "element",
             "name", "integerAttribute",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
        addAnnotation
          (getDocumentRoot_StringAttribute(),
           source,
           new String[] {
             "kind", "element",
             "name", "stringAttribute",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
        addAnnotation
          (getDocumentRoot_URIAttribute(),
           source,
           new String[] {
             "kind", "element",
             "name", "URIAttribute",
             "namespace", "##targetNamespace",
             "affiliation", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation"
           });
    }

} // AttributePackageImpl
