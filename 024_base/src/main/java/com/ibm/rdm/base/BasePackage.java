package com.ibm.rdm.base;

import com.ibm.rdm.base.impl.BasePackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc --> The <b>Package</b> for the model. It contains accessors for the meta
 * objects to represent
 * <ul>
 * <li>each class,</li>
 * <li>each feature of each class,</li>
 * <li>each enum,</li>
 * <li>and each data type</li>
 * </ul>
 * <!-- end-user-doc -->
 * 
 * @see com.ibm.rdm.base.BaseFactory
 * @model kind="package"
 * @generated
 */
public interface BasePackage extends EPackage {
	/**
	 * The package name. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	String eNAME = "base";

	/**
	 * The package namespace URI. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	String eNS_URI = "http://galbenia.net/xmlns/alm/rm/Base/v0.1";

	/**
	 * The package namespace name. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	String eNS_PREFIX = "base";

	/**
	 * The singleton instance of the package. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	BasePackage eINSTANCE = BasePackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.rdm.base.impl.AnnotationImpl <em>Annotation</em>}
	 * ' class. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see com.ibm.rdm.base.impl.AnnotationImpl
	 * @see com.ibm.rdm.base.impl.BasePackageImpl#getAnnotation()
	 * @generated
	 */
	int ANNOTATION = 0;

	/**
	 * The number of structural features of the '<em>Annotation</em>' class. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ANNOTATION_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.base.impl.DocumentRootImpl
	 * <em>Document Root</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see com.ibm.rdm.base.impl.DocumentRootImpl
	 * @see com.ibm.rdm.base.impl.BasePackageImpl#getDocumentRoot()
	 * @generated
	 */
	int DOCUMENT_ROOT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.base.impl.ElementImpl <em>Element</em>}'
	 * class. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see com.ibm.rdm.base.impl.ElementImpl
	 * @see com.ibm.rdm.base.impl.BasePackageImpl#getElement()
	 * @generated
	 */
	int ELEMENT = 3;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' containment reference list. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' containment reference list. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT__NAME = 3;

	/**
	 * The number of structural features of the '<em>Element</em>' class. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '<em>Element With ID</em>' class. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @see com.ibm.rdm.base.impl.BasePackageImpl#getElementWithID()
	 * @generated
	 */
	int ELEMENT_WITH_ID = 4;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.base.impl.ArtifactRootImpl
	 * <em>Artifact Root</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see com.ibm.rdm.base.impl.ArtifactRootImpl
	 * @see com.ibm.rdm.base.impl.BasePackageImpl#getArtifactRoot()
	 * @generated
	 */
	int ARTIFACT_ROOT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.base.impl.StringAnnotationImpl
	 * <em>String Annotation</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see com.ibm.rdm.base.impl.StringAnnotationImpl
	 * @see com.ibm.rdm.base.impl.BasePackageImpl#getStringAnnotation()
	 * @generated
	 */

	int STRING_ANNOTATION = 5;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.base.impl.TitledElementImpl
	 * <em>Titled Element</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @see com.ibm.rdm.base.impl.TitledElementImpl
	 * @see com.ibm.rdm.base.impl.BasePackageImpl#getTitledElement()
	 * @generated
	 */

	int TITLED_ELEMENT = 6;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' containment reference list. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int TITLED_ELEMENT__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' containment reference list. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int TITLED_ELEMENT__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int TITLED_ELEMENT__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int TITLED_ELEMENT__NAME = 3;

	/**
	 * The feature id for the '<em><b>Synopsis</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int TITLED_ELEMENT__SYNOPSIS = 4;

	/**
	 * The feature id for the '<em><b>Identifier</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int TITLED_ELEMENT__IDENTIFIER = 5;

	/**
	 * The feature id for the '<em><b>Title</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int TITLED_ELEMENT__TITLE = 6;

	/**
	 * The number of structural features of the '<em>Titled Element</em>' class. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int TITLED_ELEMENT_FEATURE_COUNT = 7;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' containment reference list. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_ROOT__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' containment reference list. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_ROOT__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_ROOT__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_ROOT__NAME = 3;

	/**
	 * The feature id for the '<em><b>Synopsis</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_ROOT__SYNOPSIS = 4;

	/**
	 * The feature id for the '<em><b>Identifier</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_ROOT__IDENTIFIER = 5;

	/**
	 * The feature id for the '<em><b>Title</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_ROOT__TITLE = 6;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_ROOT__ID = 7;

	/**
	 * The number of structural features of the '<em>Artifact Root</em>' class. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_ROOT_FEATURE_COUNT = 8;

	/**
	 * The feature id for the '<em><b>Mixed</b></em>' attribute list. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__MIXED = 0;

	/**
	 * The feature id for the '<em><b>XMLNS Prefix Map</b></em>' map. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

	/**
	 * The feature id for the '<em><b>XSI Schema Location</b></em>' map. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

	/**
	 * The feature id for the '<em><b>Annotation</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ANNOTATION = 3;

	/**
	 * The feature id for the '<em><b>Artifact Root</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ARTIFACT_ROOT = 4;

	/**
	 * The feature id for the '<em><b>Description</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__DESCRIPTION = 5;

	/**
	 * The feature id for the '<em><b>Element</b></em>' containment reference. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ELEMENT = 6;

	/**
	 * The feature id for the '<em><b>Link</b></em>' containment reference. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__LINK = 7;

	/**
	 * The feature id for the '<em><b>String Annotation</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__STRING_ANNOTATION = 8;

	/**
	 * The feature id for the '<em><b>Titled Element</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__TITLED_ELEMENT = 9;

	/**
	 * The number of structural features of the '<em>Document Root</em>' class. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT_FEATURE_COUNT = 10;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' containment reference list. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT_WITH_ID__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' containment reference list. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT_WITH_ID__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT_WITH_ID__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT_WITH_ID__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT_WITH_ID__ID = 4;

	/**
	 * The number of structural features of the '<em>Element With ID</em>' class. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int ELEMENT_WITH_ID_FEATURE_COUNT = 5;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int STRING_ANNOTATION__KEY = 0;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int STRING_ANNOTATION__VALUE = 1;

	/**
	 * The number of structural features of the '<em>String Annotation</em>' class. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @generated
	 * @ordered
	 */
	int STRING_ANNOTATION_FEATURE_COUNT = 2;

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.base.Annotation <em>Annotation</em>}'.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for class '<em>Annotation</em>'.
	 * @see com.ibm.rdm.base.Annotation
	 * @generated
	 */
	EClass getAnnotation();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.base.ArtifactRoot <em>Artifact Root</em>}'.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for class '<em>Artifact Root</em>'.
	 * @see com.ibm.rdm.base.ArtifactRoot
	 * @generated
	 */
	EClass getArtifactRoot();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.base.ArtifactRoot#getId <em>Id</em>}'.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the attribute '<em>Id</em>'.
	 * @see com.ibm.rdm.base.ArtifactRoot#getId()
	 * @see #getArtifactRoot()
	 * @generated
	 */
	EAttribute getArtifactRoot_Id();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.base.DocumentRoot <em>Document Root</em>}'.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for class '<em>Document Root</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot
	 * @generated
	 */
	EClass getDocumentRoot();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.base.DocumentRoot#getMixed
	 * <em>Mixed</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the attribute list '<em>Mixed</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getMixed()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EAttribute getDocumentRoot_Mixed();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.base.DocumentRoot#getXMLNSPrefixMap
	 * <em>XMLNS Prefix Map</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the map '<em>XMLNS Prefix Map</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getXMLNSPrefixMap()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_XMLNSPrefixMap();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.base.DocumentRoot#getXSISchemaLocation
	 * <em>XSI Schema Location</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the map '<em>XSI Schema Location</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getXSISchemaLocation()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_XSISchemaLocation();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.DocumentRoot#getAnnotation <em>Annotation</em>}'. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Annotation</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getAnnotation()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_Annotation();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.DocumentRoot#getArtifactRoot <em>Artifact Root</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Artifact Root</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getArtifactRoot()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_ArtifactRoot();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.DocumentRoot#getDescription <em>Description</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Description</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getDescription()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_Description();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.DocumentRoot#getElement <em>Element</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Element</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getElement()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_Element();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.DocumentRoot#getLink <em>Link</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Link</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getLink()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_Link();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.DocumentRoot#getStringAnnotation <em>String Annotation</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>String Annotation</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getStringAnnotation()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_StringAnnotation();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.DocumentRoot#getTitledElement <em>Titled Element</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Titled Element</em>'.
	 * @see com.ibm.rdm.base.DocumentRoot#getTitledElement()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_TitledElement();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.base.Element <em>Element</em>}'.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for class '<em>Element</em>'.
	 * @see com.ibm.rdm.base.Element
	 * @generated
	 */
	EClass getElement();

	/**
	 * Returns the meta object for the containment reference list '
	 * {@link com.ibm.rdm.base.Element#getAnnotations <em>Annotations</em>}'. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference list '<em>Annotations</em>'.
	 * @see com.ibm.rdm.base.Element#getAnnotations()
	 * @see #getElement()
	 * @generated
	 */
	EReference getElement_Annotations();

	/**
	 * Returns the meta object for the containment reference list '
	 * {@link com.ibm.rdm.base.Element#getLinks <em>Links</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the meta object for the containment reference list '<em>Links</em>'.
	 * @see com.ibm.rdm.base.Element#getLinks()
	 * @see #getElement()
	 * @generated
	 */
	EReference getElement_Links();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.Element#getDescription <em>Description</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Description</em>'.
	 * @see com.ibm.rdm.base.Element#getDescription()
	 * @see #getElement()
	 * @generated
	 */
	EReference getElement_Description();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.base.Element#getName <em>Name</em>}
	 * '. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the attribute '<em>Name</em>'.
	 * @see com.ibm.rdm.base.Element#getName()
	 * @see #getElement()
	 * @generated
	 */
	EAttribute getElement_Name();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.base.ElementWithID <em>Element With ID</em>}'.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for class '<em>Element With ID</em>'.
	 * @see com.ibm.rdm.base.ElementWithID
	 * @generated
	 */
	EClass getElementWithID();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.base.ElementWithID#getId <em>Id</em>}'.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for the attribute '<em>Id</em>'.
	 * @see com.ibm.rdm.base.ElementWithID#getId()
	 * @see #getElementWithID()
	 * @generated
	 */
	EAttribute getElementWithID_Id();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.base.StringAnnotation
	 * <em>String Annotation</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for class '<em>String Annotation</em>'.
	 * @see com.ibm.rdm.base.StringAnnotation
	 * @generated
	 */
	EClass getStringAnnotation();

	/**
	 * Returns the meta object for the attribute '
	 * {@link com.ibm.rdm.base.StringAnnotation#getKey <em>Key</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the meta object for the attribute '<em>Key</em>'.
	 * @see com.ibm.rdm.base.StringAnnotation#getKey()
	 * @see #getStringAnnotation()
	 * @generated
	 */
	EAttribute getStringAnnotation_Key();

	/**
	 * Returns the meta object for the attribute '
	 * {@link com.ibm.rdm.base.StringAnnotation#getValue <em>Value</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the meta object for the attribute '<em>Value</em>'.
	 * @see com.ibm.rdm.base.StringAnnotation#getValue()
	 * @see #getStringAnnotation()
	 * @generated
	 */
	EAttribute getStringAnnotation_Value();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.base.TitledElement <em>Titled Element</em>}'.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the meta object for class '<em>Titled Element</em>'.
	 * @see com.ibm.rdm.base.TitledElement
	 * @generated
	 */
	EClass getTitledElement();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.TitledElement#getSynopsis <em>Synopsis</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Synopsis</em>'.
	 * @see com.ibm.rdm.base.TitledElement#getSynopsis()
	 * @see #getTitledElement()
	 * @generated
	 */
	EReference getTitledElement_Synopsis();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.TitledElement#getIdentifier <em>Identifier</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Identifier</em>'.
	 * @see com.ibm.rdm.base.TitledElement#getIdentifier()
	 * @see #getTitledElement()
	 * @generated
	 */
	EReference getTitledElement_Identifier();

	/**
	 * Returns the meta object for the containment reference '
	 * {@link com.ibm.rdm.base.TitledElement#getTitle <em>Title</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the meta object for the containment reference '<em>Title</em>'.
	 * @see com.ibm.rdm.base.TitledElement#getTitle()
	 * @see #getTitledElement()
	 * @generated
	 */
	EReference getTitledElement_Title();

	/**
	 * Returns the factory that creates the instances of the model. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
	BaseFactory getBaseFactory();

	/**
	 * <!-- begin-user-doc --> Defines literals for the meta objects that represent
	 * <ul>
	 * <li>each class,</li>
	 * <li>each feature of each class,</li>
	 * <li>each enum,</li>
	 * <li>and each data type</li>
	 * </ul>
	 * <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.rdm.base.impl.AnnotationImpl
		 * <em>Annotation</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see com.ibm.rdm.base.impl.AnnotationImpl
		 * @see com.ibm.rdm.base.impl.BasePackageImpl#getAnnotation()
		 * @generated
		 */
		EClass ANNOTATION = eINSTANCE.getAnnotation();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.base.impl.ArtifactRootImpl
		 * <em>Artifact Root</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see com.ibm.rdm.base.impl.ArtifactRootImpl
		 * @see com.ibm.rdm.base.impl.BasePackageImpl#getArtifactRoot()
		 * @generated
		 */
		EClass ARTIFACT_ROOT = eINSTANCE.getArtifactRoot();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' attribute feature. <!-- begin-user-doc
		 * --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ARTIFACT_ROOT__ID = eINSTANCE.getArtifactRoot_Id();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.base.impl.DocumentRootImpl
		 * <em>Document Root</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see com.ibm.rdm.base.impl.DocumentRootImpl
		 * @see com.ibm.rdm.base.impl.BasePackageImpl#getDocumentRoot()
		 * @generated
		 */
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		/**
		 * The meta object literal for the '<em><b>Mixed</b></em>' attribute list feature. <!--
		 * begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		/**
		 * The meta object literal for the '<em><b>XMLNS Prefix Map</b></em>' map feature. <!--
		 * begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

		/**
		 * The meta object literal for the '<em><b>XSI Schema Location</b></em>' map feature. <!--
		 * begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

		/**
		 * The meta object literal for the '<em><b>Annotation</b></em>' containment reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference DOCUMENT_ROOT__ANNOTATION = eINSTANCE.getDocumentRoot_Annotation();

		/**
		 * The meta object literal for the '<em><b>Artifact Root</b></em>' containment reference
		 * feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference DOCUMENT_ROOT__ARTIFACT_ROOT = eINSTANCE.getDocumentRoot_ArtifactRoot();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>' containment reference
		 * feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference DOCUMENT_ROOT__DESCRIPTION = eINSTANCE.getDocumentRoot_Description();

		/**
		 * The meta object literal for the '<em><b>Element</b></em>' containment reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference DOCUMENT_ROOT__ELEMENT = eINSTANCE.getDocumentRoot_Element();

		/**
		 * The meta object literal for the '<em><b>Link</b></em>' containment reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference DOCUMENT_ROOT__LINK = eINSTANCE.getDocumentRoot_Link();

		/**
		 * The meta object literal for the '<em><b>String Annotation</b></em>' containment reference
		 * feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference DOCUMENT_ROOT__STRING_ANNOTATION = eINSTANCE.getDocumentRoot_StringAnnotation();

		/**
		 * The meta object literal for the '<em><b>Titled Element</b></em>' containment reference
		 * feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference DOCUMENT_ROOT__TITLED_ELEMENT = eINSTANCE.getDocumentRoot_TitledElement();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.base.impl.ElementImpl <em>Element</em>}'
		 * class. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see com.ibm.rdm.base.impl.ElementImpl
		 * @see com.ibm.rdm.base.impl.BasePackageImpl#getElement()
		 * @generated
		 */
		EClass ELEMENT = eINSTANCE.getElement();

		/**
		 * The meta object literal for the '<em><b>Annotations</b></em>' containment reference list
		 * feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference ELEMENT__ANNOTATIONS = eINSTANCE.getElement_Annotations();

		/**
		 * The meta object literal for the '<em><b>Links</b></em>' containment reference list feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference ELEMENT__LINKS = eINSTANCE.getElement_Links();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>' containment reference
		 * feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference ELEMENT__DESCRIPTION = eINSTANCE.getElement_Description();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' attribute feature. <!-- begin-user-doc
		 * --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ELEMENT__NAME = eINSTANCE.getElement_Name();

		/**
		 * The meta object literal for the '<em>Element With ID</em>' class. <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * 
		 * @see com.ibm.rdm.base.impl.BasePackageImpl#getElementWithID()
		 * @generated
		 */
		EClass ELEMENT_WITH_ID = eINSTANCE.getElementWithID();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' attribute feature. <!-- begin-user-doc
		 * --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ELEMENT_WITH_ID__ID = eINSTANCE.getElementWithID_Id();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.base.impl.StringAnnotationImpl
		 * <em>String Annotation</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see com.ibm.rdm.base.impl.StringAnnotationImpl
		 * @see com.ibm.rdm.base.impl.BasePackageImpl#getStringAnnotation()
		 * @generated
		 */
		EClass STRING_ANNOTATION = eINSTANCE.getStringAnnotation();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' attribute feature. <!-- begin-user-doc
		 * --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute STRING_ANNOTATION__KEY = eINSTANCE.getStringAnnotation_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' attribute feature. <!-- begin-user-doc
		 * --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute STRING_ANNOTATION__VALUE = eINSTANCE.getStringAnnotation_Value();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.base.impl.TitledElementImpl
		 * <em>Titled Element</em>}' class. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see com.ibm.rdm.base.impl.TitledElementImpl
		 * @see com.ibm.rdm.base.impl.BasePackageImpl#getTitledElement()
		 * @generated
		 */
		EClass TITLED_ELEMENT = eINSTANCE.getTitledElement();

		/**
		 * The meta object literal for the '<em><b>Synopsis</b></em>' containment reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference TITLED_ELEMENT__SYNOPSIS = eINSTANCE.getTitledElement_Synopsis();

		/**
		 * The meta object literal for the '<em><b>Identifier</b></em>' containment reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference TITLED_ELEMENT__IDENTIFIER = eINSTANCE.getTitledElement_Identifier();

		/**
		 * The meta object literal for the '<em><b>Title</b></em>' containment reference feature. <!--
		 * begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference TITLED_ELEMENT__TITLE = eINSTANCE.getTitledElement_Title();

	}

} // BasePackage
