package com.ibm.rdm.collection.rrm;

import com.ibm.rdm.collection.rrm.impl.RrmPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc -->
 * The <b>Package</b> for the model.
 * It contains accessors for the meta objects to represent
 * <ul>
 *   <li>each class,</li>
 *   <li>each feature of each class,</li>
 *   <li>each enum,</li>
 *   <li>and each data type</li>
 * </ul>
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.collection.rrm.RrmFactory
 * @model kind="package"
 * @generated
 */
public interface RrmPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "rrm"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.ibm.com/xmlns/rrm/1.0/"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "rrm"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	RrmPackage eINSTANCE = RrmPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.rrm.impl.AttributeImpl <em>Attribute</em>}' class.
	 * @see com.ibm.rdm.collection.rrm.impl.AttributeImpl
	 * @see com.ibm.rdm.collection.rrm.impl.RrmPackageImpl#getAttribute()
	 * @generated
	 */
	int ATTRIBUTE = 0;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE__KEY = 0;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE__TYPE = 1;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE__VALUE = 2;

	/**
	 * The number of structural features of the '<em>Attribute</em>' class.
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.rrm.impl.AttributeGroupImpl <em>Attribute Group</em>}' class.
	 * @see com.ibm.rdm.collection.rrm.impl.AttributeGroupImpl
	 * @see com.ibm.rdm.collection.rrm.impl.RrmPackageImpl#getAttributeGroup()
	 * @generated
	 */
	int ATTRIBUTE_GROUP = 1;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_GROUP__KEY = 0;

	/**
	 * The number of structural features of the '<em>Attribute Group</em>' class.
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_GROUP_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl <em>Document Root</em>}' class.
	 * @see com.ibm.rdm.collection.rrm.impl.DocumentRootImpl
	 * @see com.ibm.rdm.collection.rrm.impl.RrmPackageImpl#getDocumentRoot()
	 * @generated
	 */
	int DOCUMENT_ROOT = 2;

	/**
	 * The feature id for the '<em><b>Mixed</b></em>' attribute list.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__MIXED = 0;

	/**
	 * The feature id for the '<em><b>XMLNS Prefix Map</b></em>' map.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

	/**
	 * The feature id for the '<em><b>XSI Schema Location</b></em>' map.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

	/**
	 * The feature id for the '<em><b>Attribute</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ATTRIBUTE = 3;

	/**
	 * The feature id for the '<em><b>Attribute Group</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ATTRIBUTE_GROUP = 4;

	/**
	 * The feature id for the '<em><b>Has Attribute</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__HAS_ATTRIBUTE = 5;

	/**
	 * The feature id for the '<em><b>Has Attribute Group</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP = 6;

	/**
	 * The feature id for the '<em><b>Has Link</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__HAS_LINK = 7;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__KEY = 8;

	/**
	 * The feature id for the '<em><b>Link</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__LINK = 9;

	/**
	 * The feature id for the '<em><b>Link Target</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__LINK_TARGET = 10;

	/**
	 * The feature id for the '<em><b>Relationship</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__RELATIONSHIP = 11;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__TYPE = 12;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__VALUE = 13;

	/**
	 * The number of structural features of the '<em>Document Root</em>' class.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT_FEATURE_COUNT = 14;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.rrm.impl.HasAttributeImpl <em>Has Attribute</em>}' class.
	 * @see com.ibm.rdm.collection.rrm.impl.HasAttributeImpl
	 * @see com.ibm.rdm.collection.rrm.impl.RrmPackageImpl#getHasAttribute()
	 * @generated
	 */
	int HAS_ATTRIBUTE = 3;

	/**
	 * The feature id for the '<em><b>Attribute</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int HAS_ATTRIBUTE__ATTRIBUTE = 0;

	/**
	 * The number of structural features of the '<em>Has Attribute</em>' class.
	 * @generated
	 * @ordered
	 */
	int HAS_ATTRIBUTE_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.rrm.impl.HasAttributeGroupImpl <em>Has Attribute Group</em>}' class.
	 * @see com.ibm.rdm.collection.rrm.impl.HasAttributeGroupImpl
	 * @see com.ibm.rdm.collection.rrm.impl.RrmPackageImpl#getHasAttributeGroup()
	 * @generated
	 */
	int HAS_ATTRIBUTE_GROUP = 4;

	/**
	 * The feature id for the '<em><b>Attribute Group</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP = 0;

	/**
	 * The number of structural features of the '<em>Has Attribute Group</em>' class.
	 * @generated
	 * @ordered
	 */
	int HAS_ATTRIBUTE_GROUP_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.rrm.impl.HasLinkImpl <em>Has Link</em>}' class.
	 * @see com.ibm.rdm.collection.rrm.impl.HasLinkImpl
	 * @see com.ibm.rdm.collection.rrm.impl.RrmPackageImpl#getHasLink()
	 * @generated
	 */
	int HAS_LINK = 5;

	/**
	 * The feature id for the '<em><b>Link</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int HAS_LINK__LINK = 0;

	/**
	 * The number of structural features of the '<em>Has Link</em>' class.
	 * @generated
	 * @ordered
	 */
	int HAS_LINK_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.rrm.impl.LinkImpl <em>Link</em>}' class.
	 * @see com.ibm.rdm.collection.rrm.impl.LinkImpl
	 * @see com.ibm.rdm.collection.rrm.impl.RrmPackageImpl#getLink()
	 * @generated
	 */
	int LINK = 6;

	/**
	 * The feature id for the '<em><b>Mixed</b></em>' attribute list.
	 * @generated
	 * @ordered
	 */
	int LINK__MIXED = 0;

	/**
	 * The feature id for the '<em><b>Link Target</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int LINK__LINK_TARGET = 1;

	/**
	 * The feature id for the '<em><b>Label</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LINK__LABEL = 2;

	/**
	 * The feature id for the '<em><b>Relationship</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LINK__RELATIONSHIP = 3;

	/**
	 * The number of structural features of the '<em>Link</em>' class.
	 * @generated
	 * @ordered
	 */
	int LINK_FEATURE_COUNT = 4;


	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.rrm.Attribute <em>Attribute</em>}'.
	 * @generated
	 */
	EClass getAttribute();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.Attribute#getKey <em>Key</em>}'.
	 * @generated
	 */
	EAttribute getAttribute_Key();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.Attribute#getType <em>Type</em>}'.
	 * @generated
	 */
	EAttribute getAttribute_Type();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.Attribute#getValue <em>Value</em>}'.
	 * @generated
	 */
	EAttribute getAttribute_Value();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.rrm.AttributeGroup <em>Attribute Group</em>}'.
	 * @generated
	 */
	EClass getAttributeGroup();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.AttributeGroup#getKey <em>Key</em>}'.
	 * @generated
	 */
	EAttribute getAttributeGroup_Key();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.rrm.DocumentRoot <em>Document Root</em>}'.
	 * @generated
	 */
	EClass getDocumentRoot();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getMixed <em>Mixed</em>}'.
	 * @generated
	 */
	EAttribute getDocumentRoot_Mixed();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_XMLNSPrefixMap();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_XSISchemaLocation();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getAttribute <em>Attribute</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_Attribute();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getAttributeGroup <em>Attribute Group</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_AttributeGroup();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getHasAttribute <em>Has Attribute</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_HasAttribute();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getHasAttributeGroup <em>Has Attribute Group</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_HasAttributeGroup();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getHasLink <em>Has Link</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_HasLink();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getKey <em>Key</em>}'.
	 * @generated
	 */
	EAttribute getDocumentRoot_Key();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getLink <em>Link</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_Link();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getLinkTarget <em>Link Target</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_LinkTarget();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getRelationship <em>Relationship</em>}'.
	 * @generated
	 */
	EAttribute getDocumentRoot_Relationship();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getType <em>Type</em>}'.
	 * @generated
	 */
	EAttribute getDocumentRoot_Type();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.DocumentRoot#getValue <em>Value</em>}'.
	 * @generated
	 */
	EAttribute getDocumentRoot_Value();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.rrm.HasAttribute <em>Has Attribute</em>}'.
	 * @generated
	 */
	EClass getHasAttribute();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.HasAttribute#getAttribute <em>Attribute</em>}'.
	 * @generated
	 */
	EReference getHasAttribute_Attribute();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.rrm.HasAttributeGroup <em>Has Attribute Group</em>}'.
	 * @generated
	 */
	EClass getHasAttributeGroup();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.HasAttributeGroup#getAttributeGroup <em>Attribute Group</em>}'.
	 * @generated
	 */
	EReference getHasAttributeGroup_AttributeGroup();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.rrm.HasLink <em>Has Link</em>}'.
	 * @generated
	 */
	EClass getHasLink();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.HasLink#getLink <em>Link</em>}'.
	 * @generated
	 */
	EReference getHasLink_Link();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.rrm.Link <em>Link</em>}'.
	 * @generated
	 */
	EClass getLink();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.collection.rrm.Link#getMixed <em>Mixed</em>}'.
	 * @generated
	 */
	EAttribute getLink_Mixed();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rrm.Link#getLinkTarget <em>Link Target</em>}'.
	 * @generated
	 */
	EReference getLink_LinkTarget();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.Link#getLabel <em>Label</em>}'.
	 * @generated
	 */
	EAttribute getLink_Label();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.rrm.Link#getRelationship <em>Relationship</em>}'.
	 * @generated
	 */
	EAttribute getLink_Relationship();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	RrmFactory getRrmFactory();

	/**
	 * <!-- begin-user-doc -->
	 * Defines literals for the meta objects that represent
	 * <ul>
	 *   <li>each class,</li>
	 *   <li>each feature of each class,</li>
	 *   <li>each enum,</li>
	 *   <li>and each data type</li>
	 * </ul>
	 * <!-- end-user-doc -->
	 * @generated
	 */
	interface Literals {
		/** @generated */
		EClass ATTRIBUTE = eINSTANCE.getAttribute();

		/** @generated */
		EAttribute ATTRIBUTE__KEY = eINSTANCE.getAttribute_Key();

		/** @generated */
		EAttribute ATTRIBUTE__TYPE = eINSTANCE.getAttribute_Type();

		/** @generated */
		EAttribute ATTRIBUTE__VALUE = eINSTANCE.getAttribute_Value();

		/** @generated */
		EClass ATTRIBUTE_GROUP = eINSTANCE.getAttributeGroup();

		/** @generated */
		EAttribute ATTRIBUTE_GROUP__KEY = eINSTANCE.getAttributeGroup_Key();

		/** @generated */
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		/** @generated */
		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		/** @generated */
		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

		/** @generated */
		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

		/** @generated */
		EReference DOCUMENT_ROOT__ATTRIBUTE = eINSTANCE.getDocumentRoot_Attribute();

		/** @generated */
		EReference DOCUMENT_ROOT__ATTRIBUTE_GROUP = eINSTANCE.getDocumentRoot_AttributeGroup();

		/** @generated */
		EReference DOCUMENT_ROOT__HAS_ATTRIBUTE = eINSTANCE.getDocumentRoot_HasAttribute();

		/** @generated */
		EReference DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP = eINSTANCE.getDocumentRoot_HasAttributeGroup();

		/** @generated */
		EReference DOCUMENT_ROOT__HAS_LINK = eINSTANCE.getDocumentRoot_HasLink();

		/** @generated */
		EAttribute DOCUMENT_ROOT__KEY = eINSTANCE.getDocumentRoot_Key();

		/** @generated */
		EReference DOCUMENT_ROOT__LINK = eINSTANCE.getDocumentRoot_Link();

		/** @generated */
		EReference DOCUMENT_ROOT__LINK_TARGET = eINSTANCE.getDocumentRoot_LinkTarget();

		/** @generated */
		EAttribute DOCUMENT_ROOT__RELATIONSHIP = eINSTANCE.getDocumentRoot_Relationship();

		/** @generated */
		EAttribute DOCUMENT_ROOT__TYPE = eINSTANCE.getDocumentRoot_Type();

		/** @generated */
		EAttribute DOCUMENT_ROOT__VALUE = eINSTANCE.getDocumentRoot_Value();

		/** @generated */
		EClass HAS_ATTRIBUTE = eINSTANCE.getHasAttribute();

		/** @generated */
		EReference HAS_ATTRIBUTE__ATTRIBUTE = eINSTANCE.getHasAttribute_Attribute();

		/** @generated */
		EClass HAS_ATTRIBUTE_GROUP = eINSTANCE.getHasAttributeGroup();

		/** @generated */
		EReference HAS_ATTRIBUTE_GROUP__ATTRIBUTE_GROUP = eINSTANCE.getHasAttributeGroup_AttributeGroup();

		/** @generated */
		EClass HAS_LINK = eINSTANCE.getHasLink();

		/** @generated */
		EReference HAS_LINK__LINK = eINSTANCE.getHasLink_Link();

		/** @generated */
		EClass LINK = eINSTANCE.getLink();

		/** @generated */
		EAttribute LINK__MIXED = eINSTANCE.getLink_Mixed();

		/** @generated */
		EReference LINK__LINK_TARGET = eINSTANCE.getLink_LinkTarget();

		/** @generated */
		EAttribute LINK__LABEL = eINSTANCE.getLink_Label();

		/** @generated */
		EAttribute LINK__RELATIONSHIP = eINSTANCE.getLink_Relationship();

	}

} //RrmPackage
