package com.ibm.rdm.collection;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Artifact</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.Artifact#getUri <em>Uri</em>}</li>
 * </ul>
 *
 * <!--
 * @generated NOT
 */
public interface Artifact extends EObject {

	/**
	 * Returns the value of the '<em><b>Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Uri</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Uri</em>' attribute.
	 * @see #setUri(URI)
	 * @see com.ibm.rdm.collection.CollectionPackage#getArtifact_Uri()
	 * @model dataType="com.ibm.rdm.collection.URI"
	 * @generated
	 */
	URI getUri();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.collection.Artifact#getUri <em>Uri</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Uri</em>' attribute.
	 * @see #getUri()
	 * @generated
	 */
	void setUri(URI value);

} // Artifact
