package com.ibm.rdm.collection.rrm;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Has Link</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.rrm.HasLink#getLink <em>Link</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.collection.rrm.RrmPackage#getHasLink()
 * @model extendedMetaData="name='HasLink' kind='elementOnly'"
 * @generated
 */
public interface HasLink extends EObject {
	/**
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='link' namespace='##targetNamespace'"
	 * @generated
	 */
	Link getLink();

	/**
	 * @generated
	 */
	void setLink(Link value);

} // HasLink
