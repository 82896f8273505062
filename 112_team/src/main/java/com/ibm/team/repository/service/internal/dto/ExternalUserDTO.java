package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ExternalUserDTO</b></em>'.
 * @generated
 */
public interface ExternalUserDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * @generated
	 */
	void unsetName();

	/**
	 * @generated
	 */
	boolean isSetName();

	/**
	 * Returns the value of the '<em><b>UserId</b></em>' attribute.
	 * @generated
	 */
	String getUserId();

	/**
	 * Sets the value of the '{@link #getUserId() <em>UserId</em>}' attribute.
	 * @generated
	 */
	void setUserId(String value);

	/**
	 * @generated
	 */
	void unsetUserId();

	/**
	 * @generated
	 */
	boolean isSetUserId();

	/**
	 * Returns the value of the '<em><b>Archived</b></em>' attribute.
	 * @generated
	 */
	boolean isArchived();

	/**
	 * Sets the value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * @generated
	 */
	void setArchived(boolean value);

	/**
	 * @generated
	 */
	void unsetArchived();

	/**
	 * @generated
	 */
	boolean isSetArchived();
} // ExternalUserDTO
