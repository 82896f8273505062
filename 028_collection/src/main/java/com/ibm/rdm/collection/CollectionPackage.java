package com.ibm.rdm.collection;

import com.ibm.rdm.collection.impl.CollectionPackageImpl;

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
 *   <li>each operation of each class,</li>
 *   <li>each enum,</li>
 *   <li>and each data type</li>
 * </ul>
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.collection.CollectionFactory
 * @model kind="package"
 * @generated
 */
public interface CollectionPackage extends EPackage {
	/**
	 * The package name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNAME = "collection";

	/**
	 * The package namespace URI.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_URI = "http://galbenia.net/xmlns/alm/rm/Collection/v1.0/";

	/**
	 * The package namespace name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_PREFIX = "rrmCollection";

	/**
	 * The singleton instance of the package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	CollectionPackage eINSTANCE = CollectionPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.impl.ArtifactImpl <em>Artifact</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.collection.impl.ArtifactImpl
	 * @see com.ibm.rdm.collection.impl.CollectionPackageImpl#getArtifact()
	 * @generated
	 */
	int ARTIFACT = 0;

	/**
	 * The feature id for the '<em><b>Resource</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT__RESOURCE = 0;

	/**
	 * The feature id for the '<em><b>Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT__URI = 1;

	/**
	 * The number of structural features of the '<em>Artifact</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.impl.ArtifactCollectionImpl <em>Artifact Collection</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.collection.impl.ArtifactCollectionImpl
	 * @see com.ibm.rdm.collection.impl.CollectionPackageImpl#getArtifactCollection()
	 * @generated
	 */
	int ARTIFACT_COLLECTION = 1;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__ID = 4;

	/**
	 * The feature id for the '<em><b>Title Group</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__TITLE_GROUP = 5;

	/**
	 * The feature id for the '<em><b>Title</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__TITLE = 6;

	/**
	 * The feature id for the '<em><b>Dc Description Group</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__DC_DESCRIPTION_GROUP = 7;

	/**
	 * The feature id for the '<em><b>Dc Description</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__DC_DESCRIPTION = 8;

	/**
	 * The feature id for the '<em><b>Artifacts</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__ARTIFACTS = 9;

	/**
	 * The feature id for the '<em><b>Has Links</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__HAS_LINKS = 10;

	/**
	 * The feature id for the '<em><b>Project Snapshot</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__PROJECT_SNAPSHOT = 11;

	/**
	 * The feature id for the '<em><b>Has Attribute Groups</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__HAS_ATTRIBUTE_GROUPS = 12;

	/**
	 * The feature id for the '<em><b>Has Attributes</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__HAS_ATTRIBUTES = 13;

	/**
	 * The feature id for the '<em><b>About</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION__ABOUT = 14;

	/**
	 * The number of structural features of the '<em>Artifact Collection</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ARTIFACT_COLLECTION_FEATURE_COUNT = 15;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.impl.DocumentRootImpl <em>Document Root</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.collection.impl.DocumentRootImpl
	 * @see com.ibm.rdm.collection.impl.CollectionPackageImpl#getDocumentRoot()
	 * @generated
	 */
	int DOCUMENT_ROOT = 2;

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
	 * The feature id for the '<em><b>Artifact</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__ARTIFACT = 3;

	/**
	 * The feature id for the '<em><b>Collection</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__COLLECTION = 4;

	/**
	 * The feature id for the '<em><b>Snapshot</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__SNAPSHOT = 5;

	/**
	 * The number of structural features of the '<em>Document Root</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT_FEATURE_COUNT = 6;


	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.Artifact <em>Artifact</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Artifact</em>'.
	 * @see com.ibm.rdm.collection.Artifact
	 * @generated
	 */
	EClass getArtifact();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.impl.ArtifactImpl#getResource <em>Resource</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Resource</em>'.
	 * @see com.ibm.rdm.collection.impl.ArtifactImpl#getResource()
	 * @see #getArtifact()
	 * @generated
	 */
	EAttribute getArtifact_Resource();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.Artifact#getUri <em>Uri</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Uri</em>'.
	 * @see com.ibm.rdm.collection.Artifact#getUri()
	 * @see #getArtifact()
	 * @generated
	 */
	EAttribute getArtifact_Uri();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.ArtifactCollection <em>Artifact Collection</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Artifact Collection</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection
	 * @generated
	 */
	EClass getArtifactCollection();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.collection.ArtifactCollection#getTitleGroup <em>Title Group</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute list '<em>Title Group</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection#getTitleGroup()
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EAttribute getArtifactCollection_TitleGroup();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.ArtifactCollection#getTitle <em>Title</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Title</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection#getTitle()
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EReference getArtifactCollection_Title();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.collection.ArtifactCollection#getDcDescriptionGroup <em>Dc Description Group</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute list '<em>Dc Description Group</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection#getDcDescriptionGroup()
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EAttribute getArtifactCollection_DcDescriptionGroup();

	/**
	 * Returns the meta object for the '<em>Dc Description</em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Dc Description</em>'.
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EReference getArtifactCollection_DcDescription();

	/**
	 * Returns the meta object for the containment reference list '{@link com.ibm.rdm.collection.ArtifactCollection#getArtifacts <em>Artifacts</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list '<em>Artifacts</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection#getArtifacts()
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EReference getArtifactCollection_Artifacts();

	/**
	 * Returns the meta object for the containment reference list '{@link com.ibm.rdm.collection.ArtifactCollection#getHasLinks <em>Has Links</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list '<em>Has Links</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection#getHasLinks()
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EReference getArtifactCollection_HasLinks();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.ArtifactCollection#getProjectSnapshot <em>Project Snapshot</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Project Snapshot</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection#getProjectSnapshot()
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EReference getArtifactCollection_ProjectSnapshot();

	/**
	 * Returns the meta object for the containment reference list '{@link com.ibm.rdm.collection.ArtifactCollection#getHasAttributeGroups <em>Has Attribute Groups</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list '<em>Has Attribute Groups</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection#getHasAttributeGroups()
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EReference getArtifactCollection_HasAttributeGroups();

	/**
	 * Returns the meta object for the containment reference list '{@link com.ibm.rdm.collection.ArtifactCollection#getHasAttributes <em>Has Attributes</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference list '<em>Has Attributes</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection#getHasAttributes()
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EReference getArtifactCollection_HasAttributes();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.collection.ArtifactCollection#getAbout <em>About</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>About</em>'.
	 * @see com.ibm.rdm.collection.ArtifactCollection#getAbout()
	 * @see #getArtifactCollection()
	 * @generated
	 */
	EAttribute getArtifactCollection_About();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.DocumentRoot <em>Document Root</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Document Root</em>'.
	 * @see com.ibm.rdm.collection.DocumentRoot
	 * @generated
	 */
	EClass getDocumentRoot();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.collection.DocumentRoot#getMixed <em>Mixed</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute list '<em>Mixed</em>'.
	 * @see com.ibm.rdm.collection.DocumentRoot#getMixed()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EAttribute getDocumentRoot_Mixed();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.collection.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the map '<em>XMLNS Prefix Map</em>'.
	 * @see com.ibm.rdm.collection.DocumentRoot#getXMLNSPrefixMap()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_XMLNSPrefixMap();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.collection.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the map '<em>XSI Schema Location</em>'.
	 * @see com.ibm.rdm.collection.DocumentRoot#getXSISchemaLocation()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_XSISchemaLocation();

	/**
	 * Returns the meta object for the reference '{@link com.ibm.rdm.collection.DocumentRoot#getArtifact <em>Artifact</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the reference '<em>Artifact</em>'.
	 * @see com.ibm.rdm.collection.DocumentRoot#getArtifact()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_Artifact();

	/**
	 * Returns the meta object for the reference '{@link com.ibm.rdm.collection.DocumentRoot#getCollection <em>Collection</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the reference '<em>Collection</em>'.
	 * @see com.ibm.rdm.collection.DocumentRoot#getCollection()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_Collection();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.DocumentRoot#getSnapshot <em>Snapshot</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Snapshot</em>'.
	 * @see com.ibm.rdm.collection.DocumentRoot#getSnapshot()
	 * @see #getDocumentRoot()
	 * @generated
	 */
	EReference getDocumentRoot_Snapshot();

	/**
	 * Returns the factory that creates the instances of the model.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
	CollectionFactory getCollectionFactory();

	/**
	 * <!-- begin-user-doc -->
	 * Defines literals for the meta objects that represent
	 * <ul>
	 *   <li>each class,</li>
	 *   <li>each feature of each class,</li>
	 *   <li>each operation of each class,</li>
	 *   <li>each enum,</li>
	 *   <li>and each data type</li>
	 * </ul>
	 * <!-- end-user-doc -->
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.rdm.collection.impl.ArtifactImpl <em>Artifact</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.collection.impl.ArtifactImpl
		 * @see com.ibm.rdm.collection.impl.CollectionPackageImpl#getArtifact()
		 * @generated
		 */
		EClass ARTIFACT = eINSTANCE.getArtifact();

		/**
		 * The meta object literal for the '<em><b>Resource</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ARTIFACT__RESOURCE = eINSTANCE.getArtifact_Resource();

		/**
		 * The meta object literal for the '<em><b>Uri</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ARTIFACT__URI = eINSTANCE.getArtifact_Uri();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.collection.impl.ArtifactCollectionImpl <em>Artifact Collection</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.collection.impl.ArtifactCollectionImpl
		 * @see com.ibm.rdm.collection.impl.CollectionPackageImpl#getArtifactCollection()
		 * @generated
		 */
		EClass ARTIFACT_COLLECTION = eINSTANCE.getArtifactCollection();

		/**
		 * The meta object literal for the '<em><b>Title Group</b></em>' attribute list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ARTIFACT_COLLECTION__TITLE_GROUP = eINSTANCE.getArtifactCollection_TitleGroup();

		/**
		 * The meta object literal for the '<em><b>Title</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ARTIFACT_COLLECTION__TITLE = eINSTANCE.getArtifactCollection_Title();

		/**
		 * The meta object literal for the '<em><b>Dc Description Group</b></em>' attribute list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ARTIFACT_COLLECTION__DC_DESCRIPTION_GROUP = eINSTANCE.getArtifactCollection_DcDescriptionGroup();

		/**
		 * The meta object literal for the '<em><b>Dc Description</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ARTIFACT_COLLECTION__DC_DESCRIPTION = eINSTANCE.getArtifactCollection_DcDescription();

		/**
		 * The meta object literal for the '<em><b>Artifacts</b></em>' containment reference list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ARTIFACT_COLLECTION__ARTIFACTS = eINSTANCE.getArtifactCollection_Artifacts();

		/**
		 * The meta object literal for the '<em><b>Has Links</b></em>' containment reference list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ARTIFACT_COLLECTION__HAS_LINKS = eINSTANCE.getArtifactCollection_HasLinks();

		/**
		 * The meta object literal for the '<em><b>Project Snapshot</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ARTIFACT_COLLECTION__PROJECT_SNAPSHOT = eINSTANCE.getArtifactCollection_ProjectSnapshot();

		/**
		 * The meta object literal for the '<em><b>Has Attribute Groups</b></em>' containment reference list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ARTIFACT_COLLECTION__HAS_ATTRIBUTE_GROUPS = eINSTANCE.getArtifactCollection_HasAttributeGroups();

		/**
		 * The meta object literal for the '<em><b>Has Attributes</b></em>' containment reference list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference ARTIFACT_COLLECTION__HAS_ATTRIBUTES = eINSTANCE.getArtifactCollection_HasAttributes();

		/**
		 * The meta object literal for the '<em><b>About</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ARTIFACT_COLLECTION__ABOUT = eINSTANCE.getArtifactCollection_About();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.collection.impl.DocumentRootImpl <em>Document Root</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.collection.impl.DocumentRootImpl
		 * @see com.ibm.rdm.collection.impl.CollectionPackageImpl#getDocumentRoot()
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
		 * The meta object literal for the '<em><b>Artifact</b></em>' reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__ARTIFACT = eINSTANCE.getDocumentRoot_Artifact();

		/**
		 * The meta object literal for the '<em><b>Collection</b></em>' reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__COLLECTION = eINSTANCE.getDocumentRoot_Collection();

		/**
		 * The meta object literal for the '<em><b>Snapshot</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__SNAPSHOT = eINSTANCE.getDocumentRoot_Snapshot();

	}

} //CollectionPackage
