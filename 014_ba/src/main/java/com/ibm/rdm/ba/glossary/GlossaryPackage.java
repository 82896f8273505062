/*
 * Declares the EMF package metadata for the glossary model: its name and prefix, the singleton
 * package instance, integer IDs for both classes and their features, and accessors for their
 * meta-objects. Generated code and reflective access use the feature IDs as indexes. The Literals
 * interface caches the meta-objects as constants read from eINSTANCE, so touching Literals
 * initialises the package first.
 */
package com.ibm.rdm.ba.glossary;

import com.ibm.rdm.ba.glossary.impl.GlossaryPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface GlossaryPackage extends EPackage {

	String eNAME = "glossary";

	String eNS_URI = "http://galbenia.net/xmlns/alm/rm/Glossary/v0.1";

	String eNS_PREFIX = "glossary";

	GlossaryPackage eINSTANCE = GlossaryPackageImpl.init();

	int DOCUMENT_ROOT = 0;

	int DOCUMENT_ROOT__MIXED = 0;

	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

	int DOCUMENT_ROOT__GLOSSARY = 3;

	/**
	 * One past the highest document-root feature ID (3), giving 4.
	 */
	int DOCUMENT_ROOT_FEATURE_COUNT = 4;


	
	int GLOSSARY = 1;

	int GLOSSARY__ANNOTATIONS = 0;


	int GLOSSARY__LINKS = 1;


	int GLOSSARY__DESCRIPTION = 2;


	int GLOSSARY__NAME = 3;


	int GLOSSARY__SYNOPSIS = 4;


	int GLOSSARY__IDENTIFIER = 5;


	int GLOSSARY__TITLE = 6;

	int GLOSSARY__ID = 7;


	int GLOSSARY__REFERENCE = 8;


	int GLOSSARY__CONTENT_TYPE = 9;


	int GLOSSARY__PERSISTED_REFERENCE = 10;


	int GLOSSARY__REFERENCE_URL = 11;


	/**
	 * Terms and PersistedTerms take the last two IDs, 12 and 13, after the twelve lower glossary
	 * feature IDs, so the glossary feature count is 14.
	 */
	int GLOSSARY__TERMS = 12;


	int GLOSSARY__PERSISTED_TERMS = 13;


	int GLOSSARY_FEATURE_COUNT = 14;

	EClass getDocumentRoot();

	EAttribute getDocumentRoot_Mixed();

	EReference getDocumentRoot_XMLNSPrefixMap();

	EReference getDocumentRoot_XSISchemaLocation();

	EReference getDocumentRoot_Glossary();

	EClass getGlossary();

	EAttribute getGlossary_Terms();

	EAttribute getGlossary_PersistedTerms();

	GlossaryFactory getGlossaryFactory();


	/**
	 * Each constant is resolved once from eINSTANCE when the interface is first loaded.
	 */
	interface Literals {

		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE
				.getDocumentRoot_XMLNSPrefixMap();

		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE
				.getDocumentRoot_XSISchemaLocation();

		EReference DOCUMENT_ROOT__GLOSSARY = eINSTANCE
				.getDocumentRoot_Glossary();

		EClass GLOSSARY = eINSTANCE.getGlossary();

	
		EAttribute GLOSSARY__TERMS = eINSTANCE.getGlossary_Terms();

		EAttribute GLOSSARY__PERSISTED_TERMS = eINSTANCE.getGlossary_PersistedTerms();

	}

}
