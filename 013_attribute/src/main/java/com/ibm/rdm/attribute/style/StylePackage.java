package com.ibm.rdm.attribute.style;

import com.ibm.rdm.attribute.style.impl.StylePackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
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
 * @see com.ibm.rdm.attribute.style.StyleFactory
 * @model kind="package"
 * @generated
 */
public interface StylePackage extends EPackage {
	/**
	 * The package name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNAME = "style";

	/**
	 * The package namespace URI.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_URI = "http://schema.ibm.com/rdm/2008/attribute/style";

	/**
	 * The package namespace name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_PREFIX = "style";

	/**
	 * The singleton instance of the package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	StylePackage eINSTANCE = StylePackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.rdm.attribute.style.impl.BaseAttributeStyleImpl <em>Base Attribute Style</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.attribute.style.impl.BaseAttributeStyleImpl
	 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getBaseAttributeStyle()
	 * @generated
	 */
	int BASE_ATTRIBUTE_STYLE = 2;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int BASE_ATTRIBUTE_STYLE__DESCRIPTION = 0;

	/**
	 * The feature id for the '<em><b>Display Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int BASE_ATTRIBUTE_STYLE__DISPLAY_NAME = 1;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int BASE_ATTRIBUTE_STYLE__ID = 2;

	/**
	 * The number of structural features of the '<em>Base Attribute Style</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int BASE_ATTRIBUTE_STYLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.attribute.style.impl.AttributeGroupStyleImpl <em>Attribute Group Style</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.attribute.style.impl.AttributeGroupStyleImpl
	 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getAttributeGroupStyle()
	 * @generated
	 */
	int ATTRIBUTE_GROUP_STYLE = 0;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_GROUP_STYLE__DESCRIPTION = BASE_ATTRIBUTE_STYLE__DESCRIPTION;

	/**
	 * The feature id for the '<em><b>Display Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_GROUP_STYLE__DISPLAY_NAME = BASE_ATTRIBUTE_STYLE__DISPLAY_NAME;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_GROUP_STYLE__ID = BASE_ATTRIBUTE_STYLE__ID;

	/**
	 * The feature id for the '<em><b>Valid Content Types</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_GROUP_STYLE__VALID_CONTENT_TYPES = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 0;

	/**
	 * The feature id for the '<em><b>Attribute Styles</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_GROUP_STYLE__ATTRIBUTE_STYLES = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 1;

	/**
	 * The feature id for the '<em><b>Namespace</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_GROUP_STYLE__NAMESPACE = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 2;

	/**
	 * The number of structural features of the '<em>Attribute Group Style</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_GROUP_STYLE_FEATURE_COUNT = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 3;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.attribute.style.impl.AttributeStyleImpl <em>Attribute Style</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.attribute.style.impl.AttributeStyleImpl
	 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getAttributeStyle()
	 * @generated
	 */
	int ATTRIBUTE_STYLE = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_STYLE__DESCRIPTION = BASE_ATTRIBUTE_STYLE__DESCRIPTION;

	/**
	 * The feature id for the '<em><b>Display Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_STYLE__DISPLAY_NAME = BASE_ATTRIBUTE_STYLE__DISPLAY_NAME;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_STYLE__ID = BASE_ATTRIBUTE_STYLE__ID;

	/**
	 * The feature id for the '<em><b>Collection Query</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_STYLE__COLLECTION_QUERY = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 0;

	/**
	 * The feature id for the '<em><b>Default Value</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_STYLE__DEFAULT_VALUE = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 1;

	/**
	 * The feature id for the '<em><b>Required</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_STYLE__REQUIRED = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 2;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_STYLE__TYPE = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 3;

	/**
	 * The feature id for the '<em><b>Group</b></em>' container reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_STYLE__GROUP = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 4;

	/**
	 * The number of structural features of the '<em>Attribute Style</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ATTRIBUTE_STYLE_FEATURE_COUNT = BASE_ATTRIBUTE_STYLE_FEATURE_COUNT + 5;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl <em>Document Root</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.attribute.style.impl.DocumentRootImpl
	 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getDocumentRoot()
	 * @generated
	 */
	int DOCUMENT_ROOT = 3;

	/**
	 * The feature id for the '<em><b>Mixed</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__MIXED = 0;

	/**
	 * The feature id for the '<em><b>XMLNS Prefix Map</b></em>' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

	/**
	 * The feature id for the '<em><b>XSI Schema Location</b></em>' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

	/**
	 * The feature id for the '<em><b>Attribute Group Style</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE = 3;

	/**
	 * The feature id for the '<em><b>Attribute Style</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ATTRIBUTE_STYLE = 4;

	/**
	 * The feature id for the '<em><b>Enumeration Attribute Style</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE = 5;

	/**
	 * The feature id for the '<em><b>Enumeration Literal Style</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE = 6;

	/**
	 * The feature id for the '<em><b>Valid Content Type</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__VALID_CONTENT_TYPE = 7;

	/**
	 * The number of structural features of the '<em>Document Root</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT_FEATURE_COUNT = 8;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.attribute.style.impl.EnumerationAttributeStyleImpl <em>Enumeration Attribute Style</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.attribute.style.impl.EnumerationAttributeStyleImpl
	 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getEnumerationAttributeStyle()
	 * @generated
	 */
	int ENUMERATION_ATTRIBUTE_STYLE = 4;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__DESCRIPTION = ATTRIBUTE_STYLE__DESCRIPTION;

	/**
	 * The feature id for the '<em><b>Display Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__DISPLAY_NAME = ATTRIBUTE_STYLE__DISPLAY_NAME;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__ID = ATTRIBUTE_STYLE__ID;

	/**
	 * The feature id for the '<em><b>Collection Query</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__COLLECTION_QUERY = ATTRIBUTE_STYLE__COLLECTION_QUERY;

	/**
	 * The feature id for the '<em><b>Default Value</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__DEFAULT_VALUE = ATTRIBUTE_STYLE__DEFAULT_VALUE;

	/**
	 * The feature id for the '<em><b>Required</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__REQUIRED = ATTRIBUTE_STYLE__REQUIRED;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__TYPE = ATTRIBUTE_STYLE__TYPE;

	/**
	 * The feature id for the '<em><b>Group</b></em>' container reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__GROUP = ATTRIBUTE_STYLE__GROUP;

	/**
	 * The feature id for the '<em><b>Literals</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__LITERALS = ATTRIBUTE_STYLE_FEATURE_COUNT + 0;

	/**
	 * The feature id for the '<em><b>Default</b></em>' reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE__DEFAULT = ATTRIBUTE_STYLE_FEATURE_COUNT + 1;

	/**
	 * The number of structural features of the '<em>Enumeration Attribute Style</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_ATTRIBUTE_STYLE_FEATURE_COUNT = ATTRIBUTE_STYLE_FEATURE_COUNT + 2;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.attribute.style.impl.EnumerationLiteralStyleImpl <em>Enumeration Literal Style</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.attribute.style.impl.EnumerationLiteralStyleImpl
	 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getEnumerationLiteralStyle()
	 * @generated
	 */
	int ENUMERATION_LITERAL_STYLE = 5;

	/**
	 * The feature id for the '<em><b>Display Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_LITERAL_STYLE__DISPLAY_NAME = 0;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_LITERAL_STYLE__ID = 1;

	/**
	 * The feature id for the '<em><b>Enumeration</b></em>' container reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_LITERAL_STYLE__ENUMERATION = 2;

	/**
	 * The number of structural features of the '<em>Enumeration Literal Style</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ENUMERATION_LITERAL_STYLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.attribute.style.impl.ValidContentTypeImpl <em>Valid Content Type</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.attribute.style.impl.ValidContentTypeImpl
	 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getValidContentType()
	 * @generated
	 */
	int VALID_CONTENT_TYPE = 6;

	/**
	 * The feature id for the '<em><b>Default</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int VALID_CONTENT_TYPE__DEFAULT = 0;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int VALID_CONTENT_TYPE__NAME = 1;

	/**
	 * The number of structural features of the '<em>Valid Content Type</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int VALID_CONTENT_TYPE_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.attribute.style.AttributeType <em>Attribute Type</em>}' enum.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.attribute.style.AttributeType
	 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getAttributeType()
	 * @generated
	 */
	int ATTRIBUTE_TYPE = 7;

	/**
	 * The meta object id for the '{@link java.lang.Object <em>Type Object</em>}' data type.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see java.lang.Object
	 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getAttributeTypeObject()
	 * @generated
	 */
	int ATTRIBUTE_TYPE_OBJECT = 8;


	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.attribute.style.AttributeGroupStyle <em>Attribute Group Style</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Attribute Group Style</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeGroupStyle
	 * @generated
	 */
	EClass getAttributeGroupStyle();

	/**
	 * Returns the meta object for the containment reference list '{@link com.ibm.rdm.attribute.style.AttributeGroupStyle#getValidContentTypes <em>Valid Content Types</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list '<em>Valid Content Types</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeGroupStyle#getValidContentTypes()
	 * @see #getAttributeGroupStyle()
	 * @generated
	 */
	EReference getAttributeGroupStyle_ValidContentTypes();

	/**
	 * Returns the meta object for the containment reference list '{@link com.ibm.rdm.attribute.style.AttributeGroupStyle#getAttributeStyles <em>Attribute Styles</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list '<em>Attribute Styles</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeGroupStyle#getAttributeStyles()
	 * @see #getAttributeGroupStyle()
	 * @generated
	 */
	EReference getAttributeGroupStyle_AttributeStyles();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.AttributeGroupStyle#getNamespace <em>Namespace</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Namespace</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeGroupStyle#getNamespace()
	 * @see #getAttributeGroupStyle()
	 * @generated
	 */
	EAttribute getAttributeGroupStyle_Namespace();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.attribute.style.AttributeStyle <em>Attribute Style</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Attribute Style</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeStyle
	 * @generated
	 */
	EClass getAttributeStyle();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.AttributeStyle#getCollectionQuery <em>Collection Query</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Collection Query</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeStyle#getCollectionQuery()
	 * @see #getAttributeStyle()
	 * @generated
	 */
	EAttribute getAttributeStyle_CollectionQuery();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.AttributeStyle#getDefaultValue <em>Default Value</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Default Value</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeStyle#getDefaultValue()
	 * @see #getAttributeStyle()
	 * @generated
	 */
	EAttribute getAttributeStyle_DefaultValue();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.AttributeStyle#isRequired <em>Required</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Required</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeStyle#isRequired()
	 * @see #getAttributeStyle()
	 * @generated
	 */
	EAttribute getAttributeStyle_Required();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.AttributeStyle#getType <em>Type</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Type</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeStyle#getType()
	 * @see #getAttributeStyle()
	 * @generated
	 */
	EAttribute getAttributeStyle_Type();

	/**
	 * Returns the meta object for the container reference '{@link com.ibm.rdm.attribute.style.AttributeStyle#getGroup <em>Group</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the container reference '<em>Group</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeStyle#getGroup()
	 * @see #getAttributeStyle()
	 * @generated
	 */
	EReference getAttributeStyle_Group();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.attribute.style.BaseAttributeStyle <em>Base Attribute Style</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Base Attribute Style</em>'.
	 * @see com.ibm.rdm.attribute.style.BaseAttributeStyle
	 * @generated
	 */
	EClass getBaseAttributeStyle();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.BaseAttributeStyle#getDescription <em>Description</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Description</em>'.
	 * @see com.ibm.rdm.attribute.style.BaseAttributeStyle#getDescription()
	 * @see #getBaseAttributeStyle()
	 * @generated
	 */
	EAttribute getBaseAttributeStyle_Description();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.BaseAttributeStyle#getDisplayName <em>Display Name</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Display Name</em>'.
	 * @see com.ibm.rdm.attribute.style.BaseAttributeStyle#getDisplayName()
	 * @see #getBaseAttributeStyle()
	 * @generated
	 */
	EAttribute getBaseAttributeStyle_DisplayName();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.BaseAttributeStyle#getId <em>Id</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Id</em>'.
	 * @see com.ibm.rdm.attribute.style.BaseAttributeStyle#getId()
	 * @see #getBaseAttributeStyle()
	 * @generated
	 */
	EAttribute getBaseAttributeStyle_Id();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.attribute.style.DocumentRoot <em>Document Root</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Document Root</em>'.
	 * @see com.ibm.rdm.attribute.style.DocumentRoot
	 * @generated
	 */
	EClass getDocumentRoot();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.attribute.style.DocumentRoot#getMixed <em>Mixed</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute list '<em>Mixed</em>'.
	 * @see com.ibm.rdm.attribute.style.DocumentRoot#getMixed()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EAttribute getDocumentRoot_Mixed();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.attribute.style.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the map '<em>XMLNS Prefix Map</em>'.
	 * @see com.ibm.rdm.attribute.style.DocumentRoot#getXMLNSPrefixMap()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_XMLNSPrefixMap();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.attribute.style.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the map '<em>XSI Schema Location</em>'.
	 * @see com.ibm.rdm.attribute.style.DocumentRoot#getXSISchemaLocation()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_XSISchemaLocation();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.attribute.style.DocumentRoot#getAttributeGroupStyle <em>Attribute Group Style</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Attribute Group Style</em>'.
	 * @see com.ibm.rdm.attribute.style.DocumentRoot#getAttributeGroupStyle()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_AttributeGroupStyle();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.attribute.style.DocumentRoot#getAttributeStyle <em>Attribute Style</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Attribute Style</em>'.
	 * @see com.ibm.rdm.attribute.style.DocumentRoot#getAttributeStyle()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_AttributeStyle();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.attribute.style.DocumentRoot#getEnumerationAttributeStyle <em>Enumeration Attribute Style</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Enumeration Attribute Style</em>'.
	 * @see com.ibm.rdm.attribute.style.DocumentRoot#getEnumerationAttributeStyle()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_EnumerationAttributeStyle();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.attribute.style.DocumentRoot#getEnumerationLiteralStyle <em>Enumeration Literal Style</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Enumeration Literal Style</em>'.
	 * @see com.ibm.rdm.attribute.style.DocumentRoot#getEnumerationLiteralStyle()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_EnumerationLiteralStyle();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.attribute.style.DocumentRoot#getValidContentType <em>Valid Content Type</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Valid Content Type</em>'.
	 * @see com.ibm.rdm.attribute.style.DocumentRoot#getValidContentType()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_ValidContentType();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.attribute.style.EnumerationAttributeStyle <em>Enumeration Attribute Style</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Enumeration Attribute Style</em>'.
	 * @see com.ibm.rdm.attribute.style.EnumerationAttributeStyle
	 * @generated
	 */
	EClass getEnumerationAttributeStyle();

	/**
	 * Returns the meta object for the containment reference list '{@link com.ibm.rdm.attribute.style.EnumerationAttributeStyle#getLiterals <em>Literals</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list '<em>Literals</em>'.
	 * @see com.ibm.rdm.attribute.style.EnumerationAttributeStyle#getLiterals()
	 * @see #getEnumerationAttributeStyle()
	 * @generated
	 */
	EReference getEnumerationAttributeStyle_Literals();

	/**
	 * Returns the meta object for the reference '{@link com.ibm.rdm.attribute.style.EnumerationAttributeStyle#getDefault <em>Default</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the reference '<em>Default</em>'.
	 * @see com.ibm.rdm.attribute.style.EnumerationAttributeStyle#getDefault()
	 * @see #getEnumerationAttributeStyle()
	 * @generated
	 */
	EReference getEnumerationAttributeStyle_Default();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.attribute.style.EnumerationLiteralStyle <em>Enumeration Literal Style</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Enumeration Literal Style</em>'.
	 * @see com.ibm.rdm.attribute.style.EnumerationLiteralStyle
	 * @generated
	 */
	EClass getEnumerationLiteralStyle();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.EnumerationLiteralStyle#getDisplayName <em>Display Name</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Display Name</em>'.
	 * @see com.ibm.rdm.attribute.style.EnumerationLiteralStyle#getDisplayName()
	 * @see #getEnumerationLiteralStyle()
	 * @generated
	 */
	EAttribute getEnumerationLiteralStyle_DisplayName();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.EnumerationLiteralStyle#getId <em>Id</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Id</em>'.
	 * @see com.ibm.rdm.attribute.style.EnumerationLiteralStyle#getId()
	 * @see #getEnumerationLiteralStyle()
	 * @generated
	 */
	EAttribute getEnumerationLiteralStyle_Id();

	/**
	 * Returns the meta object for the container reference '{@link com.ibm.rdm.attribute.style.EnumerationLiteralStyle#getEnumeration <em>Enumeration</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the container reference '<em>Enumeration</em>'.
	 * @see com.ibm.rdm.attribute.style.EnumerationLiteralStyle#getEnumeration()
	 * @see #getEnumerationLiteralStyle()
	 * @generated
	 */
	EReference getEnumerationLiteralStyle_Enumeration();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.attribute.style.ValidContentType <em>Valid Content Type</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Valid Content Type</em>'.
	 * @see com.ibm.rdm.attribute.style.ValidContentType
	 * @generated
	 */
	EClass getValidContentType();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.ValidContentType#isDefault <em>Default</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Default</em>'.
	 * @see com.ibm.rdm.attribute.style.ValidContentType#isDefault()
	 * @see #getValidContentType()
	 * @generated
	 */
	EAttribute getValidContentType_Default();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.attribute.style.ValidContentType#getName <em>Name</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Name</em>'.
	 * @see com.ibm.rdm.attribute.style.ValidContentType#getName()
	 * @see #getValidContentType()
	 * @generated
	 */
	EAttribute getValidContentType_Name();

	/**
	 * Returns the meta object for enum '{@link com.ibm.rdm.attribute.style.AttributeType <em>Attribute Type</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for enum '<em>Attribute Type</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeType
	 * @generated
	 */
	EEnum getAttributeType();

	/**
	 * Returns the meta object for data type '{@link java.lang.Object <em>Attribute Type</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for data type '<em>Attribute Type</em>'.
	 * @see com.ibm.rdm.attribute.style.AttributeType
	 * @see java.lang.Object
	 * @generated
	 */
	EDataType getAttributeTypeObject();

	/**
	 * Returns the factory that creates the instances of the model.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
	StyleFactory getStyleFactory();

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
		/**
		 * The meta object literal for the '{@link com.ibm.rdm.attribute.style.impl.AttributeGroupStyleImpl <em>Attribute Group Style</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.attribute.style.impl.AttributeGroupStyleImpl
		 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getAttributeGroupStyle()
		 * @generated
		 */
		EClass ATTRIBUTE_GROUP_STYLE = eINSTANCE.getAttributeGroupStyle();

		/**
		 * The meta object literal for the '<em><b>Valid Content Types</b></em>' containment reference list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ATTRIBUTE_GROUP_STYLE__VALID_CONTENT_TYPES = eINSTANCE.getAttributeGroupStyle_ValidContentTypes();

		/**
		 * The meta object literal for the '<em><b>Attribute Styles</b></em>' containment reference list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ATTRIBUTE_GROUP_STYLE__ATTRIBUTE_STYLES = eINSTANCE.getAttributeGroupStyle_AttributeStyles();

		/**
		 * The meta object literal for the '<em><b>Namespace</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ATTRIBUTE_GROUP_STYLE__NAMESPACE = eINSTANCE.getAttributeGroupStyle_Namespace();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.attribute.style.impl.AttributeStyleImpl <em>Attribute Style</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.attribute.style.impl.AttributeStyleImpl
		 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getAttributeStyle()
		 * @generated
		 */
		EClass ATTRIBUTE_STYLE = eINSTANCE.getAttributeStyle();

		/**
		 * The meta object literal for the '<em><b>Collection Query</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ATTRIBUTE_STYLE__COLLECTION_QUERY = eINSTANCE.getAttributeStyle_CollectionQuery();

		/**
		 * The meta object literal for the '<em><b>Default Value</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ATTRIBUTE_STYLE__DEFAULT_VALUE = eINSTANCE.getAttributeStyle_DefaultValue();

		/**
		 * The meta object literal for the '<em><b>Required</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ATTRIBUTE_STYLE__REQUIRED = eINSTANCE.getAttributeStyle_Required();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ATTRIBUTE_STYLE__TYPE = eINSTANCE.getAttributeStyle_Type();

		/**
		 * The meta object literal for the '<em><b>Group</b></em>' container reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ATTRIBUTE_STYLE__GROUP = eINSTANCE.getAttributeStyle_Group();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.attribute.style.impl.BaseAttributeStyleImpl <em>Base Attribute Style</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.attribute.style.impl.BaseAttributeStyleImpl
		 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getBaseAttributeStyle()
		 * @generated
		 */
		EClass BASE_ATTRIBUTE_STYLE = eINSTANCE.getBaseAttributeStyle();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute BASE_ATTRIBUTE_STYLE__DESCRIPTION = eINSTANCE.getBaseAttributeStyle_Description();

		/**
		 * The meta object literal for the '<em><b>Display Name</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute BASE_ATTRIBUTE_STYLE__DISPLAY_NAME = eINSTANCE.getBaseAttributeStyle_DisplayName();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute BASE_ATTRIBUTE_STYLE__ID = eINSTANCE.getBaseAttributeStyle_Id();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl <em>Document Root</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.attribute.style.impl.DocumentRootImpl
		 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getDocumentRoot()
		 * @generated
		 */
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		/**
		 * The meta object literal for the '<em><b>Mixed</b></em>' attribute list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		/**
		 * The meta object literal for the '<em><b>XMLNS Prefix Map</b></em>' map feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

		/**
		 * The meta object literal for the '<em><b>XSI Schema Location</b></em>' map feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

		/**
		 * The meta object literal for the '<em><b>Attribute Group Style</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE = eINSTANCE.getDocumentRoot_AttributeGroupStyle();

		/**
		 * The meta object literal for the '<em><b>Attribute Style</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__ATTRIBUTE_STYLE = eINSTANCE.getDocumentRoot_AttributeStyle();

		/**
		 * The meta object literal for the '<em><b>Enumeration Attribute Style</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE = eINSTANCE.getDocumentRoot_EnumerationAttributeStyle();

		/**
		 * The meta object literal for the '<em><b>Enumeration Literal Style</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE = eINSTANCE.getDocumentRoot_EnumerationLiteralStyle();

		/**
		 * The meta object literal for the '<em><b>Valid Content Type</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__VALID_CONTENT_TYPE = eINSTANCE.getDocumentRoot_ValidContentType();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.attribute.style.impl.EnumerationAttributeStyleImpl <em>Enumeration Attribute Style</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.attribute.style.impl.EnumerationAttributeStyleImpl
		 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getEnumerationAttributeStyle()
		 * @generated
		 */
		EClass ENUMERATION_ATTRIBUTE_STYLE = eINSTANCE.getEnumerationAttributeStyle();

		/**
		 * The meta object literal for the '<em><b>Literals</b></em>' containment reference list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ENUMERATION_ATTRIBUTE_STYLE__LITERALS = eINSTANCE.getEnumerationAttributeStyle_Literals();

		/**
		 * The meta object literal for the '<em><b>Default</b></em>' reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ENUMERATION_ATTRIBUTE_STYLE__DEFAULT = eINSTANCE.getEnumerationAttributeStyle_Default();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.attribute.style.impl.EnumerationLiteralStyleImpl <em>Enumeration Literal Style</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.attribute.style.impl.EnumerationLiteralStyleImpl
		 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getEnumerationLiteralStyle()
		 * @generated
		 */
		EClass ENUMERATION_LITERAL_STYLE = eINSTANCE.getEnumerationLiteralStyle();

		/**
		 * The meta object literal for the '<em><b>Display Name</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ENUMERATION_LITERAL_STYLE__DISPLAY_NAME = eINSTANCE.getEnumerationLiteralStyle_DisplayName();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ENUMERATION_LITERAL_STYLE__ID = eINSTANCE.getEnumerationLiteralStyle_Id();

		/**
		 * The meta object literal for the '<em><b>Enumeration</b></em>' container reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ENUMERATION_LITERAL_STYLE__ENUMERATION = eINSTANCE.getEnumerationLiteralStyle_Enumeration();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.attribute.style.impl.ValidContentTypeImpl <em>Valid Content Type</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.attribute.style.impl.ValidContentTypeImpl
		 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getValidContentType()
		 * @generated
		 */
		EClass VALID_CONTENT_TYPE = eINSTANCE.getValidContentType();

		/**
		 * The meta object literal for the '<em><b>Default</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute VALID_CONTENT_TYPE__DEFAULT = eINSTANCE.getValidContentType_Default();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute VALID_CONTENT_TYPE__NAME = eINSTANCE.getValidContentType_Name();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.attribute.style.AttributeType <em>Attribute Type</em>}' enum.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.attribute.style.AttributeType
		 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getAttributeType()
		 * @generated
		 */
		EEnum ATTRIBUTE_TYPE = eINSTANCE.getAttributeType();

		/**
		 * The meta object literal for the '<em>Attribute Type</em>' data type.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.attribute.style.AttributeType
		 * @see java.lang.Object
		 * @see com.ibm.rdm.attribute.style.impl.StylePackageImpl#getAttributeTypeObject()
		 * @generated
		 */
		EDataType ATTRIBUTE_TYPE_OBJECT = eINSTANCE.getAttributeTypeObject();

	}

} //StylePackage
