package com.ibm.rdm.collection.rrm;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Has Attribute Group</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.rrm.HasAttributeGroup#getAttributeGroup <em>Attribute Group</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.collection.rrm.RrmPackage#getHasAttributeGroup()
 * @model extendedMetaData="name='HasAttributeGroup' kind='elementOnly'"
 * @generated
 */
public interface HasAttributeGroup extends EObject {
	/**
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='attributeGroup' namespace='##targetNamespace'"
	 * @generated
	 */
	AttributeGroup getAttributeGroup();

	/**
	 * @generated
	 */
	void setAttributeGroup(AttributeGroup value);

} // HasAttributeGroup
