package com.ibm.rdm.collection.rdf;

import com.ibm.rdm.collection.rdf.impl.RdfPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc -->
 * The <b>Package</b> for the RDF envelope of a collection document: the <code>rdf:RDF</code>
 * element that holds the collection.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.collection.rdf.RdfFactory
 * @model kind="package"
 * @generated
 */
public interface RdfPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "rdf"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "rdf"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	RdfPackage eINSTANCE = RdfPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.rdf.impl.DocumentRootImpl <em>Document Root</em>}' class.
	 * @see com.ibm.rdm.collection.rdf.impl.DocumentRootImpl
	 * @see com.ibm.rdm.collection.rdf.impl.RdfPackageImpl#getDocumentRoot()
	 * @generated
	 */
	int DOCUMENT_ROOT = 0;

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
	 * The feature id for the '<em><b>RDF</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__RDF = 3;

	/**
	 * The number of structural features of the '<em>Document Root</em>' class.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.collection.rdf.impl.RDFTypeImpl <em>RDF Type</em>}' class.
	 * @see com.ibm.rdm.collection.rdf.impl.RDFTypeImpl
	 * @see com.ibm.rdm.collection.rdf.impl.RdfPackageImpl#getRDFType()
	 * @generated
	 */
	int RDF_TYPE = 1;

	/**
	 * The feature id for the '<em><b>Collection</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int RDF_TYPE__COLLECTION = 0;

	/**
	 * The number of structural features of the '<em>RDF Type</em>' class.
	 * @generated
	 * @ordered
	 */
	int RDF_TYPE_FEATURE_COUNT = 1;


	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.rdf.DocumentRoot <em>Document Root</em>}'.
	 * @generated
	 */
	EClass getDocumentRoot();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.collection.rdf.DocumentRoot#getMixed <em>Mixed</em>}'.
	 * @generated
	 */
	EAttribute getDocumentRoot_Mixed();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.collection.rdf.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_XMLNSPrefixMap();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.collection.rdf.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_XSISchemaLocation();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rdf.DocumentRoot#getRDF <em>RDF</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_RDF();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.collection.rdf.RDFType <em>RDF Type</em>}'.
	 * @generated
	 */
	EClass getRDFType();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.collection.rdf.RDFType#getCollection <em>Collection</em>}'.
	 * @generated
	 */
	EReference getRDFType_Collection();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	RdfFactory getRdfFactory();

	/**
	 * Defines literals for the meta objects that represent each class and each feature of each class.
	 * @generated
	 */
	interface Literals {
		/** @generated */
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		/** @generated */
		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		/** @generated */
		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

		/** @generated */
		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

		/** @generated */
		EReference DOCUMENT_ROOT__RDF = eINSTANCE.getDocumentRoot_RDF();

		/** @generated */
		EClass RDF_TYPE = eINSTANCE.getRDFType();

		/** @generated */
		EReference RDF_TYPE__COLLECTION = eINSTANCE.getRDFType_Collection();

	}

} //RdfPackage
