package com.ibm.team.repository.service.internal.dto;

import java.util.List;

/**
 * A representation of the model object '<em><b>ContributorDTO</b></em>'.
 * @generated
 */
public interface ContributorDTO extends RepoItem {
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

	/**
	 * Returns the value of the '<em><b>EmailAddress</b></em>' attribute.
	 * @generated
	 */
	String getEmailAddress();

	/**
	 * Sets the value of the '{@link #getEmailAddress() <em>EmailAddress</em>}' attribute.
	 * @generated
	 */
	void setEmailAddress(String value);

	/**
	 * @generated
	 */
	void unsetEmailAddress();

	/**
	 * @generated
	 */
	boolean isSetEmailAddress();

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
	 * Returns the value of the '<em><b>PhotoExists</b></em>' attribute.
	 * @generated
	 */
	boolean isPhotoExists();

	/**
	 * Sets the value of the '{@link #isPhotoExists() <em>PhotoExists</em>}' attribute.
	 * @generated
	 */
	void setPhotoExists(boolean value);

	/**
	 * @generated
	 */
	void unsetPhotoExists();

	/**
	 * @generated
	 */
	boolean isSetPhotoExists();

	/**
	 * Returns the value of the '<em><b>Uri</b></em>' attribute.
	 * @generated
	 */
	String getUri();

	/**
	 * Sets the value of the '{@link #getUri() <em>Uri</em>}' attribute.
	 * @generated
	 */
	void setUri(String value);

	/**
	 * @generated
	 */
	void unsetUri();

	/**
	 * @generated
	 */
	boolean isSetUri();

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
	 * Returns the value of the '<em><b>Roles</b></em>' attribute.
	 * @generated
	 */
	List getRoles();

	/**
	 * @generated
	 */
	void unsetRoles();

	/**
	 * @generated
	 */
	boolean isSetRoles();
} // ContributorDTO
