package com.ibm.rdm.collection.rrm;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Has Attribute</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.rrm.HasAttribute#getAttribute <em>Attribute</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.collection.rrm.RrmPackage#getHasAttribute()
 * @model extendedMetaData="name='HasAttribute' kind='elementOnly'"
 * @generated
 */
public interface HasAttribute extends EObject {
	/**
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='attribute' namespace='##targetNamespace'"
	 * @generated
	 */
	Attribute getAttribute();

	/**
	 * @generated
	 */
	void setAttribute(Attribute value);

} // HasAttribute
