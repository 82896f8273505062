package com.ibm.rdm.ba.term;

import com.ibm.rdm.ba.term.impl.TermPackageImpl;
import com.ibm.rdm.base.BasePackage;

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
 * @see com.ibm.rdm.ba.term.TermFactory
 * @model kind="package"
 * @generated
 */
public interface TermPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "term"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://galbenia.net/xmlns/alm/rm/Term/v0.1"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "term"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	TermPackage eINSTANCE = TermPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.rdm.ba.term.impl.DocumentRootImpl <em>Document Root</em>}' class.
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
	 * The feature id for the '<em><b>Term</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__TERM = 3;

	/**
	 * The number of structural features of the '<em>Document Root</em>' class.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.ba.term.impl.TermImpl <em>Term</em>}' class.
	 * @generated
	 */
	int TERM = 1;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' containment reference list.
	 * @generated
	 * @ordered
	 */
	int TERM__ANNOTATIONS = BasePackage.ARTIFACT_ROOT__ANNOTATIONS;

	/**
	 * The feature id for the '<em><b>Links</b></em>' containment reference list.
	 * @generated
	 * @ordered
	 */
	int TERM__LINKS = BasePackage.ARTIFACT_ROOT__LINKS;

	/**
	 * The feature id for the '<em><b>Description</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int TERM__DESCRIPTION = BasePackage.ARTIFACT_ROOT__DESCRIPTION;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TERM__NAME = BasePackage.ARTIFACT_ROOT__NAME;

	/**
	 * The feature id for the '<em><b>Synopsis</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int TERM__SYNOPSIS = BasePackage.ARTIFACT_ROOT__SYNOPSIS;

	/**
	 * The feature id for the '<em><b>Identifier</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int TERM__IDENTIFIER = BasePackage.ARTIFACT_ROOT__IDENTIFIER;

	/**
	 * The feature id for the '<em><b>Title</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int TERM__TITLE = BasePackage.ARTIFACT_ROOT__TITLE;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TERM__ID = BasePackage.ARTIFACT_ROOT__ID;

	/**
	 * The feature id for the '<em><b>Synonyms</b></em>' containment reference list.
	 * @generated
	 * @ordered
	 */
	int TERM__SYNONYMS = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 0;

	/**
	 * The feature id for the '<em><b>Related Terms</b></em>' containment reference list.
	 * @generated
	 * @ordered
	 */
	int TERM__RELATED_TERMS = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 1;

	/**
	 * The feature id for the '<em><b>Definition</b></em>' containment reference.
	 * @generated
	 * @ordered
	 */
	int TERM__DEFINITION = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 2;

	/**
	 * The feature id for the '<em><b>Abbreviation</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TERM__ABBREVIATION = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 3;

	/**
	 * The feature id for the '<em><b>Status</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TERM__STATUS = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 4;

	/**
	 * The number of structural features of the '<em>Term</em>' class.
	 * @generated
	 * @ordered
	 */
	int TERM_FEATURE_COUNT = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 5;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.ba.term.Status <em>Status</em>}' enum.
	 * @generated
	 */
	int STATUS = 2;

	/**
	 * The meta object id for the '<em>Status Object</em>' data type.
	 * @generated
	 */
	int STATUS_OBJECT = 3;


	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.ba.term.DocumentRoot <em>Document Root</em>}'.
	 * @generated
	 */
	EClass getDocumentRoot();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.ba.term.DocumentRoot#getMixed <em>Mixed</em>}'.
	 * @generated
	 */
	EAttribute getDocumentRoot_Mixed();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.ba.term.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_XMLNSPrefixMap();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.ba.term.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_XSISchemaLocation();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.ba.term.DocumentRoot#getTerm <em>Term</em>}'.
	 * @generated
	 */
	EReference getDocumentRoot_Term();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.ba.term.Term <em>Term</em>}'.
	 * @generated
	 */
	EClass getTerm();

	/**
	 * Returns the meta object for the containment reference list '{@link com.ibm.rdm.ba.term.Term#getSynonyms <em>Synonyms</em>}'.
	 * @generated
	 */
	EReference getTerm_Synonyms();

	/**
	 * Returns the meta object for the containment reference list '{@link com.ibm.rdm.ba.term.Term#getRelatedTerms <em>Related Terms</em>}'.
	 * @generated
	 */
	EReference getTerm_RelatedTerms();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.ba.term.Term#getDefinition <em>Definition</em>}'.
	 * @generated
	 */
	EReference getTerm_Definition();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.ba.term.Term#getAbbreviation <em>Abbreviation</em>}'.
	 * @generated
	 */
	EAttribute getTerm_Abbreviation();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.ba.term.Term#getStatus <em>Status</em>}'.
	 * @generated
	 */
	EAttribute getTerm_Status();

	/**
	 * Returns the meta object for enum '{@link com.ibm.rdm.ba.term.Status <em>Status</em>}'.
	 * @generated
	 */
	EEnum getStatus();

	/**
	 * Returns the meta object for data type '{@link com.ibm.rdm.ba.term.Status <em>Status Object</em>}'.
	 * @generated
	 */
	EDataType getStatusObject();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	TermFactory getTermFactory();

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
		 * The meta object literal for class '{@link com.ibm.rdm.ba.term.DocumentRoot <em>Document Root</em>}'.
		 * @generated
		 */
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		/**
		 * The meta object literal for the attribute list '{@link com.ibm.rdm.ba.term.DocumentRoot#getMixed <em>Mixed</em>}'.
		 * @generated
		 */
		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		/**
		 * The meta object literal for the map '{@link com.ibm.rdm.ba.term.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}'.
		 * @generated
		 */
		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

		/**
		 * The meta object literal for the map '{@link com.ibm.rdm.ba.term.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}'.
		 * @generated
		 */
		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

		/**
		 * The meta object literal for the containment reference '{@link com.ibm.rdm.ba.term.DocumentRoot#getTerm <em>Term</em>}'.
		 * @generated
		 */
		EReference DOCUMENT_ROOT__TERM = eINSTANCE.getDocumentRoot_Term();

		/**
		 * The meta object literal for class '{@link com.ibm.rdm.ba.term.Term <em>Term</em>}'.
		 * @generated
		 */
		EClass TERM = eINSTANCE.getTerm();

		/**
		 * The meta object literal for the containment reference list '{@link com.ibm.rdm.ba.term.Term#getSynonyms <em>Synonyms</em>}'.
		 * @generated
		 */
		EReference TERM__SYNONYMS = eINSTANCE.getTerm_Synonyms();

		/**
		 * The meta object literal for the containment reference list '{@link com.ibm.rdm.ba.term.Term#getRelatedTerms <em>Related Terms</em>}'.
		 * @generated
		 */
		EReference TERM__RELATED_TERMS = eINSTANCE.getTerm_RelatedTerms();

		/**
		 * The meta object literal for the containment reference '{@link com.ibm.rdm.ba.term.Term#getDefinition <em>Definition</em>}'.
		 * @generated
		 */
		EReference TERM__DEFINITION = eINSTANCE.getTerm_Definition();

		/**
		 * The meta object literal for the attribute '{@link com.ibm.rdm.ba.term.Term#getAbbreviation <em>Abbreviation</em>}'.
		 * @generated
		 */
		EAttribute TERM__ABBREVIATION = eINSTANCE.getTerm_Abbreviation();

		/**
		 * The meta object literal for the attribute '{@link com.ibm.rdm.ba.term.Term#getStatus <em>Status</em>}'.
		 * @generated
		 */
		EAttribute TERM__STATUS = eINSTANCE.getTerm_Status();

		/**
		 * The meta object literal for enum '{@link com.ibm.rdm.ba.term.Status <em>Status</em>}'.
		 * @generated
		 */
		EEnum STATUS = eINSTANCE.getStatus();

		/**
		 * The meta object literal for data type '{@link com.ibm.rdm.ba.term.Status <em>Status Object</em>}'.
		 * @generated
		 */
		EDataType STATUS_OBJECT = eINSTANCE.getStatusObject();

	}

} //TermPackage
