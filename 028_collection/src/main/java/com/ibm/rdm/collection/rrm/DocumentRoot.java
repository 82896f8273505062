package com.ibm.rdm.collection.rrm;

import com.ibm.rdm.collection.Artifact;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Document Root</b></em>'.
 * <!-- end-user-doc -->
 *
 * @see com.ibm.rdm.collection.rrm.RrmPackage#getDocumentRoot()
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

	/** @generated */
	Attribute getAttribute();

	/** @generated */
	void setAttribute(Attribute value);

	/** @generated */
	AttributeGroup getAttributeGroup();

	/** @generated */
	void setAttributeGroup(AttributeGroup value);

	/** @generated */
	HasAttribute getHasAttribute();

	/** @generated */
	void setHasAttribute(HasAttribute value);

	/** @generated */
	HasAttributeGroup getHasAttributeGroup();

	/** @generated */
	void setHasAttributeGroup(HasAttributeGroup value);

	/** @generated */
	HasLink getHasLink();

	/** @generated */
	void setHasLink(HasLink value);

	/** @generated */
	String getKey();

	/** @generated */
	void setKey(String value);

	/** @generated */
	Link getLink();

	/** @generated */
	void setLink(Link value);

	/** @generated */
	Artifact getLinkTarget();

	/** @generated */
	void setLinkTarget(Artifact value);

	/** @generated */
	String getRelationship();

	/** @generated */
	void setRelationship(String value);

	/** @generated */
	String getType();

	/** @generated */
	void setType(String value);

	/** @generated */
	String getValue();

	/** @generated */
	void setValue(String value);

} // DocumentRoot
