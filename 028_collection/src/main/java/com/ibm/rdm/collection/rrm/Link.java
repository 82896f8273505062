package com.ibm.rdm.collection.rrm;

import com.ibm.rdm.collection.Artifact;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Link</b></em>': the RDF form of a link of a
 * collection, with its target, label and relationship.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.rrm.Link#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.Link#getLinkTarget <em>Link Target</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.Link#getLabel <em>Label</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.Link#getRelationship <em>Relationship</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.collection.rrm.RrmPackage#getLink()
 * @model extendedMetaData="name='Link' kind='mixed'"
 * @generated
 */
public interface Link extends EObject {
	/**
	 * @model unique="false" dataType="org.eclipse.emf.ecore.EFeatureMapEntry" many="true"
	 *        extendedMetaData="kind='elementWildcard' name=':mixed'"
	 * @generated
	 */
	FeatureMap getMixed();

	/**
	 * @model containment="true" transient="true" volatile="true" derived="true"
	 *        extendedMetaData="kind='element' name='linkTarget' namespace='##targetNamespace'"
	 * @generated
	 */
	Artifact getLinkTarget();

	/**
	 * @generated
	 */
	void setLinkTarget(Artifact value);

	/**
	 * @model dataType="org.eclipse.emf.ecore.xml.type.String" transient="true" volatile="true" derived="true"
	 *        extendedMetaData="kind='element' name='label' namespace='http://www.w3.org/2000/01/rdf-schema#'"
	 * @generated
	 */
	String getLabel();

	/**
	 * @generated
	 */
	void setLabel(String value);

	/**
	 * @model dataType="org.eclipse.emf.ecore.xml.type.String" transient="true" volatile="true" derived="true"
	 *        extendedMetaData="kind='element' name='relationship' namespace='##targetNamespace'"
	 * @generated
	 */
	String getRelationship();

	/**
	 * @generated
	 */
	void setRelationship(String value);

} // Link
