/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions create, each an element with an XML ID
 * and open content (elements and attributes of other namespaces, where the extensions, Dublin Core
 * and base features are kept), and the document root that holds the definitions.
 */
package com.ibm.bpmn20;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * A representation of the model object '<em><b>Document Root</b></em>'.
 * @see com.ibm.bpmn20.Bpmn20Package#getDocumentRoot()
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
	 * Returns the value of the '<em><b>Definitions</b></em>' containment reference.
	 * @see #setDefinitions(Definitions)
	 * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
	 *        extendedMetaData="kind='element' name='definitions' namespace='##targetNamespace'"
	 * @generated
	 */
	Definitions getDefinitions();

	/**
	 * @see #getDefinitions()
	 * @generated
	 */
	void setDefinitions(Definitions value);

} // DocumentRoot
