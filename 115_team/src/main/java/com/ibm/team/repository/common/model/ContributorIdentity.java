package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.UUID;

/**
 * A representation of the model object '<em><b>ContributorIdentity</b></em>'.
 * @generated
 */
public interface ContributorIdentity extends Helper, IContributorIdentity {
	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute.
	 * @generated
	 */
	UUID getId();

	/**
	 * Sets the value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 */
	void setId(UUID value);

	/**
	 * @generated
	 */
	void unsetId();

	/**
	 * @generated
	 */
	boolean isSetId();

	/**
	 * Returns the value of the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 */
	UUID getStateId();

	/**
	 * Sets the value of the '{@link #getStateId() <em>StateId</em>}' attribute.
	 * @generated
	 */
	void setStateId(UUID value);

	/**
	 * @generated
	 */
	void unsetStateId();

	/**
	 * @generated
	 */
	boolean isSetStateId();
} // ContributorIdentity
