package com.ibm.rdm.attribute.impl;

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

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc --> An implementation of the model <b>Factory</b>. <!-- end-user-doc -->
 * @generated
 */
public class AttributeFactoryImpl extends EFactoryImpl implements AttributeFactory {
    /**
     * Creates the default factory implementation. <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public static AttributeFactory init() {
        try {
            AttributeFactory theAttributeFactory = (AttributeFactory)EPackage.Registry.INSTANCE
                    .getEFactory("http://schema.ibm.com/rdm/2008/Attribute");
            if (theAttributeFactory != null) {
                return theAttributeFactory;
            }
        } catch (Exception exception) {
            EcorePlugin.INSTANCE.log(exception);
        }
        return new AttributeFactoryImpl();
    }

    /**
     * Creates an instance of the factory. <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public AttributeFactoryImpl() {
        super();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EObject create(EClass eClass) {
        switch (eClass.getClassifierID()) {
            case 1:
                return createAttributeGroup();
            case 2:
                return createBooleanAttribute();
            case 3:
                return createCollectionAttribute();
            case 4:
                return createDateAttribute();
            case 5:
                return createDecimalAttribute();
            case 6:
                return createDocumentRoot();
            case 7:
                return createEnumerationAttribute();
            case 8:
                return createFloatAttribute();
            case 9:
                return createIntegerAttribute();
            case 10:
                return createStringAttribute();
            case 11:
                return createURIAttribute();
            default:
                throw new IllegalArgumentException("The class '" + eClass.getName()
                        + "' is not a valid classifier");
        }
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public AttributeGroup createAttributeGroup() {
        AttributeGroupImpl attributeGroup = new AttributeGroupImpl();
        return attributeGroup;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public BooleanAttribute createBooleanAttribute() {
        BooleanAttributeImpl booleanAttribute = new BooleanAttributeImpl();
        return booleanAttribute;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public CollectionAttribute createCollectionAttribute() {
        CollectionAttributeImpl collectionAttribute = new CollectionAttributeImpl();
        return collectionAttribute;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public DateAttribute createDateAttribute() {
        DateAttributeImpl dateAttribute = new DateAttributeImpl();
        return dateAttribute;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public DecimalAttribute createDecimalAttribute() {
        DecimalAttributeImpl decimalAttribute = new DecimalAttributeImpl();
        return decimalAttribute;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public DocumentRoot createDocumentRoot() {
        DocumentRootImpl documentRoot = new DocumentRootImpl();
        return documentRoot;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public EnumerationAttribute createEnumerationAttribute() {
        EnumerationAttributeImpl enumerationAttribute = new EnumerationAttributeImpl();
        return enumerationAttribute;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public FloatAttribute createFloatAttribute() {
        FloatAttributeImpl floatAttribute = new FloatAttributeImpl();
        return floatAttribute;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public IntegerAttribute createIntegerAttribute() {
        IntegerAttributeImpl integerAttribute = new IntegerAttributeImpl();
        return integerAttribute;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public StringAttribute createStringAttribute() {
        StringAttributeImpl stringAttribute = new StringAttributeImpl();
        return stringAttribute;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public URIAttribute createURIAttribute() {
        URIAttributeImpl uriAttribute = new URIAttributeImpl();
        return uriAttribute;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public AttributePackage getAttributePackage() {
        return (AttributePackage)getEPackage();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @deprecated
     * @generated
     */
    @Deprecated
    public static AttributePackage getPackage() {
        return AttributePackage.eINSTANCE;
    }

} //AttributeFactoryImpl
