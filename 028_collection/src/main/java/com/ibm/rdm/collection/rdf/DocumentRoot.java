package com.ibm.rdm.collection.rdf;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Document Root</b></em>' of a collection
 * document, whose one element is <code>rdf:RDF</code>.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.rdf.DocumentRoot#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rdf.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rdf.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rdf.DocumentRoot#getRDF <em>RDF</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.collection.rdf.RdfPackage#getDocumentRoot()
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
	 *        extendedMetaData="kind='element' name='RDF' namespace='##targetNamespace'"
	 * @generated
	 */
	RDFType getRDF();

	/** @generated */
	void setRDF(RDFType value);

} // DocumentRoot
