package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>DbProviderInfoDTO</b></em>'.
 * @generated
 */
public interface DbProviderInfoDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute.
	 * @generated
	 */
	String getId();

	/**
	 * Sets the value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 */
	void setId(String value);

	/**
	 * @generated
	 */
	void unsetId();

	/**
	 * @generated
	 */
	boolean isSetId();

	/**
	 * Returns the value of the '<em><b>ImplementationClass</b></em>' attribute.
	 * @generated
	 */
	String getImplementationClass();

	/**
	 * Sets the value of the '{@link #getImplementationClass() <em>ImplementationClass</em>}' attribute.
	 * @generated
	 */
	void setImplementationClass(String value);

	/**
	 * @generated
	 */
	void unsetImplementationClass();

	/**
	 * @generated
	 */
	boolean isSetImplementationClass();
} // DbProviderInfoDTO
