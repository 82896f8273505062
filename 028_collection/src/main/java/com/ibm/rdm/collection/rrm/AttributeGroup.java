package com.ibm.rdm.collection.rrm;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Attribute Group</b></em>': the RDF form of one
 * attribute group of a collection, by its key.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.rrm.AttributeGroup#getKey <em>Key</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.collection.rrm.RrmPackage#getAttributeGroup()
 * @model extendedMetaData="name='AttributeGroup' kind='elementOnly'"
 * @generated
 */
public interface AttributeGroup extends EObject {
	/**
	 * @model dataType="org.eclipse.emf.ecore.xml.type.String"
	 *        extendedMetaData="kind='element' name='key' namespace='##targetNamespace'"
	 * @generated
	 */
	String getKey();

	/**
	 * @generated
	 */
	void setKey(String value);

} // AttributeGroup
