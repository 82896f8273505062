package com.ibm.rdm.ba.usecasecontext;

import com.ibm.rdm.base.BasePackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model. It contains accessors for the meta objects to represent each
 * class and each feature.
 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextFactory
 * @model kind="package"
 * @generated
 */
public interface UsecasecontextPackage extends EPackage {
	/** @generated */
	String eNAME = "usecasecontext";

	/** @generated */
	String eNS_URI = "http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1";

	/** @generated */
	String eNS_PREFIX = "usecasecontext";

	/** @generated */
	UsecasecontextPackage eINSTANCE = com.ibm.rdm.ba.usecasecontext.impl.UsecasecontextPackageImpl.init();

	/** @generated @ordered */
	int ACTOR_REF = 0;

	/** @generated @ordered */
	int ACTOR_REF__ANNOTATIONS = BasePackage.ELEMENT_WITH_ID__ANNOTATIONS;

	/** @generated @ordered */
	int ACTOR_REF__LINKS = BasePackage.ELEMENT_WITH_ID__LINKS;

	/** @generated @ordered */
	int ACTOR_REF__DESCRIPTION = BasePackage.ELEMENT_WITH_ID__DESCRIPTION;

	/** @generated @ordered */
	int ACTOR_REF__NAME = BasePackage.ELEMENT_WITH_ID__NAME;

	/** @generated @ordered */
	int ACTOR_REF__ID = BasePackage.ELEMENT_WITH_ID__ID;

	/** @generated @ordered */
	int ACTOR_REF__ACTOR = BasePackage.ELEMENT_WITH_ID_FEATURE_COUNT + 0;

	/** @generated @ordered */
	int ACTOR_REF_FEATURE_COUNT = BasePackage.ELEMENT_WITH_ID_FEATURE_COUNT + 1;

	/** @generated @ordered */
	int ASSOCIATION = 1;

	/** @generated @ordered */
	int ASSOCIATION__ANNOTATIONS = BasePackage.ELEMENT_WITH_ID__ANNOTATIONS;

	/** @generated @ordered */
	int ASSOCIATION__LINKS = BasePackage.ELEMENT_WITH_ID__LINKS;

	/** @generated @ordered */
	int ASSOCIATION__DESCRIPTION = BasePackage.ELEMENT_WITH_ID__DESCRIPTION;

	/** @generated @ordered */
	int ASSOCIATION__NAME = BasePackage.ELEMENT_WITH_ID__NAME;

	/** @generated @ordered */
	int ASSOCIATION__ID = BasePackage.ELEMENT_WITH_ID__ID;

	/** @generated @ordered */
	int ASSOCIATION__END = BasePackage.ELEMENT_WITH_ID_FEATURE_COUNT + 0;

	/** @generated @ordered */
	int ASSOCIATION_FEATURE_COUNT = BasePackage.ELEMENT_WITH_ID_FEATURE_COUNT + 1;

	/** @generated @ordered */
	int DOCUMENT_ROOT = 2;

	/** @generated @ordered */
	int DOCUMENT_ROOT__MIXED = 0;

	/** @generated @ordered */
	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

	/** @generated @ordered */
	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

	/** @generated @ordered */
	int DOCUMENT_ROOT__ACTORREF = 3;

	/** @generated @ordered */
	int DOCUMENT_ROOT__END = 4;

	/** @generated @ordered */
	int DOCUMENT_ROOT__ASSOCIATION = 5;

	/** @generated @ordered */
	int DOCUMENT_ROOT__DIAGRAM = 6;

	/** @generated @ordered */
	int DOCUMENT_ROOT__SYSTEMBOUNDARY = 7;

	/** @generated @ordered */
	int DOCUMENT_ROOT__USECASECONTEXT = 8;

	/** @generated @ordered */
	int DOCUMENT_ROOT__USECASEREF = 9;

	/** @generated @ordered */
	int DOCUMENT_ROOT_FEATURE_COUNT = 10;

	/** @generated @ordered */
	int SYSTEM_BOUNDARY = 3;

	/** @generated @ordered */
	int SYSTEM_BOUNDARY__ANNOTATIONS = BasePackage.ELEMENT_WITH_ID__ANNOTATIONS;

	/** @generated @ordered */
	int SYSTEM_BOUNDARY__LINKS = BasePackage.ELEMENT_WITH_ID__LINKS;

	/** @generated @ordered */
	int SYSTEM_BOUNDARY__DESCRIPTION = BasePackage.ELEMENT_WITH_ID__DESCRIPTION;

	/** @generated @ordered */
	int SYSTEM_BOUNDARY__NAME = BasePackage.ELEMENT_WITH_ID__NAME;

	/** @generated @ordered */
	int SYSTEM_BOUNDARY__ID = BasePackage.ELEMENT_WITH_ID__ID;

	/** @generated @ordered */
	int SYSTEM_BOUNDARY__USECASEREF = BasePackage.ELEMENT_WITH_ID_FEATURE_COUNT + 0;

	/** @generated @ordered */
	int SYSTEM_BOUNDARY_FEATURE_COUNT = BasePackage.ELEMENT_WITH_ID_FEATURE_COUNT + 1;

	/** @generated @ordered */
	int USE_CASE_CONTEXT = 4;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__ANNOTATIONS = BasePackage.ARTIFACT_ROOT__ANNOTATIONS;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__LINKS = BasePackage.ARTIFACT_ROOT__LINKS;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__DESCRIPTION = BasePackage.ARTIFACT_ROOT__DESCRIPTION;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__NAME = BasePackage.ARTIFACT_ROOT__NAME;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__SYNOPSIS = BasePackage.ARTIFACT_ROOT__SYNOPSIS;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__IDENTIFIER = BasePackage.ARTIFACT_ROOT__IDENTIFIER;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__TITLE = BasePackage.ARTIFACT_ROOT__TITLE;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__ID = BasePackage.ARTIFACT_ROOT__ID;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__EANNOTATIONS = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 0;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__ACTORREF = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 1;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__USECASEREF = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 2;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__ASSOCIATION = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 3;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__DIAGRAM = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 4;

	/** @generated @ordered */
	int USE_CASE_CONTEXT__SYSTEMBOUNDARY = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 5;

	/** @generated @ordered */
	int USE_CASE_CONTEXT_FEATURE_COUNT = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 6;

	/** @generated @ordered */
	int USECASE_REF = 5;

	/** @generated @ordered */
	int USECASE_REF__ANNOTATIONS = BasePackage.ELEMENT_WITH_ID__ANNOTATIONS;

	/** @generated @ordered */
	int USECASE_REF__LINKS = BasePackage.ELEMENT_WITH_ID__LINKS;

	/** @generated @ordered */
	int USECASE_REF__DESCRIPTION = BasePackage.ELEMENT_WITH_ID__DESCRIPTION;

	/** @generated @ordered */
	int USECASE_REF__NAME = BasePackage.ELEMENT_WITH_ID__NAME;

	/** @generated @ordered */
	int USECASE_REF__ID = BasePackage.ELEMENT_WITH_ID__ID;

	/** @generated @ordered */
	int USECASE_REF__USECASE = BasePackage.ELEMENT_WITH_ID_FEATURE_COUNT + 0;

	/** @generated @ordered */
	int USECASE_REF_FEATURE_COUNT = BasePackage.ELEMENT_WITH_ID_FEATURE_COUNT + 1;

	/** @generated */
	EClass getActorRef();

	/** @generated */
	EReference getActorRef_Actor();

	/** @generated */
	EClass getAssociation();

	/** @generated */
	EReference getAssociation_End();

	/** @generated */
	EClass getDocumentRoot();

	/** @generated */
	EAttribute getDocumentRoot_Mixed();

	/** @generated */
	EReference getDocumentRoot_XMLNSPrefixMap();

	/** @generated */
	EReference getDocumentRoot_XSISchemaLocation();

	/** @generated */
	EReference getDocumentRoot_Actorref();

	/** @generated */
	EReference getDocumentRoot_End();

	/** @generated */
	EReference getDocumentRoot_Association();

	/** @generated */
	EReference getDocumentRoot_Diagram();

	/** @generated */
	EReference getDocumentRoot_Systemboundary();

	/** @generated */
	EReference getDocumentRoot_Usecasecontext();

	/** @generated */
	EReference getDocumentRoot_Usecaseref();

	/** @generated */
	EClass getSystemBoundary();

	/** @generated */
	EReference getSystemBoundary_Usecaseref();

	/** @generated */
	EClass getUseCaseContext();

	/** @generated */
	EReference getUseCaseContext_Actorref();

	/** @generated */
	EReference getUseCaseContext_Usecaseref();

	/** @generated */
	EReference getUseCaseContext_Association();

	/** @generated */
	EReference getUseCaseContext_Diagram();

	/** @generated */
	EReference getUseCaseContext_Systemboundary();

	/** @generated */
	EClass getUsecaseRef();

	/** @generated */
	EReference getUsecaseRef_Usecase();

	/** @generated */
	UsecasecontextFactory getUsecasecontextFactory();

	/**
	 * Defines literals for the meta objects that represent each class and each feature.
	 * @generated
	 */
	interface Literals {
		/** @generated */
		EClass ACTOR_REF = eINSTANCE.getActorRef();

		/** @generated */
		EReference ACTOR_REF__ACTOR = eINSTANCE.getActorRef_Actor();

		/** @generated */
		EClass ASSOCIATION = eINSTANCE.getAssociation();

		/** @generated */
		EReference ASSOCIATION__END = eINSTANCE.getAssociation_End();

		/** @generated */
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		/** @generated */
		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		/** @generated */
		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

		/** @generated */
		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

		/** @generated */
		EReference DOCUMENT_ROOT__ACTORREF = eINSTANCE.getDocumentRoot_Actorref();

		/** @generated */
		EReference DOCUMENT_ROOT__END = eINSTANCE.getDocumentRoot_End();

		/** @generated */
		EReference DOCUMENT_ROOT__ASSOCIATION = eINSTANCE.getDocumentRoot_Association();

		/** @generated */
		EReference DOCUMENT_ROOT__DIAGRAM = eINSTANCE.getDocumentRoot_Diagram();

		/** @generated */
		EReference DOCUMENT_ROOT__SYSTEMBOUNDARY = eINSTANCE.getDocumentRoot_Systemboundary();

		/** @generated */
		EReference DOCUMENT_ROOT__USECASECONTEXT = eINSTANCE.getDocumentRoot_Usecasecontext();

		/** @generated */
		EReference DOCUMENT_ROOT__USECASEREF = eINSTANCE.getDocumentRoot_Usecaseref();

		/** @generated */
		EClass SYSTEM_BOUNDARY = eINSTANCE.getSystemBoundary();

		/** @generated */
		EReference SYSTEM_BOUNDARY__USECASEREF = eINSTANCE.getSystemBoundary_Usecaseref();

		/** @generated */
		EClass USE_CASE_CONTEXT = eINSTANCE.getUseCaseContext();

		/** @generated */
		EReference USE_CASE_CONTEXT__ACTORREF = eINSTANCE.getUseCaseContext_Actorref();

		/** @generated */
		EReference USE_CASE_CONTEXT__USECASEREF = eINSTANCE.getUseCaseContext_Usecaseref();

		/** @generated */
		EReference USE_CASE_CONTEXT__ASSOCIATION = eINSTANCE.getUseCaseContext_Association();

		/** @generated */
		EReference USE_CASE_CONTEXT__DIAGRAM = eINSTANCE.getUseCaseContext_Diagram();

		/** @generated */
		EReference USE_CASE_CONTEXT__SYSTEMBOUNDARY = eINSTANCE.getUseCaseContext_Systemboundary();

		/** @generated */
		EClass USECASE_REF = eINSTANCE.getUsecaseRef();

		/** @generated */
		EReference USECASE_REF__USECASE = eINSTANCE.getUsecaseRef_Usecase();

	}

} // UsecasecontextPackage
