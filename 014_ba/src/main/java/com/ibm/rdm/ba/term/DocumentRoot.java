package com.ibm.rdm.ba.term;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Document Root</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.ba.term.DocumentRoot#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.DocumentRoot#getTerm <em>Term</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.ba.term.TermPackage#getDocumentRoot()
 * @model extendedMetaData="name='' kind='mixed'"
 * @generated
 */
public interface DocumentRoot extends EObject {
	/** @generated */
	FeatureMap getMixed();

	/** @generated */
	EMap<String, String> getXMLNSPrefixMap();

	/** @generated */
	EMap<String, String> getXSISchemaLocation();

	/**
	 * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
	 *        extendedMetaData="kind='element' name='term' namespace='##targetNamespace'"
	 * @generated
	 */
	Term getTerm();

	/** @generated */
	void setTerm(Term value);

} // DocumentRoot
