package com.ibm.team.repository.migration.internal.export;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Package</b></em>'.
 * @generated
 */
public interface Package extends EObject {
	/**
	 * Returns the value of the '<em><b>NamespaceURI</b></em>' attribute.
	 * @generated
	 */
	String getNamespaceURI();

	/**
	 * Sets the value of the '{@link #getNamespaceURI() <em>NamespaceURI</em>}' attribute.
	 * @generated
	 */
	void setNamespaceURI(String value);

	/**
	 * @generated
	 */
	void unsetNamespaceURI();

	/**
	 * @generated
	 */
	boolean isSetNamespaceURI();

	/**
	 * Returns the value of the '<em><b>Version</b></em>' attribute.
	 * @generated
	 */
	String getVersion();

	/**
	 * Sets the value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @generated
	 */
	void setVersion(String value);

	/**
	 * @generated
	 */
	void unsetVersion();

	/**
	 * @generated
	 */
	boolean isSetVersion();
} // Package
